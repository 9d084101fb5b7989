/*
 * Static helpers for notification handling. One pair finds an app's AppInfo by package name
 * through a linear search of AppSettings.apps. Another reads text from notification extras, trying
 * the given keys in order. A third returns the middle piece of a pipe-separated string. The last
 * removes a stored notification from ReminderDatabase, then shows the remaining summary or cancels
 * the notifications, and finally sends a removal popup.
 */
package unnamed;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.os.Bundle;

import com.meltara.smartnotify.NLService;
import com.meltara.smartnotify.R;

import java.util.ArrayList;

// Поиск заголовка уведомления
public abstract class NotificationAccessibilityService extends AccessibilityService
{
    // Ключи для заголовка

    public static final String[] TITLE_KEYS = { Notification.EXTRA_TITLE_BIG, Notification.EXTRA_TITLE };

    // Ключи сообщения

    public static final String[] INFO_TEXT_KEYS = { Notification.EXTRA_INFO_TEXT };

    // Возвращает настройки по ключу

    public static AppInfo getEntryByKey(String key)
    {
        // Reuses indexOfEntry, so a package name that is null or not found gives null.
        int pos = indexOfEntry(key);

        if (pos != -1)
        {
            ArrayList appList = AppSettings.apps;

            if (appList != null) return (AppInfo) appList.get(pos);
        }

        return null;
    }

    // Возвращает сообщение уведомления , анализируя ключи

    public static String getNotificationText(
            Notification notification,
            String[] keys,
            boolean darkerUi)
    {
        String resultText = null;

        for (String key : keys)
        {
            resultText = null;

            try
            {
                // Any exception thrown while reading a string value is ignored, and the
                // CharSequence path is tried next.
                resultText = notification.extras.getString(key);
            }
            catch (Exception e)
            {

            }

            if (resultText == null)
            {
                // Covers extras stored as a CharSequence rather than a String.
                CharSequence cs = notification.extras.getCharSequence(key);

                if (cs != null) resultText = cs.toString();
            }

            // The first key with a value wins and is trimmed. Later keys are not read.
            if (resultText != null)
            {
                return resultText.trim();
            }
        }
        // When no key matched, darkerUi turns the result into an empty string instead of null.
        if (resultText == null && darkerUi) resultText = "";

        return resultText;
    }

    // Возвращает вторую часть строки, разделяемой на |

    public static String getSecondPart(String text)
    {
        if (text == null) return null;

        // The regex matches a literal pipe. "a|b|c" gives "b". "abc" gives null, and so does "a|",
        // because split drops trailing empty strings, leaving one part.
        String[] parts = text.split("[|]");

        if (parts.length > 1)
        {
            return parts[1];
        }

        return null;
    }

    // Возвращает позицию в массиве

    public static int indexOfEntry(String aPackage)
    {
        if (aPackage == null || AppSettings.apps == null) return -1;

        for (int i = 0; i < AppSettings.apps.size(); i++)
        {
            // Exact match only; with duplicates the first index is returned.
            if (((AppInfo) AppSettings.apps.get(i)).packageName.compareTo(aPackage) == 0)
            {
                return i;
            }
        }

        return -1;
    }

    // Удаляет уведомление

    public static void removeNotification(NLService notificationListenerService, int number,
                                          String packageName, boolean nomessage)
    {
        long time = System.currentTimeMillis();

        // The package, current time and notification number go to the popup sent after a removal.
        Bundle extras = new Bundle();
        extras.putString("ID", packageName);
        extras.putLong("TIME", time);                    // Время
        extras.putInt("NOTIFICATIONNUMBER", number);    // Номер уведомления
        ReminderDatabase rs = new ReminderDatabase(notificationListenerService);
        rs.open();

        // Nothing is shown or cancelled unless a row was actually removed. Remaining rows bring
        // back a summary notification built from getSummary(). An empty table cancels the
        // notifications.
        if (rs.remove(packageName, nomessage))          // Удаляем уведомление из базы
        {
            int count = rs.getCount();

            if (count > 0)
            {
                AppSettings.showNotification(notificationListenerService, null, null,
                        ViewUtils.getStringSafe(notificationListenerService, R.string.app_name),
                        rs.getSummary(), null, null, AppSettings.notificationColor,
                        false, null, 2, 5, null, null, false, null);
            }
            else ViewUtils.cancelNotifications(notificationListenerService);

            ViewUtils.showPopup(notificationListenerService, "SMARTNOTIFY.REMOVENOTIFICATIONITEM", extras, false);
        }
        // The database is closed on both paths, but only if no exception was thrown before this
        // point.
        rs.close();
    }
}
