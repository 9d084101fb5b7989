/*
 * An InCallService that the telecom system binds to for call events. Each added call is wrapped in
 * a CallEntry, appended to CallRegistry.calls and mirrored into CallAudio statics, and then
 * CallActivity is launched for it. CallAudio.tracker is registered on the call to follow its
 * state. Audio changes are copied into CallActivity statics, announced with an updatecallui
 * broadcast and pushed into the notification. The call notification, id 834831, is cancelled on
 * unbind, or on removal when the registry list is empty. Otherwise removal only sends an
 * updatecalls broadcast.
 */
package com.meltara.smartnotify.dialer.services;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;

import com.meltara.smartnotify.CallActivity;

import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.CallAudio;
import unnamed.CallEntry;
import unnamed.CallRegistry;

public class CallService extends InCallService {

    @Override
    public final void onBringToForeground(boolean showDialpad) {
        // The showDialpad flag from telecom is forwarded to CallActivity as the showdialpad extra.
        Intent intent = new Intent(this, CallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("showdialpad", showDialpad);
        startActivity(intent);
        super.onBringToForeground(showDialpad);
    }

    @Override
    public final void onCallAdded(Call call) {
        super.onCallAdded(call);
        Call.Details details = call.getDetails();
        boolean result = details.hasProperty(Call.Details.PROPERTY_CONFERENCE);
        ArrayList<CallEntry> callList = CallRegistry.calls;
        CallEntry entry = new CallEntry();
        entry.telecomCall = call;
        entry.id = call.hashCode();
        // A tel: handle's scheme-specific part is the bare number, so tel:5551234 gives 5551234.
        // With a null handle, phoneNumber stays unset and lastNumber then receives that unset
        // value.
        Uri uri = call.getDetails().getHandle();
        if (uri != null)
            entry.phoneNumber = uri.getSchemeSpecificPart();
        callList = CallRegistry.calls;
        callList.add(entry);
        // The service stores itself in CallAudio statics, which ActionReceiver uses to change mute
        // state.
        CallAudio.callService = this;
        CallAudio.activeCallService = this;
        CallAudio.lastNumber = entry.phoneNumber;
        CallAudio.audioRoute = callList.size();
        entry.isConference = call.getDetails().hasProperty(Call.Details.PROPERTY_CONFERENCE);
        CallActivity.launchForCall(this, call);
        call.registerCallback(CallAudio.tracker);
        // This is sampled once, when the call is added, so only a call that is ringing at that
        // moment is marked incoming.
        entry.isIncoming = call.getState() == Call.STATE_RINGING;
    }

    @Override
    public final void onCallAudioStateChanged(CallAudioState callAudioState) {
        boolean result;
        CallActivity.muted = callAudioState.isMuted();
        CallActivity.audioRoute = callAudioState.getRoute();
        // Bluetooth support comes from the supported-route bitmask. A mask of SPEAKER|BLUETOOTH
        // gives true, and SPEAKER|EARPIECE gives false.
        result = (callAudioState.getSupportedRouteMask() & CallAudioState.ROUTE_BLUETOOTH) != 0;
        CallActivity.bluetoothSupported = result;
        // The statics are written before this broadcast, so UI receivers can read the new mute,
        // route and Bluetooth values from them.
        Intent intent = new Intent("com.meltara.smartnotify.updatecallui");
        sendBroadcast(intent);
        AppSettings.updateCallNotification(this, CallRegistry.findCall(CallActivity.currentCallIndex));
        super.onCallAudioStateChanged(callAudioState);
    }

    @Override
    public final void onCallRemoved(Call call) {
        ArrayList<CallEntry> calllist = CallRegistry.calls;
        if (calllist.size() > 0) {
            Intent iqq = new Intent();
            iqq.setAction("com.meltara.smartnotify.updatecalls");
            sendBroadcast(iqq);
        }
        else {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(834831);
        }
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        boolean result = CallActivity.visible;
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.cancel(834831);
        return super.onUnbind(intent);
    }
}
