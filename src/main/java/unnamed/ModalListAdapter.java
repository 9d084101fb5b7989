/*
 * Backs a list in one of two modes fixed at construction. Mode 0 shows reminder rows with a title
 * and an optional "(time)" hint. Mode 1 shows named rows with a check box. Both modes inflate
 * layoutRes once per recycled row and keep a holder in the view tag. They also read their rows
 * from items and share the untyped listener field. In mode 0 it is cast to SmartNotifyReminder for
 * time formatting, and in mode 1 it is the ClickHandler attached to every row.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SmartNotifyReminder;

import java.util.ArrayList;

import app.util.NPFog;

/**
 * List adapter for displaying either reminder items or checkable items.
 * The behavior depends on the mode chosen at construction time:
 * - mode 0: displays reminder title and delay information in reminder-selection dialogs.
 * - other modes: displays a list of items with a check box each.
 */
public final class ModalListAdapter extends BaseAdapter {

    public final int mode;
    /**
     * In mode 0 this is cast to SmartNotifyReminder and in mode 1 to ClickHandler, so it must
     * match the mode or getView throws ClassCastException.
     */
    public Object listener;
    public ArrayList items;
    public int layoutRes;
    public LayoutInflater inflater;

    /**
     * Constructor for mode 0 (reminder delay list).
     */
    public ModalListAdapter() {
        // Only the mode is set here. items, layoutRes, inflater and listener are read by getView
        // and getCount, so a caller must fill these public fields before the list is shown.
        mode = 0;
    }

    /**
     * Constructor for mode 1 (checkable item list).
     *
     * @param context       activity context providing the layout inflater
     * @param alertSettings list of CheckItem entries backing the list
     */
    public ModalListAdapter(BaseActivity context, ArrayList alertSettings) {
        mode = 1;
        // A single ClickHandler of kind 7 serves every row and check box. It finds the row through
        // the position stored in the check box tag.
        listener = new ClickHandler(this, 7);
        items = alertSettings;
        layoutRes = R.layout.item_selectbluetoothdevices;
        inflater = (LayoutInflater) context.getSystemService("layout_inflater");
    }

    @Override
    public int getCount() {
        // Both modes count the backing list, so items must be non-null.
        switch (this.mode) {
            case 0:
            default:
                return items.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // No mode exposes row objects through the adapter. Callers read items directly.
        switch (this.mode) {
            case 0:
            default:
                return null;
        }
    }

    @Override
    public long getItemId(int position) {
        switch (this.mode) {
            case 0:
            default:
                return position;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (this.mode) {
            case 0:
                ReminderViewHolder reminderViewHolder;
                // Views are inflated and looked up only for new rows. Recycled rows reuse the
                // holder kept in the tag.
                if (convertView == null) {
                    convertView = inflater.inflate(layoutRes, null);
                    reminderViewHolder = new ReminderViewHolder();
                    reminderViewHolder.nameText = convertView.findViewById(R.id.itemName);
                    reminderViewHolder.hintText = convertView.findViewById(NPFog.d(R.id.thintext));
                    convertView.setTag(reminderViewHolder);
                } else {
                    reminderViewHolder = (ReminderViewHolder) convertView.getTag();
                }
                ReminderItem entry = (ReminderItem) items.get(position);
                // The name view carries the row position so code reading it can map back to items.
                reminderViewHolder.nameText.setTag(Integer.valueOf(position));
                // The hint is hidden only when the delay is exactly zero.
                reminderViewHolder.hintText.setVisibility(entry.delayMinutes == 0 ? View.GONE : View.VISIBLE);
                ViewUtils.setTextViewOrHide(reminderViewHolder.nameText, -1, entry.title, -1);
                if (entry.delayMinutes > 0) {
                    String label;
                    if (entry.delayMinutes == 0) {
                        label = "";
                    } else {
                        // The hint shows the time the delay would end, counted from now. For
                        // example, a delay of 15 gives now plus 15 × 60000 = 900000 ms, formatted
                        // and wrapped in parentheses.
                        label = "(" + ViewUtils.formatTimestamp((SmartNotifyReminder) listener,
                                System.currentTimeMillis() + entry.delayMinutes * 60000, 13, 20, null) + ")";
                    }
                    ViewUtils.setTextViewOrHide(reminderViewHolder.hintText, -1, label, -1);
                }
                break;
            default:
                ClickHandler handler = (ClickHandler) listener;
                CheckBoxRowHolder itemViewHolder2;
                if (convertView == null) {
                    convertView = inflater.inflate(layoutRes, null);
                    itemViewHolder2 = new CheckBoxRowHolder();
                    itemViewHolder2.label = convertView.findViewById(R.id.itemName);
                    itemViewHolder2.checkBox = convertView.findViewById(NPFog.d(R.id.smsView));
                    // Listeners are attached only when a row is inflated. A recycled row keeps the
                    // same handler, so only the tags need refreshing on each bind.
                    convertView.setOnClickListener(handler);
                    itemViewHolder2.checkBox.setOnClickListener(handler);
                    convertView.setTag(itemViewHolder2);
                } else {
                    itemViewHolder2 = (CheckBoxRowHolder) convertView.getTag();
                }
                CheckItem alertItem = (CheckItem) items.get(position);
                itemViewHolder2.checkBox.setChecked(alertItem.checked);
                // The position tag is refreshed on every bind because a recycled check box may
                // have belonged to another row.
                itemViewHolder2.checkBox.setTag(Integer.valueOf(position));
                ViewUtils.setTextViewOrHide(itemViewHolder2.label, -1, alertItem.name, -1);
                break;
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        switch (this.mode) {
            default:
                return true;
        }
    }

}
