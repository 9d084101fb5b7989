/*
 * Holds static call state shared across the app: a call tracker, two call service references, the
 * last number and an audio route. setSpeakerphone switches callService between speaker and
 * earpiece and does nothing while no service is set.
 */
package unnamed;

import android.telecom.CallAudioState;

import com.meltara.smartnotify.dialer.services.CallService;

public abstract class CallAudio {
    public static final CallTracker tracker = new CallTracker();
    public static CallService callService;
    public static CallService activeCallService;
    public static String lastNumber;
    public static int audioRoute;

    public static void setSpeakerphone(boolean attached) {
        if (callService == null) return;
        if (attached) {
            callService.setAudioRoute(CallAudioState.ROUTE_SPEAKER);
        } else {
            callService.setAudioRoute(CallAudioState.ROUTE_EARPIECE);
        }
    }
}
