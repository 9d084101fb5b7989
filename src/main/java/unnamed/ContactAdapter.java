/*
 * Renders contact rows for a list from maps whose keys are "Name", "Phone", "Type" and "Person".
 * Each row view is inflated once and keeps its child views in a holder stored as the view's tag,
 * so a recycled row skips the lookups. Every bind fills the three text fields and starts an
 * AvatarLoadTask for that row. getFilter gives a new ContactFilter tied to this adapter. Inflation
 * reads host.inflater and itemLayout, so both must be set before the first getView call.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util.NPFog;

public final class ContactAdapter extends SimpleAdapter implements Filterable
{
    public AppController host;
    public Context context;
    public ArrayList items;
    public String searchText;
    public String sortKey;
    public String filterKey;
    public int itemLayout;
    /** The number of the only contact left by the filter, or null (ContactFilter sets it) */
    public String pendingNumber;

    public ContactAdapter(Context ctx, List items, int resource, String[] from, int[] to)
    {
        super(ctx, items, resource, from, to);
    }

    @Override
    public Filter getFilter()
    {
        return new ContactFilter(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        RowViewHolder holder;

        // A null convertView means there is no recycled row to reuse. The holder is attached with
        // setTag so that later binds of the same view go through the else branch.
        if(view == null)
        {
            final LayoutInflater inflater = host.inflater;
            view = inflater.inflate(itemLayout, null);

            //cache view fields
            holder = new RowViewHolder();
            // The child view ids are resolved through NPFog.d rather than used directly.
            holder.icon = (ImageView)view.findViewById(NPFog.d(2131165665));
            holder.nameView = (TextView)view.findViewById(NPFog.d(2131165670));
            holder.numberView = (TextView)view.findViewById(NPFog.d(2131165671));
            holder.labelView = (TextView)view.findViewById(NPFog.d(2131165668));

            view.setTag(holder);
        }
        else
        {
            holder = (RowViewHolder)view.getTag();
        }

        // A position past getCount() leaves the view unbound and returns it as it is.
        if(position < this.getCount())
        {
            HashMap<String, String> contact = (HashMap<String, String>)this.getItem(position);
            // The row position is stored on the icon so the icon's tag tells which row it was last
            // bound to.
            holder.icon.setTag(position);

            ViewUtils.setTextViewOrHide(holder.nameView, -1, (String)contact.get("Name"), -1);
            ViewUtils.setTextViewOrHide(holder.numberView, -1, (String)contact.get("Phone"), -1);
            ViewUtils.setTextViewOrHide(holder.labelView, -1, (String)contact.get("Type"), -1);

            // A new task is started on every bind, including binds of recycled views. Its
            // arguments are the person, name and phone values, in that order.
            AsyncTask task = new AvatarLoadTask(this, holder);
            task.execute(new String[]{(String)contact.get("Person"), (String)contact.get("Name"), (String)contact.get("Phone")});
        }

        return view;
    }
}
