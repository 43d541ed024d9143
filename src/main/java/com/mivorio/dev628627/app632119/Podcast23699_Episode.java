/*
 * Shows one playlist episode and lets the user play, pause, seek, rewind, download, cancel or
 * delete it. onStart takes the playlist from the playlist manager, binds the audio player and the
 * audio cache, and registers three broadcast receivers. onStop saves the cache, unbinds both
 * services and unregisters the receivers, so the service fields are null outside that window and
 * every use checks them first. trackIndex selects the shown item and getCurrentUri derives its
 * URI, which the receivers compare against each broadcast. Status text, seek position and menu
 * visibility are rebuilt from the cache's per-URI status and saved position, and from the player's
 * state when it is playing the shown track.
 */
package com.mivorio.dev628627.app632119;

import android.os.IBinder;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

public class Podcast23699_Episode extends SherlockActivity {
	/**
	 * -1 until it is looked up in onCreate. A negative result makes the action bar fall back to
	 * the app name.
	 */
	int themeId = -1;
	/**
	 * -1 means no track is shown. The value is saved in the instance state under "Track" and read
	 * back in onCreate.
	 */
	int trackIndex = -1;
	/**
	 * Static, so it is shared by every instance. When false, all download, cancel and delete
	 * entries stay hidden.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareMenuEnabled = false;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	private TextView timeTotalView;
	/**
	 * Package-level so the receivers can look it up lazily and hide or update it.
	 */
	ProgressBar downloadProgress;
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView statusView;
	AudioCacheService audioCache;
	AudioService audioService;
	/**
	 * Each service has a bound/pending pair. Pending is set when bindService is called, and bound
	 * is set in onServiceConnected. onStop unbinds when either flag is set, so a bind still in
	 * flight is released too.
	 */
	boolean serviceBound;
	private boolean serviceBindPending;
	boolean audioCacheBound;
	private boolean audioCacheBindPending;
	private static ActionBarIcons actionBarStyler = new ActionBarIcons();
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);
	/**
	 * Toggled on every tick of LoadingCallback to make the current time blink.
	 */
	boolean timeVisible;
	private ImageView backgroundImage;
	private Podcast23699_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast23699_Episode$FileDownloaderReceiver downloaderReceiver;
	private Podcast23699_Episode$AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Reloaded from preferences on every onStart. It decides between streaming and
	 * download-then-play for remote items.
	 */
	PlayMode playMode = PlayMode.STREAM;
	/**
	 * Created while the activity is built, so delayed tasks posted through it run on that thread's
	 * looper.
	 */
	final Handler uiHandler = new Handler();
	private RepeatingTimer timeBlinker = new RepeatingTimer(new LoadingCallback(this));
	/**
	 * May be replaced by the service's own instance when both refer to the same playlist.
	 */
	Playlist playlist;

	/**
	 * Skips ids already in the menu, so rebuilding the context menu never adds an entry twice.
	 */
	private static void addMenuItem(ContextMenu menu, int xId, int xStringId) {
		android.view.MenuItem item = menu.findItem(xId);

		if (item == null) {
			menu.add(0, xId, 0, xStringId);
		}
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		this.finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem xItem) {
		boolean xReturn = true;

		// Ids 11 to 19 are the ones onCreateContextMenu adds through addMenuItem.
		switch(xItem.getItemId()) {
		case 11: {
			// Download and play
			if (audioCache != null) {
				// The last argument carries the same meaning as the AUTOPLAY extra in the fallback
				// intent: true here, false for plain download.
				audioCache.downloadAudio(getCurrentUri(), false, true);
			} else {
				// When the cache is not bound, the same request goes out as a service start. The
				// cache reports back through broadcasts that the receivers handle.
				Intent xCacheIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				xCacheIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUri());
				xCacheIntent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", true);
				startService(xCacheIntent);
			}
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23699");
			break;
		}
		case 12: {
			// Download
			if (audioCache != null) {
				audioCache.downloadAudio(getCurrentUri(), false, false);
			} else {
				Intent xCacheIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				xCacheIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUri());
				xCacheIntent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
				startService(xCacheIntent);
			}
			break;
		}
		case 13: {
			// Cancel download
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUri());
			}
			break;
		}
		case 14: {
			// Stream
			playWithMode(PlayMode.STREAM);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23699");
			break;
		}
		case 15: {
			// Play
			playWithMode(playMode);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23699");
			break;
		}
		case 16: {
			// Pause
			if (isPlayingThisTrack()) {
				pauseIfPlaying();
			}
			break;
		}
		case 17: {
			// Stop
			if (isServicePlayingPlaylist()) {
				startService(new Intent("com.mivorio.dev628627.app632119.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			break;
		}
		case 18: {
			// Rewind
			if (isServicePlayingPlaylist()) {
				// Rewinding zeroes the player and the saved position of the playlist's current
				// item. The bar moves only when that item is the shown track.
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem xItem2 = playlist.getCurrentItem();

					if (xItem2 != null) {
						audioCache.putInt(xItem2.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isPlayingThisTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
		}
		case 19: {
			// Delete
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentUri());
			} else {
				Intent xCacheIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				xCacheIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUri());
				startService(xCacheIntent);
			}
			break;
		}

		default: {
			// Unrecognised ids go to the superclass, and its answer is returned.
			xReturn = super.onContextItemSelected(xItem);
		}
		}
		return xReturn;
	}

	@Override
	public void onCreate(Bundle xSavedInstanceState) {
		super.onCreate(xSavedInstanceState);
		// The layout must be set before any findViewById below.
		this.setContentView(R.layout.podcast_episode_podcast23699);
		Analytics.init(this);

		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null) {
			try {
				// A parse failure is ignored, and the status text keeps its layout colour.
				statusTextView.setTextColor(ColorUtils.parseColorString("#bebebe"));
			} catch (IllegalArgumentException x) {}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the buttons area opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		if (themeId == -1) {
			// Looked up only while still -1, so an index already known is kept.
			themeId = ActionBarHelper.getActivityIndex(this, "com.mivorio.dev628627.app632119.Podcast23699");
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, actionBarStyler.getIcon(this, "list"));
			if (themeId >= 0) {
				ActionBarHelper.setActionBarTitle(actionBar, ActionBarHelper.getTitle(this, themeId));
			} else {
				ActionBarHelper.setActionBarTitle(actionBar, this.getString(R.string.app_name));
			}
		}
		this.backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (this.backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, this.getResources(), R.drawable.podcast23699_background_image);
		}
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(2134061875);
		}

		if (xSavedInstanceState != null) {
			// The restored index is shown again in onStart, which calls showTrack for any index
			// other than -1.
			trackIndex = xSavedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent xIntent = getIntent();

			if (xIntent != null) {
				int xTrackIndex = xIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast23699_PlaylistManager.getCurrentPlaylist();
				showTrack(xTrackIndex);
			}
		}
		LifecycleHelper.onCreate(this);
		// Lets the hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCreateContextMenu(ContextMenu xMenu, View xView, ContextMenu.ContextMenuInfo xMenuInfo) {
		super.onCreateContextMenu(xMenu, xView, xMenuInfo);

		if (xMenu != null) {
			xMenu.setHeaderTitle(R.string.audio_context_menu_title);

			// Entries appear only once both the cache and the playlist are available. Otherwise
			// the menu shows just its header.
			if (audioCache != null && playlist != null) {
				AudioItem xItem = playlist.getItem(trackIndex);

				// This branch covers a remote item that can be downloaded and is not yet in the
				// cache.
				if (xItem != null && xItem.isDownloadable() && !audioCache.isStored(getCurrentUri())) {
					if (downloadEnabled && canDownload(getCurrentUri())) {
						Podcast23699_Episode.addMenuItem(xMenu, 11, R.string.audio_context_menu_download_and_play);
						Podcast23699_Episode.addMenuItem(xMenu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUri())) {
						Podcast23699_Episode.addMenuItem(xMenu, 13, R.string.audio_context_menu_cancel_download);
					}
					if (canStream(getCurrentUri())) {
						Podcast23699_Episode.addMenuItem(xMenu, 14, R.string.audio_context_menu_stream);
					}
					// isPlayingThisTrack is true only with a bound player, so audioService is not
					// null when isPlaying is reached.
					if (isPlayingThisTrack() && audioService.isPlaying()) {
						Podcast23699_Episode.addMenuItem(xMenu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						Podcast23699_Episode.addMenuItem(xMenu, 17, R.string.audio_context_menu_stop);
					}
				} else if (audioService != null) {
					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						Podcast23699_Episode.addMenuItem(xMenu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingThisTrack() && audioService.isPlaying()) {
						Podcast23699_Episode.addMenuItem(xMenu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						Podcast23699_Episode.addMenuItem(xMenu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						Podcast23699_Episode.addMenuItem(xMenu, 15, R.string.audio_context_menu_play);
					}
				}
				// Rewind is offered whenever the bar is past zero, whether or not anything is
				// playing.
				if (seekBar != null && seekBar.getProgress() > 0) {
					Podcast23699_Episode.addMenuItem(xMenu, 18, R.string.audio_context_menu_rewind);
				}
				if (audioCache.isStored(getCurrentUri())) {
					Podcast23699_Episode.addMenuItem(xMenu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case 0:
			return AboutDialogHelper.createAboutDialog(this);
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu xMenu) {
		MenuInflater xInflater = this.getSupportMenuInflater();
		xInflater.inflate(R.menu.podcast_episode_options_menu, xMenu);
		// Items are kept so that updateMenuItems and onPrepareOptionsMenu can toggle them later
		// without searching the menu again.
		gotoCurrentTrackItem = xMenu.findItem(R.id.goto_current_track);
		downloadItem = xMenu.findItem(R.id.download);
		cancelDownloadItem = xMenu.findItem(R.id.cancel_download);
		deleteItem = xMenu.findItem(R.id.delete);
		if (shareMenuEnabled) {
			MenuItem xShareItem = xMenu.findItem(R.id.share);
			if (xShareItem != null) {
				ShareActionProvider xProvider = (ShareActionProvider)xShareItem.getActionProvider();
				if (xProvider != null) {
					xProvider.setHistoryFileName("share_history.xml");
					String xBody = "";
					String xSubject = this.getTitle().toString();
					if (playlist != null ) {
						AudioItem xItem = playlist.getItem(trackIndex);
						if (xItem != null) {
							String xTitle = xItem.getTitle();
							String xAuthor = xItem.getArtist();
							String xCategory = xItem.getAlbum();
							String xPubDate = xItem.getDate();
							// The subject becomes "Title (Author, Category, Date)" with missing
							// parts left out. For example, author "Ann", category "News" and no
							// date give "Title (Ann, News)". A date is added only if DateParser
							// can read it.
							boolean xHasAuthor = xAuthor != null && xAuthor.length() > 0;
							boolean xHasCategory = xCategory != null && xCategory.length() > 0;
							boolean xHasPubDate = xPubDate != null && xPubDate.length() > 0;
							if (xHasAuthor || xHasCategory || xHasPubDate) {
								xTitle += " (";
								if (xHasAuthor) {
									xTitle += xAuthor;
									if (xHasCategory) {
										xTitle += ", " + xCategory;
									}
									if (xHasPubDate) {
										Date xDate = DateParser.parse(xPubDate);
										if (xDate != null) {
											xTitle += ", " + DateUtils.formatDateTime(this, xDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if (xHasCategory) {
									xTitle += xCategory;
									if (xHasPubDate) {
										Date xDate = DateParser.parse(xPubDate);
										if (xDate != null) {
											xTitle += ", " + DateUtils.formatDateTime(this, xDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if (xHasPubDate) {
									Date xDate = DateParser.parse(xPubDate);
									if (xDate != null) {
										xTitle += DateUtils.formatDateTime(this, xDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
								xTitle += ")";
							}
							xSubject = xTitle;
							// With an item, the body is the subject followed by a space and the
							// item's URI. Without a playlist, it is the activity title alone.
							xBody = xSubject + " ";
							xBody += xItem.getUri();
						}
					} else {
						xBody = xSubject;
					}
					Intent xShareIntent = new Intent(android.content.Intent.ACTION_SEND);
					xShareIntent.setType("text/plain");
					// The body is inserted into the listening_to string resource as its argument.
					xShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, this.getString(R.string.listening_to, xBody));
					xProvider.setShareIntent(xShareIntent);
				}
			}
		} else {
			xMenu.removeItem(R.id.share);
		}
		// The helper adds its shared items after this screen's own items.
		ActionBarHelper.addMenuItems(xInflater, xMenu);
		return super.onCreateOptionsMenu(xMenu);
	}

	@Override
	protected void onDestroy() {
		// Clears the background image's drawables and drops the field once the activity is
		// destroyed.
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent xIntent) {
		if (xIntent != null) {
			// setIntent is needed so that a later getIntent, such as the one in onStart, sees the
			// new extras.
			setIntent(xIntent);
			Playlist xPlaylist = Podcast23699_PlaylistManager.getCurrentPlaylist();
			// Keeps the current playlist if the manager has none.
			if (xPlaylist != null) {
				playlist = xPlaylist;
			}
			int xTrack = xIntent.getIntExtra("TRACK_INDEX", -1);
			// -1 means the extra is missing, so the shown track stays as it is.
			if (xTrack != -1) {
				showTrack(xTrack);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem xItem) {
		boolean xReturn = true;

		switch(xItem.getItemId()) {
		case R.id.stop: {
			if (isServicePlayingPlaylist()) {
				startService(new Intent("com.mivorio.dev628627.app632119.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			break;
		}
		case R.id.preferences: {
			Intent xIntent = new Intent(this, PodcastPreferences.class);

			startActivity(xIntent);
			break;
		}
		case R.id.download: {
			if (audioCache != null) {
				audioCache.downloadAudio(getCurrentUri(), false, false);
			} else {
				Intent xCacheIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				xCacheIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUri());
				xCacheIntent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
				startService(xCacheIntent);
			}
			break;
		}
		case R.id.cancel_download: {
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUri());
			}
			break;
		}
		case R.id.goto_current_track: {
			if (playlist != null) {
				int xIndex = playlist.getCurrentIndex();

				if (xIndex != -1) {
					showTrack(xIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.rewind: {
			if (isServicePlayingPlaylist()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem xItem2 = playlist.getCurrentItem();

					if (xItem2 != null) {
						audioCache.putInt(xItem2.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isPlayingThisTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
		}
		case R.id.delete: {
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentUri());
			} else {
				Intent xCacheIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				xCacheIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUri());
				startService(xCacheIntent);
			}
			break;
		}

		default: {
			// The method returns false only when neither the helper nor the superclass handles the
			// item.
			if (!ActionBarHelper.handleMenuItem(this, xItem) && !super.onOptionsItemSelected(xItem)) {
				xReturn = false;
			}
		}
		}
		return xReturn;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case 0:
			AboutDialogHelper.refreshAnalyticsNotice(dialog);
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu xMenu) {
		boolean xReturn = true;

		// Go-to-current-track is visible only when the player is on this playlist at a different
		// index than the one shown.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean xPlayingPlaylist = isServicePlayingPlaylist();
				int xIndex = playlist.getCurrentIndex();
				boolean xVisible = xPlayingPlaylist && xIndex != -1 && xIndex != trackIndex;
				gotoCurrentTrackItem.setVisible(xVisible);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		// Any of these conditions hides all three download-related items.
		if (!downloadEnabled || audioCache == null || playlist == null) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		} else {
			String xFileUri = getCurrentUri();
			AudioItem xItem = playlist.getItem(trackIndex);
			// Downloadable means a downloadable item that the cache does not yet hold.
			boolean xDownloadable = xItem != null && xItem.isDownloadable() && !audioCache.isStored(xFileUri);

			if (downloadItem != null) {
				downloadItem.setVisible(xDownloadable && canDownload(xFileUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(xDownloadable && isQueuedOrDownloading(xFileUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(xDownloadable && audioCache.isStored(getCurrentUri()));
			}
		}
		// Combines the superclass result with this method's own, which is always true.
		return super.onPrepareOptionsMenu(xMenu) && xReturn;
	}

	@Override
	protected void onRestoreInstanceState(Bundle xSavedInstanceState) {
		super.onRestoreInstanceState(xSavedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle xOutState) {
		super.onSaveInstanceState(xOutState);
		// Read back under the same key in onCreate.
		xOutState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		// The playlist is fetched only when none is held yet. An instance adopted from the player
		// is kept.
		if (playlist == null) {
			playlist = Podcast23699_PlaylistManager.getCurrentPlaylist();

			playlist = Podcast23699_PlaylistManager.getCurrentPlaylist();
			Playlist xNewList = playlist;
		}
		if (playlist != null) {
			// A saved index wins. Otherwise the TRACK_INDEX extra of the launching intent is used,
			// if it is present.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent xIntent = getIntent();

				if (xIntent != null) {
					int xTrackIndex = xIntent.getIntExtra("TRACK_INDEX", -1);

					if (xTrackIndex != -1) {
						showTrack(xTrackIndex);
					}
				}
			}
		}
		playMode = PodcastPreferences.getPlayMode(this);
		// The pending flag prevents a second bind while the first one has not yet connected.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent xServiceIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 matches the value the state receiver accepts, marking playback started
			// from this screen.
			xServiceIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
			this.bindService(xServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheBindPending) {
			audioCacheBindPending = true;
			this.bindService(new Intent("com.mivorio.dev628627.app632119.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), 
					audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null. onStop nulls the fields, so
		// each start registers exactly once.
		if (this.audioServiceReceiver == null) {
			IntentFilter xFilter = new IntentFilter("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED");
			xFilter.addAction("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED");
			xFilter.addAction("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED");
			xFilter.addAction("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED");
			xFilter.addAction("com.mivorio.dev628627.app632119.broadcast.ERROR");
			xFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Podcast23699_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, xFilter);
			}
		}
		if (this.downloaderReceiver == null) {
			IntentFilter xFilter = new IntentFilter("com.mivorio.dev628627.app632119.FileDownloader.broadcast.DOWNLOADED");
			xFilter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.PROGRESS");
			xFilter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.CANCELLED");
			xFilter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.ERROR");
			xFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new Podcast23699_Episode$FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				this.registerReceiver(downloaderReceiver, xFilter);
			}
		}
		if (this.audioCacheReceiver == null) {
			IntentFilter xFilter = new IntentFilter("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED");
			xFilter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE");
			xFilter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE");
			xFilter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED");
			xFilter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED");
			xFilter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR");
			xFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new Podcast23699_Episode$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				this.registerReceiver(audioCacheReceiver, xFilter);
			}
		}
		// Shows the saved or live position right away. The bound services refresh it again when
		// they connect.
		updateProgress();
		Analytics.startSession(this, "Podcast Episode");
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (audioCache != null) {
			// The cache is saved to this screen's file on every stop. If the cache is unbound, the
			// request is sent as a service start.
			audioCache.startSaving("Podcast23699_cache.dat");
		} else {
			Intent xMessage = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			xMessage.putExtra("com.mivorio.dev628627.app632119.extra.FILENAME", "Podcast23699_cache.dat");
			this.startService(xMessage);
		}
		// Explicit unbinding does not trigger onServiceDisconnected, so the flags and fields are
		// reset here.
		if (serviceBound || serviceBindPending) {
			this.unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
			audioService = null;
		}
		if (audioCacheBound || audioCacheBindPending) {
			this.unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBindPending = false;
			audioCache = null;
		}
		if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (downloaderReceiver != null) {
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			this.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// These views are looked up again lazily after the next start.
		statusView = null;
		seekBar = null;
		// Stops the blink so it does not keep running after the screen is stopped.
		if (timeBlinker != null) {
			timeBlinker.stop();
		}
		LifecycleHelper.onStop(this);
		Analytics.endSession(this);
	}

	/**
	 * Returns false while the cache is unbound. Any status other than queued, downloading,
	 * downloaded or playing allows a download, so NONE, CANCELLED or ERROR can be retried.
	 */
	private boolean canDownload(String xUri) {
		boolean xReturn = false;

		if (audioCache != null) {
			CacheStatus xStatus = audioCache.getStatus(xUri);

			xReturn = xStatus != CacheStatus.QUEUED && xStatus != CacheStatus.DOWNLOADING && xStatus != CacheStatus.DOWNLOADED && xStatus != CacheStatus.PLAYING;
		}
		return xReturn;
	}

	/**
	 * Returns false while the cache is unbound. Streaming is offered unless the item is already
	 * streaming, downloading, downloaded, playing or paused.
	 */
	private boolean canStream(String xUri) {
		boolean xReturn = false;

		if (audioCache != null) {
			CacheStatus xStatus = audioCache.getStatus(xUri);

			xReturn = xStatus != CacheStatus.STREAMING && xStatus != CacheStatus.DOWNLOADING && xStatus != CacheStatus.DOWNLOADED && xStatus != CacheStatus.PLAYING && xStatus != CacheStatus.PAUSED;
		}
		return xReturn;
	}

	private boolean isServicePlayingPlaylist() {
		// True when the player holds this playlist, whichever track it is on.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isPlayingThisTrack() {
		// Also requires the player's track index to equal the shown index.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;
	}

	/**
	 * Returns false while the cache is unbound.
	 */
	private boolean isQueuedOrDownloading(String xUri) {
		boolean xReturn = false;

		if (audioCache != null) {
			CacheStatus xStatus = audioCache.getStatus(xUri);

			xReturn = xStatus == CacheStatus.QUEUED || xStatus == CacheStatus.DOWNLOADING;
		}
		return xReturn;
	}

	/**
	 * Looks the bar up once and keeps it. onStop nulls the field, so it is found again after a
	 * restart.
	 */
	SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return this.seekBar;
	}

	private void setTotalTimeText(String xTotalTime) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)this.findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(xTotalTime);
		}
	}

	void setCurrentTimeText(String xText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(xText);
		}
	}

	/**
	 * Order of cases: local items and live streams go straight to the player. Remote downloadable
	 * items play from the cache when stored, stream in STREAM mode, and otherwise are downloaded
	 * with autoplay. Any other item does nothing.
	 */
	private void playWithMode(PlayMode xPlayMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The player is handed this playlist and reset before any play intent, so its track
			// index refers to this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resetPlayer();
				audioService.setUserInitiated(true);
			}
			AudioItem xItem = playlist.getItem(trackIndex);
			if (xItem != null) {
				if (xItem.isLocal() || xItem.isLiveStream()) {
					Intent xIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					xIntent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", trackIndex);
					xIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
					// The bar position is sent as the start point and also saved as the item's
					// resume point.
					int xSeekTo = getSeekPosition();
					xIntent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", xSeekTo);
					if (audioCache != null) {
						audioCache.putInt(xItem.getUri(), xSeekTo);
					}
					setStatus(CacheStatus.PLAYING);
					startAudioService(xIntent);
				} else if (!xItem.isLocal() && xItem.isDownloadable()) {
					if (audioCache != null) {
						if (audioCache.isStored(xItem.getUri())) {
							Intent xIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							xIntent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", trackIndex);
							xIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
							int xSeekTo = getSeekPosition();
							xIntent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", xSeekTo);
							audioCache.putInt(xItem.getUri(), xSeekTo);
							// When the player is already streaming this track, the status says
							// STREAMING even though a cached copy exists.
							if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
								setStatus(CacheStatus.STREAMING);
							} else {
								setStatus(CacheStatus.PLAYING);
							}
							startAudioService(xIntent);
						} else if (xPlayMode == PlayMode.STREAM) {
							Intent xIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							xIntent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", trackIndex);
							xIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
							int xSeekTo = getSeekPosition();
							xIntent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", xSeekTo);
							audioCache.putInt(xItem.getUri(), xSeekTo);
							// When the player is already playing this track from a local file, the
							// status says PLAYING rather than STREAMING.
							if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocal()) {
								setStatus(CacheStatus.PLAYING);
							} else {
								setStatus(CacheStatus.STREAMING);
							}
							startAudioService(xIntent);
						} else if (canDownload(xItem.getUri())) {
							String xUri = xItem.getUri();

							if (xUri != null && xUri.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									// The bar position is saved before the download starts.
									audioCache.putInt(xItem.getUri(), getSeekPosition());
									boolean xSuccess = audioCache.downloadAudio(xUri, false, true);
									if (!xSuccess) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// A remote downloadable item cannot be played without the cache, so the
						// user is told instead.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private int getSeekPosition() {
		// Returns 0 when there is no bar. Otherwise it returns the bar's progress, which showTrack
		// and updateProgress both size in milliseconds.
		int xSeekTo = 0;

		if (getSeekBar() != null) {
			xSeekTo = seekBar.getProgress();
		}
		return xSeekTo;
	}

	final boolean isCurrentTrack(String xUri) {
		// Null and empty URIs never match, even when no track is shown and getCurrentUri is empty.
		return xUri != null && xUri.length() > 0 && xUri.equals(getCurrentUri());
	}

	void updateOptionsVisibility() {
		if (gotoCurrentTrackItem != null) {
			boolean xIsVisible = gotoCurrentTrackItem.isVisible();
			Playlist xList = playlist;
			AudioService xService = audioService;
			int xTrackIndex = trackIndex;

			// A null playlist counts as "elsewhere". Otherwise the item shows only when the
			// player's index differs from the shown one.
			boolean xShouldBeVisible = audioService != null && xTrackIndex != -1
					&& isServicePlayingPlaylist() && (xList == null || !(xList.getCurrentIndex() == xTrackIndex));

			// The menu is invalidated only on a real change, so repeated playing broadcasts do not
			// rebuild it.
			if (xIsVisible != xShouldBeVisible) {
				gotoCurrentTrackItem.setVisible(xShouldBeVisible);
				invalidateOptionsMenu();
			}
		}
	}

	final void pauseIfPlaying() {
		AudioService xService = audioService;
		Playlist xList = playlist;
		int xTrackIndex = trackIndex;

		// The same test as isPlayingThisTrack, using local copies of the fields. PAUSED is written
		// to the cache before the pause request goes out.
		if (xService != null && xList != null && xList.isSamePlaylist(xService.getPlaylist()) && xService.getTrackIndex() == xTrackIndex) {
			if (audioCache != null) {
				audioCache.putStatus(this.getCurrentUri(), CacheStatus.PAUSED);
			}
			startService(new Intent("com.mivorio.dev628627.app632119.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	void showTrack(int xIndex) {
		if (playlist != null) {
			// An index with no item leaves trackIndex and every view unchanged.
			AudioItem xItem = playlist.getItem(xIndex);

			if (xItem != null) {
				// This is set first, because getCurrentUri and the status lookups below depend on
				// it.
				this.trackIndex = xIndex;
				String xTitle = xItem.getTitle();
				String xPubDate = "";
				String xDescription = xItem.getDescription();

				if (xItem.getDate() != null && xItem.getDate().length() > 0) {
					Date xDate = DateParser.parse(xItem.getDate());
					Date xNow = new Date();
					if (xDate != null) {
						// The date is shown relative to now at minute resolution. If it cannot be
						// parsed, the raw date string is shown instead.
						xPubDate = DateUtils.getRelativeTimeSpanString(xDate.getTime(), xNow.getTime(), DateUtils.MINUTE_IN_MILLIS, 
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						xPubDate = xItem.getDate();
					}
				}
				TextView xTitleView = (TextView)findViewById(R.id.title_text);
				if (xTitleView != null) {
					xTitleView.setText(xTitle);
				}
				int xTrackCount = -1;
				TextView xTrackNumView = (TextView)findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					xTrackCount = playlist.size();
					// Shown 1-based. For example, index 0 in a 12-item playlist passes 1 and 12 to
					// the x_of_y string.
					String xTracks = this.getString(R.string.x_of_y, this.trackIndex+1, xTrackCount);
					if (xTrackNumView != null) {
						xTrackNumView.setText(xTracks);
						xTrackNumView.setVisibility(View.VISIBLE);
					}
				} else if (xTrackNumView != null) {
					xTrackNumView.setVisibility(View.GONE);
				}
				TextView xDateView = (TextView)findViewById(R.id.date_text);
				if (xPubDate != null && xPubDate.length() > 0) {
					if (xDateView != null) {
						xDateView.setText(xPubDate);
						xDateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (xDateView != null) {
						xDateView.setVisibility(View.GONE);
					}
				}
				TextView xDescriptionView = (TextView)findViewById(R.id.description_text);
				if (xDescriptionView != null) {
					if (xDescription != null) {
						xDescriptionView.setText(xDescription);
					} else {
						xDescriptionView.setText(this.getString(R.string.no_description));
					}
				}
				TextView xArtistHeadingView = (TextView)findViewById(R.id.artist_heading);
				View xArtistLineView = findViewById(R.id.artist_line);
				TextView xArtistTextView = (TextView)findViewById(R.id.artist_text);
				String url = "";
				if (url.length() > 0) {
					if (xArtistHeadingView != null) {
						xArtistHeadingView.setVisibility(View.VISIBLE);
					}
					if (xArtistLineView != null) {
						xArtistLineView.setVisibility(View.VISIBLE);
					}
					if (xArtistTextView != null) {
						xArtistTextView.setText(url);
						xArtistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (xArtistHeadingView != null) {
						xArtistHeadingView.setVisibility(View.GONE);
					}
					if (xArtistLineView != null) {
						xArtistLineView.setVisibility(View.GONE);
					}
					if (xArtistTextView != null) {
						xArtistTextView.setVisibility(View.GONE);
					}
				}

				// The status and saved position come from the cache. Both do nothing while the
				// cache is unbound.
				refreshStatus(xItem.getUri());
				restoreProgress(xItem.getUri());
				if (xItem.getDuration() > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(xItem.getDuration()));
					if (getSeekBar() != null) {
						// Duration is in seconds and the bar uses milliseconds. For example, 90 s
						// gives a maximum of 90000.
						seekBar.setMax(xItem.getDuration() * 1000);
					}
				}
				updateOptionsVisibility();
				updateMenuItems();

				// With the player bound, this applies the same state-to-display mapping as the
				// audio-state receiver.
				if (audioService != null) {
					boolean xPlaying = audioService.isPlaying();

					updatePlayButtons(xPlaying);
					PlaybackState xState = audioService.getState();
					if (xState == PlaybackState.Playing) {
						updateProgress();
						stopIndicator();
						setStatus(this.getStatusOr(getCurrentUri(), CacheStatus.PLAYING));
					} else if (xState == PlaybackState.Paused) {
						startIndicator();
						setStatus(CacheStatus.PAUSED);
					} else if (xState == PlaybackState.Stopped) {
						resetProgress();
						stopIndicator();
						setStatus(this.getStatusOr(getCurrentUri(), CacheStatus.STOPPED));
					} else if (xState == PlaybackState.Preparing) {
						stopIndicator();
						if (playlist != null) {
							AudioItem xCurrentItem = playlist.getItem(trackIndex);
							if (xCurrentItem != null && xCurrentItem.isDownloadable()) {
								if (audioCache == null || !audioCache.isStored(xCurrentItem.getUri())) {
									this.setStatusText(this.getString(R.string.buffering));
								}
							}
						}
					}
				}
				Analytics.trackEvent("Podcast (" + ActionBarHelper.getTitle(this, themeId) + ")", "Show Track", xTitle);
			}
		}
	}

	final String getCurrentUri() {
		// Returns an empty string when there is no playlist or the index is invalid.
		return playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).getUri() : "";
	}

	void refreshStatus(String xUri) {
		// Does nothing while the cache is unbound, so the status text stays as it was.
		if (audioCache != null) {
			CacheStatus xCacheStatus = audioCache.getStatus(xUri);

			setStatus(xCacheStatus);
		}
	}

	final void restoreProgress(String xUri) {
		if (audioCache != null) {
			int xPosition = audioCache.getInt(xUri);

			// A saved position of 0 leaves the bar where it is.
			if (xPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(xPosition);
				setCurrentTimeText(TimeFormatter.formatMillis(xPosition));
			}
		}
	}

	final CacheStatus getStatusOr(String xUri, CacheStatus xDefaultStatus) {
		CacheStatus xStatus = audioCache != null ? audioCache.getStatus(xUri) : CacheStatus.NONE;

		// NONE, or an unbound cache, yields the caller's default.
		return xStatus != CacheStatus.NONE ? xStatus : xDefaultStatus;
	}

	void updatePlayButtons(boolean xIsServicePlayingPlaylist) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			// The buttons area pauses while playing and plays otherwise, matching whichever button
			// is visible.
			buttonsView.setOnClickListener(xIsServicePlayingPlaylist ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(xIsServicePlayingPlaylist ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(xIsServicePlayingPlaylist ? View.VISIBLE : View.GONE);
		}
	}

	void updateProgress() {
		// Looked up on every call, which keeps the field fresh after onStop has cleared it.
		seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			AudioService xService = audioService;
			Playlist xList = playlist;
			int xTrackIndex = trackIndex;

			boolean xPlayingList = xList != null && xList.isSamePlaylist(xService.getPlaylist());
			boolean xPlayingTrack = xPlayingList && xService.getTrackIndex() == xTrackIndex;

			// Live position comes from the player only when it is prepared and on this track.
			// Otherwise the position saved in the cache is shown.
			if (xService.isPrepared() && xPlayingTrack) {
				seekBar.setMax(xService.getDuration());
				int xPosition = xService.getPosition();
				if (xPosition > 0) {
					seekBar.setProgress(xPosition);
					this.setCurrentTimeText(TimeFormatter.formatMillis(xPosition));
				} else {
					seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}
				int xDuration = xService.getDuration();
				if (xDuration > 0) {
					setTotalTimeText(TimeFormatter.formatMillis(xDuration));
				} else {
					setTotalTimeText("0:00");
				}
				if (xService.isPlaying()) {
					// Reschedules itself every 1000 ms while playing. The chain stops as soon as a
					// call finds the player not playing or not on this track.
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				AudioItem xItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCache != null && xItem != null) {
					int xPosition = audioCache.getInt(xItem.getUri());
					if (xPosition > 0) {
						seekBar.setProgress(xPosition);
						this.setCurrentTimeText(TimeFormatter.formatMillis(xPosition));
					} else {
						seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// A new listener is attached on every call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new Podcast23699_Episode.SeekChangeListener());
			// The pause button shows only while the player is playing this track.
			updatePlayButtons(xService.isPlaying() && xPlayingTrack);
		}
	}


	Runnable positionUpdater = new Runnable() {
		public void run() {
			updateProgress();
		}
	};

	void startIndicator() {
		if (this.timeBlinker != null) {
			timeBlinker.start();
		}
	}

	void stopIndicator() {
		// Does nothing until the time view has been looked up. Otherwise it ends with the time
		// left visible, not stuck invisible by the blink.
		if (this.timeBlinker != null && timeCurrentView != null) {
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	final void setStatus(CacheStatus xStatus) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			// STOPPED and READY show an empty status line rather than a label.
			if (xStatus != CacheStatus.STOPPED && xStatus != CacheStatus.READY) {
				statusView.setText(xStatus.getLabel(this));
			} else {
				statusView.setText("");
			}
		}
	}

	void updateMenuItems() {
		boolean xChangedMenu = false;

		if (audioCache != null && playlist != null) {
			String xFileUri = getCurrentUri();
			AudioItem xItem = playlist.getItem(trackIndex);
			// Same rules as onPrepareOptionsMenu, except that cancel shows only for DOWNLOADING.
			// The menu is invalidated only when a visibility actually flips.
			boolean xDownloadable = xItem != null && xItem.isDownloadable() && !audioCache.isStored(xFileUri);
			if (downloadItem != null) {
				boolean xVisible = downloadItem.isVisible();
				boolean xDesireVisible = xDownloadable && canDownload(xFileUri);
				if (xVisible != xDesireVisible) {
					downloadItem.setVisible(xDesireVisible);
					xChangedMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean xVisible = cancelDownloadItem.isVisible();
				boolean xDesireVisible = xDownloadable && audioCache != null && audioCache.getStatus(xFileUri) == CacheStatus.DOWNLOADING;
				if (xVisible != xDesireVisible) {
					cancelDownloadItem.setVisible(xDesireVisible);
					xChangedMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean xVisible = deleteItem.isVisible();
				boolean xDesireVisible = xDownloadable && audioCache.isStored(getCurrentUri());
				if (xVisible != xDesireVisible) {
					deleteItem.setVisible(xDesireVisible);
					xChangedMenu = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				xChangedMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				xChangedMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				xChangedMenu = true;
			}
		}
		if (xChangedMenu) {
			invalidateOptionsMenu();
		}
	}

	void resetProgress() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		// The time text is reset even when no bar exists.
		setCurrentTimeText("0:00");
	}


	final void setStatusText(String xText) {
		// Shows free text, such as an error or "buffering", in place of a status label.
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(xText);
		}
	}

	class PauseClickListener implements View.OnClickListener {

		public void onClick(View v) {
			pauseIfPlaying();
		}
	}
	
	class PlayClickListener implements View.OnClickListener {

		public void onClick(View v) {
			playWithMode(playMode);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23699");
		}

	}

	class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// While dragging, only the time label follows the thumb. The player is not moved until
			// the drag ends.
			if (fromUser) {
				setCurrentTimeText(TimeFormatter.formatMillis(progress));
			}
			// While this track plays, the bar's maximum follows the player's duration.
			if (isPlayingThisTrack() && audioService.getDuration() > 0) {
				seekBar.setMax(audioService.getDuration());
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int xSeekTime = seekBar.getProgress();
			// A zero or negative position is shown and used as 0.
			if (xSeekTime > 0) {
				setCurrentTimeText(TimeFormatter.formatMillis(xSeekTime));
			} else {
				setCurrentTimeText("0:00");
				xSeekTime = 0;
			}
			// The player seeks only while playing this track. The position is stored for the
			// playlist's current item either way, so it takes effect on next play.
			if (isPlayingThisTrack() && audioService.isPlaying()) {
				audioService.seekTo(xSeekTime);
			}
			// The position is saved for the playlist's current item, which can differ from the
			// shown track.
			if (audioCache != null && playlist != null) {
				AudioItem xItem = playlist.getCurrentItem();

				if (xItem != null) {
					audioCache.putInt(xItem.getUri(), xSeekTime);
				}
			}
		}
	}

	void startAudioService(Intent xOptionalIntent) {
		// The service is started as well as bound, so it keeps running after this screen unbinds
		// in onStop.
		startService(xOptionalIntent);
		if (!serviceBound) {
			serviceBindPending = true;
			// Binds with the same intent when not yet bound. When already bound, only the bar is
			// refreshed.
			this.bindService(xOptionalIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateProgress();
		}
	}

	/**
	 * Keeps audioService in step with the binding. The service gets this screen's playlist unless
	 * it plays another one; with no playlist of its own the screen shows the service's, when that
	 * belongs to this screen.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		final Podcast23699_Episode episode;

		AudioServiceConnection(Podcast23699_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The player is reached through the local binder's getService.
			episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
			episode.serviceBound = true;
			episode.serviceBindPending = false;
			// The bar is redrawn as soon as a live position is available.
			episode.updateProgress();
			if (episode.playlist != null) {
				Playlist serviceList = episode.audioService.getPlaylist();
				// A player with no or an empty playlist takes this screen's playlist.
				if (serviceList == null || serviceList.size() == 0) {
					episode.audioService.setPlaylist(episode.playlist);
					episode.audioService.resetPlayer();
				} else if (episode.playlist.isSamePlaylist(serviceList)) {
					// The player's instance is adopted, so its current index drives this screen.
					episode.playlist = serviceList;
				} else if (serviceList.getPlaybackState() == PlaybackState.Stopped) {
					episode.audioService.setPlaylist(episode.playlist);
					episode.audioService.resetPlayer();
				}
				episode.invalidateOptionsMenu();
				// If the player is paused on the shown track, the time starts blinking at once.
				if (episode.playlist.getCurrentIndex() == episode.trackIndex
						&& episode.audioService.getState() == PlaybackState.Paused
						&& AudioItem.isSame(episode.playlist.getCurrentItem(), episode.audioService.getCurrentItem())) {
					episode.startIndicator();
				}
			} else {
				Playlist serviceList = episode.audioService.getPlaylist();
				// With no playlist of its own, the screen adopts the player's playlist only when
				// the owner type is 2 and the playlist names this activity class.
				if (serviceList != null && serviceList.size() > 0 && episode.audioService.getOwnerType() == 2
						&& episode.getClass().getName().equals(serviceList.getEpisodeClassName())) {
					episode.playlist = serviceList;
					episode.showTrack(serviceList.getCurrentIndex());
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called when the service connection is lost unexpectedly. The bind stays registered,
			// so only the bound flag and field are cleared.
			episode.serviceBound = false;
			episode.audioService = null;
		}
	}

	/**
	 * Keeps audioCache in step with the binding; the shown track's status and saved position come
	 * from the cache once it is bound.
	 */
	static final class AudioCacheConnection implements ServiceConnection {
		final Podcast23699_Episode episode;

		AudioCacheConnection(Podcast23699_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioCache = (AudioCacheService) ((ServiceBinder) binder).getService();
			episode.audioCacheBound = true;
			episode.audioCacheBindPending = false;
			// Selects this screen's cache file, the same name saved in onStop and matched by the
			// LOADED broadcast.
			episode.audioCache.switchCache("Podcast23699_cache.dat");
			if (episode.playlist != null) {
				AudioItem item = episode.playlist.getItem(episode.trackIndex);
				if (item != null) {
					episode.refreshStatus(item.getUri());
					// The saved position is restored only when the player is not on this track.
					// Otherwise updateProgress shows the live position.
					if (!episode.isPlayingThisTrack()) {
						episode.restoreProgress(item.getUri());
					}
				}
				// Download items can only be decided once the cache is bound.
				episode.updateMenuItems();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioCacheBound = false;
			episode.audioCache = null;
		}
	}

	/**
	 * Blinks the time while the track is paused.
	 */
	static final class LoadingCallback implements Runnable {
		final Podcast23699_Episode episode;

		LoadingCallback(Podcast23699_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// Each run flips the time view between visible and invisible, so successive timer
			// ticks make it blink. Nothing happens until the view has been looked up.
			if (episode.timeCurrentView != null) {
				episode.timeCurrentView.setVisibility(episode.timeVisible ? View.VISIBLE : View.INVISIBLE);
				episode.timeVisible = !episode.timeVisible;
			}
		}
	}
}
