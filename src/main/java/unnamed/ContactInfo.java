/*
 * Plain data holder with no logic or checks; both fields start null.
 */
package unnamed;

/**
 * A number with the message text kept for it (a draft or an SMS template).
 */
public final class ContactInfo {
    public String number;
    /** The message text. */
    public String label;
}
