/*
 * Binds Podcast23704_Episode to the audio playback service. On connect, when the screen has a
 * playlist it reconciles it with the service's: a missing or empty service playlist is replaced
 * and the player reset, a matching one is adopted by the screen, and a different one is replaced
 * only when it is not active. Without a screen playlist, it takes over the service's playlist when
 * that list belongs to this episode class. On disconnect the bound flag and service field are
 * cleared.
 */
package com.mivorio.dev628627.app632119;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodePlaybackConnection implements ServiceConnection {

    private final Podcast23704_Episode episode;

    EpisodePlaybackConnection(Podcast23704_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        episode.audioService = (AudioService) ((ServiceBinder) service).getService();
        if (episode.audioService != null) {
            episode.serviceBound = true;
            episode.updateProgressUi();
            if (episode.playlist != null) {
                Playlist newPlayList = episode.audioService.getPlaylist();
                if (newPlayList == null || newPlayList.size() == 0) {
                    // If audio service doesn't have a playlist yet, set it with this activity's
                    // playlist
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.resetPlayer();
                } else if (episode.playlist.isSamePlaylist(newPlayList)) {
                    // If audio service has a matching playlist, use the service's playlist
                    episode.playlist = newPlayList;
                } else {
                    // The service holds some other playlist; it is replaced only outside
                    // Preparing, Playing or Paused, so active playback of another list is left
                    // running.
                    PlaybackState s = newPlayList.getPlaybackState();
                    boolean playingOrPreparing = s == PlaybackState.Preparing
                                                 || s == PlaybackState.Playing
                                                 || s == PlaybackState.Paused;
                    if (!playingOrPreparing) {
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.resetPlayer();
                    }
                }
                // The options menu is rebuilt once the playlist choice is settled.
                episode.invalidateOptionsMenu();
                // Applies only when the playlist's current index is this screen's track, the
                // service is Paused, and its current item matches the playlist's current item.
                if (episode.audioService != null
                        && episode.playlist.getCurrentIndex() == episode.currentTrack
                        && episode.audioService.state == PlaybackState.Paused) {

                    AudioItem shouldBePlaying = episode.playlist.getCurrentItem();
                    if (shouldBePlaying != null
                            && shouldBePlaying.isSameItem(episode.audioService.getCurrentItem())) {
                        episode.stopProgressTicker();
                    }
                }
            } else {
                // No local playlist yet: the service's list is taken only when it is non-empty and
                // getOwnerType() returns 2.
                Playlist newPlayList = episode.audioService.getPlaylist();

                // Restore from playback service
                if (newPlayList != null && newPlayList.size() > 0
                        && episode.audioService.getOwnerType() == 2) {

                    String podcast23704Episode = episode.getClass().getName();
                    // Matched first by exact episode class name, then by whether this class name
                    // contains the playlist's folder string; either match adopts the list and
                    // shows its current track.
                    if (podcast23704Episode.equals(newPlayList.getEpisodeClassName())) {
                        episode.playlist = newPlayList;
                        Podcast23704_Episode.showTrack(episode, episode.playlist.getCurrentIndex());
                    } else {
                        if (podcast23704Episode.contains(newPlayList.getFolder())) {
                            episode.playlist = newPlayList;
                            Podcast23704_Episode.showTrack(episode, episode.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        episode.serviceBound = false;
        episode.audioService = null;
    }
}
