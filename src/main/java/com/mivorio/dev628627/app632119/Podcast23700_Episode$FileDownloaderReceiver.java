/*
 * Reacts to broadcasts from the file downloader for one Podcast23700_Episode screen, showing
 * download progress, cancellation and errors for the track it displays. Each branch first requires
 * the FROM_URI extra to equal the screen's current URL, so downloads of other episodes leave the
 * screen untouched. Progress updates write a byte count into the status line, drive the download
 * progress bar and refresh the download menu items. Cancellation and errors hide that bar again.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;

public class Podcast23700_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    
    final Podcast23700_Episode episode;
    
    
    public Podcast23700_Episode$FileDownloaderReceiver(Podcast23700_Episode episode){
        super();
        this.episode = episode;
    }
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.PROGRESS".equals(action)){
            String url = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            if (url != null && url.length() > 0){
                if (url.equals(episode.getCurrentUrl())){
                    // Both counts default to 0; a total of 0 or less is treated as an unknown
                    // size.
                    long progress = intent.getLongExtra("com.mivorio.dev628627.app632119.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev628627.app632119.extra.TOTAL_BYTES", 0);
                    if (total > 0){
                        // With a known size, the status shows both the downloaded and the total
                        // amount through the downloading_x_of_y_bytesize format.
                        episode.setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        
                        // Both counts pass through the same toProgressUnits conversion before
                        // being set as the bar's progress and maximum, which take int values.
                        int displayProgress = TimeFormatter.toProgressUnits(progress);
                        int displayTotal = TimeFormatter.toProgressUnits(total);
                        if (episode.downloadProgress == null){
                            episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                        }
                        if (episode.downloadProgress != null){
                            episode.downloadProgress.setMax(displayTotal);
                            episode.downloadProgress.setProgress(displayProgress);
                            // 0 is View.VISIBLE and 8 is View.GONE. The bar stays shown while the
                            // converted progress is below the converted total and hides once it
                            // reaches it: for example, 400 of 1000 units shows the bar and 1000 of
                            // 1000 hides it.
                            episode.downloadProgress.setVisibility(displayProgress < displayTotal ? 0 : 8);
                        }
                        
                        
                    }
                    else {
                        // With an unknown size only the downloaded amount is shown, and the bar is
                        // left as it is.
                        episode.setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    
                    // Refreshed on every progress broadcast so the download and cancel items
                    // follow the cache status.
                    episode.updateMenuItems();
                }
            }
            
        }
        else {
            if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.CANCELLED".equals(action)){
                String url = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
                if (url != null && url.length() > 0){
                    if (url.equals(episode.getCurrentUrl())){
                        episode.setStatusText(CacheStatus.CANCELLED);
                        // The bar is looked up lazily and kept on the screen, where the cache
                        // receiver shares it.
                        if (episode.downloadProgress == null){
                            episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                        }
                        if (episode.downloadProgress != null){
                            episode.downloadProgress.setVisibility(8);
                        }
                        episode.updateMenuItems();
                    }
                }
                
            }
            else {
                if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.ERROR".equals(action)){
                    String url = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
                    if (url != null && url.length() > 0){
                        if (url.equals(episode.getCurrentUrl())){
                            String message = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
                            // A detailed message is wrapped in error_message; otherwise the plain
                            // ERROR label is shown.
                            if (message != null && message.length() > 0){
                                episode.setStatusMessage(context.getString(R.string.error_message, message));
                            }
                            else {
                                episode.setStatusText(CacheStatus.ERROR);
                            }
                            if (episode.downloadProgress == null){
                                episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                            }
                            if (episode.downloadProgress != null){
                                episode.downloadProgress.setVisibility(8);
                            }
                            episode.updateMenuItems();
                        }
                    }
                    
                }
            }
        }
    }
    
    
    }
