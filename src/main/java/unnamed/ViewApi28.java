/*
 * Static pass-throughs to three View accessibility getters, each returning the view's own value
 * unchanged, for callers that have already checked the API level.
 */
package unnamed;

import android.view.View;

/**
 * API-level outline class for the accessibility properties of View (API 28).
 */
public final class ViewApi28 {

    public static boolean isScreenReaderFocusable(View view) {
        return view.isScreenReaderFocusable();
    }

    public static boolean isAccessibilityHeading(View view) {
        return view.isAccessibilityHeading();
    }

    public static CharSequence getAccessibilityPaneTitle(View view) {
        return view.getAccessibilityPaneTitle();
    }
}
