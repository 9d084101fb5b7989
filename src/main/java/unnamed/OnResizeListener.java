package unnamed;

/**
 * Marks a listener of size changes of a view (OutlineChronometer.setOnResizeListener).
 */
public interface OnResizeListener {
}
