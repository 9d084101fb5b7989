/*
 * Bundles per-page state for the main list: the item list and count, the scroll, layout, adapter
 * and grid views, update and scroll flags, a scale factor starting at 1.0, and type, order and
 * item-limit settings.
 */
package com.meltara.smartnotify;

import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class PageStruct {
	ArrayList<OneItem> itemslist;
	int itemscount;
	boolean delete;
	ScrollView tabview;
	LinearLayout pagelayout;
	AdapterMain adapter;
	int numofdates;
	long lastdate;
	int numofbuttons;
	boolean inscroll;
	ScalableLinearLayout itemsview;
	MainListView gridview;
	boolean updateit;
	boolean updateinprogress;
	boolean addedviews;
	int firstvisibleitem;
	boolean forceupdatetab;
	long lastupdate;
	float mScaleFactor = 1.0f;
	boolean searchactive;
	boolean reversedorder;
	int type;
	int listtype;
	int baktype;
	int maxitems;
	boolean unknownnumbers;
	boolean spinnerfirstitem;
}
