/*
 * AsyncTask split by id: onPreExecute raises the target's loading flag on the main thread,
 * doInBackground does the loading on a worker thread, and onPostExecute hands the outcome back on
 * the main thread. For id 0 the result is a Cursor from ContactPicker.loadCursor; for any other id
 * the work happens inside the controller and the result is null.
 */
package unnamed;

import android.database.Cursor;
import android.os.AsyncTask;

import com.meltara.smartnotify.ContactPicker;
import com.meltara.smartnotify.SmartNotifyMain;

/**
 * Loads a list off the main thread; id picks it: 0 the contacts of ContactPicker, 2 the quick
 * call section (1) of SmartNotifyMain. The owner's loading flag is set while it runs.
 */
public final class LoadTask extends AsyncTask {
    public final Object target;
    public final int id;

    public LoadTask(Object target, int id) {
        this.target = target;
        this.id = id;
    }

    @Override
    public final void onPreExecute() {
        // Any id other than 0 treats target as SmartNotifyMain, so target must match its id or the
        // cast throws ClassCastException.
        switch (id) {
            case 0:
                ((ContactPicker) target).loading = true;
                break;
            default:
                ((SmartNotifyMain) target).loadingCalls = true;
                break;
        }
    }

    @Override
    public final Object doInBackground(Object[] objects) {
        switch (id) {
            case 0:
                return ((ContactPicker) target).loadCursor();
            default:
                ((SmartNotifyMain) target).controller.loadSection(1, false);
                return null;
        }
    }

    @Override
    public final void onPostExecute(Object object) {
        switch (id) {
            case 0: {
                ContactPicker picker = (ContactPicker) target;
                // A picker closed meanwhile gets no cursor.
                if (picker.isFinishing()) {
                    // Closing here keeps the unused cursor from staying open, and loading is
                    // cleared directly because applyCursor is skipped.
                    if (object != null) {
                        ((Cursor) object).close();
                    }
                    picker.loading = false;
                    break;
                }
                picker.applyCursor((Cursor) object);
                break;
            }
            default: {
                SmartNotifyMain main = (SmartNotifyMain) target;
                main.loadingCalls = false;
                main.controller.showList(1, true);
                break;
            }
        }
    }
}
