package unnamed;

/**
 * Stand-in for androidx.core's ViewCompat as far as WindowInsetsHolder reads it: a field read only
 * to load the class first.
 */
public final class ViewSupport {
    public static final int flags;

    static {
        flags = 0;
    }
}
