/*
 * Dispatches clicks on PrefsActivity preferences by key. Keys that start with market: or mailto:
 * are opened as ACTION_VIEW URIs. Other known keys launch a screen, each with its own request
 * code, or run the popup test. A null key returns false, and so does a key that matches nothing.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.provider.Settings;

import com.meltara.smartnotify.PrefsActivity;
import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SmartNotifyNumberSettings;
import com.meltara.smartnotify.SmartNotifySelectApps;
import com.meltara.smartnotify.SmartNotifySelectBluetoothDevices;
import com.meltara.smartnotify.SmartNotifySelectCalendars;

import java.util.ArrayList;
import java.util.Set;

public final class PreferenceClickListener implements Preference.OnPreferenceClickListener {

    public final PrefsActivity preferences;

    public PreferenceClickListener(PrefsActivity p) {
        super();
        preferences = p;
    }

    @Override
    public final boolean onPreferenceClick(Preference p) {
        String k = p.getKey();
        if (k != null) {
            if (!k.startsWith("market:") && !k.startsWith("mailto:")) {
                // "unknownoptions" selects "UNKNOWNNUMBER" and "unknownoptions2" selects
                // "UNKNOWNNUMBERPREFIX". Control then goes on into the chain below. Neither key
                // matches any branch there, so the method reaches the final else and returns
                // false.
                if (k.equals("unknownoptions") || k.equals("unknownoptions2")) {
                    String defaultValue = k.equals("unknownoptions") ? "UNKNOWNNUMBER" : "UNKNOWNNUMBERPREFIX";
                    Intent i = new Intent(preferences.appState.context, SmartNotifyNumberSettings.class);
                    try {
                        // When accessExtras returns null, the FLAGS, SMSTONE and CALLSCREENSYMBOL
                        // extras are left out. NUMBER, NAME and TYPE are still sent.
                        ContactExtras bl = AppSettings.accessExtras(defaultValue, null, 1, 3);
                        if (bl != null) {
                            i.putExtra("FLAGS", bl.flags);
                            i.putExtra("SMSTONE", bl.smsTone);
                            i.putExtra("CALLSCREENSYMBOL", bl.callScreenSymbol);
                        }
                        i.putExtra("NUMBER", defaultValue);
                        i.putExtra("NAME", ViewUtils.getStringSafe(preferences.appState.context, R.string.unknownumber));
                        i.putExtra("TYPE", 3);
                        i.addFlags(0x10000);
                        preferences.startActivityForResult(i, 7);
                    } catch (ActivityNotFoundException e) {
                    }
                }

                Exception e;
                if (k.compareTo("backupsave") == 0) {
                    // The folder picker is the same for backupsave and backupread. Only the
                    // request code differs: 5 for saving, 6 for reading.
                    Intent i = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        preferences.startActivityForResult(i, 5);
                    } catch (Exception e2) {
                        e = e2;
                    }

                } else if (k.compareTo("backupread") == 0) {
                    Intent i = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        preferences.startActivityForResult(i, 6);
                    } catch (Exception e2) {
                        e = e2;
                    }

                } else if (k.compareTo("enablenotifications") == 0) {
                    // Started without a try block and without a request code, so no result comes
                    // back to this screen.
                    preferences.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                } else if (k.compareTo("selectapplications") == 0) {
                    Intent i = new Intent(preferences, SmartNotifySelectApps.class);
                    AppSettings.putSelectedApps(i, AppSettings.apps, false);
                    AppSettings.putSelectionExtras(i);
                    try {
                        preferences.startActivityForResult(i, 10);
                    } catch (ActivityNotFoundException e2) {
                        e = e2;
                    }

                } else if (k.compareTo("selectbluetoothdevices") == 0) {
                    Intent i = new Intent(preferences, SmartNotifySelectBluetoothDevices.class);
                    try {
                        if (AppSettings.selectedBluetoothDevices != null) {
                            // The set is copied because putStringArrayListExtra takes an
                            // ArrayList. When the field is null, SELECTEDVALUES is left out
                            // entirely.
                            ArrayList<String> values = new ArrayList<>();
                            for (String value : (Set<String>) AppSettings.selectedBluetoothDevices) {
                                values.add(value);
                            }
                            i.putStringArrayListExtra("SELECTEDVALUES", values);
                        }
                        preferences.startActivityForResult(i, 11);
                    } catch (ActivityNotFoundException e2) {
                        e = e2;
                    }
                } else if (k.equals("selectcalendars")) {
                    Intent i = new Intent(preferences, SmartNotifySelectCalendars.class);
                    try {
                        if (AppSettings.selectedCalendars != null) {
                            ArrayList<String> values = new ArrayList<>();
                            for (String value : (Set<String>) AppSettings.selectedCalendars) {
                                values.add(value);
                            }
                            i.putStringArrayListExtra("SELECTEDVALUES", values);
                        }
                        preferences.startActivityForResult(i, 12);
                    } catch (ActivityNotFoundException e2) {
                        e = e2;
                    }
                } else if (k.compareTo("popuptest") == 0) {
                    // The popup test reloads settings and posts a test notification. It then
                    // builds a notification bundle, saves it to the database and registers a
                    // content PendingIntent under the package key before the popup is shown.
                    AppSettings.loadSettings(preferences.appState.context, true, false);
                    int[] colors = AppController.colorResources;
                    String n = ViewUtils.getStringSafe(preferences, R.string.app_name);
                    String d = ViewUtils.getStringSafe(preferences, R.string.rateit);
                    String t = ViewUtils.getStringSafe(preferences, R.string.popuptest);
                    long now = System.currentTimeMillis();
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.meltara.smartnotify"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Request code 100 with FLAG_UPDATE_CURRENT means a repeated test reuses the
                    // same PendingIntent and replaces its extras.
                    PendingIntent pi =
                            ViewUtils.getActivityPendingIntent(preferences, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AppSettings.showNotification( preferences,
                            null, t, n, d, d,
                            null, AppSettings.notificationColor, true, null,
                            21, 5,
                            null, null,
                            false, null);
                    bundle.putString("TYPE", "NOTIFICATION");
                    bundle.putString("ID", preferences.getPackageName());
                    boolean update = false;
                    bundle.putBoolean("update",  update);
                    bundle.putString("NAME", n);
                    bundle.putString("DESCRIPTION", d);
                    bundle.putString("NUMBER", ViewUtils.getStringSafe(preferences, R.string.popuptest));
                    bundle.putString("TEXT", ViewUtils.getStringSafe(preferences, R.string.pleasesupportapp));
                    bundle.putInt("NOTIFICATIONNUMBER", 0);
                    Resources res = preferences.getResources();
                    // The stored index, 0 by default, must lie within
                    // AppController.colorResources. Otherwise the array access below throws.
                    int colorIndex = preferences.appState.getInt(AppSettings.colorIndexKey, 0);
                    bundle.putInt("COLOR", res.getColor(colors[colorIndex]));
                    bundle.putParcelable("BITMAP", BitmapFactory.decodeResource(preferences.getResources(), R.drawable.icon));
                    bundle.putParcelable("PICTURE",
                            BitmapFactory.decodeResource(preferences.getResources(), R.drawable.emo_im_laughing));
                    bundle.putLong("TIME", now);
                    // State is flushed before the bundle is saved. The database is closed right
                    // after that single save.
                    preferences.appState.flush();
                    preferences.appState.database.saveBundle(bundle);
                    ReminderDatabase messageStore = preferences.appState.database;
                    if (messageStore != null) {
                        messageStore.close();
                    }
                    NotificationHistory instance = NotificationHistory.instance;
                    // For this package the key is "CONTENTINTENT-com.meltara.smartnotify", built from
                    // the same package name put in the bundle's ID.
                    String key = "CONTENTINTENT-" + preferences.getPackageName();
                    instance.entries.put(key, pi);
                    ViewUtils.showPopup( preferences, null, bundle, true);
                } else if (k.compareTo("accessibility") == 0) {
                    // Request code 1. The clicked preference is stored after launch so the
                    // activity can find it when the result comes back.
                    Intent aI = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    preferences.startActivityForResult(aI, 1);
                    preferences.pendingPreference = p;
                } else {
                    // Returning false for an unknown key tells the preference framework the click
                    // was not handled.
                    if (k.compareTo("setasdefault") != 0) {
                        return false;
                    }
                    // When defaultSmsIntent returns null, nothing is launched but the click still
                    // counts as handled.
                    Intent i = AppSettings.defaultSmsIntent(preferences.appState.context);
                    if (i != null) {
                        try {
                            preferences.startActivityForResult(i, 0);
                        } catch (Exception e2) {
                            e = e2;
                        }

                    }
                }
                return true;
            } else {
                // The key is read again; it is non-null here because k was. A missing handler for
                // the URI is ignored, and true is returned either way.
                String n = p.getKey();
                if (n != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(n));
                    try {
                        preferences.startActivity(i);
                    } catch (ActivityNotFoundException e2) {
                    }
                }
                return true;
            }
        }
        return false;
    }
}
