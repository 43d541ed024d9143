/*
 * Reflects the bound audio player's state on the episode screen passed to the constructor.
 * STATE_CHANGED updates the play/pause buttons, the blinking time indicator and the status text,
 * but only when the broadcast is for player type 2 and the playlist's current item is the shown
 * track. Any other STATE_CHANGED resets the screen to a not-playing look. Position broadcasts move
 * the seek bar and store the position in the cache, and a track-change broadcast switches the
 * shown track.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast23706_Episode$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The screen that every branch updates. It is set once by the constructor.
     */
    final Podcast23706_Episode episode;

    public Podcast23706_Episode$AudioServiceReceiver(Podcast23706_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATE");
            // A missing PLAYER_TYPE reads as 0, which never passes the check for 2 below.
            int playerType = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev628627.app632119.extra.CURRENT_ITEM");
            // All conditions must hold. For example, a broadcast for playlist index 3 while index
            // 5 is shown falls through to the reset branch, as does one from another player type.
            if (playerType == 2 && episode.playlist != null && currentItem != null && episode.playlist.getCurrentIndex() == episode.trackIndex && currentItem.isSameItem(episode.playlist.getCurrentItem())) {
                // STATE must name a PlaybackState constant; a missing extra makes valueOf throw
                // NullPointerException.
                PlaybackState playerState = PlaybackState.valueOf(state);
                episode.setPlayPauseVisible(playerState == PlaybackState.Playing);
                // This is the same state handling showTrack performs. For Playing, the cache's own
                // status, such as DOWNLOADED, takes precedence over a plain PLAYING label.
                if (playerState == PlaybackState.Playing) {
                    episode.refreshSeekBar();
                    episode.startIndicator();
                    episode.setStatusText(episode.getStatusOrDefault(episode.getCurrentUri(), CacheStatus.PLAYING));
                }
                else if (playerState == PlaybackState.Paused) {
                    episode.stopIndicator();
                    episode.setStatusText(CacheStatus.PAUSED);
                }
                else if (playerState == PlaybackState.Stopped) {
                    episode.resetProgress();
                    episode.startIndicator();
                    episode.setStatusText(episode.getStatusOrDefault(episode.getCurrentUri(), CacheStatus.STOPPED));
                }
                else if (playerState == PlaybackState.Preparing) {
                    episode.startIndicator();
                    if (episode.playlist != null) {
                        AudioItem item = episode.playlist.getItem(episode.trackIndex);
                        if (item != null) {
                            // Buffering is shown only for a remote item that the cache does not
                            // hold, or whenever the cache is not bound.
                            if (item.isRemote() && (episode.audioCache == null || !episode.audioCache.isStored(item.getUri()))) {
                                episode.showStatus(episode.getString(R.string.buffering));
                            }
                        }
                    }
                }
                // Only the Playing state refreshes the go-to-track menu item.
                if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                    episode.updatePlayMenuItem();
                }
            }
            else {
                episode.resetProgress();
                episode.setPlayPauseVisible(false);
                episode.startIndicator();
            }
        }
        else if ("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED".equals(action)) {
            String file = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILE");
            // isCurrentUri rejects null and empty names and anything but the shown track's URI, so
            // positions for other files are dropped.
            if (episode.isCurrentUri(file))
            {
                int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.SEEK_POSITION", 0);
                // getSeekBar fills the seekBar field that it returns, so the field read on the
                // next line is the same non-null bar.
                if (episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(seekPosition);
                    episode.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
                if (episode.audioCache != null) {
                    // The position is stored under the file name, so the bar returns to it the
                    // next time the track is shown or played.
                    episode.audioCache.putInt(file, seekPosition);
                }
            }
        }
        else if ("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // No action for now-playing text changes.
        }
        else if ("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED".equals(action)) {
            // -1 is the default when the extra is missing.
            int newTrackIndex = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", -1);
            // An index equal to the shown track is skipped, so repeated broadcasts do not redraw
            // the screen.
            if (newTrackIndex != episode.trackIndex) {
                episode.showTrack(newTrackIndex);
            }
        }
        else if ("com.mivorio.dev628627.app632119.broadcast.ERROR".equals(action)) {
            // The error status is shown only while the player service is bound.
            if (episode.audioService != null) {
                episode.setStatusText(CacheStatus.ERROR);
            }
        }
    }
}
