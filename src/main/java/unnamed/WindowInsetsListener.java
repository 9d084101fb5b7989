/*
 * Bridges View insets callbacks to an InsetsApplier that is cast to InsetsListener. Each platform
 * WindowInsets is wrapped in a WindowInsetsHolder, passed to applyInsets, and converted back.
 * Below API 30, the insets are also dispatched through InsetsCallbackDispatcher. When they equal
 * the last seen value, the method applies them and returns early. Otherwise lastInsets is updated
 * and ViewInsetsHelper.requestInsets runs on the view.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public final InsetsApplier listener;
    public final View view;

    /**
     * Starts as null, so the first callback always takes the full path.
     */
    public WindowInsetsHolder lastInsets;

    public WindowInsetsListener(View view, InsetsApplier listener) {
        this.view = view;
        this.listener = listener;
        this.lastInsets = null;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        WindowInsetsHolder currentInsets = WindowInsetsHolder.wrapInsets(insets, view);

        if (Build.VERSION.SDK_INT < 30) {
            InsetsCallbackDispatcher.dispatch(insets, this.view);
            // Repeated equal insets skip both the lastInsets update and the new insets request
            // below.
            if (currentInsets.equals(this.lastInsets)) {
                return ((InsetsListener) listener).applyInsets(v, currentInsets).toWindowInsets();
            }
        }

        this.lastInsets = currentInsets;
        WindowInsetsHolder applied = ((InsetsListener) listener).applyInsets(v, currentInsets);

        if (Build.VERSION.SDK_INT >= 30) {
            return applied.toWindowInsets();
        }

        int resource = ResourceIds.tagId;
        // Runs only below API 30, after lastInsets has changed.
        ViewInsetsHelper.requestInsets(v);

        return applied.toWindowInsets();
    }
}
