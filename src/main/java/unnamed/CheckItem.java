/*
 * Plain data holder with no logic; checked records the entry's current state.
 */
package unnamed;

/**
 * A checkable list entry: the name shown and the value returned when it is checked.
 */
public final class CheckItem {
    public String name;
    public String value;
    public boolean checked;
}
