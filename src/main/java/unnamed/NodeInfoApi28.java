/*
 * Three static pass-throughs, one per AccessibilityNodeInfo setter added in API 28, each
 * forwarding its arguments unchanged; the calls exist only on API 28 and later.
 */
package unnamed;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * API-level outline class for the accessibility properties of AccessibilityNodeInfo (API 28).
 */
public final class NodeInfoApi28 {

    public static void setScreenReaderFocusable(AccessibilityNodeInfo info, boolean focusable) {
        info.setScreenReaderFocusable(focusable);
    }

    public static void setHeading(AccessibilityNodeInfo info, boolean heading) {
        info.setHeading(heading);
    }

    public static void setPaneTitle(AccessibilityNodeInfo info, CharSequence paneTitle) {
        info.setPaneTitle(paneTitle);
    }
}
