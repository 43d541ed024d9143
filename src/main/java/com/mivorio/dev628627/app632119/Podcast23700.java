/*
 * Shows one podcast's episodes in a list and drives playback, downloads, sharing, ringtones and
 * track info from it. onStart binds the audio and cache services and registers four broadcast
 * receivers, and onStop undoes each of these. The receivers and the two ServiceConnection classes
 * write back into package fields such as playlist, audioService and audioCacheService. An
 * expandable playlist is loaded or rebuilt by the playlist manager service, which hands results
 * over through its static current playlist; any other playlist is built from resource arrays.
 */
package com.mivorio.dev628627.app632119;

import android.os.IBinder;
import android.os.AsyncTask;
import android.content.DialogInterface;
import android.content.ComponentName;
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

/**
 * A list activity whose onClick serves the player and mode buttons by their view ids. Most state
 * is package-visible, so the receiver classes and nested helpers can read and update it directly.
 */
public class Podcast23700 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Field defaults are set here rather than in onCreate. A themeId of -1 marks the theme as not
	 * yet looked up. The helper objects built here each keep a reference to this activity.
	 */
	public Podcast23700()
	{
		themeId = -1;
		playbackMode = PlayMode.STREAM;
		toast = null;
		audioServiceConnected = false;
		connecting = false;
		ringtoneMenuEnabled = false;
		notificationMenuEnabled = false;
		alarmMenuEnabled = false;
		shareMenuEnabled = true;
		shareActionEnabled = false;
		timeVisible = false;
		handler = new Handler();
		rotation = -1;
		serviceConnection = new AudioServiceConnection(this);
		cacheConnection = new AudioCacheConnection(this);
		// The timer runs ListRefreshRunnable, which toggles the time view's visibility on each
		// tick.
		timeBlinker = new RepeatingTimer(new ListRefreshRunnable(this));
		updateRunnable = new UpdateRunnable(this);
	}

	/**
	 * Static, so a single icon helper is shared by every instance of this activity.
	 */
	private static ActionBarIcons actionBarIcons = new ActionBarIcons();

	/**
	 * Read only in onCreateContextMenu, where it decides whether the two download entries are
	 * offered.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Dialog ids passed to showDialog. The nested runnables use the literals 3 and 2 for the last
	 * two.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Builds the share line "title (album, artist, date) uri", wrapped in the listening_to string.
	 * Each detail is added only when it is non-empty. For example, title T with no album, artist A
	 * and a date gives "T (A, <formatted date>) uri". With no title the text is just the URI, and
	 * with neither title nor URI an empty string is wrapped.
	 */
	private String buildShareText(AudioItem item)
	{
		String message;

		if(item != null)
		{
			String title = item.getTitle();

			if(title != null && title.length() > 0)
			{
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getDate();
				boolean isAlbum = album != null && album.length() > 0;
				boolean isArtist = artist != null && artist.length() > 0;
				boolean isYear = year != null && year.length() > 0;
				if(isAlbum || isArtist || isYear)
				{
					String details = title + " (";
					if(isAlbum)
					{
						details += album;
						if(isArtist)
						{
							details += ", " + artist;
						}
						if(isYear)
						{
							// DateParser reads the stored date text, and getTime() supplies the
							// millisecond value that DateUtils formats as a localized date with an
							// abbreviated month.
							details += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if(isArtist) {
						details += artist;
						if(isYear)
						{
							details += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if(isYear) {
						details += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					title = details + ")";
				}
				// title is non-empty on this path, so a single space always separates it from the
				// URI.
				message = (title.length() > 0 ? title + " " : title) + item.getUri();
			} else {
				String url = item.getUri();
				if(url != null && url.length() > 0)
				{
					message = item.getUri();
				} else {
					message = "";
				}
			}
		} else {
			message = "";
		}

		// Even an empty message is wrapped, so callers get the listening_to text and never a bare
		// empty string.
		message = getString(R.string.listening_to, message);
		return message;
	}

	/**
	 * Asks SetRingtoneService to install the track at index as a ringtone, notification sound or
	 * alarm sound. A toast ends the request at the first failed check: external storage must be
	 * mounted, a playlist and an item must exist, the item must not be a live stream, and a
	 * ringtone also needs a device with a phone radio.
	 */
	private void setRingtone(int index, int type)
	{
		boolean available_storage = "mounted".equals(Environment.getExternalStorageState());

		if(available_storage)
		{
			if(playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if(item != null)
				{
					if(item.getTrackType().isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephony_manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// With no TelephonyManager or a phone type of NONE, only the ringtone is
						// refused; notification and alarm sounds still go through.
						boolean okay_to_use_data = telephony_manager != null && telephony_manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

						if(!okay_to_use_data && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent service_intent = new Intent(this, SetRingtoneService.class);

							service_intent.putExtra("com.mivorio.dev628627.app632119.SetRingtoneService.AUDIO_ITEM", item);
							// The service receives only the item, the playlist's folder and the
							// RingtoneManager type. Success and error come back as broadcasts to
							// SetRingtoneReceiver.
							service_intent.putExtra("com.mivorio.dev628627.app632119.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							service_intent.putExtra("com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_TYPE", type);

							startService(service_intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing max_age_msecs as the
	 * allowed age. The PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches of PlaylistManagerReceiver
	 * deal with the outcome.
	 */
	private void loadPlaylist(long max_age_msecs)
	{
		Intent intent = new Intent("com.mivorio.dev628627.app632119.Podcast23700.PlaylistManager.action.LOAD", null, this, Podcast23700_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", "Podcast23700_playlist.json");
		intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_msecs);
		startService(intent);
	}

	/**
	 * Puts playlist into the list. On first use it creates the PlaylistAdapter; otherwise it hands
	 * the existing adapter the new playlist and, when the cache is bound, the cache. It then
	 * restores the saved scroll position and, when restorePending is set, may start the first
	 * track.
	 */
	private void updateList(ListView list)
	{
		if(list != null)
		{
			if(getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast23700));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if(adapter != null)
				{
					adapter.setPlaylist(playlist);
					// A null cache is never pushed from here; onStop and AudioCacheConnection are
					// the places that clear or set it.
					if(audioCacheService != null)
					{
						adapter.setAudioCache(audioCacheService);
					}
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				// savePosition writes listIndex and listTop. With nothing saved, both default to 0
				// and the list opens at the top.
				int list_index = prefs.getInt("listIndex", 0);
				int list_top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(list_index, list_top);
			}

			// Once handled, restorePending is reset, so playTrack(0) runs at most once per
			// request.
			if(restorePending && playlist != null && audioService != null)
			{
				boolean same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
				// The first track starts when the service is stopped, or when it is paused on a
				// different playlist. A pause on this same list is left alone.
				if(audioService.isStopped() || (audioService.isPaused() && !same_playlist))
				{
					playTrack(0);
				}
				restorePending = false;
			}
		}
	}

	/**
	 * Clears the running task and the pending item, then posts MetadataShowRunnable to the
	 * handler, so the dialogs are swapped on the thread that created the activity. Background
	 * fetch results arrive here through postMetadata.
	 */
	private void showMetadata(AudioItem item, TrackMetadata2 metadata)
	{
		currentTask = null;
		trackInfoItem = null;

		if(handler != null)
		{
			handler.post(new MetadataShowRunnable(this, item, metadata));
		}
	}

	/**
	 * Applies the mode to the service and the playlist, whichever exist, and stores its name under
	 * REPEAT_MODE. It shows statusMessage in one reused toast; a null or empty message shows
	 * nothing, which the options-menu path relies on.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String statusMessage)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}

		// The preferences file here is the one named after SoundBoardActivity, not this activity's
		// own preferences, so REPEAT_MODE must be read from that file.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app632119.SoundBoardActivity", MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously before returning.
				editor.commit();
			}
		}

		if(statusMessage != null && statusMessage.length() > 0)
		{
			if(statusMessage != null && statusMessage.length() > 0)
			{
				// One toast is kept and its text is replaced, so quick taps update a single toast
				// instead of queueing several.
				if(toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if(toast != null)
				{
					toast.setText(statusMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * True for a non-null value that differs from lastHtml. lastHtml holds the URL that
	 * OnlineMetadataCallback stored after error code -1 or -3, so that stream skips the fetch and
	 * shows empty metadata.
	 */
	private boolean isNewMetadata(String html)
	{
		boolean result = html != null && !html.equals(lastHtml);
		return result;
	}

	/**
	 * Makes index the current track, hands the playlist to the service and sends the service's
	 * play action with the track index. If the cache has a stored position for the URI, a SEEK_TO
	 * goes with it. The activity then binds if it is not yet connected.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		// Nothing is sent when the adapter has no item at index or when no service is bound; the
		// playlist's current index has already moved.
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.resetPlayer();
			audioService.setUserInitiated(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", index);

			if(audioCacheService != null)
			{
				int seek_to = audioCacheService.getInt(item.getUri());

				// Only non-negative stored positions are passed. A 0, as written by the rewind
				// entry, is still sent, so a rewound track starts from the beginning.
				if(seek_to >= 0)
				{
					intent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", seek_to);
				}
			}

			startService(intent);

			// Dropping the cached view makes setStatusText look the title view up again on its
			// next call.
			trackTitleView = null;

			// Binding with the same intent lets AudioServiceConnection fill audioService. Setting
			// connecting first keeps startAudioService from binding a second time meanwhile.
			if(!audioServiceConnected)
			{
				connecting = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
		}
	}
	/**
	 * Volatile because OnlineMetadataCallback writes it and onPrepareDialog reads it. It is saved
	 * across recreation under LastBad7Html.
	 */
	volatile String lastHtml;
	/**
	 * The item whose track info is being fetched. It is non-null while a fetch is pending, and
	 * onSaveInstanceState stores it so onCreate knows a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Texts shown by the track info dialog. setTrackInfo and the callbacks fill them, and
	 * onPrepareDialog hides each section whose text is null or empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * True while the track info dialog is up; its OK and cancel listeners set it back to false.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the dialog's scroll view. It is saved on recreation and reset to 0 before
	 * each newly filled dialog.
	 */
	int trackInfoScrollY;

	/**
	 * Maps a RingtoneManager type to its display name for the ringtone toasts. Any other type
	 * throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		String result = "";
		switch(type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}
	/**
	 * Set by AudioServiceConnection and set to null only in onDestroy. audioServiceConnected
	 * tracks whether the binding is live.
	 */
	AudioService audioService;
	boolean audioServiceConnected;
	/**
	 * AudioCacheConnection sets audioCacheBound and audioCacheService. onStop and a disconnect
	 * clear the flag but leave the reference in place.
	 */
	boolean audioCacheBound;
	AudioCacheService audioCacheService;

	/**
	 * Installs a new playlist, built with no tracks, as the manager's current playlist and asks
	 * the manager to fill it from the four track resource arrays and save it to the JSON file; the
	 * refresh spinner shows meanwhile. If the builder returns null, a toast appears and the list
	 * is redrawn with the old playlist.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev628627.app632119.Podcast23700.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast23700_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this).setName("Podcast23700/podcast_playlist_632119_628627_23700").setExpandMode(ExpandMode.MANUAL).setShuffleMode(getPlayOrder()).setRepeatMode(RepeatMode.OFF).setEpisodeClassName("com.mivorio.dev628627.app632119.Podcast23700_Episode").build();
		if(newPlaylist != null)
		{
			// Set before the service is started. PlaylistManagerReceiver reads the expanded result
			// back through getCurrentPlaylist.
			Podcast23700_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23700_track_files);
			intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23700_track_titles);
			intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23700_track_descriptions);
			intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23700_track_types);
			intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", "Podcast23700_playlist.json");
			intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshing();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}

	/**
	 * Returns the play order given to built and loaded playlists; the value returned here is
	 * SEQUENTIAL.
	 */
	final ShuffleMode getPlayOrder()
	{
		ShuffleMode result = ShuffleMode.SEQUENTIAL;

		if(result == null)
		{
			if(playlist != null)
			{
				result = playlist.getShuffleMode();
			} else if(audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
	/**
	 * The refresh menu item. It is null until the options menu exists and whenever the refresh
	 * action is not wanted.
	 */
	private MenuItem refreshItem;
	/**
	 * A request to show the spinner once refreshItem exists. It is saved across recreation as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshing;
	/**
	 * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Stores the first visible row and its pixel offset, together with the playback state and the
	 * current track. For example, row 12 scrolled 40 px up gives listIndex 12 and listTop -40,
	 * which updateList restores with setSelectionFromTop.
	 */
	private void savePosition()
	{
		int index = getListView().getFirstVisiblePosition();
		View firstView = getListView().getChildAt(0);
		int top = firstView == null ? 0 : firstView.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if(playlist != null)
				{
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when a service is bound and its playlist is the same list as this one. The
	 * receivers and the previous and next buttons use it to choose between commanding the service
	 * and moving the local playlist.
	 */
	final boolean isPlayingPlaylist()
	{
		boolean result = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return result;
	}
	/**
	 * Whether the track resources describe a playlist the manager can expand. It chooses between
	 * loading and building in onCreate, and it gates the manager calls in onRestart and onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * Builds an ACTION_SEND text. While the service is active, the text is its now-playing line
	 * (unless that equals the no_track string) followed by the current item's URI. Otherwise it is
	 * the current playlist item's share text. If both give nothing, it is the listening_to line
	 * with the app's title.
	 */
	private Intent createShareIntent()
	{
		String text = "";
		if(audioService != null && audioService.isActive())
		{
			String playing = audioService.getNowPlayingText();
			if(playing != null && playing.length() > 0 && !playing.equals(getString(R.string.no_track)))
			{
				text = getString(R.string.listening_to, playing);
			}

			AudioItem item = audioService.getCurrentItem();
			if(item != null)
			{
				if(text.length() > 0)
				{
					text += " ";
				}
				text += item.getUri();
			}
		} else if(playlist != null && playlist.getCurrentIndex() != -1) {
			text = buildShareText(playlist.getCurrentItem());
		}
		if(text.length() == 0)
		{
			String appName = ActionBarHelper.getTitle(this, themeId);
			text = getString(R.string.listening_to, appName);
		}

		Intent result = new Intent(Intent.ACTION_SEND);
		result.setType("text/plain");
		result.putExtra(Intent.EXTRA_TEXT, text);

		return result;
	}

	/**
	 * Shows the spinner as the refresh item's action view. Before the menu exists, it only sets
	 * refreshing, and onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshing()
	{
		if(refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshing = false;
		} else {
			refreshing = true;
		}
	}
	/**
	 * Switches for the context and options menu entries. Only share starts enabled, and each
	 * context action checks its switch again when chosen.
	 */
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean shareActionEnabled;
	/**
	 * Flipped by ListRefreshRunnable on each run to blink the time view.
	 */
	boolean timeVisible;

	/**
	 * Removes the spinner and clears any pending request, so a later onCreateOptionsMenu does not
	 * bring it back.
	 */
	final void hideRefreshing()
	{
		if(refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
		refreshing = false;
	}

	/**
	 * The intent carries only the filename, so this playlist is set as the manager's current one
	 * before the SAVE action is sent.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev628627.app632119.Podcast23700.PlaylistManager.action.SAVE", null, this, Podcast23700_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", "Podcast23700_playlist.json");
		Podcast23700_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binds the audio service with its START action unless a binding is live or already requested.
	 * AudioServiceConnection clears connecting when the binding arrives, and onStop unbinds.
	 */
	final void startAudioService()
	{
		if(!audioServiceConnected && !connecting)
		{
			connecting = true;
			Intent audio_intent = new Intent("com.mivorio.dev628627.app632119.audio.action.START", null, this, AudioService.class);
			audio_intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
			bindService(audio_intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	/**
	 * Created with the activity, so posted runnables run on the thread that constructed it.
	 */
	private final Handler handler;
	/**
	 * -1 until onCreate asks ActionBarHelper for the theme.
	 */
	int themeId;
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int rotation;
	private ServiceConnection serviceConnection;
	private ServiceConnection cacheConnection;
	private RepeatingTimer timeBlinker;
	/**
	 * Posted on the seek bar; it reposts itself every second while the service plays.
	 */
	Runnable updateRunnable;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayMode playbackMode;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent _intent)
	{
		super.onActivityResult(requestCode, resultCode, _intent);
	}

	@Override
	public void onBackPressed()
	{
		LifecycleHelper.onBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Dispatches the player buttons by view id. Play restarts the service on this playlist at its
	 * current index, and pause and stop go straight to the service. Previous and next go to the
	 * service only while it plays this playlist; otherwise they move the local playlist's current
	 * index and redraw.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();

			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.resetPlayer();

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// With no playlist, the service is told to play index 0.
					intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);

					startService(intent);
					Analytics.trackEvent("Podcast", "Play", "Podcast23700");
				}
			} else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.prev)
			{
				// When the service is not on this list, previous and next only move the
				// highlighted row; nothing starts playing.
				if(isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if(playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next)
			{
				if(isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if(playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle_box)
			{
				if(getPlayOrder() == ShuffleMode.SEQUENTIAL)
				{
					ShuffleMode order = ShuffleMode.SHUFFLE;
					String status = getString(R.string.audio_shuffle_is_on);
				} else {
					ShuffleMode order = ShuffleMode.SEQUENTIAL;
					String status = getString(R.string.audio_shuffle_is_off);
				}
			} else if(id == R.id.indicator_repeat_box)
			{
				RepeatMode repeat = RepeatMode.OFF;

				switch(repeat)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The menu item's id is the row position set in onCreateContextMenu, and adding listOffset
	 * turns it into a playlist index; the group id picks the action. Each listed group marks the
	 * selection as processed, and other groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
	{
		boolean processed = false;
		int menu_id = menuItem.getItemId();

		if(menu_id != -1)
		{
			// For example, with listOffset 0, the row at position 5 acts on playlist item 5.
			int index = menu_id + listOffset;
			AudioItem item;
			Intent intent = null;

			switch(menuItem.getGroupId())
			{
			case MENU_CONTEXT_GROUP_RINGTONE:
				processed = true;
				// The switch is checked again here, so a disabled action is consumed without doing
				// anything.
				if(ringtoneMenuEnabled)
				{
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_CONTEXT_GROUP_NOTIFICATION:
				processed = true;
				if(notificationMenuEnabled)
				{
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_CONTEXT_GROUP_ALARM:
				processed = true;
				if(alarmMenuEnabled)
				{
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case MENU_CONTEXT_GROUP_SHARE:
				processed = true;
				if(shareMenuEnabled)
				{
					if(playlist != null)
					{
						item = playlist.getItem(index);
						if(item != null)
						{
							String message = buildShareText(item);
							if(message.length() == 0)
							{
								String appName = ActionBarHelper.getTitle(this, themeId);

								message = getString(R.string.listening_to, appName);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			case MENU_CONTEXT_GROUP_TRACK_INFO:
				processed = true;
				if(playlist != null)
				{
					item = playlist.getItem(index);
					if(item != null)
					{
						item.getTrackType().isLiveStream();

						trackInfoItem = item;
						// The item is parked in trackInfoItem. onPrepareDialog for
						// DIALOG_GET_TRACK_INFO then starts the fetch for it.
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case MENU_CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
				processed = true;
				if(playlist != null)
				{
					item = playlist.getItem(index);
					if(item != null && item.isDownloadable() && !item.getTrackType().isLiveStream())
					{
						// With the cache bound, the cache is called directly. Otherwise a DOWNLOAD
						// intent with AUTOPLAY true starts the service, and
						// AudioCacheServiceReceiver plays the track when DOWNLOADED or
						// ALREADY_IN_CACHE arrives for a URI in this playlist.
						if(audioCacheService != null)
						{
							audioCacheService.downloadAudio(item.getUri(), false, true);
						} else {
							Intent cache_intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cache_intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", item.getUri());
							cache_intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", true);
							startService(cache_intent);
						}
						Analytics.trackEvent("Podcast", "Play", "Podcast23700");
					}
				}
				break;
			case MENU_CONTEXT_GROUP_DOWNLOAD:
				processed = true;
				if(playlist != null)
				{
					item = playlist.getItem(index);
					if(item != null && item.isDownloadable() && !item.getTrackType().isLiveStream())
					{
						if(audioCacheService != null)
						{
							audioCacheService.downloadAudio(item.getUri(), false, false);
						} else {
							Intent cache_intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cache_intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", item.getUri());
							cache_intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
							startService(cache_intent);
						}
					}
				}
				break;
			case MENU_CONTEXT_GROUP_CANCEL_DOWNLOAD:
				processed = true;
				// Cancelling needs the bound cache; without it, the choice is ignored.
				if(playlist != null && audioCacheService != null)
				{
					item = playlist.getItem(index);
					if(item != null)
					{
						audioCacheService.cancelDownload(item.getUri());
					}
				}
				break;
			case MENU_CONTEXT_GROUP_STREAM:
				processed = true;
				playTrack(index);
				Analytics.trackEvent("Podcast", "Play", "Podcast23700");
				break;
			case MENU_CONTEXT_GROUP_PLAY:
				processed = true;
				playTrack(index);
				Analytics.trackEvent("Podcast", "Play", "Podcast23700");
				break;
			case MENU_CONTEXT_GROUP_PAUSE:
				processed = true;
				if(audioService != null && playlist != null)
				{
					boolean is_current_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause, stop and rewind act on the player only when the service plays this
					// playlist and index is its current track.
					boolean is_playable = is_current_playlist && playlist.isCurrentIndex(index);
					if(is_playable)
					{
						audioService.resetPlayer();
						audioService.setUserInitiated(true);
						Intent pause_intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pause_intent);
					}
				}
				break;
			case MENU_CONTEXT_GROUP_STOP:
				processed = true;
				if(audioService != null && playlist != null)
				{
					boolean is_current_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean is_playable = is_current_playlist && playlist.isCurrentIndex(index);
					if(is_playable)
					{
						audioService.resetPlayer();
						audioService.setUserInitiated(true);
						Intent stop_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stop_intent);
					}
				}
				break;
			case MENU_CONTEXT_GROUP_REWIND:
				processed = true;
				if(audioService != null && playlist != null)
				{
					boolean need_refresh = false;
					boolean is_current_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean is_playable = is_current_playlist && playlist.isCurrentIndex(index);
					// Rewinding the playing track seeks to 0 and stores 0 as its saved position.
					// For any other track only the saved position is reset, so playTrack later
					// sends SEEK_TO 0.
					if(is_playable)
					{
						audioService.resetPlayer();
						audioService.setUserInitiated(true);
						audioService.seekTo(0);
						if(audioCacheService != null)
						{
							audioCacheService.putInt(playlist.getTrackUri(index), 0);
						}
						need_refresh = true;
					} else if(audioCacheService != null) {
						audioCacheService.putInt(playlist.getTrackUri(index), 0);
						need_refresh = true;
					}

					if(need_refresh)
					{
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_CONTEXT_GROUP_DELETE:
				processed = true;
				if(playlist != null)
				{
					item = playlist.getItem(index);
					if(item != null)
					{
						// With the cache bound, the item is deleted directly; otherwise a DELETE
						// intent starts the cache service. AudioCacheServiceReceiver shows a toast
						// on DELETED for a URI in this playlist.
						if(audioCacheService != null)
						{
							audioCacheService.deleteItem(item.getUri());
						} else {
							Intent cache_del_intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cache_del_intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", item.getUri());
							startService(cache_del_intent);
						}
					}
				}
				break;
			}
		}

		return processed ? true : super.onContextItemSelected(menuItem);
	}

	/**
	 * Context menu group ids. onCreateContextMenu adds entries under them, and
	 * onContextItemSelected switches on them.
	 */
	private static final int MENU_CONTEXT_GROUP_RINGTONE = 1;
	private static final int MENU_CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int MENU_CONTEXT_GROUP_ALARM = 3;
	private static final int MENU_CONTEXT_GROUP_SHARE = 4;
	private static final int MENU_CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int MENU_CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int MENU_CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_CONTEXT_GROUP_STREAM = 14;
	private static final int MENU_CONTEXT_GROUP_PLAY = 15;
	private static final int MENU_CONTEXT_GROUP_PAUSE = 16;
	private static final int MENU_CONTEXT_GROUP_STOP = 17;
	private static final int MENU_CONTEXT_GROUP_REWIND = 18;
	private static final int MENU_CONTEXT_GROUP_DELETE = 19;

	/**
	 * Sets up the view, theme and context menu, and restores the track info, refresh and status
	 * state from savedInstanceState. It then gets a playlist. When the manager is idle, an
	 * expandable list is requested from the manager, while a plain one is built from resources and
	 * shown at once. When the manager is busy, only the refresh state is set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		Analytics.init(this);

		// Looked up only while the constructor's -1 is still in place.
		if(themeId == -1)
		{
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar supportActionBar = getSupportActionBar();
		if(supportActionBar != null)
		{
			ActionBarHelper.setupActionBar(supportActionBar, false, actionBarIcons.getIcon(this, "list"));
			ActionBarHelper.applyTheme(this, supportActionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if(backgroundImage != null)
		{
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast23700_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if(frosting != null)
		{
			frosting.setBackgroundColor(0x7f333333);
		}

		boolean gettingTrackInfo;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			String html_debug = "got mLastBad7Html: " + lastHtml;
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a fetch was still running, and an open dialog counts as well.
			// Either one makes loadPlaylist below pass a maximum age of 0.
			gettingTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setStatusText(statusText);
			}
			// Restores a spinner request, which onCreateOptionsMenu turns into the spinner once
			// the refresh item exists.
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		restorePending = false;

		// While the manager is already loading or expanding, no second request is sent.
		if(!Podcast23700_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Decided from the track types and files arrays. An expandable list gets the refresh
			// item and is loaded through the manager.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23700_track_types, R.array.Podcast23700_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// reuse a playlist that is less than a day old unless track info is being restored
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				// A list that cannot be expanded is built here, in one call, from the four
				// resource arrays and shown at once.
				playlist = new PlaylistBuilder(this).setName("Podcast23700/podcast_playlist_632119_628627_23700")
						.addTracks(this, R.array.Podcast23700_track_files, R.array.Podcast23700_track_titles, R.array.Podcast23700_track_descriptions, R.array.Podcast23700_track_types)
						.setExpandMode(ExpandMode.MANUAL).setShuffleMode(getPlayOrder()).setRepeatMode(RepeatMode.OFF)
						.setEpisodeClassName("com.mivorio.dev628627.app632119.Podcast23700_Episode").build();
				updateList(listView);
			}
		} else {
			if(savedInstanceState == null)
			{
				// On a fresh start while the manager is busy, the flags are recomputed; after
				// recreation they came from the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23700_track_types, R.array.Podcast23700_track_files);
			}
			// Only an expansion under way shows the spinner; a load does not.
			if(Podcast23700_PlaylistManager.isExpanding(this))
			{
				showRefreshing();
			}
		}

		// The volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		AppInitializer.init(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			rotation = display.getRotation();
		}
	}

	/**
	 * Builds the long-press menu for one row. Each entry's id is the row position, and listOffset
	 * + position is the playlist index. Tracks that need no download get play, pause, stop, rewind
	 * and delete according to the playback state. Other tracks get download, download-and-play,
	 * cancel and stream according to the cache status, plus the player entries. With no cache
	 * bound, only share is offered.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = listOffset + adapterInfo.position;

		if(playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if(item != null)
			{
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(audioCacheService != null)
			{
				// Covers anything that plays without a download: an item that is not downloadable,
				// is local, or is already stored.
				if(item == null || !item.isDownloadable() || item.isLocal() || audioCacheService.isStored(item.getUri()))
				{
					boolean is_current_playlist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean is_playable = is_current_playlist && playlist.isCurrentIndex(index);
					PlaybackState state = playlist.getPlaybackState();
					// Play shows unless this row is the service's current track and is already
					// Playing.
					if(!is_playable || state != PlaybackState.Playing)
					{
						menu.add(MENU_CONTEXT_GROUP_PLAY, adapterInfo.position, 0, R.string.audio_context_menu_play);
					}
					if(is_playable)
					{
						if(state == PlaybackState.Playing || state == PlaybackState.Preparing)
						{
							menu.add(MENU_CONTEXT_GROUP_PAUSE, adapterInfo.position, 0, R.string.audio_context_menu_pause);
						}
						if(state != PlaybackState.Stopped)
						{
							menu.add(MENU_CONTEXT_GROUP_STOP, adapterInfo.position, 0, R.string.audio_context_menu_stop);
						}
						// On the current track, rewind depends on the live player position; on
						// other tracks, on the position saved in the cache.
						if(audioService != null && audioService.getPosition() > 0)
						{
							menu.add(MENU_CONTEXT_GROUP_REWIND, adapterInfo.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if(audioCacheService.getInt(item.getUri()) > 0)
						{
							menu.add(MENU_CONTEXT_GROUP_REWIND, adapterInfo.position, 0, R.string.audio_context_menu_rewind);
						}
					}

					if(item != null && audioCacheService.isStored(item.getUri()))
					{
						menu.add(MENU_CONTEXT_GROUP_DELETE, adapterInfo.position, 0, R.string.audio_context_menu_delete);
					}
				} else {
					if(downloadEnabled)
					{
						String from_uri = item.getUri();
						CacheStatus download_status;
						// Download entries are hidden while the URI is queued, downloading,
						// downloaded or playing. Download-and-play is also hidden while the URI
						// streams.
						boolean show_download = audioCacheService != null
								&& (download_status = audioCacheService.getStatus(from_uri)) != CacheStatus.QUEUED
								&& download_status != CacheStatus.DOWNLOADING
								&& download_status != CacheStatus.DOWNLOADED
								&& download_status != CacheStatus.PLAYING;

						if(show_download)
						{
							if(audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING)
							{
								menu.add(MENU_CONTEXT_GROUP_DOWNLOAD_AND_PLAY, adapterInfo.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_CONTEXT_GROUP_DOWNLOAD, adapterInfo.position, 0, R.string.audio_context_menu_download);
						}
					}
					String from_uri = item.getUri();
					boolean show_cancel = audioCacheService != null && audioCacheService.getStatus(from_uri) == CacheStatus.DOWNLOADING;
					if(show_cancel)
					{
						menu.add(MENU_CONTEXT_GROUP_CANCEL_DOWNLOAD, adapterInfo.position, 0, R.string.audio_context_menu_cancel_download);
					}
					String streamable_uri = item.getUri();
					CacheStatus stream_status;
					// Stream is hidden while the URI is streaming, downloading, downloaded or
					// playing.
					boolean show_stream = audioCacheService != null
							&& (stream_status = audioCacheService.getStatus(streamable_uri)) != CacheStatus.STREAMING
							&& stream_status != CacheStatus.DOWNLOADING
							&& stream_status != CacheStatus.DOWNLOADED
							&& stream_status != CacheStatus.PLAYING;
					if(show_stream)
					{
						menu.add(MENU_CONTEXT_GROUP_STREAM, adapterInfo.position, 0, R.string.audio_context_menu_stream);
					}

					boolean is_current_playlist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean is_playable = is_current_playlist && playlist.isCurrentIndex(index);
					// Pause needs the service to be playing this row; stop also shows while it is
					// paused.
					if(is_playable && audioService.isPlaying())
					{
						menu.add(MENU_CONTEXT_GROUP_PAUSE, adapterInfo.position, 0, R.string.audio_context_menu_pause);
					}
					if(is_playable && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(MENU_CONTEXT_GROUP_STOP, adapterInfo.position, 0, R.string.audio_context_menu_stop);
						if(audioService != null && audioService.getPosition() > 0)
						{
							menu.add(MENU_CONTEXT_GROUP_REWIND, adapterInfo.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if(audioCacheService.getInt(item.getUri()) > 0)
						{
							menu.add(MENU_CONTEXT_GROUP_REWIND, adapterInfo.position, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
			}

			if(shareMenuEnabled)
			{
				menu.add(MENU_CONTEXT_GROUP_SHARE, adapterInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Creates each dialog the first time showDialog asks for it. The track info view is kept in
	 * trackInfoView so that onPrepareDialog and onSaveInstanceState can reach it. Cancelling the
	 * progress dialog stops the running task.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		LayoutInflater inflater;
		AlertDialog.Builder builder;

		switch(id)
		{
		case DIALOG_ABOUT:
			dialog = AboutDialogHelper.createAboutDialog(this);
			break;
		case DIALOG_SHOW_TRACK_INFO:
			inflater = LayoutInflater.from(this);
			// Inflated with no parent because the AlertDialog hosts it through setView.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this));
			builder.setOnCancelListener(new TrackInfoCancelListener(this));
			dialog = builder.create();
			break;
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new MetadataCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Inflates the options menu, wires up or removes the share action, and adds ActionBarHelper's
	 * items. The refresh item is kept only when needRefreshAction is set, and a pending spinner
	 * request is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if(shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
				if(actionProvider != null)
				{
					actionProvider.setHistoryFileName("share_history.xml");
					// The share intent is built once when the menu is created, so it reflects what
					// was playing at that moment.
					actionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addMenuItems(menuInflater, menu);

		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshing)
			{
				showRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels the track info task and drops the references to the service, the pending item and
	 * the background image.
	 */
	@Override
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy(this);

		super.onDestroy();

		if(currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		if(backgroundImage != null)
		{
			// Both drawables are detached from the view before the field is set to null.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Opens the episode screen for the tapped row. The playlist goes through the manager's static
	 * current playlist, and only the index travels in the intent. FLAG_ACTIVITY_CLEAR_TOP clears
	 * the activities above an existing episode instance instead of stacking a new one.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		int index = listOffset + position;
		if(index >= 0)
		{
			Intent intent = new Intent(this, Podcast23700_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast23700_PlaylistManager.setCurrentPlaylist(playlist);
			LifecycleHelper.launch(this, new IntentRunnable(this, intent));
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Handles the options menu. Items not processed here go to ActionBarHelper and then to the
	 * superclass. The repeat items count as processed only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;
		Intent intent;

		switch(item.getItemId())
		{
		case R.id.stop:
			processed = true;
			if(audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.preferences:
			processed = true;
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
		case R.id.refresh:
			processed = true;

			// The scroll position is saved first; the expanded list is shown through updateList,
			// which restores these values.
			savePosition();
			expandPlaylist();

			Analytics.trackEvent("Podcast", "Refresh", "Podcast23700");
			Analytics.logEvent("Podcast", "Refresh", null);
			break;
		case R.id.share:
			processed = true;
			intent = createShareIntent();
			startActivity(intent);
			break;
		case R.id.shuffle_mode_on:
		{
			ShuffleMode order = ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.shuffle_mode_off:
		{
			ShuffleMode order = ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.repeat_mode_off:
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;
		case R.id.goto_current_track:
			processed = true;
			if(playlist != null && audioService != null)
			{
				boolean is_current_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
				int track_index = playlist.getCurrentIndex();
				// Opens the episode screen only when the service plays this list and that list has
				// a current track; otherwise a toast says there is none.
				if(is_current_playlist && track_index != -1)
				{
					Intent track_intent = new Intent(this, Podcast23700_Episode.class);
					track_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					track_intent.putExtra("TRACK_INDEX", track_index);
					Podcast23700_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(track_intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		}

		if(!processed)
		{
			processed = ActionBarHelper.handleMenuItem(this, item);
		}

		return processed ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playback state every time the activity leaves the foreground,
	 * then clears retainingConfig.
	 */
	@Override
	protected void onPause()
	{
		LifecycleHelper.onPause(this);

		super.onPause();
		savePosition();
		retainingConfig = false;
	}
	/**
	 * Set by onRetainNonConfigurationInstance and cleared by onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Runs each time a dialog is shown. For the track info dialog it copies the trackInfo fields
	 * into the view, hiding the heading, line and text of each empty section. For the progress
	 * dialog it starts the fetch that fits the item. For the about dialog it refreshes the
	 * analytics notice.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		View section_header;
		TextView text_view;

		switch(id)
		{
		case DIALOG_SHOW_TRACK_INFO:
			if(showingTrackInfo && trackInfoView != null)
			{
				text_view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(text_view != null)
				{
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						text_view.setText(trackInfoTitle);
					} else {
						// A missing title gets a placeholder instead of being hidden like the
						// other sections.
						text_view.setText(getString(R.string.track_has_no_title));
					}
				}

				section_header = trackInfoView.findViewById(R.id.artist_heading);
				View section_line = trackInfoView.findViewById(R.id.artist_line);
				text_view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(section_header != null)
					{
						section_header.setVisibility(View.VISIBLE);
					}
					if(section_line != null)
					{
						section_line.setVisibility(View.VISIBLE);
					}
					if(text_view != null)
					{
						text_view.setText(trackInfoArtist);
						text_view.setVisibility(View.VISIBLE);
					}
				} else {
					if(section_header != null)
					{
						section_header.setVisibility(View.GONE);
					}
					if(section_line != null)
					{
						section_line.setVisibility(View.GONE);
					}
					if(text_view != null)
					{
						text_view.setVisibility(View.GONE);
					}
				}

				section_header = trackInfoView.findViewById(R.id.album_heading);
				section_line = trackInfoView.findViewById(R.id.album_line);
				text_view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(section_header != null)
					{
						section_header.setVisibility(View.VISIBLE);
					}
					if(section_line != null)
					{
						section_line.setVisibility(View.VISIBLE);
					}
					if(text_view != null)
					{
						text_view.setText(trackInfoAlbum);
						text_view.setVisibility(View.VISIBLE);
					}
				} else {
					if(section_header != null)
					{
						section_header.setVisibility(View.GONE);
					}
					if(section_line != null)
					{
						section_line.setVisibility(View.GONE);
					}
					if(text_view != null)
					{
						text_view.setVisibility(View.GONE);
					}
				}

				section_header = trackInfoView.findViewById(R.id.year_heading);
				section_line = trackInfoView.findViewById(R.id.year_line);
				text_view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(section_header != null)
					{
						section_header.setVisibility(View.VISIBLE);
					}
					if(section_line != null)
					{
						section_line.setVisibility(View.VISIBLE);
					}
					if(text_view != null)
					{
						text_view.setText(trackInfoYear);
						text_view.setVisibility(View.VISIBLE);
					}
				} else {
					if(section_header != null)
					{
						section_header.setVisibility(View.GONE);
					}
					if(section_line != null)
					{
						section_line.setVisibility(View.GONE);
					}
					if(text_view != null)
					{
						text_view.setVisibility(View.GONE);
					}
				}

				section_header = trackInfoView.findViewById(R.id.shoutcast_heading);
				section_line = trackInfoView.findViewById(R.id.shoutcast_line);
				text_view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(section_header != null)
					{
						section_header.setVisibility(View.VISIBLE);
					}
					if(section_line != null)
					{
						section_line.setVisibility(View.VISIBLE);
					}
					if(text_view != null)
					{
						text_view.setText(trackInfoShoutcast);
						text_view.setVisibility(View.VISIBLE);
					}
				} else {
					if(section_header != null)
					{
						section_header.setVisibility(View.GONE);
					}
					if(section_line != null)
					{
						section_line.setVisibility(View.GONE);
					}
					if(text_view != null)
					{
						text_view.setVisibility(View.GONE);
					}
				}

				section_header = trackInfoView.findViewById(R.id.description_heading);
				section_line = trackInfoView.findViewById(R.id.description_line);
				text_view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(section_header != null)
					{
						section_header.setVisibility(View.VISIBLE);
					}
					if(section_line != null)
					{
						section_line.setVisibility(View.VISIBLE);
					}
					if(text_view != null)
					{
						text_view.setText(trackInfoDescription);
						text_view.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// Posted so that the scroll happens after layout. It restores
							// trackInfoScrollY, which is 0 for a newly filled dialog and the saved
							// offset after recreation.
							scrollView.post(new ScrollToBottomRunnable(this, scrollView));
						}
					}
				} else {
					if(section_header != null)
					{
						section_header.setVisibility(View.GONE);
					}
					if(section_line != null)
					{
						section_line.setVisibility(View.GONE);
					}
					if(text_view != null)
					{
						text_view.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GET_TRACK_INFO:
			AudioItem item = trackInfoItem;
			if(item != null)
			{
				// Live streams fetch the server's status page; other tracks read tags from an
				// asset file descriptor or from the URI.
				if(item.getTrackType().isLiveStream())
				{
					// A URI equal to lastHtml failed before, so empty metadata is shown at once
					// instead of fetching again.
					if(isNewMetadata(item.getUri()))
					{
						trackInfoItem = item;
						OnlineMetadataCallback callback = new OnlineMetadataCallback(this, item);
						MetadataFetcher fetcher = new MetadataFetcher(callback);
						// currentTask is kept so that MetadataCancelListener and onDestroy can
						// cancel it.
						currentTask = fetcher;

						fetcher.execute(new String[] {
							item.getUri()
						});
					} else {
						showMetadata(item, TrackMetadata2.empty());
					}
				} else {
					trackInfoItem = item;

					LocalMetadataCallback callback = new LocalMetadataCallback(this, item);

					if(item.isAsset())
					{
						MetadataTask task = new MetadataTask(callback);
						currentTask = task;

						try {
							String from_uri = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							String path;
							// Assets are opened relative to the playlist's folder when it has one.
							// For example, folder "a" and URI "b.mp3" give "a/b.mp3".
							if(folder != null && !"".equals(folder))
							{
								path = folder + "/" + from_uri;
							} else {
								path = from_uri;
							}
							task.execute(new AssetFileDescriptor[] {
								getAssets().openFd(path)
							});
						} catch(IOException e) {
							// If the asset cannot be opened, the dialog still appears, showing
							// only the title and the description.
							e.printStackTrace();
							currentTask = null;
							trackInfoItem = null;

							if(handler != null)
							{
								handler.post(new ShowErrorRunnable(this, item));
							}
						}
					} else {
						StreamLoadTask task = new StreamLoadTask(callback);
						currentTask = task;

						task.execute(new String[] {
							item.getUri()
						});
					}
				}
			} else {
				// Without an item, the progress dialog is removed and a toast is shown instead.
				if(handler != null)
				{
					handler.post(new NullItemRunnable(this));
				}
				Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		case DIALOG_ABOUT:
			AboutDialogHelper.refreshAnalyticsNotice(dialog);
			break;
		}
	}
	/**
	 * The running track info task; it is cleared when it reports back or is cancelled.
	 */
	Cancellable currentTask;
	/**
	 * The list on screen. Loads, expansions and AudioServiceConnection replace it.
	 */
	Playlist playlist;
	boolean restorePending;

	/**
	 * The go-to-current-track item shows only while the service plays this playlist and that list
	 * has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if(item != null)
		{
			if(playlist != null && audioService != null)
			{
				boolean is_current_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
				int track_index = playlist.getCurrentIndex();
				item.setVisible(is_current_playlist && track_index != -1);
			} else {
				item.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * After the activity was stopped, an expandable list is refreshed according to the manager's
	 * last stored status. An expanded list is expanded again, and a saved one is reloaded with a
	 * one-day maximum age (24 * 60 * 60 * 1000 = 86,400,000 ms).
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			LifecycleHelper.onRestart();
			PlaylistStatus status = Podcast23700_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Held until onResume, which applies it to the list view.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Applied once and then dropped, so a later resume does not jump back to it.
		if(listState != null)
		{
			ListView lv = getListView();
			lv.onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	private Parcelable listState;

	/**
	 * Saves the list view state, the track info fetch and dialog fields, the refresh flags and the
	 * status text under the keys that onCreate and onRestoreInstanceState read back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		ListView l = getListView();

		listState = l.onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if(trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				// The scroll offset is read from the live view only while the dialog is showing;
				// otherwise the last value is not written.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * The receivers are registered in onStart and unregistered and set to null in onStop; the null
	 * checks keep onStart from registering them twice.
	 */
	private Podcast23700$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast23700$AudioServiceReceiver audioServiceReceiver;
	private ImageView backgroundImage;
	/**
	 * The last status text, re-shown from the bundle in onCreate.
	 */
	private String statusText;
	/**
	 * The status refresh started when the cache file loads; onStop cancels it.
	 */
	TrackInfoLoader metadataTask;
	AudioCache metadataSource;
	private Toast toast;
	private boolean connecting;
	/**
	 * Set to null in onStop. While it is null, position updates and UpdateRunnable skip the bar.
	 */
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Added to row positions to get playlist indexes in the click and context menu handlers.
	 */
	private int listOffset;

	/**
	 * Remembers the text for onSaveInstanceState and shows it in the track title view, finding
	 * that view on first use. playTrack and onStop drop the cached view.
	 */
	private void setStatusText(String status)
	{
		statusText = status;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(status);
		}
	}

	/**
	 * Reads the play mode, binds the audio and cache services unless a binding is live or
	 * requested, and registers the four receivers with filters for their actions. onStop reverses
	 * each step, so the screen reacts to broadcasts only while it is started.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		LifecycleHelper.onStart(this);

		ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);

		playbackMode = PodcastPreferences.getPlayMode(this);

		startAudioService();

		if(!audioCacheBound && !audioCacheBinding)
		{
			// audioCacheBinding stops a second bind before AudioCacheConnection reports.
			audioCacheBinding = true;
			Intent cache_intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cache_intent, cacheConnection, BIND_AUTO_CREATE);
		}
		if(audioCacheReceiver == null)
		{
			IntentFilter audio_cache_broadcast_filter = new IntentFilter("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED");
			audio_cache_broadcast_filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE");
			audio_cache_broadcast_filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE");
			audio_cache_broadcast_filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED");
			audio_cache_broadcast_filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED");
			audio_cache_broadcast_filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED");
			audio_cache_broadcast_filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR");
			// An intent with no categories still matches a filter that lists CATEGORY_DEFAULT, so
			// broadcasts sent without a category are received as well.
			audio_cache_broadcast_filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast23700$AudioCacheServiceReceiver(this);
			if(audioCacheReceiver != null)
			{
				registerReceiver(audioCacheReceiver, audio_cache_broadcast_filter);
			}
		}
		if(audioServiceReceiver == null)
		{
			IntentFilter audio_broadcast_filter = new IntentFilter("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED");
			audio_broadcast_filter.addAction("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audio_broadcast_filter.addAction("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED");
			audio_broadcast_filter.addAction("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED");
			audio_broadcast_filter.addAction("com.mivorio.dev628627.app632119.broadcast.ERROR");
			audio_broadcast_filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast23700$AudioServiceReceiver(this);
			if(audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, audio_broadcast_filter);
			}
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter ringtone_broadcast_filter = new IntentFilter("com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_SET");
			ringtone_broadcast_filter.addAction("com.mivorio.dev628627.app632119.SetRingtoneService.ERROR");
			ringtone_broadcast_filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast23700$SetRingtoneReceiver(this);
			if(ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtone_broadcast_filter);
			}
		}
		if(playlistReceiver == null)
		{
			IntentFilter playlist_broadcast_filter = new IntentFilter("com.mivorio.dev628627.app632119.Podcast23700.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlist_broadcast_filter.addAction("com.mivorio.dev628627.app632119.Podcast23700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlist_broadcast_filter.addAction("com.mivorio.dev628627.app632119.Podcast23700.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlist_broadcast_filter.addAction("com.mivorio.dev628627.app632119.Podcast23700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlist_broadcast_filter.addAction("com.mivorio.dev628627.app632119.Podcast23700.PlaylistManager.broadcast.ERROR");
			playlist_broadcast_filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast23700$PlaylistManagerReceiver(this);
			if(playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, playlist_broadcast_filter);
			}
		}

		Analytics.startSession(this, "Podcast");
	}

	/**
	 * Saves an expandable playlist unless the manager is busy with it, cancels the status refresh,
	 * unbinds both services, detaches the cache from the adapter, unregisters the receivers, and
	 * drops the views that updates would touch.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding, so no second save is requested during
		// that work.
		if(playlistExpandable && !Podcast23700_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if(metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		if(audioServiceConnected || connecting)
		{
			// Unbinding when bound or binding. The flags are cleared so the next onStart binds
			// again.
			unbindService(serviceConnection);
			audioServiceConnected = false;
			connecting = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if(adapter != null)
		{
			// The adapter stops using the cache before the cache is unbound.
			adapter.setAudioCache(null);
		}

		if(audioCacheBound || audioCacheBinding)
		{
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}

		if(audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshing();

		LifecycleHelper.onStop(this);
		Analytics.endSession(this);
	}
	private Podcast23700$PlaylistManagerReceiver playlistReceiver;
	private boolean audioCacheBinding;
	private Podcast23700$SetRingtoneReceiver ringtoneReceiver;

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Formats a millisecond position with TimeFormatter for the time view.
	 */
	static String formatPosition(int position)
	{
		return TimeFormatter.formatMillis(position);
	}

	/**
	 * Gives the receiver classes access to the private updateList.
	 */
	static void refreshList(Podcast23700 activity, ListView list)
	{
		activity.updateList(list);
	}

	// Fills the track info fields from the item and, for streams, from the server metadata
	static void setTrackInfo(Podcast23700 activity, AudioItem item, TrackMetadata2 metadata)
	{
		// Compared by reference with TrackMetadata2.empty(), which the callbacks pass when a fetch
		// failed or was skipped.
		if(metadata != null && metadata != TrackMetadata2.empty())
		{
			String newline = System.getProperty("line.separator");
			if(metadata.getSongTitle().length() > 0)
			{
				// The song title goes on its own line after a blank line. For example, "Show" and
				// "Song" become "Show", an empty line and "Song", joined with the platform's line
				// separator.
				activity.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}
			// A non-zero status reads as online. Listener counts and bitrate follow, one per line.
			activity.trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0
							? activity.getString(R.string.metadata_status_online)
							: activity.getString(R.string.metadata_status_offline))
					.append(newline)
					.append(activity.getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
					.append(newline)
					.append(activity.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
					.append(newline)
					.append(activity.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
					.append(newline)
					.append(activity.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		// Streams have no tags, so artist, album and year are blanked and their sections hide.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
	}

	static boolean isSavingPositions()
	{
		return false;
	}

	/**
	 * A URI counts as cached when the bound cache maps it to a path that exists on disk. An empty
	 * URI or an unbound cache gives false.
	 */
	static boolean isCached(Podcast23700 activity, String uri)
	{
		return activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getPath(uri)).exists();
	}

	static void postMetadata(Podcast23700 activity, AudioItem item, TrackMetadata2 metadata)
	{
		activity.showMetadata(item, metadata);
	}

	// Carries the service's current track and state over to a freshly loaded playlist
	static void syncPlaylist(Podcast23700 activity, Playlist playlist)
	{
		if(activity.audioService != null && playlist != null)
		{
			Playlist current = activity.audioService.getPlaylist();
			if(current != null)
			{
				Playlist.validate();
				// When the service already holds this exact list object, only the playback state
				// is copied. Otherwise the new list must be the same playlist, or nothing changes.
				if(!current.isIdentical(activity.playlist))
				{
					if(!current.isSamePlaylist(playlist))
					{
						// The return also skips the handover below, so a service on a different
						// playlist keeps its own.
						return;
					}
					int track_index = current.getCurrentIndex();
					// The service's index is trusted only if the new list has the same item there.
					// Otherwise the item is looked up with indexOf and then by URI. For example,
					// if a refresh inserts an episode at the top, the playing one moves from 3 to
					// 4.
					if(!playlist.isValidIndex(track_index) || !AudioItem.isSame(playlist.getItem(track_index), activity.audioService.getCurrentItem()))
					{
						AudioItem item = activity.audioService.getCurrentItem();
						if(item != null)
						{
							track_index = playlist.indexOf(item);
							if(track_index == -1)
							{
								track_index = playlist.indexOfUri(item.getUri());
							}
						} else {
							track_index = -1;
						}
					}
					if(playlist.isValidIndex(track_index))
					{
						playlist.setCurrentIndex(track_index);
					}
				}
				// The playback state is copied even when no index could be matched.
				playlist.setPlaybackState(activity.audioService.getState());
			}
			// Runs whenever a service is bound and a list is given, including when the service had
			// no playlist.
			activity.audioService.setPlaylist(playlist);
			activity.audioService.resetPlayer();
		}
	}

	static boolean isNowPlayingShown()
	{
		return false;
	}

	static boolean hasNewMetadata(Podcast23700 activity, String html)
	{
		return activity.isNewMetadata(html);
	}

	/**
	 * A fixed switch read by the receivers and connections. Because it is true, playlists handed
	 * to the service are marked as user initiated.
	 */
	static boolean shouldAutoPlay()
	{
		return true;
	}

	/**
	 * Called before each newly filled dialog so that it opens at the top.
	 */
	static int resetTrackInfoScrollY(Podcast23700 activity)
	{
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static RepeatMode getDefaultRepeatMode()
	{
		return RepeatMode.OFF;
	}

	static AudioItem clearTrackInfoItem(Podcast23700 activity)
	{
		activity.trackInfoItem = null;
		return null;
	}

	static boolean isAutoPlayOnLoad()
	{
		return false;
	}

	static Cancellable clearCurrentTask(Podcast23700 activity)
	{
		activity.currentTask = null;
		return null;
	}

	/**
	 * Looks the time view up on first use and skips the update when the layout has none.
	 */
	static void setCurrentTime(Podcast23700 activity, String time)
	{
		if(activity.timeCurrentView == null)
		{
			activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
		}
		if(activity.timeCurrentView != null)
		{
			activity.timeCurrentView.setText(time);
		}
	}

	static void showStatusText(Podcast23700 activity, String status)
	{
		activity.setStatusText(status);
	}

	/**
	 * Starts a fresh status refresh each time the cache file loads; onStop cancels the latest one.
	 */
	static void startTrackInfoLoader(Podcast23700 activity)
	{
		activity.metadataTask = new TrackInfoLoader(activity);
		if(activity.metadataTask != null)
		{
			activity.metadataTask.execute();
		}
	}

	static void playFirstTrack(Podcast23700 activity)
	{
		activity.playTrack(0);
	}

	static boolean clearRestorePending(Podcast23700 activity)
	{
		activity.restorePending = false;
		return false;
	}

	static AudioCache clearMetadataSource(Podcast23700 activity)
	{
		activity.metadataSource = null;
		return null;
	}

	/**
	 * Keeps audioService in step with the binding and hands the service this list's playlist when
	 * it has none or plays the same one.
	 */
	static final class AudioServiceConnection implements ServiceConnection
	{
		final Podcast23700 activity;

		AudioServiceConnection(Podcast23700 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder exposes the service object. Clearing connecting allows startAudioService
			// to bind again after a later unbind.
			activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
			activity.audioServiceConnected = true;
			activity.connecting = false;
			if(activity.playlist != null)
			{
				Playlist serviceList = activity.audioService.getPlaylist();
				// A service with an empty playlist takes this list. A service already on the same
				// list is adopted instead, so the activity and the service share one object and
				// its current index.
				if(serviceList == null || serviceList.size() == 0)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.resetPlayer();
					activity.audioService.setUserInitiated(Podcast23700.shouldAutoPlay());
				}
				else if(activity.playlist.isSamePlaylist(serviceList))
				{
					activity.playlist = serviceList;
					activity.audioService.resetPlayer();
					activity.audioService.setUserInitiated(Podcast23700.shouldAutoPlay());
				}
				Podcast23700.refreshList(activity, activity.getListView());
			}
			activity.invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			activity.audioServiceConnected = false;
		}
	}

	/**
	 * Keeps audioCacheService in step with the binding and loads this podcast's cache file.
	 */
	static final class AudioCacheConnection implements ServiceConnection
	{
		final Podcast23700 activity;

		AudioCacheConnection(Podcast23700 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
			activity.audioCacheBound = true;
			activity.audioCacheBinding = false;
			// Selects this podcast's cache file. AudioCacheServiceReceiver reacts to a LOADED
			// broadcast carrying this same file name.
			activity.audioCacheService.switchCache("Podcast23700_cache.dat");
			if(activity.audioService != null && activity.playlist != null
					&& activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()))
			{
				activity.audioService.setUserInitiated(Podcast23700.shouldAutoPlay());
			}
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if(adapter != null)
			{
				adapter.setAudioCache(activity.audioCacheService);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			activity.audioCacheBound = false;
			Podcast23700.clearMetadataSource(activity);
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if(adapter != null)
			{
				adapter.setAudioCache(null);
			}
		}
	}

	/**
	 * Blinks the time view.
	 */
	static final class ListRefreshRunnable implements Runnable
	{
		final Podcast23700 activity;

		ListRefreshRunnable(Podcast23700 activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			if(activity.timeCurrentView != null)
			{
				// Shows the view when timeVisible was true and then flips the flag, so successive
				// runs alternate between visible and invisible.
				activity.timeCurrentView.setVisibility(activity.timeVisible ? View.VISIBLE : View.INVISIBLE);
				activity.timeVisible = !activity.timeVisible;
			}
		}
	}

	/**
	 * Shows the playing position on the seek bar and time view, again every second while playing.
	 */
	static final class UpdateRunnable implements Runnable
	{
		final Podcast23700 activity;

		UpdateRunnable(Podcast23700 activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			if(activity.audioService != null && activity.seekBar != null)
			{
				int position = activity.audioService.getPosition();
				// A -1 position from the service shows as 0 on the bar and "0:00" in the time
				// view.
				activity.seekBar.setProgress(Math.max(position, 0));
				Podcast23700.setCurrentTime(activity, position != -1 ? Podcast23700.formatPosition(position) : "0:00");
				if(activity.audioService.isPlaying())
				{
					// Reposting only while playing ends the loop once playback pauses or stops.
					activity.seekBar.postDelayed(activity.updateRunnable, 1000);
				}
			}
		}
	}

	/**
	 * Runs once the podcast's cache file is loaded: brings the list's statuses in step with storage
	 * and the player.
	 */
	static final class TrackInfoLoader extends AsyncTask<Object, Object, Boolean>
	{
		final Podcast23700 activity;

		TrackInfoLoader(Podcast23700 activity)
		{
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(Object... args)
		{
			// Runs off the main thread. It returns false when the playlist or the cache is
			// missing, and otherwise what refreshStatuses reports; the task itself is passed
			// along.
			return activity.playlist != null && activity.audioCacheService != null
					&& activity.audioCacheService.refreshStatuses(activity.playlist, activity.audioService, this);
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			// The list is redrawn only when a status changed.
			if(changed && adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows the track info dialog for a stream's status.
	 */
	static final class MetadataShowRunnable implements Runnable
	{
		final Podcast23700 activity;
		final AudioItem item;
		final TrackMetadata2 metadata;

		MetadataShowRunnable(Podcast23700 activity, AudioItem item, TrackMetadata2 metadata)
		{
			this.activity = activity;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run()
		{
			// Removes the progress dialog (3, DIALOG_GET_TRACK_INFO) before showing the info
			// dialog (2, DIALOG_SHOW_TRACK_INFO).
			activity.removeDialog(3);
			Podcast23700.setTrackInfo(activity, item, metadata);
			Podcast23700.resetTrackInfoScrollY(activity);
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			// After a failed fetch lastHtml equals the URI, so the event is logged as invalid.
			Analytics.logEvent("Podcast", "Show Track Info",
					Podcast23700.hasNewMetadata(activity, item.getUri()) ? "Valid 7.html" : "Invalid 7.html");
		}
	}

	/**
	 * Receives a live stream's status for the track info dialog; a bad status page is remembered.
	 */
	static final class OnlineMetadataCallback implements LoadCallback
	{
		final Podcast23700 activity;
		final AudioItem item;

		OnlineMetadataCallback(Podcast23700 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onLoaded(TrackMetadata2 metadata)
		{
			Podcast23700.postMetadata(activity, item, metadata);
		}

		@Override
		public void onError(String url, int errorCode)
		{
			// Only error codes -1 and -3 mark the URL in lastHtml. Either way, empty metadata is
			// posted so the dialog still appears.
			if(errorCode == -1 || errorCode == -3)
			{
				activity.lastHtml = url;
			}
			Podcast23700.postMetadata(activity, item, TrackMetadata2.empty());
		}
	}

	/**
	 * Receives a file's tags for the track info dialog.
	 */
	static final class LocalMetadataCallback implements MetadataCallback
	{
		final Podcast23700 activity;
		final AudioItem item;

		LocalMetadataCallback(Podcast23700 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(TrackMetadata metadata)
		{
			// This path clears the task and the pending item itself, because it does not go
			// through showMetadata.
			activity.removeDialog(3);
			Podcast23700.clearCurrentTask(activity);
			Podcast23700.clearTrackInfoItem(activity);
			activity.trackInfoTitle = item.getTitle();
			// A null result blanks artist, album and year, which hides their sections.
			activity.trackInfoArtist = metadata != null ? metadata.getArtist() : "";
			activity.trackInfoAlbum = metadata != null ? metadata.getAlbum() : "";
			activity.trackInfoYear = metadata != null ? metadata.getYear() : "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.getDescription();
			Podcast23700.resetTrackInfoScrollY(activity);
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Shows the track info dialog without tags when an asset could not be opened.
	 */
	static final class ShowErrorRunnable implements Runnable
	{
		final Podcast23700 activity;
		final AudioItem item;

		ShowErrorRunnable(Podcast23700 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run()
		{
			// Uses the same dialog sequence as the other paths, with every tag field blanked.
			activity.removeDialog(3);
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.getDescription();
			Podcast23700.resetTrackInfoScrollY(activity);
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Closes the progress dialog and says that no track info could be had.
	 */
	static final class NullItemRunnable implements Runnable
	{
		final Podcast23700 activity;

		NullItemRunnable(Podcast23700 activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			// Only the progress dialog is removed; the info dialog is not shown.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Scrolls the track info back to where it was.
	 */
	static final class ScrollToBottomRunnable implements Runnable
	{
		final Podcast23700 activity;
		final View view;

		ScrollToBottomRunnable(Podcast23700 activity, View view)
		{
			this.activity = activity;
			this.view = view;
		}

		@Override
		public void run()
		{
			// Only the vertical offset is restored; x stays 0.
			view.scrollTo(0, activity.trackInfoScrollY);
		}
	}

	/**
	 * Pressing OK clears showingTrackInfo, so onSaveInstanceState records the dialog as closed.
	 */
	static final class TrackInfoOkListener implements DialogInterface.OnClickListener
	{
		final Podcast23700 activity;

		TrackInfoOkListener(Podcast23700 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			activity.showingTrackInfo = false;
		}
	}

	/**
	 * Cancelling with back has the same effect as OK.
	 */
	static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener
	{
		final Podcast23700 activity;

		TrackInfoCancelListener(Podcast23700 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			activity.showingTrackInfo = false;
		}
	}

	/**
	 * Cancelling the "getting track info" dialog stops its task.
	 */
	static final class MetadataCancelListener implements DialogInterface.OnCancelListener
	{
		final Podcast23700 activity;

		MetadataCancelListener(Podcast23700 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			// With no task running nothing happens, and the progress dialog is not removed either.
			if(activity.currentTask != null)
			{
				activity.currentTask.cancel(true);
				Podcast23700.clearCurrentTask(activity);
				Podcast23700.clearTrackInfoItem(activity);
				activity.removeDialog(3);
			}
		}
	}
}
