/*
 * Pairs an Intent with a long time value.
 */
package com.meltara.smartnotify;

import android.content.Intent;

public class PopupIntent {
	Intent intent;
	long time;
}
