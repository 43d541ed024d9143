/*
 * Applies the audio player service's broadcasts to the episode screen. A state change updates the
 * play and pause buttons, the seek bar, the blinking time and the status, but only when it comes
 * from player type 2 and the service's current item is the track on screen; any other state change
 * resets the screen to a stopped look. Position broadcasts move the seek bar and store the
 * position in the cache as the resume point, and track changes make the screen follow the service.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast23701_Episode$AudioServiceReceiver extends BroadcastReceiver
{
	final Podcast23701_Episode episode;
	
	public Podcast23701_Episode$AudioServiceReceiver(Podcast23701_Episode episode)
	{
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		if ( "com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED".equals( action ) )
		{
			final String sState = intent.getStringExtra( "com.mivorio.dev628627.app632119.extra.STATE" );
			final int playerType = intent.getIntExtra( "com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 0 );
			final AudioItem item = (AudioItem) intent.getParcelableExtra( "com.mivorio.dev628627.app632119.extra.CURRENT_ITEM" );
			// All five must hold: player type 2, a loaded playlist, a current item in the extra,
			// the playlist's current index equal to the shown track, and that item being the
			// playlist's current one.
			if ( playerType == 0x2 && episode.playlist != null && item != null && episode.playlist.getCurrentIndex() == episode.currentTrack
					&& item.isSameItem( episode.playlist.getCurrentItem() ) )
			{
				// STATE must name a PlaybackState constant, because valueOf throws on null or on
				// any other string.
				final PlaybackState state = PlaybackState.valueOf( sState );
				episode.updatePlayButtons( state == PlaybackState.Playing );
				if ( state == PlaybackState.Playing )
				{
					episode.updateSeekBar();
					episode.stopProgressIndicator();
					// A cache status other than NONE wins over PLAYING; for example, a stored
					// STREAMING status is shown instead.
					final CacheStatus newStatus = episode.resolveStatus( episode.getCurrentUri(), CacheStatus.PLAYING);
					episode.showStatus( newStatus );
				} else if ( state == PlaybackState.Paused )
				{
					// While paused, the timer blinks the current time.
					episode.startProgressIndicator();
					episode.showStatus( CacheStatus.PAUSED );
				} else if ( state == PlaybackState.Stopped )
				{
					episode.resetProgress();
					episode.stopProgressIndicator();
					CacheStatus newStatus = episode.resolveStatus( episode.getCurrentUri(), CacheStatus.STOPPED );
					episode.showStatus( newStatus );
				} else if ( state == PlaybackState.Preparing )
				{
					episode.stopProgressIndicator();
					if ( episode.playlist != null )
					{
						AudioItem curItem = episode.playlist.getItem( episode.currentTrack );
						// Buffering is shown only for a downloadable item that is not in the
						// cache, or for any downloadable item while the cache service is unbound.
						if ( curItem != null && curItem.isDownloadable() && ( episode.cacheService == null || !episode.cacheService.isStored( curItem.getUri() ) ) )
						{
							episode.setStatusMessage( episode.getString( R.string.buffering ) );
						}
					}
				}
				final PlaybackState curState = PlaybackState.valueOf( sState );
				if ( curState == PlaybackState.Playing )
					episode.updateGotoMenu();
			} else
			{
				// Broadcasts for another player or track leave this screen showing a stopped track
				// at 0:00.
				episode.resetProgress();
				episode.updatePlayButtons( false );
				episode.stopProgressIndicator();
			}
		} else if ( "com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
		{
		} else if ( "com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED".equals( action ) )
		{
			final String fromUri = intent.getStringExtra( "com.mivorio.dev628627.app632119.extra.FILE" );
			// isCurrentFile rejects null and empty strings, so a broadcast without FILE is
			// ignored.
			if ( episode.isCurrentFile( fromUri ) )
			{
				final int position = intent.getIntExtra( "com.mivorio.dev628627.app632119.extra.SEEK_POSITION", 0 );
				if ( episode.getSeekBar() != null )
				{
					episode.seekBar.setProgress( position );
					episode.setCurrentTime( TimeFormatter.formatMillis( position ) );
				}
				if ( episode.cacheService != null )
					episode.cacheService.putInt( fromUri, position );
			}
		} else if ( "com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED".equals( action ) )
		{
			// -1 when the extra is missing.
			final int trackIndex = intent.getIntExtra( "com.mivorio.dev628627.app632119.extra.TRACK_INDEX", -1 );
			if ( trackIndex != episode.currentTrack )
				episode.showTrack( trackIndex );
		} else if ( "com.mivorio.dev628627.app632119.broadcast.ERROR".equals( action ) && episode.audioService != null )
		{
			episode.showStatus( CacheStatus.ERROR );
		}
	}
}
