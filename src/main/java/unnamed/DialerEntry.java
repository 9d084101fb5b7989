package unnamed;

import com.meltara.google.android.mms.pdu.MultimediaMessagePdu;
import com.meltara.google.android.mms.pdu.PduBody;

/**
 * MultimediaMessagePdu subtype that adds nothing to its constructor.
 */
public final class DialerEntry extends MultimediaMessagePdu {

    public DialerEntry(MainController mainController, PduBody itemSource) {
        super(mainController, itemSource);
    }

}
