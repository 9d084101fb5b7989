package unnamed;

import android.view.View;
import android.view.WindowInsets;

/**
 * Stand-in for androidx.core's ViewCompat.Api21Impl.callCompatInsetAnimationCallback: below
 * API 30 the insets also go to the animation callback kept in the view's tag.
 */
public final class InsetsCallbackDispatcher {

    public static void dispatch(WindowInsets insets, View view) {
        View.OnApplyWindowInsetsListener callback = (View.OnApplyWindowInsetsListener) view.getTag(ResourceIds.tagId);
        if (callback != null) {
            callback.onApplyWindowInsets(view, insets);
        }
    }
}
