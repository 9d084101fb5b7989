/*
 * Slider widget that forwards progress, max and the change listener to an inner SeekBar, with a
 * text view for showing a value. The constructor creates no child views, so seekBar and valueText
 * must be assigned before any setter or getProgress is called.
 */
package unnamed;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public final class ProgressSliderView extends LinearLayout
{
	public ImageButton incrementButton;
	public ImageButton decrementButton;
	public SeekBar seekBar;
	public TextView valueText;
	public int max;
	public int progress;
	public int step;
	public boolean enabled;

	public int getProgress()
	{
		// Reads the SeekBar rather than the cached progress field, so user drags are reflected.
		return seekBar.getProgress();
	}

	@Override
	public void setId(int id)
	{
		super.setId(id);
	}

	public void setMax(int max)
	{
		this.max = max;
		seekBar.setMax(max);
	}

	/**
	 * Progress-change listeners are accepted but not stored; only setOnSeekBarChangeListener
	 * reaches the SeekBar.
	 */
	public void setOnProgressChangeListener(ProgressChangeListener ignored)
	{
	}

	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener)
	{
		seekBar.setOnSeekBarChangeListener(listener);
	}

	public void setProgress(int progress)
	{
		this.progress = progress;
		seekBar.setProgress(progress);
	}

	public void setText(int id)
	{
		// Both text setters also make the value text visible.
		valueText.setVisibility(VISIBLE);
		valueText.setText(id);
	}

	public void setText(String text)
	{
		valueText.setVisibility(VISIBLE);
		valueText.setText(text);
	}

	public ProgressSliderView(Context context)
	{
		super(context);
	}
}
