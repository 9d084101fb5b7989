package unnamed;

import android.view.WindowInsets;

/**
 * Stand-in for the platform value androidx.core's WindowInsetsCompat.Impl30 starts from: the
 * consumed insets.
 */
public final class WindowInsetsProvider {

    public static WindowInsets get() {
        return WindowInsets.CONSUMED;
    }
}
