/*
 * Turns a pinch into a new text scale on a shared AppController. On each step the stored scale is
 * multiplied by the detector's factor and clamped, and the affected view is redrawn only when the
 * value really changed. The id picks the cast and the scale field. Every id other than 0 falls
 * into the ScalableRelativeLayout branch.
 */
package unnamed;

import android.view.ScaleGestureDetector;

import com.meltara.smartnotify.ContactPickerListView;
import com.meltara.smartnotify.ScalableRelativeLayout;

/**
 * Pinch to scale text; id picks the view: 0 a ContactPickerListView (the controller's scale),
 * 2 the popup's ScalableRelativeLayout (the text scale of section 0). The factor stays within 0.5
 * and 5.
 */
public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final Object target;
    public final int id;

    public ScaleListener(Object target, int id) {
        this.target = target;
        this.id = id;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        // Accepting every pinch makes the detector go on to call onScale.
        return true;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        switch (id) {
            case 0: {
                ContactPickerListView list = (ContactPickerListView) target;
                AppController controller = list.infoFunctions;
                // A list that has no controller yet ignores the pinch.
                if (controller == null) {
                    break;
                }
                float last = controller.scale;
                // Example: a scale of 4.0 with a factor of 1.5 gives 6.0, which is clamped to 5.0.
                // A scale of 0.6 with a factor of 0.5 gives 0.3, which is clamped to 0.5.
                controller.scale = Math.max(0.5f, Math.min(last * detector.getScaleFactor(), 5.0f));
                // Rows are bound again with the new scale.
                if (last != controller.scale) {
                    list.invalidateViews();
                }
                break;
            }
            default: {
                AppController controller = ((ScalableRelativeLayout) target).infoFunctions;
                // If any link in the chain is missing, the step is skipped, but the gesture still
                // reports itself as handled.
                if (controller == null || controller.sections == null || controller.sections[0] == null) {
                    break;
                }
                ContactSection section = controller.sections[0];
                float last = section.textScale;
                section.textScale = Math.max(0.5f, Math.min(last * detector.getScaleFactor(), 5.0f));
                // Without an adapter the new scale is stored, but nothing is told to redraw.
                if (last != section.textScale && section.adapter != null) {
                    section.adapter.notifyDataSetChanged();
                }
                break;
            }
        }
        // Returning true every time makes the detector measure the next factor from this step,
        // which is why the factor is multiplied in rather than applied to a starting value.
        return true;
    }
}
