/*
 * Loads one ContactAdapter row's avatar in three steps. The constructor, on the main thread,
 * records the icon's current tag. doInBackground builds the bitmap through the adapter's
 * AppController. onPostExecute compares the tags again, so a result for a recycled row is dropped.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Loads the avatar of a ContactAdapter row off the main thread from person id, name and phone:
 * the contact's photo, else a letter avatar. It is set only if the row still shows the same
 * position (the icon's tag).
 */
public final class AvatarLoadTask extends AsyncTask {
    public final ContactAdapter adapter;
    public final RowViewHolder holder;
    /**
     * Tag of the icon when the task was made; onPostExecute compares the icon's current tag with
     * it.
     */
    public final Object tag;

    public AvatarLoadTask(ContactAdapter adapter, RowViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
        this.tag = holder.icon.getTag();
    }

    @Override
    public final Object doInBackground(Object[] objects) {
        // values holds the person id, the name and the phone, in that order.
        String[] values = (String[]) objects;
        AppController host = adapter.host;
        // -1 stands for no contact id. It stays -1 when the id cannot be parsed as a number.
        int person = -1;
        try {
            person = Integer.parseInt(values[0]);
        } catch (Exception e) {
        }
        Bitmap bitmap = person >= 0 ? host.getContactPhoto(person, true, true, false, 0, false) : null;
        // Only rows without an id look up a photo by phone; a row with an id but no photo goes
        // straight to the letter avatar.
        if (bitmap == null && person < 0) {
            bitmap = ViewUtils.loadContactPhoto(adapter.context, values[2]);
        }
        // Rows without an id all get entry 1, since abs(-1) % 10 is 1.
        if (bitmap == null) {
            // One of ten avatar colours from the id, e.g. id 47 gives entry 7.
            int color = host.resolveColor(AppController.tileColors[Math.abs(person) % 10]);
            bitmap = ViewUtils.createLetterAvatar(color, values[1], 0.7f, true, host.getColorSetting(0, 0) == 6, 0);
        }
        return bitmap;
    }

    @Override
    public final void onPostExecute(Object object) {
        if (tag == null || !tag.equals(holder.icon.getTag())) {
            return;
        }
        holder.icon.setImageBitmap((Bitmap) object);
    }
}
