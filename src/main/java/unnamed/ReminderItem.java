/*
 * A mutable pair whose new instances have a null title and a delay of 0.
 */
package unnamed;

/**
 * A reminder choice: its title and how many minutes from now it fires (0 for none).
 */
public final class ReminderItem {
    public String title;
    public int delayMinutes;
}
