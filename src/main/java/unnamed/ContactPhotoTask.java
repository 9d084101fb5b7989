/*
 * Fills one contact-picker row off the UI thread, then binds the results on it. In the background
 * it enriches the NotifyItem with group names, a last-contact label, extras and a resolved name.
 * It then produces a bitmap, either the contact photo, a drawable for special entries or an app
 * icon, or else a generated letter avatar. onPostExecute writes the label, title styling and
 * highlight, the summary, the group and the photo into the ItemViewHolder. Both phases do nothing
 * when the holder was collected, the row's letterText tag no longer matches tagId, or the host
 * scale differs from the one captured at construction.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.meltara.smartnotify.CallRecord;
import com.meltara.smartnotify.ContactPickerAdapter;
import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SquareImageView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class ContactPhotoTask extends AsyncTask {

    public final WeakReference viewRef;
    public final Integer tagId;
    public final ContactPickerAdapter adapter;
    public final boolean showDetails;
    public NotifyItem item;
    public final float stamp;

    public ContactPhotoTask(ContactPickerAdapter adapter, ItemViewHolder itemViewHolder, boolean showDetails) {
        this.adapter = adapter;
        // A weak reference, so a pending task does not keep a recycled or destroyed row alive.
        viewRef = new WeakReference(itemViewHolder);
        // tagId and stamp are a snapshot of the row's tag and the host scale. Both phases compare
        // against them to detect that the row went stale.
        this.tagId = (Integer)itemViewHolder.letterText.getTag();
        this.showDetails = showDetails;
        this.stamp = adapter.pickerHost.scale;
    }

    @Override
    public final Object doInBackground(Object[] objects) {
        Bitmap bitmap = null;
        // The params are cast to NotifyItem[], so execute must be given a real NotifyItem array.
        // Only element 0 is used.
        NotifyItem[] items = (NotifyItem[])objects;
        item = items[0];
        WeakReference reference = viewRef;
        Object ref = reference.get();
        if (ref != null) {
            View view = ((ItemViewHolder)viewRef.get()).letterText;
            // the row may have been recycled for another item meanwhile
            if (view != null && view.getTag() == this.tagId) {
                ContactPickerAdapter adapter = this.adapter;
                AppController host = adapter.pickerHost;
                BaseActivity context = adapter.context;
                float mStamp = host.scale;
                // When the scale changed after construction, all loading is skipped and null is
                // returned.
                if (this.stamp == mStamp) {
                    int group = 0;
                    try {
                        // Lowest thread priority lets bulk row loading yield to other work. A
                        // failure to set it is ignored.
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                    } catch (Exception e) {
                    }
                    // Group names are loaded for slot 0 items, or for every item in compact mode.
                    if (item.slot == 0 || adapter.compact) {
                        items[0].groupKey = AppSettings.getGroupNames(context, item.colorValue, false);
                    }
                    // The lookup runs only while no label is cached and retries is non-negative.
                    // The fallback order is last call, then last received SMS, then last sent SMS.
                    // An empty label marks that nothing was found, so later tasks skip the lookup.
                    if (item.label == null && item.retries >= 0 && (item.slot == 0 || adapter.compact)) {
                        CallRecord record = AppSettings.findLastCall(context, item.key, false, false);
                        BaseActivity activity;
                        if (record != null) {
                            activity = adapter.context;
                            String string = ViewUtils.formatTimestamp(activity, record.date, 13, 1, null);
                            // The label is the lastcontact text with the formatted time inserted,
                            // followed by the formatted call duration. The color comes from the
                            // call's type and duration.
                            items[0].label = String.format(ViewUtils.getStringSafe(context, R.string.lastcontact), string).concat(AppSettings.formatDuration(context, (int)record.duration));
                            items[0].priority = adapter.pickerHost.getItemColor(null, 1, record.type, record.duration, -1);
                        }
                        else {
                            CallRecord record2 = AppSettings.findLastSms(adapter.context, item.key, false);
                            if (record2 != null) {
                                String string2 = ViewUtils.formatTimestamp(adapter.context, record2.date, 13, 1, null);
                                items[0].label = ViewUtils.getStringSafe(context, R.string.receivedsms) + " " + string2;
                                items[0].priority = adapter.pickerHost.getItemColor(null, 1, 1, 0, -1);
                            }
                            else {
                                CallRecord record3 = AppSettings.findLastSms(adapter.context, item.key, true);
                                if (record3 != null) {
                                    String string3 = ViewUtils.formatTimestamp(adapter.context, record3.date, 13, 1, null);
                                    items[0].label = ViewUtils.getStringSafe(context, R.string.sentsms) + " " + string3;
                                    items[0].priority = adapter.pickerHost.getItemColor(null, 1, 1, 0, -1);
                                }
                                else {
                                    item.label = "";
                                }
                            }
                        }
                    }
                    // read makes this enrichment run once per item. silent separately makes name
                    // resolution run once.
                    if (!item.read) {
                        item.contact = AppSettings.accessExtras(item.key, null, 1, 0);
                        if (item.contact != null) {
                            item.pinned = true;
                            // A contact state of -1 leaves the item's existing state unchanged.
                            if (item.contact.state != -1) {
                                item.state = item.contact.state;
                            }
                        }
                        if (!item.silent) {
                            item.title = AppSettings.resolveName(context, item.colorValue, item.title, AppSettings.nameFormat);
                            item.silent = true;
                        }
                        item.read = true;
                    }
                    // Without showDetails no bitmap is built. onPostExecute then updates the text
                    // but skips the photo block.
                    if (!showDetails) {
                        return null;
                    }
                    else {
                        bitmap = adapter.pickerHost.getContactPhoto(items[0].colorValue, false, false, false, group, false);
                        if (bitmap == null) {
                            // The fallback tile color is chosen in this order. First the contact's
                            // own color, when flag 0x1000000 is set and the color is non-zero.
                            // Next a palette entry for positive colorValue. Otherwise a fixed
                            // color.
                            int color_tile = 0;
                            boolean bfutura = false;
                            if (item.contact != null) {
                                if ((item.contact.flags & 0x1000000L) != 0)
                                    bfutura = true;
                                if (bfutura && item.contact.color != 0) {
                                    color_tile = item.contact.color;
                                }
                            }
                            if (color_tile == 0) {
                                if (item.colorValue > 0) {
                                    host.loadTileColors(2, 0);
                                    // For example, colorValue 27 selects tileColors[7].
                                    // loadTileColors(2, 0) runs before the palette is read.
                                    int color_idx = item.colorValue % 10;
                                    if (color_idx >= 11)
                                        color_idx = 0;
                                    color_tile = host.resolveColor(AppController.tileColors[color_idx]);
                                }
                                else {
                                    color_tile = -6250336;
                                }
                            }
                            String label = item.title;
                            // A negative colorValue marks a special entry, and retries picks its
                            // letter and drawable. -3 gives G with a drawable that depends on
                            // darkTheme. -4 gives the SMS icon, -2 the contact icon and -1 + with
                            // the add icon. Any other value gives ? with no drawable.
                            if (item.colorValue < 0) {
                                group = 0;
                                switch (item.retries) {
                                    case -3:
                                        label = "G";
                                        if (host.darkTheme)
                                            group = R.drawable.googledark;
                                        else
                                            group = R.drawable.google;
                                        break;
                                    case -4:
                                        label = "?";
                                        group = R.drawable.smsicon;
                                        break;
                                    case -2:
                                        label = "?";
                                        group = R.drawable.contact;
                                        break;
                                    case -1:
                                        label = "+";
                                        group = R.drawable.contact_add_small;
                                        break;
                                    default:
                                        label = "?";
                                        break;
                                }
                                if (group > 0)
                                    bitmap = BitmapFactory.decodeResource(context.getResources(), group);
                            }
                            // Outside compact mode, slot 1 uses the email drawable. Other slots
                            // use the category's app icon when category is set, replacing any
                            // bitmap chosen above.
                            if (!adapter.compact) {
                                if (item.slot != 1) {
                                    if (item.category != null) {
                                        bitmap = ViewUtils.drawableToBitmap(ViewUtils.getAppIcon(context, item.category));
                                    }
                                }
                                else {
                                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.email);
                                }
                            }
                            // When there is still no bitmap, colorValue -1 gets the host's default
                            // avatar and every other item gets a letter avatar built from the tile
                            // color and label.
                            if (bitmap == null) {
                                if (item.colorValue == -1) {
                                    return host.defaultAvatar;
                                }
                                else
                                    return ViewUtils.createLetterAvatar(color_tile, label, 0.7f, false, host.darkTheme, 0);
                            }
                        }
                    }
                }
            }
        }
        return bitmap;
    }

    @Override
    public final void onPostExecute(Object object) {
        Bitmap bitmap = (Bitmap)object;
        ContactPickerAdapter adapter = this.adapter;
        AppController host = adapter.pickerHost;
        Reference reference = viewRef;
        // The checks are repeated because the row may have been rebound to another item while
        // loading. item is the one stored by doInBackground.
        if (reference != null && reference.get() != null && item != null) {
            View view = ((ItemViewHolder)reference.get()).letterText;
            if (view != null && view.getTag() == tagId && stamp == host.scale) {
                ItemViewHolder holder = (ItemViewHolder)reference.get();
                // The sixth argument is 4, the value of View.INVISIBLE, for items with retries >=
                // 0. Otherwise it is 8, the value of View.GONE.
                ViewUtils.setTextViewContent(view, -1, item.label, true, 3, item.retries >=0  ? 4 : 8, -1.0f, null);
                ViewUtils.setTextViewColor(view, -1, item.priority);
                TextView title = holder.nameText;
                if (title != null) {
                    SpannableString spannableString2;
                    // The summary is built once and cached on the item. It is unknownLabel for a
                    // negative colorValue and packageName otherwise, plus " - " and the contact
                    // text when flag 0x800 is set and that text is non-empty.
                    if (item.summary == null) {
                        item.summary = item.colorValue < 0 ? adapter.unknownLabel : item.packageName;
                        if (item.contact != null && (item.contact.flags & 0x800L) != 0 && !ViewUtils.isEmpty(item.contact.text)) {
                            item.summary += " - " + item.contact.text;
                        }
                    }
                    TextView details = holder.companyText;
                    // Special entries, those with retries < 0, get no company text and no
                    // highlight there.
                    String result = item.retries < 0 ? null : item.summary;
                    ViewUtils.setTextViewContent(details, -1, result, true, 3, item.retries < 0 ? 8: -1, -1f, item.retries < 0 ? null : adapter.highlightMatch(item.summary));
                    int paint_flags = 0;
                    boolean style = false;
                    style = AppSettings.boldNames;
                    // The name is struck through when any bit of 0x8000030 is set on the contact,
                    // except when colorValue is -3.
                    paint_flags = (item.contact != null && (item.contact.flags & 0x8000030L) != 0 && item.colorValue != -3) ? Paint.STRIKE_THRU_TEXT_FLAG : 0;
                    int color_tile = host.textColor;
                    // A custom contact color with flag 0x1000000 also forces bold and sets the
                    // title visible, since 0 is the value of View.VISIBLE.
                    if (item.contact != null && item.contact.color != 0 && (item.contact.flags & 0x1000000L) != 0 && item.retries >= 0) {
                        ViewUtils.setViewVisibility(title, -1, 0);
                        color_tile = item.contact.color;
                        style = style | true;
                    }
                    // lastStyle, nameColor and lastPaintFlags hold what was last applied to this
                    // holder, so unchanged values are not set again on each bind.
                    if (holder.lastStyle != (style ? 1 : 0)) {
                        ViewUtils.setTextStyle(title, -1, style ? 1 : 0);
                        holder.lastStyle = style ? 1 : 0;
                    }
                    if (holder.nameColor != color_tile) {
                        ViewUtils.setTextViewColor(title, -1, color_tile);
                        holder.nameColor = color_tile;
                    }
                    if (holder.lastPaintFlags != paint_flags) {
                        ViewUtils.setStrikeThrough(title, -1, paint_flags);
                        holder.lastPaintFlags = paint_flags;
                    }
                    // The prefix highlight needs more than one section, a non-empty letterPrefix
                    // and a ticker whose upper-cased form starts with that prefix.
                    if (adapter.letterPrefix != null && adapter.sectionPositions != null && adapter.sectionPositions.size() > 1 && adapter.letterPrefix.length() > 0 && item.ticker != null && item.ticker.toUpperCase().startsWith(adapter.letterPrefix)) {
                        int begin = 0;
                        // The span starts where the ticker occurs in subText. For example, subText
                        // "Ann Lee" with ticker "LEE" and prefix "L" gives begin 4 and a span from
                        // 4 to 5 on the title.
                        if (item.subText != null && !item.subText.startsWith(adapter.letterPrefix)) {
                            begin = item.subText.toUpperCase().indexOf(item.ticker.toUpperCase());
                        }
                        if (item.title == null)
                            item.title = ViewUtils.getStringSafe(adapter.context, R.string.unknownumber);
                        spannableString2 = new SpannableString(item.title);
                        // setSpan throws for out-of-range bounds, for example begin -1 when the
                        // ticker is not found. The exception is swallowed and the title is shown
                        // without a highlight.
                        try {
                            int did = begin + adapter.letterPrefix.length();
                            BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(adapter.highlightColor);
                            spannableString2.setSpan(backgroundColorSpan, begin, did, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        catch (Exception ex) {
                        }
                        ViewUtils.setTextViewContent(title, -1, item.title, true, 3, -1, -1.0f, spannableString2);
                    }
                    else {
                        ViewUtils.setTextViewContent(title, -1, item.title, true, 3, -1, -1.0f, item.retries >= 0 ? adapter.highlightMatch(item.title) : null);
                    }
                    if (showDetails) {
                        if (holder.groupView != null) {
                            ViewUtils.setTextViewContent(holder.groupView, -1, item.groupKey, true, 5, 8, -1f, null);
                        }

                        SquareImageView imageView = holder.photo;
                        if (imageView != null) {
                            // A null result hides the photo with INVISIBLE, so the row keeps its
                            // layout space. The image tag records which colorValue the shown
                            // bitmap belongs to.
                            if (object != null) {
                                imageView.setVisibility(View.VISIBLE);
                                imageView.setTag(item.colorValue);
                                imageView.setImageBitmap(bitmap);
                            } else {
                                imageView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            }
        }
    }
}
