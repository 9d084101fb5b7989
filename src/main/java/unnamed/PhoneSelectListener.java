/*
 * Reacts to a choice in the contact picker's phone list. It reads the row's "Phone" entry into the
 * picker and AppSettings.selectedNumber, reloads the contact, updates the current key and
 * refreshes the picker.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.meltara.smartnotify.ContactPicker;

import java.util.HashMap;

public final class PhoneSelectListener implements AdapterView.OnItemSelectedListener {
    public final ContactPicker picker;

    public PhoneSelectListener(ContactPicker picker) {
        super();
        this.picker = picker;
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int n, long l) {
        // Position 0 is ignored, as is nothing being selected.
        if (n > 0) {
            String string = (String) ((HashMap) adapterView.getAdapter().getItem(n)).get("Phone");
            this.picker.selectedPhone = string;
            this.picker.loadContact(this.picker.contactId, true);
            AppSettings.selectedNumber = this.picker.selectedPhone;
            AppSettings.setCurrentKey(this.picker.current.key);
            this.picker.refresh();
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
