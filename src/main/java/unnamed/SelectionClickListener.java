/*
 * Dispatches by view id on the controller's current page; every branch first reads
 * controller.sections[currentPage]. Leaving selection mode calls applySelection with (true,
 * false). Swap and mark all both call it with (false, true), but only while selection mode is on.
 * The search button flips the page's filterActive flag, and turning it off also clears the shared
 * searchFilter and refreshes that page.
 */
package unnamed;

import android.view.View;
import android.widget.Toast;

import com.meltara.smartnotify.R;

/**
 * Buttons of the selection bar on top of a main screen page (the current page): select starts
 * selection mode or, in it, applies the selection and leaves it; swap and mark all change which
 * items are selected; discard asks to delete the selected items; search shows or hides the search
 * field.
 */
public final class SelectionClickListener implements View.OnClickListener {
    public final AppController controller;

    public SelectionClickListener(AppController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(View v) {
        AppController controller = this.controller;
        int index = controller.currentPage;
        ContactSection page = controller.sections[index];
        int id = v.getId();
        if (id == R.id.selectbutton) {
            if (page.selectionMode) {
                page.selectionMode = false;
                controller.applySelection(index, true, false);
            } else {
                page.selectionMode = true;
                Utils.showToast(controller.context, R.string.selectitemstodelete, controller.context, Toast.LENGTH_SHORT);
            }
            // Runs both when entering and when leaving selection mode.
            controller.refreshSelection();
        } else if (id == R.id.swapButton || id == R.id.markAll) {
            if (page.selectionMode) {
                // Swap and mark all make the same call, and outside selection mode they do
                // nothing.
                controller.applySelection(index, false, true);
            }
        } else if (id == R.id.discardbutton) {
            // Only shows the question; no items are deleted in this listener.
            controller.showMessage(R.string.deleteselected);
        } else if (id == R.id.searchbutton) {
            page.filterActive = !page.filterActive;
            // The container may not exist yet; the flag changes anyway, and the field's visibility
            // follows the next time it is set.
            if (page.container != null) {
                ViewUtils.setViewVisibility(page.container, R.id.searchtext, page.filterActive ? View.VISIBLE : View.GONE);
            }
            // Hiding the field drops the search.
            if (!page.filterActive) {
                controller.searchFilter = null;
                controller.refreshPage(index, true);
            }
        }
    }
}
