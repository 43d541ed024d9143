/*
 * Turns progress, cancel and error broadcasts from the file downloader into updates on the episode
 * screen: its status text, its download progress bar and its download menu items. Each branch acts
 * only when the FROM_URI extra is non-empty and equal to the episode's current file URL, so
 * downloads of other episodes leave this screen alone.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Our receiver for the file downloader, through which we keep our download status up to date
 */
public class Podcast23704_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
	// need access to the parent
	final Podcast23704_Episode episode;
	/**
	* Initialize our receiver
	* 
	* @param episode parent activity
	*/
	public Podcast23704_Episode$FileDownloaderReceiver(Podcast23704_Episode episode)
	{
		super();
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
        String action = intent.getAction();
        // Progress broadcasts can arrive many times per download, and each one rewrites the status
        // line.
        if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.PROGRESS".equals(action))
        {
            String fileUrl = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(episode.getCurrentFileUrl()))
            {
                long progress = intent.getLongExtra("com.mivorio.dev628627.app632119.extra.PROGRESS_BYTES", 0L);
                long total = intent.getLongExtra("com.mivorio.dev628627.app632119.extra.TOTAL_BYTES", 0L);
                // A total of zero also covers a missing extra, read as an unknown size. In that
                // case only the byte count is written and the progress bar is left as it was. With
                // a known total, both the text and the bar are updated.
                if (total > 0L)
                {
                    episode.setStatusText(TimeFormatter.formatProgress(context, progress,
                                total, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Progress and total go through the same unit conversion before reaching the
                    // int-based ProgressBar. showDownloadProgress hides the bar once progress
                    // reaches max.
                    Podcast23704_Episode.showDownloadProgress(episode, TimeFormatter.toProgressUnits(progress),
                                TimeFormatter.toProgressUnits(total));
                }
                else
                {
                    episode.setStatusText(TimeFormatter.formatBytes(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                }
				// The menu refresh runs on each progress broadcast, so the download and cancel
				// entries follow the cache service's status while the download runs.
				episode.updateDownloadMenuItems();
            }
        }
        else if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String fileUrl = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(episode.getCurrentFileUrl()))
            {
                Podcast23704_Episode.showCacheStatus(episode, CacheStatus.CANCELLED);
				// The bar is hidden only after the CANCELLED label is shown. Without this, a
				// half-filled bar would stay visible.
				Podcast23704_Episode.hideDownloadProgress(episode);
				episode.updateDownloadMenuItems();
            }
        }
        else if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.ERROR".equals(action))
        {
            String fileUrl = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(episode.getCurrentFileUrl()))
            {
                String errMsg = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
                // A non-empty message is shown through the error_message format. Otherwise the
                // generic ERROR label is used, and in both cases the bar is hidden.
                if ((errMsg != null) && (errMsg.length() > 0))
                {
                    episode.setStatusText(context.getString(R.string.error_message, errMsg));
                }
                else
                {
                    Podcast23704_Episode.showCacheStatus(episode, CacheStatus.ERROR);
                }
		        Podcast23704_Episode.hideDownloadProgress(episode);
		        episode.updateDownloadMenuItems();
            }
        }
	}
}
