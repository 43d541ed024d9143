/*
 * Turns FileDownloader broadcasts about the shown track into status text, a download progress bar
 * and download menu updates. Progress shows "x of y" text and a bar when the total size is known,
 * and a byte count alone when it is not. Cancel and error both hide the bar; an error shows its
 * message when the broadcast carries one.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast23702_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast23702_Episode activity;
	
	public Podcast23702_Episode$FileDownloaderReceiver(Podcast23702_Episode activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(activity.getCurrentFile())) {
				// Both counts default to 0 when missing, which selects the size-unknown branch
				// below.
				long progress = intent.getLongExtra("com.mivorio.dev628627.app632119.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.mivorio.dev628627.app632119.extra.TOTAL_BYTES", 0);
				
				// A total of 0 means the size is unknown, so no bar can be drawn and only the
				// bytes so far are shown.
				if (total > 0) {
					activity.setStatusText(TimeFormatter.formatProgress(context,
							progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
					
					// Both counts go through toProgressUnits to get the int values ProgressBar takes.
					int downloaded = TimeFormatter.toProgressUnits(progress);
					int totalBytes = TimeFormatter.toProgressUnits(total);
					// updateDownloadProgress hides the bar once progress reaches max, so the final
					// progress broadcast removes it.
					activity.updateDownloadProgress(downloaded, totalBytes);
				}
				else {
					activity.setStatusText(TimeFormatter.formatBytes(context,
							progress, context.getString(R.string.downloading_x_bytesize)));
				}
				// The menus are refreshed on every progress broadcast, so the cancel-download
				// entry follows the cache's DOWNLOADING status.
				activity.updateDownloadMenus();
			}
		}
		else if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(activity.getCurrentFile())) {
				// CANCELLED is shown as the status, and the bar goes away because no more progress
				// will arrive.
				activity.setPlaybackStatus(CacheStatus.CANCELLED);
				activity.hideDownloadProgress();
				activity.updateDownloadMenus();
			}
		}
		else if ("com.mivorio.dev628627.app632119.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(activity.getCurrentFile())) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
				// A non-empty message is shown inside the error text; otherwise the generic ERROR
				// label is used.
				if (errorMessage != null && errorMessage.length() > 0)
					activity.setStatusText(context.getString(R.string.error_message, errorMessage));
				else
					activity.setPlaybackStatus(CacheStatus.ERROR);
				activity.hideDownloadProgress();
				activity.updateDownloadMenus();
			}
		}
	}
}
