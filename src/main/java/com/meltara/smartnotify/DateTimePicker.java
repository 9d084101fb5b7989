/*
 * Activity that lets the user pick a date and time. It presets the pickers from the "TIME" extra,
 * or from now when that is missing or not positive. OK returns the chosen milliseconds in "TIME"
 * with RESULT_OK. Delete returns 0 in "TIME". Touches that reach the activity itself close it
 * without setting a result. Opening and closing use fade animations.
 */
package com.meltara.smartnotify;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimePicker extends Activity {

	long time;
	View mainview;
	LinearLayout mainlayout;
	final SNFunctions info = new SNFunctions();
	Context context;

	/**
	 * Unlike the adapter's version, null or empty text leaves the current text untouched rather
	 * than hiding the view, and resid is always looked up.
	 */
	public static void SetItemText(View view, int resid, String text) {
		if (view == null) {
			return;
		}

		TextView tv = (TextView) view.findViewById(resid);

		if (tv == null) {
			return;
		}

		if (text != null && text.length() > 0) {
			tv.setText(text);
		}
	}

	private View.OnClickListener buttonlistener = new View.OnClickListener() {
		public void onClick(View v) {

			int id = v.getId();
			switch (id) {
				case R.id.okbutton:
					DatePicker datePicker = (DatePicker) mainlayout.findViewById(R.id.date_picker);
					TimePicker timePicker = (TimePicker) mainlayout.findViewById(R.id.time_picker);

					// Built in the default time zone with seconds and milliseconds at zero. For
					// example, picking 9:30 yields exactly 9:30:00.000 local time on the chosen
					// day.
					GregorianCalendar calendar = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
							timePicker.getCurrentMinute());
					long time = calendar.getTimeInMillis();

					Intent returnIntent = new Intent();
					returnIntent.putExtra("TIME", time);
					setResult(RESULT_OK, returnIntent);

					break;

				case R.id.deletebutton:
					returnIntent = new Intent();
					returnIntent.putExtra("TIME", 0);
					setResult(RESULT_OK, returnIntent);
					break;
			}
			// Any click closes the window; an id other than the two buttons sets no result, so the
			// caller gets RESULT_CANCELED.
			finish();
		}
	};

	/**
	 * A null listener keeps whatever listener the button had, but the visibility is still applied.
	 */
	void SetButtonListener(View view, View.OnClickListener buttonlistener, int visbleid, int visible) {
		if (view == null) {
			return;
		}

		Button b = (Button) view.findViewById(visbleid);
		if (b == null) {
			return;
		}

		if (buttonlistener != null) {
			b.setOnClickListener(buttonlistener);
		}
		b.setVisibility(visible);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.fadeoff);
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must precede setContentView, which the framework requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		overridePendingTransition(R.anim.fadeon, 0);
		info.mContext = this;
		StaticFunctions.checkFullVersion(DateTimePicker.this);
		info.contentresolver = getContentResolver();
		// Prefs must be read before its language and maintheme values are used below.
		Prefs.ReadPrefs(this, false, false);

		// Restore language
		String lang = Prefs.language;
		StaticFunctions.ChangeLanguage(this, lang);

		// The theme is set before the layout is inflated so the views pick it up.
		setTheme(info.GetTheme(1, Prefs.maintheme));

		boolean hideheader = false;
		Intent intent = getIntent();
		if (intent != null) {
			time = intent.getLongExtra("TIME", 0);
			hideheader = intent.getBooleanExtra("HIDEHEADER", false);
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.window_datetimepicker, null);
		// When nothing is inflated, the activity stays open with no content.
		if (view == null) {
			return;
		}

		mainlayout = (LinearLayout) view.findViewById(R.id.mainlayout);

		SetButtonListener(view, buttonlistener, R.id.okbutton, View.VISIBLE);
		SetButtonListener(view, buttonlistener, R.id.deletebutton, View.VISIBLE);

		setContentView(view);

		TimePicker tp = (TimePicker) mainlayout.findViewById(R.id.time_picker);
		DatePicker dp = (DatePicker) mainlayout.findViewById(R.id.date_picker);
		// If either picker is missing from the layout, the window closes at once.
		if (dp == null || tp == null) {
            finish();
		} else {
			boolean use24HourClock = DateFormat.is24HourFormat(this);
			tp.setIs24HourView(use24HourClock);

			long fortime = time;
			if (fortime <= 0) {
				fortime = System.currentTimeMillis();
			}

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(fortime);
			// The hour is given in 0–23 form whatever the 12/24-hour display mode is.
			tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			tp.setCurrentMinute(cal.get(Calendar.MINUTE));
			dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

		}

		if (hideheader) {
			StaticFunctions.SetViewVisibility(view, R.id.date_header, View.GONE);
		}

		Window window;
		window = getWindow();
		// On Lollipop and later, the status bar is made fully transparent; the flag lets the
		// window draw behind it.
		if (window != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			window.setStatusBarColor(0x00000000);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
	}
}
