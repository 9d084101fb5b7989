package unnamed;

import android.view.View;

/**
 * Stand-in for androidx.core's ViewCompat.isAttachedToWindow.
 */
public final class ViewAttachUtil {

    public static boolean isAttachedToWindow(View view) {
        return view.isAttachedToWindow();
    }
}
