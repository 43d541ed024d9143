/*
 * Turns broadcasts from the audio cache service into updates of the episode screen it was built
 * with. Every action except LOADED is acted on only when its URI extra equals the shown track's
 * URI, so events about other episodes are dropped. A matching event refreshes the status line, the
 * download progress bar and the options menu through the screen's package-private fields and
 * methods. A finished or already cached download can also start playback, and it records the new
 * status in the cache together with the player's current position.
 */
package com.mivorio.dev628627.app632119;

import com.mivorio.dev628627.app632119.Podcast23701_Episode.ClearStatusRunnable;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast23701_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
	/**
	 * The screen that every event updates. Its fields are read and written directly, and a
	 * receiver registered without a handler gets its broadcasts on the main thread, where those
	 * views may be touched.
	 */
	final Podcast23701_Episode episode;

	public Podcast23701_Episode$AudioCacheServiceReceiver(Podcast23701_Episode episode)
	{
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		if ( "com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED".equals( action ) )
		{
			final String fileName = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
			// LOADED carries a file name instead of a URI. Only the cache file this screen
			// switches to and saves refreshes the menu.
			if (fileName != null && fileName.equals( "Podcast23701_cache.dat"))
			{
				episode.updateMenuItems();
			}
		} else if ( "com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADING".equals( action ) )
		{
			final String uri = intent.getStringExtra( "com.mivorio.dev628627.app632119.extra.FROM_URI" );
			// getCurrentUri returns an empty string when no valid track is shown. The length check
			// stops an empty extra from matching it.
			if ( uri != null && uri.length() > 0 && uri.equals( episode.getCurrentUri() ) )
			{
				episode.updateMenuItems();
			}
		} else if ( "com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED".equals( action ) ||
				"com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) )
		{
			final String uri = intent.getStringExtra( "com.mivorio.dev628627.app632119.extra.FROM_URI" );
			if ( uri != null && uri.length() > 0 && uri.equals( episode.getCurrentUri() ) )
			{
				// The bar is looked up lazily and kept on the screen. It is hidden here because
				// the download is over.
				if ( episode.downloadProgress == null )
					episode.downloadProgress = (ProgressBar) episode.findViewById( R.id.download_progress );
				if ( episode.downloadProgress != null )
					episode.downloadProgress.setVisibility( View.GONE );
				episode.updateMenuItems();
				// AUTOPLAY defaults to false, so a broadcast without it only marks the file as
				// downloaded.
				final boolean playing = intent.getBooleanExtra( "com.mivorio.dev628627.app632119.extra.AUTOPLAY", false );
				if ( playing )
				{
					final Intent i = new Intent( "com.mivorio.dev628627.app632119.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class );
					episode.showStatus( CacheStatus.PLAYING );
					if ( episode.cacheService != null && episode.playlist != null )
					{
						// -1 stands for no bound player. With a player at, say, 42000 ms, the
						// status is stored with that position so playback can resume there.
						int seek = -1;
						if ( episode.audioService != null )
							seek = episode.audioService.getPosition();
						if ( seek != -1 )
							episode.cacheService.putStatusWithInt( uri, seek, CacheStatus.PLAYING );
						else
							episode.cacheService.putStatus( uri, CacheStatus.PLAYING );
					}
					i.putExtra( "com.mivorio.dev628627.app632119.extra.TRACK_INDEX", episode.currentTrack );
					// Player type 2 is the value the screen's AudioServiceReceiver accepts, so the
					// player's state broadcasts for this playback come back to this screen.
					i.putExtra( "com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 0x2 );
					// Starts the player service, and binds it too when the screen is not yet
					// bound.
					episode.startPlayerService( i );
				} else
				{
					episode.showStatus( CacheStatus.DOWNLOADED );
					if ( episode.cacheService != null && episode.playlist != null )
					{
						int seek = -1;
						if ( episode.audioService != null )
							seek = episode.audioService.getPosition();
						if ( seek != -1 )
							episode.cacheService.putStatusWithInt( uri, seek, CacheStatus.DOWNLOADED );
						else
							episode.cacheService.putStatus( uri, CacheStatus.DOWNLOADED );
					}
				}
			}
		} else if ( "com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED".equals( action ) )
		{
			final String uri = intent.getStringExtra( "com.mivorio.dev628627.app632119.extra.FROM_URI" );
			if ( uri != null && uri.length() > 0 && uri.equals( episode.getCurrentUri() ) )
			{
				episode.setStatusMessage( context.getString( R.string.status_deleted ) );
				final Handler handler = episode.handler;
				if ( handler != null )
					handler.postDelayed( new ClearStatusRunnable(this), 4500L );
				Toast.makeText( episode, context.getString( R.string.downloaded_file_deleted ), Toast.LENGTH_LONG ).show();
			}
		} else if ( "com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED".equals( action ) )
		{
			final String uri = intent.getStringExtra( "com.mivorio.dev628627.app632119.extra.FROM_URI" );
			if ( uri != null && uri.length() > 0 && uri.equals( episode.getCurrentUri() ) )
			{
				episode.showStatus( CacheStatus.CANCELLED );
				episode.updateMenuItems();
			}
		} else if ( "com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR".equals( action ) )
		{
			final String uri = intent.getStringExtra( "com.mivorio.dev628627.app632119.extra.FROM_URI" );
			if ( uri != null && uri.length() > 0 && uri.equals( episode.getCurrentUri() ) )
			{
				final String message = intent.getStringExtra( "com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE" );
				// A non-empty message is shown inside the error_message text; otherwise the
				// generic ERROR label is shown.
				if ( message != null && message.length() > 0 )
					episode.setStatusMessage( context.getString( R.string.error_message, message ) );
				else
					episode.showStatus( CacheStatus.ERROR );
				episode.updateMenuItems();
			}
		} else if ( "com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE".equals( action ) )
		{
			// STATUS_CHANGE names its track under the FILE extra, not FROM_URI.
			final String uri = intent.getStringExtra( "com.mivorio.dev628627.app632119.extra.FILE" );
			if ( uri != null && uri.length() > 0 && uri.equals( episode.getCurrentUri() ) )
			{
				final String sStatus = intent.getStringExtra( "com.mivorio.dev628627.app632119.extra.STATUS" );
				if ( sStatus != null )
				{
					// The STATUS extra must be the name of a CacheStatus constant, because valueOf
					// throws for any other string.
					final CacheStatus status = CacheStatus.valueOf( sStatus );
					episode.showStatus( status );
					episode.updateMenuItems();
				}
			}
		}
	}
}
