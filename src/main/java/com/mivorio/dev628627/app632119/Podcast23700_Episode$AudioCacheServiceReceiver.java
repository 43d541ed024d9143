/*
 * Reacts to broadcasts from the audio cache service on behalf of one Podcast23700_Episode screen,
 * whose fields and methods it reads and calls directly. Each branch handles one action. Apart from
 * the cache-file load, a branch acts only when the intent's URL equals the URL of the track the
 * screen shows, so news about other episodes is ignored. Depending on the action it refreshes the
 * status line and the download menu items, hides the download progress bar, and stores the new
 * cache status with the playback position. A finished download flagged for autoplay starts
 * playback through the screen.
 */
package com.mivorio.dev628627.app632119;

import com.mivorio.dev628627.app632119.Podcast23700_Episode.StatusResetTask;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast23700_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    
    /**
     * The screen that registered this receiver; StatusResetTask also reaches the screen through
     * this field.
     */
    final Podcast23700_Episode episode;
    
    
    public Podcast23700_Episode$AudioCacheServiceReceiver(Podcast23700_Episode episode){
        super();
        this.episode = episode;
    }
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
        String action = intent.getAction();
        
        // Only the cache file this screen uses counts: a load of any other file leaves the menu
        // untouched.
        if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED".equals(action)){
            String filename = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
            if (filename != null && filename.equals("Podcast23700_cache.dat")){
                episode.updateMenuItems();
            }
        }
        else {
            if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADING".equals(action)){
                String url = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
                // An absent or empty URL is dropped before comparing, since getCurrentUrl returns
                // an empty string when no track is shown.
                if (url != null && url.length() > 0){
                    if (url.equals(episode.getCurrentUrl())){
                        episode.updateMenuItems();
                    }
                }
            }
            else {
                if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED".equals(action)
                        || "com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)){
                    String url = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
                    if (url != null && url.length() > 0){
                        if (url.equals(episode.getCurrentUrl())){
                            // The progress bar is looked up lazily and kept on the screen, where
                            // the downloader receiver reuses it; a layout without it simply skips
                            // the hide.
                            if (episode.downloadProgress == null){
                                episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                            }
                            if (episode.downloadProgress != null){
                                // 8 is View.GONE.
                                episode.downloadProgress.setVisibility(8);
                            }
                            episode.updateMenuItems();
                            // AUTOPLAY defaults to false, so a download finished without that flag
                            // only records DOWNLOADED and leaves playback alone.
                            if (intent.getBooleanExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false)){
                                Intent autoplayIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
                                
                                episode.setStatusText(CacheStatus.PLAYING);
                                 // The status is stored together with the service's playback
                                 // position when the service is bound. For example, a position of
                                 // 42000 is written with PLAYING. With no service the position
                                 // reads as -1 and only the status is written.
                                 if (url != null && episode.audioCache != null && episode.playlist != null){
                                     int progress = (episode.audioService != null ? episode.audioService.getPosition() : -1);
                                     if (progress != -1){
                                         episode.audioCache.putStatusWithInt(url, progress, CacheStatus.PLAYING);
                                     }
                                     else {
                                         episode.audioCache.putStatus(url, CacheStatus.PLAYING);
                                     }
                                 }
                                 
                                 // Player type 2 is the value every play intent from this screen
                                 // carries, and the only one AudioServiceReceiver reacts to.
                                 autoplayIntent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", episode.currentTrack);
                                 autoplayIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
                                 episode.startPlayback(autoplayIntent);
                            }
                            else {
                                episode.setStatusText(CacheStatus.DOWNLOADED);
                                if (url != null && episode.audioCache != null && episode.playlist != null){
                                    int progress = (episode.audioService != null ? episode.audioService.getPosition() : -1);
                                    if (progress != -1){
                                        episode.audioCache.putStatusWithInt(url, progress, CacheStatus.DOWNLOADED);
                                    }
                                    else {
                                        episode.audioCache.putStatus(url, CacheStatus.DOWNLOADED);
                                    }
                                }
                            }
                        }
                    }
                    
                }
                else {
                    if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED".equals(action)){
                        String url = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
                        if (url != null && url.length() > 0){
                            if (url.equals(episode.getCurrentUrl())){
                                // The deleted notice stays for 4.5 seconds; StatusResetTask then
                                // replaces it with the playing, paused or cached status. Without a
                                // handler the notice simply remains.
                                episode.setStatusMessage(context.getString(R.string.status_deleted));
                                if (episode.uiHandler != null){
                                    episode.uiHandler.postDelayed(new StatusResetTask(this), 4500);
                                }
                                
                                // Toast duration 1 is Toast.LENGTH_LONG.
                                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), 1).show();
                            }
                        }
                        
                    }
                    else {
                        if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED".equals(action)){
                            String url = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
                            if (url != null && url.length() > 0){
                                if (url.equals(episode.getCurrentUrl())){
                                    episode.setStatusText(CacheStatus.CANCELLED);
                                    episode.updateMenuItems();
                                }
                            }
                            
                        }
                        else {
                            if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR".equals(action)){
                                String url = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
                                if (url != null && url.length() > 0){
                                    if (url.equals(episode.getCurrentUrl())){
                                        String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
                                        // A message from the service is shown inside the
                                        // error_message string; without one the generic ERROR
                                        // label is used.
                                        if (errorMessage != null && errorMessage.length() > 0){
                                            episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                                        }
                                        else {
                                            episode.setStatusText(CacheStatus.ERROR);
                                        }
                                        episode.updateMenuItems();
                                    }
                                }
                                
                            }
                            else {
                                if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE".equals(action)){
                                    // This action names the track in the FILE extra rather than
                                    // FROM_URI, and that value is likewise compared with the
                                    // current URL.
                                    String file = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILE");
                                    if (file != null && file.length() > 0){
                                        if (file.equals(episode.getCurrentUrl())){
                                            String statusName = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATUS");
                                            if (statusName != null){
                                                // The STATUS extra carries a CacheStatus name, which
                                                // valueOf turns back into the value; a missing extra
                                                // leaves the display unchanged.
                                                CacheStatus status = CacheStatus.valueOf(statusName);
                                                episode.setStatusText(status);
                                                episode.updateMenuItems();
                                            }
                                        }
                                    }
                                    
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    
    }
