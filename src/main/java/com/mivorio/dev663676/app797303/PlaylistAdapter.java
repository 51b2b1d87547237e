/*
 * Binds a replaceable Playlist to RecyclerView rows inflated from a layout the caller chooses.
 * Each row's view holder passes taps and context-menu creation to the two listeners given at
 * construction, along with the row's adapter position at that moment. A null playlist counts as
 * empty for the count and getItem, and binding reads the playlist directly. Swapping the playlist
 * redraws every row.
 */
package com.mivorio.dev663676.app797303;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description, and marks the current
 * track. A tap on a row goes to the TrackClickListener; a long press opens the row's context menu,
 * which the TrackMenuListener fills.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    interface TrackClickListener {
        void onTrackClicked(int position);
    }

    interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * The layout must contain views with ids row_title, row_description and row_state. ViewHolder
     * looks them up by these ids and casts the first two to TextView.
     */
    private final int rowLayout;
    private Playlist playlist;

    PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full rebind is needed because positions in the old and new lists have no relation to
        // each other.
        notifyDataSetChanged();
    }

    /** The item at the position, or null when there is none. */
    Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null playlist is never reached here, because getItemCount returns 0 for it and
        // RecyclerView then binds nothing.
        AudioItem item = playlist.getItem(position);
        // An item whose title is "" shows its uri instead, so no row is ever blank.
        holder.title.setText(item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // GONE also frees the description's space, so a row with no description shrinks to its
        // title line.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the marker's space, so titles line up on the current row and on the
        // others.
        holder.state.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View state;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens, so it follows moves made after binding.
            // While a data change is pending it can be RecyclerView.NO_POSITION, and it is passed
            // on as is.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
