/*
 * Reacts to audio cache broadcasts for the list activity it was built with. A status change
 * redraws the list. A finished download, or one already in the cache, starts playback at that
 * track, but only when the URI is in the activity's playlist and the broadcast asked for autoplay.
 * Deleting a playlist track shows a toast. Loading this podcast's cache file starts a status
 * refresh and redraws the list. An error with a message is shown as a toast, and a cancellation is
 * matched but changes nothing.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast23700$AudioCacheServiceReceiver extends BroadcastReceiver
{
	/**
	 * The activity whose playlist, adapter and services the branches below read and drive; it is
	 * set once in the constructor.
	 */
	final Podcast23700 activity;

	public Podcast23700$AudioCacheServiceReceiver(final Podcast23700 fromActivity)
	{
		activity = fromActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final Podcast23700 activity = this.activity;
		Podcast23700.shouldAutoPlay();
		String action = intent.getAction();

		if("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		{
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if(adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		} else if("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String from_uri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if(from_uri != null && from_uri.length() > 0)
			{
				boolean autoplay = false;
				int track_index = -1;

				if(activity.playlist != null)
				{
					// indexOfUri gives -1 for a URI that is not in the playlist, and with no
					// playlist the index stays -1. Either way, downloads that belong to other
					// lists never start playback here.
					track_index = activity.playlist.indexOfUri(from_uri);
				}
				if(track_index != -1)
				{
					autoplay = intent.getBooleanExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);

					if(autoplay)
					{
						// When the service is bound, it gets this playlist first, so the PLAY
						// intent's TRACK_INDEX refers to this list. When it is not bound,
						// startAudioService below binds it.
						if(activity.audioService != null)
						{
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.resetPlayer();
							activity.audioService.setUserInitiated(Podcast23700.shouldAutoPlay());
						}
						Intent play_intent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, activity, AudioService.class);
						play_intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", track_index);
						play_intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);

						activity.startService(play_intent);
						// startAudioService binds only when the activity is neither bound nor
						// binding, so calling it after each autoplay adds no second binding.
						activity.startAudioService();
					}
				}
			}
		} else if("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED".equals(action)) {
			String from_uri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if(from_uri != null && from_uri.length() > 0)
			{
				if(activity.playlist != null && activity.playlist.indexOfUri(from_uri) != -1)
				{
					Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		} else if("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
			// Only this podcast's cache file counts. Loads of any other cache file are ignored, so
			// they neither refresh statuses nor redraw the list.
			if(filename != null && filename.equals("Podcast23700_cache.dat"))
			{
				Podcast23700.startTrackInfoLoader(activity);

				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		} else if("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED".equals(action)) {
		} else if("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR".equals(action)) {
			String message = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
			if(message != null && message.length() > 0)
			{
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		}
	}
}
