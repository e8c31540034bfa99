/*
 * Stand-in for the support library's RecyclerView, in the form the app calls: a framework ListView
 * whose adapter creates and binds view holders. setHasFixedSize has nothing to tune in a ListView.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView
{
    public RecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setHasFixedSize(boolean hasFixedSize)
    {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager)
    {
        layoutManager.view = this;
    }

    @Override
    public Adapter getAdapter()
    {
        return ((Adapter) super.getAdapter());
    }

    public abstract static class ViewHolder
    {
        public final View itemView;

        public ViewHolder(View itemView)
        {
            // A null itemView is kept here; the library's ViewHolder throws
            // IllegalArgumentException.
            this.itemView = itemView;
        }
    }

    /**
     * A list adapter that makes each row from a view holder. The holder rides on its row's tag.
     */
    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter
    {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public final int getCount()
        {
            return (getItemCount());
        }

        @Override
        public Object getItem(int position)
        {
            return (null);
        }

        @Override
        public long getItemId(int position)
        {
            // Returns the position, while the library's Adapter.getItemId returns NO_ID (-1) by
            // default.
            return (position);
        }

        @Override
        @SuppressWarnings("unchecked")
        public final View getView(int position, View convertView, ViewGroup parent)
        {
            final VH holder;

            if (convertView == null)
            {
                holder = onCreateViewHolder(parent, getItemViewType(position));
                holder.itemView.setTag(holder);
            }
            else
                holder = (VH) convertView.getTag();
            onBindViewHolder(holder, position);
            return (holder.itemView);
        }
    }
}
