/*
 * Asks SNBroadcastReceiver to go to page 0, then closes without showing anything.
 */
package com.meltara.smartnotify;

import android.content.Intent;
import android.os.Bundle;

import unnamed.BaseActivity;

//com.meltara.smartnotify.SmartNotifyMessages

public class SmartNotifyMessages extends BaseActivity {

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = new Intent(this, SNBroadcastReceiver.class);
        intent.setAction("SMARTNOTIFY.GOTOPAGE0");
        this.sendBroadcast(intent);
        this.finish();
    }

}
