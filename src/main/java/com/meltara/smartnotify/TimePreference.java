/*
 * onSetInitialValue loads time from storage or from the default, and onBindDialogView puts it into
 * the picker. A positive close writes the picker back into time and storage if the change listener
 * accepts it. getHour and getMinute parse the stored text.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * Preference holding a time of day as "H:MM", chosen in a time picker dialog. Without a stored
 * value the default from the preference file is used, else "00:00".
 */
public class TimePreference extends DialogPreference {

  public TimePicker picker;
  public String time = "00:00";

  public TimePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    setPositiveButtonText(android.R.string.ok);
    setNegativeButtonText(android.R.string.cancel);
  }

  public static int getHour(String time) {
    // For "7:05" the hour is 7; text without a number before the colon throws
    // NumberFormatException.
    return Integer.parseInt(time.split(":")[0]);
  }

  public static int getMinute(String time) {
    // For "7:05" the minute is 5; text without a colon throws ArrayIndexOutOfBoundsException.
    return Integer.parseInt(time.split(":")[1]);
  }

  @Override
  public View onCreateDialogView() {
    picker = new TimePicker(getContext());
    // Follows the device's 12 or 24 hour setting; the stored text stays in 24 hour form.
    picker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
    return picker;
  }

  @Override
  public void onBindDialogView(View view) {
    super.onBindDialogView(view);
    picker.setHour(getHour(time));
    picker.setMinute(getMinute(time));
  }

  @Override
  public void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    if (positiveResult) {
      // The hour is unpadded and the minute has two digits: 7 and 5 give "7:05".
      String value = String.format("%d:%02d", picker.getHour(), picker.getMinute());
      // A listener that returns false leaves time and storage unchanged.
      if (callChangeListener(value)) {
        time = value;
        persistString(value);
        notifyChanged();
      }
    }
  }

  @Override
  public Object onGetDefaultValue(TypedArray a, int index) {
    // The preference's android:defaultValue as text, or null when it has none.
    return a.getString(index);
  }

  @Override
  public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    // With no default, the time is "00:00".
    String fallback = defaultValue != null ? defaultValue.toString() : "00:00";
    time = restorePersistedValue ? getPersistedString(fallback) : fallback;
    // The default is written when there is nothing to restore, so a stored value exists from then
    // on.
    if (!restorePersistedValue) {
      persistString(time);
    }
  }
}
