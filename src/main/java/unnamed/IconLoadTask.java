/*
 * Created on the main thread with the row's ImageView, and keeps its tag and context.
 * doInBackground loads the picture for the item passed to execute. onPostExecute puts it on the
 * view only if the row is unchanged.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads a row icon off the main thread: the app icon for an AppInfo (AppListAdapter), the contact
 * photo for a NotifyItem (SmsContactAdapter). The icon is set only if the view still carries the
 * tag it had when the load started, so a recycled row keeps its new content.
 */
public final class IconLoadTask extends AsyncTask {
    public final BaseAdapter adapter;
    /**
     * Weak so that a pending load does not keep a discarded row's view alive.
     */
    public final WeakReference viewRef;
    public final Object tag;
    public final Context context;

    public IconLoadTask(BaseAdapter adapter, ImageView view) {
        this.adapter = adapter;
        this.viewRef = new WeakReference(view);
        this.tag = view.getTag();
        this.context = view.getContext();
    }

    @Override
    public final Object doInBackground(Object[] objects) {
        // Any item that is not an AppInfo is taken to be a NotifyItem.
        Object item = objects[0];
        if (item instanceof AppInfo) {
            return ViewUtils.getAppIcon(context, ((AppInfo) item).packageName);
        }
        // The photo is looked up by the NotifyItem's key.
        Bitmap photo = ViewUtils.loadContactPhoto(context, ((NotifyItem) item).key);
        if (photo == null) {
            return null;
        }
        // The fourth argument of cropBitmapRounded is true only for an SmsContactAdapter with a
        // dark theme.
        boolean round = adapter instanceof SmsContactAdapter && ((SmsContactAdapter) adapter).settings.darkTheme;
        return new BitmapDrawable(context.getResources(), ViewUtils.cropBitmapRounded(photo, 14, false, round, true, 0, false));
    }

    @Override
    public final void onPostExecute(Object object) {
        ImageView view = (ImageView) viewRef.get();
        // Without an icon the row keeps what it shows (the letter avatar, or no icon).
        if (view == null || object == null || tag == null || !tag.equals(view.getTag())) {
            return;
        }
        view.setImageDrawable((Drawable) object);
    }
}
