/*
 * Adapter for a row of contact tiles whose item count comes from selection.numbers. In full mode
 * each number indexes host.sections[1].items. In compact mode each number and its matching label
 * are wrapped in a fresh HistoryItem. getView inflates item_contact_recent for each view that is
 * not recycled and keeps its child views in an ItemHolder tag. It then hands the thumbnail to a
 * PagerContext. In full mode it also sets the star, dot and type icons and the name text. Clicks
 * reach the shared listeners with the row index as the tag of the clickable child.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SquareImageView;

import app.util.NPFog;

public final class ContactsAdapter extends BaseAdapter
{
    public Context context;
    public int iconSize;
    public boolean compact;
    public String listTitle;
    public int textSize;
    public int itemsPerRow;

    public AppController host;
    public LongClickHandler longClickListener;
    public ClickHandler clickListener;
    public Animation itemAnimation;
    public LayoutInflater inflater;
    /**
     * In full mode, numbers holds indices into host.sections[1].items. In compact mode they are
     * slot indices and labels holds the matching recipients.
     */
    public ArrayPair selection;

    @Override
    public final int getCount()
    {
        // No selection, or a selection without numbers, gives an empty list.
        if (selection != null)
        {
            if (selection.numbers != null)
                return selection.numbers.length;
        }

        return 0;
    }

    @Override
    public final Object getItem(int index)
    {
        AppController host = this.host;

        if (host.sections != null && host.sections[1] != null)
        {
            // The && binds tighter than ||, so compact mode always passes this test. Full mode
            // needs the index inside numbers and the number inside the item list. With numbers {4,
            // 9} and 6 items, index 0 returns item 4, and index 1 returns null because 9 is not
            // below 6.
            if (index < selection.numbers.length && selection.numbers[index] < host.sections[1].items.size() || compact)
            {
                // Compact mode needs a non-null label at this index, otherwise the row has no
                // item.
                if (compact && (selection.labels == null || index >= selection.labels.length || selection.labels[index] == null))
                {
                    return null;
                }

                if (compact)
                {
                    // A new entry is built on every call, so it holds no state across binds. It
                    // gets type 28 and is its own parent.
                    HistoryItem entry = new HistoryItem(host);
                    entry.slotIndex = selection.numbers[index];
                    entry.recipient = selection.labels[index];
                    entry.type = 28;
                    entry.parent = entry;

                    return entry;
                }

                if (selection.numbers[index] < host.sections[1].items.size())
                {
                    return host.sections[1].items.get(selection.numbers[index]);
                }
            }
        }
        return null;
    }

    @Override
    public final long getItemId(int index)
    {
        return index;
    }

    @Override
    public final int getViewTypeCount()
    {
        // Compact mode reports type 1 and full mode type 0, so a recycled view is only reused
        // within the same mode.
        return 2;
    }

    @Override
    public final int getItemViewType(int position)
    {
        if (!compact) return 0;
        return 1;
    }

    @Override
    public final boolean isEnabled(int position)
    {
        // Rows do not react as list items; clicks arrive only through the listener set on the
        // inner view.
        return false;
    }

    @Override
    public final boolean hasStableIds()
    {
        return false;
    }

    @Override
    public final View getView(int index, View view, ViewGroup viewGroup)
    {
        ItemHolder holder;

        AppController host = this.host;

        if (view == null)
        {
            // Inflation and the scaling below run only for new views. If getTextSize(7) returns 20
            // and iconSize is 100, the status view gets 20*100*0.007 = 14. An icon size of 48
            // gives 48*100*0.005 = 24.
            view = inflater.inflate(R.layout.item_contact_recent, null);
            holder = new ItemHolder();

            holder.thumbnail = (SquareImageView) view.findViewById(NPFog.d(R.id.setnotificationsaccess));
            holder.name = (TextView) view.findViewById(NPFog.d(R.id.sharebutton));
            holder.slot = -1;
            {
                host.scaleView(view, R.id.itemSmsStatus, Math.round(host.getTextSize(7) * iconSize * 0.007f), 1, 28, false, 0);
                host.scaleView(view, R.id.starredicon, Math.round(host.getIconSize() * iconSize * 0.005f), 1, 28, false, 0);
            }
            // The holder travels with the view, so a recycled view skips findViewById.
            view.setTag(holder);

        }
        else
        {
            holder = (ItemHolder) view.getTag();
        }

        ImageView imageView_;

        // A null item leaves the view as inflated or as it was last bound.
        HistoryItem entry = (HistoryItem) getItem(index);

        if (entry != null)
        {
            if (holder.thumbnail != null)
            {
                Integer tag = (Integer) holder.thumbnail.getTag();

                // The thumbnail tag holds the slot whose image it shows. When a recycled view
                // moves to another slot, the old bitmap is cleared before the new load starts.
                if (tag != null && tag.intValue() != entry.slotIndex) holder.thumbnail.setImageBitmap(null);

                holder.thumbnail.setTag(entry.slotIndex);

                if (compact)
                {
                    // In compact mode the entry carries the row view with it into PagerContext.
                    entry.itemView = view;
                }
                new PagerContext(this, holder.thumbnail).execute(entry);
            }

            holder.slot = entry.slotIndex;

            if (!compact)
            {
                //Избранное
                imageView_ = (ImageView) view.findViewById(NPFog.d(R.id.item4));

                // Flag 64 shows the filled star. Otherwise the star is GONE, so it takes no space,
                // while the dot and type icons below only go INVISIBLE.
                if (entry.hasFlag(64L))
                {
                    imageView_.setImageResource(R.drawable.star_filled);
                    imageView_.setVisibility(View.VISIBLE);
                }
                else imageView_.setVisibility(View.GONE);

                // Начало использования
                imageView_ = (ImageView) view.findViewById(NPFog.d(R.id.startusing));

                if (imageView_ != null)
                {
                    if (entry.hasFlag(32768L))
                    {
                        imageView_.setImageResource(R.drawable.greendot);
                        imageView_.setVisibility(View.VISIBLE);
                    }
                    else
                        imageView_.setVisibility(View.INVISIBLE);
                }

                // Тип записи
                imageView_ = (ImageView) view.findViewById(NPFog.d(R.id.texttype));

                if (imageView_ != null)
                {
                    int imageResource = 0;

                    // Type 0 picks the outgoing or incoming icon by flag 1024, and type 1 asks the
                    // entry for its icon. Any other type leaves 0, which hides the view.
                    switch (entry.type)
                    {
                        case 0:
                        {
                            if (entry.hasFlag(1024L)) imageResource = R.drawable.outgoingsmssmall;
                            else imageResource = R.drawable.incomingsmssmall;

                        }
                        break;
                        case 1:
                            imageResource = entry.getTypeIcon();
                            break;
                    }

                    if (imageResource != 0)
                    {
                        imageView_.setImageResource(imageResource);
                        imageView_.setVisibility(View.VISIBLE);
                    }
                    else imageView_.setVisibility(View.INVISIBLE);

                }

                if (false && !compact && (index >= itemsPerRow * 2))
                {
                    ViewUtils.setTextViewContent(holder.name, -1, listTitle, true, 3, -1, -1, null);
                }
                else
                {
                    // Centered names also hide the type icon view, so the text is not pushed off
                    // center.
                    if (AppSettings.centeredNames)
                    {
                        ViewUtils.setTextViewContent(holder.name, -1,
                                entry.extra, false, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, -1, -1, null);

                        ViewUtils.setViewsVisibility(view, new int[]
                                {
                                        NPFog.d(R.id.texttype)
                                },
                                View.GONE);

                    }
                    else
                    ViewUtils.setTextViewContent(holder.name, -1, entry.extra, true, 3, -1, -1, null);

                }

                ViewUtils.setTextViewSize(holder.name, -1, textSize);
                // A cachedIcon of 0 falls back to the host text color. A value of 0xFFFF0000 would
                // be used as is.
                ViewUtils.setTextViewColor(holder.name, -1, entry.cachedIcon!= 0? entry.cachedIcon:host.textColor);
            }


            View item = view.findViewById(NPFog.d(R.id.starredcontacts));
            if (item != null)
            {
                // The row index is stored as the tag, so one shared click listener can tell the
                // rows apart. Full mode gets the entry's context menu listener, and compact mode
                // the long-click listener.
                item.setTag(index);
                item.setOnClickListener(clickListener);

                if (!compact) item.setOnCreateContextMenuListener(entry.actionListener);
                else  item.setOnLongClickListener(longClickListener);

            }

        }
        return view;
    }

}
