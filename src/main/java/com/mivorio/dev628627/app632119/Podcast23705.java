/*
 * Shows a podcast's episode list and acts as its front end for playback and downloads. onStart
 * binds the audio and audio cache services and registers four broadcast receivers, and onStop
 * undoes all of it; the receivers and connections write back into package-visible fields such as
 * playlist, audioService and audioCacheService. The playlist either comes from the playlist
 * manager service, loaded from a saved file or expanded from the bundled track arrays, or is built
 * directly when it is not expandable. Row context menus drive playback, downloads, deletion,
 * sharing, ringtones and track info, whose state survives recreation through the saved-instance
 * bundle.
 */
package com.mivorio.dev628627.app632119;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

public class Podcast23705 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Static and shared by all instances. It supplies the action bar's list icon in onCreate.
	 */
	private static ActionBarIcons themeHelper = new ActionBarIcons();
	/**
	 * Static and not changed in this class. It gates the download entries of the row context menu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * The playlist the list shows. PlaylistManagerReceiver replaces it when the manager broadcasts
	 * a loaded or expanded playlist, so for an expandable playlist it stays null until that
	 * broadcast arrives.
	 */
	Playlist playlist;
	/**
	 * The last text passed to showTrackTitle. It is saved as StatusText and shown again in
	 * onCreate.
	 */
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * -1 means not yet resolved. onCreate asks ActionBarHelper for the theme once and reuses the
	 * value for titles and theme refreshes.
	 */
	int themeId = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	/**
	 * One toast is reused for repeat-mode messages, so each new message replaces the text of the
	 * same toast.
	 */
	private Toast toast = null;
	/**
	 * serviceBinding is set before each bindService, and onStop clears both flags after unbinding.
	 * startAudioService and playTrack test them so the audio service is not bound twice.
	 */
	boolean serviceConnected = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action item.
	 */
	private boolean shareMenuEnabled = false;
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	boolean timeVisible = false;
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * True for an expandable playlist. It decides whether onCreateOptionsMenu keeps the refresh
	 * item, and it is saved as NeedRefreshAction.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh spinner is requested before the menu exists. onCreateOptionsMenu shows
	 * the spinner once refreshItem has been found.
	 */
	private boolean progressPending;
	private MenuItem refreshItem;
	/**
	 * List scroll state from onRestoreInstanceState or onSaveInstanceState. onResume applies it
	 * once and then clears it.
	 */
	private Parcelable listState;
	/**
	 * When true, the next bindListAdapter call with a bound service and a playlist may start track
	 * 0, then clears the flag. onCreate resets it to false.
	 */
	boolean restorePending;

	/**
	 * The same connection object is passed to every bind and unbind of the audio service. Its
	 * callbacks are in PlaylistServiceConnection.
	 */
	private ServiceConnection audioServiceConnection = new PlaylistServiceConnection(this);
	AudioService audioService;

	private ServiceConnection audioCacheConnection = new PodcastCacheConnection(this);
	AudioCacheService audioCacheService;
	/**
	 * audioCacheBinding is set before bindService in onStart. onStop unbinds when either flag is
	 * set and then clears both.
	 */
	boolean audioCacheBound;
	private boolean audioCacheBinding;

	private RepeatingTimer timeBlinker = new RepeatingTimer(new PodcastBlinkRunnable(this));
	Runnable updateRunnable = new PodcastProgressRunnable(this);
	
	private boolean retainingConfig;
	
	// Playlist selection state
	private int positionOffset;

	/**
	 * Whether the track arrays allow expansion. It chooses between manager-driven loading and a
	 * directly built playlist, and decides whether onRestart and onStop talk to the manager.
	 */
	private boolean playlistExpandable;

	AudioCache cacheListener;

	/**
	 * Started by AudioCacheServiceReceiver when the playlist's cache index is loaded, and
	 * cancelled in onStop.
	 */
	PlaylistCacheTask metadataTask;
	
	/**
	 * Builds the "listening to" text for the given item.
	 */
	private String describeItem(AudioItem item)
	{
		String resultText = "";
		if (item != null)
		{
			String title = item.getTitle();
	    	if (title != null && title.length() > 0)
	    	{
	    		String artist = item.getArtist();
	    		String album = item.getAlbum();
	    		String year = item.getDate();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the parts that are present go inside the parentheses. For example, title
				// "Ep1", artist "Ann", album "Talks" and no date give "Ep1 (Ann, Talks)". A date
				// string is parsed by DateParser and shown as an abbreviated date.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (hasYear)
					{
						title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				
	    		if (title.length() > 0)
	    			title += " ";
	    		// The URI always follows the title, e.g. "Ep1 (Ann, Talks) <uri>".
	    		title += item.getUri();
	    		
	    		resultText = title;
	    	}
	    	else
	    	{
	    		// Without a title, the item is described by its URI alone.
	    		String uri = item.getUri();
	    		if (uri != null && uri.length() > 0)
	    			resultText = item.getUri();
	    		else
	    			resultText = "";
	    	}
		}
		else
			resultText = "";
		// Every path, including a null item, ends by inserting the built text into the
		// listening_to string resource.
		return getString(R.string.listening_to, resultText);
	}

	/**
	 * Save the given playlist track to the device's default ringtone, notification or alarm sound.
	 * @param trackIndex index of the track in the playlist
	 * @param ringtoneType RingtoneManager type
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		// External storage must be mounted. Otherwise the toast names the sound type through
		// getRingtoneTypeName.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					// Live streams are refused with a toast that names the sound type.
					if (item.getTrackType().isLiveStream())
					{
						Toast.makeText(Podcast23705.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// The default differs from PHONE_TYPE_NONE, so without a TelephonyManager
						// the request is allowed. Only a device with no phone asking for
						// TYPE_RINGTONE is refused below.
						int phoneType = 1;
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						if (telephonyManager != null)
							phoneType = telephonyManager.getPhoneType();
						if (phoneType != TelephonyManager.PHONE_TYPE_NONE || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							// The item, the playlist folder and the type go to SetRingtoneService.
							// Its outcome returns as RINGTONE_SET or ERROR broadcasts to
							// SetRingtoneReceiver.
							Intent intent = new Intent(Podcast23705.this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev628627.app632119.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev628627.app632119.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(Podcast23705.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(Podcast23705.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Podcast23705.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Podcast23705.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends LOAD to the playlist manager service for the saved JSON file, passing maxAge in the
	 * MAX_AGE_MILLISECS extra. The reply arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED. onCreate passes 0 when track info is being restored and a day
	 * otherwise.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.action.LOAD", null, Podcast23705.this, Podcast23705_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", "Podcast23705_playlist.json");
		intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Attaches the playlist to the list. On first use it creates the PlaylistAdapter; later calls
	 * swap the playlist, and the cache service when bound, into the existing adapter. It then
	 * restores the scroll position written by saveListState and, if restorePending is set, may
	 * start playback.
	 */
	void bindListAdapter(final ListView l)
	{
		if (l != null)
		{
			// audioCacheService can still be null here if the cache service has not connected yet.
			// The adapter is given the cache service on a later call.
			if (getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(Podcast23705.this, playlist, audioCacheService, R.layout.podcast_list_row_podcast23705));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
					if (audioCacheService != null)
						adapter.setAudioCache(audioCacheService);
				}
			}
	
	        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	        if (prefs != null)
	        {
	        	// The first visible row and its pixel offset, as written by saveListState. The
	        	// defaults 0/0 mean the top of the list.
	        	final int listIndex = prefs.getInt("listIndex", 0);
	        	final int listTop = prefs.getInt("listTop", 0);
	        	final ListView listView = getListView();
	        	listView.setSelectionFromTop(listIndex, listTop);
	        }
	        
	        if (restorePending && playlist != null && audioService != null)
	        {
	        	boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
	        	// Playback starts from track 0 when the service is stopped, or paused on a
	        	// different playlist. A service that is playing is left alone.
	        	if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis))
	        		playTrack(0);
	        	restorePending = false;
	        }
		}
	}
	
	/**
	 * Saved and restored as LastBad7Html. For a live stream whose URI equals this value, the track
	 * info dialog posts empty metadata instead of fetching.
	 */
	volatile String lastBadHtml;
	
    /**
     * True only for a non-null value that differs from lastBadHtml. A null value counts as not
     * different.
     */
    boolean isDifferentFromLast(String html)
    {
    	return html != null && !html.equals(lastBadHtml);
    }

	/**
	 * Track info dialog text. showTrackMetadata fills it, onPrepareDialog shows it, and
	 * onSaveInstanceState and onCreate carry it across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's scroll view, read in onSaveInstanceState and restored in
	 * onCreate.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. It is set before the progress dialog is shown, cleared
	 * by postTrackInfo, and saved as GettingTrackInfo.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata fetch. It is kept so that onDestroy can cancel it.
	 */
	Cancellable pendingTask;
    private View trackInfoView;
	/**
	 * Restored in onCreate. onPrepareDialog fills the track info view only while this is true.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Ends a track info fetch. It clears the pending task and item first, so a later
	 * onSaveInstanceState no longer records a fetch in progress, then posts TrackInfoRunnable
	 * through the activity's handler.
	 */
	void postTrackInfo(AudioItem item, TrackMetadata2 data)
	{
		pendingTask = null;
		trackInfoItem = null;
		final Handler h = mainHandler;
		if (h != null)
			h.post(new TrackInfoRunnable(Podcast23705.this, item, data));
	}

	/**
	 * Fills the track info fields from the item and its stream metadata.
	 */
	void showTrackMetadata(AudioItem item, TrackMetadata2 metadata)
	{
		// empty() is compared by reference, so only that exact instance counts as having no
		// metadata.
		if (metadata != null && metadata != TrackMetadata2.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// A stream's song title is placed under the item title, after a blank line.
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			else
				trackInfoTitle = item.getTitle();
			// One line each for online or offline (a non-zero status means online), current and
			// unique listeners, peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
					.toString();
		}
		else
		{
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked on every call, so onPrepareDialog hides those three
		// sections after this method runs.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		// The service and the playlist both get the mode, and each is skipped when it is null.
		if (this.audioService != null)
			this.audioService.setRepeatMode(repeatMode);
		if (this.playlist != null)
			this.playlist.setRepeatMode(repeatMode);
        // The mode is stored by its enum name under REPEAT_MODE in the named preferences file.
        // commit writes it synchronously.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app632119.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
        	SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putString("REPEAT_MODE", repeatMode.name());
    			editor.commit();
    		}
        }
		// Menu callers pass null and get no toast.
		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (toast == null)
					toast = Toast.makeText(Podcast23705.this, "", Toast.LENGTH_SHORT);
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Whether the cached file for the given URI exists on disk.
	 */
	boolean isDownloaded(String uri)
	{
		// Checks the file at the path the cache service maps the URI to. The result is false
		// whenever the cache service is not bound or the URI is empty.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}
	
	private void playTrack(int position)
	{
		// The playlist's current index is set before the playlist is handed to the service below.
		if (this.playlist != null)
			this.playlist.setCurrentIndex(position);
		// The item is read from the adapter. Nothing is played when the item is null or the audio
		// service is not bound.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && this.audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.resetPlayer();
			audioService.setUserInitiated(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, Podcast23705.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", position);
			if (audioCacheService != null)
			{
				// The stored per-URI int is sent as SEEK_TO when it is 0 or more; a negative value
				// sends no seek. The rewind action resets this value to 0.
				int trackPosition = audioCacheService.getInt(item.getUri());
				if (trackPosition >= 0)
					intent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", trackPosition);
			}
			startService(intent);
			// Cleared so that showTrackTitle looks the view up again.
			this.trackTitleView = null;
			// startService does not bind. When the activity is not yet connected, binding with the
			// same intent lets audioService arrive through the connection.
			if (!this.serviceConnected)
			{
				this.serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Hands the loaded playlist to the audio service, keeping the service's current track.
	 */
	void syncServicePlaylist(Playlist loaded)
	{
		if (audioService != null && loaded != null)
		{
			final Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.validate();
				// If the service already holds this exact playlist object, no index is moved. When
				// the service holds a different playlist (by isSamePlaylist), the method returns
				// and the service keeps that playlist.
				if (!currentPlaylist.isIdentical(playlist))
				{
					if (!currentPlaylist.isSamePlaylist(loaded))
						return;
					// Example: the service is on index 3, but loaded has that item at 5, so
					// indexOf finds 5. If both lookups give -1, loaded keeps its own index.
					int index = currentPlaylist.getCurrentIndex();
					// When loaded does not hold the item being played at the service's index,
					// the item is looked up in loaded, first as an item and then by URI.
					if (!loaded.isValidIndex(index) || !AudioItem.isSame(loaded.getItem(index), audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = loaded.indexOf(currentItem);
							if (index == -1)
								index = loaded.indexOfUri(currentItem.getUri());
						}
						else
							index = -1;
					}
					// An index of -1 fails isValidIndex, so loaded keeps its current index.
					if (loaded.isValidIndex(index))
						loaded.setCurrentIndex(index);
				}
				// The playback state is copied whenever the service has a playlist, including the
				// identical one.
				loaded.setPlaybackState(audioService.getState());
			}
			// Also reached when the service had no playlist, which hands loaded over directly.
			audioService.setPlaylist(loaded);
			audioService.resetPlayer();
		}
	}

	/**
	 * Shows a play time in the time view, once there is one.
	 */
	void showTimeText(String text)
	{
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * The text is stored even when the view is missing, so it is still saved as StatusText. The
	 * view is looked up on demand, and playTrack and onStop reset it.
	 */
	void showTrackTitle(String title)
	{
		this.statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Any other type throws IllegalArgumentException. setRingtone is reached only with the three
	 * RingtoneManager types.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE :
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION :
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM :
				return getString(R.string.alarm_sound);
			default :
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Builds a playlist with the fixed name and no tracks, puts it in the manager's static slot,
	 * then sends EXPAND with the track array resource ids and a request to save afterwards. The
	 * reply reaches PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast23705_PlaylistManager.class);
		Playlist p = new PlaylistBuilder(Podcast23705.this)
			.setName("Podcast23705/podcast_playlist_632119_628627_23705")
			.setExpandMode(ExpandMode.MANUAL)
			.setShuffleMode(getPlaybackOrder())
			.setRepeatMode(RepeatMode.OFF)
			.setEpisodeClassName("com.mivorio.dev628627.app632119.Podcast23705_Episode")
			.build();
		if (p != null)
		{
			// The static slot must be set before startService, because the intent carries only
			// resource ids and the file name.
			Podcast23705_PlaylistManager.setPlaylist(p);
			intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23705_track_files);
			intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23705_track_titles);
			intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23705_track_descriptions);
			intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23705_track_types);
			intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", "Podcast23705_playlist.json");
			intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// Before the menu exists, this only sets progressPending, and the spinner appears in
			// onCreateOptionsMenu.
			showRefreshProgress();
		}
		else
		{
			// When the builder gives null, the list is bound with whatever playlist is currently
			// held.
			Toast.makeText(Podcast23705.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}

	/**
	 * Supplies the shuffle mode used when building, expanding and reloading playlists.
	 */
	final ShuffleMode getPlaybackOrder()
	{
		ShuffleMode order = ShuffleMode.SEQUENTIAL;
		if (order == null)
		{
			if (playlist != null)
			{
				order = playlist.getShuffleMode();
			}
			else if (audioService != null)
			{
				order = audioService.getShuffleMode();
			}
			else
				order = ShuffleMode.SEQUENTIAL;
		}
		return order;
	}

	/**
	 * Records the first visible row and its top offset, plus the playlist's playback state name
	 * and current index, in the activity's private preferences. It is called from onPause and
	 * before a refresh, so bindListAdapter can restore the scroll position.
	 */
	private void saveListState()
	{
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// With no child views, as for an empty list, the offset is 0.
		int listTop = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
        	SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
    			editor.putInt("listIndex", listIndex);
    			editor.putInt("listTop", listTop);
        		if (playlist != null)
        		{
        			editor.putString("playerState", (playlist.getPlaybackState()).name());
        			editor.putInt("currentTrack", playlist.getCurrentIndex());
        		}
    			editor.commit();
    		}
        }
	}

	/**
	 * Used by the receivers and by prev/next. It is true only with a bound service whose playlist
	 * isSamePlaylist as the shown one.
	 */
	final boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
    	LifecycleHelper.onBackPressed(this);
    	super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			final int id = v.getId();
			if (id == R.id.play)
			{
				// Play gives the playlist to the service again and starts from the playlist's
				// current index, or 0 when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.resetPlayer();
					Intent intent = new Intent(audioService.getPlayAction(), null, Podcast23705.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
					startService(intent);
					Analytics.trackEvent("Podcast", "Play", "Podcast23705");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, Podcast23705.this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Podcast23705.this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, prev and next go through the service.
				// Otherwise only the playlist's current index moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, Podcast23705.this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();
		            BaseAdapter adapter = (BaseAdapter) getListAdapter();
		            if (adapter != null)
		            	adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(Podcast23705.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getNextAction(), null, Podcast23705.this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);
		            BaseAdapter adapter = (BaseAdapter) getListAdapter();
		            if (adapter != null)
		            	adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(Podcast23705.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				ShuffleMode order = getPlaybackOrder();
				if (order == ShuffleMode.SEQUENTIAL)
					order = ShuffleMode.SHUFFLE;
				else
					order = ShuffleMode.SEQUENTIAL;
					String message = null;
					if (order == ShuffleMode.SEQUENTIAL)
						message = getString(R.string.audio_shuffle_is_off);
					else
						message = getString(R.string.audio_shuffle_is_on);
            }
			else if (id == R.id.indicator_repeat_box)
			{
				RepeatMode repeatMode = RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF :
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK :
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS :
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default :
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = true;
		int id = item.getItemId();
		// Item ids are row positions set in onCreateContextMenu. An id of -1 is left to the
		// superclass.
		if (id != -1)
		{			
			// positionOffset turns a row position into a playlist index; for example, row 2 with
			// offset 0 is track 2.
			id += positionOffset;
			Intent intent = null;
			// Group ids are the OPTIONS_ constants, which are all distinct.
			switch (item.getGroupId())
			{
				case OPTIONS_RINGTONE :
					if (ringtoneEnabled)
						setRingtone(id, RingtoneManager.TYPE_RINGTONE);
					break;
				case OPTIONS_NOTIFICATION_SOUND :
					if (notificationEnabled)
						setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case OPTIONS_ALARM_SOUND :
					if (alarmEnabled)
						setRingtone(id, RingtoneManager.TYPE_ALARM);
					break;
				case OPTIONS_SHARE :
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem ai = playlist.getItem(id);
							if (ai != null)
							{
								String message = describeItem(ai);
								if (message.length() == 0)
									message = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
								Toast.makeText(Podcast23705.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(Podcast23705.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
							startActivity(intent);
					}
					break;
				case OPTIONS_TRACK_INFO :
					if (playlist != null)
					{
						AudioItem ai = playlist.getItem(id);
						if (ai != null)
						{
							ai.getTrackType().isLiveStream();
							trackInfoItem = ai;
							// showDialog leads to onPrepareDialog, which starts the fetch for
							// trackInfoItem.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case OPTIONS_STREAM :
					playTrack(id);
					Analytics.trackEvent("Podcast", "Play", "Podcast23705");
					break;
				case OPTIONS_PLAY :
					playTrack(id);
					Analytics.trackEvent("Podcast", "Play", "Podcast23705");
					break;
				case OPTIONS_PAUSE :
					// Pause and stop act only on the row that is the current track of the playlist
					// the service is playing.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.resetPlayer();
						audioService.setUserInitiated(true);
						startService(new Intent(audioService.getPauseAction(), null, Podcast23705.this, audioService.getClass()));
					}
					break;
				case OPTIONS_STOP :
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.resetPlayer();
						audioService.setUserInitiated(true);
						startService(new Intent(audioService.getStopAction(), null, Podcast23705.this, audioService.getClass()));
					}
					break;
				case OPTIONS_RESUME :
					if (audioService != null && playlist != null)
					{
						// Rewind: for the playing row the service seeks to 0. Whenever the cache
						// service is bound, the stored per-URI int is reset to 0. The rows are
						// redrawn only if one of these happened.
						boolean dataSetChanged;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
							audioService.resetPlayer();
							audioService.setUserInitiated(true);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.putInt(playlist.getTrackUri(id), 0);
							dataSetChanged = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.putInt(playlist.getTrackUri(id), 0);
							dataSetChanged = true;
						}
						else
							dataSetChanged = false;
						if (dataSetChanged)
						{
				            BaseAdapter adapter = (BaseAdapter) getListAdapter();
				            if (adapter != null)
				            	adapter.notifyDataSetChanged();
						}
					}
					break;
				case OPTIONS_DOWNLOAD_AND_PLAY :
					if (playlist != null)
					{
						AudioItem ai = playlist.getItem(id);
						// Only remote items that are not live streams are downloaded. When the
						// cache service is not bound, a DOWNLOAD intent starts it instead.
						// AUTOPLAY true makes AudioCacheServiceReceiver start the track on
						// DOWNLOADED or ALREADY_IN_CACHE.
						if (ai != null && ai.isRemote() && !ai.getTrackType().isLiveStream())
						{
							if (audioCacheService != null)
								audioCacheService.downloadAudio(ai.getUri(), false, true);
							else
							{
								Intent download = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", ai.getUri());
								download.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", true);
								startService(download);
							}
							Analytics.trackEvent("Podcast", "Play", "Podcast23705");
						}
					}
					break;
				case OPTIONS_DOWNLOAD :
					if (playlist != null)
					{
						AudioItem ai = playlist.getItem(id);
						// The same as download-and-play, but AUTOPLAY is false, so the receiver
						// only updates rows when the file arrives.
						if (ai != null && ai.isRemote() && !ai.getTrackType().isLiveStream())
						{
							if (audioCacheService != null)
								audioCacheService.downloadAudio(ai.getUri(), false, false);
							else
							{
								Intent download = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", ai.getUri());
								download.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
								startService(download);
							}
						}
					}
					break;
				case OPTIONS_CANCEL_DOWNLOAD :
					if (playlist != null && audioCacheService != null)
					{
						AudioItem ai = playlist.getItem(id);
						if (ai != null)
						{
							audioCacheService.cancelDownload(ai.getUri());
						}
					}
					break;
				case OPTIONS_DELETE :
					if (playlist != null)
					{
						AudioItem ai = playlist.getItem(id);
						if (ai != null)
						{
							// When the cache service is not bound, deletion goes through a DELETE
							// intent. A DELETED broadcast for a URI in the playlist raises a toast
							// in AudioCacheServiceReceiver.
							if (audioCacheService != null)
								audioCacheService.deleteItem(ai.getUri());
							else
							{
								Intent delete = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								delete.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", ai.getUri());
								startService(delete);
							}
						}
					}
					break;
				default :
					// An unknown group returns the superclass result directly, without reaching
					// the return below.
					return super.onContextItemSelected(item);
			}
		}
		else
			handled = super.onContextItemSelected(item);
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		Analytics.init(this);
		
		if (themeId == -1)
			themeId = ActionBarHelper.getThemeId(this);

		final ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
    		ActionBarHelper.setupActionBar(ab, false, themeHelper.getIcon(this, "list"));
    		ActionBarHelper.applyTheme(this, ab, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.loadImage(backgroundImage, getResources(), com.mivorio.dev628627.app632119.R.drawable.podcast23705_background_image);

		View v = findViewById(R.id.background_frosting);
		if (v != null)
			v.setBackgroundColor(0x7F333333);

		boolean haveTrackInfoToRestore = false;
		// Restores the track info state and the refresh flags. The keys must match those written
		// in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			String restoredHtmlMessage = "got mLastBad7Html: " + lastBadHtml;
			
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch or an open dialog makes the playlist load below use a max age of 0.
			haveTrackInfoToRestore = trackInfoItem != null || this.showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				showTrackTitle(statusText);
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		restorePending = false;
		
		// If the manager is already loading or expanding, no new request is sent. Only the refresh
		// flags and the spinner are set up here.
		if (!Podcast23705_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable playlists go through the manager. Otherwise the playlist is built
			// directly from the four track arrays and bound at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23705_track_types, R.array.Podcast23705_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(haveTrackInfoToRestore ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				playlist = new PlaylistBuilder(this)
					.setName("Podcast23705/podcast_playlist_632119_628627_23705")
					.addTracks(this, R.array.Podcast23705_track_files, R.array.Podcast23705_track_titles, R.array.Podcast23705_track_descriptions, R.array.Podcast23705_track_types)
					.setExpandMode(ExpandMode.MANUAL)
					.setShuffleMode(getPlaybackOrder())
					.setRepeatMode(RepeatMode.OFF)
					.setEpisodeClassName("com.mivorio.dev628627.app632119.Podcast23705_Episode")
					.build();
				bindListAdapter(listView);
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23705_track_types, R.array.Podcast23705_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast23705_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
    	AppInitializer.init(this);
        
        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
        {
        	displayRotation = d.getRotation();
        }
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast assumes a list row, which holds because registerForContextMenu is called only
		// on the list view in onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int id = info.position;
		
		// Menu items carry the raw row position as their id, and onContextItemSelected adds
		// positionOffset again.
		id += positionOffset;
		
		if (playlist != null && playlist.isValidIndex(id))
		{
			AudioItem ai = playlist.getItem(id);
			if (ai != null)
				menu.setHeaderTitle(ai.getTitle());
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null)
			{
				// First branch: items that play without a download, namely no item, not remote,
				// local, or already stored in the cache. The else branch offers download, stream
				// and cancel.
				if (ai == null || (!ai.isRemote() || ai.isLocal() || audioCacheService.isStored(ai.getUri())))
				{
					boolean isPlayingThis = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					// The playlist's stored playback state decides which of play, pause and stop
					// are offered.
					PlaybackState tingfate = playlist.getPlaybackState();
					
					// Play is offered unless this row is current and Playing. For example, current
					// and Paused gives Play, Stop, and Rewind when the service position is above
					// 0.
					if (!isPlayingThis || tingfate != PlaybackState.Playing)
						menu.add(OPTIONS_PLAY, info.position, 0, R.string.audio_context_menu_play);
					
					if (isPlayingThis)
					{
						if (tingfate == PlaybackState.Playing || tingfate == PlaybackState.Preparing)
							menu.add(OPTIONS_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
						if (tingfate != PlaybackState.Stopped)
							menu.add(OPTIONS_STOP, info.position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(OPTIONS_RESUME, info.position, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getInt(ai.getUri()) > 0)
						menu.add(OPTIONS_RESUME, info.position, 0, R.string.audio_context_menu_rewind);
						
					if (ai != null && audioCacheService.isStored(ai.getUri()))
						menu.add(OPTIONS_DELETE, info.position, 0, R.string.audio_context_menu_delete);
				}
				else
				{
					if (downloadEnabled)
					{
						final String uri = ai.getUri();
						CacheStatus status;
						// Download is offered only when the item is not queued, downloading,
						// downloaded or playing. Download-and-play is also hidden while the item
						// is streaming.
						boolean enabled = audioCacheService != null
								&& (status = audioCacheService.getStatus(uri)) != CacheStatus.QUEUED
								&& status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED
								&& status != CacheStatus.PLAYING;
						if (enabled)
						{
							if (audioCacheService.getStatus(ai.getUri()) != CacheStatus.STREAMING)
								menu.add(OPTIONS_DOWNLOAD_AND_PLAY, info.position, 0, R.string.audio_context_menu_download_and_play);
							menu.add(OPTIONS_DOWNLOAD, info.position, 0, R.string.audio_context_menu_download);
						}
					}
					final String uri = ai.getUri();
					final boolean isDownloading = audioCacheService != null && audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
					if (isDownloading)
						menu.add(OPTIONS_CANCEL_DOWNLOAD, info.position, 0, R.string.audio_context_menu_cancel_download);
					final String streamUri = ai.getUri();
					CacheStatus streamStatus;
					// Stream follows the same rule, with STREAMING in place of QUEUED.
					boolean enabled = audioCacheService != null
							&& (streamStatus = audioCacheService.getStatus(streamUri)) != CacheStatus.STREAMING
							&& streamStatus != CacheStatus.DOWNLOADING
							&& streamStatus != CacheStatus.DOWNLOADED
							&& streamStatus != CacheStatus.PLAYING;
					if (enabled)
					{
						menu.add(OPTIONS_STREAM, info.position, 0, R.string.audio_context_menu_stream);
					}
					// Here pause and stop follow the service's isPlaying and isPaused instead of
					// the playlist's stored state.
					boolean isPlayingThis = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (isPlayingThis && audioService.isPlaying())
						menu.add(OPTIONS_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
					if (isPlayingThis && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(OPTIONS_STOP, info.position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(OPTIONS_RESUME, info.position, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getInt(ai.getUri()) > 0)
						menu.add(OPTIONS_RESUME, info.position, 0, R.string.audio_context_menu_rewind);
				}
			}
	        
			// Share is added for every valid row, even when the cache service is not bound.
			if (shareEnabled)
				menu.add(OPTIONS_SHARE, info.position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Group ids of the row context menu, matched in onContextItemSelected. Each must stay
	 * distinct.
	 */
	private static final int OPTIONS_RINGTONE = 1;
	private static final int OPTIONS_NOTIFICATION_SOUND = 2;
	private static final int OPTIONS_ALARM_SOUND = 3;
	private static final int OPTIONS_SHARE = 4;
	private static final int OPTIONS_TRACK_INFO = 6;
	private static final int OPTIONS_STREAM = 14;
	private static final int OPTIONS_PLAY = 15;
	private static final int OPTIONS_PAUSE = 16;
	private static final int OPTIONS_STOP = 17;
	private static final int OPTIONS_RESUME = 18;
	private static final int OPTIONS_DOWNLOAD_AND_PLAY = 11;
	private static final int OPTIONS_DOWNLOAD = 12;
	private static final int OPTIONS_CANCEL_DOWNLOAD = 13;
	private static final int OPTIONS_DELETE = 19;

	/**
	 * Dialog ids for showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
	 * refills it on every show.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;

    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog result = null;
    	switch (id)
    	{
    		case DIALOG_ABOUT:
    	        result = AboutDialogHelper.createAboutDialog(this);
    	        break;
			case DIALOG_TRACK_INFO :
		        LayoutInflater inflater = LayoutInflater.from(this);
		        // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
		        // child views.
		        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		        result = new AlertDialog.Builder(this)
		        			.setTitle(R.string.track_info_dialog_title)
		        			.setView(trackInfoView)
		        			.setPositiveButton(android.R.string.ok, new PodcastOkListener(this))
		        			.setOnCancelListener(new PodcastCancelListener(this))
		        			.create();
				break;
			case DIALOG_GETTING_TRACK_INFO :
		        ProgressDialog dlg = new ProgressDialog(this);
		        dlg.setMessage(getString(R.string.getting_track_info));
		        dlg.setIndeterminate(true);
		        dlg.setOnCancelListener(new PodcastTaskCancelListener(this));
		        result = dlg;
    	    	break;
    		default :
    			result = super.onCreateDialog(id);
    			break;
    	}
    	return result;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(com.mivorio.dev628627.app632119.R.menu.podcast_list_options_menu, menu);
		// With sharing in the menu, the provider is given the share history file and the current
		// share text. Otherwise the item is removed.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
				if (shareProvider != null)
				{
					shareProvider.setHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(buildShareIntent());
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		ActionBarHelper.addMenuItems(mi, menu);
		// With a refresh action, refreshItem is kept, and a spinner requested before the menu
		// existed is shown now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		// A fetch still running is cancelled and dropped along with the pending item.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		trackInfoItem = null;
		audioService = null;
        if (backgroundImage != null)
        {
        	backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// A row tap opens the episode screen for that playlist index. The playlist travels through
		// the manager's static slot, not in the intent.
		int index = position + positionOffset;
		if (index >= 0)
		{
			Intent intent = new Intent(Podcast23705.this, Podcast23705_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast23705_PlaylistManager.setPlaylist(playlist);
			LifecycleHelper.launch(this, new IntentRunnable(Podcast23705.this, intent));
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
	    	case R.id.stop :
	    		handled = true;
	    		if (audioService != null)
	    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    		break;
			case R.id.preferences :
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			case R.id.refresh :
				// The scroll position is saved first, so bindListAdapter can restore it when the
				// expanded playlist arrives.
				saveListState();
				expandPlaylist();
				handled = true;
				Analytics.trackEvent("Podcast", "Refresh", "Podcast23705");
				Analytics.logEvent("Podcast", "Refresh", null);
				break;
			case R.id.share :
				startActivity(buildShareIntent());
				handled = true;
				break;
			case R.id.shuffle_mode_on :
			{
				ShuffleMode order = ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off :
			{
				ShuffleMode order = ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.repeat_mode_off :
				// Repeat changes from the menu need a playlist and show no toast.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single :
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all :
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
    		case R.id.goto_current_track :
			{
				boolean canGoToTrackInfo = false;
				if (playlist != null && audioService != null)
				{
					boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					// The episode screen opens only when the service plays this playlist and the
					// playlist has a current track. Otherwise a toast is shown.
					if (isPlayingCurrentPlaylist && currentTrack != -1)
						canGoToTrackInfo = true;
					if (canGoToTrackInfo)
					{
						Intent intent = new Intent(Podcast23705.this, Podcast23705_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast23705_PlaylistManager.setPlaylist(playlist);
						startActivity(intent);
					}
					else
						Toast.makeText(Podcast23705.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(Podcast23705.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
        }

        // If we didn't handle it, let ActionBarHelper give it a crack.
        if (!handled)
        {
            handled = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }
        return handled;
    }

	@Override
	protected void onPause()
	{
    	LifecycleHelper.onPause(this);
		super.onPause();
		// Keeps listIndex and listTop current for the next bindListAdapter.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				// Each section (artist, album, year, stream status, description) shows its
				// heading, line and text only when the text is non-empty. Otherwise all three
				// views are set to GONE.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new PodcastScrollRunnable(Podcast23705.this, scrollView));
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// The fetch starts each time this dialog is prepared. Live streams use MetadataFetcher
			// unless their URI equals lastBadHtml, assets are opened from the assets folder, and
			// other items use StreamLoadTask. Each result reaches the matching listener.
			final AudioItem ai = trackInfoItem;
			if (ai != null)
			{
				if (ai.getTrackType().isLiveStream())
				{
					boolean dataLoaded = !isDifferentFromLast(ai.getUri());
					if (dataLoaded)
					{
						postTrackInfo(ai, TrackMetadata2.empty());
					}
					else
					{
						trackInfoItem = ai;
						TrackLoadListener listener = new TrackLoadListener(this, ai);
						final MetadataFetcher fetcher = new MetadataFetcher(listener);
						pendingTask = fetcher;
						fetcher.execute(new String[] { ai.getUri() });
					}
				}
				else
				{
					trackInfoItem = ai;
					MetadataLoadListener listener = new MetadataLoadListener(Podcast23705.this, ai);
					if (ai.isAsset())
					{
						final MetadataTask mdt = new MetadataTask(listener);
						pendingTask = mdt;
						try
						{
							String uri = ai.getUri();
							String basePath = playlist != null ? playlist.getFolder() : null;
							// With a playlist folder, the asset path is prefixed; e.g. folder
							// "audio" and URI "ep1.mp3" give "audio/ep1.mp3".
							if (basePath != null && !"".equals(basePath))
								uri = basePath + '/' + uri;
							AssetFileDescriptor afd = getAssets().openFd(uri);
							mdt.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							pendingTask = null;
							trackInfoItem = null;
							final Handler h = mainHandler;
							if (h != null)
								h.post(new AssetErrorRunnable(Podcast23705.this, ai));
						}
					}
					else
					{
						final StreamLoadTask slt = new StreamLoadTask(listener);
						pendingTask = slt;
						slt.execute(new String[] { ai.getUri() });
					}
				}
			}
			else
			{
		        // With no item to fetch, an error runnable is posted and the case is logged.
		        final Handler h = mainHandler;
		        if (h != null)
		        	h.post(new PodcastTrackInfoErrorRunnable(Podcast23705.this));
		        Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (id == DIALOG_ABOUT)
		{
			AboutDialogHelper.refreshAnalyticsNotice(dialog);
		}
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		// Uses the same test as goto_current_track in onOptionsItemSelected, so the item is hidden
		// exactly when selecting it would only show a toast.
		MenuItem restoreTrackItem = menu.findItem(R.id.goto_current_track);
		if (restoreTrackItem != null)
		{
			boolean canGoToTrackInfo = false;
			if (playlist != null && audioService != null)
			{
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isPlayingCurrentPlaylist && currentTrack != -1)
					canGoToTrackInfo = true;
			}
			restoreTrackItem.setVisible(canGoToTrackInfo);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			LifecycleHelper.onRestart();
			// On return, an EXPANDED status runs expansion again and a SAVED one reloads the file
			// with a one-day max age. Other statuses do nothing.
			PlaylistStatus status = Podcast23705_PlaylistManager.readStatus(Podcast23705.this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Applied to the list view in onResume.
		this.listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		final Parcelable ls = this.listState;
		if (ls != null)
		{
			final ListView l = getListView();
			l.onRestoreInstanceState(ls);
			this.listState = null;
		}
    	LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		this.retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The state is also kept in the field, so onResume reapplies it if the activity resumes
		// without being recreated.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// Written only while a fetch is pending. onCreate treats its presence as track info to
		// restore.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
    	LifecycleHelper.onStart(this);
        ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);
		playbackMode = PodcastPreferences.getPlayMode(Podcast23705.this);
		
		// Binding here pairs with unbinding in onStop. The connected and binding flags stop a
		// second bind.
		startAudioService();

		if (!this.audioCacheBound && !this.audioCacheBinding)
		{
			this.audioCacheBinding = true;
			bindService(new Intent("com.mivorio.dev628627.app632119.AudioCache.action.START", null, this, AudioCacheService.class), 
					audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null. onStop unregisters it and sets
		// the field to null, so each start and stop cycle registers it once.
		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, filter);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev628627.app632119.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(Podcast23705.this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev628627.app632119.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(Podcast23705.this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(Podcast23705.this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

        Analytics.startSession(this, "Podcast");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Podcast23705_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		// unbindService runs even while a bind is still pending, using the same connection object
		// that was used to bind.
		if (serviceConnected || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
        // The adapter drops its cache reference before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null)
        	adapter.setAudioCache(null);
		if (this.audioCacheBound || this.audioCacheBinding)
		{
			unbindService(this.audioCacheConnection);
			this.audioCacheBound = false;
			this.audioCacheBinding = false;
		}
		if (audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The title view is looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
        hideRefreshProgress();
    	LifecycleHelper.onStop(this);
    	Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * When the refresh item exists, the spinner is set as its action view now. Otherwise
	 * progressPending defers the spinner to onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
			progressPending = true;
	}
	
	final void hideRefreshProgress()
	{
		if (refreshItem != null)
			this.refreshItem.setActionView(null);
		// Always cleared, so a deferred spinner request is cancelled too.
		progressPending = false;
	}
	
	/**
	 * The intent carries only the file name. The playlist goes through the manager's static slot,
	 * which is set before the service is started.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.action.SAVE", null,
				Podcast23705.this, Podcast23705_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", "Podcast23705_playlist.json");
		Podcast23705_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Binds with START and player type 2 only when the activity is neither connected nor binding.
	 * AudioCacheServiceReceiver also calls it after an autoplay.
	 */
	final void startAudioService()
	{
		if (!this.serviceConnected && !this.serviceBinding)
		{
			this.serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.START", null, Podcast23705.this, AudioService.class);
			intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * While the service is active, the text is its now-playing text (unless that equals no_track)
	 * followed by the current item's URI. Otherwise the playlist's current item is described. With
	 * neither, the action bar title is used.
	 */
	private Intent buildShareIntent()
	{
		String statusString = "";
		AudioService services = this.audioService;
		if (services != null && this.audioService.isActive())
		{
			statusString = this.audioService.getNowPlayingText();
			if (statusString != null && statusString.length() > 0 && !statusString.equals(getString(R.string.no_track)))
				statusString = getString(R.string.listening_to, statusString);
			else
				statusString = "";
			AudioItem ai = this.audioService.getCurrentItem();
			if (ai != null)
			{
				if (statusString.length() > 0)
					statusString += " ";
				statusString += ai.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
			statusString = describeItem(playlist.getCurrentItem());
		if (statusString.length() == 0)
			statusString = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, statusString);
		return shareIntent;
	}
}
