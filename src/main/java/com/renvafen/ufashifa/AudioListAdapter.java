/*
 * Binds Playlist items to rows of audio_list_item and passes row taps and context menu requests to
 * the two callbacks by adapter position. Rows read the playlist directly at bind time, so
 * setPlaylist must redraw every row after swapping it. A null playlist shows no rows.
 */
package com.renvafen.ufashifa;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: a row per playlist item with its title and description, the current item in
 * bold on a highlighted row. A tap plays the row's track; a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    public interface ItemClickListener { void onItemClick(int position); }
    public interface ContextMenuCreator { void onCreateItemMenu(ContextMenu menu, int position); }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int currentRowColor;
    /**
     * onBindViewHolder reads this without a null check; getItemCount covers that case by reporting
     * 0 rows for null, so bind is never called.
     */
    Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        // The colour is read once at construction, so every row highlight uses the value the
        // resources had then.
        currentRowColor = context.getResources().getColor(R.color.active_row);
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
        // Listeners are attached once per holder and read the position when the event happens,
        // through getAdapterPosition. A recycled or moved row therefore reports its current index,
        // not the one it was created for.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menuCreator.onCreateItemMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentItem(position);
        holder.title.setText(item.title);
        // Both the typeface and the background are set on every bind, not only for the current
        // row, so a recycled row never keeps an old highlight.
        holder.title.setTypeface(Typeface.defaultFromStyle(current ? Typeface.BOLD : Typeface.NORMAL));
        boolean described = item.description != null && item.description.length() > 0;
        holder.description.setText(item.description);
        // A null or empty description hides the view; for example, a description of "" gives GONE,
        // leaving only the title.
        holder.description.setVisibility(described ? View.VISIBLE : View.GONE);
        holder.itemView.setBackgroundColor(current ? currentRowColor : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() { return playlist == null ? 0 : playlist.size(); }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.audio_item_title);
            description = itemView.findViewById(R.id.audio_item_description);
        }
    }
}
