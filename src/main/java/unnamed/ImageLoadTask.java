/*
 * The task gets a HistoryItem as its execute argument. doInBackground keeps the item and whether a
 * real photo was found in fields. onPostExecute sets the item's photo flag and the image together,
 * or neither.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads the contact image of a history row off the main thread: the contact's photo, else the
 * item's large icon, else a letter avatar in the item's colour. It is set only if the view still
 * shows the same row (its position tag).
 */
public final class ImageLoadTask extends AsyncTask {
    public final ItemListAdapter adapter;
    public final WeakReference viewRef;
    public final Object tag;
    /**
     * item and hasPhoto are written in the background and read in onPostExecute; AsyncTask makes
     * those writes visible there.
     */
    public HistoryItem item;
    public boolean hasPhoto;

    public ImageLoadTask(ItemListAdapter adapter, ImageView view) {
        this.adapter = adapter;
        this.viewRef = new WeakReference(view);
        this.tag = view.getTag();
    }

    @Override
    public final Object doInBackground(Object[] objects) {
        item = (HistoryItem) objects[0];
        AppController controller = adapter.controller;
        // The photo is looked up by the item's slotIndex.
        Bitmap bitmap = controller.getContactPhoto(item.slotIndex, true, true, false, 0, false);
        hasPhoto = bitmap != null;
        if (bitmap == null) {
            bitmap = item.largeIcon;
        }
        if (bitmap == null) {
            // The letter comes from extra when it is set, otherwise from label.
            bitmap = ViewUtils.createLetterAvatar(item.getBubbleColor(false), item.extra != null ? item.extra : item.label, 0.7f, true,
                    controller.getColorSetting(0, 0) == 6, 0);
        }
        return bitmap;
    }

    @Override
    public final void onPostExecute(Object object) {
        ImageView view = (ImageView) viewRef.get();
        // A cleared or recycled view leaves both the view and the item's flag unchanged.
        if (view == null || tag == null || !tag.equals(view.getTag())) {
            return;
        }
        // Flag 524288 marks an item whose image is the contact's photo.
        item.setFlag(524288L, hasPhoto);
        view.setImageBitmap((Bitmap) object);
    }
}
