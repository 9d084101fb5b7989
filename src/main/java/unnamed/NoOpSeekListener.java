package unnamed;

import android.widget.SeekBar;

/**
 * A no-op implementation of SeekBar.OnSeekBarChangeListener.
 * <p>
 * All callback methods (onProgressChanged, onStartTrackingTouch, onStopTrackingTouch)
 * are empty, serving as a universal placeholder listener when no operation is needed.
 */
public final class NoOpSeekListener implements SeekBar.OnSeekBarChangeListener {

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

}
