/*
 * Raises countersBusy on the main thread, runs applyFilter on the normalized number on a worker
 * thread, and clears the flag when the task either finishes or is cancelled.
 */
package unnamed;

import android.os.AsyncTask;

import com.meltara.smartnotify.ContactPickerListView;
import com.meltara.smartnotify.SmartNotifyMain;

/**
 * Matches the dialed number against the dialpad's contact list off the main thread, then shows
 * the result (SmartNotifyMain.refreshContactList). countersBusy is set while it runs.
 */
public final class RefreshTask extends AsyncTask {
    public final SmartNotifyMain main;
    public final ContactPickerListView list;

    public RefreshTask(SmartNotifyMain main, ContactPickerListView list) {
        this.main = main;
        this.list = list;
    }

    @Override
    public final void onPreExecute() {
        main.countersBusy = true;
    }

    @Override
    public final Object doInBackground(Object[] objects) {
        String number = main.dialedNumber;
        // With no adapter or no number yet, filtering is skipped and -1 is returned, which
        // onPostExecute handles as no match.
        if (main.contactAdapter == null || number == null) {
            return -1;
        }
        return main.contactAdapter.applyFilter(AppSettings.normalizeNumber(number, true, true, true));
    }

    @Override
    public final void onPostExecute(Object object) {
        main.countersBusy = false;
        // -1: nothing matches, the list stays as it is.
        if ((Integer) object != -1) {
            main.refreshContactList();
        }
    }

    @Override
    public final void onCancelled() {
        main.countersBusy = false;
    }
}
