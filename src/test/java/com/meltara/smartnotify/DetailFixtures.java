package com.meltara.smartnotify;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import stubs.providers.StandInProviders;
import unnamed.AppSettings;
import unnamed.BaseActivity;

/** The device of the number screens' tests: Anna Berg (a contact) who called and wrote, and a stranger's SMS. */
final class DetailFixtures {
    static final String ANNA = "+420601111111";
    static final String STRANGER = "+420777000999";
    static final Application app = RuntimeEnvironment.getApplication();

    /** The user buys the full version: its unlock app is installed. */
    static void unlock() {
        // The PackageInfo carries only a package name. Having that package installed is what the
        // tests treat as owning the full version.
        PackageInfo unlock = new PackageInfo();
        unlock.packageName = "com.meltara.smartnotifyunlock";
        unlock.applicationInfo = new ApplicationInfo();
        unlock.applicationInfo.packageName = unlock.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(unlock);
    }

    /** Providers with Anna's contact, her missed call and SMS, a stranger's SMS; fresh settings, permissions granted. */
    static void setUpDevice() {
        // Registered first, because every insert below goes through these providers.
        StandInProviders.register();
        // the preferences outlive a test in this JVM: this device starts with none
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        AppSettings.loadSettings(app, true, true);
        // the rules are kept in a static list; this device starts without rules for its numbers
        for (String key : new String[] { ANNA, STRANGER, "parcel" }) {
            for (int type = 0; type < 2; type++) AppSettings.accessExtras(key, null, 5, type);
        }
        // The anonymous BaseActivity exists only to read its allPermissions list. Granting all of
        // them lets screens open without asking.
        shadowOf(app).grantPermissions(new BaseActivity() {}.allPermissions);
        contact("Anna Berg", ANNA, 0);
        contact("Bob Stone", "+420602222222", 1);
        // Times are relative to now, so newest first gives the missed call (one minute ago), then
        // Anna's SMS (two minutes), then the stranger's (three minutes).
        long now = System.currentTimeMillis();
        ContentValues v = new ContentValues();
        v.put("number", ANNA);
        v.put("type", CallLog.Calls.MISSED_TYPE);
        v.put("date", now - 60000L);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
        sms(ANNA, "Your parcel is ready", now - 120000L);
        sms(STRANGER, "Win a prize now", now - 180000L);
    }

    static void contact(String name, String number, int starred) {
        ContentResolver resolver = app.getContentResolver();
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("starred", starred);
        // The contact row's id is taken from the last segment of the returned URI and links the
        // phone row to it.
        long id = Long.parseLong(resolver.insert(ContactsContract.Contacts.CONTENT_URI, v).getLastPathSegment());
        v = new ContentValues();
        v.put("contact_id", id);
        v.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        v.put("data1", number);
        // Marks the number as mobile, which gives the picker its "Mobile" label.
        v.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        resolver.insert(ContactsContract.Data.CONTENT_URI, v);
    }

    static void sms(String number, String body, long date) {
        ContentValues v = new ContentValues();
        // The thread id is derived from the number, so messages to the same number share one
        // thread.
        v.put("thread_id", number.hashCode());
        v.put("address", number);
        v.put("type", 1);
        v.put("date", date);
        v.put("body", body);
        app.getContentResolver().insert(Uri.parse("content://sms"), v);
    }

    static SmartNotifyMain launchMain() {
        // Launched with ACTION_MAIN as a launcher would do, then taken through the full setup
        // lifecycle.
        SmartNotifyMain main = Robolectric.buildActivity(SmartNotifyMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        return main;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass changes the caller's intent and points it at `type`, whatever it held before.
        T activity = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
        idle();
        return activity;
    }

    /** The intent of the latest start of an activity of type (Robolectric hands starts out newest first). */
    static Intent started(Activity from, Class<?> type) {
        // Every intent it passes over is consumed, so later calls cannot find starts that were
        // skipped here. If nothing matches, it throws.
        for (Intent next = shadowOf(from).getNextStartedActivity(); next != null; next = shadowOf(from).getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    static void idle() {
        // Runs posted tasks, including delayed ones due within the next two seconds.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** The texts the view shows, each followed by "|". */
    static String texts(View view) {
        // Hidden views add nothing, and neither do their children. A TextView adds only its own
        // text, and any other view that is not a group adds nothing. For example, a row with the
        // texts "Anna Berg" and "Mobile" yields "Anna Berg|Mobile|".
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /**
     * Activity.showDialog as the device runs it: the dialog is created (its views made) before
     * onPrepareDialog, which Robolectric's own shadow skips.
     */
    @Implements(Activity.class)
    public static class DeviceDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The reflector calls the activity's own protected onCreateDialog and onPrepareDialog.
            ActivityReflector activity = reflector(ActivityReflector.class, realActivity);
            Dialog dialog = activity.onCreateDialog(id);
            // The call returns false when the activity supplies no dialog for this id.
            if (dialog == null) return false;
            // create() builds the dialog's views, so onPrepareDialog can find them.
            dialog.create();
            activity.onPrepareDialog(id, dialog);
            dialog.show();
            return true;
        }
    }
}
