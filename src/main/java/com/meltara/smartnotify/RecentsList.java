/*
 * Holds an array of number strings and an array of int contact values.
 */
package com.meltara.smartnotify;

public class RecentsList {
	String[] numbers;
	int[] contacts;
}
