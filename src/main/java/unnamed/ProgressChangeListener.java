package unnamed;

/**
 * Marks a listener of progress changes of a slider (ProgressSliderView.setOnProgressChangeListener).
 */
public interface ProgressChangeListener {
}
