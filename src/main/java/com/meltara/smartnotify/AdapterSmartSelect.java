/*
 * Splits a message into tappable tokens for a grid. It lists the sender name first, then the
 * sender number, then phone numbers found in the text. Three separator tokens follow (space,
 * period, comma), and then the individual words. The public counters let callers find where each
 * group starts in wordsbuffer.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import unnamed.AppSettings;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdapterSmartSelect extends BaseAdapter {
	/**
	 * Index in wordsbuffer of the first phone number taken from the text, or -1 when no text was
	 * given. phonenumberscount numbers follow from there.
	 */
	public int phonenumberstart;
	public int phonenumberend;
	public int phonenumberscount;
	public int wordscount;
	public ArrayList<String> wordsbuffer;
	LayoutInflater inflater;

	/**
	 * An empty grid; the caller sets inflater and fills wordsbuffer.
	 */
	public AdapterSmartSelect() {
		super();
	}

	public AdapterSmartSelect(Context context, String text, String name, String number) {
		super();

		// getView depends on this inflater; the no-argument constructor leaves it and wordsbuffer
		// null, so getCount fails until wordsbuffer is set.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		wordsbuffer = new ArrayList<String>();

		if (name != null) {
			wordsbuffer.add(name);
		}

		String newnumber = number;
		if (number != null) {
			if (AppSettings.isPhoneNumber(newnumber)) {
				newnumber = AppSettings.formatNumber(newnumber, false);
			}
			wordsbuffer.add(newnumber);
		}

		phonenumberstart = -1;

		if (text != null) {
			// Matches runs of digits, spaces, brackets and hyphens with an optional leading plus.
			// It can also match empty or blank runs, which the trim and length check drop. Each
			// surviving run is kept only if AppSettings accepts it as a phone number.
			Pattern p = Pattern.compile("\\+?(\\(*\\-*(\\d|\\s|\\)*\\(*\\)*\\-*))+");
			Matcher m = p.matcher(text);

			phonenumberstart = wordsbuffer.size();
			while (m.find()) {
				String phonenumber = m.group().trim();
				if (phonenumber.length() > 0) {
					if (AppSettings.isPhoneNumber(phonenumber)) {
						wordsbuffer.add(AppSettings.formatNumber(phonenumber, false));
						phonenumberscount++;
					}
				}
			}

			wordsbuffer.add(" ");
			wordsbuffer.add(".");
			wordsbuffer.add(",");

			// Example: "Hi, see you." splits into "Hi", "", "see", "you."; the empty piece is
			// skipped and "you." becomes "you".
			String[] words = text.split("[\\s,;]");

			for (int i = 0; i < words.length; i++) {
				if (words[i].length() > 0) {
					// Strips only a single dot at each end, so "a.." becomes "a.".
					String word = words[i].replaceAll("(\\.$)|(^\\.)", "");
					words[i] = word;
					if (word.length() > 0) {
						wordsbuffer.add(word);
						wordscount++;
					}
				}
			}
		}
	}

	@Override
	public int getCount() {
		return wordsbuffer.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	// build the grid cell for one word
	public View getView(int position, View convertView, ViewGroup parent) {
		View gridView;

		if (convertView == null) {
			gridView = inflater.inflate(R.layout.item_smartselect, null);
		} else {
			gridView = (View) convertView;
		}

		TextView textView = (TextView) gridView.findViewById(R.id.itemword);
		textView.setText(wordsbuffer.get(position));

		return gridView;
	}
}
