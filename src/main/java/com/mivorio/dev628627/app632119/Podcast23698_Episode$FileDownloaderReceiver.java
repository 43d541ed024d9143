/*
 * Shows file-download progress for the episode's shown track. PROGRESS, CANCELLED and ERROR
 * broadcasts are matched by action and applied only when their FROM_URI equals the episode's
 * getCurrentFile(). PROGRESS writes a byte count into the status line and fills the download bar.
 * CANCELLED and ERROR set the status and hide the bar. Every handled branch ends in
 * updateDownloadMenu, so the menu follows the download state.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;

public class Podcast23698_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * The screen whose status text, progress bar field and menu items are updated.
     */
    final Podcast23698_Episode episode;

    public Podcast23698_Episode$FileDownloaderReceiver(Podcast23698_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentFile())) {
                long progressBytes = intent.getLongExtra("com.mivorio.dev628627.app632119.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.mivorio.dev628627.app632119.extra.TOTAL_BYTES", 0);
                // A total of 0, the default when the size is unknown, shows only the bytes
                // received so far and leaves the bar as it is.
                if (totalBytes > 0) {
                    this.episode.setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    if (this.episode.downloadProgress == null) {
                        this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
                    }
                    if (this.episode.downloadProgress != null) {
                        // Both counts go through the same conversion, so max and progress are in
                        // the same units. The bar takes int values, while the byte counts arrive
                        // as longs.
                        int progressValue = TimeFormatter.toProgressUnits(progressBytes);
                        int totalValue = TimeFormatter.toProgressUnits(totalBytes);
                        this.episode.downloadProgress.setMax(totalValue);
                        this.episode.downloadProgress.setProgress(progressValue);
                        // 0 is View.VISIBLE and 8 is View.GONE. For example, 5 of 10 units keeps
                        // the bar shown, and 10 of 10 hides it.
                        this.episode.downloadProgress.setVisibility(progressValue < totalValue ? 0 : 8);
                    }
                } else {
                    this.episode.setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }
                // The menu is refreshed on each progress update, so the download and cancel items
                // follow the cache's status while bytes arrive.
                this.episode.updateDownloadMenu();
            }
        } else if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentFile())) {
                // A cancelled download hides the bar right away; otherwise it would keep the last
                // progress value.
                this.episode.setStatus(CacheStatus.CANCELLED);
                if (this.episode.downloadProgress == null) {
                    this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
                }
                if (this.episode.downloadProgress != null) {
                    this.episode.downloadProgress.setVisibility(8);
                }
                this.episode.updateDownloadMenu();
            }
        } else if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(this.episode.getCurrentFile())) {
                String message = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
                // As with cache errors, an empty message falls back to the generic ERROR label.
                if (message == null || message.length() <= 0) {
                    this.episode.setStatus(CacheStatus.ERROR);
                } else {
                    this.episode.setStatusText(context.getString(R.string.error_message, message));
                }
                if (this.episode.downloadProgress == null) {
                    this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
                }
                if (this.episode.downloadProgress != null) {
                    this.episode.downloadProgress.setVisibility(8);
                }
                this.episode.updateDownloadMenu();
            }
        }
    }
}
