/*
 * Dialog preference that keeps one int. onSetInitialValue loads value from storage or the default.
 * Each opening of the dialog builds a label and a bar ranging over max, and onBindDialogView puts
 * value on both. The label follows the bar as it moves. On OK the bar's progress is stored only if
 * the change listener accepts it.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Preference holding a whole number from 0 to android:max (100 by default), chosen with a seek bar
 * in a dialog that shows the value as it moves. The stored value is an int.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

  public final int max;
  public int value;
  public SeekBar seekBar;
  public TextView valueText;

  public SeekBarPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.max });
    // Read once at construction, so max is fixed per instance: android:max="150" lets the bar move
    // over 0 to 150.
    max = a.getInt(0, 100);
    a.recycle();
    setPositiveButtonText(android.R.string.ok);
    setNegativeButtonText(android.R.string.cancel);
  }

  @Override
  public View onCreateDialogView() {
    LinearLayout layout = new LinearLayout(getContext());
    layout.setOrientation(LinearLayout.VERTICAL);
    // 16 dp in pixels, giving 48 px at density 3.0.
    int padding = Math.round(getContext().getResources().getDisplayMetrics().density * 16);
    layout.setPadding(padding, padding, padding, padding);
    valueText = new TextView(getContext());
    valueText.setGravity(Gravity.CENTER_HORIZONTAL);
    layout.addView(valueText);
    seekBar = new SeekBar(getContext());
    seekBar.setMax(max);
    seekBar.setOnSeekBarChangeListener(this);
    layout.addView(seekBar);
    return layout;
  }

  @Override
  public void onBindDialogView(View view) {
    super.onBindDialogView(view);
    // setProgress calls onProgressChanged only when the progress changes; the explicit setText
    // covers a value equal to the new bar's starting progress, such as 0.
    seekBar.setProgress(value);
    valueText.setText(Integer.toString(value));
  }

  @Override
  public void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    if (positiveResult) {
      int progress = seekBar.getProgress();
      // Cancel or a rejecting listener keeps the old value, and the bar's position is dropped.
      if (callChangeListener(progress)) {
        value = progress;
        persistInt(progress);
        notifyChanged();
      }
    }
  }

  @Override
  public Object onGetDefaultValue(TypedArray a, int index) {
    // A default attribute that is not set reads as 0.
    return a.getInt(index, 0);
  }

  @Override
  public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    // Non-Integer defaults fall back to 0; when nothing was stored, the fallback is written at
    // once.
    int fallback = defaultValue instanceof Integer ? (Integer) defaultValue : 0;
    value = restorePersistedValue ? getPersistedInt(fallback) : fallback;
    if (!restorePersistedValue) {
      persistInt(value);
    }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    valueText.setText(Integer.toString(progress));
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }
}
