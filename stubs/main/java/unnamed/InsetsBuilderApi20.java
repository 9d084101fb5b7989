package unnamed;

import android.view.WindowInsets;

/**
 * Stand-in for androidx.core's WindowInsetsCompat.BuilderImpl20: below API 29 the platform
 * insets are copied with the new system-window insets.
 */
public class InsetsBuilderApi20 extends InsetsBuilderImpl {
    private WindowInsets platformInsets;

    public InsetsBuilderApi20(WindowInsetsHolder insets) {
        super(insets);
        platformInsets = insets.toWindowInsets();
    }

    @Override
    public void setSystemWindowInsets(EdgeInsets systemInsets) {
        if (platformInsets != null) {
            platformInsets = platformInsets.replaceSystemWindowInsets(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
        }
    }

    @Override
    public WindowInsetsHolder build() {
        // In androidx, build also sets the stored stable and overridden insets on the result; this
        // stub only wraps the platform insets.
        return platformInsets == null ? insets : WindowInsetsHolder.wrapInsets(platformInsets, null);
    }
}
