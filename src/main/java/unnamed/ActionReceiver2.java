/*
 * Routes broadcasts to one of several host components, chosen by the kind given at construction,
 * and acts on that component's state. Kind 0 drives BackgroundService: it manages a floating
 * overlay toast and forwards Wi-Fi state, switches car mode on Bluetooth links, and raises battery
 * alerts. Kind 1 updates a CallActivity from call-state broadcasts. Kind 2 runs notification
 * commands on an NLService. Kinds 3 and 4 refresh the main and number-detail screens, and any
 * other kind goes to SmartNotifyPopup. The incoming-toast path calls onReceive again directly with
 * a built showtoast or remove intent, so one receiver instance handles both steps.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meltara.smartnotify.BackgroundService;
import com.meltara.smartnotify.CallActivity;
import com.meltara.smartnotify.NLService;
import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SNNotificationService;
import com.meltara.smartnotify.SNBroadcastReceiver;
import com.meltara.smartnotify.SmartNotifyMain;
import com.meltara.smartnotify.SmartNotifyNumberDetail;
import com.meltara.smartnotify.SmartNotifyPopup;

import java.util.Set;

import app.util.NPFog;

public final class ActionReceiver2 extends BroadcastReceiver {
    /**
     * Picks the branch of onReceive and so the class that target is cast to. If kind and target's
     * real class do not match, the cast throws ClassCastException on the first broadcast.
     */
    public final int kind;
    /**
     * The component whose fields and methods each branch reads and changes. It is fixed for the
     * receiver's lifetime.
     */
    public final ContextWrapper target;

    /**
     * Stores the host and the kind. Both are final, so one receiver serves a single component type
     * for its whole life.
     */
    public ActionReceiver2(ContextWrapper wrapper, int i) {
        super();
        this.kind = i;
        this.target = wrapper;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        int background;
        final int kind = this.kind;
        final ContextWrapper target = this.target;
        switch (kind) {
            case 0:
                // Kind 0 runs its action checks one after another. Most do not return, so a single
                // intent is tested against every later action as well.
                BackgroundService backgroundService = (BackgroundService) target;
                // The overlay's hide timer and its follow-up message are posted to this service
                // handler.
                Handler handler = backgroundService.handler;
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("android.intent.action.SCREEN_ON")) {
                        // No return follows, so the later action checks still run for a screen-on
                        // intent.
                        backgroundService.slideOutOverlay();
                    }
                    if (action.equals("com.meltara.smartnotify.incomingtoast")) {
                        // lastToastTime holds the moment the last overlay was due to hide, set
                        // below to now + 3000 + extendTime. If that is over 5 s in the past, for
                        // example 10000 against a now of 15001, overlayState drops to 0 and the
                        // showtoast step rebuilds or re-animates the overlay.
                        if (System.currentTimeMillis() - BackgroundService.lastToastTime > 5000) {
                            backgroundService.overlayState = 0;
                        }
                        final Intent toastIntent = intent;
                        boolean normalToast = toastIntent.getBooleanExtra("normaltoast", false);
                        final Context toastContext = context;
                        // A missing activitytype defaults to 1, which selects the general toast
                        // theme.
                        int activityType = toastIntent.getIntExtra("activitytype", 1);
                        int image = toastIntent.getIntExtra("image", 0);
                        final boolean fromApp = toastIntent.getBooleanExtra("fromapp", false);
                        // Normal toasts always get past this check, but repeating toasts need call
                        // state 1. If that state is gone, a remove intent is handed straight to
                        // onReceive to slide the overlay out, and no new alarm is set, which ends
                        // the repeat chain.
                        if (AppSettings.getCallState(toastContext) != 1 && !normalToast) {
                            if (!normalToast) {
                                Intent removeIntent = new Intent("com.meltara.smartnotify.showtoast");
                                removeIntent.setPackage("com.meltara.smartnotify");
                                removeIntent.putExtra("remove", true);
                                onReceive(toastContext, removeIntent);
                                return;
                            }
                            return;
                        }
                        String text = toastIntent.getStringExtra("text");
                        if (text != null) {
                            int theme = AppSettings.toastTheme;
                            boolean autoDark = AppSettings.toastAutoDark;
                            // Activity types 0 and 2 take the call-toast theme and auto-dark
                            // settings. All other types use the general toast settings.
                            if (activityType == 0 || activityType == 2) {
                                theme = AppSettings.callToastTheme;
                                autoDark = AppSettings.callToastAutoDark;
                            }
                            // Bit 32 of uiMode is Configuration.UI_MODE_NIGHT_YES. With auto-dark
                            // on, night mode forces theme 6, the only theme this code treats as
                            // dark.
                            if (autoDark && (toastContext.getResources().getConfiguration().uiMode & 32) != 0) {
                                theme = 6;
                            }
                            if (theme == 6) {
                                background = R.drawable.widget_smartselect_dark;
                            } else {
                                background = R.drawable.widget_smartselect_light;
                            }
                            Resources resources = toastContext.getResources();
                            int dark = theme == 6 ? 1 : 0;
                            boolean csSkLocale = ViewUtils.csSkLocale;
                            // Dark themes use the dark text colour. The light colour is whatever
                            // id NPFog.d returns for greendark.
                            int color = resources.getColor(dark != 0 ? R.color.textcolor_dark : NPFog.d(R.color.greendark));
                            boolean canDrawOverlays = Settings.canDrawOverlays(toastContext);
                            int extraDelay = 0;
                            // Without overlay permission the text falls back to a centred long
                            // system Toast, with gravity 17 as Gravity.CENTER and duration 1 as
                            // LENGTH_LONG. The repeat delay then grows by 1000 ms, from 2000 to
                            // 3000.
                            if (!canDrawOverlays) {
                                Toast toast = Toast.makeText(toastContext, text, 1);
                                toast.setGravity(17, 0, 0);
                                toast.show();
                                extraDelay = 1000;
                            }
                            int repeatDelay = 2000 + extraDelay;
                            // The showtoast intent is not broadcast. It goes through onReceive on
                            // this same receiver, so the overlay is updated before the method
                            // returns. Repeating toasts get extendtime 4000, and normal toasts get
                            // 0.
                            if (canDrawOverlays) {
                                Intent showIntent = new Intent("com.meltara.smartnotify.showtoast");
                                showIntent.setPackage("com.meltara.smartnotify");
                                showIntent.putExtra("text", text);
                                showIntent.putExtra("background", background);
                                showIntent.putExtra("image", image);
                                showIntent.putExtra("color", color);
                                showIntent.putExtra("extendtime", !normalToast ? 4000 : 0);
                                showIntent.putExtra("fromapp", fromApp);
                                onReceive(toastContext, showIntent);
                            }
                            if (!normalToast) {
                                // Show the toast again once the current one has run out
                                Intent repeatIntent = new Intent("com.meltara.smartnotify.incomingtoast");
                                repeatIntent.setPackage("com.meltara.smartnotify");
                                repeatIntent.putExtra("text", text);
                                repeatIntent.putExtra("image", image);
                                repeatIntent.putExtra("background", background);
                                repeatIntent.putExtra("color", color);
                                // Request code 0 with flag 134217728
                                // (PendingIntent.FLAG_UPDATE_CURRENT) means each new schedule
                                // reuses the same pending intent with the newest extras, so only
                                // one repeat is ever pending.
                                ViewUtils.scheduleAlarm(toastContext, ViewUtils.getBroadcastPendingIntent(toastContext, 0, repeatIntent, 134217728), repeatDelay, -1);
                                return;
                            }
                            return;
                        }
                        return;
                    } else if (action.equals("com.meltara.smartnotify.showtoast")) {
                        String toastText = intent.getStringExtra("text");
                        final boolean remove = intent.getBooleanExtra("remove", false);
                        // Defaults apply when a sender leaves an extra out. The background falls
                        // back to smartselect_button, the image to 0 and the colour to a fixed
                        // ARGB value.
                        int backgroundRes = intent.getIntExtra("background", R.drawable.smartselect_button);
                        int toastImage = intent.getIntExtra("image", 0);
                        int textColor = intent.getIntExtra("color", -8355712);
                        final int extendTime = intent.getIntExtra("extendtime", 0);
                        final boolean showFromApp = intent.getBooleanExtra("fromapp", false);
                        final long currentTimeMillis = System.currentTimeMillis();
                        // A remove request slides the overlay out only when one is showing and the
                        // moment stored in lastNotifyTime has passed. A normal toast sets that
                        // moment to its own hide time, so removes sent by the repeat loop cannot
                        // cut it short.
                        if (remove) {
                            if (backgroundService.overlayState != 0 && currentTimeMillis - BackgroundService.lastNotifyTime > 0) {
                                backgroundService.slideOutOverlay();
                                return;
                            }
                            return;
                        }
                        // The overlay is built or re-armed only when no layout exists or its state
                        // is 0. Otherwise it is already visible and only its timer and content are
                        // refreshed below.
                        if (backgroundService.overlayLayout == null || backgroundService.overlayState == 0) {
                            if (backgroundService.overlayLayout == null) {
                                LinearLayout toastView = backgroundService.overlayLayout;
                                if (toastView == null) {
                                    // The TextView gets id 1 and the ImageView gets id 2. The
                                    // ViewUtils calls further down look these ids up to fill in
                                    // text, colour and image. Both views share one WRAP_CONTENT
                                    // LayoutParams.
                                    backgroundService.overlayLayout = (LinearLayout) ((LayoutInflater) backgroundService.getSystemService("layout_inflater")).inflate(NPFog.d(2131296718), null);
                                    TextView textView = new TextView(backgroundService);
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                                    textView.setLayoutParams(layoutParams);
                                    textView.setGravity(1);
                                    textView.setId(1);
                                    ImageView imageView = new ImageView(backgroundService);
                                    imageView.setMaxHeight(ViewUtils.dpToPx(backgroundService, 30));
                                    imageView.setLayoutParams(layoutParams);
                                    imageView.setId(2);
                                    toastView = (LinearLayout) backgroundService.overlayLayout.findViewById(R.id.toastview);
                                    toastView.addView(imageView);
                                    toastView.addView(textView);
                                } else {
                                    toastView = (LinearLayout) toastView.findViewById(R.id.toastview);
                                }
                                // State 2 marks the overlay as shown. State 0 is what the failure
                                // path and the 5-second reset use for a hidden overlay.
                                backgroundService.overlayState = 2;
                                toastView.setBackgroundResource(backgroundRes);
                                boolean noSlide = true;
                                // The slide-in is skipped only for toasts that are not from the
                                // app on SDK 36 and above. Those appear at once at alpha 0.8 with
                                // no offset. Every other toast starts at alpha 0 and 128 px to the
                                // left, then reaches 0.8 and 0 over 500 ms.
                                if (showFromApp || Build.VERSION.SDK_INT < 36) {
                                    noSlide = false;
                                }
                                backgroundService.overlayLayout.setAlpha(noSlide ? 0.8f : 0.0f);
                                backgroundService.overlayLayout.setTranslationX((float) (noSlide ? 0 : -128));
                                backgroundService.overlayLayout.setVisibility(0);
                                backgroundService.overlayLayout.animate().alpha(0.8f).translationX(0.0f).setDuration(500).setListener(new ServiceAnimatorListener(backgroundService, 1));
                                // The window is full width and content height, with gravity 16
                                // (CENTER_VERTICAL). Type 2038 is TYPE_APPLICATION_OVERLAY, which
                                // needs the overlay permission. Format 1 is PixelFormat.RGBA_8888,
                                // and the flag value passes through as given.
                                WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(-1, -2, 2038, 201851192, 1);
                                windowParams.gravity = 16;
                                windowParams.alpha = 0.8f;
                                // If addView throws, the state and layout are cleared, so the
                                // check below returns and the next request starts again from
                                // inflation.
                                try {
                                    BackgroundService.windowManager.addView(backgroundService.overlayLayout, windowParams);
                                } catch (Exception e) {
                                    backgroundService.overlayState = 0;
                                    backgroundService.overlayLayout = null;
                                }
                            }
                            if (backgroundService.overlayLayout == null) {
                                return;
                            }
                            // Created once and reused as the delayed hide task.
                            if (backgroundService.overlayListener == null) {
                                backgroundService.overlayListener = new ActionRunnable(this, 0);
                            }
                        }
                        // The pending hide is cancelled and posted again on each request, so the
                        // overlay stays up until 3000 ms after the latest toast. extendTime does
                        // not lengthen this timer. It only affects the timestamps stored below.
                        Runnable runnable = backgroundService.overlayListener;
                        if (runnable != null) {
                            handler.removeCallbacks(runnable);
                            handler.postDelayed(backgroundService.overlayListener, 3000);
                        }
                        if (backgroundService.overlayLayout != null) {
                            // A layout that exists but is not in state 2, for example while it
                            // slides out, has its animation cancelled and is animated back in.
                            if (backgroundService.overlayState != 2) {
                                backgroundService.overlayLayout.clearAnimation();
                                backgroundService.overlayState = 2;
                                backgroundService.overlayLayout.setVisibility(0);
                                backgroundService.overlayLayout.animate().alpha(0.8f).setDuration(500).translationX(0.0f).setListener(new ServiceAnimatorListener(this, 2));
                            }
                            // Text, colour and image are set on every request, so a toast that
                            // arrives while the overlay is showing replaces its content.
                            ViewUtils.setTextViewOrHide(backgroundService.overlayLayout, 1, toastText, -1);
                            ViewUtils.setTextViewColor(backgroundService.overlayLayout, 1, textColor);
                            ViewUtils.setOptionalImageResource(backgroundService.overlayLayout, 2, toastImage);
                        }
                        // With now = 100000 and extendTime = 4000, lastToastTime becomes 107000
                        // and lastNotifyTime is left alone. With extendTime = 0 both become
                        // 103000.
                        long hideTime = currentTimeMillis + 3000 + ((long) extendTime);
                        BackgroundService.lastToastTime = hideTime;
                        if (extendTime == 0) {
                            BackgroundService.lastNotifyTime = hideTime;
                        }
                        handler.sendEmptyMessageDelayed(1, 500);
                    }
                    if (action.equals("android.net.wifi.STATE_CHANGE")) {
                        // Wi-Fi changes are passed on only when a connect or disconnect setting is
                        // non-empty. They go as an explicit broadcast to SNBroadcastReceiver with
                        // the NetworkInfo attached.
                        boolean hasWifiSetting = true;
                        String connectSetting = AppSettings.wifiConnectSetting;
                        if (connectSetting == null || connectSetting.length() <= 0) {
                            String disconnectSetting = AppSettings.wifiDisconnectSetting;
                            if (disconnectSetting == null || disconnectSetting.length() <= 0) {
                                hasWifiSetting = false;
                            }
                        }
                        if (hasWifiSetting) {
                            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                            if (networkInfo != null) {
                                Intent wifiIntent = new Intent(context, SNBroadcastReceiver.class);
                                wifiIntent.setAction("SMARTNOTIFY.CHECKWIFISTATUS");
                                wifiIntent.putExtra("networkInfo", networkInfo);
                                context.sendBroadcast(wifiIntent);
                            }
                            // Once a Wi-Fi setting exists, the method returns here even when
                            // networkInfo is null, so the later checks are skipped.
                            return;
                        }
                    }
                    // Car mode turns on only when it is off and the connected device's address is
                    // in the configured set. A null device or any exception ends the method.
                    if (!AppSettings.carMode && action.equals("android.bluetooth.device.action.ACL_CONNECTED")) {
                        BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                        Set devices = AppSettings.carBluetoothDevices;
                        if (!(devices == null || devices.size() == 0)) {
                            try {
                                if (bluetoothDevice != null) {
                                    if (AppSettings.carBluetoothDevices.contains(bluetoothDevice.getAddress()) && !AppSettings.carMode) {
                                        ViewUtils.toggleCarMode(backgroundService.serviceContext);
                                    }
                                } else {
                                    return;
                                }
                            } catch (Exception e) {
                                return;
                            }
                        }
                    }
                    // While car mode is on, a disconnect from any Bluetooth device turns it off,
                    // whether or not that device is in the configured set.
                    if (AppSettings.carMode && action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
                        ViewUtils.toggleCarMode(context);
                    }
                    if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
                        // Battery parsing runs only when at least one battery feature is set up;
                        // the full-battery alert also needs a repeat count greater than 0.
                        boolean fullBatteryAlert = (ViewUtils.isEmpty(AppSettings.fullBatteryTone) || AppSettings.fullBatteryToneStream <= 0) ? false : true;
                        boolean noTemperatureAlert = ViewUtils.isEmpty(AppSettings.temperatureAlertTone);
                        boolean noUnpluggedAction = ViewUtils.isEmpty(AppSettings.unpluggedAction);
                        boolean noLevelAction = ViewUtils.isEmpty(AppSettings.batteryLevelAction);
                        if (fullBatteryAlert || !noTemperatureAlert || !noUnpluggedAction || !noLevelAction) {
                            // Both extras default to -1. The level is updated only when both are
                            // present, for example 45 out of scale 50 gives 90. Otherwise
                            // batteryLevel keeps its last value.
                            int level = intent.getIntExtra("level", -1);
                            int scale = intent.getIntExtra("scale", -1);
                            AppSettings.batteryPlugged = intent.getIntExtra("plugged", -1);
                            int lastTemperature = AppSettings.batteryTemperature;
                            // The extra is in tenths of a degree Celsius, and integer division
                            // truncates it, so 315 becomes 31.
                            AppSettings.batteryTemperature = intent.getIntExtra("temperature", 0) / 10;
                            int lastLevel = AppSettings.batteryLevel;
                            if (level >= 0 && scale > 0) {
                                AppSettings.batteryLevel = (level * 100) / scale;
                            }
                            // A lastLevel of -1 counts as no earlier reading, so the first update
                            // never fires a level action.
                            if (!noLevelAction && AppSettings.batteryLevel != lastLevel && lastLevel != -1) {
                                // The walk starts with previous at fullBatteryLevel. An entry
                                // fires when the level equals it and moves the same way as the
                                // step from the previous entry. With full level 100 and list [80,
                                // 20], a fall from 21 to 20 matches 20, since 20 − 80 < 0 and the
                                // level fell. A rise from 19 to 20 does not match.
                                long[] levels = AppSettings.parseLongArray(AppSettings.batteryLevelList, false, 0);
                                if (levels != null && levels.length > 0) {
                                    long previous = AppSettings.fullBatteryLevel;
                                    for (int i = 0; i < levels.length; i++) {
                                        int current = AppSettings.batteryLevel;
                                        long value = levels[i];
                                        if (current == value) {
                                            long diff = value - previous;
                                            if ((diff > 0 && current > lastLevel) || (diff < 0 && current < lastLevel)) {
                                                AppSettings.playSound(context, AppSettings.batteryLevelAction);
                                                break;
                                            }
                                        }
                                        previous = value;
                                    }
                                }
                            }
                            if (!noUnpluggedAction) {
                                int lastPlugged = AppSettings.lastBatteryPlugged;
                                // Fires only on the change from a known plugged value to 0, for
                                // example from 1 to 0. It then shows a battery-status toast and
                                // cancels notification id 1.
                                if (!(lastPlugged == -1 || AppSettings.batteryPlugged != 0 || lastPlugged == AppSettings.batteryPlugged)) {
                                    AppSettings.playSound(context, AppSettings.unpluggedAction);
                                    ViewUtils.sendToast(-1, R.drawable.chargeroff, context, String.format(ViewUtils.getStringSafe(context, R.string.batterystatus), Integer.valueOf(AppSettings.batteryLevel), Integer.valueOf(AppSettings.convertTemperature(AppSettings.batteryTemperature)), ViewUtils.getStringSafe(context, AppSettings.temperatureUnit == 1 ? R.string.fahrenheit : R.string.celsius)), true);
                                    ((NotificationManager) context.getSystemService("notification")).cancel(1);
                                }
                            }
                            // Stored on every parsed battery intent, even when no unplugged action
                            // is set, so the next comparison uses the latest plug state.
                            AppSettings.lastBatteryPlugged = AppSettings.batteryPlugged;
                            // The alert fires only on an upward crossing. With a limit of 40, a
                            // change from 39 to 41 fires and a change from 41 to 42 does not.
                            if (lastTemperature != -1 && AppSettings.batteryTemperature >= AppSettings.parseIntSafe(AppSettings.temperatureLimit) && lastTemperature < AppSettings.parseIntSafe(AppSettings.temperatureLimit) && !noTemperatureAlert) {
                                AppSettings.playAlertTone(context, 16, 0.0f, 1);
                            }
                            // The full-battery tone fires only when the level first reaches the
                            // full level from below; BATTNOTIFY then plays it count times.
                            if (lastLevel != -1 && AppSettings.batteryLevel == AppSettings.fullBatteryLevel && lastLevel < AppSettings.fullBatteryLevel && fullBatteryAlert) {
                                // Like the temperature alert, this fires once per crossing. It
                                // also posts a status notification when fullBatteryNotification is
                                // on.
                                AppSettings.playAlertTone(context, AppSettings.fullBatteryToneStream + 1, AppSettings.fullBatteryToneVolume, 0);
                                if (AppSettings.fullBatteryNotification) {
                                    String title = ViewUtils.getStringSafe(context, R.string.fullbatterytone);
                                    String status = String.format(ViewUtils.getStringSafe(context, R.string.batterystatus), Integer.valueOf(AppSettings.batteryLevel), Integer.valueOf(AppSettings.convertTemperature(AppSettings.batteryTemperature)), ViewUtils.getStringSafe(context, AppSettings.temperatureUnit == 1 ? R.string.fahrenheit : R.string.celsius));
                                    AppSettings.showNotification(context, null, null, title, status, status, null, AppSettings.notificationColor, true, null, 24, -1, null, null, false, null);
                                }
                            }
                        }
                    }
                }
                return;
            case 1:
                CallActivity callActivity = (CallActivity) target;
                String callAction = intent.getAction();
                // Calls that carry no CALL extra get id -1.
                int callId = intent.getIntExtra("CALL", -1);
                if (callAction.equals("com.meltara.smartnotify.updatecalls")) {
                    callActivity.updateCallView();
                    callActivity.updateConferenceList(context);
                }
                if (callAction.equals("com.meltara.smartnotify.updatecallui")) {
                    callActivity.updateCallState(CallActivity.callState, false);
                }
                // A state update is applied only when it is for the current call or the current
                // call is no longer registered. With current index 2 still registered, an update
                // for call 3 is ignored.
                if (callAction.equals("com.meltara.smartnotify.updatecallstate") && (callId == CallActivity.currentCallIndex || CallRegistry.findCall(CallActivity.currentCallIndex) == null)) {
                    CallActivity.callState = intent.getIntExtra("state", -1);
                    callActivity.updateCallState(CallActivity.callState, false);
                    int state = CallActivity.callState;
                    // States 1 and 2 keep the screen on with window flag 128, FLAG_KEEP_SCREEN_ON.
                    // States 4 and 7 clear that flag again.
                    if (state == 1 || state == 2) {
                        Window window = callActivity.getWindow();
                        if (window != null) {
                            window.addFlags(128);
                        }
                    } else if (state == 4) {
                        Window window = callActivity.getWindow();
                        if (window != null) {
                            window.clearFlags(128);
                        }
                        // The call is looked up by the broadcast's id, not by currentCallIndex.
                        AppSettings.handleCallDisconnecting(CallAudio.callService, CallRegistry.findCall(callId));
                    } else if (state == 7) {
                        Window window = callActivity.getWindow();
                        if (window != null) {
                            window.clearFlags(128);
                        }
                        if (callActivity.dialpadVisible) {
                            callActivity.toggleDialpad(false);
                        }
                        callActivity.userAction = false;
                        // The ended call's length comes from the two extras, for example 61000 −
                        // 1000 = 60000 stored in ringStart. The timer shows when that length is
                        // positive and hides otherwise, using 0 for VISIBLE and 8 for GONE. If
                        // either extra is missing, the timer and the state label are left
                        // unchanged.
                        long endTime = intent.getLongExtra("endtime", 0);
                        long startTime = intent.getLongExtra("starttime", 0);
                        callActivity.callTimer.stop();
                        if (endTime > 0 && startTime > 0) {
                            long duration = endTime - startTime;
                            callActivity.ringStart = duration;
                            ViewUtils.setViewVisibility(callActivity.callTimer, -1, duration > 0 ? 0 : 8);
                            ViewUtils.setTextViewOrHide(callActivity.rootLayout, R.id.call_state, callActivity.stateLabel(CallActivity.callState), 8);
                        }
                        PowerManager.WakeLock wakeLock = callActivity.wakeLock;
                        // The held check comes first because releasing a wake lock that is not
                        // held throws.
                        if (wakeLock != null && wakeLock.isHeld()) {
                            callActivity.wakeLock.release();
                        }
                        // With no recipient and audio route 0, the activity closes, and any error
                        // there is ignored. With audio route 0 and a recipient, a ringing call
                        // that never started closes through dismiss when the missed-call popup is
                        // allowed and enabled. Otherwise message 303 goes to the activity's
                        // handler.
                        if (ViewUtils.isEmpty(callActivity.callUi.currentItem.recipient) && CallAudio.audioRoute == 0) {
                            try {
                                callActivity.finishAndRemoveTask();
                                return;
                            } catch (Exception e) {
                                return;
                            }
                        } else if (CallAudio.audioRoute == 0) {
                            if (intent.getBooleanExtra("ringing", false) && startTime <= 0 && !CallActivity.keepOpen && !callActivity.userAction && AppSettings.isMissedCallPopupAllowed() && AppSettings.missedCallPopupEnabled) {
                                callActivity.dismiss();
                            } else {
                                callActivity.handler.sendEmptyMessage(303);
                            }
                        }
                    }
                }
                return;
            case 2:
                NLService nlService = (NLService) target;
                // The other notification's key, package and id are copied in as the call
                // notification only when no call key is recorded yet.
                if (intent.getStringExtra("command").equals("copylastnotification") && nlService.callKey == null) {
                    String otherKey = nlService.otherKey;
                    if (otherKey != null) {
                        nlService.callKey = otherKey;
                        nlService.callerPackage = nlService.otherPackage;
                        nlService.callNotificationId = nlService.otherNotificationId;
                    }
                }
                if (intent.getStringExtra("command").equals("sendcontentintent")) {
                    // KEY finds the app's stored entry, and that entry's text is the system
                    // notification key passed to getActiveNotifications. Only the first match is
                    // used.
                    AppInfo appInfo = SNNotificationService.findAppEntry(intent.getStringExtra("package"));
                    if (appInfo != null) {
                        intent.getIntExtra("ID", -1);
                        intent.getStringExtra("GROUP");
                        String key = intent.getStringExtra("KEY");
                        int actionIndex = intent.getIntExtra("ACTION", -1);
                        StringHolder holder = appInfo.findEntry(key);
                        if (holder != null) {
                            StatusBarNotification[] activeNotifications = nlService.getActiveNotifications(new String[]{holder.text});
                            if (activeNotifications != null && activeNotifications.length > 0) {
                                Notification notification = activeNotifications[0].getNotification();
                                // ACTION −1 sends the content intent. Any other index sends that
                                // action's intent, and an index past the end of the actions list
                                // ends the method.
                                if (actionIndex != -1) {
                                    Notification.Action[] actions = notification.actions;
                                    if (actions != null && actions.length > actionIndex) {
                                        PendingIntent actionIntent = actions[actionIndex].actionIntent;
                                        if (actionIntent != null) {
                                            try {
                                                ViewUtils.sendPendingIntent(actionIntent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        return;
                                    }
                                } else {
                                    PendingIntent contentIntent = notification.contentIntent;
                                    if (contentIntent != null) {
                                        ViewUtils.sendPendingIntent(contentIntent);
                                    }
                                }
                            }
                        }
                    }
                }
                // Each command is tested separately, so the earlier branches fall through to this
                // chain, which returns in every path.
                if (intent.getStringExtra("command").equals("clearmissedcalls")) {
                    // Dismissal needs a recorded call notification id and package. callPending is
                    // set before the cancel, and a failed cancel is ignored.
                    if (nlService.callNotificationId != -1 && nlService.callerPackage != null) {
                        nlService.callPending = true;
                        String callKey = nlService.callKey;
                        try {
                            nlService.cancelNotification(callKey);
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (intent.getStringExtra("command").equals("clearnotification")) {
                    AppInfo appInfo = SNNotificationService.findAppEntry(intent.getStringExtra("package"));
                    if (appInfo != null) {
                        boolean changeLight = intent.getBooleanExtra("changelight", false);
                        // With changelight set, the shared builder is reused with defaults, sound
                        // and vibration cleared and black lights (-16777216 is 0xFF000000) at the
                        // configured on and off times. It is posted as id 0 with flag 1,
                        // FLAG_SHOW_LIGHTS.
                        if (changeLight) {
                            NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
                            if (notificationManager != null) {
                                try {
                                    Notification lightNotification = null;
                                    Notification.Builder builder = AppSettings.lightNotificationBuilder;
                                    if (builder != null) {
                                        builder.setDefaults(0);
                                        AppSettings.lightNotificationBuilder.setLights(-16777216, AppSettings.lightOnMs, AppSettings.lightOffMs);
                                        AppSettings.lightNotificationBuilder.setSound(null);
                                        AppSettings.lightNotificationBuilder.setVibrate(null);
                                        lightNotification = AppSettings.lightNotificationBuilder.build();
                                    }
                                    if (lightNotification != null) {
                                        lightNotification.flags |= 1;
                                        notificationManager.notify(0, lightNotification);
                                    }
                                } catch (Exception e) {
                                    return;
                                }
                            } else {
                                return;
                            }
                        } else {
                            // The stored entry is removed only if KEY matches one, but the system
                            // notification is cancelled by KEY either way. A failed summary cancel
                            // is ignored, and the summary's stored entry is still removed.
                            String group = intent.getStringExtra("GROUP");
                            String key = intent.getStringExtra("KEY");
                            StringHolder holder = appInfo.findEntry(key);
                            if (holder != null) {
                                appInfo.removeEntry(holder, true);
                                // The summary is looked up by the group after the entry is
                                // removed.
                                if (group != null && intent.getBooleanExtra("REMOVESUMMARY", false)) {
                                    StringHolder summary = appInfo.findEntry(group);
                                    if (summary != null) {
                                        String summaryKey = summary.text;
                                        try {
                                            nlService.cancelNotification(summaryKey);
                                        } catch (Exception e) {
                                        }
                                        appInfo.removeEntry(summary, true);
                                    }
                                }
                            }
                            try {
                                nlService.cancelNotification(key);
                            } catch (Exception e) {
                                return;
                            }
                        }
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 3:
                SmartNotifyMain main = (SmartNotifyMain) target;
                String mainAction = intent.getAction();
                if (mainAction != null) {
                    // SN_UPDATE_PENDINGS and SN_MAIN_UPDATE also reach handleIntentAction in the
                    // second chain below, because neither matches the two actions tested there.
                    // Only UPDATECARBUTTON returns early.
                    if (mainAction.equals("SN_UPDATE_PENDINGS")) {
                        main.controller.updatePendings();
                    } else if (mainAction.equals("SN_MAIN_UPDATE")) {
                        if (main.contactList != null) {
                            main.updateDialedNumber(false);
                        }
                        AbsListView listView;
                        // INVALIDATE only redraws the rows of section 1's list and the quick-call
                        // grid. Without it, page 1 reloads, and page 2 reloads too when it is
                        // showing a section of kind 4.
                        if (intent.getBooleanExtra("INVALIDATE", false) && (listView = main.controller.sections[1].listView) != null) {
                            listView.invalidateViews();
                            listView = main.quickCallGrid;
                            if (listView != null) {
                                listView.invalidateViews();
                            }
                        } else {
                            main.controller.refreshPage(1, true);
                            AppController controller = main.controller;
                            int page = controller.currentPage;
                            if (page == 2 && controller.sections[2].kind == 4) {
                                controller.refreshPage(2, true);
                            }
                            // ALL reloads every page and then refreshes the headers.
                            if (intent.getBooleanExtra("ALL", false)) {
                                main.controller.reloadAll();
                                main.controller.refreshHeaders();
                            }
                        }
                    } else if (mainAction.equals("SMARTNOTIFY.UPDATECARBUTTON")) {
                        main.updateCarModeButton();
                        return;
                    }
                    if (mainAction.equals("SMARTNOTIFY.MISSEDHISTORY")) {
                        AppController controller = main.controller;
                        // Section 2 is switched to kind 3 for missed history, its search filter is
                        // cleared, and the pager moves to page 2.
                        controller.sections[2].kind = 3;
                        controller.searchFilter = null;
                        main.updateTabButtons(2);
                        main.controller.loadPage(2, true);
                        main.controller.pager.setCurrentItem(2);
                    } else if (mainAction.equals("SMARTNOTIFY.PENDINGCALLS")) {
                        AppController controller = main.controller;
                        // Section 2 is switched to kind 4 and marked dirty. It is refreshed in
                        // place if page 2 is current, and otherwise the pager moves there. The
                        // pending-calls notification is then updated.
                        controller.sections[2].kind = 4;
                        controller.searchFilter = null;
                        controller.loadPage(2, true);
                        AppController pendingController = main.controller;
                        pendingController.sections[2].dirty = true;
                        int page = pendingController.currentPage;
                        if (page == 2) {
                            pendingController.refreshPage(2, true);
                        } else {
                            pendingController.pager.setCurrentItem(2);
                        }
                        main.updateTabButtons(2);
                        AppSettings.updatePendingNotification(main.controller.context);
                    } else {
                        main.handleIntentAction(intent, true);
                    }
                }
                return;
            case 4:
                String detailAction = intent.getAction();
                // compareTo == 0 is an exact, case-sensitive match with SN_DETAIL_UPDATE.
                if (detailAction != null && detailAction.compareTo("SN_DETAIL_UPDATE") == 0) {
                    ((SmartNotifyNumberDetail) target).controller.refreshPage(0, true);
                    return;
                }
                return;
            // Every kind not matched above, not only 5, is treated as a SmartNotifyPopup.
            default:
                ((SmartNotifyPopup) target).handleAction(context, intent);
                return;
        }
    }
}
