package unnamed;

/**
 * Marks an object that holds a reference to a screen for the views bound to it.
 */
public interface ViewBinder {
}
