/*
 * Reformats the dial field after each edit by normalizing and formatting the typed number, writing
 * it back, and asking the activity to refresh the dialed number.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.meltara.smartnotify.SmartNotifyMain;

public final class TrimmingTextWatcher implements TextWatcher {
	public final SmartNotifyMain activity;
	public String lastText;

	public TrimmingTextWatcher(SmartNotifyMain b) {
		activity = b;
		lastText = "";
	}

	@Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
    public void afterTextChanged(Editable s) {
		SmartNotifyMain b = activity;
		// Comparing with lastText skips text that is already formatted. Detaching the watcher
		// during replace keeps the write-back from calling this method again.
		if (b.numberEditText != null && !s.toString().equals(lastText)) {
            b.numberEditText.removeTextChangedListener(this);
			String n = AppSettings.formatNumber(AppSettings.normalizeNumber(s.toString(), true, false, true), true).trim();
			s.replace(0, s.length(), n);
			lastText = n;
            b.numberEditText.addTextChangedListener(this);
			b.updateDialedNumber(true);
		}
	}
}
