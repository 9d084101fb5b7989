/*
 * Keeps a foreground service listening to the proximity sensor and mutes or restores the ring
 * volume as the sensor is covered and uncovered. onCreate posts the ongoing notification, gets the
 * sensor and audio managers once and registers this class as listener. onSensorChanged stores the
 * first reading and schedules handler message 1; readings in the following second only update
 * lastValue, and later ones go to processSensorValue. That method changes ring volume and
 * AppSettings flags, then calls stopListening, which unregisters the listener and clears
 * pendingRestore. The static serviceRunning flag and the AppSettings statics are shared with
 * ScreenMessageHandler and the rest of the app.
 */
package com.meltara.smartnotify;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.IBinder;
import android.util.Log;

import unnamed.AppSettings;
import unnamed.ScreenMessageHandler;
import unnamed.ServiceBinder;
import unnamed.ViewUtils;

public class SensorService extends Service implements SensorEventListener {

    /**
     * Static, so it outlives one instance: set in onCreate and cleared in onDestroy, and while it
     * is true a further onCreate skips handler creation and sensor registration.
     */
    public static boolean serviceRunning = false;
    public boolean pendingRestore = false;
    public boolean listening = false;
    public SensorService self;
    /**
     * -1 means no reading yet; onCreate resets it before registering, and processSensorValue
     * ignores input until a first reading is stored.
     */
    public float lastValue = -1;
    /**
     * Set only from the first reading, in event nanoseconds, so every later comparison measures
     * time since that first reading.
     */
    public long lastTimestamp = 0;
    public final ServiceBinder binder = new ServiceBinder();
    public SensorManager sensorManager;
    public Sensor sensor;
    public AudioManager am;
    public boolean idle;
    public boolean initialized = false;
    /** Ringer mode to put back after the ring volume was raised (-1 for none) */
    public int ringerState = -1;
    public ScreenMessageHandler handler;

    // timestamps are in nanoseconds
    public final void processSensorValue(float f, long t) {
        // Acts only when AppSettings.mode is 1; process records whether the audio state must be
        // applied again at the end.
        boolean process = false;
        if (AppSettings.mode == 1) {
            // Uncovered while muted: a positive reading with a positive timestamp, after a first
            // reading exists.
            if (lastValue != -1 && f > 0 && t > 0 && AppSettings.muted) {
                // sensor uncovered while muted: restore the saved ring volume
                if (AppSettings.setStreamVolume(am, AudioManager.STREAM_RING, AppSettings.SavedRingVolume)) {
                    AppSettings.muted = false;
                    process = true;
                }
                // With the screen off there is nothing left to watch for, so the listener is
                // dropped once the volume is back.
                if (!AppSettings.screenon) {
                    stopListening();
                }
            }
            else if (lastValue != -1 && lastValue >= 0 && f <= 0 && t - lastTimestamp > 450000000 && AppSettings.screenon && !pendingRestore) {
                // sensor covered: cancel the pending message and mute the ringer
                handler.removeMessages(2);
                // Covered for more than 0.45 s with the screen on. While stream 0 is active the
                // ringer is not muted; speakeron and pendingRestore are set instead, and
                // pendingRestore blocks this branch until stopListening clears it.
                if (AppSettings.isStreamActive(am, 0)) {
                    pendingRestore = true;
                    AppSettings.speakeron = true;
                    process = true;
                }
                else {
                    // Otherwise the ring volume goes to 0 and both flags are set, so the uncover
                    // branch later restores SavedRingVolume.
                    AppSettings.setStreamVolume(am, AudioManager.STREAM_RING, 0);
                    AppSettings.muted = true;
                    AppSettings.RingVolumeChanged = true;
                }
                stopListening();
            }
            else if (!idle) {
            	// A reading of exactly 0 while not muted and with speaker or recording enabled
            	// posts message 2 after 2499 ms; the covering branch removes any such pending
            	// message.
            	if (f == 0 && !AppSettings.muted && (AppSettings.speakerenabled || AppSettings.recordenabled)) {
            		handler.sendEmptyMessageDelayed(2, 2499);
            	}
            }
            if (process) {
            	// Reached only after a successful restore or in the active-stream case; a plain
            	// mute does not reapply the audio state.
            	AppSettings.applyAudioState(self);
            }
        }
    }

    public final void stopListening() {
        // pendingRestore is cleared only when both the manager and the sensor exist.
        if (sensorManager != null && sensor != null) {
            if (listening) {
                sensorManager.unregisterListener(this, sensor);
                listening = false;
            }
            if (pendingRestore) {
                pendingRestore = false;
            }
        }
    }

    
    @Override
    public final void onAccuracyChanged(Sensor s, int i) {
    }

    
    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    
    @Override
    public final void onCreate() {
        self = this;
        // Channels must exist before the builder posts to "channel_service", and startForeground
        // runs before super.onCreate.
        ViewUtils.createNotificationChannels(this);
        // foreground service notification
        Notification notification;
        Notification.Builder builder = new Notification.Builder (self, "channel_service");
    	builder.setCategory(Notification.CATEGORY_SERVICE)
    	.setContentTitle(ViewUtils.getStringSafe(self, R.string.autoon))
    	.setSmallIcon(R.drawable.icon)
    	.setOnlyAlertOnce(true)
    	.setVisibility(Notification.VISIBILITY_PUBLIC)
    	.setWhen(System.currentTimeMillis() + 500)
    	.setOngoing(true);
    	notification = builder.build();
        if (notification != null) {
        	startForeground(11, notification);
        }
        super.onCreate();
        if (!serviceRunning) {
            serviceRunning = true;
            handler = new ScreenMessageHandler(this, self);
            if (!initialized) {
                initialized = true;
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                am = (AudioManager)getSystemService(AUDIO_SERVICE);
                if (sensorManager != null) {
                    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                }
            }
            // listening takes the return of registerListener, so a failed registration leaves it
            // false and stopListening then skips unregistering.
            if (sensorManager != null && sensor != null && !listening) {
                lastValue = -1;
                idle = false;
                if (!listening) {
                    // register for changes to sensor state
                    listening = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
        }
    }

    
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
    	// Work starts in onCreate, so the system is not asked to recreate the service after
    	// killing it.
    	return Service.START_NOT_STICKY;
    }

    
    @Override
    public final void onDestroy() {
        // The listener is removed before serviceRunning is cleared, so the next onCreate registers
        // again from a clean state.
        stopListening();
        serviceRunning = false;
        stopForeground(true);
        super.onDestroy();
    }

    
    @Override
    public final void onSensorChanged(SensorEvent event) {
        Log.d("sensor", event.toString());
        float f;
        // Light readings take the same path, though onCreate registers only the proximity sensor.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_PROXIMITY:
            case Sensor.TYPE_LIGHT:
            	f = event.values[0];
                // first reading: store it and let the handler check again after a second
                if (lastValue == -1) {
                    lastValue = f;
                    lastTimestamp = event.timestamp;
                    // Message 1 lets the handler re-check after about one second.
                    handler.sendEmptyMessageDelayed(1, 999);
                }
                else if (event.timestamp - lastTimestamp > 999000000) {
                    // 999000000 ns is just under one second. With a first reading at 5.0 s, a
                    // reading at 5.5 s only updates lastValue, while one at 6.1 s is processed;
                    // processSensorValue changes neither lastValue nor lastTimestamp, so every
                    // later reading lands here.
                    processSensorValue(f, event.timestamp);
                }
                else {
                	lastValue = f;
                }
                break;
        }
    }

}
