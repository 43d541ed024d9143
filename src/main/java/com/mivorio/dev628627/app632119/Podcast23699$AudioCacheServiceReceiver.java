/*
 * Turns the audio cache service's broadcasts into updates of the podcast list activity. The
 * activity creates it in onStart and unregisters it in onStop, and it reads the activity's
 * playlist, list adapter and audioService fields directly. Status changes and a load of this
 * podcast's cache file redraw the rows. A finished or already-cached download of a track in this
 * list can start playback. Deletions of listed tracks and non-empty errors are shown as toasts.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast23699$AudioCacheServiceReceiver extends BroadcastReceiver
    {
    /**
     * The activity whose fields this receiver reads and changes, fixed for the receiver's whole
     * life.
     */
    final
        Podcast23699
            activity;


    public Podcast23699$AudioCacheServiceReceiver(Podcast23699 activity)
        {
        this.activity = activity;
        }


    @Override
    public void onReceive(Context context, Intent intent)
        {
        String
            action = intent.getAction();
        // Only the rows are redrawn. The adapter is read from the activity each time because
        // bindPlaylistAdapter creates it later, and it is null until then.
        if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
            BaseAdapter
                listAdapter = (BaseAdapter) activity.getListAdapter();
            if (listAdapter != null)
                listAdapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
            // A null or empty source URI ends handling, since there is no track to look up.
            String uri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            if (uri != null && uri.length() > 0)
                {
                // Stays at -1, the not-found value that indexOfUri is compared against, when the
                // activity has no playlist yet. Downloads of tracks outside this list are
                // therefore ignored.
                int trackIndex = -1;
                if (activity.playlist != null)
                    {
                    trackIndex = activity.playlist.indexOfUri(uri);
                    }
                if (trackIndex != -1)
                    {
                    // A missing AUTOPLAY extra reads as false. The download-and-play context
                    // action sends true when it starts the cache service itself, and download-only
                    // sends false.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
                    if (autoplay)
                        {
                        if (activity.audioService != null)
                        {
                            // When bound, the service gets this playlist before the PLAY intent,
                            // so the TRACK_INDEX below refers to a position in the same list.
                            activity.audioService.setPlaylist(activity.playlist);
                            activity.audioService.resetPlayer();
                            activity.audioService.setUserInitiated(true);
                        }
                        Intent newIntent =
                            new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, activity,
                                AudioService.class);
                        newIntent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", trackIndex);
                        newIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
                        activity.startService(newIntent);
                        // The PLAY intent goes out even when the service is not bound.
                        // bindAudioService then binds only if no connection exists and none is
                        // pending.
                        activity.bindAudioService();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED".equals(action))
            {
            String uri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
            // A toast appears only when the deleted file belongs to a track in the current
            // playlist.
            if (uri != null && uri.length() > 0 && activity.playlist != null
                && activity.playlist.indexOfUri(uri) != -1)
                {
                Toast.makeText(activity, R.string.downloaded_file_deleted,
                    Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED".equals(action))
            {
            String
                cacheFilename = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
            // Loads of any other cache file are ignored. For this one, CacheStateTask re-reads the
            // rows' statuses in the background and the rows are redrawn at once.
            if (cacheFilename != null && cacheFilename.equals("Podcast23699_cache.dat"))
                {
                activity.startCacheStateTask();

                BaseAdapter
                    listAdapter = (BaseAdapter) activity.getListAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR".equals(action))
            {
            String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
            // An empty or missing message produces no toast.
            if (errorMessage != null && errorMessage.length() > 0)
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
