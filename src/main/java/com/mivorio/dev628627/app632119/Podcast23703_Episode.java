/*
 * Shows one podcast episode of the current playlist and controls its playback and download.
 * onStart binds the audio service and the audio cache service and registers three broadcast
 * receivers, which call back into this class's package-visible fields and methods. onStop asks the
 * cache to save, then undoes the bindings and registrations. currentTrack is the shown playlist
 * index: loadTrack fills the views for it, and the play paths, seek bar and menus act on the URI
 * that getCurrentFile derives from it. Positions and statuses are kept in the cache service under
 * that URI, so they outlast the screen.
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

public class Podcast23703_Episode extends SherlockActivity {

	/**
	 * Index of this screen in the action bar helper's list, looked up in onCreate while still -1.
	 * A negative result makes the action bar show the app name instead.
	 */
	int titleId = -1;

	/**
	 * Playlist index of the shown track; -1 means none. It is saved under "Track" across restarts
	 * and compared with the service's track index to tell whether the shown track is the
	 * service's.
	 */
	int currentTrack = -1;

	private boolean showShareMenu = false;

	/**
	 * Replaced from the preferences in each onStart. In STREAM mode playWithMode streams a remote
	 * item that is not cached; otherwise it starts a download.
	 */
	PlayMode playerMode = PlayMode.STREAM;

	private static ActionBarIcons helper = new ActionBarIcons();

	private ImageView backgroundImage;

	/**
	 * Shared by every instance. When false, onPrepareOptionsMenu hides download, cancel and
	 * delete, and the context menu leaves out both download entries.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * This and the three menu items below are set in onCreateOptionsMenu and stay null until the
	 * menu is built, so every use checks them first.
	 */
	private MenuItem downloadItem;

	private MenuItem cancelDownloadItem;

	private MenuItem deleteItem;

	private MenuItem gotoCurrentItem;

	/**
	 * Created when the activity is built, so it runs posted work, such as the delayed status
	 * reset, on that same thread.
	 */
	final Handler handler = new Handler();

	private View buttonsView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;

	/**
	 * The bar's progress is the offset sent as SEEK_TO and stored per URI; it is 0 when the layout
	 * has no bar.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	/**
	 * Acts only when the service holds this playlist at the shown index. The PAUSED status is
	 * stored under the shown URI first, then the pause goes to the service as an intent rather
	 * than a direct call.
	 */
	void pausePlayback() {
		if (audioService != null) {
			if (playlist != null) {
				boolean currentTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.getTrackIndex() == currentTrack);
				if (currentTrackPlaying) {
					// Remember the paused state of the current item before pausing playback
					if (audioCache != null) {
						audioCache.putStatus(getCurrentFile(), CacheStatus.PAUSED);
					}

					Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Sends the intent through startService. While not yet bound, it also binds with the same
	 * intent, so audioService gets set and state broadcasts arrive. Once bound it only refreshes
	 * the seek bar. audioServiceBinding marks a bind in flight, so onStart does not request
	 * another.
	 */
	void startAudioService(Intent intent) {
		startService(intent);

		if (!audioServiceBound) {
			// Bind to allow state and other events to come to us.
			audioServiceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Update controls with results
			updateSeekBar();
		}
	}

	/**
	 * An id already in the menu is not added a second time.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int menuString) {
		// Only add the item if it isn't already in the menu
		if (menu.findItem(menuId) == null) {
			menu.add(Menu.NONE, menuId, Menu.NONE, menuString);
		}
	}

	/**
	 * Looks the bar up once and keeps it in seekBar. onStop clears that field, so the first call
	 * after a restart looks it up again.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * STOPPED and READY blank the status line instead of showing a label; every other status shows
	 * its label. With no status view in the layout, nothing happens.
	 */
	void setStatusText(CacheStatus item) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (item == CacheStatus.STOPPED || item == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(item.getLabel(this));
			}
		}
	}

	/**
	 * Does nothing unless the playlist accepts currentTrack as its current index. Order of choice:
	 * local or bundled file and live stream play directly; a remote, non-live item plays from cache
	 * if cached, else streams in STREAM mode, else starts a download. Each
	 * play path stores the seek offset under the item URI so the position survives a restart.
	 */
	private void playWithMode(PlayMode playMode) {
		if (playlist != null) {
			if (playlist.setCurrentIndex(currentTrack)) {
				// The service gets this playlist and a fresh player before the PLAY intent, whose
				// TRACK_INDEX indexes into this same playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resetPlayer();
					audioService.setUserInitiated(true);
				}

				AudioItem current = playlist.getItem(currentTrack);
				if (current != null) {
					if (current.isLocal() || current.isLiveStream()) {
						Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", currentTrack);
						intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);

						// The bar position becomes SEEK_TO and is also stored as the URI's saved
						// offset. For example, a bar at 90000 starts playback there, and
						// restoreProgress later shows 90000 again.
						int pos = getSeekPosition();
						intent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", pos);
						if (audioCache != null) {
							audioCache.putInt(current.getUri(), pos);
						}

						setStatusText(CacheStatus.PLAYING);
						startAudioService(intent);

					} else if (!current.isLiveStream() && current.isRemote()) {
						if (audioCache != null) {
							if (audioCache.isStored(current.getUri())) {
								Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", currentTrack);
								intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);

								int pos = getSeekPosition();
								intent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", pos);
								audioCache.putInt(current.getUri(), pos);

								// If the service is still streaming the shown file, the status
								// reads streaming even though a cached copy now exists.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
									setStatusText(CacheStatus.STREAMING);
								} else {
									setStatusText(CacheStatus.PLAYING);
								}
								startAudioService(intent);
							} else if (playMode == PlayMode.STREAM) {
								Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", currentTrack);
								intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);

								int pos = getSeekPosition();
								intent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", pos);
								audioCache.putInt(current.getUri(), pos);

								// In the other direction, a stream request shows PLAYING when the
								// service already plays the shown file from a local copy.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocal()) {
									setStatusText(CacheStatus.PLAYING);
								} else {
									setStatusText(CacheStatus.STREAMING);
								}

								startAudioService(intent);
							} else if (isDownloadable(current.getUri())) {
								// Start downloading the file
								String filename = current.getUri();
								if (filename != null && filename.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCache.putInt(current.getUri(), getSeekPosition());
										// A false result from downloadAudio is reported with a
										// toast. Progress and completion arrive later through the
										// receivers' broadcasts.
										if (!audioCache.downloadAudio(filename, false, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * The time is made visible after stopping because the blinker may have left it hidden.
	 */
	void stopTimer() {
		if (timeBlinker != null && currentTimeText != null) {
			// Stop the timer and keep the current time visible
			timeBlinker.stop();
			currentTimeText.setVisibility(TextView.VISIBLE);
		}
	}

	/**
	 * Always looks the bar up again and does nothing without a bar or a bound service. When the
	 * service has the shown track prepared, max, position and total come from the service.
	 * Otherwise the cache's saved position is shown. Each call installs a new seek listener and
	 * sets the buttons from the service's playing state.
	 */
	void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean currentTrackPlaying = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService
					.getTrackIndex() == currentTrack));
			if (audioService.isPrepared() && currentTrackPlaying) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				// A position of 0 or less shows 0:00 rather than a formatted value.
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatMillis(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					// SeekRunnable calls this method again, so the refresh repeats every second
					// and ends by itself once the service stops playing.
					seekBar.postDelayed(seekUpdater, 1000); // 1 second
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(currentTrack);
				}
				if (audioCache != null && item != null) {
					int lastPlayPos = audioCache.getInt(item.getUri());
					if (lastPlayPos > 0) {
						seekBar.setProgress(lastPlayPos);
						setCurrentTime(TimeFormatter.formatMillis(lastPlayPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekChangeListener2(this));

			updatePlayPauseButtons(audioService.isPlaying() && currentTrackPlaying);
		}
	}

	/**
	 * Returns the cached status unless it is NONE or no cache is bound; in those cases it returns
	 * defStatus. For example, a PLAYING state for a file the cache holds as DOWNLOADED shows
	 * DOWNLOADED.
	 */
	final CacheStatus statusOrDefault(String filename, CacheStatus defStatus) {
		CacheStatus nowStatus = (audioCache != null) ? audioCache.getStatus(filename) : CacheStatus.NONE;
		if (nowStatus == CacheStatus.NONE) {
			nowStatus = defStatus;

		}
		return nowStatus;
	}

	/**
	 * Shows the file's cached status; does nothing until the cache service is bound.
	 */
	final void updateStatusFor(String filename) {
		if (audioCache != null) {
			CacheStatus nowStatus = audioCache.getStatus(filename);
			setStatusText(nowStatus);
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
	 * Returns the shown track's URI, or an empty string when there is no playlist or currentTrack
	 * is not a valid index. Callers that compare a broadcast URI against it must therefore reject
	 * empty URIs first.
	 */
	final String getCurrentFile() {
		return (playlist != null && playlist.isValidIndex(currentTrack)) ? playlist.getItem(currentTrack).getUri() : "";
	}

	/**
	 * Null and empty inputs never match, so an empty URI is not mistaken for getCurrentFile's
	 * empty result.
	 */
	final boolean isCurrentFile(String checkFile) {
		return (checkFile != null) && (checkFile.length() > 0) && checkFile.equals(getCurrentFile());
	}

	/**
	 * Sets the download, cancel and delete items' visibility, and invalidates the options menu
	 * only when at least one of them changes. All three need a remote item that is not yet stored.
	 * Download also needs isDownloadable, and cancel needs the DOWNLOADING status. Without a cache
	 * or playlist, all three are hidden.
	 */
	final void updateDownloadMenu() {
		boolean changed = false;
		if ((audioCache != null) && (playlist != null)) {
			String filename = getCurrentFile();
			AudioItem curItem = playlist.getItem(currentTrack);
			boolean canDownload = (curItem != null) && curItem.isRemote() && !audioCache.isStored(filename);

			if (downloadItem != null) {
				boolean curVal = downloadItem.isVisible();
				boolean newVal = canDownload && isDownloadable(filename);
				if (curVal != newVal) {
					downloadItem.setVisible(newVal);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean curVal = cancelDownloadItem.isVisible();
				boolean newVal = canDownload
						&& (((audioCache != null) ? audioCache.getStatus(filename) : CacheStatus.NONE) == CacheStatus.DOWNLOADING);
				if (curVal != newVal) {
					cancelDownloadItem.setVisible(newVal);
					changed = true;
				}
			}

			if (deleteItem != null) {
				boolean curVal = deleteItem.isVisible();
				boolean newVal = canDownload && audioCache.isStored(getCurrentFile());
				if (curVal != newVal) {
					deleteItem.setVisible(newVal);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}

		if (changed) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Shows the goto item when the service holds this playlist but the playlist's current index
	 * differs from the shown track. The menu is invalidated only when visibility flips.
	 */
	final void updateGotoMenu() {
		if (gotoCurrentItem != null) {
			boolean currentVisible = gotoCurrentItem.isVisible();
			boolean newVisible = (audioService != null) && (currentTrack != -1) && isServicePlayingPlaylist() && !((playlist != null) && (playlist.getCurrentIndex() == currentTrack));
			if (currentVisible != newVisible) {
				gotoCurrentItem.setVisible(newVisible);
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Sets the bar to 0 and the time to 0:00. The bar's max and the total time stay unchanged.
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
	 * Only a saved position above 0 moves the bar; otherwise the bar keeps whatever it shows.
	 */
	final void restoreProgress(String filename) {
		if (audioCache != null) {
			int pos = audioCache.getInt(filename);
			if (pos > 0 && getSeekBar() != null) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatMillis(pos));
			}
		}
	}

	/**
	 * Makes track the shown track and fills every view for it. An index with no item leaves all
	 * state unchanged. It then pulls status and saved position from the cache, sets the bar's max
	 * from the item's duration and refreshes both menus. With a service bound, it also mirrors the
	 * service state the way the state receiver does.
	 */
	void loadTrack(int track) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(track);
			if (item != null) {
				currentTrack = track;

				String title = item.getTitle();
				String description = item.getDescription();
				String datePublished = "";

				// A parseable date is shown relative to now, at minute resolution and abbreviated.
				// An unparseable date is shown as given, and an empty one hides the date view.
				if (item.getDate() != null && item.getDate().length() > 0) {
					Date date = DateParser.parse(item.getDate());
					Date now = new Date();
					if (date != null) {
						CharSequence span = null;
						span = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						datePublished = span.toString();
					} else {
						datePublished = item.getDate();
					}
				}

				/* Display the title of the track */
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					// Update the text view with that track's title
					titleText.setText(title);
				}

				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (currentTrack != -1 && playlist != null) {
					// The position is 1-based: currentTrack 0 in a playlist of 12 fills the x_of_y
					// text with 1 and 12.
					String trackDescription = getString(R.string.x_of_y, (currentTrack + 1), playlist.size());

					// Show the track's position in the playlist
					if (trackText != null) {
						trackText.setText(trackDescription);
						trackText.setVisibility(TextView.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(TextView.GONE);
					}
				}

				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (datePublished != null && datePublished.length() > 0) {
					// Show the track's publication date
					if (dateText != null) {
						dateText.setText(datePublished);
						dateText.setVisibility(TextView.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(TextView.GONE);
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
				String artist = "";
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(TextView.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(TextView.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(TextView.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(TextView.GONE);
					}
				}

				updateStatusFor(item.getUri());
				restoreProgress(item.getUri());

				// The duration is multiplied by 1000 for the bar's max. For example, 1800 gives a
				// max of 1800000. Items without a positive duration keep the previous max and
				// total.
				if (item.getDuration() > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
					if (getSeekBar() != null) {
						seekBar.setMax(item.getDuration() * 1000);
					}
				}

				updateGotoMenu();
				updateDownloadMenu();

				// Update the external interface if needed
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());

					// These branches repeat the state receiver's handling, so a newly shown track
					// starts with matching timer and status.
					PlaybackState state = audioService.getState();
					if (state == PlaybackState.Playing) {
						updateSeekBar();
						stopTimer();
						setStatusText(statusOrDefault(getCurrentFile(), CacheStatus.PLAYING));
					} else if (state == PlaybackState.Paused) {
						startTimer();
						setStatusText(CacheStatus.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						stopTimer();
						setStatusText(statusOrDefault(getCurrentFile(), CacheStatus.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						stopTimer();

						if (playlist != null) {
							AudioItem itemPlaying = playlist.getItem(currentTrack);
							if (itemPlaying != null && itemPlaying.isRemote()
									&& ((audioCache == null) || !audioCache.isStored(itemPlaying.getUri()))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				Analytics.trackEvent("Podcast (" + ActionBarHelper.getTitle(this, titleId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Shows exactly one of play and pause, and points the buttons area's click at the opposite
	 * action: a tap there pauses while playing and plays otherwise.
	 */
	final void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener((playing ? pauseClickListener : playClickListener));
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Plays in the mode read from the preferences in onStart.
	 */
	private class PlayClickListener2 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playWithMode(playerMode);
		}
	}

	private class PauseClickListener2 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * False while no cache is bound. Otherwise true unless the status is QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING, so a PAUSED or ERROR file can still be downloaded.
	 */
	private boolean isDownloadable(String filename) {
		boolean canDownload = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(filename);
			canDownload = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
		}
		return canDownload;
	}

	/**
	 * True only for QUEUED or DOWNLOADING; this decides whether the cancel entries appear.
	 */
	private boolean isQueuedOrDownloading(String filename) {
		boolean canCancel = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(filename);
			canCancel = (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
		}
		return canCancel;
	}

	/**
	 * True when the bound service holds this playlist at the shown index, whatever its playback
	 * state. It does not check that audio is actually playing.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack;
	}

	/**
	 * Same as isCurrentTrackPlaying without the index check.
	 */
	private boolean isServicePlayingPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Shows free text, whereas setStatusText maps a status to its label.
	 */
	final void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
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

	final void startTimer() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		finish();
	}

	/**
	 * Ids 11 to 19 are the entries onCreateContextMenu adds. Download and delete go to the bound
	 * cache, or, with none bound, to an intent for the cache service that carries the shown URI.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case 11:
				// Download and play
				if (audioCache != null) {
					audioCache.downloadAudio(getCurrentFile(), false, true);
				} else {
					Intent intent = new Intent(
							"com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", true);
					startService(intent);
				}
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast23703");
				break;
			case 12:
				// Download
				if (audioCache != null) {
					audioCache.downloadAudio(getCurrentFile(), false, false);
				} else {
					Intent intent = new Intent(
							"com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case 13:
				// Cancel download
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFile());
				}
				break;
			case 14:
				// Stream
				playWithMode(PlayMode.STREAM);
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast23703");
				break;
			case 15:
				// Play
				playWithMode(playerMode);
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast23703");
				break;
			case 16:
				// Pause
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				break;
			case 17:
				// Stop
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			case 18:
				// Rewind
				if (isServicePlayingPlaylist()) {
					// Seeks the service to 0 and stores 0 as the saved offset of the playlist's
					// current item, which need not be the shown track. The bar resets only when
					// the shown track is the service's.
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null) {
							audioCache.putInt(item2.getUri(), 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case 19:
				// Delete
				if (audioCache != null) {
					audioCache.deleteItem(getCurrentFile());
				} else {
					Intent intent = new Intent(
							"com.mivorio.dev628627.app632119.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		return handled;
	}

	/**
	 * Builds the layout and controls, then picks the track: a saved "Track" index first, else the
	 * intent's TRACK_INDEX. Both steps run only if playlist is already set; onStart repeats the
	 * choice after it fetches the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// Set the layout as the content view
		setContentView(R.layout.podcast_episode_podcast23703);

		Analytics.init(this);

		/* Set the default status text color */
		TextView defaultStatus = (TextView) findViewById(R.id.status_text);
		if (defaultStatus != null) {
			try {
				// If parsing throws IllegalArgumentException, the color from the layout stays.
				defaultStatus.setTextColor(ColorUtils.parseColorString("#bebebe"));
			} catch (IllegalArgumentException ex) {
			}
		}

		/* Register for context menu */
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		// Play, pause and the buttons area all open the same context menu on a long press.
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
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
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (titleId == -1) {
			titleId = ActionBarHelper.getActivityIndex(this, "com.mivorio.dev628627.app632119.Podcast23703");
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ActionBarHelper.setupActionBar(ab, true, helper.getIcon(this, "list"));
			if (titleId >= 0) {
				ActionBarHelper.setActionBarTitle(ab, ActionBarHelper.getTitle(this, titleId));
			} else {
				ActionBarHelper.setActionBarTitle(ab, getString(R.string.app_name));
			}
		}

		/* Set the background image */
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(
					backgroundImage,
					getResources(), R.drawable.podcast23703_background_image);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}

		if (savedInstance != null) {
			currentTrack = savedInstance.getInt("Track");

			if (playlist != null) {
				if (currentTrack != -1) {
					loadTrack(currentTrack);
				}
			}
		}

		if (playlist != null) {
			if (currentTrack == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast23703_PlaylistManager.getCurrentPlaylist();
					loadTrack(trackIndex);
				}
			}
		}

		LifecycleHelper.onCreate(this);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * The entries depend on the shown track. A remote file not yet stored offers download, cancel
	 * and stream by its cache status, plus pause and stop when it is the service's track;
	 * otherwise play, pause and stop follow the service. Rewind appears past position 0, delete
	 * for a stored file. Only the title is set until both cache and playlist exist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCache != null && playlist != null) {
				AudioItem current = playlist.getItem(currentTrack);
				if (current != null && current.isRemote() && !audioCache.isStored(getCurrentFile())) {
					if (downloadEnabled && isDownloadable(getCurrentFile())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					if (isQueuedOrDownloading(getCurrentFile())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					String filename = getCurrentFile();
					boolean canStream = false;
					if (audioCache != null) {
						CacheStatus status = audioCache.getStatus(filename);
						// Streaming is offered only when the file is not already streaming,
						// downloading, downloaded, playing or paused.
						canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING
								&& status != CacheStatus.PAUSED;
					}
					if (canStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (audioService != null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				if (audioCache.isStored(getCurrentFile())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 0:
				dialog = AboutDialogHelper.createAboutDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Keeps the goto, download, cancel and delete items for later visibility updates. The share
	 * item is removed unless showShareMenu is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setHistoryFileName("share_history.xml");

					String shareText = "";
					String title = getTitle().toString();
					if (playlist != null) {
						AudioItem current = playlist.getItem(currentTrack);
						if (current != null) {
							String title_name = current.getTitle();
							String title_album = current.getAlbum();
							String title_artist = current.getArtist();
							String title_date = current.getDate();
							boolean hasAlbum = title_album != null && title_album.length() > 0;
							boolean hasArtist = title_artist != null && title_artist.length() > 0;
							boolean hasDate = title_date != null && title_date.length() > 0;

							// Example share text: title T with album A and artist R gives "T (A,
							// R) uri", and with only a date it gives "T (date) uri". The result is
							// then passed through the listening_to format.
							if (hasAlbum || hasArtist || hasDate) {
								title_name = title_name + " (";
								if (hasAlbum) {
									title_name = title_name + title_album;
									if (hasArtist) {
										title_name = title_name + ", " + title_artist;
									}
									if (hasDate) {
										Date dt = DateParser.parse(title_date);
										if (dt != null) {
											title_name = title_name + ", " + DateUtils.formatDateTime(
													this,
													dt.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasArtist) {
									title_name = title_name + title_artist;
									if (hasDate) {
										Date dt = DateParser.parse(title_date);
										if (dt != null) {
											title_name = title_name + ", " + DateUtils.formatDateTime(
													this,
													dt.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}

								if (hasDate && !hasAlbum && !hasArtist) {
									Date dt = DateParser.parse(title_date);
									if (dt != null) {
										title_name = title_name + DateUtils.formatDateTime(
												this,
												dt.getTime(),
												DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								title_name += ")";
							}
							title_name = title_name + " ";
							title_name = title_name + current.getUri();
							shareText = title_name;
						}
					} else {
						shareText = title;
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addMenuItems(inflater, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Clears the background view's drawables so the view no longer holds the loaded image.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		timeBlinker.stop();

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Adopts the manager's current playlist when it has one, then loads the intent's TRACK_INDEX.
	 * A value of -1 keeps the shown track.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist p = Podcast23703_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				playlist = p;
			}

			int i = intent.getIntExtra("TRACK_INDEX", -1);
			if (i != -1) {
				loadTrack(i);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.download:
				if (audioCache != null) {
					audioCache.downloadAudio(getCurrentFile(), false, false);
				} else {
					Intent intent = new Intent(
							"com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
					startService(intent);
				}
				handled = true;
				break;
			case R.id.cancel_download:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFile());
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					// A current index of -1 means the playlist has no selected track, which is
					// reported with a toast.
					if (currentIndex != -1) {
						loadTrack(currentIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.rewind:
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null) {
							audioCache.putInt(item2.getUri(), 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				handled = true;
				break;
			case R.id.delete:
				if (audioCache != null) {
					audioCache.deleteItem(getCurrentFile());
				} else {
					Intent intent = new Intent(
							"com.mivorio.dev628627.app632119.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.stop:
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				handled = true;
				break;
			case R.id.preferences:
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				handled = true;
				break;
			default:
				// Unknown ids go to the action bar helper first and reach the superclass only if
				// the helper does not handle them.
				handled = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);

		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case 0:
				// Let super refresh bindings
				super.onPrepareDialog(id, dialog);
				AboutDialogHelper.refreshAnalyticsNotice(dialog);
				break;
			default:
				super.onPrepareDialog(id, dialog);
				break;
		}
	}

	/**
	 * Recomputes visibility on every menu preparation. Cancel is shown for a remote, unstored file
	 * that is queued or downloading.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean currentPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// Goto appears only when the service holds this playlist, the current index is
				// set, and it differs from the shown track.
				gotoCurrentItem.setVisible(currentPlaying && (currentIndex != -1) && (currentIndex != currentTrack));
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		if (downloadEnabled && (audioCache != null) && (playlist != null)) {
			String filename = getCurrentFile();
			AudioItem curItem = playlist.getItem(currentTrack);
			boolean canDownload = (curItem != null) && curItem.isRemote() && !audioCache.isStored(filename);
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && isDownloadable(filename));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(filename));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(canDownload && audioCache.isStored(getCurrentFile()));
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
	public void onSaveInstanceState(Bundle savedInstance) {
		super.onSaveInstanceState(savedInstance);

		// Only the track index is kept, and onCreate reads it back under the same key.
		savedInstance.putInt("Track", currentTrack);
	}

	/**
	 * The playlist is fetched and the track loaded first, then both services are bound, the
	 * receivers registered and the seek bar refreshed. The bound and binding flags stop a second
	 * onStart from binding again, and the null checks do the same for registration. onStop resets
	 * all of them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleHelper.onStart(this);

		if (playlist == null) {
			playlist = Podcast23703_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast23703_PlaylistManager.getCurrentPlaylist();
			Playlist p = playlist;
		}

		if (playlist != null) {
			if (currentTrack != -1) {
				loadTrack(currentTrack);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		// Read on every start, so a changed preference applies when the screen returns.
		playerMode = PodcastPreferences.getPlayMode(this);

		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;

			// This only binds, without startService. Player type 2 is the value the state receiver
			// filters on.
			Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;

			Intent intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// The filter lists the five actions the audio receiver's onReceive handles.
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev628627.app632119.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast23703_Episode$AudioServiceReceiver(this);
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
			fileDownloaderReceiver = new Podcast23703_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast23703_Episode$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Shows the service position if the audio service is already bound; otherwise the
		// connection callback calls it after binding.
		updateSeekBar();

		Analytics.startSession(this, "Podcast Episode");
	}

	/**
	 * Saves the cache to this screen's file, through the bound service or a SAVE_CACHE intent,
	 * before unbinding. It then unbinds both services, unregisters the receivers and drops the
	 * kept views so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the cache state
		if (audioCache != null) {
			audioCache.startSaving("Podcast23703_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev628627.app632119.extra.FILENAME", "Podcast23703_cache.dat");
			startService(intent);
		}

		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCache = null;
		}

		// Unregister the receivers when we stop the activity
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		statusText = null;
		seekBar = null;

		LifecycleHelper.onStop(this);

		Analytics.endSession(this);
	}

	/**
	 * Set by AudioServiceConnection and set back to null when the connection drops or in onStop.
	 */
	AudioService audioService;
	boolean audioServiceBound;
	/**
	 * True from a bind request until the connection callback arrives, so no second bind is
	 * requested meanwhile.
	 */
	private boolean audioServiceBinding;
	private ServiceConnection audioConnection = new AudioServiceConnection(this);

	/**
	 * The bound cache service. While it is null, download and delete fall back to service intents,
	 * and status lookups are skipped.
	 */
	AudioCacheService audioCache;
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private ServiceConnection cacheConnection = new AudioCacheConnection(this);

	/**
	 * Blinks the current time while paused; startTimer and stopTimer control it.
	 */
	private RepeatingTimer timeBlinker = new RepeatingTimer(new TimerCallback(this));
	private Podcast23703_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast23703_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast23703_Episode$AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Comes from the playlist manager or is adopted from the service. currentTrack indexes into
	 * it.
	 */
	Playlist playlist;
	private PlayClickListener2 playClickListener = new PlayClickListener2();
	private PauseClickListener2 pauseClickListener = new PauseClickListener2();
	/**
	 * Looked up lazily by the receivers, which fill it or hide it.
	 */
	ProgressBar downloadProgress;
	Runnable seekUpdater = new SeekRunnable(this);

	/**
	 * Keeps audioService in step with the binding. The service gets this screen's playlist unless
	 * it plays another one; with no playlist of its own the screen shows the service's, when that
	 * belongs to this screen.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		final Podcast23703_Episode episode;

		AudioServiceConnection(Podcast23703_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
			episode.audioServiceBound = true;
			episode.audioServiceBinding = false;
			episode.updateSeekBar();
			if (episode.playlist != null) {
				Playlist serviceList = episode.audioService.getPlaylist();
				// Three cases. A service with no playlist gets this one. The same playlist makes
				// the screen use the service's instance, so both read one current index. A
				// different playlist is replaced only when stopped, so playback started elsewhere
				// keeps going.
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
				// When the service is paused on the shown track, the time starts blinking, as it
				// would after a pause broadcast.
				if (episode.playlist.getCurrentIndex() == episode.currentTrack
					&& episode.audioService.getState() == PlaybackState.Paused
					&& AudioItem.isSame(episode.playlist.getCurrentItem(), episode.audioService.getCurrentItem())) {
					episode.startTimer();
				}
			} else {
				Playlist serviceList = episode.audioService.getPlaylist();
				// The owner type of 2 and the matching episode class name must both hold before
				// the screen adopts the service's playlist and loads its current index.
				if (serviceList != null && serviceList.size() > 0 && episode.audioService.getOwnerType() == 2
					&& episode.getClass().getName().equals(serviceList.getEpisodeClassName())) {
					episode.playlist = serviceList;
					episode.loadTrack(serviceList.getCurrentIndex());
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioServiceBound = false;
			episode.audioService = null;
		}
	}

	/**
	 * Keeps the cache service in step with the binding; the shown track's status and saved
	 * position come from the cache once it is bound.
	 */
	static final class AudioCacheConnection implements ServiceConnection {
		final Podcast23703_Episode episode;

		AudioCacheConnection(Podcast23703_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioCache = (AudioCacheService) ((ServiceBinder) binder).getService();
			episode.cacheServiceBound = true;
			episode.cacheServiceBinding = false;
			// Switches the cache to the same file name that onStop saves to, before any status
			// below is read.
			episode.audioCache.switchCache("Podcast23703_cache.dat");
			if (episode.playlist != null) {
				AudioItem item = episode.playlist.getItem(episode.currentTrack);
				if (item != null) {
					episode.updateStatusFor(item.getUri());
					// A track the service holds gets its position from the service through
					// updateSeekBar, so the saved position is restored only for other tracks.
					if (!episode.isCurrentTrackPlaying()) {
						episode.restoreProgress(item.getUri());
					}
				}
				episode.updateDownloadMenu();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.cacheServiceBound = false;
			episode.audioCache = null;
		}
	}

	/**
	 * Blinks the time.
	 */
	static final class TimerCallback implements Runnable {
		final Podcast23703_Episode episode;
		private boolean visible;

		TimerCallback(Podcast23703_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// Each tick flips visibility. visible starts false, so the first tick hides the time.
			if (episode.currentTimeText != null) {
				episode.currentTimeText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				visible = !visible;
			}
		}
	}

	/**
	 * Shows the playing position, again every second while playing.
	 */
	static final class SeekRunnable implements Runnable {
		final Podcast23703_Episode episode;

		SeekRunnable(Podcast23703_Episode episode) {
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
	static final class SeekChangeListener2 implements SeekBar.OnSeekBarChangeListener {
		final Podcast23703_Episode episode;

		SeekChangeListener2(Podcast23703_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags act here. setProgress calls from code also reach this listener, with
			// fromUser false, and are ignored.
			if (fromUser) {
				if (episode.isCurrentTrackPlaying()) {
					episode.audioService.seekTo(progress);
				}
				episode.setCurrentTime(TimeFormatter.formatMillis(progress));
				if (episode.audioCache != null) {
					episode.audioCache.putInt(episode.getCurrentFile(), progress);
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
	static final class ClearStatusRunnable implements Runnable {
		final Podcast23703_Episode$AudioCacheServiceReceiver receiver;

		ClearStatusRunnable(Podcast23703_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void run() {
			Podcast23703_Episode episode = receiver.episode;
			// Playing and paused come from the service, whichever track it holds. Otherwise the
			// shown file's cached status is used. With neither service bound, the deleted notice
			// stays.
			if (episode.audioService != null && episode.audioService.isPlaying()) {
				episode.setStatusText(CacheStatus.PLAYING);
			} else if (episode.audioService != null && episode.audioService.isPaused()) {
				episode.setStatusText(CacheStatus.PAUSED);
			} else if (episode.audioCache != null) {
				episode.setStatusText(episode.audioCache.getStatus(episode.getCurrentFile()));
			}
			episode.updateDownloadMenu();
		}
	}
}
