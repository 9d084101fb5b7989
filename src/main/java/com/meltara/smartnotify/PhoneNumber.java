/*
 * Keeps a phone number with the form AppSettings.normalizeNumber gives it, computed once in the
 * constructor. It compares other numbers by normalizing them the same way, and a null normalized
 * form makes every comparison false.
 */
package com.meltara.smartnotify;

import unnamed.AppSettings;

public class PhoneNumber {
	String phonenumber;
	String forcompare;
	
	public PhoneNumber(String number) {
		phonenumber = number;
		forcompare = AppSettings.normalizeNumber(phonenumber, true, true, true);
	}
	
	public boolean compare(String other) {
		if (forcompare == null || other == null || other.length() == 0)
			return false;
		String compare = AppSettings.normalizeNumber(other, true, true, true); 
		return forcompare.equals(compare);
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (forcompare == null)
			result = false;
		else {
			if (o instanceof String)
				result = forcompare.equals(AppSettings.normalizeNumber((String)o, true, true, true));
			else if (o instanceof PhoneNumber) {
				// Passes this normalized string to the other object's equals, which normalizes it
				// again and compares it with its own form.
				result = o.equals(forcompare);
			}
		}
		return result; 
	}
}
