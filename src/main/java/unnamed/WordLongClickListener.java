/*
 * Reads the word at the pressed position from the grid adapter's wordsbuffer and copies it through
 * ViewUtils, passing the SmartNotifySmartSelect screen along. A null or blank word returns false,
 * so that long press is not consumed.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.meltara.smartnotify.AdapterSmartSelect;
import com.meltara.smartnotify.SmartNotifySmartSelect;

/**
 * A long press on a word of the smart select grid copies that word to the clipboard.
 */
public final class WordLongClickListener implements AdapterView.OnItemLongClickListener {
    public final SmartNotifySmartSelect smartSelect;

    public WordLongClickListener(SmartNotifySmartSelect smartSelect) {
        this.smartSelect = smartSelect;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Assumes the grid's adapter is an AdapterSmartSelect; any other adapter throws on this
        // cast.
        AdapterSmartSelect adapter = (AdapterSmartSelect) parent.getAdapter();
        String word = adapter.wordsbuffer.get(position);
        if (word == null || word.trim().length() == 0) {
            return false;
        }
        ViewUtils.copyToClipboard(smartSelect, word);
        return true;
    }
}
