package unnamed;

import com.meltara.smartnotify.SmartNotifyMain;

/**
 * Holds the main activity so it can serve as both a menu listener and a view binder.
 */
public final class MainRef implements MenuListener,ViewBinder {
    public final SmartNotifyMain main;
    public MainRef(SmartNotifyMain main) {
        this.main=main;
    }
}
