/*
 * Static wrappers that forward inset dispatch, application and re-request calls directly to the
 * given View and return its result.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public abstract class ViewInsetsHelper
{
    public static WindowInsets dispatchInsets(View v, WindowInsets insets)
    {
        return v.dispatchApplyWindowInsets(insets);
    }

    public static WindowInsets applyInsets(View v, WindowInsets insets)
    {
        return v.onApplyWindowInsets(insets);
    }

    public static void requestInsets(View v)
    {
        v.requestApplyInsets();
    }
}
