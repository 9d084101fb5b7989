package unnamed;

/**
 * Stand-in for androidx.core's WindowInsetsCompat.Impl (the library keeps its implementations
 * package-private): the insets of a WindowInsetsHolder that wraps no platform insets, so empty
 * and not consumed. The subclasses down to WindowInsetsApi30 follow the library's per-API chain.
 */
public class InsetsImplBase {
    /** Read by WindowInsetsHolder to load this class before it builds holders. */
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }

    public final WindowInsetsHolder host;

    public InsetsImplBase(WindowInsetsHolder host) {
        this.host = host;
    }

    public boolean isConsumed() {
        return false;
    }

    public EdgeInsets getSystemInsets() {
        return EdgeInsets.EMPTY;
    }

    /** The library's setStableInsets slot: kept by the API 20 to 28 implementations only, unused here. */
    public void consumeDisplayCutout(EdgeInsets insets) {
    }

    public void setRootWindowInsets(WindowInsetsHolder rootInsets) {
    }

    public void copyRootViewBounds(android.view.View rootView) {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InsetsImplBase)) return false;
        InsetsImplBase other = (InsetsImplBase) o;
        // Only the consumed state and the system insets are compared, whereas androidx's
        // Impl.equals also compares roundness, stable insets and display cutout.
        return isConsumed() == other.isConsumed() && getSystemInsets().equals(other.getSystemInsets());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(isConsumed(), getSystemInsets());
    }
}
