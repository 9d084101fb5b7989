/*
 * SimpleAdapter for a dropdown whose first row is a header rather than a choice. Position 0 is
 * always inflated fresh from the menuheader layout and reported as disabled, so it cannot be
 * selected. Every other position uses the normal SimpleAdapter row.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.meltara.smartnotify.R;

import java.util.ArrayList;

public final class MenuHeaderAdapter extends SimpleAdapter {
    public final LayoutInflater inflater;

    public MenuHeaderAdapter(Context context, ArrayList mapArrayList, int mapItemResId, String[] from, int[] to) {
        super(context, mapArrayList, mapItemResId, from, to);
        inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );
    }

    /*
    ドロップダウンメニューのタイトルラベルを変更
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Passes a null convertView, so rows are never recycled; a recycled header view therefore
        // cannot reappear as a data row.
        return position != 0
                ? super.getDropDownView(position, null, parent)
                : inflater.inflate(R.layout.menuheader, parent, false);
    }
    @Override
    public boolean isEnabled(int position) {
        // Disables only the header row at position 0.
        return position != 0;
    }

}
