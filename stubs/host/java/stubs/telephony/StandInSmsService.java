/*
 * Every ISms call not overridden here gets ISms.Default's answer of zero, false or null, and none
 * of them reaches a telephony service.
 */
package stubs.telephony;

import android.os.IBinder;
import android.os.ServiceManager;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the device's SMS service ("isms"), which Robolectric lacks: it answers what
 * SmsManager asks it before a text is handed on to be sent (the preferred SMS subscription, and
 * no SMS over IMS). The sending itself is recorded by Robolectric's ShadowSmsManager.
 */
public final class StandInSmsService extends ISms.Default {
    /** The binder the service manager made for it. */
    @Override
    public IBinder asBinder() {
        return ServiceManager.getService("isms");
    }

    @Override
    public int getPreferredSmsSubscription() {
        return SubscriptionManager.getDefaultSmsSubscriptionId();
    }

    public static void register() {
        ShadowServiceManager.addBinderService("isms", ISms.class, new StandInSmsService());
    }
}
