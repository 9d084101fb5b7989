/*
 * Works with the dialpad view's flinging flag. While the flag is set, each run moves the panel
 * with setPosition and posts itself for the next animation frame. Clearing the flag from outside
 * stops the loop at the next run.
 */
package unnamed;

import android.widget.Scroller;

import com.meltara.smartnotify.DialpadView;

/**
 * Moves the dialpad panel after a fling: each frame takes the scroller's position and posts
 * itself again until the scroller finishes or the panel stops flinging.
 */
public final class DialpadFlinger implements Runnable {

    public final DialpadView view;
    public final Scroller scroller;
    /**
     * Last position passed to setPosition, so a frame with no movement does not reposition the
     * panel.
     */
    public int lastY;

    public DialpadFlinger(DialpadView view) {
        this.view = view;
        scroller = new Scroller(view.getContext());
    }

    @Override
    public final void run() {
        if (!view.flinging) {
            return;
        }
        boolean more = scroller.computeScrollOffset();
        int y = scroller.getCurrY();
        if (y != lastY) {
            view.setPosition(y);
            lastY = y;
        }
        if (more) {
            view.postOnAnimation(this);
        } else {
            // The flag is cleared when the scroller ends, so any later run returns at once.
            view.flinging = false;
        }
    }
}
