package com.google.android.gms;

import android.app.Activity;

/**
 * Stand-in for com.google.android.gms.activity, an outside class that no registry serves, whose
 * onCreate(Activity) SmartNotifyMain calls first thing in its own onCreate. It does nothing here.
 */
public final class activity {

    public static void onCreate(Activity activity) {
    }
}
