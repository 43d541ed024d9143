/*
 * Feeds an AdapterView one row per track of the held Playlist, inflating rowLayoutId and filling
 * whichever title, description and status text views the row has. The status comes from
 * statusLabel, which prefers the Playlist's own playback state for the current row and falls back
 * to the AudioCache for downloadable tracks. Swapping the playlist or the cache through the
 * setters redraws the rows.
 */
package com.mivorio.dev628627.app632119;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a podcast's track list: each track's title and description, and its download or
 * playback status from the audio cache. The current track, when played, shows the player's state.
 */
final class PlaylistAdapter extends BaseAdapter {
    private final Context context;
    private final int rowLayoutId;
    private Playlist playlist;
    private AudioCache audioCache;

    PlaylistAdapter(Context context, Playlist playlist, AudioCache audioCache, int rowLayoutId) {
        this.context = context;
        this.playlist = playlist;
        this.audioCache = audioCache;
        this.rowLayoutId = rowLayoutId;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    void setAudioCache(AudioCache audioCache) {
        this.audioCache = audioCache;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist shows an empty list.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow the order of the tracks, not the tracks
        // themselves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given. Every text below is set on each call, so a
        // reused row keeps nothing from its former track.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
        AudioItem item = playlist.getItem(position);
        TextView title = (TextView) row.findViewById(R.id.title_text);
        if (title != null) {
            // An empty title shows the track_has_no_title string instead.
            title.setText(item.getTitle().length() > 0 ? item.getTitle() : context.getString(R.string.track_has_no_title));
        }
        TextView description = (TextView) row.findViewById(R.id.description_text);
        if (description != null) {
            description.setText(item.getDescription());
            // An empty description hides its view, so the row takes no space for it.
            description.setVisibility(item.getDescription().length() > 0 ? View.VISIBLE : View.GONE);
        }
        TextView status = (TextView) row.findViewById(R.id.status_text);
        if (status != null) {
            // An empty label hides the status view.
            String label = statusLabel(position, item);
            status.setText(label);
            status.setVisibility(label.length() > 0 ? View.VISIBLE : View.GONE);
        }
        return row;
    }

    private String statusLabel(int position, AudioItem item) {
        // Only the current row of a playlist whose state is not Stopped shows the player's state.
        // Paused gives PAUSED's label, Preparing gives the buffering string, and any other state
        // gives PLAYING's label.
        if (playlist.isCurrentIndex(position) && playlist.getPlaybackState() != PlaybackState.Stopped) {
            return playlist.getPlaybackState() == PlaybackState.Paused ? CacheStatus.PAUSED.getLabel(context)
                    : playlist.getPlaybackState() == PlaybackState.Preparing ? context.getString(R.string.buffering)
                    : CacheStatus.PLAYING.getLabel(context);
        }
        // On other rows the cache's player states (playing, paused, streaming, stopped) are left
        // out, since only the current row reports playback. Any other cache status of a
        // downloadable track shows its label, and every other case shows nothing.
        if (audioCache != null && item.isDownloadable()) {
            CacheStatus cacheStatus = audioCache.getStatus(item.getUri());
            if (cacheStatus != CacheStatus.PLAYING && cacheStatus != CacheStatus.PAUSED
                    && cacheStatus != CacheStatus.STREAMING && cacheStatus != CacheStatus.STOPPED) {
                return cacheStatus.getLabel(context);
            }
        }
        return "";
    }
}
