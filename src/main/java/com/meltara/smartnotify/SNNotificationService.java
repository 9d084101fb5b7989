/*
 * Turns notifications posted by other apps into popup and notification requests for this app.
 * processNotification is the core path. It looks up the posting app's settings entry and keeps
 * per-group and per-notification records on it. It pulls the title, sub-text and body from the
 * notification extras on API 19 and later, or before that by reading the RemoteViews action list
 * through reflection. It then drops the notification, sends a remove request, or builds a Bundle
 * and shows a popup. The accessibility callback feeds it only below API 18 and passes no
 * StatusBarNotification.
 */
package com.meltara.smartnotify;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import unnamed.AppSettings;
import unnamed.ContactExtras;
import unnamed.AppInfo;
import unnamed.NotificationHistory;

/**
 * Accessibility service whose static members hold the extraction logic, working on the shared
 * AppSettings.apps list and NotificationHistory.instance.
 */
public class SNNotificationService extends AccessibilityService {

    /*
     * Returns the first text found for the given ids: 1 stands for the default value,
     * 2 for the event text, 3 for the ticker text and any other value for a view id.
     */
    public static String findTextByIds(Notification notification, int[] ids, String defValue, AccessibilityEvent event) {
        // The array order is the priority: the first id that yields non-null text wins. For
        // contentViewIds, the view text is returned if present; otherwise the trailing 1 returns
        // defValue, so the result is null only when defValue is null.
        for (int i = 0; i < ids.length; i++) {
            String text = null;
            if (ids[i] == 1) {
                text = defValue;
            } else if (ids[i] == 2) {
                if (event != null) {
                    List<CharSequence> texts = event.getText();
                    if (texts.size() > 0 && texts.get(0) != null) {
                        text = texts.get(0).toString();
                    }
                }
            } else if (ids[i] == 3) {
                if (notification.tickerText != null) {
                    text = notification.tickerText.toString();
                }
            } else {
                // On API 16 and later the expanded layout is searched before the normal one;
                // passing null as remoteViews makes getRemoteViewText fall back to contentView.
                if (Build.VERSION.SDK_INT >= 16) {
                    text = getRemoteViewText(notification, notification.bigContentView, ids[i],
                            false, null, null, false, -1);
                }
                if (text == null) {
                    text = getRemoteViewText(notification, null, ids[i],
                            false, null, null, false, -1);
                }
            }
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /*
     * Ids for the title, and for the other texts on Jelly Bean and later.
     */
    public static int titleViewIds[] = {
            android.R.id.title
    };

    /**
     * The values 1 and 2 are not view ids but the markers findTextByIds reads as the default value
     * and the event text, so these lookups end in a fallback.
     */
    public static int contentViewIds[] = {
            android.R.id.accessibilitySystemActionTakeScreenshot,
            1
    };

    public static int subtextViewIds[] = {
            android.R.id.accessibilityActionPageUp,
            2
    };
    // Before Jelly Bean
    public static int legacyContentViewIds[] = {
            android.R.id.accessibilitySystemActionTakeScreenshot,
            android.R.id.accessibilityActionPageUp,
            android.R.id.accessibilitySystemActionTakeScreenshot,
            1
    };
    /**
     * Longer id order used below API 16; an id may appear more than once, and the trailing 2 falls
     * back to the event text.
     */
    public static int legacySubtextViewIds[] = {
            android.R.id.accessibilityActionPageRight,
            android.R.id.accessibilityActionPageUp,
            android.R.id.accessibilityActionHideTooltip,
            android.R.id.accessibilitySystemActionTakeScreenshot,
            2
    };
    /**
     * Key lists for getExtraText, tried left to right, so android.title.big wins over
     * android.title when both are set.
     */
    public static String[] titleExtraKeys = {"android.title.big", "android.title"};
    /**
     * android.summaryText is in both the sub-text and body lists, so one string can fill both
     * fields; processNotification later drops the sub-text when it equals the body.
     */
    public static String[] subTextExtraKeys = {"android.subText", "android.summaryText", "android.infoText"};
    public static String[] textExtraKeys = {"android.text", "android.summaryText"};

    /*
     * Reads the texts set on the notification's RemoteViews through reflection.
     * Returns the text of the given view id, or with clause set all texts joined by lines.
     */
    public static String getRemoteViewText(Notification notification, RemoteViews remoteViews, int id, boolean clause, String t1, String t2, boolean progressonly, int titlenth) {
        // With clause set, the expanded layout is joined; when there is none, contentView is used
        // and clause is cleared, so the call does a single lookup by id instead of a join.
        if (clause && remoteViews == null) {
            remoteViews = notification.bigContentView;
        }
        if (remoteViews == null) {
            remoteViews = notification.contentView;
            clause = false;
        }
        if (remoteViews == null) {
            return null;
        }
        Class<?> secretClass = remoteViews.getClass();

        try {
            StringBuilder text = new StringBuilder();
            HashMap<Integer, String> text_map = new HashMap<>();
            Field fields;
            // On API 21 and later mActions is declared on the superclass of the runtime class,
            // earlier on the class itself; a missing field throws and is caught below, giving
            // null.
            if (Build.VERSION.SDK_INT >= 21) {
                fields = secretClass.getSuperclass().getDeclaredField("mActions");
            } else {
                fields = secretClass.getDeclaredField("mActions");
            }
            if (fields == null) {
                return null;
            }
            fields.setAccessible(true);
            // Use the remote views mActions list to get all the RemoteViews actions..
            ArrayList<?> actions = (ArrayList<?>) fields.get(remoteViews);
            Integer topView = null;
            int cntr = 0;
            // Each action's fields are matched by name; viewId and methodName found on the
            // superclass replace those read from the action's own class.
            for (Object action : actions) {
                Field[] innerFields = action.getClass().getDeclaredFields();
                Field innerFields2[] = action.getClass().getSuperclass().getDeclaredFields();
                Object value = null;
                Integer type = null;
                // Get the "type" and the "value" fields...
                Integer viewId = null;
                String methodName = null;
                for (Field field : innerFields) {
                    field.setAccessible(true);
                    if (field.getName().equals("value")) {
                        value = field.get(action);
                    } else if (field.getName().equals("type")) {
                        type = field.getInt(action);
                    } else if (field.getName().equals("viewId")) {
                        viewId = field.getInt(action);
                    } else if (field.getName().equals("methodName")) {
                        methodName = (String) field.get(action);
                    }
                }
                for (Field field : innerFields2) {
                    field.setAccessible(true);
                    if (field.getName().equals("viewId")) {
                        viewId = field.getInt(action);
                    } else if (field.getName().equals("methodName")) {
                        methodName = (String) field.get(action);
                    }
                }
                // In progress-only mode the first setIndeterminate action ends the scan with the
                // sentinel and every other action is skipped, so the call returns null when no
                // such action exists.
                if (methodName != null && methodName.equals("setIndeterminate") && progressonly) {
                    return "--PROGRESSOK--";
                } else if (progressonly) {
                    continue;
                }
                // Based on the type, put the data into a map that pairs it to the view id...
                if (type != null && (type == 9 || type == 10) && value != null) { // String or CharSeq instance...
                    String content = value.toString();
                    // cntr counts only type 9 or 10 actions, so titlenth picks the n-th text
                    // action in list order, counting from 0.
                    if (titlenth != -1 && cntr == titlenth) {
                        topView = viewId;
                    }
                    // In join mode a text is left out when it equals t1 or t2 (the caller passes
                    // the content and title), is empty, or sits on one of the listed view ids;
                    // kept texts are joined by newlines in action order.
                    if (clause && (t2 == null || !t2.equals(content)) && (t1 == null || !t1.equals(content)) &&
                            viewId != android.R.id.title &&
                            viewId != 16909082 &&
                            viewId != 16909165 &&
                            viewId != android.R.id.accessibilityActionPageUp &&
                            viewId != android.R.id.accessibilityActionHideTooltip &&
                            viewId != android.R.id.accessibilitySystemActionTakeScreenshot &&
                            content.length() > 0) {

                        if (text.length() > 0) {
                            text.append("\n");
                        }
                        text.append(content);
                    }
                    // Every text, kept in the join or not, is mapped by view id; a later action on
                    // the same view replaces the earlier text.
                    text_map.put(viewId, content);
                    cntr++;
                }
            }
            if (clause) {
                return text.length() > 0 ? text.toString() : null;
            } else {
                // A direct hit on id wins and titlenth is only the fallback. Example: id 0 and
                // titlenth 1 with no text under view 0 returns the second text action's content,
                // or null if there is none.
                if (topView == null || text_map.get(id) != null) {
                    return text_map.get(id);
                } else {
                    return text_map.get(topView);
                }
            }
        } catch (Exception e) {
            // Any reflection or cast failure ends in null, which callers treat as no text.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Set true in onServiceConnected and false in onInterrupt.
     */
    public static boolean connected = false;

    /**
     * Keeps the part before the first colon, which strips the suffix encodeTag adds: com.app:a-b
     * becomes com.app; a key without a colon is returned whole.
     */
    public static String getBaseKey(String key) {
        if (key == null) {
            return null;
        }
        return key.split("[" + ":" + "]")[0];
    }

    /**
     * Linear search for an exact package-name match; -1 when the key or the list is null, or
     * nothing matches.
     */
    public static int indexOfApp(String key) {
        if (key == null || AppSettings.apps == null) {
            return -1;
        }
        for (int i = 0; i < AppSettings.apps.size(); i++) {
            AppInfo entry = AppSettings.apps.get(i);
            if (entry.packageName.compareTo(key) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Resolves a possibly tagged key to its settings entry, or null when the app is not listed.
     */
    public static AppInfo findAppEntry(String key) {
        int index = indexOfApp(getBaseKey(key));
        if (index != -1) {
            if (AppSettings.apps != null) {
                return AppSettings.apps.get(index);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Tries each key in order, first as String and then as CharSequence, and returns the first hit
     * trimmed. With no hit it returns null, or the empty string if clear is set. Example:
     * textExtraKeys with only android.summaryText set to " Hi " gives "Hi".
     */
    public static String getExtraText(Notification notification, String[] keys, boolean clear) {
        String infoText = null;
        for (int k = 0; k < keys.length; k++) {
            infoText = notification.extras.getString(keys[k]);
            if (infoText == null) {
                CharSequence infoSequence = notification.extras.getCharSequence(keys[k]);
                if (infoSequence != null) {
                    infoText = infoSequence.toString();
                }
            }
            if (infoText != null) {
                return infoText.trim();
            }
        }
        if (infoText == null && clear) {
            infoText = "";
        }
        return infoText;
    }

    /**
     * Returns true only when a popup was shown, or on the pre-API-19 path when a remove request
     * was sent because the body matched the title or was missing; every other exit returns false.
     * Settings are reloaded on each call.
     */
    public static boolean processNotification(Context context, Notification notification, StatusBarNotification sbn, String key, AccessibilityEvent event) {
        long now = System.currentTimeMillis();
        // Keys from this app's own package are never processed.
        if (!key.startsWith("com.meltara.smartnotify") && notification != null) {
            AppSettings.loadSettings(context, false, true);
            AppInfo currentApp = findAppEntry(key);

            if (currentApp == null) {
                return false;
            }

            boolean groupSummary = (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0;

            // id stays -1 and tag and key stay null without a StatusBarNotification, as on the
            // accessibility path, or on versions lacking the getters.
            String nkey = null;
            int id = -1;
            String tag = null;
            if (sbn != null) {
                if (Build.VERSION.SDK_INT >= 18) {
                    id = sbn.getId();
                }
                if (Build.VERSION.SDK_INT >= 18) {
                    tag = sbn.getTag();
                }
                if (Build.VERSION.SDK_INT >= 20) {
                    nkey = sbn.getKey();
                }
            }
            String group = null;
            // On API 21 and later each group has one record with id -2, created on first sight; a
            // group summary stores its key and tag there and then returns at the next check
            // without a per-notification record.
            if (Build.VERSION.SDK_INT >= 21) {
                group = notification.getGroup();
                OneAppNotification nr = currentApp.findRecord(-2, group, tag);
                if (nr == null) {
                    nr = new OneAppNotification();
                    nr.group = group;
                    nr.id = -2;
                    currentApp.putRecord(nr, false);
                }
                if (groupSummary && sbn != null) {
                    nr.key = nkey;
                    nr.tag = tag;
                }
            }
            if (groupSummary) {
                return false;
            }
            // The per-notification record is found by id, group and tag; it is created and
            // refreshed even when processing is turned off below.
            OneAppNotification nr2 = currentApp.findRecord(id, group, tag);
            if (nr2 == null) {
                nr2 = new OneAppNotification();
                nr2.id = id;
                currentApp.putRecord(nr2, false);
            }
            if (sbn != null) {
                nr2.key = nkey;
                nr2.tag = tag;
                nr2.group = group;
            }
            if (!AppSettings.processNotifications) {
                return false;
            }
            String textField = null;
            String infoText = null;
            CharSequence[] infoSequenceLines;

            String bigText;
            String infoText2;

            String content;
            String textLines;

            String appName = currentApp.name;

            // Ongoing notifications are stored but never shown.
            if ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
                currentApp.putRecord(nr2, false);
                return false;
            }

            // Ignore notifications with an indeterminate progress bar
            String progresstext = getRemoteViewText(notification, null, 0, false, null, null, true, -1);
            // The sentinel from progress-only mode marks an indeterminate progress bar in the
            // views; from API 19 the extras flag is checked as well.
            if (progresstext != null && progresstext.equals("--PROGRESSOK--")) {
                currentApp.putRecord(nr2, false);
                return false;
            }
            // From API 19 the texts come from the extras: the title falls back to the app name,
            // and the sub-text is empty when absent. The body prefers the text lines, trimmed and
            // newline-joined with null lines skipped, over the plain text keys, so it is never
            // null on this path.
            if (Build.VERSION.SDK_INT >= 19 && notification.extras != null) {
                if (notification.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) {
                    return false;
                }

                textField = getExtraText(notification, titleExtraKeys, false); // Big one first, normal one next

                infoText = getExtraText(notification, subTextExtraKeys, true);

                if (textField == null) {
                    textField = appName;
                }
                infoText2 = null;

                infoSequenceLines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                if (infoSequenceLines != null && infoSequenceLines.length > 0) {
                    infoText2 = "";
                    for (int k = 0; k < infoSequenceLines.length; k++) {
                        if (infoSequenceLines[k] != null) {
                            if (infoText2.length() > 0) {
                                infoText2 = infoText2 + "\n";
                            }
                            infoText2 = unnamed.Utils.newStringBuilder(infoText2).append(infoSequenceLines[k].toString().trim()).toString();
                        }
                    }
                }
                if (infoText2 == null) {
                    infoText2 = getExtraText(notification, textExtraKeys, true);
                }
            } else {
                // Below API 19 the title comes from android.R.id.title, else from the first text
                // action; the content lookup ends in the app name as its default.
                textField = findTextByIds(notification, SNNotificationService.titleViewIds, appName, event);
                if (textField == null) {
                    textField = getRemoteViewText(notification, null, 0, false, null, null, false, 0);
                }
                int[] contentViews = Build.VERSION.SDK_INT >= 16 ? contentViewIds : legacyContentViewIds;
                content = findTextByIds(notification, contentViews, appName, event);
                infoText = content;

                int[] subTextViews = Build.VERSION.SDK_INT >= 16 ? subtextViewIds : legacySubtextViewIds;
                // On API 16 and later the body is every other text of the expanded or normal
                // layout, leaving out the content and title strings; if that is empty, the second
                // text action (titlenth 1) is used.
                textLines = Build.VERSION.SDK_INT >= 16 ? getRemoteViewText(notification, null, 0, true, content, textField, false, -1) : findTextByIds(notification, subTextViews, appName, event);
                infoText2 = (textLines != null) ?
                        textLines : getRemoteViewText(notification, null, 0, false, null, null, false, 1);

                // A body equal to the title, or no body at all, sends a remove request for this
                // key, id and tag, and the call returns true.
                if ((textField != null && infoText2 != null && infoText2.equals(textField)) || (textField != null && content != null && infoText2 == null && textField.equals(content)) || infoText2 == null) {
                    sendRemoveNotification(context, key, id, tag);
                    return true;
                }
                // Content equal to the app name means only the default was found, so no sub-text
                // is kept.
                if (content != null && content.equals(appName)) {
                    infoText = "";
                }
            }

            bigText = infoText2;
            if (Build.VERSION.SDK_INT >= 24) {
                // Messaging style notifications: one line per message with its sender
                Parcelable[] record = notification.extras.getParcelableArray(Notification.EXTRA_MESSAGES);
                if (record != null) {
                    String allMsgs = "";
                    for (int k = 0; k < record.length; k++) {
                        Notification.MessagingStyle.Message message = unnamed.ViewUtils.bundleToMessage((Bundle) record[k]);
                        CharSequence line = message.getText();
                        CharSequence msgname = message.getSender();
                        if (msgname == null) {
                            msgname = "";
                        }
                        if (line == null) {
                            line = "";
                        }
                        if (allMsgs.length() > 0) {
                            allMsgs = allMsgs + "\n";
                        }
                        // A sender longer than one character is wrapped in brackets; a missing or
                        // one-character sender is written as is. Example: sender Ann with text "
                        // hi " gives "[Ann] hi". The joined lines replace bigText only when
                        // non-empty.
                        if (msgname.length() > 1) {
                            msgname = "[" + msgname + "] ";
                        }
                        allMsgs = allMsgs + msgname + line.toString().trim();
                    }
                    if (allMsgs.length() > 0) {
                        bigText = allMsgs;
                    }
                }

            }

            // From here content and textLines hold the expanded big text on API 19 and later, not
            // the values read above.
            if (Build.VERSION.SDK_INT >= 19) {
                CharSequence bigTextSequence = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
                content = bigTextSequence != null ? bigTextSequence.toString() : null;
                textLines = content;
            } else {
                content = null;
                textLines = null;
            }

            // The sub-text is dropped when it repeats the title, is blank, is empty, or equals
            // bigText; after these two steps infoText is never null.
            if (textField != null && infoText != null && (textField.equals(infoText) || infoText.trim().length() == 0)) {
                infoText = "";
            }
            if (infoText != null && infoText.length() != 0 && (bigText == null || !infoText.equals(bigText))) {
            } else {
                infoText = "";
            }
            if (content == null) {
                content = "";
            }
            // With no body and no big text, a notification whose title is empty or just the app
            // name and that has no sub-text gets a remove request, and the call returns false.
            if ((bigText == null || bigText.length() == 0) && content.length() == 0) {
                if ((textField == null || textField.length() == 0 || textField.equals(appName)) && infoText.length() == 0) {
                    sendRemoveNotification(context, key, id, tag);
                    return false;
                }
            }

            boolean hasImage = false;
            if (Build.VERSION.SDK_INT >= 19) {
                if (notification.extras.containsKey(Notification.EXTRA_PICTURE)) {
                    hasImage = true;
                }
            }
            // Check if the current notification is the same as the previous one?
            String cntr = "0";
            String s = "";
            Notification.Action[] wActions = null;
            // The action hash codes are concatenated into a fingerprint ("0" when there are none),
            // so a change in actions changes the signature.
            if (Build.VERSION.SDK_INT >= 19) {
                wActions = notification.actions;

                if (wActions != null && wActions.length > 0) {
                    for (int k = 0; k < wActions.length; k++) {
                        s = unnamed.Utils.newStringBuilder(s).append(wActions[k].hashCode()).toString();
                    }
                    cntr = s;
                }
            }

            // The signature joins every shown field. The same signature within 300 seconds of the
            // previous when time marks the popup as an update. Example: identical text 120 s later
            // gives update true; 360 s later gives false.
            String sn = String.format("%s %s %s %s %s %s",
                    textField,
                    infoText,
                    bigText,
                    content,
                    (hasImage ?
                            "1" : "0"),
                    cntr);
            boolean update = (sn.equals(nr2.lasttext) && (notification.when - nr2.lasttime) < (300 * 1000)); //  previous notification alert should be less than 5 mins old
            // lasttime and lasttext are overwritten on every pass, so the next comparison is
            // against this notification.
            nr2.lasttime = notification.when;
            nr2.lasttext = sn;

            Bundle params = new Bundle();
            params.putString("TYPE", "NOTIFICATION");
            // ID is the key plus the encoded tag, e.g. key com.app with tag a|b gives com.app:a-b;
            // sendRemoveNotification builds the same form.
            params.putString("ID", key + encodeTag(nr2.tag));
            if (nr2.tag != null) {
                params.putString("TAG", nr2.tag);
            }
            params.putBoolean("update", update);
            params.putString("NAME", textField);
            if (group != null && Build.VERSION.SDK_INT >= 21) {
                params.putString("GROUP", group);
            }
            // An empty sub-text falls back to the app name; NUMBER is sent only when that differs
            // from the title.
            if (infoText.length() == 0) {
                infoText = appName;
            }
            if (infoText != null && infoText.length() > 0 && textField != null && !textField.equals(infoText)) {
                params.putString("NUMBER", infoText);
            }
            params.putInt("NOTIFICATIONNUMBER", id);
            NotificationHistory dh = NotificationHistory.instance;
            // When a NotificationHistory instance exists, the Notification is stored under
            // key-id-counter and that id goes into the bundle; the counter grows by one on each
            // pass that reaches this point.
            if (dh != null) {
                dh.counter++;
                String infoText3 = key + "-" + id + "-" + dh.counter;
                params.putInt("EXTRASCOUNTER", dh.counter);
                params.putString("DATAHOLDERID", infoText3);
                dh.entries.put(infoText3, notification);
            }
            // The big text is sent separately unless it begins with the text
            String considertext = content;
            // A big text that starts with bigText becomes the description. A big text that differs
            // in another way is sent as BIGTEXT and bigText stays the description. When it is
            // empty or equal, bigText is used. bigText is not null here: the extras path always
            // sets a body, and the older path returns earlier without one.
            if (considertext.length() > 0 && !considertext.equals(bigText)) {
                if (!considertext.startsWith(bigText)) {
                    params.putString("BIGTEXT", considertext);
                    considertext = bigText;
                }
            } else {
                considertext = bigText;
            }
            // On the pre-API-19 path textLines is still null here and takes the description.
            if (textLines == null) {
                textLines = considertext;
            }
            params.putString("DESCRIPTION", considertext);
            params.putInt("PERSON", -2);
            params.putLong("TIME", notification.when);

            if (Build.VERSION.SDK_INT >= 21) {
                params.putInt("COLOR", notification.color);
            }

            boolean showPopup;
            PowerManager powerManager;
            // The popup is held back only when screen-off-only mode is on, neither alwaysShow nor
            // ignoreScreenState is set, and the screen is on; a missing PowerManager counts as
            // showing.
            if (!AppSettings.alwaysShow && AppSettings.screenOffOnly && !AppSettings.ignoreScreenState
                    && (powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE)) != null
                    && powerManager.isScreenOn()) {
                showPopup = false;
            } else {
                showPopup = true;
            }

            if (AppSettings.notifyOnEvent && !AppSettings.processNotifications) {
                unnamed.ViewUtils.sendInternalBroadcast(context, "com.meltara.smartnotify.showappnotification");
            }
            if (showPopup && !AppSettings.paused) {
                boolean snooze = false;
                // The notification's own LED colour is used only when it asks for lights;
                // otherwise the configured colour.
                int color = (notification.flags & Notification.FLAG_SHOW_LIGHTS) == 0 ? AppSettings.notificationColor : notification.ledARGB;
                String shortText = considertext;
                // The short text keeps 32 characters plus "...", so a 40-character description
                // becomes 35 characters.
                if (considertext.length() > 32) {
                    shortText = considertext.substring(0, 32) + "...";
                }
                // Per-key extras. One flag bit adds a calendar entry titled "title (app name)" at
                // the current time. Another bit with a colour index other than -1 takes the colour
                // from the ledcolorvalues array when the index is in range.
                ContactExtras pf = AppSettings.accessExtras(key, null, 1, 2);
                boolean snook = true;
                if (pf != null && snook) {
                    if ((pf.flags & 0x100000L) != 0) {
                        snooze = true;
                    }
                }
                if (snooze) {
                    String titleText = textField + " (" + appName + ")";
                    AppSettings.addCalendarEvent(context.getContentResolver(), titleText, considertext, now, now);
                }
                // pf is passed on only when that colour override applies; otherwise null.
                if (pf == null || (pf.flags & 0x40000L) == 0 || pf.color == -1) {
                    pf = null;
                } else {
                    String[] vals = context.getResources().getStringArray(R.array.ledcolorvalues);
                    if (vals != null) {
                        if (pf.color < vals.length) {
                            color = Color.parseColor(vals[pf.color]);
                        }
                    }
                }
                // Both the system-style notification and the popup bundle are sent; this is the
                // only exit past the early checks that returns true.
                AppSettings.showNotification(context, null, infoText, textField, shortText, textLines, null, color, true, null, -1, 5, pf, null, false, null);
                unnamed.ViewUtils.showPopup(context, null, params, false);
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public static void sendRemoveNotification(Context context, String key, int notificationid, String tag) {
        Bundle bundle = new Bundle();
        // Builds the same ID form as processNotification, key alone when there is no tag, so the
        // item to remove matches; the time is the current clock, not the notification's when.
        bundle.putString("ID", tag != null ? unnamed.Utils.newStringBuilder(key).append(encodeTag(tag)).toString() : key);
        bundle.putLong("TIME", System.currentTimeMillis());
        bundle.putInt("NOTIFICATIONNUMBER", notificationid);
        unnamed.ViewUtils.showPopup(context, "SMARTNOTIFY.REMOVENOTIFICATIONITEM", bundle, false);
    }

    public static String encodeTag(String tag) {
        // A null tag gives an empty suffix; otherwise ":" plus the tag with each "|" turned into
        // "-", and the colon is what getBaseKey splits on.
        return tag == null ? "" : unnamed.Utils.newStringBuilder(":").append(tag.replace("|", "-")).toString();
    }

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        if (accessibilityEvent.getPackageName() == null) {
            return;
        }
        String key = accessibilityEvent.getPackageName().toString();
        // Only notification state changes from packages outside android.* are handled, and only
        // below API 18; with no StatusBarNotification the id stays -1 and the tag null.
        if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED &&
                !key.startsWith("android.") &&
                Build.VERSION.SDK_INT < 18) {
            Parcelable data = accessibilityEvent.getParcelableData();
            if (data instanceof Notification) {
                Notification notification = (Notification) data;
                processNotification(this, notification, null, key, accessibilityEvent);
            }
        }
    }

    @Override
    public final void onInterrupt() {
        connected = false;
    }

    @Override
    public final void onServiceConnected() {
        // Subscribes to notification state changes only; the 100 ms notificationTimeout limits how
        // often events of one type are delivered. Settings are loaded before connected is set.
        AccessibilityServiceInfo accessibilityServiceInfo = new AccessibilityServiceInfo();
        accessibilityServiceInfo.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        AppSettings.loadSettings(this, false, true);
        accessibilityServiceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
        accessibilityServiceInfo.notificationTimeout = 100L;
        setServiceInfo(accessibilityServiceInfo);
        connected = true;
    }
}
