package unnamed;

import com.meltara.google.android.mms.pdu.MultimediaMessagePdu;
import com.meltara.google.android.mms.pdu.PduBody;

/**
 * Adds nothing to MultimediaMessagePdu; only the concrete type differs.
 */
public final class ConfigurableTask extends MultimediaMessagePdu {
    public ConfigurableTask(MainController controller, PduBody omikuji) {
        super(controller, omikuji);
    }
}
