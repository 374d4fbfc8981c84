/*
 * Binds a Playlist to RecyclerView rows, inflating a layout id that the caller chooses, and reads
 * the cache state of each downloadable track from the map that AudioCacheService registers under
 * the shared cache file name. The click and context-menu listeners are set once, when a holder is
 * created. They look up the holder's adapter position when the event fires, so a recycled row
 * still reports the index it now shows. The playlist may be null, which gives an empty list;
 * setPlaylist swaps it and redraws every row.
 */
package com.dalvitix.dev27.yorubabibleaudio;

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
 * Shows a playlist's tracks, one row each (title and description, and for a track that can be
 * downloaded its cache state when the row has a cache_state view), with the current track
 * highlighted. A click on a row goes to the TrackClickListener; a long click opens the row's
 * context menu, which the ContextMenuListener fills; the adapter adds the download entries.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /** Fills the context menu of a long-clicked row. */
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /** Told which row was clicked. */
    public interface TrackClickListener {
        void onTrackClick(int index);
    }

    /**
     * ARGB background of the current row; setBackgroundColor reads the top byte, 0x40, as alpha,
     * so the highlight is only partly opaque.
     */
    private static final int CURRENT_TRACK_COLOR = 0x402196F3;
    /** The cache file every audio screen selects in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final ContextMenuListener contextMenuListener;
    private final TrackClickListener clickListener;
    /**
     * Inflated for every row; the layout must contain title and description TextViews, while
     * cache_state is optional.
     */
    private final int rowLayoutRes;
    /**
     * Not final, because setPlaylist replaces it; null is allowed and reads as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ContextMenuListener contextMenuListener, TrackClickListener clickListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.contextMenuListener = contextMenuListener;
        this.clickListener = clickListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another list; the listeners stay in place. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the old and new lists are not compared.
        notifyDataSetChanged();
    }

    /** The AudioItem of a row, or null. */
    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout's size attributes resolve.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured here, because this
                // holder is reused for other positions.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The listener's entries come first, then the download entries for the same index.
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
                addDownloadItems(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Assumes a non-null playlist: RecyclerView binds only positions below getItemCount, which
        // is 0 when the playlist is null.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description is set to GONE, so the row keeps no blank line.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Typeface and background are set in both cases, because a recycled row would otherwise
        // keep the previous track's highlight.
        holder.itemView.setBackgroundColor(current ? CURRENT_TRACK_COLOR : Color.TRANSPARENT);
        if (holder.cacheState != null) {
            holder.cacheState.setVisibility(item.isDownloadable() ? View.VISIBLE : View.GONE);
            CacheItem cacheItem = getCacheItem(item);
            // Pinned is tested first, so a pinned entry that is queued or downloading still reads
            // as downloaded.
            if (cacheItem.pinned) {
                holder.cacheState.setText(R.string.cache_state_downloaded);
            } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                holder.cacheState.setText(R.string.status_downloading);
            } else {
                holder.cacheState.setText(R.string.cache_state_streamable);
            }
        }
    }

    /**
     * The entries the screens handle as groups 11 (download and play), 12 (download), 13 (cancel
     * the download) and 19 (delete the downloaded file), for a track that can be downloaded.
     */
    private void addDownloadItems(ContextMenu menu, int index) {
        // The menu can open after the list has changed, so a null playlist or item simply adds no
        // entries.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null || !item.isDownloadable()) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        // Here an active download is tested before pinned, the reverse of onBindViewHolder, so the
        // menu can offer cancel while the row says downloaded.
        if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        } else if (cacheItem.pinned) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        } else {
            // The group id tells the screen which action was picked and the item id carries the
            // row index; order 0 keeps the entries in insertion order.
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
    }

    /** The track's entry in the cache the screens' AudioCacheService keeps (empty before it runs). */
    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(CACHE_FILE);
        // CacheItem.empty() is used until a cache map is registered, so this branch never hands
        // the callers null.
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView cacheState;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            // findViewById returns null when the row layout has no cache_state view;
            // onBindViewHolder checks for that.
            cacheState = (TextView) row.findViewById(R.id.cache_state);
        }
    }
}
