package com.meltara.smartnotify;

/**
 * Plain holder for one call log entry.
 */
public class CallRecord {
	long date;
	int type;
	int duration;
	String number;
}
