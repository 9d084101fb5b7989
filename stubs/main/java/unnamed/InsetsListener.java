package unnamed;

import android.view.View;

/**
 * Stand-in for androidx.core's OnApplyWindowInsetsListener: applies insets to a view and returns
 * what is left of them.
 */
public interface InsetsListener {
    WindowInsetsHolder applyInsets(View view, WindowInsetsHolder insets);
}
