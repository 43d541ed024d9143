/*
 * Shows one episode of the Podcast23700 playlist and lets the user play, pause, stream, download,
 * cancel or delete it. onStart fetches the playlist, loads the shown track, binds AudioService and
 * AudioCacheService and registers three broadcast receivers; onStop saves the cache file and
 * undoes all of that, so code using audioService or audioCache must cope with null. currentTrack
 * indexes playlist, and getCurrentUrl derives the URL that receivers, menus and cache all key on.
 * playTrack picks between direct, cached, streamed and download-then-play, after which the
 * receivers update the status line, seek bar and menus.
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

public class Podcast23700_Episode extends SherlockActivity {

	// Whether the download related actions are offered in the menus
	private static boolean showDownloadActions = true;

	/**
	 * Position of this screen in ActionBarHelper's list, -1 until onCreate looks it up; used for
	 * the action bar title and the analytics label.
	 */
	int iconIndex = -1;
	/**
	 * Index into playlist of the shown episode, or -1 when there is none. It is saved under
	 * "Track", and the receivers compare it against the service's track.
	 */
	int currentTrack = -1;
	/**
	 * Reloaded from PodcastPreferences on every onStart. The play button passes it to playTrack,
	 * where STREAM plays a remote, unstored item directly and any other mode downloads it first.
	 */
	PlayMode playMode = PlayMode.STREAM;

	/**
	 * Package-visible so ProgressTimerCallback can blink it; filled lazily by setCurrentTime.
	 */
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	// Menu items
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * On service connect this may be swapped for the service's own instance when both are the same
	 * playlist, so the screen and the service then share one object.
	 */
	Playlist playlist;
	/**
	 * Set between bindService and onServiceConnected so that onStart and startPlayback do not bind
	 * twice; onStop unbinds when either flag is set.
	 */
	private boolean serviceBindRequested;
	boolean serviceBound;
	AudioService audioService;
	private Podcast23700_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast23700_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	
	boolean cacheServiceBound;
	private boolean cacheBindRequested;
	/**
	 * Bound cache service: null until AudioCacheConnection3 connects and again after onStop. Every
	 * cache-backed status, position and menu decision checks it first.
	 */
	AudioCacheService audioCache;
	private Podcast23700_Episode$AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Looked up lazily; onStop clears it so the next start fetches the view again.
	 */
	SeekBar seekBar;
	/**
	 * Looked up lazily by the downloader and cache receivers.
	 */
	ProgressBar downloadProgress;
	/**
	 * Visibility to apply on the next blink tick; ProgressTimerCallback flips it each time.
	 */
	boolean timeVisible;
	/**
	 * False here, so onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;

	// Used to post delayed UI updates
	final Handler uiHandler = new Handler();

	private PlayClickListener4 playClickListener = new PlayClickListener4(this);
	private PauseClickListener3 pauseClickListener = new PauseClickListener3(this);

	private ServiceConnection audioServiceConnection = new AudioServiceConnection2(this);
	private ServiceConnection cacheServiceConnection = new AudioCacheConnection3(this);

	private static ActionBarIcons sIconHelper = new ActionBarIcons();

	/**
	 * Runs ProgressTimerCallback repeatedly while a track is paused, making the current time
	 * blink.
	 */
	private RepeatingTimer timeBlinker = new RepeatingTimer(new ProgressTimerCallback(this));

	/**
	 * Posted on the seek bar one second after each updateSeekBar call while playing. Because it
	 * calls updateSeekBar again, the position refreshes every second until playback stops.
	 */
	Runnable progressUpdater = new PositionUpdater(this);
	/**
	 * Retrieves the SeekBar, potentially initializing the field
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Returns the cache status of the given URL, or the given status if the cache has none.
	 */
	final CacheStatus resolveStatus(String url, CacheStatus current) {
		// With no cache bound the lookup counts as NONE. For example, a track the cache holds as
		// DOWNLOADED shows DOWNLOADED even when PLAYING is passed, while NONE falls back to the
		// passed status.
		CacheStatus result = (audioCache != null ? audioCache.getStatus(url) : CacheStatus.NONE);
		return (result != CacheStatus.NONE ? result : current);
	}

	/**
	 * Sets the current track, updating all of the display fields to match with the current audio metadata.
	 */
	void loadTrack(int track) {
		// Returns before touching currentTrack when there is no playlist or no item at that index,
		// so the previous track stays current.
		if (playlist == null) {
			return;
		}

		AudioItem currentAudio = playlist.getItem(track);
		if (currentAudio == null) {
			return;
		}

		currentTrack = track;

		String title = currentAudio.getTitle();
		String description = currentAudio.getDescription();
		String artist = "";
		String dateString = "";
		Date date;

		// A parseable date is shown relative to now with one-minute resolution; an unparseable
		// date string is shown exactly as given.
		if (currentAudio.getDate() != null && currentAudio.getDate().length() > 0) {
			date = DateParser.parse(currentAudio.getDate());
			Date now = new Date();
			if (date != null) {
				dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60 * 1000,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateString = currentAudio.getDate();
			}
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (currentTrack != -1 && playlist != null) {
			// Tracks are numbered from 1 for display: index 0 in a 12-item playlist reads as 1 of
			// 12.
			String xOfY = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(xOfY);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateString == null || dateString.length() <= 0) {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		} else {
			if (dateText != null) {
				dateText.setText(dateString);
				dateText.setVisibility(View.VISIBLE);
			}
		}

		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			if (description != null) {
				descriptionText.setText(description);
			} else {
				descriptionText.setText(getString(R.string.no_description));
			}
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);

		TextView artistText = (TextView) findViewById(R.id.artist_text);

		// artist is not filled from the item in this method, so the artist heading, line and text
		// end up hidden.
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}

			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}

			if (artistText != null) {
				artistText.setText(artist);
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

		// Status and saved position both need the cache. Until it is bound these calls do nothing,
		// and AudioCacheConnection3 repeats both on connect.
		updateStatus(currentAudio.getUri());

		restoreProgress(currentAudio.getUri());

		// Durations are in seconds while the seek bar works in milliseconds, so 95 s gives a
		// maximum of 95000.
		if (currentAudio.getDuration() > 0) {
			setTotalTime(TimeFormatter.formatSeconds(currentAudio.getDuration()));

			if (getSeekBar() != null) {
				seekBar.setMax(currentAudio.getDuration() * 1000);
			}
		}

		updateGotoItem();

		updateMenuItems();

		// Applies the same per-state display as AudioServiceReceiver, so a newly shown track
		// reflects the service's state without waiting for a broadcast.
		if (audioService != null) {
			updatePlayButtons(audioService.isPlaying());

			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				stopProgressTimer();
				setStatusText(resolveStatus(getCurrentUrl(), CacheStatus.PLAYING));
			} else if (state == PlaybackState.Paused) {
				startProgressTimer();
				setStatusText(CacheStatus.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetProgress();
				stopProgressTimer();
				setStatusText(resolveStatus(getCurrentUrl(), CacheStatus.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				stopProgressTimer();
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrack);
					if (item != null && item.isRemote()) {
						boolean isStored = (audioCache != null && audioCache.isStored(item.getUri()));
						if (!isStored) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}

		Analytics.trackEvent("Podcast (" + ActionBarHelper.getTitle(this, iconIndex) + ")", "Show Track", title);
	}

	/**
	 * Starts a playback service to handle the provided intent. This could involve starting the service or merely
	 * connecting to an existing instance. Start this service and bind to it.
	 */
	void startPlayback(Intent intent) {

		// Start the service. This will start the service if necessary.
		startService(intent);

		// Binding is requested only once, and onServiceConnected then calls updateSeekBar; when
		// already bound, the seek bar is refreshed directly.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}

	}

	private static void addMenuItem(ContextMenu menu, int itemId, int resourceId) {
		// Adds an id only when it is absent, so the menu holds at most one entry per action.
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, resourceId);
		}
	}

	void setStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// Stopped and ready tracks show an empty status line rather than a label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Does the actual work of initiating playback of the current item
	 */
	private void playTrack(PlayMode mode) {
		// Nothing happens without a playlist or a valid shown track.
		if (playlist == null || !playlist.isValidIndex(currentTrack)) {

			return;
		}

		// The service gets this screen's playlist and a reset player before any branch below,
		// including the branches that end without starting playback.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resetPlayer();
			audioService.setUserInitiated(true);
		}

		AudioItem item = playlist.getItem(currentTrack);
		if (item == null) {

			return;
		}

		// Local files and live streams go straight to the service, whatever the cache holds.
		if (item.isLocal() || item.isLiveStream()) {
			// Send the play request straight to the playback service
			Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", currentTrack);
			intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);

			// The seek bar position is sent as SEEK_TO and saved in the cache, so playback starts
			// where the bar shows.
			int seekTo = getSeekProgress();
			intent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", seekTo);

			// Save the playback progress in order to resume later
			if (audioCache != null) {
				audioCache.putInt(item.getUri(), seekTo);
			}

			setStatusText(CacheStatus.PLAYING);

			startPlayback(intent);
		} else if (audioCache != null && audioCache.getStatus(item.getUri()) == CacheStatus.DOWNLOADING) {
			// Nothing to play yet
		} else if (item.isRemote()) {
			// Remote items need the cache to choose between playing a stored copy, streaming and
			// downloading; without it a toast reports that the cache is unavailable. A remote item
			// whose cache status is DOWNLOADING was already caught by the branch above and starts
			// nothing.
			if (audioCache != null) {
				boolean isStored = audioCache.isStored(item.getUri());
				if (isStored) {
					Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);

					intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);

					int seekTo = getSeekProgress();
					intent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", seekTo);

					// Save the playback progress in order to resume later
					audioCache.putInt(item.getUri(), seekTo);

					// The STREAMING label is kept only when the service is already streaming this
					// same file; otherwise the stored copy is labelled PLAYING.
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri())
							&& audioService.isStreaming()) {
						setStatusText(CacheStatus.STREAMING);
					} else {
						setStatusText(CacheStatus.PLAYING);
					}

					startPlayback(intent);
				} else {
					// Not stored: STREAM mode plays from the network, and the label reads PLAYING
					// only when the service is already playing this file locally.
					if (mode == PlayMode.STREAM) {
						Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", currentTrack);
						intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);

						int seekTo = getSeekProgress();

						// Save the playback progress in order to resume later
						intent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", seekTo);
						audioCache.putInt(item.getUri(), seekTo);

						if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri())
								&& audioService.isPlayingLocal()) {
							setStatusText(CacheStatus.PLAYING);
						} else {
							setStatusText(CacheStatus.STREAMING);
						}

						startPlayback(intent);
					} else if (isDownloadable(item.getUri())) {
						// Download and play mode
						String uri = item.getUri();

						// Download-then-play mode, reached only when isDownloadable allows it. It
						// needs external storage, and the third argument true plays the same role
						// as AUTOPLAY true in the download-and-play fallback of
						// onContextItemSelected.
						if (uri != null && uri.length() > 0) {
							if (StorageUtils.isExternalStorageAvailable()) {
								// Save the playback progress in order to resume later
								audioCache.putInt(item.getUri(), getSeekProgress());

								// A false result means the download could not be started, which a
								// toast reports.
								if(!audioCache.downloadAudio(uri, false, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG)
									   .show();
								}
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG)
								   .show();
							}
						}
					}
				}
			} else {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	void updatePlayButtons(boolean isPlaying) {
		// Look up the buttons if they have not been fetched yet
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		// Toggle the click action on the container
		if (buttonsView != null) {
			// The whole button container acts as pause while playing and as play otherwise.
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isDownloadable(String url) {
		// False with no cache. Otherwise it is true unless the URL is queued, downloading,
		// downloaded or playing, so a PAUSED or NONE status still allows a download.
		boolean result = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(url);
			result = !(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING
					|| status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING);
		}
		return result;
	}

	private boolean isCurrentTrackPlaying() {
		// True whenever the service holds the same playlist, whatever its track or state;
		// isCurrentPlaying adds the track index check.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Determines if the given URL is the currently queued or downloading
	 */
	private boolean isQueuedOrDownloading(String url) {
		boolean result = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(url);
			// False with no cache bound.
			result = (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
		}

		return result;
	}

	private boolean isCurrentPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.getTrackIndex() == currentTrack);
	}

	final boolean isCurrentFile(String uri) {
		// An empty current URL never matches, because empty URIs are rejected first.
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()));
	}

	final void pausePlayback() {
		// Acts only when the service is on this playlist and this track; the PAUSED status is
		// stored before the pause request goes out.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.getTrackIndex() == currentTrack) {
			// Mark the item as paused in the cache right away
			if (audioCache != null) {
				audioCache.putStatus(getCurrentUrl(), CacheStatus.PAUSED);
			}

			Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);

			// Start the service. This will start the service if necessary.
			startService(intent);
		}
	}

	final void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Returns the current progress of the seek bar
	 */
	private int getSeekProgress() {
		// 0 when the layout has no seek bar.
		return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}

	final void updateStatus(String url) {
		// Without a cache the status line keeps its text.
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(url);
			setStatusText(status);
		}

	}

	final String getCurrentUrl() {
		// Empty string when there is no playlist or the index is invalid; isCurrentFile never
		// matches that value.
		return (playlist != null && playlist.isValidIndex(currentTrack) ? playlist.getItem(currentTrack).getUri() : "");
	}

	final void restoreProgress(String url) {
		if (audioCache != null) {
			int progress = audioCache.getInt(url);
			// A stored position of 0 or less leaves the seek bar as it is.
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	final void updateGotoItem() {

		if (gotoCurrentTrackItem != null) {
			boolean isVisible = gotoCurrentTrackItem.isVisible();
			// Visible when the service plays this playlist and the playlist's current index
			// differs from the shown track, for example with the service on track 5 and the screen
			// on track 3. The menu is rebuilt only when the visibility changes.
			boolean shouldBeVisible = (audioService != null && currentTrack != -1 && isCurrentTrackPlaying() && (playlist == null
					|| (playlist != null && playlist.getCurrentIndex() != currentTrack)));

			if (isVisible != shouldBeVisible) {
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	final void updateMenuItems() {

		// Keeps the download, cancel and delete options in line with the cache status,
		// invalidating the menu only when a visibility actually changed. Unlike
		// onPrepareOptionsMenu, cancel shows only for DOWNLOADING, not QUEUED, and
		// showDownloadActions is not consulted.
		boolean modified = false;

		if (audioCache != null && playlist != null) {

			String url = getCurrentUrl();

			AudioItem item = playlist.getItem(currentTrack);
			// Only remote items not yet stored count as downloadable; with no cache or playlist
			// all three items are hidden.
			boolean downloadable = (item != null && item.isRemote() && !audioCache.isStored(url));

			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = (downloadable && isDownloadable(url));
				if (isVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					modified = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = (downloadable && (audioCache != null && audioCache.getStatus(url) == CacheStatus.DOWNLOADING));
				if (isVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					modified = true;
				}
			}

			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean shouldBeVisible = (downloadable && audioCache.isStored(getCurrentUrl()));
				if (isVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					modified = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					modified = true;
				}
			}

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					modified = true;
				}
			}

			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					modified = true;
				}
			}
		}

		if (modified) {
			invalidateOptionsMenu();
		}
	}

	final void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	final void resetProgress() {
		// Used when playback stops or the service is on another track, leaving the bar at 0 and
		// the time at "0:00".
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	final void updateSeekBar() {
		// Unlike getSeekBar, the view is always looked up again here, and nothing happens until
		// the service is bound.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null || audioService == null) {
			return;
		}

		// isCurrent means the service holds this playlist and is on the shown track.
		boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.getTrackIndex() == currentTrack);

		// When the service is prepared and current, the bar reflects the live duration and
		// position in milliseconds; otherwise it shows the position saved in the cache, or 0.
		if (audioService.isPrepared() && isCurrent) {
			int max = audioService.getDuration();
			seekBar.setMax(max);

			int pos = audioService.getPosition();
			if (pos > 0) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatMillis(pos));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int total = audioService.getDuration();
			if (total > 0) {
				setTotalTime(TimeFormatter.formatMillis(total));
			} else {
				setTotalTime("0:00");
			}

			if (audioService.isPlaying()) {
				// Reposting progressUpdater keeps this running every second; once playback stops,
				// no further update is scheduled.
				seekBar.postDelayed(progressUpdater, 1000);
			}

		} else {
			AudioItem current = (playlist != null ? playlist.getItem(currentTrack) : null);
			if (audioCache != null && current != null) {
				int pos = audioCache.getInt(current.getUri());
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatMillis(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}

		// A fresh listener is attached on each call.
		seekBar.setOnSeekBarChangeListener(new SeekChangeListener3(this));

		// The pause button shows only while the service is playing the shown track.
		updatePlayButtons(audioService.isPlaying() && isCurrent);
	}

	final void startProgressTimer() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * Stops the timer and makes the current time text visible again.
	 */
	final void stopProgressTimer() {
		// Does nothing until currentTimeText has been looked up, because the text must be made
		// visible again after a blink.
		if (timeBlinker != null && currentTimeText != null) {
			timeBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		boolean result = true;

		// Ids 11 to 19 are the ones onCreateContextMenu adds through addMenuItem.
		switch (item.getItemId()) {
		case 14: // stream
			playTrack(PlayMode.STREAM);

			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23700");
			break;
		case 15: // play
			playTrack(playMode);

			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23700");
			break;
		case 16: // pause
			if (isCurrentPlaying()) {
				pausePlayback();
			}
			break;
		case 17: // stop
			if (isCurrentTrackPlaying()) {
				Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);

				// Start the service. This will start the service if necessary.
				startService(intent);
			}
			break;
		case 12: // download
			// With the cache bound, the download starts through it; otherwise an intent starts
			// AudioCacheService and carries the URL with AUTOPLAY false.
			if (audioCache != null) {
				audioCache.downloadAudio(getCurrentUrl(), false, false);
			} else {
				Intent intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);

				// Start the service. This will start the service if necessary.
				intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case 11: // download and play
			if (audioCache != null) {
				// The third argument true asks for playback after the download, matching AUTOPLAY
				// true in the fallback intent.
				audioCache.downloadAudio(getCurrentUrl(), false, true);
			} else {
				Intent intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);

				// Start the service. This will start the service if necessary.
				intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", true);
				startService(intent);
			}

			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23700");
			break;
		
		case 13: // cancel download
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUrl());
			}
			break;
		case 19: // delete
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentUrl());
			} else {
				Intent intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);

				// Start the service. This will start the service if necessary.
				intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}
			break;
		case 18: // rewind
			if (isCurrentTrackPlaying()) {
				// Rewind seeks the service to 0 and zeroes the saved position of the playlist's
				// current item; the bar and time are reset only when the service is on the shown
				// track.
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCache.putInt(currentItem.getUri(), 0);
					}
				}

				if (getSeekBar() != null && isCurrentPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast23700);

		Analytics.init(this);

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			try {
				// A colour string that fails to parse leaves the default text colour.
				statusText.setTextColor(ColorUtils.parseColorString("#bebebe"));
			} catch (IllegalArgumentException e) {
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the play button, the pause button or the button container opens the
			// menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (iconIndex == -1) {
			iconIndex = ActionBarHelper.getActivityIndex(this, "com.mivorio.dev628627.app632119.Podcast23700");
		}

		final ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
				ActionBarHelper.setupActionBar(actionbar, true, sIconHelper.getIcon(this, "list"));


			if (iconIndex >= 0) {
				ActionBarHelper.setActionBarTitle(actionbar, ActionBarHelper.getTitle(this, iconIndex));
			} else {
				ActionBarHelper.setActionBarTitle(actionbar, getString(R.string.app_name));
			}

		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast23700_background_image);
		}

		View frostingView = (View) findViewById(R.id.background_frosting);
		if (frostingView != null) {
			// ARGB with alpha 0x7f: a half-transparent dark grey laid over the background image.
			frostingView.setBackgroundColor(0x7f333333);
		}

		if (savedInstanceState != null) {
			// Restores the track saved in onSaveInstanceState; onStart loads it once the playlist
			// is fetched.
			currentTrack = savedInstanceState.getInt("Track");

			// If the playlist has been loaded and the current track is set then immediately update the user display
			if (playlist != null && currentTrack != -1) {
				loadTrack(currentTrack);
			}
		}

		// Handle the intent if it hasn't been handled yet
		if (playlist == null || currentTrack != -1) {
		} else {
			// Reached only when a playlist is already present and no track was restored; onStart
			// repeats the same intent lookup after fetching the playlist.
			Intent intent = getIntent();
			if (intent != null) {
				int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast23700_PlaylistManager.getCurrentPlaylist();
				loadTrack(selectedTrack);
			}
		}

		LifecycleHelper.onCreate(this);

		// The volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Without a cache or a playlist, only the header is set.
			if (audioCache == null || playlist == null) {
				return;
			} else {
				AudioItem item = playlist.getItem(currentTrack);
				// For a remote, unstored item the menu offers download, cancel, stream, pause and
				// stop. For any other item it offers only play, pause and stop.
				boolean downloadable = (item != null && item.isRemote() && !audioCache.isStored(getCurrentUrl()));
				if (downloadable) {
					if (Podcast23700_Episode.showDownloadActions && isDownloadable(getCurrentUrl())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					if (isQueuedOrDownloading(getCurrentUrl())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					String url = getCurrentUrl();
					CacheStatus status = (audioCache != null ? audioCache.getStatus(url) : CacheStatus.NONE);
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded, playing or paused.
					boolean isStreamable = !(status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING
							|| status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING || status == CacheStatus.PAUSED);

					if (isStreamable) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					if (isCurrentPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					// Playing from local cache...allow any playing behavior if
					// they are not already playing
					if (audioService != null) {
						if (!isCurrentPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}

						if (isCurrentPlaying() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}

						if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					} else {
						// With no service, isCurrentPlaying is false, so play is always added and
						// audioService is never dereferenced.
						if (!isCurrentPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}

				// Rewind appears only once the bar has moved away from the start.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				// Delete appears whenever the cache holds the URL, whichever branch ran above.
				if (audioCache.isStored(getCurrentUrl())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Dialog 0 is the about dialog, whose analytics notice onPrepareDialog refreshes.
		case 0:
			dialog = AboutDialogHelper.createAboutDialog(this);
			break;
		default: {
			dialog = super.onCreateDialog(id);
		}
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These items are kept so updateMenuItems and updateGotoItem can toggle their visibility
		// without a new inflate.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setHistoryFileName("share_history.xml");

					// The share text is the title, then a parenthesised part with the artist,
					// album and parsed date joined by commas, then the URL. For example, title T,
					// artist A, album B and a parseable date D give "T (A, B, D) uri", while a
					// lone unparseable date gives "T () uri".
					String subject = "";
					String shareSubject = getTitle().toString();
					if (playlist != null) {
						AudioItem item = playlist.getItem(currentTrack);
						if (item != null) {
							shareSubject = item.getTitle();

							String artist = item.getArtist();
							String album = item.getAlbum();
							String dateString = item.getDate();
							Date trackDate;

							boolean haveArtist = (artist != null && artist.length() > 0);
							boolean haveAlbum = (album != null && album.length() > 0);
							boolean haveDate = (dateString != null && dateString.length() > 0);

							if (haveArtist || haveAlbum || haveDate) {
								shareSubject += " (";

								if (haveArtist) {
									shareSubject += artist;

									if (haveAlbum) {
										shareSubject += ", " + album;
									}

									if (haveDate) {
										trackDate = DateParser.parse(dateString);
										if (trackDate != null) {
											String dateStringDisplay = DateUtils.formatDateTime(this,
													trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
											shareSubject += ", " + dateStringDisplay;
										}
									}
								} else {
									if (haveAlbum) {
										shareSubject += album;

										if (haveDate) {
											trackDate = DateParser.parse(dateString);
											if (trackDate != null) {
												String dateStringDisplay = DateUtils.formatDateTime(this,
														trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
												shareSubject += ", " + dateStringDisplay;
											}
										}
									}

								}

								if (!haveArtist && !haveAlbum && haveDate) {
									trackDate = DateParser.parse(dateString);
									if (trackDate != null) {
										String dateStringDisplay = DateUtils.formatDateTime(this,
												trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
										shareSubject += dateStringDisplay;
									}
								}

								shareSubject += ")";
							}

							shareSubject += " ";
							shareSubject += item.getUri();
							subject = shareSubject;
						}
					} else {
						// Without a playlist, the activity title is shared on its own.
						subject = shareSubject;
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");

					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));

					shareProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			// Sharing is off, so the item is dropped from the inflated menu.
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addMenuItems(inflater, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);

		super.onDestroy();
		// The blink timer is stopped after the superclass teardown.
		timeBlinker.stop();

		// Release the background image
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// Replaces the stored intent so that later getIntent calls see this one.
			setIntent(intent);

			// Reload the playlist from the playlist manager if one is available
			Playlist newPlaylist = Podcast23700_PlaylistManager.getCurrentPlaylist();
			// The manager's playlist replaces the current one only when it exists; a missing
			// TRACK_INDEX keeps the shown track.
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		switch (item.getItemId()) {
		case R.id.stop:
			if (isCurrentTrackPlaying()) {
				Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);

				// Start the service. This will start the service if necessary.
				startService(intent);
			}
			break;
		case R.id.preferences:
			// Open preferences screen
			Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
			startActivity(preferencesIntent);
			break;
		case R.id.download:
			if (audioCache != null) {
				audioCache.downloadAudio(getCurrentUrl(), false, false);
			} else {
				Intent intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);

				// Start the service. This will start the service if necessary.
				intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case R.id.cancel_download:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUrl());
			}
			break;

		case R.id.goto_current_track:
			if (playlist != null) {
				// Jumps the screen to the playlist's current index; -1 means nothing is current.
				int current = playlist.getCurrentIndex();
				if (current != -1) {
					loadTrack(current);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.rewind:
			if (isCurrentTrackPlaying()) {
				audioService.seekTo(0);

				if (audioCache != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCache.putInt(currentItem.getUri(), 0);
					}
				}

				if (getSeekBar() != null && isCurrentPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;

		case R.id.delete:
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentUrl());
			} else {
				Intent intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);

				// Start the service. This will start the service if necessary.
				intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}
			break;
		default:
			// Unhandled items go to ActionBarHelper first, then to the superclass; false is
			// returned only when neither handles them.
			if (!ActionBarHelper.handleMenuItem(this, item)) {
				if (!super.onOptionsItemSelected(item)) {
					result = false;
				}
			}
			break;
		}
		return result;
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

		if (gotoCurrentTrackItem != null) {
			// Go-to is visible when the service holds this playlist and the playlist's current
			// index is set and differs from the shown track.
			if (playlist != null && audioService != null) {
				boolean isCorrectPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isCorrectPlaylist && current != -1 && current != currentTrack);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Recomputed on every preparation; here cancel shows while the URL is queued or
		// downloading.
		if (Podcast23700_Episode.showDownloadActions && audioCache != null && playlist != null) {
			String url = getCurrentUrl();

			AudioItem item = playlist.getItem(currentTrack);
			boolean downloadable = (item != null && item.isRemote() && !audioCache.isStored(url));

			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(url));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(url));
			}

			if (deleteItem != null) {
				deleteItem.setVisible((downloadable && audioCache.isStored(getCurrentUrl())));
			}
		} else {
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
		// Read back as "Track" in onCreate.
		outState.putInt("Track", currentTrack);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);

		if (playlist == null) {
			playlist = Podcast23700_PlaylistManager.getCurrentPlaylist();

			playlist = Podcast23700_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// If the playlist has been loaded and the current track is set then immediately update the user display
			if (currentTrack != -1) {
				loadTrack(currentTrack);
			} else {
				// Startup from an intent
				Intent intent = getIntent();
				if (intent != null) {
					int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);
					if (selectedTrack != -1) {
						loadTrack(selectedTrack);
					}
				}
			}
		}

		// Reread on every start, so a change made on the preferences screen applies on return.
		playMode = PodcastPreferences.getPlayMode(this);

		// Connect to the playback service
		if (!serviceBound && !serviceBindRequested) {
			// Here the service is only bound, not started; startPlayback starts it when something
			// is played.
			serviceBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);

			// Binding to the service doesn't automatically cause startService to be called
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);

			// The cache service is bound the same way, and its connection selects this screen's
			// cache file.
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when absent; onStop unregisters and clears them, so each
		// start registers exactly one set.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev628627.app632119.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Podcast23700_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new Podcast23700_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new Podcast23700_Episode$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		// Returns at once until the service is bound; the connection calls it again.
		updateSeekBar();

		Analytics.startSession(this, "Podcast Episode");

	}

	@Override
	protected void onStop() {
		super.onStop();

		if (audioCache != null) {
			// The cache is saved to this screen's file, either through the bound service or by an
			// intent that starts it.
			audioCache.startSaving("Podcast23700_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev628627.app632119.extra.FILENAME", "Podcast23700_cache.dat");
			startService(intent);
		}

		// Disconnect from the playback service
		if (serviceBound || serviceBindRequested) {
			// A bind that is still pending is undone as well, and both flags are cleared so the
			// next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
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

		// Forces a fresh lookup of the status view after a restart.
		statusText = null;
		
		// Clear the seek bar reference so that a new reference will be retrieved when required
		seekBar = null;

		LifecycleHelper.onStop(this);
		Analytics.endSession(this);
	}

	static final class PlayClickListener4 implements View.OnClickListener {
		final Podcast23700_Episode episode;

		PlayClickListener4(Podcast23700_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.playTrack(episode.playMode);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23700");
		}
	}

	static final class PauseClickListener3 implements View.OnClickListener {
		final Podcast23700_Episode episode;

		PauseClickListener3(Podcast23700_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.pausePlayback();
		}
	}

	/**
	 * Keeps audioService in step with the binding. The service gets this screen's playlist unless
	 * it plays another one; with no playlist of its own the screen shows the service's, when that
	 * belongs to this screen.
	 */
	static final class AudioServiceConnection2 implements ServiceConnection {
		final Podcast23700_Episode episode;

		AudioServiceConnection2(Podcast23700_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Records the binding and clears the pending flag so onStart will not rebind.
			episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
			episode.serviceBound = true;
			episode.serviceBindRequested = false;
			episode.updateSeekBar();
			if (episode.playlist != null) {
				Playlist serviceList = episode.audioService.getPlaylist();
				// An empty service takes this screen's playlist. The same playlist is adopted as
				// the service's instance, so both share one object. A different playlist is
				// replaced only once it is stopped; otherwise playback of that playlist continues
				// untouched.
				if (serviceList == null || serviceList.size() == 0) {
					episode.audioService.setPlaylist(episode.playlist);
					episode.audioService.resetPlayer();
				} else if (episode.playlist.isSamePlaylist(serviceList)) {
					episode.playlist = serviceList;
				} else if (serviceList.getPlaybackState() == PlaybackState.Stopped) {
					episode.audioService.setPlaylist(episode.playlist);
					episode.audioService.resetPlayer();
				}
				episode.invalidateOptionsMenu();
				// Resumes the blinking time when the service is paused on the shown item.
				if (episode.playlist.getCurrentIndex() == episode.currentTrack
						&& episode.audioService.getState() == PlaybackState.Paused
						&& AudioItem.isSame(episode.playlist.getCurrentItem(), episode.audioService.getCurrentItem())) {
					episode.startProgressTimer();
				}
			} else {
				Playlist serviceList = episode.audioService.getPlaylist();
				// With no playlist of its own, the screen adopts the service's playlist when the
				// owner type is 2 and that playlist names this activity class, then shows its
				// current track.
				if (serviceList != null && serviceList.size() > 0 && episode.audioService.getOwnerType() == 2
						&& episode.getClass().getName().equals(serviceList.getEpisodeClassName())) {
					episode.playlist = serviceList;
					episode.loadTrack(serviceList.getCurrentIndex());
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.serviceBound = false;
			episode.audioService = null;
		}
	}

	/**
	 * Keeps audioCache in step with the binding; the shown track's status and saved position come
	 * from the cache once it is bound.
	 */
	static final class AudioCacheConnection3 implements ServiceConnection {
		final Podcast23700_Episode episode;

		AudioCacheConnection3(Podcast23700_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioCache = (AudioCacheService) ((ServiceBinder) binder).getService();
			episode.cacheServiceBound = true;
			episode.cacheBindRequested = false;
			// Selects the same cache file that onStop saves and that the cache receiver's LOADED
			// check expects.
			episode.audioCache.switchCache("Podcast23700_cache.dat");
			if (episode.playlist != null) {
				AudioItem item = episode.playlist.getItem(episode.currentTrack);
				if (item != null) {
					episode.updateStatus(item.getUri());
					// The saved position is restored only when the service is not on this
					// playlist; otherwise updateSeekBar shows the live position.
					if (!episode.isCurrentTrackPlaying()) {
						episode.restoreProgress(item.getUri());
					}
				}
				episode.updateMenuItems();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.cacheServiceBound = false;
			episode.audioCache = null;
		}
	}

	/**
	 * Blinks the time while the track is paused.
	 */
	static final class ProgressTimerCallback implements Runnable {
		final Podcast23700_Episode episode;

		ProgressTimerCallback(Podcast23700_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			if (episode.currentTimeText != null) {
				// Each tick applies timeVisible and then flips it. Starting from false, the first
				// tick hides the text, the next shows it, and so on; stopProgressTimer leaves it
				// visible.
				episode.currentTimeText.setVisibility(episode.timeVisible ? View.VISIBLE : View.INVISIBLE);
				episode.timeVisible = !episode.timeVisible;
			}
		}
	}

	/**
	 * Shows the playing position, again every second while playing.
	 */
	static final class PositionUpdater implements Runnable {
		final Podcast23700_Episode episode;

		PositionUpdater(Podcast23700_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			episode.updateSeekBar();
		}
	}

	/**
	 * A drag of the seek bar seeks when the shown track plays, and is kept as its saved position.
	 */
	static final class SeekChangeListener3 implements SeekBar.OnSeekBarChangeListener {
		final Podcast23700_Episode episode;

		SeekChangeListener3(Podcast23700_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags act. setProgress calls from updateSeekBar and the receivers arrive
			// with fromUser false and are not written back.
			if (fromUser) {
				// Seeks whenever the service holds this playlist; isCurrentTrackPlaying does not
				// check the track index.
				if (episode.isCurrentTrackPlaying()) {
					episode.audioService.seekTo(progress);
				}
				episode.setCurrentTime(TimeFormatter.formatMillis(progress));
				if (episode.audioCache != null) {
					// Saved so the position survives while nothing is playing; restoreProgress and
					// updateSeekBar read it back.
					episode.audioCache.putInt(episode.getCurrentUrl(), progress);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	/**
	 * Replaces the "deleted" notice by the track's status.
	 */
	static final class StatusResetTask implements Runnable {
		final Podcast23700_Episode$AudioCacheServiceReceiver receiver;

		StatusResetTask(Podcast23700_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void run() {
			Podcast23700_Episode episode = receiver.episode;
			// Precedence is playing, then paused, then the cache status; with neither a service
			// nor a cache, the deleted notice stays.
			if (episode.audioService != null && episode.audioService.isPlaying()) {
				episode.setStatusText(CacheStatus.PLAYING);
			} else if (episode.audioService != null && episode.audioService.isPaused()) {
				episode.setStatusText(CacheStatus.PAUSED);
			} else if (episode.audioCache != null) {
				episode.setStatusText(episode.audioCache.getStatus(episode.getCurrentUrl()));
			}
			episode.updateMenuItems();
		}
	}
}
