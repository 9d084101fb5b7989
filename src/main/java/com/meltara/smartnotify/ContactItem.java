/*
 * Mutable holder of display and lookup fields for one contact entry.
 */
package com.meltara.smartnotify;

import android.view.View;

public class ContactItem {
	/**
	 * Two items are equal when the other's number is non-null and matches this one's. Items with
	 * null numbers equal only themselves.
	 */
	@Override
	public boolean equals(Object o) {

		if (o == this) {
			return true;
		}

		if (o instanceof ContactItem) {
			ContactItem c = (ContactItem) o;
			return (c.number != null && c.number.equals(this.number));
		}
		return false;
	}

	View view;
	String name;
	long numberflags;
	int person;
	String locasename;
	String numbertypestring;
	String formattednumber;
	String number;
	long id;
	String packagename;
	String lastcall;
	int color;
	int type;
	String dianame;
	int mimetype;
	int starred;
	String company;
	int numbertype;
	boolean visible;
	String firstchar;
	boolean fillit;
	String sortkey;
	int lastcallcolor;
	boolean isphonenumber;
	int simid;
	String mimetypestr;
	boolean flagsreaded;
}
