/*
 * Shows download progress, cancellation and errors from the file downloader on the episode screen
 * passed to the constructor. Each branch acts only when the FROM_URI extra equals the shown
 * track's URI. Progress updates the status text and a lazily found progress bar; a cancel or an
 * error hides that bar. Every matched branch ends by refreshing the download menu items.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast23706_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * The screen whose status text, progress bar field and menu this receiver updates.
     */
    final Podcast23706_Episode episode;

    public Podcast23706_Episode$FileDownloaderReceiver(Podcast23706_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                // Both byte counts default to 0 when their extra is missing.
                long downloadBytes = intent.getLongExtra("com.mivorio.dev628627.app632119.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.mivorio.dev628627.app632119.extra.TOTAL_BYTES", 0);
                // A total of 0 or less means the size is unknown. In that case only the downloaded
                // byte count is shown, and the progress bar is left as it was.
                if (totalBytes > 0) {
                    episode.showStatus(TimeFormatter.formatProgress(context, downloadBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both counts go through the same conversion, so progress and max share one
                    // scale and can be compared directly.
                    int progress = TimeFormatter.toProgressUnits(downloadBytes);
                    int max = TimeFormatter.toProgressUnits(totalBytes);
                    if (episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }

                    if (episode.downloadProgress != null) {
                        episode.downloadProgress.setMax(max);
                        episode.downloadProgress.setProgress(progress);
                        // The bar stays visible until progress reaches max. For example, converted
                        // values of 40 of 100 show it, and 100 of 100 hides it.
                        episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                    }
                }
                else {
                    episode.showStatus(TimeFormatter.formatBytes(context, downloadBytes, context.getString(R.string.downloading_x_bytesize)));
                }
                // The menu is refreshed on every progress event so that Cancel and Download follow
                // the cache status.
                episode.updateMenuItems();
            }
        }
        else if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                // The status text shows the cancelled label before the bar is hidden.
                episode.setStatusText(CacheStatus.CANCELLED);

                if (episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                }

                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }

                episode.updateMenuItems();
            }
        }
        else if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                String message = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
                // Error text from the downloader is shown inside the error string when present;
                // otherwise the generic ERROR label is used.
                if (message != null && message.length() > 0) {
                    episode.showStatus(context.getString(R.string.error_message, message));
                }
                else {
                    episode.setStatusText(CacheStatus.ERROR);
                }

                // The bar may not have been looked up yet if no progress event arrived, so it is
                // fetched here before being hidden.
                if (episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                }

                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }

                episode.updateMenuItems();
            }
        }
    }
}
