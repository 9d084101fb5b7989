/*
 * Plain mutable record of one call's date, type, duration, number, SIM slot and row id.
 */
package com.meltara.smartnotify;

public class CallRecord {
	public long date;
	public int type;
	public long duration;
	public String number;
	public int simSlot;
	public long rowId;
}
