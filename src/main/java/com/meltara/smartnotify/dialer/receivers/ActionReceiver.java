/*
 * Handles taps from the call notification's buttons, sent as boolean-like string extras. The
 * extras are pickUpCall, cancelCall, endCall, speakerCall and muteCall. Each one present with
 * value "YES" (any case) acts on the call that CallRegistry.findCall returns for
 * CallActivity.currentCallIndex. Several extras in one intent are all handled, in that fixed
 * order. Speaker and mute flip static state kept on CallActivity and then rebuild the notification
 * through AppSettings.updateCallNotification, so the notification shows the new state.
 */
package com.meltara.smartnotify.dialer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.VideoProfile;

import com.meltara.smartnotify.BackgroundService;
import com.meltara.smartnotify.CallActivity;

import unnamed.AppSettings;
import unnamed.CallAudio;
import unnamed.CallRegistry;

public class ActionReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // handle actions from call notification
        BaseBundle bundle = intent.getExtras();
        for (String key : bundle.keySet())
        {
        }

        if (bundle.containsKey("pickUpCall"))
        {
            // Only "YES" and "NO" are acted on. "NO" rejects the call by disconnecting it, and any
            // other value is ignored.
            String what = intent.getStringExtra("pickUpCall");
            if (what.equalsIgnoreCase("YES"))
            {
                // The call is looked up by CallActivity.currentCallIndex; when no call matches,
                // nothing is answered but the activity is still opened.
                Call aCall = CallRegistry.findCall(CallActivity.currentCallIndex);
                int aRoute = CallAudio.audioRoute;
                if (aCall != null)
                {
                    aCall.answer(VideoProfile.STATE_AUDIO_ONLY);
                }
                int count = BackgroundService.pendingCount;
                // FLAG_ACTIVITY_NEW_TASK is required here because the activity is started from a
                // receiver's context rather than from an activity.
                Intent intent2 = new Intent(context, CallActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                context.startActivity(intent2);
            }
            else if (what.equalsIgnoreCase("NO"))
            {
                Call aCall = CallRegistry.findCall(CallActivity.currentCallIndex);
                int aRoute = CallAudio.audioRoute;
                if (aCall != null)
                {
                    aCall.disconnect();
                }
            }
        }
        if (bundle.containsKey("cancelCall"))
        {
            String what = intent.getStringExtra("cancelCall");
            if (what.equalsIgnoreCase("YES"))
            {
                Call aCall = CallRegistry.findCall(CallActivity.currentCallIndex);
                int aRoute = CallAudio.audioRoute;
                if (aCall != null)
                {
                    aCall.disconnect();
                }
            }
        }
        if (bundle.containsKey("endCall"))
        {
            String what = intent.getStringExtra("endCall");
            if (what.equalsIgnoreCase("YES"))
            {
                Call aCall = CallRegistry.findCall(CallActivity.currentCallIndex);
                int aRoute = CallAudio.audioRoute;
                if (aCall != null)
                {
                    aCall.disconnect();
                }
            }
        }
        if (bundle.containsKey("speakerCall"))
        {
            String what = intent.getStringExtra("speakerCall");
            if (what.equalsIgnoreCase("YES"))
            {
                // The toggle is decided from the cached CallActivity.audioRoute, not from the live
                // audio state. Any route other than speaker, such as earpiece or Bluetooth,
                // switches to speaker.
                if (CallActivity.audioRoute == CallAudioState.ROUTE_SPEAKER) {
                    CallAudio.setSpeakerphone(false);
                    // The cached route is set right away. CallService.onCallAudioStateChanged
                    // later overwrites it with the route the system actually reports.
                    CallActivity.audioRoute = CallAudioState.ROUTE_EARPIECE;
                }
                else {
                    CallAudio.setSpeakerphone(true);
                    CallActivity.audioRoute = CallAudioState.ROUTE_SPEAKER;
                }
                AppSettings.updateCallNotification(context, CallRegistry.findCall(CallActivity.currentCallIndex));
            }
        }
        if (bundle.containsKey("muteCall"))
        {
            String what = intent.getStringExtra("muteCall");
            if (what.equalsIgnoreCase("YES"))
            {
                // With no callService only the flag flips. The next onCallAudioStateChanged in
                // CallService resets CallActivity.muted from the real mute state.
                if (CallActivity.muted) {
                    if (CallAudio.callService != null)
                        CallAudio.callService.setMuted(false);
                    CallActivity.muted = false;
                }
                else {
                    if (CallAudio.callService != null)
                        CallAudio.callService.setMuted(true);
                    CallActivity.muted = true;
                }
                AppSettings.updateCallNotification(context, CallRegistry.findCall(CallActivity.currentCallIndex));
            }
        }
    }
}
