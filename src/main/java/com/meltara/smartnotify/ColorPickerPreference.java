/*
 * Stores one colour int in shared preferences through DialogPreference. onSetInitialValue loads
 * the field color from storage or the default. Each opening of the dialog builds a fresh preview
 * and three bars in onCreateDialogView, and onBindDialogView puts color's channels on them. Moving
 * a bar repaints the preview from all three bars. On OK the bars are combined again, and the
 * colour is kept and persisted only if the change listener accepts it.
 */
package com.meltara.smartnotify;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Preference holding a colour as an int, mixed in a dialog from red, green and blue seek bars over
 * a preview of the colour. It opens its own dialog, so the settings screen gives it no click
 * listener.
 */
public class ColorPickerPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

  public int color = Color.BLACK;
  public View preview;
  /**
   * Red, green and blue bars, in that order, are filled only by onCreateDialogView, so pickedColor
   * and the seek bar callbacks need the dialog view to exist.
   */
  public final SeekBar[] bars = new SeekBar[3];

  public ColorPickerPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    setPositiveButtonText(android.R.string.ok);
    setNegativeButtonText(android.R.string.cancel);
  }

  public final int pickedColor() {
    // Color.rgb always sets alpha to 255, so a picked colour is opaque whatever the stored alpha
    // was; bars at 255, 128 and 0 give 0xFFFF8000.
    return Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
  }

  @Override
  public View onCreateDialogView() {
    LinearLayout layout = new LinearLayout(getContext());
    layout.setOrientation(LinearLayout.VERTICAL);
    // 16 dp converted to pixels: at density 2.0 this is 32 px of padding, and the preview below is
    // three times that, 96 px high.
    int padding = Math.round(getContext().getResources().getDisplayMetrics().density * 16);
    layout.setPadding(padding, padding, padding, padding);
    preview = new View(getContext());
    layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 3));
    for (int i = 0; i < bars.length; i++) {
      bars[i] = new SeekBar(getContext());
      bars[i].setMax(255);
      bars[i].setOnSeekBarChangeListener(this);
      layout.addView(bars[i]);
    }
    return layout;
  }

  @Override
  public void onBindDialogView(View view) {
    super.onBindDialogView(view);
    bars[0].setProgress(Color.red(color));
    bars[1].setProgress(Color.green(color));
    bars[2].setProgress(Color.blue(color));
    preview.setBackgroundColor(color);
  }

  @Override
  public void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    if (positiveResult) {
      int value = pickedColor();
      // A listener returning false leaves both color and storage unchanged; notifyChanged then
      // lets the preference row redraw with the accepted value.
      if (callChangeListener(value)) {
        color = value;
        persistInt(value);
        notifyChanged();
      }
    }
  }

  @Override
  public Object onGetDefaultValue(TypedArray a, int index) {
    return a.getInt(index, Color.BLACK);
  }

  @Override
  public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    // A default of another type, or none at all, falls back to black.
    int fallback = defaultValue instanceof Integer ? (Integer) defaultValue : Color.BLACK;
    color = restorePersistedValue ? getPersistedInt(fallback) : fallback;
    // When nothing was stored yet, the default is written at once so later reads of the key find
    // it.
    if (!restorePersistedValue) {
      persistInt(color);
    }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    preview.setBackgroundColor(pickedColor());
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }
}
