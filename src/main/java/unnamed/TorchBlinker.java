/*
 * Flashes the first camera's torch in a short pattern, once or several times, and in mode 0
 * schedules a follow-up flash broadcast.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;

import com.meltara.smartnotify.SNBroadcastReceiver;

public final class TorchBlinker implements Runnable {
	public final int repeats;
	public final Context context;
	public final int mode;

	public TorchBlinker(int repeats, int mode, Context context) {
		this.repeats = repeats;
		this.context = context;
		this.mode = mode;
	}

	@Override
	public void run() {
		// Each character is one 50 ms frame. A '0' turns the torch on and any other character
		// turns it off, so "101" gives off, on, off over about 150 ms.
		final String TORCH_PATTERN = "101";
		final int INTERVAL_MS = 50;
		int repeats = this.repeats;
		do {
			boolean csSkLocale = ViewUtils.csSkLocale;
			Context context = this.context;
			CameraManager mng = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
			String cameraId[];
			try {
				cameraId = mng.getCameraIdList();
			} catch (CameraAccessException ex) {
				ex.printStackTrace();
				return;
			}
			// Stops without flashing or scheduling when the camera list cannot be read or is
			// empty.
			if (cameraId == null || cameraId.length == 0) {
				return;
			}
			final String id = cameraId[0];
			// Animate the torch flashing
			for (int frameNo = 0; frameNo < TORCH_PATTERN.length(); frameNo++) {
				final char enable = TORCH_PATTERN.charAt(frameNo);
				try {
					if (enable == '0') mng.setTorchMode(id, true);
					else mng.setTorchMode(id, false);
				} catch (Exception ignored) {}
				try {
					Thread.sleep(INTERVAL_MS);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			repeats--;
			// Only mode 1 repeats the pattern, running it repeats times, and still once when
			// repeats is zero or less. Every other mode flashes once.
			if (mode != 1) break;
		} while (repeats > 0);
		// Mode 0 ends by setting an alarm 1500 ms ahead that sends the FLASH action to
		// SNBroadcastReceiver with a count of -1. ELAPSED_REALTIME alarms do not wake a sleeping
		// device.
		if (mode != 0) return;
		// Schedule a delayed flash broadcast with count -1
		Intent intent = new Intent(context, SNBroadcastReceiver.class);
		intent.setAction("SMARTNOTIFY.FLASH");
		intent.putExtra("count", -1);
		PendingIntent pendingIntent = ViewUtils.getBroadcastPendingIntentLegacy(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, 1500 + SystemClock.elapsedRealtime(), pendingIntent);
	}
}
