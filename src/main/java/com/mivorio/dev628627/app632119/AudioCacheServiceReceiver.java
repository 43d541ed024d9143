/*
 * Turns the audio cache service's broadcasts into updates of the podcast list activity it was
 * built with. A status change or a loaded cache index redraws the list rows. A finished or
 * already-cached download that carries the autoplay flag starts that track. Deletions and error
 * messages raise toasts. The receiver reads and writes the activity's package-visible fields
 * (playlist, audioService, metadataTask) directly; the activity registers it in onStart and
 * unregisters it in onStop.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    	final Podcast23705 podcast;
     	 
		public AudioCacheServiceReceiver(Podcast23705 podcast)
		{
			super();
			this.podcast = podcast;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A status change only needs the rows redrawn. getListAdapter stays null until
			// bindListAdapter has run, which is why the result is checked before use.
			if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				BaseAdapter base = (BaseAdapter) podcast.getListAdapter();
				if (base != null)
					base.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String uri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					// The URI must belong to the activity's current playlist. A download for a
					// track of another playlist, or one that arrives before any playlist is
					// loaded, gives -1 and is ignored.
					final int index = this.podcast.playlist != null ? this.podcast.playlist.indexOfUri(uri) : -1;
					if (index != -1 && intent.getBooleanExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false))
					{
						if (podcast.audioService != null)
						{
							// When the service is bound, it is given this playlist first, so the
							// TRACK_INDEX sent below refers to the same playlist the index was
							// looked up in.
							podcast.audioService.setPlaylist(podcast.playlist);
							podcast.audioService.resetPlayer();
							podcast.audioService.setUserInitiated(true);
						}
						Intent playIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, podcast, AudioService.class);
						playIntent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
						podcast.startService(playIntent);
						// startAudioService binds only when the activity is neither connected nor
						// already binding, so calling it after startService adds no second bind.
						podcast.startAudioService();
					}
				}
			}
			else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED".equals(action))
			{
				final String uri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (this.podcast.playlist != null && this.podcast.playlist.indexOfUri(uri) != -1)
						Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED".equals(action))
			{
				final String cacheIndexFilename = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
				// Only this index file name triggers the metadata task. LOADED broadcasts for any
				// other cache index file are ignored.
				if (cacheIndexFilename != null && cacheIndexFilename.equals("Podcast23705_cache.dat"))
				{
					// A new task is created on each matching LOADED broadcast. The activity's
					// onStop cancels and clears this field.
					this.podcast.metadataTask = new PlaylistCacheTask(podcast);
					if (this.podcast.metadataTask != null)
						this.podcast.metadataTask.execute(new Void[0]);
					BaseAdapter base = (BaseAdapter) this.podcast.getListAdapter();
					if (base != null)
						base.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR".equals(action))
			{
				final String error = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0)
					Toast.makeText(podcast, error, Toast.LENGTH_LONG).show();
			}
		}
    }
