/*
 * Applies player broadcasts from AudioService to the episode screen. STATE_CHANGED drives the
 * play/pause buttons, the blinking time, the progress display and the status text through the
 * episode's methods. POSITION_CHANGED moves the seek bar and saves the position in the cache.
 * TRACK_CHANGED switches the shown track, and ERROR marks an error while the service is bound.
 * NOW_PLAYING_TEXT_CHANGED is accepted by the filter but changes nothing.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast23698_Episode$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The screen whose views and fields are updated; every branch goes through it.
     */
    final Podcast23698_Episode episode;

    public Podcast23698_Episode$AudioServiceReceiver(Podcast23698_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATE");
            // The player type defaults to 0 when missing. Only 2, the type the episode puts on its
            // PLAY and START intents, passes the check below.
            int playerType = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 0);
            AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev628627.app632119.extra.CURRENT_ITEM");
            // A state change for another player type, for an item other than the playlist's current
            // item, or while the playlist's current index differs from the shown track resets the
            // screen to idle: progress 0, play button shown. The state is applied only when all of
            // these checks pass.
            if (playerType != 2 || this.episode.playlist == null || audioItem == null || this.episode.playlist.getCurrentIndex() != this.episode.currentTrack || !audioItem.isSameItem(this.episode.playlist.getCurrentItem())) {
                this.episode.resetProgress();
                this.episode.updatePlayPauseButtons(false);
                this.episode.startIndicator();
                return;
            }
            // A state-change intent without a STATE extra changes nothing once the item checks
            // have passed.
            if (state == null) {
                return;
            }
            PlaybackState playerState;
            try {
                // An unknown state name makes valueOf throw, and the broadcast is then ignored.
                playerState = PlaybackState.valueOf(state);
            } catch (IllegalArgumentException e) {
                return;
            }
            // The pause button is shown only in the Playing state. Paused, Stopped and Preparing
            // all show the play button.
            this.episode.updatePlayPauseButtons(playerState == PlaybackState.Playing);
            if (playerState == PlaybackState.Playing) {
                this.episode.updateProgress();
                this.episode.startIndicator();
                // resolveStatus prefers what the cache records for the file. For example, a cached
                // DOWNLOADED stays on screen while playing, and PLAYING is shown only when the
                // cache has NONE.
                this.episode.setStatus(this.episode.resolveStatus(this.episode.getCurrentFile(), CacheStatus.PLAYING));
            } else if (playerState == PlaybackState.Paused) {
                this.episode.stopIndicator();
                this.episode.setStatus(CacheStatus.PAUSED);
            } else if (playerState == PlaybackState.Stopped) {
                this.episode.resetProgress();
                this.episode.startIndicator();
                this.episode.setStatus(this.episode.resolveStatus(this.episode.getCurrentFile(), CacheStatus.STOPPED));
            } else if (playerState == PlaybackState.Preparing) {
                this.episode.startIndicator();
                if (this.episode.playlist != null) {
                    AudioItem item = this.episode.playlist.getItem(this.episode.currentTrack);
                    // The buffering text appears only for downloadable items that are not stored
                    // yet, that is, ones being streamed. A stored file or a non-downloadable item
                    // keeps its current status while preparing.
                    if (item != null && item.isDownloadable() && (this.episode.cacheService == null || !this.episode.cacheService.isStored(item.getUri()))) {
                        this.episode.setStatusText(this.episode.getString(R.string.buffering));
                    }
                }
            }
            // The goto-current-track menu item is re-evaluated only once playback is actually
            // running.
            if (playerState == PlaybackState.Playing) {
                this.episode.updateGotoItem();
            }
        } else if ("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED".equals(action)) {
            String fileUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILE");
            // isCurrentFile rejects a null or empty FILE extra, so positions with no file never
            // reach the seek bar.
            if (this.episode.isCurrentFile(fileUri)) {
                int position = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.SEEK_POSITION", 0);
                if (this.episode.getSeekBar() != null) {
                    // The position is in milliseconds, the same unit as the seek bar's max set
                    // from the service duration; formatMillis renders it as the current time.
                    this.episode.seekBar.setProgress(position);
                    this.episode.setCurrentTime(TimeFormatter.formatMillis(position));
                }
                if (this.episode.cacheService != null) {
                    // The position is saved for every update, so restoreProgress can put the bar
                    // back here when the track is shown again.
                    this.episode.cacheService.putInt(fileUri, position);
                }
            }
        } else if ("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        } else {
            if ("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", -1);
                // A broadcast for the already shown index is ignored, so the screen is not rebuilt
                // for its own track. The default -1 goes to showTrack unchanged.
                if (trackIndex != this.episode.currentTrack) {
                    this.episode.showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev628627.app632119.broadcast.ERROR".equals(action) && this.episode.audioService != null) {
                // A player error is shown only while the audio service is bound.
                this.episode.setStatus(CacheStatus.ERROR);
            }
        }
    }
}
