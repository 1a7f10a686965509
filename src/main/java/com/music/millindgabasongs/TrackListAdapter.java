/*
 * Binds a playlist to RecyclerView rows and builds each row's long-press menu. onBindViewHolder
 * reads the track and the current index from the playlist, and the downloaded state from the cache
 * map registered under "audio_cache.dat". addTrackActions reads the same map and the playlist's
 * player state to choose menu items. The playlist may be null, which gives an empty list;
 * setPlaylist swaps it and redraws every row.
 */
package com.music.millindgabasongs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.music.millindgabasongs.CacheItem.CacheState;

/**
 * Rows of a playlist's tracks. A row shows the title and description, marks the playlist's current
 * track and shows when a track is downloaded. A tap goes to the click listener; a long press opens
 * the row's context menu, which the menu listener fills and to which the adapter adds the playback
 * and download actions that apply to the track (group = action, item id = position, as
 * Audio469145.onContextItemSelected reads them).
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * Told the adapter position of a tapped row.
     */
    public interface TrackClickListener {
        void onItemClicked(int position);
    }

    /**
     * Fills a row's context menu before the adapter adds its own track actions.
     */
    public interface TrackMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Accent colour from the theme, looked up once here and used only for the current track's
     * title.
     */
    private final int currentTrackColor;
    /**
     * Not final, because setPlaylist replaces it; null means no rows.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener,
            TrackMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.currentTrackColor = ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null when no playlist is set, otherwise whatever the playlist returns for that
     * position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getTrack(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context)
            .inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Unlike getItem, this does not check for a null playlist; it relies on getItemCount
        // returning 0 then, so no row is bound.
        AudioItem item = playlist.getTrack(position);
        boolean current = playlist.isCurrentIndex(position);

        holder.title.setText(item != null ? item.title : "");
        // Rows are recycled, so both the current and the normal style must be set on every bind;
        // titleColors restores the layout's own colour list.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (current) {
            holder.title.setTextColor(currentTrackColor);
        } else {
            holder.title.setTextColor(holder.titleColors);
        }

        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A null or empty description hides the view so the row keeps no blank line.
        holder.description.setVisibility(
            description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // The cache map is looked up on each bind, so a changed download state shows the next time
        // the row is bound.
        holder.downloaded.setVisibility(
            item != null && isDownloaded(getCacheMap(), item) ? View.VISIBLE : View.GONE);
    }

    /**
     * Callers treat a null map as nothing downloaded.
     */
    private static AudioCacheMap getCacheMap() {
        return AudioCacheService.getCacheMap("audio_cache.dat");
    }

    private static boolean isDownloaded(AudioCacheMap cache, AudioItem item) {
        return cache != null && cache.isDownloaded(item.uri);
    }

    /**
     * Adds the playback and download actions that apply to the track at position.
     */
    private void addTrackActions(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getTrack(position) : null;

        if (item == null) {
            return;
        }

        // A null map counts as nothing downloaded and state NONE.
        AudioCacheMap cache = getCacheMap();
        boolean downloaded = isDownloaded(cache, item);
        CacheState cacheState = cache != null ? cache.getState(item.uri) : CacheState.NONE;
        boolean downloading = cacheState == CacheState.QUEUED ||
            cacheState == CacheState.DOWNLOADING;

        // Download actions only for a downloadable, non-live track not yet on disk: cancel while
        // it is queued or downloading, otherwise download-and-play and download.
        if (item.isDownloadable() && !item.type.isLiveStream() && !downloaded) {
            if (downloading) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }

        // Only the playlist's current track takes the playlist's player state; every other row
        // counts as Stopped. Example: row 2 while row 1 plays gets Stopped, so it offers play or
        // stream and no stop.
        AudioService.PlayerState state = playlist.isCurrentIndex(position) ?
            playlist.playerState : AudioService.PlayerState.Stopped;

        // Preparing counts as playing, so pause is offered while a track is still loading.
        if (state == AudioService.PlayerState.Playing ||
                state == AudioService.PlayerState.Preparing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (item.isAsset() || downloaded) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(15, position, 0, R.string.audio_context_menu_stream);
        }

        if (state != AudioService.PlayerState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }

        // A track that is not on the player can still be rewound when it has a saved position.
        if (state != AudioService.PlayerState.Stopped ||
                (cache != null && cache.getItem(item.uri).position > 0)) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }

        // Delete is offered only for a track already downloaded, whatever the player is doing.
        if (downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    public class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View downloaded;
        final ColorStateList titleColors;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_row_title);
            description = itemView.findViewById(R.id.track_row_description);
            downloaded = itemView.findViewById(R.id.track_row_downloaded);
            // Saved before any bind changes the colour, so a row that stops being current can get
            // its normal colours back.
            titleColors = title.getTextColors();

            itemView.setOnClickListener(this);
            // A long press opens the row's context menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes the row's current adapter position, not the one it was bound with, so a moved
            // row reports where it is now.
            clickListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();

            // A row that has been removed or not yet laid out has no position, so no menu items
            // are added.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            // The listener's items come first, then the track actions, so the menu keeps that
            // order.
            menuListener.populateContextMenu(menu, position);
            addTrackActions(menu, position);
        }
    }
}
