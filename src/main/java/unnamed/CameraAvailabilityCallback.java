/*
 * Tracks camera use in BackgroundService.overlayShown. Any camera becoming unavailable sets it
 * true and any becoming available sets it false, so it follows the latest report.
 */
package unnamed;

import android.hardware.camera2.CameraManager;

import com.meltara.smartnotify.BackgroundService;

public final class CameraAvailabilityCallback extends CameraManager.AvailabilityCallback {
	
	@Override
	public final void onCameraAvailable(String cameraId) {
		super.onCameraAvailable(cameraId);
		
		BackgroundService.overlayShown = false;
	}
	
	@Override
	public final void onCameraUnavailable(String cameraId) {
		super.onCameraUnavailable(cameraId);
		
		BackgroundService.overlayShown = true;
	}
}
