package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist. A row shows the track's title and its artist or description, followed by
 * its download state in the audio cache; the current track's row is highlighted (activated) and
 * its indicator shows whether the player plays or pauses it. A tap plays the row, a long press
 * opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    /** The cache file every audio screen selects, under which AudioCacheService registers it. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private final Context context;
    private final PlaylistItemListener itemListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    /** Told the row index of a tapped row. */
    public interface PlaylistItemListener {
        void onPlaylistItemClicked(int index);
    }

    /** Fills the context menu of the row at index. */
    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int index);
    }

    /** playlist may be null: the list is then empty. */
    public AudioListAdapter(Context context, PlaylistItemListener itemListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another playlist: the rows are redrawn from it. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item of a row, or null for a position that has none. */
    public AudioItem getItem(int position) {
        // Null whenever no playlist is set.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        return new ViewHolder(row, itemListener, menuListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only called for positions below getItemCount, so playlist is set here. The item is used
        // without a null check.
        AudioItem item = getItem(position);
        holder.title.setText(item.title != null && item.title.length() > 0
                ? item.title : context.getString(R.string.track_has_no_title));

        // Artist when non-empty, else the description (even an empty one), else "".
        String subtitle = item.artist != null && item.artist.length() > 0 ? item.artist
                : item.description != null ? item.description : "";
        // The cache is looked up by the playlist's uri for this row.
        int cacheText = getCacheText(item, playlist.getItemUri(position));
        if (cacheText != 0) {
            // For example, an artist "A" with a downloaded file gives "A · " followed by the
            // cached-state text.
            subtitle = subtitle.length() > 0 ? subtitle + " \u00b7 " + context.getString(cacheText)
                    : context.getString(cacheText);
        }
        holder.subtitle.setText(subtitle);
        // GONE lets an empty subtitle take no space. The state icon below uses INVISIBLE, so the
        // row width stays fixed.
        holder.subtitle.setVisibility(subtitle.length() > 0 ? View.VISIBLE : View.GONE);

        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        AudioService.State state = playlist.playerState;
        // Preparing shows the play icon too, so a track still loading already looks as playing.
        if (current && (state == AudioService.State.Playing || state == AudioService.State.Preparing)) {
            holder.state.setImageResource(android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        } else if (current && state == AudioService.State.Paused) {
            holder.state.setImageResource(android.R.drawable.ic_media_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /** The string naming the item's download state in the audio cache, or 0 when there is none to show. */
    private static int getCacheText(AudioItem item, String key) {
        // With no map registered under the file name, no row shows a cache state.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache == null || !item.isCacheable() || !cache.contains(key)) {
            return 0;
        }
        CacheItem.Status status = cache.getStatus(key);
        if (status == CacheItem.Status.QUEUED) {
            return R.string.status_queued;
        } else if (status == CacheItem.Status.DOWNLOADING) {
            return R.string.status_downloading;
        } else if (status == CacheItem.Status.ERROR) {
            return R.string.status_download_failed;
        } else if (status == CacheItem.Status.DOWNLOADED || cache.isDownloaded(key)) {
            return R.string.status_cached;
        }
        return 0;
    }

    /** A row: tap plays it, long press shows its context menu. */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView subtitle;
        final ImageView state;
        private final PlaylistItemListener itemListener;
        private final ContextMenuListener menuListener;

        ViewHolder(View row, PlaylistItemListener itemListener, ContextMenuListener menuListener) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            subtitle = (TextView) row.findViewById(R.id.row_subtitle);
            state = (ImageView) row.findViewById(R.id.row_state);
            this.itemListener = itemListener;
            this.menuListener = menuListener;
            row.setOnClickListener(this);
            // The screens do not register the list for context menus, so the row offers its own:
            // with this listener a long press opens it.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's data is
            // changing, and the listener then receives -1.
            itemListener.onPlaylistItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The index can be NO_POSITION (-1) here as well.
            menuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
