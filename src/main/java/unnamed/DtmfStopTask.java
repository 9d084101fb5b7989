package unnamed;

import android.telecom.Call;

import java.util.TimerTask;

/**
 * A TimerTask that stops DTMF tone playback on a specific call after a scheduled delay.
 * <p>
 * It holds a reference to the {@link Call} object and calls {@link Call#stopDtmfTone()}
 * when its {@code run} method is executed.
 */
public final class DtmfStopTask extends java.util.TimerTask {

    /**
     * Must be set; run calls it without a null check.
     */
    public final Call call;

    /**
     * Constructs a new DtmfStopTask for the given call.
     *
     * @param call the call on which DTMF tone playback will be stopped
     */
    public DtmfStopTask(Call call) {
        // Scheduling on a Timer stops the tone after the chosen delay; a cancelled task never
        // runs.
        this.call = call;
    }

    @Override
    public void run() {
        call.stopDtmfTone();
    }

}
