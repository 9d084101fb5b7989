package com.meltara.smartnotify;

/**
 * Bookkeeping for one posted notification of another app, by tag, id and key.
 */
public class OneAppNotification {
	String tag;
	long iconremovetime;
	long lasttime;
	int id;
	String key;
	String group;
	String lasttext;
}
