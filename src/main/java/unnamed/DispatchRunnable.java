/*
 * Runs one of several deferred actions chosen by kind, using primary and secondary as its two
 * inputs: focusing a text field, announcing wifi connection changes, centering a view in a scroll
 * view, or restoring the media volume once speech ends. The casts in run fix which types each kind
 * expects. In the volume case the runnable reposts itself each second until speech stops.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SmartNotifyPopup;

public final class DispatchRunnable implements Runnable {
    /**
     * Cast per kind: a HistoryItem for 0, a Context for 1, a ScrollView for 2 and a
     * SmartNotifyPopup otherwise.
     */
    public final Object primary;
    /**
     * Cast per kind: an EditText for 0, a NetworkInfo for 1, a View for 2 and a Handler otherwise.
     */
    public final Object secondary;
    public final int kind;
    /**
     * Stores the first two arguments swapped, so _pri becomes secondary and _sec becomes primary;
     * the boolean only selects this overload and is never read.
     */
    public DispatchRunnable(Object _pri,Object _sec,int _kind,boolean dumm) {
        kind = _kind;
        secondary = _pri;
        primary = _sec;
    }
    public DispatchRunnable (Object _pri,Object _sec,int _kind) {
        kind = _kind;
        primary = _pri;
        secondary = _sec;
    }
    @Override
    public final void run() {
        final int p=kind;
        switch (p){
            case 0:{
                    ((EditText) secondary).requestFocus();
                    AppController controller = ((HistoryItem) primary).controller;
                    final boolean cs = ViewUtils.csSkLocale;
                    // Message 140 is sent to the controller's handler only when the device reports
                    // no QWERTY hardware keyboard; with one, only the focus request happens.
                    if (controller.context.getResources().
                            getConfiguration().keyboard !=
                            Configuration.KEYBOARD_QWERTY) {
                        controller.handler.sendEmptyMessage
                                (140);
                    }
                    break;
            }
            case 1 : {
                // play the configured sound and announce wifi connection changes
                boolean connected = ((NetworkInfo) secondary).isConnected();
                String check=null;
                if (connected) {
                    // wifiState is 1 after a connect, 0 after a disconnect and -1 before either
                    // was seen, so the connect sound and toast fire only on a change to connected
                    // or on the first report.
                    if (AppSettings.wifiState==0 ||
                            AppSettings.wifiState==-1) {
                        if (AppSettings.wifiConnectSound!=null&&AppSettings.wifiConnectSound.length()
                                >0) {
                            AppSettings.playSound(((Context)primary), AppSettings.wifiConnectSound);
                            // lastSsid is cleared and refetched on each announced connect, and the
                            // disconnect branch reuses it to name the network that was left.
                            AppSettings.lastSsid=null;
                            WifiManager wm = (WifiManager) ((Context)primary).getSystemService
                                    (Context.WIFI_SERVICE);
                            if (wm != null) {
                                WifiInfo wifiInfo = wm.getConnectionInfo();
                                if (wifiInfo != null) {
                                    AppSettings.lastSsid =
                                            wifiInfo.getSSID();
                                }
                            }
                            if (AppSettings.lastSsid != null)
                            {
                                // The platform reports "<unknown ssid>" when the name is not
                                // available, so the generic message without a name is shown
                                // instead.
                                if
                                        (!AppSettings.lastSsid.equals("<unknown ssid>"))
                                {
                                    check = String.format(ViewUtils.getStringSafe(((Context)primary),
                                            R.string.wificonnect ),AppSettings.lastSsid);
                                }else{
                                    check = ViewUtils.getStringSafe(((Context)primary),
                                            R.string.wificon);
                                }
                            }
                            if(check!=null) {
                                ViewUtils.sendToast(-1,R.drawable.wifiicon,((Context)primary) ,
                                        check,true);
                            }
                        }
                    }
                    // Recorded even when no connect sound is set, so repeated connected reports
                    // never announce twice.
                    AppSettings.wifiState = 1;
                } else {
                    if (AppSettings.wifiState==1 ||
                            AppSettings.wifiState==-1) {
                        if (AppSettings.wifiDisconnectSound!=null&&AppSettings.wifiDisconnectSound.length()
                                >0) {
                            AppSettings.playSound(((Context)primary), AppSettings.wifiDisconnectSound);
                            if (AppSettings.lastSsid != null)
                            {
                                if
                                        (!AppSettings.lastSsid.equals("<unknown ssid>"))
                                {
                                    check = String.format(ViewUtils.getStringSafe(((Context)primary),
                                            R.string.wifidisconnect ),AppSettings.lastSsid);
                                }else{
                                    check = ViewUtils.getStringSafe(((Context)primary),
                                            R.string.wifidiscon);
                                }
                            }
                            if(check!=null) {
                                ViewUtils.sendToast(-1,R.drawable.wifiicon,((Context)primary) ,
                                        check,true);
                            }
                        }
                    }
                    AppSettings.wifiState = 0;
                }
                break;
            }
            case 2:{
                View view = (View) secondary;
                // With top 400, bottom 600 and a scroll view 300 high, the target is
                // (600+400-300)/2 = 350, which puts the view's midpoint 500 at the viewport's
                // middle (350+150).
                int bo = view.getBottom();
                int to = view.getTop();
                ScrollView scrollView = (ScrollView) primary;
                // center the view inside the scroll view
                scrollView.smoothScrollTo(0,(bo+to-
                        scrollView.getHeight())/2);
                break;
            }
            default:{
                // While speech is still playing, the runnable reposts itself on the secondary
                // handler every 1000 ms; once it stops, the music stream volume is set back to
                // currentState unless the volume is locked or currentState is -1, and flag 0 shows
                // no volume UI.
                if (!((SmartNotifyPopup) primary).speech.isSpeaking()){
                    if (!AppSettings.volumeLocked) {
                        if (((SmartNotifyPopup) primary).currentState != -1) {
                            AudioManager audioManager = (AudioManager) ((SmartNotifyPopup) primary).getSystemService(Context.AUDIO_SERVICE);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ((SmartNotifyPopup) primary).currentState, 0);
                        }
                    }
                }else{
                    ((Handler) secondary).postDelayed(this, 1000);
                }
                break;
            }
        }
    }
}
