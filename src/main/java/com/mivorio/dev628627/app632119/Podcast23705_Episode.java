/*
 * Shows one podcast episode from the shared playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel or delete it. onStart takes the playlist from
 * Podcast23705_PlaylistManager, shows the track from kept state or the launching intent, binds the
 * audio and cache services and registers three broadcast receivers. onStop saves the cache file
 * and undoes all of that, leaving audioService and audioCache null. Between those calls, the
 * receivers and service connections drive the screen through package-private methods such as
 * setStatus, updateSeekBar and updateDownloadMenu. trackIndex is the shared key: getCurrentUrl,
 * the menus and every play intent resolve the shown item through it.
 */
package com.mivorio.dev628627.app632119;

import android.app.Dialog;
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

public class Podcast23705_Episode extends SherlockActivity {
	/**
	 * Index of this podcast screen among the app's activities, used for the action-bar title and
	 * the analytics label; it stays -1 until onCreate looks it up.
	 */
	int titleId = -1;
	/**
	 * Playlist index of the shown episode, where -1 means none. It is saved under "Track",
	 * restored in onCreate, and set in showTrack only after the playlist has returned an item for
	 * the index.
	 */
	int trackIndex = -1;
	private boolean shareEnabled = false;

	Playlist playlist;

	AudioCacheService audioCache;
	/**
	 * cacheBinding is set when bindService is called and cleared in onStop. Together with
	 * cacheBound, it keeps onStart from binding the cache twice and tells onStop whether to
	 * unbind.
	 */
	boolean cacheBinding, cacheBound;
	private Podcast23705_Episode$AudioCacheServiceReceiver cacheReceiver;

	AudioService audioService;
	
	boolean timeVisible;
	/**
	 * audioServiceStarting marks a player bind in progress. With playerBound, it keeps onStart and
	 * startAudioService from binding twice and tells onStop to unbind.
	 */
	boolean playerBound, audioServiceStarting;
	private ServiceConnection audioConnection = new EpisodeServiceConnection(this);

	/**
	 * Mode used by the plain Play context item; each onStart replaces it with the user's
	 * preference.
	 */
	PlayMode playbackMode = PlayMode.STREAM;

	private Podcast23705_Episode$AudioServiceReceiver audioServiceReceiver;

	private TextView statusText, totalTimeText;
	TextView currentTimeText;
	private ImageButton pauseButton, playButton;
	private View buttonsView;

	ProgressBar downloadProgress; // for individual download progress
	private Podcast23705_Episode$FileDownloaderReceiver fileDownloaderReceiver;

	private ImageView backgroundImage;

	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem deleteItem;
	private MenuItem cancelDownloadItem;

	/**
	 * The handler is bound to the looper of the thread that constructs the activity, which is the
	 * main thread, so tasks the cache receiver posts with a delay can touch views.
	 */
	final Handler handler = new Handler();

	private static ActionBarIcons actionBarIcons = new ActionBarIcons();
	
	/**
	 * When false, the context menu leaves out the download items and onPrepareOptionsMenu hides
	 * all three download menu items.
	 */
	private static boolean cacheEnabled = true;

	private PlayClickListener3 playClickListener = new PlayClickListener3(this);
	private ActionClickListener pauseClickListener = new ActionClickListener(this);

	SeekBar seekBar;
	
	/**
	 * Finds the seek bar lazily and keeps it. onStop clears the field, so the first call after a
	 * restart looks the view up again.
	 */
	final SeekBar getSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache's status for the URI. If that status is NONE or no cache is bound,
	 * defaultStatus is returned instead. For example, a DOWNLOADED track asked with PLAYING stays
	 * DOWNLOADED.
	 */
	final CacheStatus resolveStatus(String audioUri, CacheStatus defaultStatus) {
		CacheStatus status;
		if (audioCache != null) {
			status = audioCache.getStatus(audioUri);
		}
		else {
			status = CacheStatus.NONE;
		}
		if (status == CacheStatus.NONE) {
			status = defaultStatus;
		}
		return status;
	}
	
	/**
	 * Displays the playlist item at index and makes it the shown track; an index with no item
	 * leaves everything unchanged. Title, position label, relative date, description, status,
	 * saved position and duration are filled in first. Then the menus and play controls are
	 * matched to the audio service's current state.
	 */
	void showTrack(int index) {
		if (playlist == null) {
			return;
		}
		AudioItem track = playlist.getItem(index);
		if (track == null) {
			return;
		}
		trackIndex = index;
		String title = track.getTitle();
		String description = track.getDescription();
		// Relative date text; it stays empty when the item has no date, which hides the date view
		// below.
		String data = "";
		if (track.getDate() != null && track.getDate().length() > 0) {
			Date pubDate = DateParser.parse(track.getDate());
			Date now = new Date();
			// An unparseable date is shown as the raw string. A parsed one is shown relative to
			// now at minute resolution, with abbreviated words and month names.
			if (pubDate != null) {
				data = DateUtils
						.getRelativeTimeSpanString(pubDate.getTime(),
								now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				data = track.getDate();
			}
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Shown as a 1-based position, e.g. trackIndex 2 in a 10-item playlist fills x_of_y
			// with 3 and 10.
			String trackTextString = getString(R.string.x_of_y, trackIndex + 1,
					playlist.size());
			if (trackText != null) {
				trackText.setText(trackTextString);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (data != null && data.length() > 0) {
			if (dateText != null) {
				dateText.setText(data);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateText != null)
				dateText.setVisibility(View.GONE);
		}

		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			if (description != null)
				descriptionText.setText(description);
			else {
				descriptionText.setText(getString(R.string.no_description));
			}
		}

		// artistsString is always empty here, so the artist heading, line and text are always
		// hidden.
		String artistsString = "";

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = (View) findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		boolean showArtists = artistsString.length() > 0;
		if (showArtists) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artistsString);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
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
		
		String uri = track.getUri();
		// Status and saved position come from the cache first. When the audio service is bound,
		// the block below overrides them with the live playback state.
		refreshStatus(uri);
		restoreProgress(uri);
		
		if (track.getDuration() > 0) {
			setTotalTime(TimeFormatter.formatSeconds(track.getDuration()));
			if (getSeekBar() != null) {
				// Item duration is in seconds and the seek bar works in milliseconds, e.g. 300 s
				// gives a max of 300000.
				seekBar.setMax(track.getDuration() * 1000);
			}
		}
		updateGotoCurrentItem();
		updateDownloadMenu();
		
		// Same state handling as AudioServiceReceiver's STATE_CHANGED branch, so a newly shown
		// track reflects what the service is already doing.
		if (audioService != null) {
			updatePlayButtons(audioService.isPlaying());
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				startTicker();
				setStatus(resolveStatus(getCurrentUrl(), CacheStatus.PLAYING));
			}
			else if (state == PlaybackState.Paused) {
				pauseTicker();
				setStatus(CacheStatus.PAUSED);
			}
			else if (state == PlaybackState.Stopped) {
				resetProgress();
				startTicker();
				setStatus(resolveStatus(getCurrentUrl(), CacheStatus.STOPPED));
			}
			else if (state == PlaybackState.Preparing) {
				startTicker();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (item.isRemote() && (audioCache == null || !audioCache.isStored(item.getUri()))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
		
		Analytics.trackEvent("Podcast (" + ActionBarHelper.getTitle(this, titleId)
				+ ")", "Show Track", title);
	}

	private ServiceConnection cacheConnection = new EpisodeCacheConnection2(this);

	/**
	 * Sends the intent with startService and binds on first use. Flag 1 is
	 * Context.BIND_AUTO_CREATE. While the player is already bound, only the seek bar is refreshed.
	 */
	void startAudioService(Intent intent)
	{
		startService(intent);
		if (!playerBound) {
			audioServiceStarting = true;
			bindService(intent, audioConnection, 1);
		}
		else {
			updateSeekBar();
		}
	}
	
	/**
	 * Adds an item only if the menu has none with that id, so repeated menu builds do not
	 * duplicate it; the id is the one onContextItemSelected switches on.
	 */
	private static void addMenuItem(ContextMenu menu, int index, int title) {
		if (menu.findItem(index) == null) {
			menu.add(0, index, 0, title);
		}
	}
	
	/**
	 * Starts the shown track. Local files, resources and live streams play at once. Other items play from
	 * the cache if stored, stream in STREAM mode, and are otherwise downloaded with autoplay.
	 * Nothing happens without a playlist or with an invalid trackIndex.
	 */
	void startPlayback(PlayMode playMode) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(trackIndex)) {
			return;
		}
		// The service is given this screen's playlist and reset before the play intent is sent, so
		// the intent's TRACK_INDEX indexes this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resetPlayer();
			audioService.setUserInitiated(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (item.isLocal() || item.isLiveStream()) {
			// just play it, no download
			Intent pi = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null,
				getApplicationContext(), AudioService.class);
			pi.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", trackIndex);
			pi.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
			// The seek bar position is both sent as SEEK_TO and stored in the cache for the item,
			// e.g. a bar at 90000 sends SEEK_TO 90000.
			int seekTo = getSeekProgress();
			pi.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", seekTo);
			if (audioCache != null) {
				audioCache.putInt(item.getUri(), seekTo);
			}
			setStatus(CacheStatus.PLAYING);
			startAudioService(pi);
		}
		else if (item.isUnplayable()) {
			// do nothing, this is unplayable
		}
		else if (item.isRemote()) {
			if (audioCache != null) {
				if (audioCache.isStored(item.getUri())) {
					Intent pi = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
					pi.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", trackIndex);
					pi.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					pi.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", seekTo);
					audioCache.putInt(item.getUri(), seekTo);
					// If the service is already streaming this track, the label stays STREAMING
					// even though the file is now stored.
					if (audioService != null &&
						isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
						setStatus(CacheStatus.STREAMING);								
					}
					else {
						setStatus(CacheStatus.PLAYING);
					}
					startAudioService(pi);
				}
				else if (playMode == PlayMode.STREAM) {
					Intent pi = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
					pi.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", trackIndex);
					pi.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					pi.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", seekTo);
					audioCache.putInt(item.getUri(), seekTo);
					// Mirror of the stored case: a service already playing this track from a local
					// source keeps the PLAYING label.
					if (audioService != null &&
						isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocal()) {
						setStatus(CacheStatus.PLAYING);								
					}
					else {
						setStatus(CacheStatus.STREAMING);
					}
					startAudioService(pi);
				}
				else if (canDownload(item.getUri())) {

					// This branch is reached when the file is neither stored nor to be streamed.
					// The position is saved and a download is requested with the third argument
					// true, matching AUTOPLAY true in the download-and-play item. The cache
					// receiver then starts playback when a DOWNLOADED or ALREADY_IN_CACHE
					// broadcast for this URI carries AUTOPLAY. A status that canDownload rejects
					// does nothing.
					String uri = item.getUri();
					if (uri != null && uri.length() > 0) {
						// play from download
						if (StorageUtils.isExternalStorageAvailable()) {
							audioCache.putInt(item.getUri(),
								getSeekProgress());
							if (!audioCache.downloadAudio(uri, false, true)) {
								Toast.makeText(
									this,
									R.string.error_unable_to_start_download,
									Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast
								.makeText(
									this,
									R.string.error_external_storage_not_available,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else {
				Toast.makeText(this,
					R.string.error_unable_to_access_cache,
					Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Shows exactly one of play or pause. The buttons container's click handler becomes the pause
	 * listener while pause is shown, and the play listener otherwise.
	 */
	void updatePlayButtons(boolean showPause) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(showPause?pauseClickListener:playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * A download may start only with a bound cache and a status other than QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING. For example, CANCELLED or ERROR allows a retry, while no cache gives
	 * false.
	 */
	private boolean canDownload(String uri) {
		boolean isValid = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			isValid = status != CacheStatus.QUEUED &&
				status != CacheStatus.DOWNLOADING &&
				status != CacheStatus.DOWNLOADED &&
				status != CacheStatus.PLAYING;
		}
		return isValid;
	}
	
	/**
	 * True when the bound audio service holds this screen's playlist, whatever track it is on.
	 */
	private boolean isServingPlaylist() {
		return (audioService != null && playlist != null &&	playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private boolean isQueuedOrDownloading(String uri) {
		boolean isGood = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			isGood = status == CacheStatus.QUEUED ||
				status == CacheStatus.DOWNLOADING;
		}
		return isGood;
	}
	
	/**
	 * Stricter than isServingPlaylist, because the service must also be on the shown track index.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.getTrackIndex() == trackIndex;
	}
	
	/**
	 * Null or empty never matches, so the "" that getCurrentUrl returns for an invalid index
	 * matches nothing.
	 */
	final boolean isCurrentTrack(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUrl());
	}
	
	/**
	 * Uses the same condition as isCurrentTrackActive. PAUSED is written to the cache before the
	 * PAUSE intent is sent to the service.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.getTrackIndex() == trackIndex) {
			// pause
			if (audioCache != null) {
				audioCache.putStatus(getCurrentUrl(), CacheStatus.PAUSED);
			}
			startService(new Intent("com.mivorio.dev628627.app632119.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class));
		}
	}

	final void setStatusText(String text)
	{
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}
	
	/**
	 * Seek bar position in milliseconds, or 0 when the layout has no seek bar.
	 */
	private int getSeekProgress() {
		int seekTo = 0;
		if (getSeekBar() != null) {
			seekTo = seekBar.getProgress();
		}
		return seekTo;
	}
	
	/**
	 * Without a bound cache nothing happens, and the status text keeps what it showed.
	 */
	final void refreshStatus(String uri)
	{
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			setStatus(status);
		}
	}
	
	/**
	 * Returns "" rather than null when there is no playlist or trackIndex is invalid, so callers
	 * can compare or pass the result without null checks.
	 */
	final String getCurrentUrl()
	{
		return (playlist != null && playlist.isValidIndex(trackIndex))?playlist.getItem(trackIndex).getUri():"";
	}
	
	/**
	 * The cached int for the URI is treated as milliseconds, as formatMillis shows. A value of 0
	 * or below leaves the seek bar and time text untouched.
	 */
	final void restoreProgress(String uri) {
		if (audioCache != null) {
			int percent = audioCache.getInt(uri);
			if (percent > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(percent);
					setCurrentTime(TimeFormatter.formatMillis(percent));
				}
			}
		}
	}

	/**
	 * Go-to-current is shown only when the service holds this playlist and the playlist's current
	 * index differs from the shown track. The menu is invalidated only when visibility actually
	 * changes.
	 */
	final void updateGotoCurrentItem() {
		if (gotoCurrentItem != null) {
			boolean currentVisible = gotoCurrentItem.isVisible();
			boolean activePlaybackVisible = audioService != null && trackIndex != -1 &&
				isServingPlaylist() &&
				(playlist != null && playlist.getCurrentIndex() != trackIndex);
			if (currentVisible != activePlaybackVisible) {
				gotoCurrentItem.setVisible(activePlaybackVisible);
				invalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTime(String timeString) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeString);
		}
	}
	
	/**
	 * Recomputes download, cancel and delete visibility for the current URL and calls
	 * invalidateOptionsMenu once, only if some item changed. Without a cache or playlist, all
	 * three are hidden. Cancel here requires DOWNLOADING, while onPrepareOptionsMenu also accepts
	 * QUEUED.
	 */
	final void updateDownloadMenu() {
		boolean invalidated = false;
		if (audioCache != null && playlist != null) {
			String uri = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isFileDownloadable = item != null && item.isRemote() &&
				!audioCache.isStored(uri);

			if (downloadItem != null) {
				boolean downloadVisible = downloadItem.isVisible();
				boolean isDownloadPossible = isFileDownloadable &&
					canDownload(uri);
				
				if (downloadVisible != isDownloadPossible) {
					downloadItem.setVisible(isDownloadPossible);
					invalidated = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean cancelDownloadVisible = cancelDownloadItem.isVisible();
				boolean isCancelDownloadPossible = isFileDownloadable &&
					audioCache != null &&
					audioCache.getStatus(uri) == CacheStatus.DOWNLOADING;

				if (cancelDownloadVisible != isCancelDownloadPossible) {
					cancelDownloadItem.setVisible(isCancelDownloadPossible);
					invalidated = true;
				}
			}
			if (deleteItem != null) {
				boolean deleteVisible = deleteItem.isVisible();
				boolean isDeletePossible = isFileDownloadable &&
					audioCache.isStored(getCurrentUrl());
				
				if (deleteVisible != isDeletePossible) {
					deleteItem.setVisible(isDeletePossible);
					invalidated = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidated = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidated = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidated = true;
			}
		}
		if (invalidated) {
			invalidateOptionsMenu();
		}
	}

	final void setCurrentTime(String timeString) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeString);
		}
	}
	
	/**
	 * Zeroes the seek bar and time text; it runs on stop and when a state change concerns another
	 * track.
	 */
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Looks the seek bar up again on every call instead of using the stored field. With a prepared
	 * service on the shown track, max, position and total time come from the service. Otherwise
	 * the cached position of the shown track is used, and 0 shows 0:00. Nothing past the lookup
	 * runs while audioService is null.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				boolean playbackTrackIsActive = playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.getTrackIndex() == trackIndex;
				if (audioService.isPrepared() && playbackTrackIsActive) {
					seekBar.setMax(audioService.getDuration());
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration > 0) {
						setTotalTime(TimeFormatter.formatMillis(duration));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Runs progressUpdater once, 1000 ms later, on the seek bar's queue.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// pull from cache
					AudioItem currentTrack = null;
					if (playlist != null) {
						currentTrack = playlist.getItem(trackIndex);
					}
					if (audioCache != null && currentTrack != null) {
						int time = audioCache.getInt(currentTrack.getUri());
						if (time > 0) {
							seekBar.setProgress(time);
							setCurrentTime(TimeFormatter.formatMillis(time));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");							
						}
					}
					else {
						seekBar.setProgress(0);						
					}
				}
				// A new listener is attached on each call. It and the button update are reached
				// only while the service is bound.
				seekBar.setOnSeekBarChangeListener(new EpisodeSeekListener(this));
				updatePlayButtons(audioService.isPlaying() && playbackTrackIsActive);
			}
		}
	}

	/**
	 * Posted one second ahead from updateSeekBar while the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdater2(this);

	/**
	 * Stops the time blinker on pause and in onDestroy.
	 */
	final void pauseTicker()
	{
		if (timeBlinker != null) {
			timeBlinker.stop();
		}
	}

	private RepeatingTimer timeBlinker;

	{
		// Built in an instance initializer, so the timeBlinker exists before onCreate runs.
		timeBlinker = new RepeatingTimer(new VisibilityBlinker(this));
	}

	/**
	 * Does nothing until setCurrentTime has found currentTimeText, since that view is the one made
	 * visible here.
	 */
	final void startTicker()
	{
		if (timeBlinker != null && currentTimeText != null) {
			timeBlinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finishes the activity after the helper's back handling instead of calling super.
	 */
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean processed = false;
		// Ids 11 to 19 are the ones onCreateContextMenu adds; any other id falls through to super.
		switch (item.getItemId()) {
		case 11:
			if (audioCache != null) {
				// Download and play. Without a bound cache, the same request goes to the cache
				// service as a DOWNLOAD intent with AUTOPLAY true.
				audioCache.downloadAudio(getCurrentUrl(), false, true);
			}
			else {
				Intent pi = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
				pi.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUrl());
				pi.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", true);
				startService(pi);
			}
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23705");
			processed = true;
			break;
		case 12:
			if (audioCache != null) {
				// Download only; the fallback intent carries AUTOPLAY false.
				audioCache.downloadAudio(getCurrentUrl(), false, false);
			}
			else {
				Intent pi = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
				pi.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUrl());
				pi.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
				startService(pi);
			}
			processed = true;
			break;
		case 13:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUrl());
			}
			processed = true;
			break;
		case 14:
			// Stream regardless of the preferred mode; id 15 below uses the preference.
			startPlayback(PlayMode.STREAM);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23705");
			processed = true;
			break;
		case 15:
			startPlayback(playbackMode);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23705");
			processed = true;
			break;
		case 16:
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			processed = true;
			break;
		case 17:
			if (isServingPlaylist()) {
				startService(new Intent("com.mivorio.dev628627.app632119.audio.action.STOP", null,
					getApplicationContext(), AudioService.class));
			}
			processed = true;
			break;
		// Rewind resets the service and the cached position of the playlist's current item, which
		// need not be the shown track. The seek bar moves only when the shown track is the active
		// one.
		case 18:
			if (isServingPlaylist()) {
				audioService.seekTo(0);
				if (audioCache != null) {
					if (playlist != null) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							audioCache.putInt(current.getUri(), 0);
						}
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			processed = true;
			break;
		case 19:
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentUrl());
			}
			else {
				Intent pi = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE", null,
					getApplicationContext(), AudioCacheService.class);
				pi.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUrl());
				startService(pi);
			}
			processed = true;
			break;
		}
		if (!processed) {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast23705);

		Analytics.init(this);

		// Local lookup, so the statusText field stays null until setStatus or setStatusText finds
		// it.
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			// If parseColorString throws IllegalArgumentException, the layout's color is kept.
			try {
				statusText.setTextColor(ColorUtils.parseColorString("#bebebe"));
			} catch (IllegalArgumentException e) {
				// keep the default color
			}
		}

		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		buttonsView = (View) findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// titleId starts at -1, so the index is looked up once per instance; a negative result
		// makes the title fall back to app_name.
		if (titleId == -1) {
			this.titleId = ActionBarHelper.getActivityIndex(this, "com.mivorio.dev628627.app632119.Podcast23705");
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, actionBarIcons.getIcon(this, "list"));
	
			if (titleId >= 0) {
				String actionBarTitle = ActionBarHelper.getTitle(this, titleId);
				ActionBarHelper.setActionBarTitle(actionBar, actionBarTitle);
			}
			else {
				ActionBarHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
				R.drawable.podcast23705_background_image);
		}
		View frostingView = (View) findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7F333333);
		}

		// The restored index is kept so that onStart shows that track instead of the intent's
		// TRACK_INDEX.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1) {
			Intent intent = (Intent) getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				Playlist newPlaylist = Podcast23705_PlaylistManager.getPlaylist();
				playlist = newPlaylist;
				showTrack(newTrackIndex);	
			}
		}
		LifecycleHelper.onCreate(this);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
		ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			// Remote tracks not yet stored get download, cancel, stream, pause and stop options.
			// Other tracks get play, pause and stop. Rewind and delete follow for both kinds when
			// they apply.
			if (audioCache != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				boolean isFileDownloadable = item != null && item.isRemote() &&
					!audioCache.isStored(getCurrentUrl());

				if (isFileDownloadable) {
					if (cacheEnabled && canDownload(getCurrentUrl())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
			
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					if (isQueuedOrDownloading(getCurrentUrl())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
	
					String uri = getCurrentUrl();
					
					// Streaming is offered only when the status is none of STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING or PAUSED, so QUEUED still allows it.
					boolean isStreamable = false;
					if (audioCache != null) {
						CacheStatus status = audioCache.getStatus(uri);
						isStreamable = status != CacheStatus.STREAMING &&
							status != CacheStatus.DOWNLOADING &&
							status != CacheStatus.DOWNLOADED &&
							status != CacheStatus.PLAYING &&
							status != CacheStatus.PAUSED;
					}
					if (isStreamable) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					
					if (isCurrentTrackActive() &&
						(audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						
						if (isCurrentTrackActive() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}

						if (isCurrentTrackActive() &&
							(audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
					else {
						// audioService is null here, so isCurrentTrackActive is false and the
						// short-circuit adds Play without touching the service.
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}						
					}
				}

				// Uses the stored seekBar field, which onStop nulls until a later lookup fills it
				// again.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);					
				}

				if (audioCache.isStored(getCurrentUrl())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);					
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Dialog id 0 is the about dialog; onPrepareDialog refreshes its analytics notice each
		// time it is shown.
		case 0:
			dialog = AboutDialogHelper.createAboutDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// References to the four items are kept, so updateGotoCurrentItem and updateDownloadMenu
		// can toggle them later without rebuilding the menu.
		gotoCurrentItem = (MenuItem) menu.findItem(R.id.goto_current_track);
		downloadItem = (MenuItem) menu.findItem(R.id.download);
		cancelDownloadItem = (MenuItem) menu.findItem(R.id.cancel_download);
		deleteItem = (MenuItem) menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider mShareActionProvider =
					(ShareActionProvider) item.getActionProvider();
				if (mShareActionProvider != null) {
					mShareActionProvider.setHistoryFileName("share_history.xml");
	
					String text = "";
					String title = getTitle().toString();
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null) {
							String currentTitle = currentItem.getTitle();
							String currentArtist = currentItem.getArtist();
							String currentAlbum = currentItem.getAlbum();
							String currentDate = currentItem.getDate();
							
							boolean hasArtist = currentArtist != null && currentArtist.length() > 0;
							boolean hasAlbum = currentAlbum != null && currentAlbum.length() > 0;
							boolean hasDate = currentDate != null && currentDate.length() > 0;
							// The share text is the title, then artist, album and date in
							// parentheses where present, then the URI; e.g. artist A and album B
							// give "T (A, B) uri".
							if (hasArtist || hasAlbum || hasDate) {
								currentTitle += " (";
								if (hasArtist) {
									currentTitle += currentArtist;
									if (hasAlbum) {
										currentTitle += ", " + currentAlbum;
									}
									if (hasDate) {
										Date date = DateParser.parse(currentDate);
										if (date != null) {
											currentTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
								else if (hasAlbum) {
									currentTitle += currentAlbum;
									if (hasDate) {
										Date date = DateParser.parse(currentDate);
										if (date != null) {
											currentTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
								else if (hasDate) {
									Date date = DateParser.parse(currentDate);
									if (date != null) {
										// With only a date, no leading comma is added inside the
										// parentheses.
										currentTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
								currentTitle += ")";
							}
							currentTitle += " ";
							currentTitle += currentItem.getUri();
							text = currentTitle;
						}
					}
					else {
						text = title;
					}
					
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
					mShareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			// When sharing is off, the share item is taken out of the inflated menu.
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addMenuItems(menuInflater, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		// Stops the blinker and drops the background drawables, so the view no longer holds the
		// loaded image after destruction.
		pauseTicker();
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent replaces the playlist only when the manager returns one, and changes track
		// only when it carries a TRACK_INDEX other than -1.
		if (intent != null) {
			setIntent(intent);
			Playlist episodePlaylist = Podcast23705_PlaylistManager.getPlaylist();
			if (episodePlaylist != null) {
				playlist = episodePlaylist;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	final void setStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the status line; every other status shows the text its
			// getLabel returns.
			if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
				statusText.setText(status.getLabel(this));
			}
			else {
				statusText.setText("");
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		Intent intent;
		// These options repeat the context menu's actions. Unknown ids go to ActionBarHelper
		// first, then to super.
		switch (item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			processed = true;
			break;
		case R.id.download:
			if (audioCache != null) {
				audioCache.downloadAudio(getCurrentUrl(), false, false);
			}
			else {
				intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI",
					getCurrentUrl());
				intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
				startService(intent);
			}
			processed = true;
			break;
		case R.id.cancel_download:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUrl());
			}
			processed = true;
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				int newTrackIndex = playlist.getCurrentIndex();
				// A current index of -1 means nothing is current, and only a toast is shown.
				if (newTrackIndex != -1) {
					showTrack(newTrackIndex);
				}
				else {
					Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();				
			}
			processed = true;
			break;
		case R.id.stop:
			if (isServingPlaylist()) {
				startService(new Intent("com.mivorio.dev628627.app632119.audio.action.STOP", null,
					getApplicationContext(), AudioService.class));
			}
			processed = true;
			break;
		case R.id.rewind:
			if (isServingPlaylist()) {
				audioService.seekTo(0);
				if (audioCache != null) {
					if (playlist != null) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							audioCache.putInt(current.getUri(), 0);
						}
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			processed = true;
			break;
		case R.id.delete:
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentUrl());
			}
			else {
				intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE", null,
					getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI",
					getCurrentUrl());
				startService(intent);
			}
			processed = true;
			break;
		default:
			processed =
				ActionBarHelper.handleMenuItem(this, item) ||
					super.onOptionsItemSelected(item);
			break;
		}
		return processed;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 0:
			AboutDialogHelper.refreshAnalyticsNotice(dialog);
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean serving = playlist.isSamePlaylist(audioService.getPlaylist());
				// A current index of -1 counts as nothing playing, so go-to-current stays hidden.
				boolean paused = playlist.getCurrentIndex() == -1;
				boolean wrongTrack = trackIndex != playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(serving && !paused && wrongTrack);
			}
			else {
				gotoCurrentItem.setVisible(false);
			}
		}
		// Unlike updateDownloadMenu, this sets visibility every time and lets cancel show for
		// QUEUED as well as DOWNLOADING.
		if (cacheEnabled && audioCache != null && playlist != null) {
			String uri = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isFileDownloadable = item != null && item.isRemote() &&
				!audioCache.isStored(uri);

			// These logic blocks could be refactored and merged with updateDownloadMenu
			if (downloadItem != null) {
				downloadItem.setVisible(isFileDownloadable &&
					canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isFileDownloadable &&
					isQueuedOrDownloading(uri));
			}
			if (this.deleteItem != null) {
				this.deleteItem.setVisible(isFileDownloadable &&
					audioCache.isStored(getCurrentUrl()));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore the shown track after recreation.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);

		if (playlist == null)
		{
			// The playlist is taken from the manager only while unset, so a playlist set by
			// onNewIntent is kept.
			playlist = Podcast23705_PlaylistManager.getPlaylist();
			
			Playlist newPlaylist = Podcast23705_PlaylistManager.getPlaylist();
			playlist = newPlaylist;
		}

		if (playlist != null) {
			// A kept trackIndex, from saved state or an earlier start, wins over the intent's
			// TRACK_INDEX.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent intent = (Intent) getIntent();
				if (intent != null) {
					int newTrackIndex =
						intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}

		playbackMode =
			PodcastPreferences.getPlayMode(this);

		// The player is bound once per start. onStop clears both flags, so each onStart after
		// onStop binds again.
		if (!playerBound && !audioServiceStarting) {
			audioServiceStarting = true;
			Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.START", null,
				getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
			// bindService creates the service if needed. It does not deliver the START action to
			// onStartCommand; the action only forms part of the binding intent.
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent =
				new Intent("com.mivorio.dev628627.app632119.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while absent, and onStop unregisters and
		// nulls it, so every start registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter =
					new IntentFilter("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED");
			audioServiceFilter
				.addAction("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter
				.addAction("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED");
			audioServiceFilter
					.addAction("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED");
			audioServiceFilter
					.addAction("com.mivorio.dev628627.app632119.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =
					new Podcast23705_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter(
				"com.mivorio.dev628627.app632119.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter
				.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast23705_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, downloaderFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter cacheFilter =
					new IntentFilter(
							"com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED");
			cacheFilter
					.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter
					.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter
					.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED");
			cacheFilter
					.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED");
			cacheFilter
					.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver =
					new Podcast23705_Episode$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		// With audioService null, as onStop leaves it, this call only looks the seek bar up again.
		updateSeekBar();
		Analytics.startSession(this, "Podcast Episode");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The cache is saved to Podcast23705_cache.dat before unbinding: directly while bound,
		// otherwise through a SAVE_CACHE intent to the service.
		if (audioCache != null) {
			audioCache.startSaving("Podcast23705_cache.dat");
		}
		else {
			Intent intent =
				new Intent("com.mivorio.dev628627.app632119.AudioCache.action.SAVE_CACHE",
					null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev628627.app632119.extra.FILENAME",
					"Podcast23705_cache.dat");			
			startService(intent);
		}
		// Unbinds even when a bind is still pending. The flags and references are reset so onStart
		// binds anew.
		if (playerBound || audioServiceStarting) {
			unbindService(audioConnection);
			playerBound = false;
			audioServiceStarting = false;
			audioService = null;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCache = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Stored views are dropped, so the lazy getters look them up again after a restart.
		statusText = null;
		seekBar = null;
		LifecycleHelper.onStop(this);
		Analytics.endSession(this);
	}
}
