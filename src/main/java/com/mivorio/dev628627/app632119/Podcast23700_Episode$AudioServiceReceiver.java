/*
 * Reacts to broadcasts from the audio playback service for one Podcast23700_Episode screen. State
 * changes drive the play/pause buttons, the seek bar, the blinking paused time and the status
 * line, but only when the service reports player type 2 and is on the very track the screen shows.
 * Any other state change resets the screen's progress display. Position changes move the seek bar
 * and store the position in the cache, a track change loads the new track into the screen, and a
 * service error is shown as the ERROR status.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast23700_Episode$AudioServiceReceiver extends BroadcastReceiver {
    
    final Podcast23700_Episode episode;
    
    
    public Podcast23700_Episode$AudioServiceReceiver(Podcast23700_Episode episode){
        super();
        this.episode = episode;
    }
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED".equals(action)){
            String stateName = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATE");
            int playerType = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev628627.app632119.extra.CURRENT_ITEM");
            // All checks must hold: the playlist's current index is the shown track, and the item
            // the service reports is the same item as the playlist's current one. For example, the
            // screen showing track 3 while the service plays track 5 falls to the reset branch
            // below.
            if (playerType == 2 && episode.playlist != null && currentItem != null
                    && episode.playlist.getCurrentIndex() == episode.currentTrack
                    && currentItem.isSameItem(episode.playlist.getCurrentItem())){
                PlaybackState state = PlaybackState.valueOf(stateName);
                episode.updatePlayButtons(state == PlaybackState.Playing);
                if (state == PlaybackState.Playing){
                    episode.updateSeekBar();
                    // While playing, the time text must stay steady, so the blink started on pause
                    // is stopped. A cache status such as DOWNLOADED takes precedence over the
                    // plain PLAYING label.
                    episode.stopProgressTimer();
                    episode.setStatusText(episode.resolveStatus(episode.getCurrentUrl(), CacheStatus.PLAYING));
                }
                else {
                    if (state == PlaybackState.Paused){
                        // Paused makes the current time blink through the screen's RepeatingTimer.
                        episode.startProgressTimer();
                        episode.setStatusText(CacheStatus.PAUSED);
                    }
                    else {
                        if (state == PlaybackState.Stopped){
                            episode.resetProgress();
                            episode.stopProgressTimer();
                            episode.setStatusText(episode.resolveStatus(episode.getCurrentUrl(), CacheStatus.STOPPED));
                        }
                        else {
                            if (state == PlaybackState.Preparing){
                                episode.stopProgressTimer();
                                if (episode.playlist != null){
                                    AudioItem item = episode.playlist.getItem(episode.currentTrack);
                                     // Buffering is shown only for remote items the cache has not
                                     // stored; a stored or local item keeps whatever status it
                                     // already had.
                                     if (item != null && item.isRemote()){
                                        boolean isStored = (episode.audioCache != null && episode.audioCache.isStored(item.getUri()));
                                         if (!isStored){
                                             episode.setStatusMessage(episode.getString(R.string.buffering));
                                         }
                                    }
                                    
                                    
                                }
                            }
                        }
                    }
                }
                
                // After a Playing state the go-to-current-track menu item is re-evaluated.
                if (state == PlaybackState.Playing){
                    episode.updateGotoItem();
                }
                
            }
            else {
                episode.resetProgress();
                episode.updatePlayButtons(false);
                episode.stopProgressTimer();
            }
            
        }
        else {
            if ("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED".equals(action)){
                String file = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILE");
                // isCurrentFile rejects null and empty names, so a broadcast without FILE is
                // ignored.
                if (episode.isCurrentFile(file)){
                    int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.SEEK_POSITION", 0);
                     if (episode.getSeekBar() != null){
                        // The position goes to formatMillis, so it is read as milliseconds, the
                        // unit the seek bar maximum uses after loadTrack multiplies the duration
                        // in seconds by 1000.
                        episode.seekBar.setProgress(seekPosition);
                        episode.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    
                    
                    // Storing it lets restoreProgress and updateSeekBar show the same position
                    // after the screen is reopened.
                    if (episode.audioCache != null){
                        episode.audioCache.putInt(file, seekPosition);
                    }
                }
                
            }
            else {
                // Listened for in onStart, but no action is taken for it.
                if ("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                    
                }
                else {
                    if ("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED".equals(action)){
                        // A missing index reads as -1; only an index different from the shown
                        // track reloads the display.
                        int track = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", -1);
                         if (track != episode.currentTrack){
                            episode.loadTrack(track);
                        }
                        
                        
                    }
                    else {
                        // Errors are shown only while the screen is bound to the service.
                        if ("com.mivorio.dev628627.app632119.broadcast.ERROR".equals(action) && episode.audioService != null){
                            episode.setStatusText(CacheStatus.ERROR);
                        }
                        
                    }
                }
                
            }
        }
    }
    
    
}
