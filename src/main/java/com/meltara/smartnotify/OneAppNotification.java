/*
 * Holds one posted notification's tag, id, key, group, last text and times.
 */
package com.meltara.smartnotify;

public class OneAppNotification {
	public String tag;
	long iconremovetime;
	public long lasttime;
	public int id;
	public String key;
	public String group;
	public String lasttext;
}
