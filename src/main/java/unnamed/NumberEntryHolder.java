/*
 * Plain holder with no logic; ColorCallback has a single method, so a lambda can implement it.
 */
package unnamed;

import android.widget.EditText;

/**
 * The hex colour field of a colour picker: the field, its normal text colour and where a parsed
 * colour goes.
 */
public final class NumberEntryHolder {
    public EditText numberField;
    public ColorCallback callback;
    public int textColor;

    public interface ColorCallback {
        void setColor(int color, boolean fromUser);
    }
}
