package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Our receiver for the audio service, through which we keep our playback controls up to date
 */
public class Podcast23704_Episode$AudioServiceReceiver extends BroadcastReceiver
{
	// need access to the parent
	final Podcast23704_Episode episode;
	/**
	* Initialize our receiver
	* 
	* @param episode parent activity
	*/
	public Podcast23704_Episode$AudioServiceReceiver(Podcast23704_Episode episode)
	{
		super();
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED".equals(action))
		{
			// Update our buttons
			String state = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATE");
			// A missing PLAYER_TYPE reads as 0 and so never matches.
			int player = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 0);
			// The state applies only for player type 2, when the playlist's current index is the
			// track on screen and the broadcast item is that same item.
			AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev628627.app632119.extra.CURRENT_ITEM");
			// need to see if we're on this same footing
			if ((player == 2) && (episode.playlist != null) && (audioItem != null) &&
				(episode.playlist.getCurrentIndex() == episode.currentTrack) && audioItem.isSameItem(episode.playlist.getCurrentItem()))
			{
				// STATE must be an exact PlaybackState constant name.
				PlaybackState playState = PlaybackState.valueOf(state);
				Podcast23704_Episode.showPlaybackState(episode, playState);
				if (playState == PlaybackState.Playing)
				{
					// Playing may have moved the playlist's current index, so the jump entry is
					// rechecked.
					episode.updateGotoTrackItem();
				}
			}
			else
			{
				// different audio player, or different item - stop updating our progress, and indicate
				// our new state
				episode.resetProgress();
				Podcast23704_Episode.showPlayButton(episode);
				episode.startProgressTicker();
			}
		}
		else if ("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED".equals(action))
		{
			// We are updating our progress, as we are playing
			String currentFile = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILE");
			if (episode.isCurrentFile(currentFile))
			{
				// The position is in milliseconds and reads as 0 when missing.
				int position = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null)
				{
					episode.seekBar.setProgress(position);
					episode.setCurrentTime(TimeFormatter.formatMillis(position));
				}
				// update cache as well
				if (episode.cacheService != null)
				{
					// Stored per file, so reopening the episode resumes here.
					episode.cacheService.putInt(currentFile, position);
				}
			}
		}
		else if ("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			// don't need to do anything here, as we aren't displaying that with this layout
		}
		else if ("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED".equals(action))
		{
			// Reads as -1 when the extra is missing.
			int track = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", -1);
			// switching to a different track, so load it
			if (track != episode.currentTrack)
			{
				// The same track is not reloaded.
				Podcast23704_Episode.showTrack(episode, track);
			}
		}
		else if ("com.mivorio.dev628627.app632119.broadcast.ERROR".equals(action))
		{
			// Errors are shown only while bound to the audio service.
			if (episode.audioService != null)
			{
				Podcast23704_Episode.showCacheStatus(episode, CacheStatus.ERROR);
			}
		}
	}
}
