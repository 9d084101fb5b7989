/*
 * Base activity for the app's screens. onCreate removes the title bar and builds an AppController,
 * which onResume, refreshServiceState and applyImmersiveWindow then use without a null check, so
 * those methods must run after onCreate. The permission checks first ask
 * ViewUtils.isOptionUnsupported with callPermissions and permissionCodes, and call
 * checkSelfPermission only when that returns false. registerObservers attaches
 * ContentChangeObservers to the call log, contacts, SMS, MMS and calendar providers, and
 * unregisterObservers detaches whichever fields are set. The pending flags hold work that onResume
 * runs once the controller's handler exists.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.Window;
import android.view.WindowManager;

import com.meltara.smartnotify.R;

public abstract class BaseActivity extends Activity {

    /**
     * Every entry also appears in allPermissions. READ_CALENDAR, WRITE_CALENDAR and
     * POST_NOTIFICATIONS are left out.
     */
    public final String[] requiredPermissions = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    public final String[] allPermissions = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.POST_NOTIFICATIONS};

    public final String[] callPermissions = {
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.POST_NOTIFICATIONS};

    /**
     * Has five entries, like callPermissions. The two arrays are always handed together to
     * ViewUtils.isOptionUnsupported, so change them together.
     */
    public final int[] permissionCodes = {16, 16, -33, 26, 33};

    public final String[] cameraPermissions = {
            Manifest.permission.CAMERA
    };

    /**
     * Assigned in onCreate and never reset here. onRequestPermissionsResult is the only method
     * below that checks it for null.
     */
    public AppController controller;

    /**
     * Each observer field is set by registerObservers and stays null until its bit and permission
     * allow it. unregisterObservers only touches non-null fields and does not clear them
     * afterwards.
     */
    public ContentChangeObserver callLogObserver;

    public ContentChangeObserver smsObserver;

    public ContentChangeObserver mmsObserver;

    public ContentChangeObserver calendarObserver;

    public ContentChangeObserver contactsObserver;

    /**
     * These three flags are consumed and cleared in onResume only when controller.handler is
     * non-null. While the handler is null they stay set and are retried on a later resume.
     */
    public boolean pendingStart;

    public boolean pendingRefresh;

    public boolean pendingSync;

    public int resumedState = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content view is set, so it comes before
        // subclasses get control after super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        controller = new AppController(this);
    }

    /**
     * True without a runtime check when ViewUtils.isOptionUnsupported exempts p. Otherwise the result
     * is checkSelfPermission.
     */
    public final boolean hasPermission(String p) {
        boolean permissionGranted = false;
        if (ViewUtils.isOptionUnsupported(callPermissions, permissionCodes, p)) {
            permissionGranted = true;
        } else {
            p.equals(Manifest.permission.ANSWER_PHONE_CALLS);
            String permission1 = p;
            permissionGranted = (checkSelfPermission(permission1) == PackageManager.PERMISSION_GRANTED);
        }
        return permissionGranted;
    }

    /**
     * A null or empty array counts as granted. The method returns false at the first entry that is
     * neither exempted by isOptionUnsupported nor granted.
     */
    public final boolean hasAllPermissions(String[] permissions) {
        if (permissions == null) {
            return true;
        }

        // The condition short-circuits, so checkSelfPermission runs only for entries that
        // isOptionUnsupported does not exempt.
        for (int idx = 0; idx < permissions.length; ++idx) {
            if (!ViewUtils.isOptionUnsupported(callPermissions, permissionCodes, permissions[idx])
                    && checkSelfPermission(permissions[idx]) != PackageManager.PERMISSION_GRANTED) {
                permissions[idx].equals(Manifest.permission.ANSWER_PHONE_CALLS);
                return false;
            }
        }

        return true;
    }

    /**
     * The service is restarted only when it is enabled and pendingSlots exists with slot 1 not
     * equal to -1. The null test comes before the index, so a null array skips the restart instead
     * of throwing. Messages 154 and 155 are posted whenever a handler exists, restart or not.
     */
    public final void refreshServiceState() {
        if (AppSettings.isServiceEnabled(this) && AppSettings.pendingSlots != null
                && AppSettings.pendingSlots[1] != -1) {
            AppSettings.restartRequested = true;
            AppSettings.startServiceSafely(this);
        }

        if (controller.handler != null) {
            controller.handler.sendEmptyMessage(154);
            controller.handler.sendEmptyMessage(155);
        }
    }

    public void onPause() {
        // resumedState is 1 between onResume and onPause, 0 otherwise, and 2 once a subclass
        // has been destroyed.
        resumedState = 0;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array does nothing here, and neither does a missing controller or
        // handler.
        if (grantResults.length > 0 && controller != null
                && controller.handler != null) {
            refreshServiceState();
        }
    }

    public void onResume() {
        // Set before super.onResume, so the state reads 1 even when super.onResume throws, because
        // that exception is swallowed.
        resumedState = 1;
        try {
            super.onResume();
        } catch (Exception e) {
        }
        if (controller.handler != null) {
            // The deferred work runs in a fixed order: start, then refresh, then sync. Each flag
            // is cleared only after its call returns.
            if (pendingStart) {
                controller.startEvents();
                pendingStart = false;
            }
            if (pendingRefresh) {
                AppController ab = controller;
                // Any queued message 152 is removed before it is sent again, so several refresh
                // requests in a row leave one queued refresh.
                ViewUtils.removeMessages(ab.handler, new int[]{152});
                ViewUtils.sendMessagesDelayed(ab.handler, new int[]{152});
                pendingRefresh = false;
            }
            if (pendingSync) {
                controller.syncEvents();
                pendingSync = false;
            }
        }
    }

    /**
     * Bits of f select the sources: 1 for the call log, 4 for contacts, 8 for calendar. SMS and
     * MMS are not gated by any bit, only by READ_SMS. For example, f = 5 registers the call log,
     * contacts and, with READ_SMS granted, SMS and MMS, but not the calendar.
     */
    public final void registerObservers(int f) {
        if ((f & 1) != 0) {
            if (hasPermission(Manifest.permission.READ_CALL_LOG)) {
                callLogObserver =
                        new ContentChangeObserver(this, new Handler(), 0);
                try {
                    getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);
                } catch (Exception e) {
                }
            }
        }
        if ((f & 4) != 0
                && hasPermission(Manifest.permission.READ_CONTACTS)) {
            try {
                contactsObserver =
                        new ContentChangeObserver(this, new Handler(), 1);
                getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_FILTER_URI, true, contactsObserver);
            } catch (Exception e) {
            }
        }
        if (hasPermission(Manifest.permission.READ_SMS)) {
            smsObserver =
                    new ContentChangeObserver(this, new Handler(), 3);
            mmsObserver =
                    new ContentChangeObserver(this, new Handler(), 3);
            try {
                getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, smsObserver);
            } catch (Exception e) {
                // Resetting the field on failure makes unregisterObservers skip an observer that
                // was never registered.
                smsObserver = null;
            }
            try {
                getContentResolver().registerContentObserver(Uri.parse("content://mms"), true, mmsObserver);
            } catch (Exception e) {
                mmsObserver = null;
            }
        }

        if ((f & 8) != 0) {
            if (hasPermission(Manifest.permission.READ_CALENDAR)) {
                calendarObserver =
                        new ContentChangeObserver(this, new Handler(), 2);
                try {
                    getContentResolver().registerContentObserver(CalendarContract.Events.CONTENT_URI, true, calendarObserver);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Unregisters every non-null observer field. Missing ones are skipped, so this is harmless
     * after a partial registerObservers.
     */
    public final void unregisterObservers() {
        if (smsObserver != null) {
            getContentResolver().unregisterContentObserver(smsObserver);
        }
        if (mmsObserver != null) {
            getContentResolver().unregisterContentObserver(mmsObserver);
        }
        if (callLogObserver != null) {
            getContentResolver().unregisterContentObserver(callLogObserver);
        }
        if (contactsObserver != null) {
            getContentResolver().unregisterContentObserver(contactsObserver);
        }
        if (calendarObserver != null) {
            getContentResolver().unregisterContentObserver(calendarObserver);
        }
    }

    public final void applyImmersiveWindow() {
        Window window = this.getWindow();
        if (window != null) {
            // An ARGB value of 0 is fully transparent, so the window background drawable shows
            // behind the status bar.
            window.setStatusBarColor(0x00000000);
            if (Build.VERSION.SDK_INT >= 29) {
                RoleHelper.enableNavBarContrast(window);
            }
            window.setNavigationBarColor(0x00000000);
            int uiFlags = window.getDecorView().getSystemUiVisibility();
            if (controller.darkTheme) {
                // -8193 is ~0x2000. The dark theme clears only bit 0x2000 and keeps the other
                // visibility bits.
                int newFlags = -8193 & uiFlags;
                window.getDecorView().setSystemUiVisibility(newFlags);
            } else {
                // 8208 is 0x2010. The light theme sets bits 0x2000 and 0x10 on top of the existing
                // flags.
                int newFlags = 8208 | uiFlags;
                window.getDecorView().setSystemUiVisibility(newFlags);
            }
            window.setBackgroundDrawableResource(R.drawable.background_window);
            // Without this flag the transparent status and navigation bar colors set above are not
            // applied.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }
}
