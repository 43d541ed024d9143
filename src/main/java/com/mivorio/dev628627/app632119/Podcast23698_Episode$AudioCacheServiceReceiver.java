/*
 * Keeps the episode screen in step with broadcasts from the audio cache service. Each action is
 * matched by its string. The LOADED branch checks the cache file name. Every other branch acts
 * only when the intent's FROM_URI (or FILE, for STATUS_CHANGE) is non-empty and equals the
 * episode's getCurrentFile(), so broadcasts about other tracks leave the screen alone. Matching
 * branches set the status line, hide the download bar, refresh the download menu items through
 * updateDownloadMenu, and, when autoplay was asked for, start AudioService. The receiver keeps no
 * state of its own: it reads and writes the episode's package-visible fields (downloadProgress,
 * cacheService, audioService, playlist, currentTrack, handler) directly.
 */
package com.mivorio.dev628627.app632119;

import com.mivorio.dev628627.app632119.Podcast23698_Episode.ClearStatusRunnable;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast23698_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The screen this receiver updates. ClearStatusRunnable also reaches the screen through this
     * field, so it must be set before any DELETED broadcast arrives.
     */
    final Podcast23698_Episode episode;

    public Podcast23698_Episode$AudioCacheServiceReceiver(Podcast23698_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only a load of the file named Podcast23698_cache.dat counts. That is the name passed to
        // switchCache and startSaving by the episode, so loads of other cache files do not refresh
        // this screen's menu.
        if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
            if (filename != null && filename.equals("Podcast23698_cache.dat")) {
                this.episode.updateDownloadMenu();
            }
        } else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            // A download that has started changes no text here. The menu refresh is what makes the
            // cancel item appear, because updateDownloadMenu shows it once the cache reports
            // DOWNLOADING for this file.
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentFile())) {
                this.episode.updateDownloadMenu();
            }
        } else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // A finished download and a file that was already cached are handled the same way:
            // hide the bar, refresh the menu, then either start playback or mark the file
            // DOWNLOADED.
            String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentFile())) {
                // The bar is looked up once and kept in the episode's field. It stays null if the
                // layout has no such view, which is why the next check is separate.
                if (this.episode.downloadProgress == null) {
                    this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
                }
                if (this.episode.downloadProgress != null) {
                    // 8 is View.GONE; once the file is complete the progress bar is removed from
                    // the layout.
                    this.episode.downloadProgress.setVisibility(8);
                }
                this.episode.updateDownloadMenu();
                // AUTOPLAY defaults to false. The download-and-play context item sets it to true
                // in its fallback intent when no cache binding exists.
                if (intent.getBooleanExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false)) {
                    Intent serviceIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, this.episode.getApplicationContext(), AudioService.class);
                    this.episode.setStatus(CacheStatus.PLAYING);
                    // The PLAYING status is stored in the cache only when the cache is bound and a
                    // playlist exists. When the audio service is bound, its position goes in too;
                    // for example, at 73000 ms this calls putStatusWithInt(uri, 73000, PLAYING).
                    // With no service the position stays -1 and only the status is stored.
                    if (!(this.episode.cacheService == null || fromUri == null || this.episode.playlist == null)) {
                        int currentPosition = -1;
                        if (this.episode.audioService != null) {
                            currentPosition = this.episode.audioService.getPosition();
                        }
                        if (currentPosition != -1) {
                            this.episode.cacheService.putStatusWithInt(fromUri, currentPosition, CacheStatus.PLAYING);
                        } else {
                            this.episode.cacheService.putStatus(fromUri, CacheStatus.PLAYING);
                        }
                    }
                    // The shown track index and player type 2 go with PLAY. Type 2 is the value
                    // AudioServiceReceiver requires before it applies STATE_CHANGED broadcasts, so
                    // this screen will follow the playback it starts.
                    serviceIntent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", this.episode.currentTrack);
                    serviceIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
                    this.episode.startAudioService(serviceIntent);
                    // Returning here skips the DOWNLOADED status below, so an autoplayed file
                    // shows PLAYING.
                    return;
                }
                // Without autoplay the file is only marked DOWNLOADED, both on screen and, with
                // the same position rule as above, in the cache.
                this.episode.setStatus(CacheStatus.DOWNLOADED);
                if (!(this.episode.cacheService == null || fromUri == null || this.episode.playlist == null)) {
                    int currentPosition = -1;
                    if (this.episode.audioService != null) {
                        currentPosition = this.episode.audioService.getPosition();
                    }
                    if (currentPosition != -1) {
                        this.episode.cacheService.putStatusWithInt(fromUri, currentPosition, CacheStatus.DOWNLOADED);
                    } else {
                        this.episode.cacheService.putStatus(fromUri, CacheStatus.DOWNLOADED);
                    }
                }
            }
        } else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentFile())) {
                // The deleted notice stays for 4500 ms. After that, ClearStatusRunnable replaces
                // it with the player's or the cache's status for the track.
                this.episode.setStatusText(context.getString(R.string.status_deleted));
                if (this.episode.handler != null) {
                    this.episode.handler.postDelayed(new ClearStatusRunnable(this), 4500);
                }
                // 1 is Toast.LENGTH_LONG.
                Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), 1).show();
            }
        } else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentFile())) {
                this.episode.setStatus(CacheStatus.CANCELLED);
                this.episode.updateDownloadMenu();
            }
        } else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentFile())) {
                String message = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
                // A missing or empty message falls back to the generic ERROR label. Otherwise the
                // message is inserted into the error_message format string.
                if (message == null || message.length() <= 0) {
                    this.episode.setStatus(CacheStatus.ERROR);
                } else {
                    this.episode.setStatusText(context.getString(R.string.error_message, message));
                }
                this.episode.updateDownloadMenu();
            }
        } else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // This action carries the file in the FILE extra, not in FROM_URI like the other
            // actions.
            String file = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILE");
            if (file != null && file.length() > 0 && file.equals(this.episode.getCurrentFile())) {
                String statusString = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATUS");
                if (statusString != null) {
                    CacheStatus status;
                    try {
                        // A status name that is not a CacheStatus constant makes valueOf throw.
                        // The broadcast is then dropped and the screen is left as it was.
                        status = CacheStatus.valueOf(statusString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    this.episode.setStatus(status);
                    this.episode.updateDownloadMenu();
                }
            }
        }
    }
}
