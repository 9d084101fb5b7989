package unnamed;

import android.view.WindowInsets;

/**
 * Stand-in for androidx.core's WindowInsetsCompat.BuilderImpl29: from API 29 the platform's
 * WindowInsets.Builder makes the new insets.
 */
public class InsetsBuilderApi29 extends InsetsBuilderImpl {
    private final WindowInsets.Builder builder;

    public InsetsBuilderApi29(WindowInsetsHolder insets) {
        super(insets);
        WindowInsets platformInsets = insets.toWindowInsets();
        builder = platformInsets != null ? new WindowInsets.Builder(platformInsets) : new WindowInsets.Builder();
    }

    @Override
    public void setSystemWindowInsets(EdgeInsets systemInsets) {
        builder.setSystemWindowInsets(systemInsets.toPlatformInsets());
    }

    @Override
    public WindowInsetsHolder build() {
        // In androidx, build also sets the overridden insets on the result; this stub only wraps
        // what the platform builder makes.
        return WindowInsetsHolder.wrapInsets(builder.build(), null);
    }
}
