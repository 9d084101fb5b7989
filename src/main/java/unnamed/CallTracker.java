/*
 * Registered as the callback of each call. Every state change looks up the call's CallRegistry
 * entry, stores the new state and broadcasts it through CallAudio.callService. On disconnection it
 * also removes the entry and unregisters itself, so no further changes arrive for that call.
 */
package unnamed;

import android.content.Intent;
import android.telecom.Call;

import com.meltara.smartnotify.dialer.services.CallService;

/**
 * Follows the state of every call of CallService and tells the call screen
 * (com.meltara.smartnotify.updatecallstate with CALL, state, and for an ended call starttime,
 * endtime and whether it was still ringing). An ended call leaves CallRegistry.
 */
public final class CallTracker extends Call.Callback {

    @Override
    public final void onStateChanged(Call call, int state) {
        CallEntry entry = CallRegistry.findCallInfoByCall(call);
        // A call that ends without being answered from ringing (or from its first state) counts
        // as still ringing.
        boolean ringing = false;
        if (entry != null) {
            // This reads the entry's previous state, so it must run before entry.state is
            // overwritten. A connect time of 0 or less means the call never connected.
            ringing = (entry.state == Call.STATE_RINGING || entry.state == Call.STATE_NEW)
                    && call.getDetails().getConnectTimeMillis() <= 0;
            entry.state = state;
        }
        Intent intent = new Intent("com.meltara.smartnotify.updatecallstate");
        // The receiver identifies the call by its hashCode.
        intent.putExtra("CALL", call.hashCode());
        intent.putExtra("state", state);
        if (state == Call.STATE_DISCONNECTED) {
            intent.putExtra("starttime", call.getDetails().getConnectTimeMillis());
            intent.putExtra("endtime", System.currentTimeMillis());
            intent.putExtra("ringing", ringing);
            if (entry != null) {
                CallRegistry.calls.remove(entry);
            }
            CallAudio.audioRoute = CallRegistry.calls.size();
            call.unregisterCallback(this);
        }
        CallService service = CallAudio.callService;
        // Without a running service the update is dropped.
        if (service != null) {
            service.sendBroadcast(intent);
        }
    }
}
