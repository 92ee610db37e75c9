/*
 * Binds a swappable Playlist reference to recycled rows. getItemCount gives RecyclerView the row
 * count, and onBindViewHolder fills each RowHolder from the playlist's AudioItem. Each RowHolder
 * is built once in onCreateViewHolder and forwards taps and context-menu requests to the two
 * listeners, reading the position when the event happens. setPlaylist replaces the data and forces
 * a full rebind.
 */
package com.norlavan.chinesemusicinstrumental;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title (else the uri) and description; the current track is bold. A tap
 * reports the row to the ItemClickListener. A long press opens the row's context menu, which the
 * ItemContextMenuListener fills; the selection then reaches Activity.onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; getItem and getItemCount treat null as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The row count and the bold current row can both differ in the new playlist, so every row
        // is rebound.
        notifyDataSetChanged();
    }

    /** The AudioItem of the row, null when there is none. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With zero rows RecyclerView never calls onBindViewHolder, so its unguarded playlist
        // access is reached only when a playlist is set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed so the
        // row's layout params are resolved.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        // Both typefaces are set explicitly because holders are reused: a row once bold would
        // otherwise stay bold when rebound to another track.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so an empty description takes no space under the title.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
    }

    class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is set once per holder, so the position is looked up on each
                    // tap rather than captured at bind time.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
