package unnamed;

/**
 * ContentBinder subtype that adds nothing to its constructor.
 */
public final class DialerEntry extends ContentBinder {

    public DialerEntry(MainController mainController, ItemSource itemSource) {
        super(mainController, itemSource);
    }

}
