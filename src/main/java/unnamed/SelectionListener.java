/*
 * Single-method callback; each implementer decides what a refresh does.
 */
package unnamed;

/**
 * Told when the user pulls a list down to refresh it.
 */
public interface SelectionListener {
    void onRefresh();
}
