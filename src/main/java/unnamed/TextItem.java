/*
 * Holder of one string, set once in the constructor and never changed; no null check is made.
 */
package unnamed;

/**
 * A list entry that is just a text.
 */
public class TextItem {
    public final String text;

    public TextItem(String text) {
        this.text = text;
    }
}
