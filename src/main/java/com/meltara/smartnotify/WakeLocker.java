/*
 * Reference-counts one shared partial wake lock. The first acquire creates and holds it, and later
 * acquires only raise the counter. Once releases bring the count to zero, the lock is freed and
 * cleared.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.os.PowerManager;

//Manage WakeLOCK
public abstract class WakeLocker {
	public static PowerManager.WakeLock wakeLock = null;
	private static int counter = 0;

	public static void acquire(Context ctx) {
		if (wakeLock != null){
			counter++;
		}
		else {
			wakeLock = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).
				newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SMARTNOTIFY");
			wakeLock.acquire();
			counter++;
		}
	}
	
	public static void release() {
		if (wakeLock != null) {
			counter--;
			if(counter<=0){
				wakeLock.release();
				wakeLock = null;
				counter = 0;
			}
		}
	}
}
