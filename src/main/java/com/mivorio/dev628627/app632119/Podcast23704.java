/*
 * Shows one podcast's episode list and controls its playback. A Playlist is built directly or
 * obtained from Podcast23704_PlaylistManager, shown through a PlaylistAdapter, and played by
 * sending intents to AudioService, whose bound instance is also called directly. onStart binds
 * AudioService and AudioCacheService and registers four broadcast receivers; onStop saves, unbinds
 * and unregisters them. Context menu, button and options menu handlers act on tracks by playlist
 * index. The track info dialog is filled by background metadata tasks whose results are posted
 * back through handler. Static helpers near the end let the receivers and nested classes reach
 * private members.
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
 * onClick tells the transport, shuffle and repeat views apart by view id.
 */
public class Podcast23704 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog. The
	 * nested runnables use the same values as the literals 2 and 3.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu group IDs.
	private static final int MENU_SET_RINGTONE = 1;
	/**
	 * Each context entry uses one of these as its group id and the row position as its item id,
	 * which is how onContextItemSelected recovers both the action and the track.
	 */
	private static final int MENU_SET_NOTIFICATION = 2;
	private static final int MENU_SET_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_GET_INFO = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND_SONG = 18;
	private static final int MENU_DELETE_TRACK = 19;

	/** The Activity's theme resource ID, or -1 until it has been looked up. */
	int themeId = -1;
	/**
	 * Read only in onCreateContextMenu, where it gates the download entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Static, so one icon helper is shared by every instance of this Activity.
	 */
	private static ActionBarIcons actionBarIcons = new ActionBarIcons();
	private ImageView backgroundImage;
	/** Keeps track of whether this Activity was showing the Show Track Info dialog so we can
	 * re-show it on configuration changes (e.g., when the screen is rotated). */
	boolean showingTrackInfo;
	/** The contents of the track info dialog. */
	private View trackInfoView;
	/** The last page that was checked for track info; it is not fetched again. */
	volatile String lastHtml;
	/** Tracks what type of music is being played. */
	private PlayMode playSource = PlayMode.STREAM;
	/**
	 * The list shown and acted on. It is null until onCreate builds it or the playlist receiver
	 * delivers it, so most handlers check it first.
	 */
	Playlist playlist;
	/**
	 * True when the track resources must be expanded through the playlist manager. It decides
	 * whether onStop saves and onRestart reloads, and it survives configuration changes through
	 * the saved state.
	 */
	private boolean playlistExpandable;
	/** Keeps track of scroll position of the dialog's ScrollView. */
	int trackInfoScrollY;

	/** Used to show repeat mode messages. */
	private Toast toast = null;
	/**
	 * Added to list positions in onListItemClick and in both context menu methods to turn them
	 * into playlist indices.
	 */
	private int listOffset;

	/**
	 * Set in PlayerServiceConnection.onServiceConnected and cleared in onDestroy. serviceConnected
	 * tells whether the binding is live.
	 */
	AudioService audioService;
	/**
	 * Together with serviceBinding, this keeps bindService from being called twice.
	 * startAudioService binds only when both flags are false, and onStop unbinds when either is
	 * true and then clears both.
	 */
	boolean serviceConnected = false;
	private boolean serviceBinding = false;
	private int displayRotation = -1;

	/**
	 * The same binding pair for the cache service, set in onStart and cleared in onStop or by
	 * CacheServiceConnection.
	 */
	private boolean audioCacheBinding;
	boolean audioCacheBound;
	/**
	 * Set on cache connection. Download and delete requests fall back to startService intents
	 * while it is null, and the context menu offers only Share without it.
	 */
	AudioCacheService cacheService;
	/**
	 * Each receiver field is non-null while registered: onStart creates and registers it only when
	 * null, and onStop unregisters it and sets it to null.
	 */
	private Podcast23704$AudioCacheServiceReceiver cacheReceiver;
	private Podcast23704$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Checked in onContextItemSelected before the ringtone, notification and alarm actions run.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * Chooses in onCreateOptionsMenu between wiring a ShareActionProvider to the share item and
	 * removing that item.
	 */
	private boolean shareActionEnabled = false;
	/**
	 * Flipped on each run of AdapterEventsRunnable to alternate the time view's visibility.
	 */
	boolean timeVisible = false;
	/**
	 * Created on the thread that constructs the Activity, the main thread, so posted runnables
	 * touch views safely from background callbacks.
	 */
	private final Handler handler = new Handler();

	/** Whether the first track should be played once the list is shown. */
	boolean selectionPending;

	/** Saved state of the list view, restored in onResume(). */
	private Parcelable listState;

	/** Set while the Activity is being retained across a configuration change. */
	private boolean retainingConfig;
	private Podcast23704$SetRingtoneReceiver ringtoneReceiver;
	/**
	 * The refresh item from the latest options menu. It is null before the menu exists or when no
	 * refresh action is needed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress is requested while refreshMenuItem is null; onCreateOptionsMenu then shows
	 * it. It is kept across configuration changes.
	 */
	private boolean refreshInProgress;
	/** Keeps track of whether the refresh button needs to be displayed. */
	private boolean needRefreshAction;
	private Podcast23704$PlaylistManagerReceiver playlistReceiver;
	/**
	 * Each connection is created once, so the same object passed to bindService can be passed to
	 * unbindService in onStop.
	 */
	private ServiceConnection playerConnection = new PlayerServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);

	/** Task started when the audio cache has been loaded. */
	CacheCleanupTask cacheLoadTask;

	/**
	 * Runs AdapterEventsRunnable repeatedly to make the time view blink.
	 */
	private RepeatingTimer timeBlinker = new RepeatingTimer(new AdapterEventsRunnable(this));

	/**
	 * Kept as a field so UpdateRunnable can repost this same instance every second.
	 */
	Runnable updateRunnable = new UpdateRunnable(this);

	// The title shown in the track info dialog.
	String trackTitle;
	// The album shown in the track info dialog.
	String trackAlbum;
	// The artist shown in the track info dialog.
	String trackArtist;
	// The year shown in the track info dialog.
	String trackYear;
	// The Shoutcast information shown in the track info dialog.
	String trackShoutcast;
	// The description shown in the track info dialog.
	String trackDescription;

	/**
	 * Set to null when the cache service disconnects.
	 */
	AudioCache cacheListener;

	/**
	 * The position receiver and UpdateRunnable skip their work while this is null, and onStop sets
	 * it to null.
	 */
	SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTime and then reused.
	 */
	TextView timeCurrentView;

	/**
	 * Creates a description of the given track, including album, artist and date if
	 * those are available.
	 *
	 * @return A String describing the track.
	 */
	private String describeItem(AudioItem item) {
		// Stays empty for a null item or one with neither title nor URI. The listening_to format
		// is applied in every case.
		String message = "";

		if (item != null) {
			String title = item.getTitle();
			if ((title != null) && (title.length() > 0)) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getDate();
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				message = title;
				// Parentheses appear only when some detail exists. A title "Intro" with artist
				// "Host" and no album or year gives "Intro (Host)", followed by a space and the
				// URI.
				if (hasAlbum || hasArtist || hasYear) {
					message += " (";
					if (hasAlbum) { // format: title (album[, artist][, year])
						message += album;
						if (hasArtist) {
							message += ", " + artist;
						}
						if (hasYear) {
							// The year string goes through DateParser and is formatted with
							// abbreviated names. All three branches format it the same way.
							String date = DateUtils
									.formatDateTime(this, DateParser.parse(year).getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							message += ", " + date;
						}
					} else if (hasArtist) { // format: title (artist[, year])
						message += artist;
						if (hasYear) {
							String date = DateUtils
									.formatDateTime(this, DateParser.parse(year).getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							message += ", " + date;
						}
					} else if (hasYear) { // format: title (year)
						String date = DateUtils
								.formatDateTime(this, DateParser.parse(year).getTime(),
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						message += date;
					}
					message += ")";
				}
				// message already starts with the non-empty title here, so the URI is always
				// separated from it by a space.
				if (message.length() > 0) {
					message += " ";
				}
				message += item.getUri();
			} else {
				// An untitled item is described by its URI alone, without the parenthesised
				// details.
				String filename = item.getUri();
				if ((filename != null) && (filename.length() > 0)) {
					message = item.getUri();
				}
			}
		}
		message = getString(R.string.listening_to, message);

		return message;
	}

	/**
	 * Checks storage, playlist, index and track type in that order and reports the first failure
	 * as a toast. Otherwise it hands the item, the playlist folder and the type to
	 * SetRingtoneService. type must be one of the three RingtoneManager types that
	 * getRingtoneTypeName accepts.
	 */
	private void setRingtone(int index, int type) {
		// The service is started only while external storage is mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selection = null;
				if (playlist.isValidIndex(index)) {
					selection = playlist.getItem(index);
				}
				if (selection != null) {
					// Live streams have no fixed file, so they are refused for every type.
					if (selection.getTrackType().isLiveStream()) {
						String typeName = getRingtoneTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						boolean canSetRingtones = true;
						// A null TelephonyManager counts as able. PHONE_TYPE_NONE blocks only
						// TYPE_RINGTONE, so notification and alarm sounds can still be set on such
						// devices.
						if ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
							canSetRingtones = false;
						}
						if (!canSetRingtones && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// The service reports back with RINGTONE_SET or ERROR broadcasts,
							// which the ringtone receiver takes.
							Intent ringtoneSetter = new Intent(this, SetRingtoneService.class);
							ringtoneSetter.putExtra("com.mivorio.dev628627.app632119.SetRingtoneService.AUDIO_ITEM",
									selection);
							String folder = playlist.getFolder();
							ringtoneSetter.putExtra("com.mivorio.dev628627.app632119.SetRingtoneService.AUDIO_FOLDER",
									folder);
							ringtoneSetter.putExtra("com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(ringtoneSetter);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the display name of the given ringtone type so it can be used in messages.
	 *
	 * @param type The ringtone type to translate.
	 *
	 * @return The name associated with that type.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = null;
		switch (type) {
		case(RingtoneManager.TYPE_RINGTONE): {
			typeName = getString(R.string.ringtone);
			break;
		}
		case(RingtoneManager.TYPE_NOTIFICATION): {
			typeName = getString(R.string.notification_sound);
			break;
		}
		case(RingtoneManager.TYPE_ALARM): {
			typeName = getString(R.string.alarm_sound);
			break;
		}
		default: {
			// onContextItemSelected passes only the three handled types, so this is reached only
			// by another caller.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		return typeName;
	}

	/**
	 * Starts the playlist manager's LOAD of the JSON playlist file. maxAge is sent as the
	 * MAX_AGE_MILLISECS extra: onCreate passes 0 when track info is being resumed, otherwise
	 * callers pass 24*60*60*1000 = 86,400,000. The answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loaderIntent = new Intent("com.mivorio.dev628627.app632119.Podcast23704.PlaylistManager.action.LOAD",
				null, this, Podcast23704_PlaylistManager.class);
		String filename = "Podcast23704_playlist.json";
		loaderIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", filename);
		loaderIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loaderIntent);
	}

	/**
	 * Shows the playlist in the list view.
	 *
	 * @param view The view containing the list.
	 */
	private void refreshList(ListView view) {
		// Without a view nothing happens, including the pending first-track playback.
		if (view != null) {
			// The first call creates the adapter with whatever cacheService is bound then. Later
			// calls reuse the same adapter, giving it the current playlist and, when bound, the
			// cache.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, cacheService,
						R.layout.podcast_list_row_podcast23704));
			} else {
				// Only this method sets the list adapter, so the cast to PlaylistAdapter holds.
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					// Make sure our adapter has the current playlist.
					adapter.setPlaylist(playlist);
					if (cacheService != null) {
						adapter.setAudioCache(cacheService);
					}
				}
			}
			// Restore the list's scroll position.
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			// The values come from saveListState. The defaults 0 and 0 put the first row at the
			// top.
			if (state != null) {
				int listIndex = state.getInt("listIndex", 0);
				int listTop = state.getInt("listTop", 0);
				ListView listView = getListView();
				listView.setSelectionFromTop(listIndex, listTop);
			}

			// selectionPending is used only once a playlist and a service both exist. It plays
			// track 0 when the service is stopped, or paused on another playlist, so a paused
			// track of this list is not restarted.
			if (selectionPending && (playlist != null) && (audioService != null)) {
				Playlist current = audioService.getPlaylist();
				boolean playingThis = playlist.isSamePlaylist(current);
				if (audioService.isStopped() || (audioService.isPaused() && (!playingThis))) {
					playTrack(0);
				}
				selectionPending = false;
			}
		}
	}

	/**
	 * Shows the track information once it has been retrieved.
	 *
	 * @param title The track the information belongs to.
	 * @param trackMetadata Shoutcast information for the track.
	 */
	private void postTrackInfo(final AudioItem title, final TrackMetadata2 trackMetadata) {
		// Clearing these first means onSaveInstanceState no longer stores GettingTrackInfo, so a
		// later rotation does not restart the fetch.
		infoTask = null;
		infoItem = null;

		if (handler != null) {
			// handler runs on the main thread, so the dialog is shown there whichever thread
			// delivered the result.
			handler.post(new ShowTrackInfoRunnable(this, title, trackMetadata));
		}
	}

	/**
	 * Applies the mode to the live player and to the playlist, then stores it as REPEAT_MODE in
	 * the SoundBoardActivity preferences file. The message goes into one reused toast, so quick
	 * repeated changes replace its text instead of stacking toasts.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);   // Set the repeat mode in the current player if there is one.
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);   // Set the repeat mode in the playlist so a new player gets set properly.
		}
		// Save the new repeat mode to shared preferences.
		SharedPreferences prefFile = getSharedPreferences("com.mivorio.dev628627.app632119.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefFile != null) {
			SharedPreferences.Editor editor = prefFile.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the mode is on disk before the toast is shown.
				editor.commit();
			}
		}
		// Show a message indicating the new state of the repeat mode.
		if ((message != null) && (message.length() > 0)) {
			if ((message != null) && (message.length() > 0)) {
				// The toast is created once with empty text and then only has its text replaced.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Returns true only for a non-null html that differs from lastHtml. With lastHtml null, any
	 * non-null URI counts as different; a null argument gives false.
	 */
	private boolean isDifferentHtml(String html) {
		boolean different = false;
		if (html != null) {
			different = !html.equals(lastHtml);
		}
		return different;
	}

	/**
	 * The item whose info is being fetched and the running fetch. onPrepareDialog sets both and
	 * the result paths clear them, so a non-null infoItem marks a fetch in progress for
	 * onSaveInstanceState.
	 */
	AudioItem infoItem;
	Cancellable infoTask;

	/**
	 * Selects the specified track and starts playing it.
	 *
	 * @param track Index of the track to play.
	 */
	private void playTrack(int track) {
		// Setting the current index first lets the adapter and the service see the chosen track as
		// current.
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		// The list adapter must already exist. Its item at track supplies the URI for the
		// saved-position lookup.
		AudioItem playerTrack = (AudioItem) getListAdapter().getItem(track);
		if ((playerTrack != null) && (audioService != null)) {
			// The service gets this playlist and is reset before the PLAY intent, so TRACK_INDEX
			// is read against this list.
			audioService.setPlaylist(playlist);
			audioService.resetPlayer();
			audioService.setUserInitiated(true);

			Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", track);
			// Set the current seek position if we have one saved for this file.
			int seekTo = -1;
			// getInt returns the saved position for the URI. Only values of 0 or more are sent as
			// SEEK_TO, so with no cache service the service picks its own start.
			if (cacheService != null) {
				seekTo = cacheService.getInt(playerTrack.getUri());
			}
			if (seekTo >= 0) {
				serviceIntent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", seekTo);
			}
			startService(serviceIntent);
			// Setting the view to null makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// Binds with the same intent if no connection exists yet, so playback started before
			// connecting still sets audioService.
			if (!serviceConnected) {
				serviceBinding = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/** Status text shown in the track title view, kept across configuration changes. */
	private String statusText;
	private TextView trackTitleView;

	/**
	 * Displays the given status text to the user.
	 *
	 * @param title The text to show.
	 */
	private void setTrackTitle(String title) {
		// statusText is saved in onSaveInstanceState and reapplied in onCreate, so the text
		// survives rotation even when the view is missing.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}


	/**
	 * Handles transport clicks. Play restarts at the playlist's current index, while pause and
	 * stop send their actions to the service. Previous and next go through the service only when
	 * it is playing this playlist; otherwise they move the playlist's own current index and
	 * redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			if (view.getId() == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resetPlayer();

					Intent serviceIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// Track 0 is used when no playlist exists yet.
					int track = 0;
					if (playlist != null) {
						track = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", track);
					serviceIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
					startService(serviceIntent);
					Analytics.trackEvent("Podcast", "Play", "Podcast23704");
				}
			} else if (view.getId() == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (view.getId() == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (view.getId() == R.id.prev) {
				// isCurrentPlaylistPlaying also proves audioService is non-null before its action
				// getters are called.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (view.getId() == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (view.getId() == R.id.indicator_shuffle_box) {
				ShuffleMode mode = currentShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					mode = ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					mode = ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (view.getId() == R.id.indicator_repeat_box) {
				RepeatMode mode = RepeatMode.OFF;
				String message = null;
				switch (mode) {
				case OFF: {
					mode = RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					break;
				}
				case ONE_TRACK: {
					mode = RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					break;
				}
				case ALL_TRACKS: {
					mode = RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					break;
				}
				default: // No need to do anything.
				}
				setRepeatMode(mode, message);
			}
		}
	}

	/**
	 * The item id carries the row position and the group id the action, both set in
	 * onCreateContextMenu. The position is shifted by listOffset to get a playlist index. Unknown
	 * groups go to the superclass and skip the handled flag.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		// An item id of -1 means the item is not one of this list's entries, so it is passed to
		// the superclass.
		if (position != -1) {
			position += listOffset;
			switch (item.getGroupId()) {
			case MENU_SET_RINGTONE: {
				if (ringtoneMenuEnabled) {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MENU_SET_NOTIFICATION: {
				if (notificationMenuEnabled) {
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MENU_SET_ALARM: {
				if (alarmMenuEnabled) {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case MENU_SHARE: {
				if (shareMenuEnabled) {
					Intent mailIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String message = describeItem(track);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										ActionBarHelper.getTitle(this, themeId));
							}
							mailIntent = new Intent(Intent.ACTION_SEND);
							mailIntent.setType("text/plain");
							mailIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (mailIntent != null) {
						startActivity(mailIntent);
					}
				}
				break;
			}
			case MENU_GET_INFO: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						track.getTrackType().isLiveStream();
						infoItem = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case MENU_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem sourcePath = playlist.getItem(position);
					if (sourcePath != null) {
						if (sourcePath.isDownloadable() && (!sourcePath.getTrackType().isLiveStream())) {
							// Both paths ask for the same download, one by direct call and one by
							// intent with AUTOPLAY true. The cache receiver starts playback when
							// DOWNLOADED or ALREADY_IN_CACHE arrives for a track in this playlist.
							if (cacheService != null) {
								cacheService.downloadAudio(sourcePath.getUri(), false, true);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI",
										sourcePath.getUri());
								downloadIntent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							Analytics.trackEvent("Podcast", "Play", "Podcast23704");
						}
					}
				}
				break;
			}
			case MENU_DOWNLOAD: {
				if (playlist != null) {
					AudioItem sourcePath = playlist.getItem(position);
					if (sourcePath != null) {
						if (sourcePath.isDownloadable() && (!sourcePath.getTrackType().isLiveStream())) {
							// The same request without autoplay, so the cache receiver only
							// redraws once the file arrives.
							if (cacheService != null) {
								cacheService.downloadAudio(sourcePath.getUri(), false, false);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI",
										sourcePath.getUri());
								downloadIntent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			}
			case MENU_CANCEL_DOWNLOAD: {
				// Cancelling needs the bound cache service; there is no intent fallback.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem uri = playlist.getItem(position);
					if (uri != null) {
						cacheService.cancelDownload(uri.getUri());
					}
				}
				break;
			}
			// Streaming and playing both go through playTrack; only the menu that offered them
			// differs.
			case MENU_STREAM: {
				playTrack(position);
				Analytics.trackEvent("Podcast", "Play", "Podcast23704");
				break;
			}
			case MENU_PLAY: {
				playTrack(position);
				Analytics.trackEvent("Podcast", "Play", "Podcast23704");
				break;
			}
			case MENU_PAUSE: {
				if ((audioService != null) && (playlist != null)) {
					Playlist current = audioService.getPlaylist();
					boolean playingThis = playlist.isSamePlaylist(current);
					// Pause and stop act only on the current track of the playlist the service is
					// playing; any other row is ignored.
					if (playingThis && playlist.isCurrentIndex(position)) {
						audioService.resetPlayer();
						audioService.setUserInitiated(true);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case MENU_STOP: {
				if ((audioService != null) && (playlist != null)) {
					Playlist current = audioService.getPlaylist();
					boolean playingThis = playlist.isSamePlaylist(current);
					if (playingThis && playlist.isCurrentIndex(position)) {
						audioService.resetPlayer();
						audioService.setUserInitiated(true);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case MENU_REWIND_SONG: {
				boolean audioInfo = false;
				if ((audioService != null) && (playlist != null)) {
					Playlist current = audioService.getPlaylist();
					boolean playingThis = playlist.isSamePlaylist(current);
					if (playingThis && playlist.isCurrentIndex(position)) {
						audioService.resetPlayer();
						audioService.setUserInitiated(true);
						// For the playing track the player seeks to 0 and the saved position is
						// reset. For other tracks only the saved position is reset, which
						// playTrack would otherwise send as SEEK_TO.
						audioService.seekTo(0);   // Seek to the beginning of the track.
						if (cacheService != null) {
							cacheService.putInt(playlist.getTrackUri(position), 0);
						}
						audioInfo = true;
					} else if (cacheService != null) {
						cacheService.putInt(playlist.getTrackUri(position), 0);
						audioInfo = true;
					}
				}
				// The list is redrawn only when a position was actually reset.
				if (audioInfo) {
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case MENU_DELETE_TRACK: {
				if (playlist != null) {
					AudioItem sourcePath = playlist.getItem(position);
					if (sourcePath != null) {
						if (cacheService != null) {
							// The cache service then sends DELETED, which shows a toast when the
							// track belongs to this playlist.
							cacheService.deleteItem(sourcePath.getUri());
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI",
									sourcePath.getUri());
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default: {
				// Returns directly so that unknown groups do not get marked as handled.
				return super.onContextItemSelected(item);
			}
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return(handled);
	}

	/**
	 * Sets up the layout, action bar, background and list, then restores saved fields. The
	 * playlist comes one of three ways: through the playlist manager when the tracks are
	 * expandable and the manager is idle, built directly from the track resources when they are
	 * not, or from a load or expansion already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		Analytics.init(this);

		// The theme is looked up only while themeId still holds -1.
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false,
					actionBarIcons.getIcon(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.podcast23704_background_image);
		}
		// Semi-transparent gray area behind the list items.
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7f333333);
		}
		// Restore the state saved before a configuration change, if any.
		boolean resumingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			String lastHtmlMessage = "got mLastBad7Html: " + lastHtml;
			// A non-null item means a track info fetch was running when the state was saved.
			infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// The track info needs to be fetched again if it was being retrieved.
			resumingTrackInfo = (infoItem != null) || showingTrackInfo;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Goes through setTrackTitle so the view is looked up and statusText set again.
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =  savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Each creation starts with no pending first-track playback.
		selectionPending = false;

		// While the manager is busy no new request is sent. Its result broadcast reaches the
		// playlist receiver registered in onStart.
		if (!Podcast23704_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Podcast23704_track_types,
							R.array.Podcast23704_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A resumed track info dialog loads with max age 0 instead of one day.
				if (showingTrackInfo || resumingTrackInfo) {
					loadPlaylist(0);
				} else {
					loadPlaylist(24 * 60 * 60 * 1000);    // 1 day
				}
			} else {
				// Non-expandable tracks are built synchronously and shown at once. The name string
				// matches the one expandPlaylist builds with.
				playlist = new PlaylistBuilder(this).
						setName("Podcast23704/podcast_playlist_632119_628627_23704").
						addTracks(this, R.array.Podcast23704_track_files, R.array.Podcast23704_track_titles,
								R.array.Podcast23704_track_descriptions,
								R.array.Podcast23704_track_types).
						setExpandMode(ExpandMode.MANUAL).setShuffleMode(currentShuffleMode()).
						setRepeatMode(RepeatMode.OFF).setEpisodeClassName("com.mivorio.dev628627.app632119.Podcast23704_Episode").build();
				refreshList(listView);
			}
		} else {
			// The playlist manager is already loading or expanding the playlist.
			if (savedInstanceState == null) {
				// Expandability is recomputed only on a fresh start; after a configuration change
				// the restored values stand.
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Podcast23704_track_types,
								R.array.Podcast23704_track_files);
				needRefreshAction = playlistExpandable;
			}
			// No menu exists yet at this point, so this only sets refreshInProgress and
			// onCreateOptionsMenu shows the spinner later.
			if (Podcast23704_PlaylistManager.isExpanding(this)) {
				// There is a refresh in progress. Show the refresh progress bar button.
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this Activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this,
				(LinearLayout) findViewById(R.id.contentLayout));

		AppInitializer.init(this);

		// The current rotation is recorded in displayRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the entries for one row, each with the unshifted row position as its item id. Tracks
	 * that need no download get play, pause, stop, rewind and delete entries from the playback
	 * state. Other tracks get download, cancel and stream entries from their cache status, plus
	 * service-based pause, stop and rewind. Without a cache service only Share is offered.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int positionIndex = info.position;
		// Adjust position for items that come before the tracks in the list.
		positionIndex += listOffset;
		if ( playlist != null) {
			if (playlist.isValidIndex(positionIndex)) {
				AudioItem track = playlist.getItem(positionIndex);
				if (track != null) {
					menu.setHeaderTitle(track.getTitle());
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (cacheService != null) {
					// The first branch covers tracks needing no download: null, not downloadable,
					// local or already stored.
					if ((track == null) || (!track.isDownloadable()) || track.isLocal() ||
						cacheService.isStored(track.getUri())) {
						boolean playingThis = false;
						if ((audioService != null) && (playlist != null)) {
							Playlist current = audioService.getPlaylist();
							playingThis = playlist.isSamePlaylist(current);
						}
						playingThis = playingThis && playlist.isCurrentIndex(positionIndex);
						PlaybackState state = playlist.getPlaybackState();
						// Play is offered unless this very track is Playing. For example, the same
						// track while Paused still gets Play.
						if (!playingThis ||
							(playingThis && (state != PlaybackState.Playing))) {
							menu.add(MENU_PLAY, info.position, 0,
									R.string.audio_context_menu_play);
						}
						if (playingThis) {
							// Pause appears while the track is Playing or Preparing.
							if ((state == PlaybackState.Playing) ||
								(state == PlaybackState.Preparing)) {
								menu.add(MENU_PAUSE, info.position, 0,
										R.string.audio_context_menu_pause);
							}
							// Stop appears in every state except Stopped.
							if (state != PlaybackState.Stopped) {
								menu.add(MENU_STOP, info.position, 0,
										R.string.audio_context_menu_stop);
							}
							// Rewind is offered only once the player has moved past position 0.
							if ((audioService != null) && (audioService.getPosition() > 0)) {
								menu.add(MENU_REWIND_SONG, info.position, 0,
										R.string.audio_context_menu_rewind);
							}
						} else if (cacheService.getInt(track.getUri()) > 0) {
							// Show the rewind option if there is a seek position for this item, even
							// if it is not now playing.
							menu.add(MENU_REWIND_SONG, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
						if ((track != null) && cacheService.isStored(track.getUri())) {
							menu.add(MENU_DELETE_TRACK, info.position, 0,
									R.string.audio_context_menu_delete);
						}
					} else {
						if (downloadEnabled) {
							String path = track.getUri();
							// Only offer the download items if the track is not already queued,
							// downloading, downloaded or playing.
							boolean download = false;
							if (cacheService != null) {
								CacheStatus status = cacheService.getStatus(path);
								// Download is allowed for any status except the four listed. For a
								// STREAMING track this still allows Download, while the check
								// below hides Download and Play.
								download = (status != CacheStatus.QUEUED) &&
									(status != CacheStatus.DOWNLOADING) &&
									(status != CacheStatus.DOWNLOADED) &&
									(status != CacheStatus.PLAYING);
							}
							if (download) {
								if (cacheService.getStatus(track.getUri()) != CacheStatus.STREAMING) {
									menu.add(MENU_DOWNLOAD_AND_PLAY, info.position, 0,
											R.string.audio_context_menu_download_and_play);
								}
								menu.add(MENU_DOWNLOAD, info.position, 0,
										R.string.audio_context_menu_download);
							}
						}
						boolean downloading = false;
						String downloadPath = track.getUri();
						if (cacheService != null) {
							downloading = cacheService.getStatus(downloadPath) == CacheStatus.DOWNLOADING;
						}
						if (downloading) {
							menu.add(MENU_CANCEL_DOWNLOAD, info.position, 0,
									R.string.audio_context_menu_cancel_download);
						}
						// Only offer streaming if the track is not already streaming, downloading,
						// downloaded or playing.
						boolean stream = false;
						String streamPath = track.getUri();
						if (cacheService != null) {
							CacheStatus status = cacheService.getStatus(streamPath);
							// Streaming excludes QUEUED from its blocked statuses, so a queued
							// track can still be streamed.
							stream = (status != CacheStatus.STREAMING) &&
								(status != CacheStatus.DOWNLOADING) &&
								(status != CacheStatus.DOWNLOADED) &&
								(status != CacheStatus.PLAYING);
						}
						if (stream) {
							menu.add(MENU_STREAM, info.position, 0,
									R.string.audio_context_menu_stream);
						}
						boolean playingThis = false;
						if ((audioService != null) && (playlist != null)) {
							Playlist current = audioService.getPlaylist();
							playingThis = playlist.isSamePlaylist(current);
						}
						playingThis = playingThis && playlist.isCurrentIndex(positionIndex);
						// playingThis can be true only when audioService is set, so these
						// isPlaying calls need no null check.
						if (playingThis && audioService.isPlaying()) {
							menu.add(MENU_PAUSE, info.position, 0,
									R.string.audio_context_menu_pause);
						}
						if (playingThis && (audioService.isPlaying() || audioService.isPaused())) {
							menu.add(MENU_STOP, info.position, 0,
									R.string.audio_context_menu_stop);
							if ((audioService != null) && (audioService.getPosition() > 0)) {
								menu.add(MENU_REWIND_SONG, info.position, 0,
										R.string.audio_context_menu_rewind);
							}
						} else if (cacheService.getInt(track.getUri()) > 0) {
							// Show the rewind option if there is a seek position for this item, even
							// if it is not now playing.
							menu.add(MENU_REWIND_SONG, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
				}
				if (shareMenuEnabled) {
					menu.add(MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Creates each dialog once per id; the framework keeps it until removeDialog. The info
	 * runnables remove the progress dialog before showing the info dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater factory;
		Dialog dialog = null;
		ProgressDialog progressDialog;

		switch(id) {
		case(DIALOG_ABOUT): {
			dialog = AboutDialogHelper.createAboutDialog(this);
			break;
		}
		case(DIALOG_TRACK_INFO): {
			factory = LayoutInflater.from(this);
			// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields and scroll view.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new EpisodeOkListener(this))
				. setOnCancelListener(new EpisodeCancelListener(this));
			dialog = builder.create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// The cancel listener lets the user back out of a running fetch.
			progressDialog.setOnCancelListener(new EpisodeTaskCancelListener(this));
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
		}
		}

		return dialog;
	}

	/**
	 * Builds the options menu from the podcast menu resource plus ActionBarHelper's items. The
	 * share and refresh items are removed when not needed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int menuId = R.menu.podcast_list_options_menu;
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(menuId, menu);
		// With the provider, the share intent is built now from the playing or current track, and
		// the provider keeps its history in share_history.xml.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				if (provider != null) {
					provider.setHistoryFileName("share_history.xml");
					// Set the share intent. This intent answers the question "What should be shared?"
					Intent shareIntent = createShareIntent();
					provider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addMenuItems(inflater, menu);
		// Only expandable playlists keep the refresh item; otherwise refreshMenuItem is null and
		// the item is removed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Show the progress bar now if it was requested before the menu existed.
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}


	/**
	 * While the service is active, the service's now-playing text and the current item's URI are
	 * used. Otherwise the playlist's current item is described, and if both give nothing, the
	 * Activity title is used.
	 */
	private Intent createShareIntent() {
		String message = "";
		if ((audioService != null) && audioService.isActive()) {
			String trackTitle = audioService.getNowPlayingText();
			// The no_track placeholder counts as having no title, so it is not shared.
			if ((trackTitle != null) && (trackTitle.length() > 0) &&
				(!trackTitle.equals(getString(R.string.no_track)))) {
				message = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (message.length() > 0) {
					message += " ";
				}
				message += item.getUri();
			}
		} else if (playlist != null) {
			if (playlist.getCurrentIndex() != -1) {
				AudioItem item = playlist.getCurrentItem();
				message = describeItem(item);
			}
		}
		if (message.length() == 0) {
			message = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
		return shareIntent;
	}

	/**
	 * Shows an indeterminate progress view in place of the refresh button.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			// The progress is on screen now, so there is nothing left to show later.
			refreshInProgress = false;
		} else {
			// There is no menu item to show the progress in yet, so remember to show it
			// once the options menu is created.
			refreshInProgress = true;
		}
	}

	/**
	 * Clears both the visible progress and any pending request, so a later menu creation does not
	 * bring the spinner back.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * The playlist goes into the manager's static slot before SAVE starts, so the service saves
	 * this list to the same JSON file LOAD reads.
	 */
	final void savePlaylist() {
		Intent sendIntent = new Intent("com.mivorio.dev628627.app632119.Podcast23704.PlaylistManager.action.SAVE",
				null, this, Podcast23704_PlaylistManager.class);
		sendIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME",
				"Podcast23704_playlist.json");
		Podcast23704_PlaylistManager.setPlaylist(playlist);

		startService(sendIntent);
	}

	/**
	 * Binds to the audio service that plays this list's episodes.
	 */
	final void startAudioService() {
		// Binds only when neither connected nor binding, so repeated calls from onStart and the
		// cache receiver do not bind twice.
		if ((!serviceConnected) && (!serviceBinding)) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resources.
	 */
	final void expandPlaylist() {
		// Builds a playlist with onCreate's name, modes and episode class but no added tracks, and
		// places it in the manager. The manager fills it from the four track resource arrays and
		// saves it. The result arrives as PLAYLIST_EXPANDED or ERROR.
		Intent expandIntent = new Intent("com.mivorio.dev628627.app632119.Podcast23704.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast23704_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this).
				setName("Podcast23704/podcast_playlist_632119_628627_23704").
				setExpandMode(ExpandMode.MANUAL).setShuffleMode(currentShuffleMode()).
				setRepeatMode(RepeatMode.OFF).setEpisodeClassName("com.mivorio.dev628627.app632119.Podcast23704_Episode").build();
		if (newPlaylist != null) {
			Podcast23704_PlaylistManager.setPlaylist(newPlaylist);
			expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast23704_track_files);
			expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast23704_track_titles);
			expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast23704_track_descriptions);
			expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast23704_track_types);
			expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME",
					"Podcast23704_playlist.json");
			// Saving after expanding is why the EXPANDED handler does not save again.
			expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			showRefreshProgress();
		} else {
			// When the builder yields null, the current list is redrawn unchanged after the toast.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Returns whether the audio service is playing this Activity's playlist.
	 */
	final boolean isCurrentPlaylistPlaying() {
		// True only with a bound service, a playlist, and the service holding the same playlist.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		// Cancelling a running metadata fetch prevents its result from arriving at a destroyed
		// Activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		infoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Opens the episode screen at the row's playlist index. The playlist goes through the
	 * manager's static slot because the intent carries only TRACK_INDEX. FLAG_ACTIVITY_CLEAR_TOP
	 * reuses an episode Activity already on the stack.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		int mp3Position = position + listOffset;
		if (mp3Position >= 0) {
	        Intent intent = new Intent(this, Podcast23704_Episode.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intent.putExtra("TRACK_INDEX", mp3Position);
	        Podcast23704_PlaylistManager.setPlaylist(playlist);
	        LifecycleHelper.launch(this, new IntentRunnable(this, intent));
		}
		super.onListItemClick(listView, view, position, id);
        }

	/**
	 * Items handled here set isHandled. The rest go to ActionBarHelper and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		switch (item.getItemId()) {
		case (R.id.stop): {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			isHandled = true;
			break;
		}
		case (R.id.preferences): {
	        startActivity(new Intent(this, PodcastPreferences.class));
			isHandled = true;
			break;
		}
		case(R.id.refresh): {
			// The scroll position is saved first so refreshList can restore it when the expanded
			// list arrives.
			saveListState();
			expandPlaylist();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast23704");
			Analytics.logEvent("Podcast", "Refresh", null);
			isHandled = true;
			break;
		}
		case (R.id.share): {
			Intent intent = createShareIntent();
			startActivity(intent);
			isHandled = true;
			break;
		}
		case (R.id.shuffle_mode_on): {
			ShuffleMode mode = ShuffleMode.SHUFFLE;
			break;
		}
		case (R.id.shuffle_mode_off): {
			ShuffleMode mode = ShuffleMode.SEQUENTIAL;
			break;
		}
		case (R.id.repeat_mode_off): {
			// Repeat items count as handled only when there is a playlist to apply them to.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				isHandled = true;
			}
			break;
		}
		case (R.id.repeat_mode_single): {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				isHandled = true;
			}
			break;
		}
		case (R.id.repeat_mode_all): {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				isHandled = true;
			}
			break;
		}
		case (R.id.goto_current_track): {
			if ((playlist != null) && (audioService != null)) {
		      Playlist current = audioService.getPlaylist();
		      boolean playingThis = playlist.isSamePlaylist(current);
		      int trackIndex = playlist.getCurrentIndex();
		      // The episode screen opens only when the service plays this playlist and it has a
		      // current track; otherwise a toast explains why.
		      if (playingThis && (trackIndex != -1)) {
			        Intent intent = new Intent(this, Podcast23704_Episode.class);
			        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        intent.putExtra("TRACK_INDEX", trackIndex);
			        Podcast23704_PlaylistManager.setPlaylist(playlist);
			        startActivity(intent);
		      } else {
		  		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		      }
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			isHandled = true;
			break;
		}
		default:{
			// Any item that we don't handle here is offered to the ActionBar
			// and the superclass.
		}
		}

		// The ActionBarHelper fallback runs only for items not handled above.
		if (!isHandled) {
			isHandled |= ActionBarHelper.handleMenuItem(this, item);
			if (!isHandled) {
				isHandled = super.onOptionsItemSelected(item);
			}
		}
		return isHandled;
	}

	/**
	 * Returns the current shuffle mode.
	 *
	 * @return The current ShuffleMode.
	 */
	final ShuffleMode currentShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;   // Default is not shuffle
		if (shuffleMode == null) {   // Always false at this point
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first visible position and its pixel offset; for example, row 5 scrolled 40 px up
	 * gives listIndex 5 and listTop -40, which setSelectionFromTop restores. It also stores the
	 * playback state and current index.
	 */
	private void saveListState() {
		// Save the scroll position so it can be restored after a refresh.
		ListView listView = getListView();
		// An empty list has no child view, so listTop stays 0.
		int listIndex = listView.getFirstVisiblePosition();
		View first = listView.getChildAt(0);
		int listTop = 0;
		if (first != null) {
			listTop = first.getTop();
		}
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					PlaybackState playerState = playlist.getPlaybackState();
					editor.putString("playerState", playerState.name());
					int currentTrack = playlist.getCurrentIndex();
					editor.putInt("currentTrack", currentTrack);
				}
				editor.commit();
			}
		}
	}

	@Override
	protected void onPause() {
		// Scroll position is saved on every pause. Clearing retainingConfig ends the mark set by
		// onRetainNonConfigurationInstance.
		LifecycleHelper.onPause(this);
		super.onPause();
		saveListState();
		retainingConfig = false;
	}


	/**
	 * For the info dialog, fills each section from the track fields, hiding heading, separator and
	 * text together when a field is null or empty. For the progress dialog, it starts the fetch
	 * that suits the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// A missing title shows the track_has_no_title text instead of a blank
						// line.
						if ((trackTitle != null) && (trackTitle.length() > 0)) {
							titleText.setText(trackTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackArtist != null) && (trackArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackYear != null) && (trackYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackDescription != null) && (trackDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Posting waits for layout, so the saved scroll offset can be applied
							// once the text has its size.
							ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new ScrollToPositionRunnable(this, scrollView));
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem item = infoItem;
			if (item != null) {
				// A live stream's status page is fetched unless its URI equals lastHtml; in that
				// case empty metadata is shown at once.
				if (item.getTrackType().isLiveStream()) {
					if (isDifferentHtml(item.getUri())) {
						// This is a new page, so fetch it.
						infoItem = item;
						MetadataFetcher task = new MetadataFetcher(
								new MetadataListener(this, item));
						infoTask = task;
						task.execute(item.getUri());
					} else {
						postTrackInfo(item, TrackMetadata2.empty());
					}
				} else {
					infoItem = item;
					TrackInfoListener callback =
							new TrackInfoListener(this, item);
					// Assets are read through an AssetFileDescriptor. Other tracks are read from
					// their URI by StreamLoadTask.
					if (item.isAsset()) {
						MetadataTask task = new MetadataTask(callback);
						infoTask = task;
						try {
							AssetFileDescriptor assetFd = null;
							String filename = item.getUri();
							String folderName = playlist != null ? playlist.getFolder() : null;
							// A non-empty playlist folder prefixes the asset name; for example,
							// folder "eps" and "a.mp3" give "eps/a.mp3".
							if ((folderName != null) && (!"".equals(folderName))) {
								filename = folderName + "/" + filename;
							}
							assetFd = getAssets().openFd(filename);
							task.execute(assetFd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							infoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFailureRunnable(this, item));
							}
						}
					} else {
						StreamLoadTask task = new StreamLoadTask(callback);
						infoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no item to describe, an error runnable is posted and the failure is logged.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
				Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == DIALOG_ABOUT) {
			AboutDialogHelper.refreshAnalyticsNotice(dialog);
		}
	}

	/**
	 * The go-to-current-track item is visible only when the service plays this playlist and it has
	 * a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if ((playlist != null) && (audioService != null)) {
				Playlist currentList = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(currentList);
				int currentTrack = playlist.getCurrentIndex();
				item.setVisible(samePlaylist && (currentTrack != -1));
			} else {
				item.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	  // Only expandable playlists are refreshed. Status EXPANDED expands again, SAVED reloads with
	  // a one-day max age, and any other status leaves the list as it is.
	  if (playlistExpandable) {
		LifecycleHelper.onRestart();
		PlaylistStatus status = Podcast23704_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
		    	expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(24 * 60 * 60 * 1000);
		}
	  }
	}

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
	  // The list state is only kept here; onResume applies it to the list view.
	  listState = savedInstanceState.getParcelable("listState");
	}

  @Override
	protected void onResume() {
		super.onResume();

		// The state is applied once and then set to null, so a later resume does not jump back.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}

	/**
	 * Marks a configuration change in progress; the next onPause clears the mark.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return(super.onRetainNonConfigurationInstance());
	}

	/**
	 * Saves the list state, the track info fetch and dialog fields, the refresh flags and the
	 * status text under the keys onCreate and onRestoreInstanceState read back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	    listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		// infoItem is saved only while a fetch is running, which onCreate uses to resume it.
		if (infoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", infoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// If we're showing the track info dialog, keep track of its scroll position.
		if (showingTrackInfo && (trackInfoView != null)) {
			// The dialog's current scroll offset is read and saved so onPrepareDialog can restore
			// it.
			View scrollable = trackInfoView.findViewById(R.id.scrollview);
			if (scrollable != null) {
				trackInfoScrollY = scrollable.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		LifecycleHelper.onStart(this);

		ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);
		playSource = PodcastPreferences.getPlayMode(this);

		// The player is bound first, then the cache service, each guarded by its own connected and
		// binding flags.
		startAudioService();
		// The LOADED broadcast for this podcast's cache file later starts the cleanup task in the
		// cache receiver.
		if (!audioCacheBound && (!audioCacheBinding)) {
			audioCacheBinding = true;
	        Intent serviceIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.START",
	        		null, this, AudioCacheService.class);
	        bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, so a second onStart without
		// onStop does not register twice.
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to every filter.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new Podcast23704$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
		   	 	registerReceiver(cacheReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null) {
	        IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED");
	        audioIntentFilter.addAction("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioIntentFilter.addAction("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED");
	        audioIntentFilter.addAction("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED");
	        audioIntentFilter.addAction("com.mivorio.dev628627.app632119.broadcast.ERROR");
	        audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

	        audioServiceReceiver = new Podcast23704$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
		        registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}
        if (ringtoneReceiver == null) {
        	IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_SET");
        	ringtoneFilter.addAction("com.mivorio.dev628627.app632119.SetRingtoneService.ERROR");
        	ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	ringtoneReceiver = new Podcast23704$SetRingtoneReceiver(this);
        	if (ringtoneReceiver != null) {
        		registerReceiver(ringtoneReceiver, ringtoneFilter);
        	}
        }
        if (playlistReceiver == null) {
        	IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev628627.app632119.Podcast23704.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	playlistFilter.addAction("com.mivorio.dev628627.app632119.Podcast23704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	playlistFilter.addAction("com.mivorio.dev628627.app632119.Podcast23704.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	playlistFilter.addAction("com.mivorio.dev628627.app632119.Podcast23704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	playlistFilter.addAction("com.mivorio.dev628627.app632119.Podcast23704.PlaylistManager.broadcast.ERROR");
        	playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistReceiver = new Podcast23704$PlaylistManagerReceiver(this);
        	if (playlistReceiver != null) {
        		registerReceiver(playlistReceiver, playlistFilter);
        	}
        }

		Analytics.startSession(this, "Podcast");
	}

	/**
	 * Releases in order: saves the playlist when expandable and the manager is idle, cancels the
	 * cleanup task, and unbinds the player. It then detaches the cache from the adapter, unbinds
	 * the cache, unregisters the receivers, drops view references and hides progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving or expanding.
		if (playlistExpandable) {
		  if (!Podcast23704_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		  }
		}
		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
		// Unbinding is also needed while a bind is still pending, which is why serviceBinding is
		// checked too.
		if (serviceConnected || serviceBinding) {
			unbindService(playerConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		// The adapter's cache is set to null before the cache service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			adapter.setAudioCache(null);
		}
		if (audioCacheBound || audioCacheBinding) {
			unbindService(cacheConnection);
       	 	audioCacheBound = false;
       	 	audioCacheBinding = false;
		}
	    if (cacheReceiver != null) {
	   	 	unregisterReceiver(cacheReceiver);
	   	 	cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
	        unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
	        unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		// The spinner is hidden here, so it never carries over into the next start.
		hideRefreshProgress();

		LifecycleHelper.onStop(this);

		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	// Accessors used by the receivers and helper classes of this Activity.

	static String formatSeekPosition(int position) {
		// Formats a position in milliseconds for the time view.
		return TimeFormatter.formatMillis(position);
	}

	/**
	 * Lets the receivers and connections call the private refreshList.
	 */
	static void refreshListView(Podcast23704 podcast, ListView view) {
		podcast.refreshList(view);
	}

	/**
	 * Fills the track info dialog fields from the track and its Shoutcast information.
	 */
	static void fillTrackInfo(Podcast23704 podcast, AudioItem item, TrackMetadata2 metadata) {
		// Stream metadata other than the shared empty instance puts the song title under the item
		// title after a blank line; for example "Radio", blank line, "Tune". It also builds a
		// five-line status block. Artist, album and year are always blank, and the description
		// comes from the item.
		if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				podcast.trackTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				podcast.trackTitle = item.getTitle();
			}
			// The status line reads online for any non-zero status and offline for 0.
			podcast.trackShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0
							? podcast.getString(R.string.metadata_status_online)
							: podcast.getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(podcast.getString(R.string.metadata_current_listeners,
							metadata.getCurrentListeners(), metadata.getUniqueListeners()))
					.append(lineSeparator)
					.append(podcast.getString(R.string.metadata_peak_listeners,
							metadata.getPeakListeners()))
					.append(lineSeparator)
					.append(podcast.getString(R.string.metadata_max_listeners,
							metadata.getMaxListeners()))
					.append(lineSeparator)
					.append(podcast.getString(R.string.metadata_bitrate,
							metadata.getBitrate()))
					.toString();
		} else {
			podcast.trackTitle = item.getTitle();
			podcast.trackShoutcast = "";
		}
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackDescription = item.getDescription();
	}

	static boolean access$3100() {
		return false;
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and the cached file exists
	 * on disk.
	 */
	static boolean isStoredFile(Podcast23704 podcast, String path) {
		return (podcast.cacheService != null) && (path != null) && (path.length() > 0)
				&& new File(podcast.cacheService.getPath(path)).exists();
	}

	/**
	 * Lets the metadata listeners call the private postTrackInfo.
	 */
	static void postTrackInfo(Podcast23704 podcast, AudioItem item, TrackMetadata2 metadata) {
		podcast.postTrackInfo(item, metadata);
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the playing track selected
	 * when the service is playing the same playlist.
	 */
	static void syncPlaylist(Podcast23704 podcast, Playlist newList) {
		// Without a service or a new list nothing changes. A service list that is not the same
		// playlist as newList makes this return, so the service keeps playing its own list.
		if ((podcast.audioService != null) && (newList != null)) {
			Playlist current = podcast.audioService.getPlaylist();
			if (current != null) {
				Playlist.validate();
				if (!current.isIdentical(podcast.playlist)) {
					if (!current.isSamePlaylist(newList)) {
						return;
					}
					// Example: the service is at index 3 playing URI u, and newList holds u at
					// index 5. The item check fails at 3, the lookup finds 5, and newList's
					// current index becomes 5.
					int index = current.getCurrentIndex();
					// The service's index is kept only while the new list holds the item being
					// played there. Otherwise the item is looked up in the new list, first by item
					// and then by path.
					if (!newList.isValidIndex(index) || !AudioItem.isSame(newList.getItem(index),
							podcast.audioService.getCurrentItem())) {
						// A null current item gives index -1, which leaves newList's current index
						// untouched.
						AudioItem newItem = podcast.audioService.getCurrentItem();
						if (newItem != null) {
							index = newList.indexOf(newItem);
							if (index == -1) {
								index = newList.indexOfUri(newItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// newList takes the service's playback state whenever the service has a list.
				newList.setPlaybackState(podcast.audioService.getState());
			}
			podcast.audioService.setPlaylist(newList);
			podcast.audioService.resetPlayer();
		}
	}

	static boolean access$3700() {
		return false;
	}

	static boolean isDifferentHtml(Podcast23704 podcast, String html) {
		return podcast.isDifferentHtml(html);
	}

	static boolean access$4200() {
		return true;
	}

	/**
	 * Resets the saved scroll offset and returns the new value, 0.
	 */
	static int resetTrackInfoScroll(Podcast23704 podcast) {
		podcast.trackInfoScrollY = 0;
		return 0;
	}

	static RepeatMode access$4500() {
		return RepeatMode.OFF;
	}

	/**
	 * Sets infoItem to null and returns the new value.
	 */
	static AudioItem clearInfoItem(Podcast23704 podcast) {
		podcast.infoItem = null;
		return null;
	}

	static boolean access$5000() {
		return false;
	}

	/**
	 * Sets infoTask to null and returns the new value.
	 */
	static Cancellable clearInfoTask(Podcast23704 podcast) {
		podcast.infoTask = null;
		return null;
	}

	/**
	 * Looks the time view up on first use and ignores the call when the layout has no such view.
	 */
	static void setCurrentTime(Podcast23704 podcast, String time) {
		if (podcast.timeCurrentView == null) {
			podcast.timeCurrentView = (TextView) podcast.findViewById(R.id.time_current);
		}
		if (podcast.timeCurrentView != null) {
			podcast.timeCurrentView.setText(time);
		}
	}

	/**
	 * Lets the audio receiver call the private setTrackTitle.
	 */
	static void setTrackTitle(Podcast23704 podcast, String title) {
		podcast.setTrackTitle(title);
	}

	/**
	 * Replaces any stored cleanup task with a new one and starts it; onStop cancels it.
	 */
	static void startCacheCleanup(Podcast23704 podcast) {
		podcast.cacheLoadTask = new CacheCleanupTask(podcast);
		if (podcast.cacheLoadTask != null) {
			podcast.cacheLoadTask.execute();
		}
	}

	/**
	 * Lets outside helpers start playback at the first track.
	 */
	static void playFirstTrack(Podcast23704 podcast) {
		podcast.playTrack(0);
	}

	/**
	 * Clears the pending first-track playback and returns the new value, false.
	 */
	static boolean clearSelectionPending(Podcast23704 podcast) {
		podcast.selectionPending = false;
		return false;
	}

	/**
	 * Sets cacheListener to null and returns the new value.
	 */
	static AudioCache clearCacheListener(Podcast23704 podcast) {
		podcast.cacheListener = null;
		return null;
	}

	/**
	 * Keeps audioService in step with the binding and hands the service this list's playlist when
	 * it has none or plays the same one.
	 */
	static final class PlayerServiceConnection implements ServiceConnection {
		final Podcast23704 activity;

		PlayerServiceConnection(Podcast23704 activity) {
			this.activity = activity;
		}

		/**
		 * A service with no playlist, or an empty one, takes this Activity's list. A service
		 * already holding the same playlist gives its instance to the Activity, so the list shows
		 * the live current index and state. A different playlist is left alone.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
			activity.serviceConnected = true;
			activity.serviceBinding = false;
			if (activity.playlist != null) {
				Playlist serviceList = activity.audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.resetPlayer();
					activity.audioService.setUserInitiated(true);
				} else if (activity.playlist.isSamePlaylist(serviceList)) {
					// Adopting the service's instance means later index and state changes are seen
					// by both sides.
					activity.playlist = serviceList;
					activity.audioService.resetPlayer();
					activity.audioService.setUserInitiated(true);
				}
				Podcast23704.refreshListView(activity, activity.getListView());
			}
			// The options menu is rebuilt so the go-to-current-track item reflects the connected
			// service.
			activity.invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Both binding flags are now false, so the next startAudioService call binds again.
			activity.serviceConnected = false;
		}
	}

	/**
	 * Keeps the cache service in step with the binding and loads this podcast's cache file.
	 */
	static final class CacheServiceConnection implements ServiceConnection {
		final Podcast23704 activity;

		CacheServiceConnection(Podcast23704 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// switchCache selects this podcast's cache file. Its LOADED broadcast then starts the
			// cleanup task in the cache receiver.
			activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
			activity.audioCacheBound = true;
			activity.audioCacheBinding = false;
			activity.cacheService.switchCache("Podcast23704_cache.dat");
			if (activity.audioService != null && activity.playlist != null
					&& activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())) {
				activity.audioService.setUserInitiated(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null) {
				// The adapter gets the cache only if it already exists; otherwise refreshList
				// passes it when the adapter is created.
				adapter.setAudioCache(activity.cacheService);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioCacheBound = false;
			activity.cacheListener = null;
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.setAudioCache(null);
			}
		}
	}

	/**
	 * Blinks the time view.
	 */
	static final class AdapterEventsRunnable implements Runnable {
		final Podcast23704 activity;

		AdapterEventsRunnable(Podcast23704 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Each run shows or hides the time view from timeVisible and then flips the flag.
			if (activity.timeCurrentView != null) {
				activity.timeCurrentView.setVisibility(activity.timeVisible ? View.VISIBLE : View.INVISIBLE);
				activity.timeVisible = !activity.timeVisible;
			}
		}
	}

	/**
	 * Shows the playing position on the seek bar and time view, again every second while playing.
	 */
	static final class UpdateRunnable implements Runnable {
		final Podcast23704 activity;

		UpdateRunnable(Podcast23704 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// A position of -1 shows "0:00" and a progress of 0. Any other value, such as 65000
			// ms, is formatted by TimeFormatter.
			if (activity.audioService != null && activity.seekBar != null) {
				int position = activity.audioService.getPosition();
				activity.seekBar.setProgress(Math.max(position, 0));
				if (activity.timeCurrentView != null) {
					activity.timeCurrentView.setText(position != -1 ? TimeFormatter.formatMillis(position) : "0:00");
				}
				// The runnable reposts itself only while playing, so the updates stop when
				// playback pauses or stops.
				if (activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(activity.updateRunnable, 1000);
				}
			}
		}
	}

	/**
	 * Shows the track info dialog for a stream's status.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {
		final Podcast23704 activity;
		final AudioItem item;
		final TrackMetadata2 metadata;

		ShowTrackInfoRunnable(Podcast23704 activity, AudioItem item, TrackMetadata2 metadata) {
			this.activity = activity;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			// Dialog 3 is DIALOG_GETTING_TRACK_INFO and dialog 2 is DIALOG_TRACK_INFO. Removing
			// the progress dialog first lets the info dialog replace it.
			activity.removeDialog(3);
			Podcast23704.fillTrackInfo(activity, item, metadata);
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			// The log label depends on whether the item's URI differs from lastHtml.
			Analytics.logEvent("Podcast", "Show Track Info",
					activity.isDifferentHtml(item.getUri()) ? "Valid 7.html" : "Invalid 7.html");
		}
	}

	/**
	 * Receives a live stream's status for the track info dialog; a bad status page is remembered.
	 */
	static final class MetadataListener implements LoadCallback {
		final Podcast23704 activity;
		final AudioItem item;

		MetadataListener(Podcast23704 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onLoaded(TrackMetadata2 metadata) {
			activity.postTrackInfo(item, metadata);
		}

		@Override
		public void onError(String url, int errorCode) {
			// For these two codes the URL is remembered in lastHtml. The next request for that URI
			// then shows empty metadata without fetching again.
			if (errorCode == -1 || errorCode == -3) {
				activity.lastHtml = url;
			}
			activity.postTrackInfo(item, TrackMetadata2.empty());
		}
	}

	/**
	 * Receives a file's tags for the track info dialog.
	 */
	static final class TrackInfoListener implements MetadataCallback {
		final Podcast23704 activity;
		final AudioItem item;

		TrackInfoListener(Podcast23704 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(TrackMetadata metadata) {
			// Clears the progress dialog and fetch state, then fills the fields. A null metadata
			// gives blank artist, album and year.
			activity.removeDialog(3);
			activity.infoTask = null;
			activity.infoItem = null;
			activity.trackTitle = item.getTitle();
			activity.trackArtist = metadata != null ? metadata.getArtist() : "";
			activity.trackAlbum = metadata != null ? metadata.getAlbum() : "";
			activity.trackYear = metadata != null ? metadata.getYear() : "";
			activity.trackShoutcast = "";
			activity.trackDescription = item.getDescription();
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Shows the track info dialog without tags when an asset could not be opened.
	 */
	static final class TrackInfoFailureRunnable implements Runnable {
		final Podcast23704 activity;
		final AudioItem item;

		TrackInfoFailureRunnable(Podcast23704 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			// Shows the info dialog with only the item's own title and description after an asset
			// could not be opened.
			activity.removeDialog(3);
			activity.trackTitle = item.getTitle();
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
			activity.trackShoutcast = "";
			activity.trackDescription = item.getDescription();
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}
}
