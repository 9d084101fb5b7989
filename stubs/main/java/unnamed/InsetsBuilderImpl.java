package unnamed;

/**
 * Stand-in for androidx.core's WindowInsetsCompat.BuilderImpl: builds new insets from a holder's;
 * without platform insets there is nothing to change and the holder is built as it is.
 */
public class InsetsBuilderImpl {
    public final WindowInsetsHolder insets;

    public InsetsBuilderImpl(WindowInsetsHolder insets) {
        this.insets = insets;
    }

    public void setSystemWindowInsets(EdgeInsets systemInsets) {
    }

    public WindowInsetsHolder build() {
        return insets;
    }
}
