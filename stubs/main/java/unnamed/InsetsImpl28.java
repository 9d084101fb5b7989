package unnamed;

import android.view.WindowInsets;

/**
 * Stand-in for androidx.core's WindowInsetsCompat.Impl28, the implementation of API 28.
 */
public class InsetsImpl28 extends InsetsImplLegacy {

    /**
     * Adds nothing to InsetsImplLegacy, whereas androidx's Impl28 also reads and consumes the
     * display cutout.
     */
    public InsetsImpl28(WindowInsetsHolder host, WindowInsets platformInsets) {
        super(host, platformInsets);
    }
}
