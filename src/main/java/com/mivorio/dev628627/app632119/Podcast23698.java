/*
 * Shows a podcast's playlist as a list and lets the user play, pause, stop, download, rewind,
 * delete and share tracks, and view per-track info in dialogs. The playlist is built from static
 * resource arrays, or, when it is expandable, a playlist manager service loads, expands and saves
 * it and reports back by broadcast. onStart binds the player and cache services and registers four
 * receivers, and onStop undoes each of these steps. Fields such as playlist, audioService,
 * audioCacheService and seekBar are shared with the receivers and nested helpers, and may be null
 * between those calls. Track info is fetched by a background task while a progress dialog shows,
 * then appears in a second dialog whose contents are kept across recreation in the saved instance
 * state.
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
 * Implements View.OnClickListener so the player buttons and indicator boxes reach onClick.
 */
public class Podcast23698 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Static, so every instance shares one styler for the action bar icon.
	 */
	private static ActionBarIcons actionBarStyler = new ActionBarIcons();
	
	/**
	 * Static switch that gates the download and download-and-play entries in the context menu.
	 */
	private static boolean showDownloadOptions = true;

	/**
	 * Replaced by PlaylistManagerReceiver when a playlist is loaded or expanded, and by
	 * PlayerConnection when the service already holds the same playlist; in that case both sides
	 * share one object.
	 */
	Playlist playlist;
	/**
	 * Chooses between the manager's load-or-expand path and the static arrays; it is saved in the
	 * bundle so a recreated activity keeps the choice.
	 */
	private boolean playlistExpandable;
	/**
	 * Set from onRestoreInstanceState, applied once in onResume, then cleared so a later resume
	 * does not scroll back again.
	 */
	private Parcelable listState;
	/**
	 * Added to adapter positions to get playlist indexes; with its initial 0, the two are equal.
	 */
	private int listOffset;
	boolean pendingListSelection;
	TextView timeCurrentView;
	
	/**
	 * Created by the cache receiver when this podcast's cache file is loaded, and cancelled in
	 * onStop.
	 */
	CacheLoadTask cacheLoadTask;

	// interface to the audio service
	AudioService audioService;
	private Podcast23698$AudioServiceReceiver audioReceiver;
	SeekBar seekBar;

	// interface to the audio cache service
	AudioCacheService audioCacheService;
	private Podcast23698$AudioCacheServiceReceiver cacheReceiver;
	AudioCache listCacheLoader;
	/**
	 * True from bindService until CacheConnection reports the connection, so onStart does not bind
	 * a second time while a bind is pending.
	 */
	private boolean cacheBinding;
	boolean audioCacheBound;

	// interface to the service used to set default ringtone, notification, and alarm sounds
	private Podcast23698$SetRingtoneReceiver ringtoneReceiver;
	
	private Podcast23698$PlaylistManagerReceiver playlistReceiver;
	/**
	 * Whether the refresh item stays in the options menu; only expandable playlists keep it.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a request to show refresh progress made before refreshItem existed;
	 * onCreateOptionsMenu acts on it once the item is found.
	 */
	private boolean refreshPending;

	// current theme style, read from ActionBarHelper
	int themeStyle = -1;

	// show track info
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, saved in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Background fetch for the track info dialog; it is cancelled by onDestroy or by cancelling
	 * the progress dialog, and cleared when results are posted.
	 */
	Cancellable trackInfoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; saved as GettingTrackInfo so a recreated activity knows a
	 * fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * True while the track info dialog is open; the dialog's OK and cancel listeners reset it.
	 */
	boolean showingTrackInfo;
	/**
	 * Stream url whose status fetch last failed with error code -1 or -3; volatile so a write made
	 * on one thread is seen on others.
	 */
	volatile String lastBadHtml;
	
	// player type preference
	private PlayMode playerType = PlayMode.STREAM;

	// text for status messages
	private String statusText;
	private TextView trackTitleView;

	// toast to indicate repeat changes
	private Toast toast = null;

	// background image
	private ImageView backgroundImage;

	// are we bound to the AudioService?
	boolean serviceBound = false;
	/**
	 * True between bindService and onServiceConnected, so startAudioService does not bind twice.
	 */
	private boolean serviceBinding = false;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;

	// setting the track as ringtone is disabled in this app
	private boolean ringtoneEnabled = false;
	
	// setting the track as notification sound is disabled in this app
	private boolean notificationEnabled = false;
	
	// setting the track as alarm sound is disabled in this app
	private boolean alarmEnabled = false;

	// share is enabled in the context menu
	private boolean shareEnabled = true;

	// share action provider in the options menu is disabled
	private boolean shareMenuEnabled = false;
	
	// Refresh button on the action bar (only if playlist expandable)
	private MenuItem refreshItem;
	
	boolean timeVisible = false;
	
	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;

	// Activity lifecycle methods

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set up main view
		setContentView(R.layout.audio_list);
		
		Analytics.init(this);

		// get theme preference if not known yet
		if (themeStyle == -1) {
			// Read once per instance; -1 marks it as not yet known.
			themeStyle = ActionBarHelper.getThemeId(this);
		}

		// set the style for action bar
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ActionBarHelper.setupActionBar(ab, false,
					actionBarStyler.getIcon(this, "list"));

			ActionBarHelper.applyTheme(this, ab, themeStyle);
		}

		ListView lv = getListView();

		// register context menu for playlist tracks
		registerForContextMenu(lv);

		// set up background image
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
				ImageLoader.loadImage(backgroundImage, getResources(), 
						R.drawable.podcast23698_background_image);
		}
		View vFrost = findViewById(R.id.background_frosting);
		// ARGB colour whose alpha byte 0x7f makes the frosting layer about half transparent over
		// the background image.
		if (vFrost != null)
				vFrost.setBackgroundColor(0x7f333333);

		// check for saved state
		boolean needTrackInfo = false;
		if (savedInstanceState != null) {
			// The restored track info fields let onPrepareDialog refill the info dialog after a
			// rotation without fetching again.
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			String message = "got mLastBad7Html: " + lastBadHtml;
			// if task in progress, need track info in saved state
			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A pending fetch or an open info dialog means track info must survive, so the
			// playlist is then loaded with a max age of 0.
			if (trackInfoItem != null)
				needTrackInfo = true;
			if (showingTrackInfo)
				needTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Reapplies the saved status text to the title view, because the new view starts
			// empty.
			if (statusText != null)
				setStatusText(statusText);

			// Saved progress flags carry a refresh still running in the manager over to the
			// rebuilt action bar.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// No track waits for the list to appear in a fresh instance.
		pendingListSelection = false;

		// get the playlist for this activity unless the manager is still loading or expanding it
		if (!Podcast23698_PlaylistManager.isLoadingOrExpanding(this)) {
			// if list expandable, load the stored expanded list
			// else build the static array list
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23698_track_types,
					R.array.Podcast23698_track_files);
			// An expandable playlist is fetched from the manager service, and the list fills in
			// when PLAYLIST_LOADED arrives; PLAYLIST_NOT_LOADED makes the receiver expand it
			// instead.
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 24*60*60*1000 = 86,400,000 ms, which is one day, unless track
				// info needs restoring, when 0 is passed.
				loadPlaylist(needTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			} else {
				// A non-expandable playlist is built at once from the four resource arrays and
				// shown right away.
				playlist = new PlaylistBuilder(this)
							.setName("Podcast23698/podcast_playlist_632119_628627_23698")
							.addTracks(this, R.array.Podcast23698_track_files,
											R.array.Podcast23698_track_titles,
											R.array.Podcast23698_track_descriptions,
											R.array.Podcast23698_track_types)
							.setExpandMode(ExpandMode.MANUAL)
							.setShuffleMode(getPlaybackOrder())
							.setRepeatMode(RepeatMode.OFF)
							.setEpisodeClassName("com.mivorio.dev628627.app632119.Podcast23698_Episode")
							.build();
				// show the list
				updateListAdapter(lv);
			}
		} else {
			// still expanding or loading; on a fresh start,
			// decide from the static arrays whether the list is expandable
			if (savedInstanceState == null) {
				// On a fresh start the flags come from the static arrays; after a rotation they
				// were already restored from the bundle above.
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23698_track_types,
						R.array.Podcast23698_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// If refreshItem does not exist yet, this only sets refreshPending, and the spinner
			// appears when the options menu is created.
			if (Podcast23698_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		
		AppInitializer.init(this);
		
		// read display info for later
		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Rotation is read once here and kept for later use.
		if (disp != null)
			displayRotation = disp.getRotation();
	}

	/**
	 * Returns false for a null uri or for the one stored after a failed status fetch, so
	 * onPrepareDialog skips fetching that stream again and shows empty metadata instead.
	 */
	boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Counts as cached only when the cache service is bound and a file exists at the path it maps
	 * the uri to; a null or empty uri is never cached.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	@Override
	protected void onDestroy() {
		// Tasks and references are dropped after the helpers and the superclass finish, so a late
		// task result finds trackInfoItem and audioService null.
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		// stop any running task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null) {
			// Clearing both drawables releases the image held by the background view.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// List views give AdapterContextMenuInfo, whose position is used as the item id of every
		// entry added below, so onContextItemSelected can recover the row.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int pos = acmi.position;
		// Playlist index of the pressed row; no menu is built for an invalid index.
		int visiblePos = listOffset + pos;

		// only build the menu for a valid track in the list
		if (playlist != null && playlist.isValidIndex(visiblePos)) {
			AudioItem audio = playlist.getItem(visiblePos);

			// set menu title
			if (audio != null)
				menu.setHeaderTitle(audio.getTitle());
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			// Without a bound cache service only the share entry can appear, because every
			// playback entry depends on cache status.
			if (audioCacheService != null) {

				// downloadable item that is not in the cache yet
				if (audio != null && audio.isDownloadable() && !audio.isLocal()
						&& !audioCacheService.isStored(audio.getUri())) {
					
					// show "download" and "download and play" options
					if (showDownloadOptions) {
						// This branch covers a downloadable, remote item that is not yet stored;
						// the else branch covers stored, local or non-downloadable items.
						CacheStatus status;
						boolean show = true;
						String uri = audio.getUri();
						if (audioCacheService != null) {
							status = audioCacheService.getStatus(uri);
							// Download entries are hidden once the item is queued, downloading,
							// downloaded or playing; download-and-play is also hidden while it
							// streams.
							if (status == CacheStatus.QUEUED ||
									status == CacheStatus.DOWNLOADING || 
									status == CacheStatus.DOWNLOADED ||
									status == CacheStatus.PLAYING)
								show = false;
						} 
						if (show) {
							if (audioCacheService.getStatus(audio.getUri()) != CacheStatus.STREAMING)
								menu.add(11, acmi.position, 0, R.string.audio_context_menu_download_and_play);	// download and play
							menu.add(12, acmi.position, 0, R.string.audio_context_menu_download);				// download
						}
					}
					
					boolean show = true;
					String uri = audio.getUri();
					if (audioCacheService != null) {
						CacheStatus status = audioCacheService.getStatus(uri);
						// Cancel appears only while a download is running.
						if (status != CacheStatus.DOWNLOADING)
							show = false;
					} 
					if (show)
						menu.add(13, acmi.position, 0, R.string.audio_context_menu_cancel_download);	// cancel download
					
					show = true;
					uri = audio.getUri();
					CacheStatus status;
					if (audioCacheService != null) {
						status = audioCacheService.getStatus(uri);
						// Stream is offered unless the item already streams, downloads, is
						// downloaded or is playing.
						if (status == CacheStatus.STREAMING ||
								status == CacheStatus.DOWNLOADING || 
								status == CacheStatus.DOWNLOADED ||
								status == CacheStatus.PLAYING)
							show = false;
					} 
					if (show)
						menu.add(14, acmi.position, 0, R.string.audio_context_menu_stream);			// stream

					// An item counts as playing only when the service holds this same playlist and
					// the row is its current index.
					boolean isPlayingPlaylist = (this.audioService != null ? playlist.isSamePlaylist(this.audioService.getPlaylist()) : false);
					boolean isPlayingItem = (isPlayingPlaylist ? playlist.isCurrentIndex(visiblePos) : false);
					if (isPlayingItem && audioService.isPlaying())
						menu.add(16, acmi.position, 0,
								R.string.audio_context_menu_pause);
					// For the playing item, rewind needs a live position above 0; for any other
					// item, it needs a saved resume point above 0 in the cache service.
					if (isPlayingItem && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, acmi.position, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18,
									acmi.position, 0, 
									R.string.audio_context_menu_rewind);
					} else if (audioCacheService.getInt(audio.getUri()) > 0) {
						menu.add(18,
								acmi.position, 0, 
								R.string.audio_context_menu_rewind);
					}
				} else {
					
					boolean isPlayingPlaylist = (this.audioService != null ? playlist.isSamePlaylist(this.audioService.getPlaylist()) : false);
					boolean isPlayingItem = (isPlayingPlaylist ? playlist.isCurrentIndex(visiblePos) : false);
					PlaybackState playbackState = playlist.getPlaybackState();

					// Play is offered unless this row is the current item and the playlist state
					// is Playing, for example on a paused current track or on any other row.
					if (!(isPlayingItem && playbackState == PlaybackState.Playing))
						menu.add(15, acmi.position, 0,
								R.string.audio_context_menu_play);
					if (isPlayingItem) {
						if (playbackState == PlaybackState.Playing || 
								playbackState == PlaybackState.Preparing)
							menu.add(16, acmi.position, 0,
									R.string.audio_context_menu_pause);
						// Stop appears for the current item in every state except Stopped,
						// including Paused and Preparing.
						if (playbackState != PlaybackState.Stopped)
							menu.add(17, acmi.position, 0,
									R.string.audio_context_menu_stop);
						if (audioService != null) {
							int dur = audioService.getPosition();
							if (dur > 0)
								menu.add(18,
										acmi.position, 0, 
										R.string.audio_context_menu_rewind);
						}
					} else {
						// For rows that are not current, rewind depends on the resume point the
						// cache service stores under the uri; case 18 sets it to 0.
						if (audioCacheService.getInt(audio.getUri()) > 0)
							menu.add(18,
									acmi.position, 0, 
									R.string.audio_context_menu_rewind);
					}

					// add delete for items stored in the cache
					if (audio != null && audioCacheService.isStored(audio.getUri()))
						menu.add(19, acmi.position, 0, R.string.audio_context_menu_delete);
				}
			}
			
			// Share is added for any valid row, even when no cache service is bound.
			if (shareEnabled)
				menu.add(4, acmi.position, 0,
						R.string.audio_context_menu_share);
		}
	
	}

	/**
	 * Dialog ids are 0 for about, 2 for track info and 3 for the track info progress dialog; the
	 * activity creates each one once and reuses it until removeDialog drops it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// show about dialog
		if (id == 0)
			return AboutDialogHelper.createAboutDialog(this);

		// create dialog for "getting metadata..."
		if (id == 3) {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch through
			// ProgressCancelListener.
			pd.setOnCancelListener(new ProgressCancelListener(this));
			return pd;
		}
		
		// create dialog for "show track info..."
		if (id == 2) {
			final LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll view.
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(
							R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new InfoOkListener(this))
					.setOnCancelListener(new InfoCancelListener(this)).create();
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// This runs on every showDialog(2) and refills the reused dialog from the trackInfo
		// fields.
		if (id == 2) {

			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (title != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						title.setText(trackInfoTitle);
					else
						title.setText(getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				// Each section, here artist, shows its heading, rule and text only when its field
				// is non-empty, and is set to GONE otherwise; album, year, stream status and
				// description follow the same pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (artist != null)
						artist.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (album != null)
						album.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (year != null)
						year.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (shoutcast != null)
						shoutcast.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// Posted so the scroll happens after the dialog has laid out its text;
							// scrolling earlier would have no content height to move into.
							scrollview.post(new Runnable() {
								public void run() {
									// restore the saved scroll position
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (description != null)
						description.setVisibility(View.GONE);
				}
			}

		} else if (id == 3) {
			// Opening the progress dialog starts the fetch for trackInfoItem, and the result is
			// posted back to show dialog 2.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					// A stream uri that failed before goes straight to empty metadata instead of a
					// new fetch.
					if (isNewHtml(item.getUri())) {
						// store pending item in case handler is not up by the
						// time we finish
						trackInfoItem = item;
						// kick off new stream load task
						MetadataListener listener = new MetadataListener(this, item);
						// The task is kept in trackInfoTask so cancelling the progress dialog or
						// onDestroy can stop it.
						MetadataFetcher fetcher = new MetadataFetcher(listener);
						trackInfoTask = fetcher;
						fetcher.execute(item.getUri());
					} else
						postTrackInfo(item,
								TrackMetadata2.empty());
				} else {
					trackInfoItem = item;
					TrackInfoListener listener = new TrackInfoListener(this, item);
					// Asset items are read through an AssetFileDescriptor; other non-stream items
					// are loaded by a StreamLoadTask from their uri.
					if (item.isAsset()) {
						// load file from assets folder
						MetadataTask task = new MetadataTask(listener);
						trackInfoTask = task;
						try {
							String filename = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// A non-empty playlist folder becomes a path prefix; for example,
							// folder "a" and uri "b.mp3" open "a/b.mp3".
							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(afd);
						} catch (IOException e) {
							// If the asset cannot be opened, the task and item are cleared and the
							// info dialog is shown without tags through TrackInfoErrorRunnable.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new TrackInfoErrorRunnable(this, item));
						}
					} else {
						// kick off new stream load task
						StreamLoadTask task = new StreamLoadTask(listener);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// nothing to load, post the error
				if (handler != null)
					handler.post(new ErrorRunnable(this));
				// With no item set, ErrorRunnable closes the progress dialog and shows a toast.
				Analytics.logEvent("Podcast", "Show Track Info",
						"Error (AudioItem null)");
			}
		} else if (id == 0) {
			AboutDialogHelper.refreshAnalyticsNotice(dialog);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The list position is only stored here; onResume applies it once the list exists.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleHelper.onStart(this);

		// (re)set the theme, might have changed
		ActionBar ab = getSupportActionBar();
		// Reapplied on each start because the theme may have changed in the preferences.
		ActionBarHelper.refreshTheme(ab, themeStyle);

		// (re)set player type
		playerType = PodcastPreferences.getPlayMode(this);

		// Binding starts here so audioService is usually set by the time the user acts.
		startAudioService();

		// register with cache service
		if (!audioCacheBound && !cacheBinding) {
			// The START intent with BIND_AUTO_CREATE creates the cache service if needed;
			// CacheConnection then loads this podcast's cache file.
			cacheBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev628627.app632119.AudioCache.action.START",
					null, this,
					AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so every start registers each receiver once.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR");
			// Intents sent with the default category still match this filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast23698$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, filter);
		}

		// register interest in player messages
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev628627.app632119.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Podcast23698$AudioServiceReceiver(this);
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		// register interest in ringtone messages
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev628627.app632119.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast23698$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		
		// register interest in playlist manager messages
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev628627.app632119.Podcast23698.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev628627.app632119.Podcast23698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev628627.app632119.Podcast23698.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev628627.app632119.Podcast23698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev628627.app632119.Podcast23698.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast23698$PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// Paired with endSession at the end of onStop.
		Analytics.startSession(this, "Podcast");
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();

		// The scroll position is stored on every pause so updateListAdapter can restore it later.
		saveListPosition();

		// onRetainNonConfigurationInstance sets this flag, and it is cleared again on the next
		// pause.
		retainingConfig = false;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The superclass result is returned unchanged; only the flag is recorded.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// if podcast, load or expand playlist
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			// The manager's stored status decides the refresh: an expanded playlist is expanded
			// again, and a saved one is reloaded with a one-day max age.
			PlaylistStatus status = Podcast23698_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied once and cleared, so later resumes keep the user's current scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleHelper.onResume(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The same list state is also kept in the field, so a resume without recreation can reuse
		// it.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// Stored only while a fetch is pending; onCreate uses its presence to restore the info
		// dialog.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll is read only while the info dialog is open; otherwise the last saved value is
		// kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// The refresh flags are saved so a rotation mid-refresh still shows progress and keeps the
		// refresh item.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStop() {
		// After the superclass call, an expandable playlist is saved unless the manager is already
		// saving or expanding, because a new save could race with that work.
		super.onStop();
		
		// save loaded or expanded playlist
		if (playlistExpandable && !Podcast23698_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancelling stops its onPostExecute from touching the list once the activity is stopped.
		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
		
		// The player is unbound even if the binding is still pending, and both flags are reset so
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// The adapter drops its cache reference before the cache service is unbound, so it does
		// not query a released service.
		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null)
			adapter.setAudioCache(null);

		if (audioCacheBound || cacheBinding) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			cacheBinding = false;
		}
		
		// These unregistrations pair with the registrations in onStart; the fields are nulled so
		// the next start registers again.
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Views are forgotten so they are looked up again; the audio receiver and UpdateTask skip
		// seek bar updates while seekBar is null.
		trackTitleView = null;
		seekBar = null;

		// Clears the spinner and refreshPending; the manager's stored status decides in onRestart
		// whether to refresh again.
		hideRefreshProgress();

		LifecycleHelper.onStop(this);
		
		Analytics.endSession(this);
	}

	// other change handlers

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// set up the share menu item
		if (shareMenuEnabled) {
			// The share action provider is set up only when shareMenuEnabled is true; otherwise
			// the item is removed from the menu.
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) menuItem
						.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(createShareIntent());
				}
			}
		} else
			menu.removeItem(R.id.share);

		ActionBarHelper.addMenuItems(inflater, menu);

		// set up refresh button
		if (needRefreshAction) {
			// refreshItem exists only from this point, so a progress request made earlier through
			// refreshPending is shown now.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				showRefreshProgress();
		} else {
			// Non-expandable playlists have nothing to refresh, so the item is removed.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int id = item.getItemId();
		// Stop goes to the service as an intent using its own stop action, and nothing happens
		// while it is unbound.
		if (id == R.id.stop) {
			// stop the current playlist
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (id == R.id.preferences) {
			// show preferences
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
		} else if (id == R.id.refresh) {
			// The position is saved before expanding so the rebuilt list can return to it.
			saveListPosition();
			expandPlaylist();
			Analytics.trackEvent("Podcast", "Refresh",
					"Podcast23698");
			Analytics.logEvent("Podcast", "Refresh", null);
			handled = true;
		} else if (id == R.id.share) {
			startActivity(createShareIntent());
			handled = true;
		} else if (id == R.id.shuffle_mode_on) {
			// The shuffle items are left unhandled and fall through to ActionBarHelper and the
			// superclass.
			handled = false;
		} else if (id == R.id.shuffle_mode_off) {
			handled = false;
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.goto_current_track) {
			// The menu item leads to the episode screen only when the service plays this playlist
			// and it has a current index; otherwise a toast tells the user that nothing is
			// playing.
			boolean isPlayingPlaylist = 
					(playlist != null && audioService != null 
					? playlist.isSamePlaylist(audioService.getPlaylist()) 
					: false);
			int currentIndex = 
					(isPlayingPlaylist ? playlist.getCurrentIndex() : -1);
			if (isPlayingPlaylist && currentIndex != -1) {
				// go to episode activity
				Intent intent = new Intent(this, Podcast23698_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", currentIndex);
				// The episode activity reads the playlist from the manager, so it is published
				// there before launch.
				Podcast23698_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
			} else // nothing playing, tell user by toast
			{
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			handled = true;
		}
		
		// Short-circuit order: an item handled here never reaches ActionBarHelper or the
		// superclass.
		return handled || ActionBarHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);

	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			// Uses the same test as goto_current_track; PlayerConnection calls
			// invalidateOptionsMenu after binding so the visibility is computed again.
			boolean isPlayingPlaylist = 
					(playlist != null && audioService != null 
					? playlist.isSamePlaylist(audioService.getPlaylist()) 
					: false);
			int currentIndex = 
					(isPlayingPlaylist ? playlist.getCurrentIndex() : -1);
			if (isPlayingPlaylist && currentIndex != -1)
				menuItem.setVisible(true);
			else
				menuItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id) {
		// Rows map to playlist indexes through listOffset; a negative index opens nothing.
		int visiblePos = listOffset + position;
		if (visiblePos >= 0) {
			// go to episode activity
			Intent intent = new Intent(this, Podcast23698_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", visiblePos);
			// The episode activity gets the playlist from the manager, not from the intent.
			Podcast23698_PlaylistManager.setCurrentPlaylist(playlist);
			LifecycleHelper.launch(this, new IntentRunnable(this, intent));
		}
		super.onListItemClick(lv, v, position, id);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id holds the row position set in onCreateContextMenu; -1 means an entry without
		// a row, which the superclass handles.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		int visiblePos = listOffset + position;
		boolean ok;
		switch (item.getGroupId()) {
		// Groups 1 to 3 do nothing while their enabled flags are false, as they are initialised.
		case 1: // Set Ringtone
			// bail if not enabled (i.e. not allowed in this build)
			if (!ringtoneEnabled)
				break;
			setTrackAsSound(visiblePos,
					RingtoneManager.TYPE_RINGTONE);
			break;
		case 2: // Set Notification
			// bail if not enabled (i.e. not allowed in this build)
			if (!notificationEnabled)
				break;
			setTrackAsSound(visiblePos,
					RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3: // Set Alarm
			// bail if not enabled (i.e. not allowed in this build)
			if (!alarmEnabled)
				break;
			setTrackAsSound(visiblePos,
					RingtoneManager.TYPE_ALARM);
			break;
		case 4: // Share
			if (!shareEnabled)
				break;
			if (playlist != null) {
				AudioItem audio = playlist.getItem(visiblePos);
				if (audio != null) {
					// The label wraps title, details and uri in the listening_to text, and a
					// generic app-title message is used when it is empty.
					String label = formatTrackLabel(audio);
					// if there is no label, put a generic message
					if (!(label.length() > 0))
						label = getString(R.string.listening_to,
								ActionBarHelper.getTitle(this, themeStyle));
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(Intent.EXTRA_TEXT, label);
					startActivity(share);
				} else
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			break;
		case 6: // show track info
			if (playlist != null) {
				AudioItem audio = playlist.getItem(visiblePos);
				if (audio != null) {
					audio.getTrackType().isLiveStream();
					trackInfoItem = audio;
					// Opening dialog 3 starts the fetch in onPrepareDialog for trackInfoItem.
					showDialog(3);
				}
			}
			break;
		case 11: // Cache and Play
			if (playlist != null) {
				AudioItem audio = playlist.getItem(visiblePos);
				// Live streams are never downloaded, even if marked downloadable.
				if (audio != null && audio.isDownloadable() && !audio.getTrackType().isLiveStream()) {
					// A bound service downloads directly; otherwise a DOWNLOAD intent starts the
					// service, and the autoplay extra makes the cache receiver start playback on
					// DOWNLOADED.
					if (audioCacheService != null) {
						audioCacheService.downloadAudio(audio.getUri(), false, true);
					} else {
						Intent intent = new Intent(
								"com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.mivorio.dev628627.app632119.extra.FROM_URI",
								audio.getUri());
						intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY",
								true);
						this.startService(intent);
					}
					Analytics.trackEvent("Podcast", "Play",
							"Podcast23698");
				}
			}
			break;
		case 12: // Cache
			if (playlist != null) {
				AudioItem audio = playlist.getItem(visiblePos);
				if (audio != null && audio.isDownloadable() && !audio.getTrackType().isLiveStream()) {
					if (audioCacheService != null) {
						// Same path as case 11, but with autoplay false, so a finished download
						// only refreshes status.
						audioCacheService.downloadAudio(audio.getUri(), false, false);
					} else {
						Intent intent = new Intent(
								"com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.mivorio.dev628627.app632119.extra.FROM_URI",
								audio.getUri());
						intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY",
								false);
						this.startService(intent);
					}
				}
			}
			break;
		case 13: // Cancel Downloading
			// Cancelling needs a bound service; there is no intent fallback here.
			if (playlist != null && audioCacheService != null) {
				AudioItem audio = playlist.getItem(visiblePos);
				if (audio != null)
					audioCacheService.cancelDownload(audio.getUri());
			}
			break;
		case 14: // Stream
			// play it
			playTrack(visiblePos);
			// Stream and Play both go through playTrack; the cache service's state decides which
			// menu entry appeared.
			Analytics.trackEvent("Podcast", "Play",
					"Podcast23698");
			break;
		case 15: // Play
			// play it
			playTrack(visiblePos);
			Analytics.trackEvent("Podcast", "Play",
					"Podcast23698");
			break;
		case 16: // Pause
			// pause it if the selected item is the one that is playing
			if (audioService != null && playlist != null) {
				boolean isPlayingPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				boolean isPlayingItem = isPlayingPlaylist ? playlist
						.isCurrentIndex(visiblePos) : false;
				if (isPlayingItem) {
					// Pause and stop act only on the row the service is playing, so choosing them
					// on another row does nothing.
					audioService.resetPlayer();
					audioService.setUserInitiated(true);
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17: // Stop
			// stop it if the selected item is the one that is playing
			if (audioService != null && playlist != null) {
				boolean isPlayingPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				boolean isPlayingItem = isPlayingPlaylist ? playlist
						.isCurrentIndex(visiblePos) : false;
				if (isPlayingItem) {
					audioService.resetPlayer();
					audioService.setUserInitiated(true);
					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 18: // Rewind to 0
			if (audioService != null && playlist != null) {
				// need to know if item is the one that is playing
				boolean isPlayingPlaylist = (audioService != null ? playlist
						.isSamePlaylist(audioService.getPlaylist()) : false);
				boolean isPlayingItem = isPlayingPlaylist ? playlist
						.isCurrentIndex(visiblePos) : false;
				if (isPlayingItem) {
					audioService.resetPlayer();
					audioService.setUserInitiated(true);
					// Seeks the live player to 0 and also stores 0 as the resume point, so
					// playTrack later sends SEEK_TO 0.
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.putInt(
								playlist.getTrackUri(visiblePos), 0);
					ok = true;
				} else {
					// For a row that is not playing, only the stored resume point is reset, and
					// only with a bound cache service.
					if (audioCacheService != null) {
						audioCacheService.putInt(
								playlist.getTrackUri(visiblePos), 0);
						ok = true;
					}
					else
						ok = false;
				}
				// The refresh runs only when a reset happened, so rewind indicators update.
				if (ok) {
					BaseAdapter adapter = (BaseAdapter) this
							.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19: // Delete
			if (playlist != null) {
				AudioItem audio = playlist.getItem(visiblePos);
				if (audio != null) {
					// Deletion mirrors the download path: a direct call when bound, otherwise a
					// DELETE intent; the cache receiver toasts on DELETED.
					if (audioCacheService != null) {
						audioCacheService.deleteItem(audio.getUri());
					} else {
						Intent intent = new Intent(
								"com.mivorio.dev628627.app632119.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.mivorio.dev628627.app632119.extra.FROM_URI",
								audio.getUri());
						this.startService(intent);
					}
				}
			}
			break;
		// Unknown groups go to the superclass and are not reported as handled.
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// start the current playlist
				if (audioService != null) {
					// Play hands this playlist to the service first, so the track index below
					// refers to it.
					audioService.setPlaylist(playlist);
					audioService.resetPlayer();
					Intent intent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					// With no playlist, index 0 is sent.
					intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", 
							playlist != null 
							? playlist.getCurrentIndex() 
							: 0);
					// Uses the same player type value 2 as startAudioService and the cache
					// receiver's autoplay intent.
					intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE",
							2);
					startService(intent);
					Analytics.trackEvent("Podcast", "Play", "Podcast23698");
				}
			} else if (id == R.id.pause) {
				// pause the current playlist
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				// stop it
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, it moves tracks; otherwise only the
				// playlist's own cursor moves and the list refreshes.
				if (isPlayingPlaylist()) {
					// go to previous track
					Intent intent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) this
								.getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						// MANUAL tells the playlist that the user asked to advance.
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) this
								.getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				ShuffleMode mode = (getPlaybackOrder() == ShuffleMode.SEQUENTIAL
						? ShuffleMode.SHUFFLE
						: ShuffleMode.SEQUENTIAL);
				String msg = (mode == ShuffleMode.SHUFFLE ? getString(R.string.audio_shuffle_is_on)
						: getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat_box) {
				switch (RepeatMode.OFF) {
				case OFF:
					setRepeatMode(
							RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
							RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(
							RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	final boolean isPlayingPlaylist() {
		// False whenever either side is null; otherwise the playlist decides whether the service
		// holds the same list.
		return (audioService != null && playlist != null) ? playlist
				.isSamePlaylist(audioService.getPlaylist())
				: false;
	}
	
	final void expandPlaylist() {
		
		// build 'expand' intent for service
		Intent intent;
		// The manager service does the expanding and reports PLAYLIST_EXPANDED or ERROR to
		// PlaylistManagerReceiver.
		intent = new Intent(
				"com.mivorio.dev628627.app632119.Podcast23698.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast23698_PlaylistManager.class);
		// Built without tracks; the manager fills it from the resource arrays named in the extras.
		Playlist playlist = new PlaylistBuilder(this)
				.setName("Podcast23698/podcast_playlist_632119_628627_23698")
				.setExpandMode(ExpandMode.MANUAL)
				.setShuffleMode(getPlaybackOrder())
				.setRepeatMode(RepeatMode.OFF)
				.setEpisodeClassName("com.mivorio.dev628627.app632119.Podcast23698_Episode")
				.build();
		if (playlist != null) {
			// The playlist goes to the manager through its static setter, while the intent carries
			// only resource ids and the file name.
			Podcast23698_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast23698_track_files);
			intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast23698_track_titles);
			intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast23698_track_descriptions);
			intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast23698_track_types);
			intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME",
					"Podcast23698_playlist.json");
			// Asks the manager to write the expanded result to the JSON file, which loadPlaylist
			// later reads.
			intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											true);
			startService(intent);
			// The spinner runs until PlaylistManagerReceiver calls hideRefreshProgress after an
			// expansion or an expand error.
			showRefreshProgress();
		}
		else {
			// if we can't make playlist, then let's give up
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
					.show();
			ListView lv = getListView();
			updateListAdapter(lv);
		}
	}

	final void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev628627.app632119.Podcast23698.PlaylistManager.action.SAVE",
				null, this, Podcast23698_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME",
								"Podcast23698_playlist.json");
		// The save intent carries only the file name, so the playlist is published to the manager
		// before the service starts.
		Podcast23698_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no stored list is
	 * young enough; PlaylistManagerReceiver then expands instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev628627.app632119.Podcast23698.PlaylistManager.action.LOAD",
						null, this, Podcast23698_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME",
								"Podcast23698_playlist.json");
		intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	private void setTrackAsSound(int visiblePos, int type) {
		// Setting a sound needs mounted external storage; otherwise a toast names the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audio = null;
				if (playlist != null && playlist.isValidIndex(visiblePos))
					audio = playlist.getItem(visiblePos);
				if (audio != null) {
					// live streams can't be used as sounds
					if (audio.getTrackType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// a device without telephony can't take a ringtone
						TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A phone type of NONE marks a device without telephony, which cannot take
						// a ringtone; notification and alarm sounds are still allowed.
						boolean isWiFi = (manager != null
								&& manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (isWiFi && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// let the service set the sound
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							// The service gets the item, the playlist folder and the sound type,
							// and reports back through SetRingtoneReceiver.
							intent.putExtra(
									"com.mivorio.dev628627.app632119.SetRingtoneService.AUDIO_ITEM",
									audio);
							intent.putExtra(
									"com.mivorio.dev628627.app632119.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		// Only the three RingtoneManager types have names; any other value throws.
		throw new IllegalArgumentException("Invalid type: " + type);
	}
	
	/**
	 * Builds "title (artist, album, date) uri" inside the listening_to text, leaving out empty
	 * parts; for example, title "T" with only album "B" gives "T (B) " followed by the uri.
	 */
	private String formatTrackLabel(AudioItem audio) {
		String label;
		if (audio != null) {
			String title = audio.getTitle();
			if (title != null && title.length() > 0) {
				// add artist, album and date in parentheses
				String artist = audio.getArtist();
				String album = audio.getAlbum();
				String date = audio.getDate();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasDate)
							details = details + ", " + DateUtils.formatDateTime(this,
									DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					} else if (hasAlbum) {
						details = details + album;
						if (hasDate)
							details = details + ", " + DateUtils.formatDateTime(this,
									DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					} else if (hasDate) {
						details = details + DateUtils.formatDateTime(this,
								DateParser.parse(date).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title = details + ")";
				}
				// A title is always followed by a space and the uri; without a title, the uri
				// alone or an empty string is used.
				label = (title.length() > 0 ? title + " " : title) + audio.getUri();
			} else {
				// no title, use the uri
				String uri = audio.getUri();
				if (uri != null && uri.length() > 0)
					label = audio.getUri();
				else
					label = "";
			}
		} else {
			label = "";
		}
		// Even an empty label is wrapped, so the returned text is never empty.
		return getString(R.string.listening_to, label);
	}
	
	private void setRepeatMode(RepeatMode mode, String label) {
		// The mode goes to the service, the playlist and storage, so all three agree.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		// save for later
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev628627.app632119.SoundBoardActivity",
				Context.MODE_PRIVATE);
		// The mode's name is stored under REPEAT_MODE in a named preference file, not in the
		// activity's own preferences.
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// show change with toast
		if (label != null && label.length() > 0) {
			if (label != null && label.length() > 0) {
				// One toast is reused, so quick changes replace its text instead of stacking
				// toasts.
				if (toast == null)
					toast = Toast
							.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(label);
					toast.show();
				}
			}

		}
	}
	
	/**
	 * Supplies the shuffle mode given to every playlist built or received here.
	 */
	final ShuffleMode getPlaybackOrder() {
		ShuffleMode order = ShuffleMode.SEQUENTIAL;
		if (order == null) {
			if (playlist != null)
				order = playlist.getShuffleMode();
			else if (audioService != null)
				order = audioService.getShuffleMode();
			else
				order = ShuffleMode.SEQUENTIAL;
		}
		return order;
	}
	
	void setStatusText(String msg) {
		// The text is kept in the field so onSaveInstanceState can restore it; the view is looked
		// up once and cached.
		statusText = msg;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(msg);
	}

	// fill the track info fields from the item and its stream metadata
	void setTrackInfo(AudioItem item, TrackMetadata2 metadata) {
		// Metadata counts as present only if it is not the same object that TrackMetadata2.empty()
		// returns.
		if (metadata != null && metadata != TrackMetadata2.empty()) {
			String newline = System.getProperty("line.separator");
			// A known song title is added below the item title after a blank line.
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			else
				trackInfoTitle = item.getTitle();
			// Five lines follow: online or offline from a non-zero status, then current and unique
			// listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners())))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners())))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners())))
					.append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Streams supply no tags, so artist, album and year are emptied and their dialog sections
		// are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	private void postTrackInfo(AudioItem item, TrackMetadata2 metadata) {
		// Clearing these first means a later onSaveInstanceState stores no pending fetch.
		trackInfoTask = null;
		trackInfoItem = null;
		// Posting puts the dialog change on the activity's thread, after any current callback
		// returns.
		if (handler != null)
			handler.post(new ShowTrackInfoRunnable(this, item, metadata));
	}
	
	private Intent createShareIntent() {
		// build it
		String label = "";
		// An active service supplies its now-playing text and current uri; otherwise the
		// playlist's current item is formatted.
		if (audioService != null && audioService.isActive()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 &&
					!nowPlaying.equals(getString(R.string.no_track))) {
				label = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem audio = audioService.getCurrentItem();
			if (audio != null) {
				if (label.length() > 0)
					label += " ";
				label += audio.getUri();
			}
		} else {
			// A current index of -1 means no item, so the label stays empty and the generic
			// message is used.
			if (playlist != null && playlist.getCurrentIndex() != -1)
				label = formatTrackLabel(playlist.getCurrentItem());
		}
		// if nothing is playing, put a generic message
		if (!(label.length() > 0))
			label = getString(R.string.listening_to,
					ActionBarHelper.getTitle(this, themeStyle));
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, label);
		return share;
	}
	
	private void showRefreshProgress() {
		// Before the menu exists, the request is only recorded in refreshPending.
		if (refreshItem != null) {
			refreshItem.setActionView(com.mivorio.dev628627.app632119.R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else
			refreshPending = true;
	}

	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		// Clears a pending request too, so a menu built later shows no spinner.
		refreshPending = false;
	}
	
	void updateListAdapter(ListView lv) {
		if (lv != null) {
			// The first call creates the adapter with the current cache service, which may still
			// be null; later calls swap in the playlist and set the cache only when it is bound.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this,
						playlist,
						audioCacheService,
						R.layout.podcast_list_row_podcast23698));
			} else {
				// get the adapter
				PlaylistAdapter podcastAdapter = (PlaylistAdapter) getListAdapter();
				if (podcastAdapter != null) {
					podcastAdapter.setPlaylist(playlist);
					if (audioCacheService != null)
						podcastAdapter.setAudioCache(audioCacheService);
				}
			}

			// restore the saved list position
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			// Restores what saveListPosition stored; for example, listIndex 5 and listTop -12 show
			// row 5 scrolled 12 pixels above the top edge.
			if (settings != null) {
				int visibleItem = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				getListView()
						.setSelectionFromTop(visibleItem, top);
			}

			// if we were waiting to start the current track, then start it
			if (pendingListSelection && playlist != null && audioService != null) {
				// A waiting start plays track 0 only if the service is stopped, or is paused on a
				// different playlist.
				boolean isPlayingPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingPlaylist)) {
					// start playing
					playTrack(0);
				}

				pendingListSelection = false;
			}
		}
	}

	// playlist position state and preferences

	private void saveListPosition() {
		// figure out the view top
		int index = getListView().getFirstVisiblePosition();
		// The first child's top offset keeps a partly scrolled row in place; an empty list stores
		// 0.
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		// store the list's position
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// save the index
				editor.putInt("listIndex", index);
				// save the vertical origin
				editor.putInt("listTop", top);

				// save the current playlist state
				if (playlist != null) {
					// The playback state and current index are stored with the list position.
					editor.putString("playerState", playlist.getPlaybackState().name());
					// save the track number
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// commit to storage
				editor.commit();
			}
		}
	}

	// player events

	private void playTrack(int visiblePos) {
		// The current index moves before the service gets the playlist, so both agree on the
		// track.
		if (playlist != null)
			playlist.setCurrentIndex(visiblePos);
		// hand the playlist to the player service and start the track
		AudioItem audio = null;
		// Adapter positions match playlist indexes here, because visiblePos is passed straight to
		// getItem.
		audio = (AudioItem) getListAdapter().getItem(visiblePos);
		if (audio != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resetPlayer();
			audioService.setUserInitiated(true);
			Intent intent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX",
							visiblePos);
			// if we have a cached seek-to time, then use it
			if (audioCacheService != null) {
				// A stored resume point of 0 or more becomes SEEK_TO; for example, after a rewind,
				// 0 is sent.
				int to = audioCacheService.getInt(audio.getUri());
				if (to >= 0)
					intent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", to);
			}
			startService(intent);

			trackTitleView = null;
			// If the service is not yet bound, the play intent is also used to bind it, and
			// PlayerConnection sets audioService when it connects.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	final void startAudioService() {
		// Skips binding while a bind is bound or pending, so repeated onStart calls and autoplay
		// do not stack connections.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev628627.app632119.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	// audio service connection

	private ServiceConnection playerConnection = new PlayerConnection(this);

	// cache service connection

	private ServiceConnection cacheConnection = new CacheConnection(this);

	/**
	 * Shared runnable that reposts itself every second while playing.
	 */
	Runnable updateTask = new UpdateTask(this);

	// Timer to post play progress
	private RepeatingTimer timeBlinker = new RepeatingTimer(
			new ProgressTask(this));

	/**
	 * Keeps audioService in step with the binding and hands the service this list's playlist when
	 * it has none or plays the same one.
	 */
	static final class PlayerConnection implements ServiceConnection {
		final Podcast23698 activity;

		PlayerConnection(Podcast23698 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder that returns the AudioService instance.
			activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
			activity.serviceBound = true;
			activity.serviceBinding = false;
			if (activity.playlist != null) {
				Playlist serviceList = activity.audioService.getPlaylist();
				// A service without tracks gets this playlist; one playing the same playlist is
				// adopted, so both share one object; a service playing another playlist is left
				// alone.
				if (serviceList == null || serviceList.size() == 0) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.resetPlayer();
					activity.audioService.setUserInitiated(true);
				} else if (activity.playlist.isSamePlaylist(serviceList)) {
					activity.playlist = serviceList;
					activity.audioService.resetPlayer();
					activity.audioService.setUserInitiated(true);
				}
				// Refreshes the list so it shows the adopted playlist and its playback state.
				activity.updateListAdapter(activity.getListView());
			}
			// Rebuilds the menu so goto_current_track reflects the new service.
			activity.invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last value.
			activity.serviceBound = false;
		}
	}

	/**
	 * Keeps audioCacheService in step with the binding and loads this podcast's cache file.
	 */
	static final class CacheConnection implements ServiceConnection {
		final Podcast23698 activity;

		CacheConnection(Podcast23698 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
			activity.audioCacheBound = true;
			activity.cacheBinding = false;
			// Loading this podcast's cache file leads to a LOADED broadcast, on which the cache
			// receiver starts CacheLoadTask.
			activity.audioCacheService.switchCache("Podcast23698_cache.dat");
			if (activity.audioService != null && activity.playlist != null
					&& activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())) {
				activity.audioService.setUserInitiated(true);
			}
			// The adapter gets the cache so rows can show download status.
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.setAudioCache(activity.audioCacheService);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioCacheBound = false;
			// The adapter loses the cache so rows stop reading from a gone service.
			activity.listCacheLoader = null;
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.setAudioCache(null);
			}
		}
	}

	/**
	 * Blinks the time view.
	 */
	static final class ProgressTask implements Runnable {
		final Podcast23698 activity;

		ProgressTask(Podcast23698 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Each run flips visibility, so repeated runs make the time text blink.
			if (activity.timeCurrentView != null) {
				activity.timeCurrentView.setVisibility(activity.timeVisible ? View.VISIBLE : View.INVISIBLE);
				activity.timeVisible = !activity.timeVisible;
			}
		}
	}

	/**
	 * Shows the playing position on the seek bar and time view, again every second while playing.
	 */
	static final class UpdateTask implements Runnable {
		final Podcast23698 activity;

		UpdateTask(Podcast23698 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			if (activity.audioService != null && activity.seekBar != null) {
				int position = activity.audioService.getPosition();
				// A negative position shows as 0 on the seek bar and as "0:00" in the time text
				// when it is -1.
				activity.seekBar.setProgress(Math.max(position, 0));
				if (activity.timeCurrentView != null) {
					activity.timeCurrentView.setText(position != -1 ? TimeFormatter.formatMillis(position) : "0:00");
				}
				// Reposts only while playing, so the loop stops on pause or stop and must be
				// posted again to restart.
				if (activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(activity.updateTask, 1000);
				}
			}
		}
	}

	/**
	 * Runs once the podcast's cache file is loaded: brings the list's statuses in step with storage
	 * and the player.
	 */
	static final class CacheLoadTask extends AsyncTask<Object, Object, Boolean> {
		final Podcast23698 activity;

		CacheLoadTask(Podcast23698 activity) {
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(Object... args) {
			// Runs on a worker thread and returns false when the playlist or cache service is
			// missing.
			return activity.playlist != null && activity.audioCacheService != null
					&& activity.audioCacheService.refreshStatuses(activity.playlist, activity.audioService, this);
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			// Runs on the activity's thread and is skipped if onStop cancelled the task; the list
			// refreshes only when statuses changed.
			if (changed && adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows the track info dialog for a stream's status.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {
		final Podcast23698 activity;
		final AudioItem item;
		final TrackMetadata2 metadata;

		ShowTrackInfoRunnable(Podcast23698 activity, AudioItem item, TrackMetadata2 metadata) {
			this.activity = activity;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			// Drops the progress dialog so the next showDialog(3) creates it anew and starts a new
			// fetch.
			activity.removeDialog(3);
			activity.setTrackInfo(item, metadata);
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			// Logs whether the uri is still usable or was stored as a failed status page.
			Analytics.logEvent("Podcast", "Show Track Info",
					activity.isNewHtml(item.getUri()) ? "Valid 7.html" : "Invalid 7.html");
		}
	}

	/**
	 * Receives a live stream's status for the track info dialog; a bad status page is remembered.
	 */
	static final class MetadataListener implements LoadCallback {
		final Podcast23698 activity;
		final AudioItem item;

		MetadataListener(Podcast23698 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onLoaded(TrackMetadata2 metadata) {
			activity.postTrackInfo(item, metadata);
		}

		@Override
		public void onError(String url, int errorCode) {
			// Only error codes -1 and -3 store the url; other failures are retried on the next
			// request.
			if (errorCode == -1 || errorCode == -3) {
				activity.lastBadHtml = url;
			}
			activity.postTrackInfo(item, TrackMetadata2.empty());
		}
	}

	/**
	 * Receives a file's tags for the track info dialog.
	 */
	static final class TrackInfoListener implements MetadataCallback {
		final Podcast23698 activity;
		final AudioItem item;

		TrackInfoListener(Podcast23698 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(TrackMetadata metadata) {
			// Closes the progress dialog, clears the pending fetch, and fills every info field
			// before dialog 2 reads them.
			activity.removeDialog(3);
			activity.trackInfoTask = null;
			activity.trackInfoItem = null;
			activity.trackInfoTitle = item.getTitle();
			// Null metadata leaves artist, album and year empty, so their sections are hidden.
			activity.trackInfoArtist = metadata != null ? metadata.getArtist() : "";
			activity.trackInfoAlbum = metadata != null ? metadata.getAlbum() : "";
			activity.trackInfoYear = metadata != null ? metadata.getYear() : "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.getDescription();
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Shows the track info dialog without tags when an asset could not be opened.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		final Podcast23698 activity;
		final AudioItem item;

		TrackInfoErrorRunnable(Podcast23698 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			// Fills the same fields as a tag load, but with empty tags, so the dialog still shows
			// title and description.
			activity.removeDialog(3);
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.getDescription();
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Closes the progress dialog and says that no track info could be had.
	 */
	static final class ErrorRunnable implements Runnable {
		final Podcast23698 activity;

		ErrorRunnable(Podcast23698 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Removing dialog 3 also lets the next request create it anew.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * OK clears the flag so a recreated activity does not reopen the dialog.
	 */
	static final class InfoOkListener implements DialogInterface.OnClickListener {
		final Podcast23698 activity;

		InfoOkListener(Podcast23698 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.showingTrackInfo = false;
		}
	}

	/**
	 * Back or an outside touch has the same effect as OK.
	 */
	static final class InfoCancelListener implements DialogInterface.OnCancelListener {
		final Podcast23698 activity;

		InfoCancelListener(Podcast23698 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			activity.showingTrackInfo = false;
		}
	}

	/**
	 * Cancelling the "getting track info" dialog stops its task.
	 */
	static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
		final Podcast23698 activity;

		ProgressCancelListener(Podcast23698 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Without a running task, cancelling only closes the dialog, and the task fields stay
			// as they are.
			if (activity.trackInfoTask != null) {
				activity.trackInfoTask.cancel(true);
				activity.trackInfoTask = null;
				activity.trackInfoItem = null;
				activity.removeDialog(3);
			}
		}
	}
}
