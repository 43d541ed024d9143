/*
 * Handles broadcasts from the audio cache service for the podcast list activity, reading and
 * changing that activity's package-visible fields directly. A status change or the load of this
 * podcast's cache file redraws the list rows. A finished or already-cached download can start
 * playback of the matching playlist track. Deleting a listed track shows a toast, and errors show
 * their message. The activity registers the receiver in onStart and unregisters it in onStop, so
 * it only acts while the activity is started.
 */
package com.mivorio.dev628627.app632119;

import com.mivorio.dev628627.app632119.Podcast23706.LoadCacheTask;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

//A class to receive an IPC from the AudioCache service when some specific event occurs.
public class Podcast23706$AudioCacheServiceReceiver extends BroadcastReceiver
{
	/**
	 * Activity whose playlist, services, cache task and list adapter the branches use; set once in
	 * the constructor.
	 */
	final Podcast23706 activity;
	
    public Podcast23706$AudioCacheServiceReceiver(Podcast23706 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        BaseAdapter adapter;

        // A status change only needs the rows redrawn; getListAdapter stays null until
        // bindListView has set an adapter, hence the check.
        if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            adapter = (BaseAdapter)this.activity.getListAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();			
        } else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
                || "com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED".equals(action)) {
            // Both events carry the source uri under FROM_URI; a null or empty uri is ignored.
            String key = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            if (key != null && key.length() > 0) {            	
            	// -1 remains when there is no playlist or the uri is not in it, and then nothing
            	// is played.
            	int idx = -1;
	            if (this.activity.playlist != null) {
	            	idx = this.activity.playlist.indexOfUri(key);
	            }

	            // Playback starts only for a track of this playlist whose download asked for
	            // autoplay, as the download-and-play context item (group 11) does.
	            if (idx != -1 && intent.getBooleanExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false)) {
	            	// When bound, the service is pointed at this playlist and reset first, so the
	            	// PLAY intent's TRACK_INDEX refers to this list; when unbound, the intent is
	            	// still sent and the service starts from it.
	            	if (this.activity.audioService != null) {
	                  	this.activity.audioService.setPlaylist(this.activity.playlist);
	                  	this.activity.audioService.resetPlayer();
	                  	this.activity.audioService.setUserInitiated(true);
	            	}
	            	Intent localIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, this.activity, AudioService.class);
	    			localIntent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", idx);
	    			localIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
	    			this.activity.startService(localIntent);
    				// Binding afterwards fills audioService for later calls; startAudioService
    				// does nothing if a bind is already done or requested.
    				this.activity.startAudioService();
            	}
            }
        } else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED".equals(action)) {
        } else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED".equals(action)) {
            String key = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            if (key != null && key.length() > 0) {
	            // The toast appears only when the deleted uri belongs to this activity's playlist.
	            if (this.activity.playlist != null && this.activity.playlist.indexOfUri(key) != -1) {
	            	Toast.makeText(this.activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
	            }
            }
        } else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
            // Only the load of this podcast's own cache file starts a LoadCacheTask; loads of
            // other files are ignored. The task is stored so onStop can cancel it.
            if (fileName != null && fileName.equals("Podcast23706_cache.dat")) {
            	this.activity.cacheLoadTask = new LoadCacheTask(this.activity);
            	if (this.activity.cacheLoadTask != null) this.activity.cacheLoadTask.execute(new Void[0]);
                // The rows are redrawn at once and again by the task's onPostExecute if it reports
                // changes.
                BaseAdapter adapt = (BaseAdapter)this.activity.getListAdapter();
                if (adapt != null) adapt.notifyDataSetChanged();
            }
        } else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
            // Empty messages are dropped, so no blank toast appears.
            if (errorMessage != null && errorMessage.length() > 0) {
                Toast.makeText(this.activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
