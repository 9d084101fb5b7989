/*
 * Supplies the rows for one section of a shared AppController, reading the items from
 * controller.sections[folderIndex].items in stored or reversed order. getView builds a row, or
 * reuses one, in three steps. It inflates a layout picked by controller.mode (0 item, 1 simple, 2
 * detail, 3 news) and hands binding to the controller. It then works out the date header,
 * separator line and frame border from the priorities of the neighbouring rows. Last, it starts or
 * runs the loading of the contact image and MMS slides. Each inflated row keeps an ItemViewHolder
 * in its tag, and the holder's cached slot, call type, error code and text scale decide which work
 * is redone when the row is reused. The adapter also writes shared state: folder.maxPosition, item
 * flags and fields, and controller.defaultAvatar.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.meltara.smartnotify.ItemFrameLayout;
import com.meltara.smartnotify.MMSLinearLayout;
import com.meltara.smartnotify.MMSPart;
import com.meltara.smartnotify.MmsSupport;
import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SquareImageView;

import java.util.ArrayList;

import app.util.NPFog;

/**
 * Acts as its own wrapped adapter, so code that unwraps a WrapperListAdapter gets this same
 * instance back.
 */
public final class ItemListAdapter extends BaseAdapter implements WrapperListAdapter {

    /**
     * These constants are compared with controller.mode, which picks layouts and behaviour; they
     * are not the values getItemViewType returns.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SIMPLE = 1;
    private static final int TYPE_DETAIL = 2;
    private static final int TYPE_NEWS = 3;

    public final AppController controller;
    public final int folderIndex;
    public final Context context;
    /**
     * When true, position 0 maps to the last stored item; getView fetches its neighbours through
     * getItem, so the header and border checks follow the same reversed order.
     */
    public boolean reversed;

    /**
     * Each new adapter replaces the controller's shared defaultAvatar with a letter avatar showing
     * "?" in the controller's icon color and theme.
     */
    public ItemListAdapter(Context context, int folderIndex, AppController controller) {
        this.controller = controller;
        this.folderIndex = folderIndex;
        this.context = context;

        // Setup placeholder avatar
        controller.defaultAvatar = ViewUtils.createLetterAvatar(
            controller.iconColor,
            "?",
            1.0f,
            true,
            controller.darkTheme,
            0
        );
    }

    @Override
    public int getCount() {
        ArrayList<HistoryItem> items = controller.sections[folderIndex].items;
        // A section whose items list is null counts as having no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public Object getItem(int position) {
        // Example: with 5 items and reversed set, position 0 reads index 4 and position 4 reads
        // index 0; without reversal, position 5 gives index 5 and the method returns null.
        int actualPosition = reversed
            ? controller.sections[folderIndex].items.size() - position - 1
            : position;

        if (actualPosition >= controller.sections[folderIndex].items.size()) {
            return null;
        }
        return controller.sections[folderIndex].items.get(actualPosition);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, which fits hasStableIds returning false: the id of an item
        // changes whenever rows shift.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports itself as disabled, so ListView does not treat rows as clickable;
        // clicks are wired onto child views such as the slide images.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row of a section shares one view type, the section's kind; ListView needs it to
        // stay within the 10 types that getViewTypeCount declares, which means 0 through 9.
        return controller.sections[folderIndex].kind;
    }

    @Override
    public int getViewTypeCount() {
        return 10;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // These controller objects are read once and shared by all the binding steps below.
        final ContactSection[] folders = controller.sections;
        final LayoutInflater inflater = controller.inflater;
        final ContentResolver resolver = controller.resolver;
        final Context appContext = controller.appContext;
        final int folderIdx = this.folderIndex;
        final ContactSection folder = folders[folderIdx];

        // Early return: if folder not ready, return empty view
        if (folder.loading) {
            // While a folder is loading, every row gets its own empty view.
            return inflater.inflate(NPFog.d(2131296696), null);
        }

        // Track max position
        if (position > folder.maxPosition) {
            // maxPosition only ever grows, recording the highest row position requested for this
            // section.
            folder.maxPosition = position;
        }

        // Guard: position beyond item count
        if (position >= folder.items.size()) {
            // A position beyond the current item count returns the recycled view unchanged,
            // without binding it.
            return convertView;
        }

        View view = convertView;
        ItemViewHolder holder;
        // getItem applies the reversed mapping, so this can differ from items.get(position).
        final HistoryItem item = (HistoryItem) getItem(position);

        if (item == null) {
            return inflater.inflate(NPFog.d(2131296696), null);
        }

        final Context itemContext = context;

        // --- Create new view if needed ---
        if (view == null || !(view.getTag() instanceof ItemViewHolder)) {
            // A new row is built when there is nothing to recycle or when the recycled view's tag
            // is not an ItemViewHolder.
            holder = new ItemViewHolder();
            int listType = controller.mode;

            // Determine layout based on list type
            int layoutResId = (listType != TYPE_DETAIL)
                ? ((listType != TYPE_NEWS)
                    ? R.layout.item_list
                    : R.layout.item_list_newsms)
                : R.layout.item_list_detail;

            // Override layout for pending folders
            if (folderIdx == 2 && controller.sections[folderIdx].kind == 4) {
                // The pending layout wins over the mode choice whenever folder index 2 holds a
                // section of kind 4.
                layoutResId = R.layout.item_list_pending;
            }

            view = inflater.inflate(layoutResId, null);

            // Setup itemFrame background
            View frameView = view.findViewById(R.id.itemFrame);
            if (frameView != null) {
                // The frame background takes its colors from the listcolors string and the theme,
                // with a 1 dp stroke and a corner radius of 28 strokes. For example, a stroke of 3
                // px gives a radius of 84 px. The drawable is stored in the frame's tag so that
                // the border code further down can find it and change its borderType.
                ContactAvatarDrawable avatarDrawable = new ContactAvatarDrawable();
                String letters = ViewUtils.getStringSafe(appContext, R.string.listcolors);
                avatarDrawable.setColors(letters, controller.darkTheme);
                avatarDrawable.borderType = -1;
                avatarDrawable.strokeWidth = ViewUtils.dpToPx(itemContext, 1);
                avatarDrawable.cornerRadius = 28 * avatarDrawable.strokeWidth;
                frameView.setBackground(avatarDrawable);
                frameView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                frameView.setTag(avatarDrawable);
            }

            holder.contactImage = (SquareImageView) view.findViewById(
                controller.mode == TYPE_NEWS ? R.id.itemContactImage : NPFog.d(R.id.setnotificationsaccess)
            );
            bindViews(holder, view);
            // contactImage is used here without a null check, so each layout must contain the
            // image view chosen for its mode.
            holder.contactImage.setCircle(AppSettings.roundAvatars);

            if (controller.mode == TYPE_DETAIL) {
                holder.contactImage.setSquare(false);
            }

            // These sentinels make the first image check see a change unless the item carries the
            // same values, so a new row normally starts a load.
            holder.contactId = -2L;
            holder.cachedCallType = -2;
            holder.cachedErrorCode = -1;

            view.setTag(holder);

            // Hide time layout for new view
            View timeLayout = (LinearLayout) view.findViewById(NPFog.d(R.id.time));
            // The time view is hidden only when a row is created; a recycled row keeps whatever
            // visibility it was given later.
            if (timeLayout != null) {
                timeLayout.setVisibility(View.GONE);
            }

            // Add date layout if not compact list
            if (controller.mode != TYPE_SIMPLE) {
                // Mode 0 adds item_date, mode 2 item_date_detail and mode 3 its own header layout;
                // mode 1 gets no header. The header goes in at index 0 so it sits above the row
                // content, and the cast requires the row's root to be a LinearLayout.
                int dateLayoutId = (controller.mode != TYPE_ITEM)
                    ? R.layout.item_date_detail
                    : R.layout.item_date;
                if (controller.mode == TYPE_NEWS) {
                    dateLayoutId = NPFog.d(2131296643);
                }
                View dateView = inflater.inflate(dateLayoutId, null);
                LinearLayout container = (LinearLayout) view;
                container.addView(dateView, 0);
            }
        } else {
            holder = (ItemViewHolder) view.getTag();
        }

        // --- Process item based on type ---
        int itemType = item.type;
        // Visibility codes follow View: 0 is VISIBLE and 8 is GONE. Only type 20 items hide the
        // select button.
        int selectVisibility = 0;

        if (itemType == 20) {
            controller.bindItemView(item, true, folderIdx, view);
            selectVisibility = 8;
        } else if (itemType == 25) {
            controller.bindItemView(item, true, folderIdx, view);
        } else if (itemType == 1 || itemType == 28) {
            // Standard contact item
            if (!item.hasFlag(16L)) {
                item.setFlag(8192L, true);
                item.loadCallLabel();

                if (controller.mode == TYPE_DETAIL || controller.mode == TYPE_NEWS) {
                    item.extra = controller.currentItem.extra;
                } else {
                    controller.resolveContact(item, true, false);
                    controller.updateItem(item);
                }
            }
            controller.bindItemView(item, true, folderIdx, view);
        } else if (itemType == 0 || itemType == 26) {
            // Types 0 and 26 follow the same pattern, but only detail mode copies currentItem's
            // extra; news mode resolves the contact here. Any type not handled by these branches
            // is not bound by the controller.
            if (!item.hasFlag(16L)) {
                item.setFlag(8192L, true);

                if (controller.mode != TYPE_DETAIL) {
                    controller.resolveContact(item, true, false);
                    controller.updateItem(item);
                } else {
                    item.extra = controller.currentItem.extra;
                }
            }
            controller.bindItemView(item, true, folderIdx, view);
        }

        // Apply styling
        AppSettings.applyStyle(item, controller);

        // Apply text scale
        if (holder.cachedTextScale != controller.sections[controller.currentPage].textScale) {
            // Scaling reruns only when the current page's scale differs from the one cached in the
            // holder, and it reads controller.currentPage rather than this adapter's folder.
            // Example: a scale of 1.2 and a text size of 15 pass Math.round(18.0) = 18 to each
            // scaleView call. This step also resets item.simId to 0.
            float textScale = controller.sections[controller.currentPage].textScale *
                             controller.getTextSize(0);

            controller.scaleView(view, R.id.itemImage, Math.round(textScale), 4.0f,
                                controller.getAvatarSize(), false, 0);
            controller.scaleView(view, R.id.itemSmsStatus, Math.round(textScale), 1.15f,
                                14, false, 0);
            controller.scaleView(view, R.id.itemAppIcon, Math.round(textScale), 1.15f,
                                14, false, 0);
            controller.scaleView(view, R.id.call_sim, Math.round(textScale), 1.15f,
                                14, false, 0);

            item.simId = 0;
            holder.cachedTextScale = controller.sections[controller.currentPage].textScale;
        }

        // Select button visibility depends on item type
        ViewUtils.setViewVisibility(view, R.id.selectbutton, selectVisibility);

        // --- Update group header if linked to item ---
        if (item.itemView != null) {
            // Starting values: news mode hides the separator line and uses borderType 4. Other
            // modes show the line unless the next item's priority differs or this is the last row,
            // in which case they switch to borderType 2.
            int lineVisibility;
            if (controller.mode == TYPE_NEWS) {
                lineVisibility = 8;
            } else {
                lineVisibility = 0;
            }

            // Check next item for priority changes
            HistoryItem nextItem;
            int borderType;
            if (lineVisibility == 0) {
                // Example with priorities [5, 5, 3] at position 1: the next priority, 3, differs,
                // so borderType becomes 2 and the line is hidden. The previous priority, 5,
                // matches, so the date header stays hidden and borderType stays 2.
                if (position < controller.sections[folderIdx].items.size() - 1) {
                    nextItem = (HistoryItem) getItem(position + 1);
                    if (nextItem == null || nextItem.priority == item.priority) {
                        borderType = 4;
                    } else {
                        borderType = 2;
                        lineVisibility = 8;
                    }
                } else {
                    borderType = 2;
                    nextItem = null;
                    lineVisibility = 8;
                }
            } else {
                borderType = 4;
                nextItem = null;
            }
            ViewUtils.setViewVisibility(item.itemView, R.id.line, lineVisibility);

            // Check previous item for date separator
            HistoryItem prevItem;
            int dateVisibility;
            // The date header shows on the first row and wherever the previous row's priority
            // differs; in both cases borderType becomes 3, replacing 4 or 2.
            if (position > 0) {
                prevItem = (HistoryItem) getItem(position - 1);
                if (prevItem == null || prevItem.priority == item.priority) {
                    dateVisibility = 8;
                } else {
                    borderType = 3;
                    dateVisibility = 0;
                }
            } else {
                borderType = 3;
                prevItem = null;
                dateVisibility = 0;
            }

            // Update date view
            if (dateVisibility != 8) {
                String dateString;
                // Priority -1 rows get a fixed label, alwaysontoptext when listIndex is 1 and
                // pendings otherwise; any other priority shows the item's formatted timestamp.
                if (item.priority == -1) {
                    int stringId = (item.listIndex == 1)
                        ? R.string.alwaysontoptext
                        : R.string.pendings;
                    dateString = ViewUtils.getStringSafe(appContext, stringId);
                } else {
                    dateString = ViewUtils.formatTimestamp(context,
                                                          item.timestamp,
                                                          5, 2, null);
                }
                ViewUtils.setTextViewContent(item.itemView, R.id.Date,
                                            dateString, true, 5, 0, -1.0f, null);
                AppController.setTextColorById(item.itemView, R.id.Date, controller.iconColor);

                // The header text size uses this adapter's own section scale, unlike the row
                // scaling above, which reads currentPage.
                float textSize = controller.sections[folderIdx].textScale *
                                controller.getTextSize(0);
                ViewUtils.setTextViewSize(item.itemView, R.id.Date, Math.round(textSize));
            }

            ViewUtils.setViewVisibility(item.itemView, R.id.DateLayout, dateVisibility);

            // Border type of the item frame within its priority group
            if ((nextItem != null || prevItem != null)
                    && (nextItem == null || prevItem != null || nextItem.priority == item.priority)
                    && (nextItem != null || prevItem == null || prevItem.priority == item.priority)) {
                if (nextItem != null && prevItem != null
                        && prevItem.priority != item.priority && nextItem.priority != item.priority) {
                    borderType = -1;
                }
            } else {
                borderType = -1;
            }

            // Apply the border only for certain list types
            int listTypeForFrame = controller.mode;
            // News mode skips the border. The frame is found through the ContactAvatarDrawable
            // that was stored in its tag when the row was created.
            boolean applyBorder = (listTypeForFrame == TYPE_SIMPLE ||
                               listTypeForFrame == TYPE_ITEM ||
                               listTypeForFrame == TYPE_DETAIL);

            if (applyBorder) {
                View frameView = item.itemView.findViewById(NPFog.d(R.id.setmainpermissions));
                if (frameView != null && frameView.getTag() instanceof ContactAvatarDrawable) {
                    ((ContactAvatarDrawable) frameView.getTag()).borderType = borderType;
                    frameView.invalidate();

                    if (frameView instanceof ItemFrameLayout) {
                        ((ItemFrameLayout) frameView).setType(borderType);
                    }
                }
            }
        }

        // --- Manage contact image display ---
        int listTypeForImage = controller.mode;
        // Image handling is skipped in detail mode and for type 25 items.
        if ((listTypeForImage == TYPE_ITEM || listTypeForImage == TYPE_SIMPLE ||
             listTypeForImage == TYPE_NEWS) && item.type != 25) {

            if (holder.contactImage != null) {
                // In the news list the image is shown only when thumbnails are enabled
                if (listTypeForImage == TYPE_NEWS) {
                    if (controller.showThumbs) {
                        holder.contactImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.contactImage.setVisibility(View.GONE);
                    }
                }

                // A reload is needed when the holder last showed a different slot, when the slot
                // is -1, or when flag 1048576 is unset. Failing those, it is needed when flag
                // 524288 is unset, thumbnails are on, and the call type or error code changed.
                boolean needReload = holder.contactId != item.slotIndex ||
                                   item.slotIndex == -1 ||
                                   !item.hasFlag(1048576L);

                if (!needReload) {
                    boolean callTypeMatch = !item.hasFlag(524288L) &&
                                          (holder.cachedCallType != item.callType ||
                                           holder.cachedErrorCode != item.errorCode) &&
                                          controller.showThumbs;
                    needReload = callTypeMatch;
                }

                if (needReload) {
                    // The old bitmap is cleared only on a slot change, so the same contact keeps
                    // its current picture until the task delivers a new one. The cache fields are
                    // updated before the task starts, so the next bind sees them as current.
                    if (holder.contactId != item.slotIndex) {
                        holder.contactImage.setImageBitmap(null);
                    }
                    holder.contactImage.setTag(position);
                    holder.contactId = item.slotIndex;
                    holder.cachedCallType = item.callType;
                    holder.cachedErrorCode = item.errorCode;

                    new ImageLoadTask(this, holder.contactImage).execute(new HistoryItem[]{item});
                }
            }
        }

        // --- Handle MMS slides ---
        MMSLinearLayout slideLayout = (MMSLinearLayout) view.findViewById(NPFog.d(R.id.slide));
        // Only type 26 items use the slide layout; other items hide it and tag it -1.
        if (slideLayout != null) {
            if (item.type != 26) {
                slideLayout.setVisibility(View.GONE);
                slideLayout.setTag(-1);
            } else {
                slideLayout.setTag(position);

                // Reset if different item
                if (slideLayout.sizeHolder != item) {
                    slideLayout.setVisibility(View.INVISIBLE);
                } else {
                    slideLayout.setVisibility(View.VISIBLE);
                }
                slideLayout.sizeHolder = item;

                // News mode reads the text and the parts synchronously from the ContentResolver
                // inside getView; every other mode hands the item to SlideLoadTask.
                if (controller.mode == TYPE_NEWS) {
                    // The message text (first text part, else the body) of the MMS whose id is the item's number
                    if (ViewUtils.isEmpty(item.packageName)) {
                        item.packageName = MmsSupport.getFirstMmsText(resolver, item.number);
                        if (ViewUtils.isEmpty(item.packageName)) {
                            item.packageName = MmsSupport.GetBodyText(resolver, item.number);
                        }
                        if (ViewUtils.isEmpty(item.packageName)) {
                            item.packageName = "";
                        }
                    }

                    ArrayList<MMSPart> slides = MmsSupport.GetMMSPartsArray(resolver, item.number);
                    // Old slide views are removed before adding so that rebinding a recycled row
                    // does not pile up duplicate images.
                    slideLayout.removeAllViews();

                    // Set text
                    String displayText = item.packageName;
                    ViewUtils.setTextViewContent(item.itemView, R.id.itemBigText,
                                                displayText, false, 51, 8, -1.0f,
                                                ViewUtils.replaceEmoticons(itemContext,
                                                                          displayText,
                                                                          AppController.getTextColor(
                                                                              item.itemView,
                                                                              R.id.itemBigText
                                                                          )));

                    // Set max lines
                    int maxLines = (AppSettings.smallTextEnabled &&
                                  controller.mode == TYPE_ITEM &&
                                  folderIndex == 0) ? 1 : 255;
                    ViewUtils.setTextViewMaxLines(item.itemView, R.id.itemBigText, maxLines);

                    // Add attachments
                    if (slides.size() > 0) {
                        for (MMSPart attachment : slides) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            );

                            // Only parts of type 1 become ImageViews; other parts are skipped.
                            if (attachment.type == 1) { // Image slide
                                ImageView slideImageView = new ImageView(itemContext);
                                slideImageView.setLayoutParams(params);

                                int margin = ViewUtils.dpToPx(appContext,
                                                             (controller.mode == TYPE_ITEM ||
                                                              controller.mode == TYPE_SIMPLE) ? 16 : 0);
                                ViewUtils.setViewMargins(context, slideImageView, margin,
                                                        4, margin, 4);
                                slideImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                slideImageView.setAdjustViewBounds(true);
                                slideImageView.setImageBitmap(attachment.image);
                                slideImageView.setTag(attachment.partId);

                                slideImageView.setOnClickListener(new ClickHandler(this, 2));
                                slideImageView.setOnLongClickListener(new LongClickHandler(this, 1));
                                slideLayout.addView(slideImageView);
                            }
                        }
                        // The layout becomes visible whenever the part list is non-empty, even if
                        // none of the parts were images.
                        slideLayout.setVisibility(View.VISIBLE);
                    } else {
                        slideLayout.setVisibility(View.GONE);
                    }
                } else {
                    // Load slides in background
                    new SlideLoadTask(this, slideLayout).execute(new HistoryItem[]{item});
                }
            }
        }

        return view;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        // There is no inner adapter, so the adapter returns itself.
        return this;
    }

    // Binds the holder's views from an item layout
    public static void bindViews(ItemViewHolder holder, View view) {
        holder.shareButton = (TextView) view.findViewById(NPFog.d(R.id.sharebutton));
        holder.slideRight = (TextView) view.findViewById(NPFog.d(R.id.slideRight));
        holder.setDefaultButton = (TextView) view.findViewById(NPFog.d(R.id.setasdefaultsmsapp));
        holder.starredContacts = view.findViewById(NPFog.d(R.id.starredcontacts));

        holder.popupItem = (RelativeLayout) view.findViewById(NPFog.d(R.id.showpopupitem));

        holder.textArea = (LinearLayout) view.findViewById(NPFog.d(R.id.textarea));
        holder.slideLayout = (MMSLinearLayout) view.findViewById(NPFog.d(R.id.slide));
        holder.selectApps = (TextView) view.findViewById(NPFog.d(R.id.selectapps));
        holder.selectButton = (TextView) view.findViewById(NPFog.d(R.id.selectbutton));
        holder.selectionArea = (TextView) view.findViewById(NPFog.d(R.id.selectionarea));
        holder.swapButton = (TextView) view.findViewById(NPFog.d(R.id.swapButton));
        holder.stateView = (TextView) view.findViewById(NPFog.d(R.id.state));

        view.findViewById(NPFog.d(R.id.tag_screen_reader_focusable));
    }
}
