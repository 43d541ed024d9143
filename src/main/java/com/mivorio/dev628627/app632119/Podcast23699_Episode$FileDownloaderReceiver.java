/*
 * Turns file-downloader broadcasts into on-screen download progress, cancellation and error
 * reports for the shown episode. Each action is ignored unless its FROM_URI extra equals the
 * screen's current URI. Progress updates the status text and a determinate bar; cancel and error
 * hide that bar. Every handled case ends by refreshing the download menu items. The bar is looked
 * up lazily through the screen's shared downloadProgress field, which the cache receiver also
 * hides when a download completes.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast23699_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	/**
	 * Screen whose status text, bar and menu these broadcasts update.
	 */
	final Podcast23699_Episode episode;

	public Podcast23699_Episode$FileDownloaderReceiver(Podcast23699_Episode xEpisode) {
		episode = xEpisode;
	}

		@Override
		public void onReceive(Context xContext, Intent xIntent) {
			String xAction = xIntent.getAction();
			if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.PROGRESS".equals(xAction)) {
				String xFromUri = xIntent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
				if (xFromUri != null && xFromUri.length() > 0 && xFromUri.equals(episode.getCurrentUri())) {
					// Both counts default to 0. A total of 0 is taken to mean the size is not
					// known.
					long xProgressBytes = xIntent.getLongExtra("com.mivorio.dev628627.app632119.extra.PROGRESS_BYTES", 0);
					long xTotalBytes = xIntent.getLongExtra("com.mivorio.dev628627.app632119.extra.TOTAL_BYTES", 0);

					// With a known total the text reads "x of y" and the bar is updated. Without
					// one, only the bytes so far are shown and the bar is left as it was.
					if (xTotalBytes > 0) {
						String xText = TimeFormatter.formatProgress(xContext, xProgressBytes, xTotalBytes, xContext.getString(R.string.downloading_x_of_y_bytesize));
						episode.setStatusText(xText);
						if (episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null) {
							// ProgressBar takes int values, so total and progress go through the
							// same conversion and keep their ratio on the bar.
							final int xTotalKilobytes = TimeFormatter.toProgressUnits(xTotalBytes);
							final int xProgressKilobytes = TimeFormatter.toProgressUnits(xProgressBytes);

							episode.downloadProgress.setMax(xTotalKilobytes);
							episode.downloadProgress.setProgress(xProgressKilobytes);
							// The bar hides itself once progress reaches the total. For example,
							// 500 of 500 units sets it to GONE, while 499 of 500 keeps it visible.
							episode.downloadProgress.setVisibility(xProgressKilobytes < xTotalKilobytes ? View.VISIBLE : View.GONE);
						}
					} else {
						String xText = TimeFormatter.formatBytes(xContext, xProgressBytes, xContext.getString(R.string.downloading_x_bytesize));
						episode.setStatusText(xText);
					}
					episode.updateMenuItems();
				}
			} else if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.CANCELLED".equals(xAction)) {
				String xFromUri = xIntent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
				if (xFromUri != null && xFromUri.length() > 0 && xFromUri.equals(episode.getCurrentUri())) {
					// The status changes before the bar is hidden and the menu is refreshed, so
					// the cancel item is re-evaluated against the new state.
					episode.setStatus(CacheStatus.CANCELLED);
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateMenuItems();
				}
			} else if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.ERROR".equals(xAction)) {
				String xFromUri = xIntent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
				if (xFromUri != null && xFromUri.length() > 0 && xFromUri.equals(episode.getCurrentUri())) {
					String xErrorMessage = xIntent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
					// A missing or empty message falls back to the generic ERROR label.
					if (xErrorMessage != null && xErrorMessage.length() > 0) {
						episode.setStatusText(xContext.getString(R.string.error_message, xErrorMessage));
					} else {
						episode.setStatus(CacheStatus.ERROR);
					}
					if (episode.downloadProgress == null) {
						// Same lazy lookup as for progress. An error can arrive before any
						// progress broadcast has found the bar.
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
