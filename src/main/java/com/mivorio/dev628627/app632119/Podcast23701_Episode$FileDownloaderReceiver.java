/*
 * Shows the file downloader's progress, cancellation and errors for the episode on screen. A
 * broadcast is ignored unless its FROM_URI matches the shown track's URI; a match updates the
 * status text, the download progress bar and the options menu. The bar is found lazily and stored
 * on the screen, where the cache receiver also hides it once the download finishes.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast23701_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
	final Podcast23701_Episode episode;
	
	public Podcast23701_Episode$FileDownloaderReceiver(Podcast23701_Episode episode)
	{
		super();
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		if ( "com.mivorio.dev628627.app632119.FileDownloader.broadcast.PROGRESS".equals( action ) )
		{
			final String fromUri = intent.getStringExtra( "com.mivorio.dev628627.app632119.extra.FROM_URI" );
			// getCurrentUri returns an empty string when no valid track is shown, so the length
			// check stops an empty extra from matching it.
			if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( episode.getCurrentUri() ) )
			{
				final long progress = intent.getLongExtra( "com.mivorio.dev628627.app632119.extra.PROGRESS_BYTES", 0L );
				final long total = intent.getLongExtra( "com.mivorio.dev628627.app632119.extra.TOTAL_BYTES", 0L );
				// With a known total the screen shows an x-of-y message and the bar. Without one,
				// since the extra defaults to 0, it shows only the bytes received so far.
				if ( total > 0 )
				{
					episode.setStatusMessage( TimeFormatter.formatProgress( context, progress, total, context.getString( R.string.downloading_x_of_y_bytesize ) ) );
					// Both counts pass through the same conversion, so the bar's max and its
					// progress are in the same units and fit the int the ProgressBar takes.
					final int progressKb = TimeFormatter.toProgressUnits( progress );
					final int totalKb = TimeFormatter.toProgressUnits( total );
					if ( episode.downloadProgress == null )
						episode.downloadProgress = (ProgressBar) episode.findViewById( R.id.download_progress );
					if ( episode.downloadProgress != null )
					{
						episode.downloadProgress.setMax( totalKb );
						episode.downloadProgress.setProgress( progressKb );
						// The bar hides itself once the progress reaches the total, for example
						// 100 of 100 units.
						episode.downloadProgress.setVisibility( progressKb < totalKb ? View.VISIBLE : View.GONE );
					}
				} else
					episode.setStatusMessage( TimeFormatter.formatBytes( context, progress, context.getString( R.string.downloading_x_bytesize ) ) );
				// The download, cancel and delete entries depend on the cache status, which the
				// download changes.
				episode.updateMenuItems();
			}
		} else if ( "com.mivorio.dev628627.app632119.FileDownloader.broadcast.CANCELLED".equals( action ) )
		{
			final String fromUri = intent.getStringExtra( "com.mivorio.dev628627.app632119.extra.FROM_URI" );
			if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( episode.getCurrentUri() ) )
			{
				// Cancellation ends the download, so the bar is hidden as well.
				episode.showStatus( CacheStatus.CANCELLED );
				if ( episode.downloadProgress == null )
					episode.downloadProgress = (ProgressBar) episode.findViewById( R.id.download_progress );
				if ( episode.downloadProgress != null )
					episode.downloadProgress.setVisibility( View.GONE );
				episode.updateMenuItems();
			}
		} else if ( "com.mivorio.dev628627.app632119.FileDownloader.broadcast.ERROR".equals( action ) )
		{
			final String fromUri = intent.getStringExtra( "com.mivorio.dev628627.app632119.extra.FROM_URI" );
			if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( episode.getCurrentUri() ) )
			{
				final String errorMessage = intent.getStringExtra( "com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE" );
				// A non-empty message is shown inside the error_message text; otherwise the
				// generic ERROR label is shown.
				if ( errorMessage != null && errorMessage.length() > 0 )
					episode.setStatusMessage( context.getString( R.string.error_message, errorMessage ) );
				else
					episode.showStatus( CacheStatus.ERROR );
				if ( episode.downloadProgress == null )
					episode.downloadProgress = (ProgressBar) episode.findViewById( R.id.download_progress );
				if ( episode.downloadProgress != null )
					episode.downloadProgress.setVisibility( View.GONE );
				episode.updateMenuItems();
			}
		}
	}
}
