package unnamed;

/**
 * Marks the owner a list reports its touch moves to (see ContactPickerListView.touchCallback).
 */
public interface MenuListener {
}
