/*
 * doInBackground runs on a worker thread with the HistoryItem passed to execute as its only
 * argument and stores it in entry, which onPostExecute reads on the main thread. The view is held
 * weakly, so a pending load does not keep a discarded cell alive.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.meltara.smartnotify.SquareImageView;

import java.lang.ref.WeakReference;

/**
 * Loads the picture of a quick call cell (ContactsAdapter) off the main thread: the contact's
 * photo, else a letter avatar in the entry's colour. It is set only if the cell still shows the
 * same entry (its slot tag).
 */
public final class PagerContext extends AsyncTask {
    public final ContactsAdapter adapter;
    public final WeakReference viewRef;
    public HistoryItem entry;

    public PagerContext(ContactsAdapter adapter, SquareImageView view) {
        this.adapter = adapter;
        this.viewRef = new WeakReference(view);
    }

    @Override
    public final Object doInBackground(Object[] objects) {
        entry = (HistoryItem) objects[0];
        AppController host = adapter.host;
        Bitmap bitmap = host.getContactPhoto(entry.slotIndex, true, true, false, 0, false);
        if (bitmap == null) {
            // The avatar name is recipient in compact mode, otherwise extra when present,
            // otherwise label.
            String name = adapter.compact ? entry.recipient : entry.extra != null ? entry.extra : entry.label;
            bitmap = ViewUtils.createLetterAvatar(entry.getBubbleColor(false), name, 0.7f, true,
                    host.getColorSetting(0, 0) == 6, 0);
        }
        return bitmap;
    }

    @Override
    public final void onPostExecute(Object object) {
        SquareImageView view = (SquareImageView) viewRef.get();
        // equals on a boxed slot also rejects a null or non-Integer tag, as well as a cell reused
        // for another entry.
        if (view == null || !Integer.valueOf(entry.slotIndex).equals(view.getTag())) {
            return;
        }
        view.setImageBitmap((Bitmap) object);
    }
}
