package unnamed;

/**
 * Mutable holder with no behavior.
 */
public final class ThemeColors {

    public int surfaceColor;
    public int accentColor;
    public int primaryColor;
    public int textColor;
    public int hintColor;

}
