/*
 * Runs each time a popup's alert sound finishes. With multiple sounds on, it moves to the next
 * non-null URI in soundUris and plays it, advancing beepCount. Once none remains, or multiple
 * sounds are off, it counts down vibratePattern[0]: it replays while the count stays positive,
 * then releases the player and restores the saved stream volume.
 */
package unnamed;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.meltara.smartnotify.SmartNotifyPopup;

import java.io.IOException;

/**
 * Handles looping or repeating ringtone playback for multiple alerts.
 * Tracks the current beep index and switches sound URI dynamically.
 */
public final class RingtoneCompletionListener implements MediaPlayer.OnCompletionListener {

    public final SmartNotifyPopup popup;

    /**
     * Constructs a new RingtoneCompletionListener.
     *
     * @param popup the popup whose sounds are played
     */
    public RingtoneCompletionListener(SmartNotifyPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        SmartNotifyPopup activity = this.popup;
        String[] uriArray = activity.soundUris;
        if (AppSettings.multipleSounds) {
            int count = activity.beepCount;
            // Advancing stops at index 130, so soundUris must hold at least 131 slots for the
            // lookup of count + 1 to stay in range.
            if (count < 130) {
                int nextCount = count + 1;
                String nextBeepUri = uriArray[nextCount];
                if (nextBeepUri != null) {
                    // beepCount is advanced before the data source is set, so a sound that fails
                    // to load is still counted. The catch blocks then return without replaying.
                    activity.beepCount = nextCount;
                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(activity.controller.context, Uri.parse(uriArray[activity.beepCount]));
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e2) {
                        e2.printStackTrace();
                    } catch (IllegalStateException e3) {
                        e3.printStackTrace();
                    } catch (IOException e4) {
                        e4.printStackTrace();
                    }
                    return;
                }
            }
        }
        // The first slot holds the remaining repeat count
        if ((activity.vibratePattern[0] -= 1L) > 0L) {
            mediaPlayer.start();
        } else {
            mediaPlayer.release();
            int currentVolume = activity.originalVolume;
            // -1 marks that no volume was saved, so the stream is left as it is.
            if (currentVolume != -1) {
                AppSettings.setStreamVolume((AudioManager) activity.getSystemService("audio"),
                        AppSettings.alertStream, currentVolume);
            }
        }
    }

}
