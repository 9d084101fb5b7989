package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meltara.smartnotify.MMSLinearLayout;
import com.meltara.smartnotify.MMSPart;
import com.meltara.smartnotify.MmsSupport;
import com.meltara.smartnotify.R;

import java.util.ArrayList;

/**
 * Loads the text and the image slides of an MMS row off the main thread and shows them in the
 * row's slide area, as ItemListAdapter does at once for the news list. Nothing is shown if the
 * area was recycled for another item meanwhile. A tap on a slide opens it, a long press saves it.
 */
public final class SlideLoadTask extends AsyncTask {
    public final ItemListAdapter adapter;
    public final MMSLinearLayout layout;
    public HistoryItem item;

    public SlideLoadTask(ItemListAdapter adapter, MMSLinearLayout layout) {
        this.adapter = adapter;
        this.layout = layout;
    }

    @Override
    public final Object doInBackground(Object[] objects) {
        item = (HistoryItem) objects[0];
        AppController controller = adapter.controller;
        // The message text: the MMS's first text part, else its body.
        if (ViewUtils.isEmpty(item.packageName)) {
            item.packageName = MmsSupport.getFirstMmsText(controller.resolver, item.number);
            if (ViewUtils.isEmpty(item.packageName)) {
                item.packageName = MmsSupport.GetBodyText(controller.resolver, item.number);
            }
            // An empty text keeps the lookups from running again on later binds.
            if (ViewUtils.isEmpty(item.packageName)) {
                item.packageName = "";
            }
        }
        return MmsSupport.GetMMSPartsArray(controller.resolver, item.number);
    }

    @Override
    public final void onPostExecute(Object object) {
        if (layout.sizeHolder != item) {
            return;
        }
        AppController controller = adapter.controller;
        Context context = adapter.context;
        ArrayList<MMSPart> slides = (ArrayList<MMSPart>) object;
        layout.removeAllViews();
        String displayText = item.packageName;
        ViewUtils.setTextViewContent(item.itemView, R.id.itemBigText, displayText, false, 51, 8, -1.0f,
                ViewUtils.replaceEmoticons(context, displayText, AppController.getTextColor(item.itemView, R.id.itemBigText)));
        // List type 0 is the item list; its first folder shows one line when small text is on.
        int maxLines = (AppSettings.smallTextEnabled && controller.mode == 0 && adapter.folderIndex == 0) ? 1 : 255;
        ViewUtils.setTextViewMaxLines(item.itemView, R.id.itemBigText, maxLines);
        if (slides == null || slides.size() == 0) {
            layout.setVisibility(View.GONE);
            return;
        }
        for (MMSPart attachment : slides) {
            // Only image slides (kind 1) get a view.
            if (attachment.type != 1) {
                continue;
            }
            ImageView slideImageView = new ImageView(context);
            slideImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // List types 0 and 1 (item and simple lists) get side margins.
            int margin = ViewUtils.dpToPx(controller.appContext, (controller.mode == 0 || controller.mode == 1) ? 16 : 0);
            ViewUtils.setViewMargins(context, slideImageView, margin, 4, margin, 4);
            slideImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            slideImageView.setAdjustViewBounds(true);
            slideImageView.setImageBitmap(attachment.image);
            slideImageView.setTag(attachment.partId);
            slideImageView.setOnClickListener(new ClickHandler(this, 3));
            slideImageView.setOnLongClickListener(new LongClickHandler(this, 2));
            layout.addView(slideImageView);
        }
        layout.setVisibility(View.VISIBLE);
    }
}
