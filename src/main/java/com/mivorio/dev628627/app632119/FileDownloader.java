/*
 * Downloads a URL to a file on the service's single worker thread, handling one intent at a time,
 * and reports each stage by broadcast: DOWNLOADING, DOWNLOADED, ERROR, CANCELLED, plus PROGRESS
 * through broadcastProgress. Cancel requests are read in onStartCommand, on the main thread,
 * before they are queued. They reach the worker through shared volatile fields: cancelled,
 * currentUri and the downloader's own flag. A cancel for a URI that is not yet downloading is kept
 * in queuedCancels, and the worker skips that URI when it reaches it.
 */
package com.mivorio.dev628627.app632119;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	
	public FileDownloader() {
		// The name is used to label the worker thread.
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// onStartCommand still passes cancel intents to super, which queues them, so they arrive
		// here and are dropped.
		if ("com.mivorio.dev628627.app632119.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// cancellation is handled in onStartCommand
			return;
		}
		// currentUri is set before the queued-cancel check, so from this point a cancel for this
		// URI matches it in onStartCommand.
		currentUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
		// A download cancelled while it was queued was answered then; an earlier cancel is over.
		cancelled = false;
		// remove is true only once per recorded cancel: if the same URI is queued twice, only the
		// first of those intents is skipped.
		if (queuedCancels.remove(currentUri)) {
			return;
		}
		String path = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev628627.app632119.extra.UNACCEPTABLE_MIME_TYPES");
		// When the extra is missing, overwrite defaults to true.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev628627.app632119.extra.OVERWRITE", true);
		
		if (currentUri == null || path == null) {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
		} else {
			File file = downloadFile(
					currentUri,
					path,
					acceptHeader,
					unacceptableMimeTypes,
					overwrite);
			// cancelled is checked first, so a cancel during the download reports CANCELLED even
			// if downloadFile returned a file.
			if (cancelled) {
				broadcastCancelled(currentUri);
			} else if (file != null){
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
				broadcastDownloaded(currentUri, file.getAbsolutePath(), autoplay);
			}

		}
		
	}

	@Override
	public void onDestroy() {
		// This sets the flags the worker reads, in case a download is still running when the
		// service is destroyed.
		cancelled = true;
		if (downloader != null) {
			downloader.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is null when the system restarts the service, and then it is only passed to
		// super.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev628627.app632119.FileDownloader.action.CANCEL")) {
				String uri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
				// A cancel request without FROM_URI stops whatever is downloading. Another URI is
				// a queued download, cancelled before it starts; an empty URI is ignored.
				boolean cancelThis = uri == null;
				if (!cancelThis) {
					// Suppose the current URI is "a". A cancel for "a", or one with no URI, stops
					// the current download. A cancel for "b" is recorded and CANCELLED is sent at
					// once. A cancel with "" does nothing.
					if (uri.length() > 0 && uri.equals(currentUri)) {
						cancelThis = true;
					} else if (uri.length() > 0) {
						queuedCancels.add(uri);
						broadcastCancelled(uri);
					}
				}
				if (cancelThis) {
					cancelled = true;
					if (downloader != null) {
						downloader.cancelled = true;
					}
					// stopSelf() with no start id stops the service, so intents still in the queue
					// are not handled.
					stopSelf();
				}
			}
		}
		// super queues the intent for onHandleIntent, cancel intents included.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
	private File downloadFile(String from, String pathname, String acceptHeader, Collection unacceptableContentTypes, boolean overwrite) {

		if (from == null || pathname == null) {
			return null;
		}
		
		File file = new File(pathname);
		// For a directory path, the file name comes from the URL: directory "dl" with a URL ending
		// in "song.mp3" gives dl/song.mp3.
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(from, null, null);
			if (filename != null) {
				file = new File(file, filename);
			} else {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
		}

		// An existing file is returned without any network access, and the caller reports it as
		// DOWNLOADED.
		if (!overwrite && file.exists()) {
			return file;
		}

		// Use a wifi lock to keep the wifi radio awake during the download.
		WifiManager.WifiLock wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		
		try {
			
			if (wifiLock != null) {
				// The lock is not reference counted, so the single release in finally frees it.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
	
			// Broadcast notification of the download starting.
			String path = file.getAbsolutePath();
	
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", from);
			intent.putExtra("com.mivorio.dev628627.app632119.extra.TO_PATH", path);
			sendBroadcast(intent);
	
			// Save the file.
			try {
				// It is kept in a field so that onStartCommand and onDestroy, on other threads,
				// can set its cancelled flag.
				this.downloader = new DownloadProgressListener(this, from);
				DownloadProgressListener listener = this.downloader;
				if (from == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
				HttpURLConnection connection = HttpDownloader.openConnection(from, acceptHeader, null, 30000, 60000);
				if (connection != null) {
					// The content type is checked before the body is read; a match ends in the
					// IOException handler below and sends an ERROR broadcast.
					if (unacceptableContentTypes != null && HttpDownloader.hasContentType(connection, unacceptableContentTypes)) {
						connection.disconnect();
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					HttpDownloader.saveToFile(connection, file, listener);
				}
				// The file is returned even when openConnection returned null.
				return file;
	
			} catch (IOException e) {
				e.printStackTrace();
	
				broadcastError(from, e.getMessage());
				// null means ERROR has already been broadcast, so onHandleIntent sends nothing
				// more.
				return null;
			}
			
		} finally {
			
			// It runs on every exit path, exceptions included, so the lock is never left held.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
			
		}
	}

	/**
	 * Written on the worker thread and read from the main thread.
	 */
	DownloadProgressListener downloader;
	private void broadcastError(String uri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}
	
	private void broadcastDownloaded(String uri, String path, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev628627.app632119.extra.TO_PATH", path);
		intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
	
	private void broadcastCancelled(String cancelledUri) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.CANCELLED");
		intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", cancelledUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
	
	/**
	 * Package-private, so it can be called from outside this class; it sends bytes done and total
	 * bytes for a URI.
	 */
	final void broadcastProgress(String uri, long progress, long total) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev628627.app632119.extra.PROGRESS_BYTES", progress);
		intent.putExtra("com.mivorio.dev628627.app632119.extra.TOTAL_BYTES", total);
		sendBroadcast(intent);
	}

	/**
	 * volatile because the main thread writes it and the worker thread reads it.
	 */
	private volatile boolean cancelled;
	private volatile String currentUri;
	/**
	 * Synchronized because URIs are added on the main thread and removed on the worker thread.
	 */
	private final java.util.Set<String> queuedCancels = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());
	
	
}
