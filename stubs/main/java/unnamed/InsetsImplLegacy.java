package unnamed;

import android.view.WindowInsets;

/**
 * Stand-in for androidx.core's WindowInsetsCompat.Impl20/Impl21, the implementation below API 28.
 */
public class InsetsImplLegacy extends InsetsImplWrapped {

    /**
     * Adds nothing to InsetsImplWrapped, whereas androidx's Impl21 also keeps and consumes stable
     * insets.
     */
    public InsetsImplLegacy(WindowInsetsHolder host, WindowInsets platformInsets) {
        super(host, platformInsets);
    }
}
