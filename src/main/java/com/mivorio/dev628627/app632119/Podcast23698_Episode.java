/*
 * Screen showing one podcast track from a playlist: title, date, description, position, total time
 * and download/playback status. It offers play, pause, stop, rewind, seek, download, cancel and
 * delete through buttons, a context menu and the options menu. onStart loads the playlist, binds
 * AudioService and AudioCacheService, and registers three broadcast receivers. onStop saves the
 * cache file, unbinds and unregisters them, so audioService and cacheService are null before
 * binding completes and after each stop, and most methods check for that. currentTrack is the
 * shared key: getCurrentFile turns it into the URI that the receivers and every cache call compare
 * against. Playback requests go through playWithMode, which either starts AudioService or asks the
 * cache to download first.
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

public class Podcast23698_Episode extends SherlockActivity {
	/**
	 * When false, the download and download-and-play context items are not offered and the options
	 * menu hides all three download items.
	 */
	private static boolean downloadEnabled = true;
	private static ActionBarIcons styleHelper = new ActionBarIcons();

	/**
	 * Set by CacheConnection when the binding completes; reset to null in onStop and on
	 * disconnect.
	 */
	AudioCacheService cacheService;
	/**
	 * Flipped by TickListener on each tick to make the current-time text blink.
	 */
	boolean timeVisible;
	/**
	 * Taken from Podcast23698_PlaylistManager in onStart or onNewIntent, or adopted from
	 * AudioService in AudioConnection.
	 */
	Playlist playlist;
	
	/**
	 * Captured in onCreateOptionsMenu. They are null until the menu is created, so every update of
	 * them checks first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Looked up on first use by the receivers; null if the layout lacks the view.
	 */
	ProgressBar downloadProgress;

	SeekBar seekBar;

	TextView currentTimeText;
	private TextView totalTimeText;

	private TextView statusText;
	
	private ImageView backgroundImage;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * serviceBinding is true from the bindService call until onServiceConnected, after which
	 * serviceBound is true. Together they stop a second bind and tell onStop whether to unbind.
	 */
	boolean serviceBound;
	private boolean serviceBinding;

	AudioService audioService;
	private Podcast23698_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast23698_Episode$FileDownloaderReceiver downloaderReceiver;
	private Podcast23698_Episode$AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Index used to look up the action bar title; -1 until onCreate asks ActionBarHelper for it.
	 */
	int titleResId = -1;

	/**
	 * Index of the shown playlist item; -1 means none. It is saved in the instance state under
	 * "Track".
	 */
	int currentTrack = -1;
	private boolean shareEnabled = false;
	
	/**
	 * Used by the play button and the Play context item; onStart replaces the default with the
	 * user's preference.
	 */
	PlayMode playbackMode = PlayMode.STREAM;

	/**
	 * Created with the activity, so the delayed status clearing posted by the cache receiver runs
	 * on the thread that created this screen.
	 */
	final Handler handler = new Handler();
	private PlayClickListener playClickListener = new PlayClickListener(this, (byte) 0);
	private PauseClickListener pauseClickListener = new PauseClickListener(this, (byte) 0);
	private ServiceConnection audioConnection = new AudioConnection(this);
	private ServiceConnection cacheConnection = new CacheConnection(this);

	/**
	 * Runs TickListener repeatedly between startIndicator and stopIndicator.
	 */
	private RepeatingTimer timeBlinker = new RepeatingTimer(new TickListener(this));

	/**
	 * Posted on the seek bar by updateProgress, 1000 ms after each update while audio plays, which
	 * repeats the update every second.
	 */
	Runnable updateTask = new UpdateRunnable(this);

	boolean cacheServiceBound;
	private boolean cacheServiceBinding;

	final SeekBar getSeekBar() {
		// seekBar is cleared in onStop, so the view is looked up again after a restart.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	final CacheStatus resolveStatus(String uri, CacheStatus defaultStatus) {
		// With no cache bound, or a cache that records NONE, the caller's default is used. For
		// example, resolveStatus(uri, STOPPED) returns DOWNLOADED for a stored file, and STOPPED
		// for an unknown one.
		CacheStatus status = cacheService != null ? cacheService.getStatus(uri) : CacheStatus.NONE;
		if (status == CacheStatus.NONE) {
			status = defaultStatus;
		}
		return status;
	}
	
	void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// If getItem returns null, nothing changes, including currentTrack.
			if (item != null) {
				currentTrack = trackIndex;

				String title = item.getTitle();
				String description = item.getDescription();
				String artist = "";
				String date = "";
				if (item.getDate() != null && item.getDate().length() > 0) {
					Date pubDate = DateParser.parse(item.getDate());
					Date currentDate = new Date();
					if (pubDate != null) {
						long parsedTime = pubDate.getTime();
						long nowTime = currentDate.getTime();
						// A resolution of 60 * 1000 ms makes the span count in whole minutes at
						// least, using the abbreviated relative form.
						date = DateUtils.getRelativeTimeSpanString(parsedTime, nowTime, 60 * 1000,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						// A date that DateParser cannot read is shown as the raw string.
						date = item.getDate();
					}
				}

				TextView text = (TextView) this.findViewById(R.id.title_text);
				if (text != null) {
					text.setText(title);
				}

				TextView trackText = (TextView) this.findViewById(R.id.track_text);
				if (currentTrack != -1 && playlist != null) {
					// Track numbers are shown 1-based: index 0 in a 12-item playlist gives the
					// arguments 1 and 12.
					String trackString = this.getString(R.string.x_of_y, currentTrack + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackString);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				text = (TextView) this.findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (text != null) {
						text.setText(date);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				text = (TextView) this.findViewById(R.id.description_text);
				if (text != null) {
					if (description != null) {
						text.setText(description);
					} else {
						text.setText(getString(R.string.no_description));
					}
				}

				TextView heading = (TextView) this.findViewById(R.id.artist_heading);
				View divider = this.findViewById(R.id.artist_line);
				text = (TextView) this.findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(artist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Both the cache status and the saved position need cacheService. Before the cache
				// is bound these do nothing, and CacheConnection repeats them once it connects.
				refreshStatus(item.getUri());
				
				restoreProgress(item.getUri());
				if (item.getDuration() > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
					if (getSeekBar() != null) {
						// The item duration is in seconds and the seek bar works in milliseconds;
						// for example, 1800 s gives a max of 1800000.
						seekBar.setMax(item.getDuration() * 1000);
					}
				}

				updateGotoItem();

				updateDownloadMenu();

				// When the service is bound, its state overrides the cache status shown by
				// refreshStatus. This is the same mapping the audio receiver applies on
				// STATE_CHANGED.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());

					PlaybackState state = audioService.getState();
					if (state == PlaybackState.Playing) {
						updateProgress();
						startIndicator();
						setStatus(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
					} else if (state == PlaybackState.Paused) {
						stopIndicator();
						setStatus(CacheStatus.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						startIndicator();
						setStatus(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						startIndicator();

						if (playlist != null) {
							item = playlist.getItem(currentTrack);
							if (item != null
									&& item.isDownloadable()
									&& (cacheService == null || !cacheService.isStored(item.getUri()))) {
								setStatusText(this.getString(R.string.buffering));
							}
						}
					}
				}

				// The event label combines "Podcast" with the action bar title looked up through
				// titleResId.
				Analytics.trackEvent("Podcast" + " (" + ActionBarHelper.getTitle(this, titleResId) + ")", "Show Track", title);
			}
		}
	}
	
	void startAudioService(Intent intent) {
		// startService keeps the service running after unbinding. The bind happens only once: when
		// it is already bound, no connection callback will come, so the progress is refreshed here
		// instead.
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateProgress();
		}
	}

	private static void addMenuItem(ContextMenu menu, int id, int label) {
		// Checking for the id first keeps an item from being added twice when several branches ask
		// for it.
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, label);
		}
	}

	void setStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY leave the status line empty; every other status shows its label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Starts playback of the shown track. Local items, live streams and already stored downloads
	 * are sent straight to AudioService. Other downloadable non-local items stream when
	 * mode is STREAM and are downloaded first otherwise. Any other item does nothing. The seek bar
	 * position is written to the cache before each start so that playback resumes there.
	 */
	private void playWithMode(PlayMode mode) {
		// Nothing happens without a playlist whose isValidIndex accepts the shown track.
		if (playlist != null && playlist.isValidIndex(currentTrack)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// When the service is bound, it is handed this playlist and reset before the PLAY
				// intent, marked as a user action.
				audioService.resetPlayer();
				audioService.setUserInitiated(true);
			}

			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				if (item.isLocal() || item.isLiveStream()) {
					Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
					
					// The start position is the seek bar's value in ms, or 0 without a bar. It is
					// stored under the item's URI before PLAY is sent.
					int seekPosition = getSeekProgress();
					intent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", seekPosition);
					
					if (cacheService != null) {
						cacheService.putInt(item.getUri(), seekPosition);
					}

					setStatus(CacheStatus.PLAYING);
					startAudioService(intent);
				} else if (!item.isLocal() && item.isDownloadable()) {
					if (cacheService != null) {
						if (cacheService.isStored(item.getUri())) {
							Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", currentTrack);
							intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
							
							int seekPosition = getSeekProgress();
							intent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", seekPosition);
							
							cacheService.putInt(item.getUri(), seekPosition);

							// For a stored file, STREAMING is shown only if the service is already
							// streaming this same URI; otherwise PLAYING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
								setStatus(CacheStatus.STREAMING);
							} else {
								setStatus(CacheStatus.PLAYING);
							}
							startAudioService(intent);
						} else if (mode == PlayMode.STREAM) {
							Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", currentTrack);
							intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
							
							int seekPosition = getSeekProgress();
							intent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", seekPosition);
							
							cacheService.putInt(item.getUri(), seekPosition);

							// In stream mode the label reads PLAYING only if the service is
							// already playing this URI from local storage.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocal()) {
								setStatus(CacheStatus.PLAYING);
							} else {
								setStatus(CacheStatus.STREAMING);
							}
							startAudioService(intent);
						} else {
							// The download is requested only when the cache status is not QUEUED,
							// DOWNLOADING, DOWNLOADED or PLAYING, so pressing play again does not
							// queue a second download.
							if (isDownloadable(item.getUri())) {
								String uri = item.getUri();
								if (uri != null && uri.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										int seekPosition = getSeekProgress();
										
										cacheService.putInt(item.getUri(), seekPosition);
										
										// These are the same arguments as the download-and-play
										// context item, whose fallback intent sets AUTOPLAY true.
										// The cache receiver then starts playback when the file is
										// ready.
										boolean downloadStarted = cacheService.downloadAudio(uri, false, true);
										if (!downloadStarted) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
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
	
	void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = this.findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			// The whole button area toggles: while playing, a tap pauses; otherwise, a tap plays.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null) {
			// Exactly one of the play and pause buttons is visible at a time.
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isDownloadable(String uri) {
		// Without a cache binding this returns false, so no download is offered.
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			return status != CacheStatus.QUEUED
					&& status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED
					&& status != CacheStatus.PLAYING;
		}
		return false;
	}

	private boolean isPlayingPlaylist() {
		// True when the service holds this screen's playlist, whatever track it is on.
		// isPlayingCurrentTrack below also requires the service's track to be the shown one.
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService
						.getPlaylist());
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			return status == CacheStatus.QUEUED
					|| status == CacheStatus.DOWNLOADING;
		}
		return false;
	}

	private boolean isPlayingCurrentTrack() {
		return audioService != null
				&& playlist != null
				&& playlist
						.isSamePlaylist(audioService.getPlaylist())
				&& audioService.getTrackIndex() == currentTrack;
	}
	
	final boolean isCurrentFile(String fileUri) {
		// getCurrentFile returns "" when no track is valid, and the length check makes that never
		// match.
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile());
	}

	final void pausePlayback() {
		// Pauses only the shown track of this playlist. PAUSED is written to the cache before the
		// PAUSE intent is sent.
		if (audioService != null && playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.getTrackIndex() == currentTrack) {
			if (cacheService != null) {
				cacheService.putStatus(getCurrentFile(), CacheStatus.PAUSED);
			}
			startService(new Intent("com.mivorio.dev628627.app632119.audio.action.PAUSE", null,
					this.getApplicationContext(), AudioService.class));
		}
	}

	final void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView)this.findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	private int getSeekProgress() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	final void refreshStatus(String uri) {
		if (cacheService != null) {
			setStatus(cacheService.getStatus(uri));
		}
	}

	final String getCurrentFile() {
		// Returns "" for a missing playlist or an invalid currentTrack, so callers never get null
		// from here.
		return playlist != null && playlist.isValidIndex(currentTrack) ? playlist.getItem(currentTrack).getUri() : "";
	}

	final void restoreProgress(String fileUri) {
		if (cacheService != null) {
			int storedProgress = cacheService.getInt(fileUri);
			// A saved value of 0 or less leaves the bar where it is.
			if (storedProgress > 0 && getSeekBar() != null) {
				seekBar.setProgress(storedProgress);
				setCurrentTime(TimeFormatter.formatMillis(storedProgress));
			}
		}
	}

	final void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			// The item is shown only when the service plays this playlist and its current index
			// differs from the shown track. For example, service on index 3 and screen on 1 shows
			// it; both on 1 hides it.
			boolean gotoVisible = 
					(this.audioService != null && 
					currentTrack != -1 && 
					isPlayingPlaylist() && 
					!(this.playlist != null && this.playlist.getCurrentIndex() == currentTrack));
			// The menu is invalidated only when visibility changes, so repeated calls cost
			// nothing.
			if (visible != gotoVisible) {
				gotoTrackItem.setVisible(gotoVisible);
				this.invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)this.findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	final void updateDownloadMenu() {
		if (cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(currentTrack);
			// All three items need a downloadable item that is not stored yet, so a stored file
			// hides them all.
			boolean isDownloadable = currentItem != null && currentItem.isDownloadable() && !cacheService.isStored(currentFile);
			boolean invalidate = false;
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisible = isDownloadable && isDownloadable(currentFile);
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = isDownloadable && 
						cacheService != null && 
						cacheService.getStatus(currentFile) == CacheStatus.DOWNLOADING;
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisible = isDownloadable && cacheService.isStored(getCurrentFile());
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					invalidate = true;
				}
			}
			// The three checks share one flag, so the menu is redrawn at most once.
			if (invalidate) {
				this.invalidateOptionsMenu();
			}
		} else {
			// Without a cache or a playlist, any visible download items are hidden.
			boolean invalidate = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
			if (invalidate) {
				this.invalidateOptionsMenu();
			}
		}
	}

	final void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)this.findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// The time is reset to "0:00" even if no seek bar exists.
		setCurrentTime("0:00");
	}

	final void updateProgress() {
		// The seek bar is looked up on every call and not taken from the cached field.
		seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean matchesPlaylist = (playlist != null 
					&& playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isPlayingCurrent = matchesPlaylist
					&& audioService.getTrackIndex() == currentTrack;
			// Live values come from the service only when it is prepared and on the shown track of
			// this playlist. The variable duration first holds the position and then the real
			// duration.
			if (audioService.isPrepared() && isPlayingCurrent) {
				seekBar.setMax(audioService.getDuration());
				int duration = audioService.getPosition();
				if (duration > 0) {
					seekBar.setProgress(duration);
					setCurrentTime(TimeFormatter.formatMillis(duration));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// While playing, the next update is scheduled one second ahead. Once playback
					// stops, the chain ends with the next update.
					seekBar.postDelayed(updateTask, 1000);
				}
			} else {
				// For any other case the bar shows the position saved in the cache for the shown
				// item, or 0 if none is saved.
				AudioItem currentItem = playlist != null ? playlist.getItem(currentTrack) : null;
				if (cacheService != null && currentItem != null) {
					int duration = cacheService.getInt(currentItem.getUri());
					if (duration > 0) {
						seekBar.setProgress(duration);
						setCurrentTime(TimeFormatter.formatMillis(duration));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// A fresh SeekListener replaces the previous one on each update.
			seekBar.setOnSeekBarChangeListener(new SeekListener(this));
			
			// The pause button shows only when the service plays the shown track of this playlist.
			updatePlayPauseButtons(audioService.isPlaying() && isPlayingCurrent);
		}
	}

	final void stopIndicator() {
		if (timeBlinker != null) {
			timeBlinker.stop();
		}
	}

	final void startIndicator() {
		// currentTimeText is only set by setCurrentTime. Until that has run once, the blinking
		// does not start.
		if (timeBlinker != null && currentTimeText != null) {
			timeBlinker.start();
			
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);	
		this.finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		// Ids 11 to 19 are the ones added in onCreateContextMenu.
		switch (item.getItemId()) {
		case 11:
			if (cacheService != null) {
				cacheService.downloadAudio(getCurrentFile(), false, true);
			} else {
				// Without a cache binding the download goes to AudioCacheService as an intent.
				// AUTOPLAY true makes the cache receiver start playback when the file is ready.
				Intent intent = new Intent(
						"com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI",
						getCurrentFile());
				intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", true);
				startService(intent);
			}
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23698");
			break;

		case 12:
			if (cacheService != null) {
				cacheService.downloadAudio(getCurrentFile(), false, false);
			} else {
				Intent intent = new Intent(
						"com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI",
						getCurrentFile());
				intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;

		case 13:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			break;

		case 14:
			// Stream always streams, while Play (case 15) follows the preferred playbackMode.
			playWithMode(PlayMode.STREAM);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23698");
			break;

		case 15:
			playWithMode(playbackMode);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23698");
			break;

		case 16:
			// Pause applies only while the shown track of this playlist is the one playing.
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			break;

		case 17:
			if (isPlayingPlaylist()) {
				startService(new Intent("com.mivorio.dev628627.app632119.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class));
			}
			break;

		// Rewind seeks the service to 0 and stores 0 as the saved position of the playlist's current
		// item. The seek bar is reset only if the shown track is the one playing.
		case 18:
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem item2 = playlist.getCurrentItem();
					if (item2 != null) {
						cacheService.putInt(item2.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
			
		case 19:
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentFile());
			} else {
				Intent intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE",
						null, this.getApplicationContext(),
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast23698);
		
		Analytics.init(this);

		TextView gray = (TextView)this.findViewById(R.id.status_text);
		if (gray != null) {
			// The fixed grey is applied to the status line; a parse failure leaves the default
			// color.
			try {
			gray.setTextColor(ColorUtils.parseColorString("#bebebe"));
			} catch (IllegalArgumentException ex) {}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the play button, the pause button or the button area opens the audio
			// context menu.
			this.registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			this.registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = this.findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			this.registerForContextMenu(buttonsView);
		}

		if (titleResId == -1) {
			// The title index is looked up only once, while titleResId is still -1.
			titleResId = ActionBarHelper.getActivityIndex(this, "com.mivorio.dev628627.app632119.Podcast23698");
		}
		
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, styleHelper.getIcon(this, "list"));
			if (titleResId >= 0) {
				ActionBarHelper.setActionBarTitle(actionBar, ActionBarHelper.getTitle(this, titleResId));
			} else {
				ActionBarHelper.setActionBarTitle(actionBar, this.getString(R.string.app_name));
			}
		}
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, this.getResources(), R.drawable.podcast23698_background_image);
		}

		
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			// A half-transparent grey laid over the background image.
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}
		
		// The track restored here is shown by onStart, which loads the playlist. The showTrack
		// calls in this method run only if the playlist is already set.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1) {
				showTrack(currentTrack);
			}
		}

		if (playlist != null && currentTrack == -1) {
			Intent intent = this.getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast23698_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		
		LifecycleHelper.onCreate(this);
		// Volume keys control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The context menu needs both a cache binding and a playlist; otherwise only the
			// header title is set.
			if (cacheService != null && playlist != null) {
				AudioItem currentItem = playlist.getItem(currentTrack);
				// Downloadable items not stored yet get download, cancel, stream, pause and stop
				// choices. Stored or non-downloadable items fall through to the play, pause and
				// stop branches below.
				if (currentItem != null && currentItem.isDownloadable() && !cacheService.isStored(getCurrentFile())) {
					if (downloadEnabled && isDownloadable(getCurrentFile())) {
						addMenuItem(menu, 11,
								R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12,
								R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentFile())) {
						addMenuItem(menu, 13,
								R.string.audio_context_menu_cancel_download);
					}

					boolean isStreamable = false;
					String uri = getCurrentFile();
					CacheStatus status;
					// Streaming is offered only when the cache status is none of STREAMING,
					// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
					if (cacheService != null 
							&& (status = cacheService.getStatus(uri)) != CacheStatus.STREAMING
							&& status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING
							&& status != CacheStatus.PAUSED) {					
						isStreamable = true;
					}
					
					if (isStreamable) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack()
							&& (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (audioService != null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack()
							&& (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					// audioService is null in this branch, so isPlayingCurrentTrack returns false
					// and the condition stops before calling audioService. Play is always added.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				// Rewind is offered when the seek bar shows any progress.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				// Delete is offered for any stored file, whichever branch ran above.
				if (cacheService.isStored(getCurrentFile())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			// Dialog id 0 is the about dialog; onPrepareDialog refreshes its analytics notice each
			// time it opens.
			return AboutDialogHelper.createAboutDialog(this);

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The references are kept so that updateDownloadMenu, updateGotoItem and
		// onPrepareOptionsMenu can change visibility later.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setHistoryFileName("share_history.xml");
					String shareString = "";
					String activityTitle = getTitle().toString();
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(currentTrack);
						if (currentItem != null) {
							shareString = currentItem.getTitle();
							
							String artist = currentItem.getArtist();
							String author = currentItem.getArtist();
							String pubDate = currentItem.getDate();

							boolean hasArtist = artist != null && artist.length() > 0;
							boolean hasAuthor = (author != null) && (author.length() > 0);
							boolean hasDate = (pubDate != null && pubDate.length() > 0);
							
							// Optional details go in parentheses after the title. With no artist
							// and no date the text is just the title, a space and the item URI.
							if (hasArtist || hasAuthor || hasDate) {
								shareString += " (";
								if (hasArtist) {
									shareString += artist;
									if (hasAuthor) {
										shareString += ", " + author;
									}
									if (hasDate) {
										Date date = DateParser.parse(pubDate);
										if (date != null) {
											shareString += ", " + DateUtils.formatDateTime(this, date.getTime(), 
										    		  DateUtils.FORMAT_ABBREV_ALL
										    		    | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if (hasAuthor) {
									shareString += author;
									if (hasDate) {
										Date date = DateParser.parse(pubDate);
										if (date != null) {
											shareString += ", " + DateUtils.formatDateTime(this, date.getTime(), 
										    		  DateUtils.FORMAT_ABBREV_ALL
										    		    | DateUtils.FORMAT_SHOW_DATE);
										}	
									}
								} else if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										shareString += DateUtils.formatDateTime(this, date.getTime(), 
									    		  DateUtils.FORMAT_ABBREV_ALL
									    		    | DateUtils.FORMAT_SHOW_DATE);
									}
								}
								shareString += ")";
							}
							shareString += " ";
							shareString += currentItem.getUri();
						}
					} else {
						shareString = activityTitle;
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, shareString));

					shareProvider.setShareIntent(intent);
				}
			}
		} else {
			// With sharing off, the share item is removed from the inflated menu.
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.addMenuItems(inflater, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		// Stops the blinking timer, then drops the background image so the bitmap is no longer
		// held by this screen.
		stopIndicator();
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist tempPlaylist = Podcast23698_PlaylistManager
					.getCurrentPlaylist();
			// The manager's playlist replaces the current one only when it is non-null, and a
			// missing TRACK_INDEX leaves the shown track as it is.
			if (tempPlaylist != null) {
				playlist = tempPlaylist;
			}

			int trackIndex = intent.getIntExtra(
					"TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.preferences: {
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		}

		case R.id.goto_current_track: {
			if (playlist != null) {
				int trackIndex = playlist.getCurrentIndex();
				// The service-side current index is shown if there is one; -1 gives a toast
				// instead.
				if (trackIndex != -1) {
					showTrack(trackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		}

		case R.id.rewind: {
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem item2 = playlist.getCurrentItem();
					if (item2 != null) {
						cacheService.putInt(item2.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		}

		case R.id.download: {
			if (cacheService != null) {
				cacheService.downloadAudio(getCurrentFile(), false, false);
			} else {
				Intent intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD",
						null, this.getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI",
						getCurrentFile());
				intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		}

		case R.id.cancel_download: {
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			break;
		}

		case R.id.delete: {
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentFile());
			} else {
				Intent intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE",
						null, this.getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			break;
		}

		case R.id.stop: {
			if (isPlayingPlaylist()) {
				startService(new Intent("com.mivorio.dev628627.app632119.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class));
			}
			break;
		}

		default: {
			if (!ActionBarHelper.handleMenuItem(this, item)) {
				handled = super.onOptionsItemSelected(item);
			} else {
				handled = true;
			}
			break;
		}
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
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 0: {
			AboutDialogHelper.refreshAnalyticsNotice(dialog);
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			// The goto item appears only when the service plays this playlist and its index is
			// valid but differs from the shown track. For example, index -1 hides it.
			if (playlist == null || audioService == null) {
				gotoTrackItem.setVisible(false);
			} else {
				boolean playlistMatches = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (playlistMatches) {
					int playlistIndex = playlist.getCurrentIndex();
					boolean currentTrackChanged = (playlistIndex != -1 && playlistIndex != currentTrack);
					gotoTrackItem.setVisible(currentTrackChanged);
				} else {
					gotoTrackItem.setVisible(false);
				}
			}
		}

		// The same rules as updateDownloadMenu, except that cancel is shown for QUEUED as well as
		// DOWNLOADING.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(currentTrack);
			boolean isDownloadable = currentItem != null 
					&& currentItem.isDownloadable() && !cacheService.isStored(currentFile);
			if (downloadItem != null) {
				downloadItem
						.setVisible(isDownloadable && isDownloadable(currentFile));
			}
			if (cancelDownloadItem != null) {				
				cancelDownloadItem
						.setVisible(isDownloadable
								&& isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem
						.setVisible(isDownloadable && cacheService.isStored(getCurrentFile()));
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
		// Saved so that onCreate can restore the shown track after a restart.
		outState.putInt("Track", currentTrack);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);

		// The playlist is fetched only when none is set yet, so a playlist adopted from the
		// service is kept.
		if (playlist == null) {
			playlist = Podcast23698_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast23698_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A known track is shown again; otherwise the TRACK_INDEX extra of the launching
			// intent is used, if present.
			if (currentTrack != -1) {
				showTrack(currentTrack);
			} else {
				Intent intent = this.getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra(
							"TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		
		// The preference is read again on each start, so a change made in PodcastPreferences
		// applies on return.
		playbackMode = PodcastPreferences.getPlayMode(this);

		// The flag is set before bindService so that a second start before the connection arrives
		// does not bind twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.START", null,
					this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent cacheServiceIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.START",
					null, this.getApplicationContext(), AudioCacheService.class);

			bindService(cacheServiceIntent, cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start. onStop unregisters it and sets
		// it to null, so the next start registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev628627.app632119.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Podcast23698_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (downloaderReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev628627.app632119.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new Podcast23698_Episode$FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				this.registerReceiver(downloaderReceiver, downloadFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new Podcast23698_Episode$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				this.registerReceiver(cacheReceiver, cacheFilter);
			}
		}
		
		// Without a bound audio service this does nothing; AudioConnection calls it again once the
		// service connects.
		updateProgress();
		
		Analytics.startSession(this, "Podcast Episode");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The cache is written to Podcast23698_cache.dat on every stop, directly or through a
		// SAVE_CACHE intent when not bound.
		if (cacheService != null) {
			cacheService.startSaving("Podcast23698_cache.dat");
		} else {
			Intent saveIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.SAVE_CACHE", null, 
					this.getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.mivorio.dev628627.app632119.extra.FILENAME", "Podcast23698_cache.dat");
			startService(saveIntent);
		}
		
		// Unbinding also covers a bind still in progress, and clearing the flags lets onStart bind
		// again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The cached views are dropped here and looked up again on next use.
		statusText = null;
		seekBar = null;
		
		LifecycleHelper.onStop(this);
		Analytics.endSession(this);
	}

	static final class PlayClickListener implements View.OnClickListener {
		final Podcast23698_Episode episode;

		private PlayClickListener(Podcast23698_Episode episode) {
			this.episode = episode;
		}

		/**
		 * The extra byte parameter only selects this constructor; it delegates to the private one.
		 */
		PlayClickListener(Podcast23698_Episode episode, byte unused) {
			this(episode);
		}

		@Override
		public void onClick(View view) {
			episode.playWithMode(episode.playbackMode);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23698");
		}
	}

	static final class PauseClickListener implements View.OnClickListener {
		final Podcast23698_Episode episode;

		private PauseClickListener(Podcast23698_Episode episode) {
			this.episode = episode;
		}

		PauseClickListener(Podcast23698_Episode episode, byte unused) {
			this(episode);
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
	static final class AudioConnection implements ServiceConnection {
		final Podcast23698_Episode episode;

		AudioConnection(Podcast23698_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
			episode.serviceBound = true;
			episode.serviceBinding = false;
			// The progress is refreshed first. It uses the playlist held at this point, before any
			// switch below.
			episode.updateProgress();
			if (episode.playlist != null) {
				Playlist serviceList = episode.audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this screen's playlist and is
				// reset.
				if (serviceList == null || serviceList.size() == 0) {
					episode.audioService.setPlaylist(episode.playlist);
					episode.audioService.resetPlayer();
				} else if (episode.playlist.isSamePlaylist(serviceList)) {
					// When both hold the same playlist, the screen adopts the service's instance,
					// so its current index and state come from the service.
					episode.playlist = serviceList;
				} else if (serviceList.getPlaybackState() == PlaybackState.Stopped) {
					episode.audioService.setPlaylist(episode.playlist);
					episode.audioService.resetPlayer();
				}
				episode.invalidateOptionsMenu();
				// Paused on the shown track, the time stops blinking so it reads as a still
				// position.
				if (episode.playlist.getCurrentIndex() == episode.currentTrack
						&& episode.audioService.getState() == PlaybackState.Paused
						&& AudioItem.isSame(episode.playlist.getCurrentItem(), episode.audioService.getCurrentItem())) {
					episode.stopIndicator();
				}
			} else {
				Playlist serviceList = episode.audioService.getPlaylist();
				// With no playlist of its own, the screen takes the service's only when the owner
				// type is 2 and its episode class name equals this class's name.
				if (serviceList != null && serviceList.size() > 0 && episode.audioService.getOwnerType() == 2
						&& episode.getClass().getName().equals(serviceList.getEpisodeClassName())) {
					episode.playlist = serviceList;
					episode.showTrack(serviceList.getCurrentIndex());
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
	 * Keeps cacheService in step with the binding; the shown track's status and saved position
	 * come from the cache once it is bound.
	 */
	static final class CacheConnection implements ServiceConnection {
		final Podcast23698_Episode episode;

		CacheConnection(Podcast23698_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
			episode.cacheServiceBound = true;
			episode.cacheServiceBinding = false;
			// The cache file is selected before any status or position is read from it below.
			episode.cacheService.switchCache("Podcast23698_cache.dat");
			if (episode.playlist != null) {
				AudioItem item = episode.playlist.getItem(episode.currentTrack);
				if (item != null) {
					episode.refreshStatus(item.getUri());
					// When the shown track is the one playing, updateProgress shows the live
					// position, so the saved one is not applied.
					if (!episode.isPlayingCurrentTrack()) {
						episode.restoreProgress(item.getUri());
					}
				}
				episode.updateDownloadMenu();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.cacheServiceBound = false;
			episode.cacheService = null;
		}
	}

	/**
	 * Blinks the time while the track plays or loads.
	 */
	static final class TickListener implements Runnable {
		final Podcast23698_Episode episode;

		TickListener(Podcast23698_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			if (episode.currentTimeText != null) {
				// Each tick flips the visibility; INVISIBLE keeps the text's space in the layout.
				episode.currentTimeText.setVisibility(episode.timeVisible ? View.VISIBLE : View.INVISIBLE);
				episode.timeVisible = !episode.timeVisible;
			}
		}
	}

	/**
	 * Shows the playing position, again every second while playing.
	 */
	static final class UpdateRunnable implements Runnable {
		final Podcast23698_Episode episode;

		UpdateRunnable(Podcast23698_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			episode.updateProgress();
		}
	}

	/**
	 * A drag of the seek bar seeks when the shown track plays, and is kept as its saved position.
	 */
	static final class SeekListener implements SeekBar.OnSeekBarChangeListener {
		final Podcast23698_Episode episode;

		SeekListener(Podcast23698_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				// The service seeks only when it plays the shown track. The dragged position is
				// still shown and saved for the next start.
				if (episode.isPlayingCurrentTrack()) {
					episode.audioService.seekTo(progress);
				}
				episode.setCurrentTime(TimeFormatter.formatMillis(progress));
				if (episode.cacheService != null) {
					episode.cacheService.putInt(episode.getCurrentFile(), progress);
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
		final Podcast23698_Episode$AudioCacheServiceReceiver receiver;

		ClearStatusRunnable(Podcast23698_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void run() {
			Podcast23698_Episode episode = receiver.episode;
			// The player's playing or paused state wins. Otherwise the cache's status for the
			// shown file is used, and with neither service bound the text stays as it is.
			if (episode.audioService != null && episode.audioService.isPlaying()) {
				episode.setStatus(CacheStatus.PLAYING);
			} else if (episode.audioService != null && episode.audioService.isPaused()) {
				episode.setStatus(CacheStatus.PAUSED);
			} else if (episode.cacheService != null) {
				episode.setStatus(episode.cacheService.getStatus(episode.getCurrentFile()));
			}
			episode.updateDownloadMenu();
		}
	}
}
