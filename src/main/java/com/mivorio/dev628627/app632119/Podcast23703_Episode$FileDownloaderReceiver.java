/*
 * Shows file download progress for the episode screen's current track, and clears the progress
 * display when that download is cancelled or fails. Each branch first checks that the broadcast's
 * source URI is non-empty and equals the shown track's URI. It then updates the status line, the
 * progress bar and the download menu. With a known total size the bar is scaled to progress units;
 * with no total only the byte count is shown.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast23703_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast23703_Episode episode;

	public Podcast23703_Episode$FileDownloaderReceiver(Podcast23703_Episode episode) {
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if ((fromUri != null && fromUri.length() > 0) && fromUri.equals(episode.getCurrentFile())) {
				long progress = intent.getLongExtra("com.mivorio.dev628627.app632119.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.mivorio.dev628627.app632119.extra.TOTAL_BYTES", 0);

				// A total of 0, the default when the sender omits it, is treated as an unknown
				// size, so no bar is shown and only the bytes so far are reported.
				if (total > 0) {
					episode.setStatusMessage(TimeFormatter.formatProgress(
							context,
							progress,
							total,
							context.getString(R.string.downloading_x_of_y_bytesize)));
					// Both counts go through the same conversion, so the bar's max and its
					// progress use one unit. The bar stays visible while progress is below the
					// total and hides once the two are equal, so a completed transfer clears it
					// without another broadcast.
					int progressMillis = TimeFormatter.toProgressUnits(progress);
					int totalMillis = TimeFormatter.toProgressUnits(total);
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(totalMillis);
						episode.downloadProgress.setProgress(progressMillis);
						episode.downloadProgress.setVisibility((progressMillis < totalMillis) ? View.VISIBLE : View.GONE);
					}
				} else {
					episode.setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
				}
				// The menu is refreshed on every progress broadcast, so the download and cancel
				// entries follow the cache status as it changes.
				episode.updateDownloadMenu();
			}
		} else if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if ((fromUri != null && fromUri.length() > 0) && fromUri.equals(episode.getCurrentFile())) {
				// Cancel and error both hide the bar, so a download that stops early leaves no bar
				// on screen.
				episode.setStatusText(CacheStatus.CANCELLED);

				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateDownloadMenu();
			}
		} else if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
				String message = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					episode.setStatusMessage(context.getString(R.string.error_message, message));
				} else {
					episode.setStatusText(CacheStatus.ERROR);
				}
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateDownloadMenu();
			}
		}
	}
}
