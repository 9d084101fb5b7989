/*
 * A TextItem subclass that only forwards its string to the parent constructor.
 */
package unnamed;

public final class LabelledItem extends TextItem {
    public LabelledItem(String string) {
        super(string);
    }
}
