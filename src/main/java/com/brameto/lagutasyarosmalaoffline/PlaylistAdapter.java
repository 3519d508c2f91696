/*
 * Shows a Playlist in a RecyclerView with one row per item, giving its title and description and
 * setting the current item's title in bold. Each row's view holder passes a tap to
 * ItemClickListener and a context-menu request to ContextMenuListener, both with the row's adapter
 * position. The playlist may be null, which shows no rows. setPlaylist swaps the playlist and
 * redraws every row.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current track in bold. A tap plays a row, a long
 * press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Null means no rows, because getItemCount turns it into 0.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * All rows are redrawn, since both the items and which one is current may differ.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only reached when getItemCount is above 0, so playlist is not null here.
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row's place is
            // not yet known, and that value is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemMenu(menu, getAdapterPosition());
        }
    }
}
