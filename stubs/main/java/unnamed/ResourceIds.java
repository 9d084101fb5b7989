package unnamed;

import com.meltara.smartnotify.R;

/**
 * Stand-in for androidx.core's R.id as the insets listener reads it: the view tag that holds a
 * window-insets animation callback.
 */
public final class ResourceIds {
    public static final int tagId = R.id.tag_window_insets_animation_callback;
}
