/*
 * Shows the elements of items one row each. When no recycled view is passed in, it inflates a
 * layout, then sets the text of the view found by the topBar id. inflater and items must be set
 * before the list asks for rows. getItem returns null and getItemId returns 0 for every position.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltara.smartnotify.R;

import java.util.ArrayList;

import app.util.NPFog;

public final class TextListAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public ArrayList items;
    public int widthValue;
    public int heightValue;

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(NPFog.d(2131296696), null);
        }
        TextView tv = view.findViewById(NPFog.d(R.id.topBar));
        // Each element of items must be a CharSequence, or this cast throws.
        tv.setText((CharSequence) items.get(position));
        return view;
    }
}
