/*
 * Turns broadcasts from the audio cache service into updates on the episode screen passed to the
 * constructor. Every action except LOADED acts only when its URI or file extra equals the screen's
 * current track URI, so broadcasts about other episodes are ignored. LOADED instead matches the
 * cache file name that the screen switches to and saves. A finished download can also start
 * playback through AudioService. A deletion notice is replaced after a delay by ClearStatusTask,
 * which runs on the screen's handler.
 */
package com.mivorio.dev628627.app632119;

import com.mivorio.dev628627.app632119.Podcast23706_Episode.ClearStatusTask;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast23706_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The screen whose views, fields and helper methods each branch reads and writes directly. It
     * is set once by the constructor, and ClearStatusTask reads it back through this field.
     */
    final Podcast23706_Episode episode;

    public Podcast23706_Episode$AudioCacheServiceReceiver(Podcast23706_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // LOADED carries a file name rather than a URI. Only the episode's own cache file, the
        // same name passed to switchCache and startSaving, refreshes the menu.
        if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
            if (filename != null && filename.equals("Podcast23706_cache.dat")) {
                episode.updateMenuItems();
            }
        }
        else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            // A null or empty URI never matches. getCurrentUri returns an empty string when no
            // track is valid, so with no valid track nothing happens here.
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                episode.updateMenuItems();
            }
        }
        else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {

                // The progress bar is looked up lazily and kept in the shared field, which the
                // download receiver also fills and shows.
                if (episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                }

                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }

                episode.updateMenuItems();
                // AUTOPLAY defaults to false, so only a request that asked for it starts playback
                // here. The "download and play" context item is one such request; its fallback
                // intent sets the extra to true.
                boolean streamWhenReady = intent.getBooleanExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
                if (streamWhenReady) {
                    Intent streamIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
                    episode.setStatusText(CacheStatus.PLAYING);
                    if (fromUri != null && episode.audioCache != null && episode.playlist != null) {
                        // -1 means no position is known. When the bound service reports another
                        // value, that position is stored together with the status; otherwise only
                        // the status is stored. With no bound service the position stays -1.
                        int position = -1;
                        if (episode.audioService != null) {
                            position = episode.audioService.getPosition();
                        }
                        if (position != -1) {
                            episode.audioCache.putStatusWithInt(fromUri, position, CacheStatus.PLAYING);
                        }
                        else {
                            episode.audioCache.putStatus(fromUri, CacheStatus.PLAYING);
                        }
                    }
                    // TRACK_INDEX and PLAYER_TYPE 2 are the same extras that playTrack sends. The
                    // service therefore plays the shown track, and its later state broadcasts pass
                    // the player-type check in AudioServiceReceiver.
                    streamIntent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", episode.trackIndex);
                    streamIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
                    episode.startAudioService(streamIntent);
                }
                else {
                    episode.setStatusText(CacheStatus.DOWNLOADED);
                    if (fromUri != null && episode.audioCache != null && episode.playlist != null) {
                        // Same position rule as the autoplay branch, but DOWNLOADED is recorded
                        // and no playback is started.
                        int position = -1;
                        if (episode.audioService != null) {
                            position = episode.audioService.getPosition();
                        }
                        if (position != -1) {
                            episode.audioCache.putStatusWithInt(fromUri, position, CacheStatus.DOWNLOADED);
                        }
                        else {
                            episode.audioCache.putStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
        }
        else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                episode.showStatus(context.getString(R.string.status_deleted));
                if (episode.handler != null) {
                    // After 4500 ms, ClearStatusTask replaces the "deleted" text with the track's
                    // current playing or cache status and refreshes the menu.
                    episode.handler.postDelayed(new ClearStatusTask(this), 4500);
                }
                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        }
        else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                episode.setStatusText(CacheStatus.CANCELLED);
                episode.updateMenuItems();
            }
        }
        else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                String message = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
                // A non-empty message from the cache is shown inside the error string. A missing
                // or empty one falls back to the generic ERROR label.
                if (message != null && message.length() > 0) {
                    episode.showStatus(context.getString(R.string.error_message, message));
                }
                else {
                    episode.setStatusText(CacheStatus.ERROR);
                }
                episode.updateMenuItems();
            }
        }
        else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            String file = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILE");
            if (file != null && file.length() > 0 && file.equals(episode.getCurrentUri())) {
                String status = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATUS");
                if (status != null) {
                    // STATUS must be the name of a CacheStatus constant; any other non-null string
                    // makes valueOf throw IllegalArgumentException. A missing STATUS extra is
                    // skipped.
                    CacheStatus cacheStatus = CacheStatus.valueOf(status);
                    episode.setStatusText(cacheStatus);
                    episode.updateMenuItems();
                }
            }
        }
    }
}
