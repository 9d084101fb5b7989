/*
 * Binds NotifyItem rows for the SMS page. Each row shows a name, a number with its type label,
 * action buttons and a letter avatar. Rows are inflated once and cached in SmsItemHolder. On each
 * bind the buttons are tagged with the row position, so one shared ClickHandler can tell which row
 * was hit. The avatar is redrawn only when the item bound to a holder changes, and then an
 * IconLoadTask is started for it.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SmartNotifySMS;

import java.util.ArrayList;
import java.util.List;

import app.util.NPFog;

/**
 * Adapter for SMS contact list items.
 * Shows the contact avatar, name, number and action buttons.
 */
public final class SmsContactAdapter extends BaseAdapter {

    /**
     * A ClickHandler of kind 6 serves every button of every row. It relies on the Integer position
     * tags set in getView.
     */
    public final ClickHandler clickListener = new ClickHandler(this, 6);
    public final AppController settings;
    public final List contacts;
    public final SmartNotifySMS activity;
    public final Bitmap placeholderBitmap;

    /**
     * Primary constructor.
     *
     * @param activity The main activity hosting the SMS page.
     * @param appController Centralized utility/manager class.
     * @param contacts The list of contacts to be displayed.
     */
    public SmsContactAdapter(SmartNotifySMS activity, AppController appController, ArrayList contacts) {
        this.settings = appController;
        this.contacts = contacts;
        this.activity = activity;
        Resources resources = activity.getResources();
        int defaultColorPalette = appController.getColorSetting(0, 0);
        int resId = AppController.colorResources[defaultColorPalette];
        resources.getColor(resId);
        // A "?" avatar in the accent colour, drawn once and reused for every row with a negative
        // id.
        this.placeholderBitmap = ViewUtils.createLetterAvatar(appController.accentColor, "?", 1.0f, true, appController.darkTheme, 0);
        appController.applyTheme(true, false);
    }

    @Override
    public int getCount() {
        List list = this.contacts;
        // A null list is treated as empty.
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        List list = this.contacts;
        // Out-of-range positions, or a null list, give the boxed Integer 0 instead of a contact.
        return list != null && position < list.size() ? this.contacts.get(position) : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Handles view re-use using the ViewHolder pattern to optimize UI performance.
     * Configures the avatar and binds click actions.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = activity;
        final AppController settings = this.settings;
        SmsItemHolder holder;
        View view;

        if (convertView == null) {
            view = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.item_contact_sms, null);

            settings.scaleView(view, R.id.itemImage, settings.getImageSize(), 5.0f, settings.getAvatarSize(), true, 0);

            holder = new SmsItemHolder();
            holder.thumbnail = view.findViewById(NPFog.d(R.id.setnotificationsaccess));
            // -2 marks a holder with nothing bound yet, so the first bind redraws the avatar for
            // any id except -2.
            holder.boundId = -2L;

            holder.callButton = view.findViewById(R.id.itemcall);
            holder.threadsButton = view.findViewById(NPFog.d(R.id.threads));
            int unlockId = NPFog.d(R.id.unlock);
            holder.unlockButton = view.findViewById(unlockId);
            holder.selectionView = view.findViewById(NPFog.d(R.id.swapselection));

            View callButton = holder.callButton;
            ClickHandler dispatcher = this.clickListener;
            // The layout may lack a call button, so it is null-checked here and when tagging. The
            // other buttons are assumed present.
            if (callButton != null) {
                callButton.setOnClickListener(dispatcher);
            }

            holder.threadsButton.setOnClickListener(dispatcher);
            holder.unlockButton.setOnClickListener(dispatcher);
            holder.selectionView.setOnClickListener(dispatcher);

            // Visibility 8 is View.GONE. It hides the unlock button and the second line when extra
            // SMS actions are off, and only at inflate time.
            if (!AppSettings.showExtraSmsActions) {
                int line2Id = R.id.line2;
                int[] newVisibility = new int[]{unlockId, line2Id};
                ViewUtils.setViewsVisibility(view, newVisibility, 8);
            }
            view.setTag(holder);
        } else {
            holder = (SmsItemHolder) convertView.getTag();
            view = convertView;
        }

        // Bind dynamic data from the contact item to the views
        NotifyItem item = (NotifyItem) this.contacts.get(position);

        // Always show the call button
        ViewUtils.setViewsVisibility(view, new int[]{R.id.itemcall}, 0);

        String numberText = item.packageName;
        String typeLabel = ViewUtils.getPrefixLabel(item.iconRes, 0, context, item.sender, false) + ": ";

        // A negative colorValue marks an unknown sender. The type label becomes the unknown-number
        // text and the number is blanked.
        if (item.colorValue < 0) {
            typeLabel = ViewUtils.getStringSafe(context, R.string.unknownumber);
            numberText = "";
        }

        ViewUtils.setTextViewContent(view, R.id.itemName, item.title, true, 3, -1, settings.getTextColor(5), null);
        ViewUtils.setTextViewContent(view, R.id.itemNumberType, typeLabel, true, 3, -1, settings.getTextColor(3), null);
        ViewUtils.setTextViewContent(view, R.id.itemNumber, numberText, true, 3, -1, settings.getTextColor(3), null);

        // Name color: the item's own color when flagged, else the default
        int unreadCount = ((item.timeMillis & 0x1000000L) == 0L || 1 == 0) ? 0 : item.count;
        // When the flag bit 0x1000000 of timeMillis is set, item.count is used as the name colour.
        // If the bit is clear, or the count is 0, the theme's textColor is used.
        if (unreadCount == 0) unreadCount = settings.textColor;
        AppController.setTextColorById(view, R.id.itemName, unreadCount);

        // Set state-dependent icons for actions
        ViewUtils.updateSimIcon(null, holder.unlockButton, item.state, true, settings.darkTheme);

        // Sync click callbacks via View tags
        View callBtn = holder.callButton;
        // Tags are rewritten on every bind because recycled buttons may still carry an old
        // position.
        Integer posTag = Integer.valueOf(position);
        if (callBtn != null) {
            callBtn.setTag(posTag);
        }

        holder.threadsButton.setTag(posTag);
        holder.unlockButton.setTag(posTag);
        holder.selectionView.setTag(posTag);

        // Load the avatar asynchronously when the bound item changed
        ImageView thumbnail = holder.thumbnail;
        if (thumbnail != null) {
            long boundIdLong = holder.boundId;
            int itemId = item.colorValue;
            // An id of -1 always rebinds. Any other id is redrawn only when it differs from the
            // one already in the holder.
            boolean needsBind = boundIdLong != itemId || itemId == -1;
            if (needsBind) {
                if (itemId < 0) {
                    thumbnail.setImageBitmap(this.placeholderBitmap);
                } else {
                    // With the flag bit set, item.count is taken as the background colour.
                    // Otherwise the colour comes from the tile table.
                    int bgId = ((item.timeMillis & 0x1000000L) == 0L || 1 == 0) ? itemId : item.count;
                    if (((item.timeMillis & 0x1000000L) == 0L || 1 == 0)) {
                        // The tile index is the id's last digit. For example, id 23 uses
                        // tileColors[3].
                        int themeId = itemId % 10;
                        if (themeId >= 11) {
                            themeId = 0;
                        }
                        bgId = settings.resolveColor(AppController.tileColors[themeId]);
                    }
                    String titleStr = item.title;
                    Bitmap avatar = ViewUtils.createLetterAvatar(bgId, titleStr, 128.0f, true,
                            settings.darkTheme, 0);
                    holder.thumbnail.setImageBitmap(avatar);
                }
                holder.boundId = item.colorValue;
                // The thumbnail tag and boundId carry the bound id, and the task is handed this
                // same thumbnail and item.
                holder.thumbnail.setTag(Integer.valueOf(item.colorValue));
                new IconLoadTask(this, holder.thumbnail).execute(new NotifyItem[]{item});
            }
        }

        return view;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not stable across data changes.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows themselves take no clicks. All interaction goes through the tagged buttons.
        return false;
    }

}
