/*
 * Binds a Playlist to RecyclerView rows. The row count and each row's item come straight from the
 * playlist. Each holder records its position when bound, and taps and context-menu creation pass
 * that position to the two listeners. The playing marker depends on both the playlist's current
 * index and its playerState. The adapter has no listener on the playlist: only setPlaylist redraws
 * by itself, and edits inside the same playlist object need a notify from whoever makes them.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist screen: each shows a track's title and description, and a marker on the
 * playlist's current track while it is not stopped. A tap and a long press go to the screen.
 */
final class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder>
{
    interface ItemClickListener
    {
        void onItemClick(int position);
    }

    interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist swaps it. Null is allowed and gives an empty list.
     */
    private Playlist playlist;

    TrackListAdapter(final Context context, final ItemClickListener itemClickListener, final ContextMenuListener contextMenuListener, final Playlist playlist, final int rowLayoutRes)
    {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(final Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds everything because the new playlist can differ in size and content at any
        // position.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        // A null playlist shows zero rows.
        return (playlist != null ? playlist.size() : 0);
    }

    /**
     * Returns null when there is no row at this position.
     */
    @Override
    public AudioItem getItem(final int position)
    {
        return (playlist != null ? playlist.getItem(position) : null);
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself. Passing parent still
        // lets the row's layout params resolve.
        return (new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false)));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position)
    {
        final AudioItem item = getItem(position);

        // Stored so the click handlers report the position from the last bind. A row that moves
        // without being rebound reports its old position.
        holder.position = position;
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // Binding happens only for positions below getItemCount, so playlist is non-null here. The
        // marker shows on the current index unless the player is Stopped, so a paused current
        // track keeps it.
        holder.playing.setVisibility(playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlaybackState.Stopped ? View.VISIBLE : View.GONE);
    }

    /**
     * Not static so that it can reach the adapter's two listeners.
     */
    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final View playing;
        int position;

        RowHolder(final View itemView)
        {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            playing = itemView.findViewById(R.id.row_playing);
            // The whole row is the target for taps and long presses, not just its text.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view)
        {
            itemClickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo)
        {
            // The listener fills the menu; the row only supplies its position.
            contextMenuListener.onCreateItemContextMenu(menu, position);
        }
    }
}
