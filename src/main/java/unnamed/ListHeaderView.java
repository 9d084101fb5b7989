/*
 * A pull-down list header whose visible height is set through the layout params of contentView,
 * with a hint text that changes with the header state. contentView and hintText are not assigned
 * by the constructor, so they must be set before any height or state call.
 */
package unnamed;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltara.smartnotify.R;

public final class ListHeaderView extends LinearLayout {

    public LinearLayout contentView;
    public TextView hintText;
    public int state;

    public ListHeaderView(Context paramContext) {
        super(paramContext);
    }

    public int getVisiableHeight() {
        return contentView.getLayoutParams().height;
    }

    /**
     * Repeating the current state returns early, so the text is not set again. State 1 shows the
     * ready hint, 0 shows the search text, and any other value is only recorded.
     */
    public void setState(int paramInt) {
        if (paramInt == state) {
            return;
        }

        if (paramInt == 1) {
            if (state != 1) {
                hintText.setText(R.string.xlistview_header_hint_ready);
            }

            state = paramInt;
            return;
        }

        if (paramInt == 0) {
            hintText.setText(R.string.searchcontact);
        }
        state = paramInt;
    }

    public void setVisiableHeight(int paramInt) {
        // Negative heights clamp to zero, e.g. -30 becomes 0, so contentView never gets a negative
        // height.
        if (paramInt < 0) {
            paramInt = 0;
        }
        int i = paramInt;
        LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) contentView.getLayoutParams());
        params.height = i;
        contentView.setLayoutParams(params);
    }

}
