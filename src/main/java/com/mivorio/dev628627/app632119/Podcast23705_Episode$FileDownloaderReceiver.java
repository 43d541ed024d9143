/*
 * Reflects the file downloader's progress, cancel and error broadcasts for the track currently
 * shown on the episode screen. Each branch ignores broadcasts whose FROM_URI is empty or differs
 * from the episode's current URL. Progress updates set the status text and a per-download progress
 * bar, which is found lazily and stored on the episode. Cancel and error hide that bar. Every
 * matching branch ends by refreshing the download menu, so its items follow the new state.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast23705_Episode$FileDownloaderReceiver extends BroadcastReceiver
{

	final Podcast23705_Episode episode;

	public Podcast23705_Episode$FileDownloaderReceiver(Podcast23705_Episode episode2)
	{
		super();
		episode = episode2;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
				long progressBytes = intent.getLongExtra("com.mivorio.dev628627.app632119.extra.PROGRESS_BYTES", 0L);
				long totalBytes = intent.getLongExtra("com.mivorio.dev628627.app632119.extra.TOTAL_BYTES", 0L);
				// With an unknown total (0 or below), only the bytes received so far are shown,
				// and the progress bar is left as it was.
				if (totalBytes > 0) {
					episode.setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
					// Both byte counts go through the same toProgressUnits conversion, so the
					// bar's int max and progress are in the same units.
					int humanizedProgress = TimeFormatter.toProgressUnits(progressBytes);
					int humanizedTotal = TimeFormatter.toProgressUnits(totalBytes);
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(humanizedTotal);
						episode.downloadProgress.setProgress(humanizedProgress);
						// The bar stays visible only while progress is below the total; e.g. 5 of
						// 5 units hides it, and 4 of 5 shows it.
						if (humanizedProgress < humanizedTotal) {
							episode.downloadProgress.setVisibility(View.VISIBLE);
						} else {
							episode.downloadProgress.setVisibility(View.GONE);
						}
					}
				} else {
					episode.setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
				}
				episode.updateDownloadMenu();
			}
		} else if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
				episode.setStatus(CacheStatus.CANCELLED);
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateDownloadMenu();
			}
		} else if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
				// A non-empty message is formatted into the status line; without one the generic
				// ERROR label is shown instead.
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText(context.getString(R.string.error_message, errorMessage));
				}
				else {
					episode.setStatus(CacheStatus.ERROR);
				}
				// This is the same lazy lookup as in the progress branch, because an error can
				// arrive before any progress broadcast has stored the bar.
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateDownloadMenu();
			}
		}
	}
}
