/*
 * A vertical LinearLayout that owns a ScaleGestureDetector and is its own listener. Touch events
 * reach the detector only after setInfoFunctions has given it a controller; before that, both
 * touch methods fall back to LinearLayout's handling. While the pinch runs, onScale changes only
 * section 0's textScale. The item views are refreshed once, in onScaleEnd, through the
 * controller's updateItem.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.LinearLayout;

/**
 * Container of the item views of a list section (ContactSection.container) when the section is
 * shown in a scroll view rather than a list view; items are added and removed as views. Once it
 * knows the screen's controller (setInfoFunctions), a pinch scales the text of section 0 between
 * 0.5 and 5 times, and the items are shown again at the new size when the pinch ends.
 */
public final class SectionLayout extends LinearLayout implements ScaleGestureDetector.OnScaleGestureListener {

    public AppController infoFunctions;
    public final ScaleGestureDetector scaleDetector;

    public SectionLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // The detector's listener is this object, so the scale callbacks below run on it.
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    public final void setInfoFunctions(AppController controller) {
        infoFunctions = controller;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        if (infoFunctions == null) {
            return super.onInterceptTouchEvent(ev);
        }
        // Until this view intercepts, events are fed to the detector here; after it intercepts,
        // the later events arrive in onTouchEvent, so the detector sees the whole gesture.
        scaleDetector.onTouchEvent(ev);
        // The pinch is taken from the items once it runs or a second finger is down.
        return scaleDetector.isInProgress() || ev.getActionIndex() > 0 || super.onInterceptTouchEvent(ev);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        if (infoFunctions == null) {
            return super.onTouchEvent(ev);
        }
        scaleDetector.onTouchEvent(ev);
        // Once a controller is set, every event is consumed so that the rest of the gesture keeps
        // coming to this view.
        return true;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning false stops the detector from calling onScale and onScaleEnd for this gesture.
        // Both of those read sections[0] without checks.
        return infoFunctions != null && infoFunctions.sections != null && infoFunctions.sections[0] != null;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        ContactSection section = infoFunctions.sections[0];
        // The same clamp as the list pinch: a scale of 0.4 times a factor of 1.0 stays below 0.5,
        // so 0.5 is stored.
        section.textScale = Math.max(0.5f, Math.min(section.textScale * detector.getScaleFactor(), 5.0f));
        return true;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
        ContactSection section = infoFunctions.sections[0];
        // With a null item list the refresh is skipped, and the new scale waits for the next
        // update.
        if (section.items != null) {
            for (HistoryItem item : section.items) {
                infoFunctions.updateItem(item);
            }
        }
    }
}
