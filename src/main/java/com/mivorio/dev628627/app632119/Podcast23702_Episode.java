/*
 * Shows one episode of the current podcast playlist and drives its playback, download and
 * deletion. onStart binds AudioService and AudioCacheService and registers three broadcast
 * receivers; onStop saves the cache and undoes all of it. The receivers and the two
 * ServiceConnection classes call back into package-visible methods such as showTrack,
 * setPlaybackState and updateDownloadMenus. trackIndex selects the shown playlist item, and
 * getCurrentFile derives its URI, which keys the cache's status and saved seek position. Commands
 * come from the play and pause buttons, the context menu (ids 11 to 19) and the options menu, and
 * end in direct service calls or in intents to the services.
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

public class Podcast23702_Episode extends SherlockActivity {
	/**
	 * Created on the thread that builds the activity; AudioCacheServiceReceiver posts delayed
	 * status clears to it.
	 */
	final Handler handler = new Handler();

	private ImageView backgroundImage;
	private ImageButton playButton, pauseButton;
	ProgressBar downloadProgress;
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText, statusText;
	
	/**
	 * Static, so one value serves every instance; it gates the download entries in the context
	 * menu and the download items in onPrepareOptionsMenu.
	 */
	private static boolean showContextActions = true;
	
	private View buttonsView;
	
	/**
	 * Built around PulseTask, which toggles the current-time text; startPulse runs it while paused
	 * and stopPulse ends it.
	 */
	private RepeatingTimer timeBlinker = new RepeatingTimer(new PulseTask(this));
	
	/**
	 * Both listeners are created once; updatePlayButtons swaps them on buttonsView so one tap area
	 * plays or pauses.
	 */
	private PlayClickListener playClickListener = new PlayClickListener(this);
	private PauseClickListener pauseClickListener = new PauseClickListener(this);

	/**
	 * The receiver fields are non-null from registration in onStart until onStop unregisters them,
	 * and the null checks keep a second onStart from registering twice.
	 */
	private Podcast23702_Episode$AudioServiceReceiver audioReceiver;
	private Podcast23702_Episode$AudioCacheServiceReceiver cacheReceiver;
	private Podcast23702_Episode$FileDownloaderReceiver downloaderReceiver;
	/**
	 * These connections set audioService and cacheService when binding completes and clear them on
	 * disconnect.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Shared by all instances; supplies the action bar icon set up in onCreate.
	 */
	private static ActionBarIcons actionBarStyler = new ActionBarIcons();
	
	
	/**
	 * Set from bindService until onServiceConnected. Together with serviceBound it stops onStart
	 * from binding twice and tells onStop that unbindService is needed.
	 */
	private boolean serviceBinding;
	boolean serviceBound;
	
	AudioService audioService;
	
	/**
	 * Plays the same role for the cache service as serviceBinding does for the audio service.
	 */
	private boolean cacheBinding;
	boolean cacheServiceConnected;
	/**
	 * Flipped by each PulseTask run so the time alternates between visible and invisible.
	 */
	boolean timeVisible;
    AudioCacheService cacheService;
    
	Playlist playlist;
	/**
	 * -1 means no track is shown; getCurrentFile then returns "". Saved as "Track" in the instance
	 * state.
	 */
	int trackIndex = -1;
	
	/**
	 * Index from ActionBarHelper for the title lookup; -1 until set in onCreate, and a negative
	 * result falls back to the app name.
	 */
	int themeResId = -1;
	
	private boolean showShareAction = false;
	
	/**
	 * Replaced in every onStart by the preference value; used by the play button and context entry
	 * 15.
	 */
	PlayMode streamMode = PlayMode.STREAM;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.podcast_episode_podcast23702);
		Analytics.init(this);
		
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			try {
				// If the colour string cannot be parsed, the text keeps the layout's colour.
				statusText.setTextColor(ColorUtils.parseColorString("#bebebe"));
			}
			catch (IllegalArgumentException iae) {
				// Ignore if invalid
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons for a context menu makes a long press open
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (themeResId == -1)
			themeResId = ActionBarHelper.getActivityIndex(this, "com.mivorio.dev628627.app632119.Podcast23702");
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, actionBarStyler.getIcon(this, "list"));
			if (themeResId >= 0)
				ActionBarHelper.setActionBarTitle(actionBar, ActionBarHelper.getTitle(this, themeResId));
			else
				ActionBarHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
		}
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast23702_background_image);
		
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7F333333);
		}

		// trackIndex is restored here, but showTrack runs only if playlist is already set;
		// otherwise onStart shows the restored index once it fetches the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast23702_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		LifecycleHelper.onCreate(this);
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	

	
	/**
	 * Finds the seek bar on first use and keeps it; onStop clears the field so the next call looks
	 * it up again.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * The cache's status wins unless it is NONE. Example: while playing a stored file whose cache
	 * status is DOWNLOADED, resolveStatus(file, PLAYING) returns DOWNLOADED; with no cache service
	 * or status NONE it returns PLAYING.
	 */
	final CacheStatus resolveStatus(String file, CacheStatus entryStatus) {
		CacheStatus status = cacheService != null ? cacheService.getStatus(file) : CacheStatus.NONE;
		if (status == CacheStatus.NONE)
			status = entryStatus;
		return status;
	}
	
	/**
	 * Does nothing when there is no playlist or getItem returns no item for newIndex; trackIndex
	 * changes only for a found item.
	 */
	void showTrack(int newIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(newIndex);
			if (item != null) {
				trackIndex = newIndex;
				
				String title = item.getTitle();
				String description = item.getDescription();
				String date = null;
				if (item.getDate() != null && item.getDate().length() > 0) {
					Date parsedDate = DateParser.parse(item.getDate());
					Date currentDate = new Date();
					if (parsedDate != null) {
						// Dates are shown relative to now at minute resolution with abbreviated
						// words; a date DateParser cannot read is shown as given.
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
						date = item.getDate();
				}
				else {
					date = "";
				}
				
				
				TextView view = (TextView) findViewById(R.id.title_text);
				if (view != null)
					view.setText(title);
				view = (TextView) findViewById(R.id.track_text);
				if (trackIndex == -1 || playlist == null) {
					if (view != null)
						view.setVisibility(View.GONE);
				}
				else {
					// Shown one-based: trackIndex 0 in a playlist of 12 gives the values 1 and 12
					// for the "x of y" string.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (view != null) {
						view.setText(trackText);
						view.setVisibility(View.VISIBLE);
					}
				}
				view = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (view != null) {
						view.setText(date);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				view = (TextView) findViewById(R.id.description_text);
				if (view != null) {
					if (description != null)
						view.setText(description);
					else
						view.setText(getString(R.string.no_description));
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				
				
				String artistTextValue = "";
				if (artistTextValue.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artistTextValue);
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
				
				// Status and saved position are read from the cache before the duration and
				// service state below can overwrite them.
				updateStatus(item.getUri());
				restoreProgress(item.getUri());
				
				if (item.getDuration() > 0) {
					String durationText = TimeFormatter.formatSeconds(item.getDuration());
					setTotalTime(durationText);
					if (getSeekBar() != null)
						seekBar.setMax(item.getDuration() * 1000);
				}
				
				updateGotoMenu();
				updateDownloadMenus();
				
				// With a bound service the screen mirrors its state, as setPlaybackState does;
				// without one the cache status set above stays.
				if (audioService != null) {
					updatePlayButtons(audioService.isPlaying());
					
					PlaybackState state = audioService.getState();
					if (state == PlaybackState.Playing) {
						updateSeekBar();
						stopPulse();
						setPlaybackStatus(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
					}
					else if (state == PlaybackState.Paused) {
						startPulse();
						setPlaybackStatus(CacheStatus.PAUSED);
					}
					else if (state == PlaybackState.Stopped) {
						resetProgress();
						stopPulse();
						setPlaybackStatus(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
					}
					else if (state == PlaybackState.Preparing) {
						stopPulse();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							// Buffering is shown only for downloadable items that are not stored,
							// since a stored file plays from local storage.
							if (currentItem != null && currentItem.isDownloadable()
									&& (cacheService == null || !cacheService.isStored(currentItem.getUri())))
								setStatusText(getString(R.string.buffering));
						}
					}
				}
				

				// Track event
				Analytics.trackEvent("Podcast (" + ActionBarHelper.getTitle(this, themeResId) + ")", "Show Track", title);

			}
		}
	}
	
	/**
	 * startService keeps the service running after unbinding. It is bound only when not already
	 * bound; then onServiceConnected refreshes the seek bar. When it is already bound, the seek
	 * bar is refreshed here.
	 */
	void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}
	
	private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
		// An id already in the menu is skipped, so an entry is never listed twice.
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleRes);
		}
	}

	
	void updateDownloadProgress(int progress, int max) {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			// The bar stays visible only while progress is below max: 40 of 100 shows it, 100 of
			// 100 hides it.
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Maps a service state to the play or pause button, the seek bar, the time blinking and the
	 * status text; Paused starts the blinking and the other states stop it.
	 */
	void setPlaybackState(PlaybackState state) {
		updatePlayButtons(state == PlaybackState.Playing);
		if (state == PlaybackState.Playing) {
			updateSeekBar();
			stopPulse();
			setPlaybackStatus(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
		}
		else if (state == PlaybackState.Paused) {
			startPulse();
			setPlaybackStatus(CacheStatus.PAUSED);
		}
		else if (state == PlaybackState.Stopped) {
			resetProgress();
			stopPulse();
			setPlaybackStatus(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
		}
		else if (state == PlaybackState.Preparing) {
			stopPulse();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null && currentItem.isDownloadable()) {
					boolean stored = cacheService != null ? cacheService.isStored(currentItem.getUri()) : false;
					if (!stored)
						setStatusText(getString(R.string.buffering));
				}
			}
			
		}
	}
	
	/**
	 * Needs a file, a bound cache and a playlist. The status is stored with the service's current
	 * position when one is available; with no bound service or a position of -1, only the status
	 * is stored.
	 */
	void updateCacheStatus(String file, CacheStatus status) {
		if (file != null && cacheService != null && playlist != null) {
			int duration = -1;
			if (audioService != null)
				duration = audioService.getPosition();
			if (duration != -1)
				cacheService.putStatusWithInt(file, duration, status);
			else
				cacheService.putStatus(file, status);
		}
	}
	
	void setPlaybackStatus(CacheStatus status) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			// STOPPED and READY show an empty status line; every other status shows its label.
			if (status != CacheStatus.STOPPED && status != CacheStatus.READY)				
				statusText.setText(status.getLabel(this));
			else
				statusText.setText("");
		}
	}
	
	/**
	 * Three paths: play directly for local items and live streams; play or stream other
	 * downloadable items through the cache; otherwise download first. The service is given the
	 * playlist and reset before the intent is sent.
	 */
	private void playTrack(PlayMode playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service gets this screen's playlist and a reset before the play intent, so
			// TRACK_INDEX refers to this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resetPlayer();
				audioService.setUserInitiated(true);
			}
			
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				if (currentItem.isLocal() || currentItem.isLiveStream()) {
					Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
					// Playback resumes where the seek bar stands, and that position is also saved
					// in the cache for the item.
					int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", position);
					
					if (cacheService != null)
						cacheService.putInt(currentItem.getUri(), position);
			
					setPlaybackStatus(CacheStatus.PLAYING);
					startAudioService(intent);
				}
				else if (!currentItem.isLiveStream() && currentItem.isDownloadable())  {
					if (cacheService != null) {
						if (cacheService.isStored(currentItem.getUri())) {
							Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							intent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", position);
							
							cacheService.putInt(currentItem.getUri(), position);
							
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri())) {
								if (audioService.isStreaming())
									setPlaybackStatus(CacheStatus.STREAMING);
								else
									setPlaybackStatus(CacheStatus.PLAYING);
							}
							else {
								setPlaybackStatus(CacheStatus.PLAYING);
							}
							startAudioService(intent);
						}
						else {
							// An item not in the cache is streamed only in STREAM mode; in any
							// other mode it is downloaded first.
							if (playerType == PlayMode.STREAM) {
								Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", position);
								
								cacheService.putInt(currentItem.getUri(), position);
								
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri())) {
									if (audioService.isPlayingLocal())
										setPlaybackStatus(CacheStatus.PLAYING);
									else 
										setPlaybackStatus(CacheStatus.STREAMING);
								}
								else {
									setPlaybackStatus(CacheStatus.STREAMING);
								}
								startAudioService(intent);
							}
							else {
								// canDownload fails while the item is queued, downloading,
								// downloaded or playing, so repeated taps do not start another
								// download.
								if (canDownload(currentItem.getUri())) {
									// Download and save the audio
									String uri = currentItem.getUri();
									if (uri != null && uri.length() > 0) {
										if (StorageUtils.isExternalStorageAvailable()) {
											// The seek position is saved before the download,
											// using the same call as context entry 11 (download
											// and play).
											cacheService.putInt(currentItem.getUri(), getSeekPosition());
											if (!cacheService.downloadAudio(uri, false, true)) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * While playing, buttonsView pauses on tap and the pause button shows; otherwise it plays and
	 * the play button shows.
	 */
	void updatePlayButtons(boolean playing) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		

	}
	
	/**
	 * False without a bound cache service.
	 */
	private boolean canDownload(String uri) {
		boolean can = false;
		
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			can = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED 
					&& status != CacheStatus.PLAYING;
		}
		
		return can;
	}
	
	/**
	 * True when the service's current item belongs to this playlist at any index;
	 * isCurrentTrackActive also requires the shown index.
	 */
	private boolean hasPlayingTrack() {
		return audioService != null && playlist != null && playlist.contains(audioService.getCurrentItem().getUri());
	}
	
	private boolean isQueuedOrDownloading(String uri) {
		boolean queuedOrDownloading = false;
		
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			queuedOrDownloading = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
		}
		
		return queuedOrDownloading;
	}
	
	void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.contains(audioService.getCurrentItem().getUri())
				&& audioService.getTrackIndex() == trackIndex;
	}
	
	/**
	 * Null and empty URIs never match, even when getCurrentFile() itself returns "".
	 */
	final boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0
				&& uri.equals(getCurrentFile());
	}
	
	final void pausePlayback() {
		// Pausing applies only when the service plays the shown track; otherwise nothing is stored
		// or sent.
		boolean isQueuedTrack = audioService != null && playlist != null && playlist.contains(audioService.getCurrentItem().getUri())
				&& audioService.getTrackIndex() == trackIndex;
		
		if (isQueuedTrack) {
			// PAUSED is stored before the PAUSE intent so the cache reflects it even before the
			// service reports the change.
			if (cacheService != null) 
				cacheService.putStatus(getCurrentFile(), CacheStatus.PAUSED);

			Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	final void setStatusText(String status) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setText(status);
		}
	}
	
	private int getSeekPosition() {
		int position = 0;
		// Falls back to 0 when the layout has no seek bar.
		if (getSeekBar() != null)
			position = seekBar.getProgress();
		return position;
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
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		// Stops the blink timer and drops the background drawables once the screen is destroyed.
		if (timeBlinker != null)
			timeBlinker.stop();
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	final void updateStatus(String uri) {
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			setPlaybackStatus(status);
		}
	}
	
	final String getCurrentFile() {
		// "" when there is no playlist or trackIndex is outside it, for example -1.
		return playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).getUri() : "";
	}
	
	final void restoreProgress(String uri) {
		if (cacheService != null) {
			int position = cacheService.getInt(uri);
			// A saved position of 0 leaves the seek bar and time as they are.
			if (position > 0 && getSeekBar() != null) {
				String durationText = TimeFormatter.formatMillis(position);
				seekBar.setProgress(position);
				setCurrentTime(durationText);
			}
		}
	}
	
	final void updateGotoMenu() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			// Shown when the service plays an item of this playlist while a different index is
			// shown, so the user can jump to it; the menu is invalidated only when visibility
			// changes.
			boolean show = audioService != null && trackIndex != -1 && hasPlayingTrack() && (playlist == null || playlist.getCurrentIndex() != trackIndex);
			
			if (visible != show) {
				gotoTrackItem.setVisible(show);
				invalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTime(String time) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}
	
	/**
	 * Recomputes the three download items from the cache, and with no cache or playlist hides them
	 * all; invalidateOptionsMenu runs only if a visibility changed.
	 */
	final void updateDownloadMenus() {
		boolean menuItemsChanged = false;

		if (cacheService != null && playlist != null)
		{
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadableItem = item != null && item.isDownloadable();
			boolean isStored = cacheService.isStored(file);
			boolean displayDownloadOptions = downloadableItem && !isStored;

			boolean oldValue = false;
			boolean newValue = false;

			if (downloadItem != null) {
				oldValue = downloadItem.isVisible();
				newValue = displayDownloadOptions && canDownload(file);
				if (oldValue != newValue) {
					menuItemsChanged = true;
					downloadItem.setVisible(newValue);
				}
			}
			if (cancelDownloadItem != null) {
				oldValue = cancelDownloadItem.isVisible();
				// The cancel item follows the DOWNLOADING status, so it appears and disappears as
				// download broadcasts arrive.
				newValue = displayDownloadOptions && cacheService != null && cacheService.getStatus(file) == CacheStatus.DOWNLOADING;
				if (oldValue != newValue) {
					menuItemsChanged = true;
					cancelDownloadItem.setVisible(newValue);
				}
			}
			if (deleteItem != null) {
				oldValue = deleteItem.isVisible();
				newValue = displayDownloadOptions && cacheService.isStored(getCurrentFile());
				if (oldValue != newValue) {
					menuItemsChanged = true;
					deleteItem.setVisible(newValue);
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				menuItemsChanged = true;
				downloadItem.setVisible(false);
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				menuItemsChanged = true;
				cancelDownloadItem.setVisible(false);
			}
			
			if (deleteItem != null && deleteItem.isVisible()) {
				menuItemsChanged = true;
				deleteItem.setVisible(false);
			}
		}
		
		if (menuItemsChanged)
			invalidateOptionsMenu();
	}
	
	final void setCurrentTime(String time) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Looks up the seek bar if needed, then puts progress and the shown time back to zero.
	 */
	final void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	

	/**
	 * Posted on the seek bar one second after an update while playing; its run calls
	 * updateSeekBar, which posts it again, giving a once-per-second refresh that stops when
	 * playback does.
	 */
	Runnable progressUpdater = new ProgressUpdater(this);

	final void updateSeekBar() {
		// Looked up again on every call, so the field follows the current layout.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isQueuedTrack = playlist != null && playlist.contains(audioService.getCurrentItem().getUri())
					&& audioService.getTrackIndex() == trackIndex;

			// The live position is used only when the service is prepared and plays the shown
			// track; otherwise the cached position is shown.
			if (audioService.isPrepared() && isQueuedTrack) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				
				String durationText;
				if (position > 0) {
					durationText = TimeFormatter.formatMillis(position);
					seekBar.setProgress(position);
					setCurrentTime(durationText);
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int duration = audioService.getDuration();
				if (duration > 0)
					setTotalTime(TimeFormatter.formatMillis(duration));
				else
					setTotalTime("0:00");
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			}
			else {
				// Check whether the item is cached, and retrieve its position
				if (cacheService != null) {
					// Without an item or a cached position above 0 the bar goes back to 0.
					AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
					if (currentItem != null) {
						int position = cacheService.getInt(currentItem.getUri());
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatMillis(position));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					else seekBar.setProgress(0);
				}
				else seekBar.setProgress(0);
			}
			
			// A new listener is attached on each refresh so drags on the current seek bar seek and
			// save.
			seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
			
			boolean isPlaying = audioService.isPlaying();
			// The pause button shows only when the service plays this very track, not another
			// item.
			updatePlayButtons(isPlaying && isQueuedTrack);

		}
	}
	
	final void startPulse() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}
	
	final void stopPulse() {
		// Besides stopping the timer, this makes the time visible again in case the blink left it
		// hidden.
		if (timeBlinker != null && currentTimeText != null) {
			timeBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		// Finishes the screen after LifecycleHelper has handled the back press.
		finish();
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		Intent intent;

		// Ids 11 to 19 match the entries added in onCreateContextMenu.
		switch (item.getItemId()) {
			case 11: {
				if (cacheService != null) {
					cacheService.downloadAudio(getCurrentFile(), false, true);
				}
				else {
					// Without a bound cache the same request goes as an intent with AUTOPLAY true;
					// the cache receiver then starts playback when DOWNLOADED or ALREADY_IN_CACHE
					// arrives.
					intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", true);
					startService(intent);
				}
						
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast23702");

				break;
			}
			case 12: {
				if (cacheService != null) {
					cacheService.downloadAudio(getCurrentFile(), false, false);
				}
				else {
					intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			case 13: {
				if (cacheService != null) {
					// Cancelling needs the bound cache service; no intent is sent otherwise.
					cacheService.cancelDownload(getCurrentFile());
				}
				break;
			}
			case 14: {
				// Entry 14 always streams, while entry 15 uses the preference-driven streamMode.
				playTrack(PlayMode.STREAM);
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast23702");
				break;
			}
			case 15: {
				playTrack(streamMode);
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast23702");
				break;
			}
			case 16: {
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				break;
			}
			case 17: {
				if (hasPlayingTrack()) {
					intent = new Intent("com.mivorio.dev628627.app632119.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			}
			case 18: {
				if (hasPlayingTrack()) {
					// Rewind seeks the service and saves 0 for the playlist's current item; the
					// seek bar is reset only when that item is the shown track.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							cacheService.putInt(audioItem.getUri(), 0);
					}
					
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			}
			case 19: {
				if (cacheService != null) {
					// Deletion goes straight to the bound cache or, when it is unbound, as a
					// DELETE intent; the DELETED broadcast updates the screen either way.
					cacheService.deleteItem(getCurrentFile());
				}
				else {
					intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;
			}
			default: {
				result = super.onContextItemSelected(item);
			}
		}

		return result;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Without a bound cache and a playlist the menu has only its header.
			if (cacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// Items that can still be downloaded get download, cancel and stream entries;
				// stored or non-downloadable items get play, pause and stop.
				if (item != null && item.isDownloadable() && !cacheService.isStored(getCurrentFile())) {
					if (showContextActions && canDownload(getCurrentFile())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentFile())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					
					// Streaming is offered only while the file is not streamed, downloaded or in use
					String file = getCurrentFile();
					// Example: a file with status NONE can be streamed, while QUEUED also passes,
					// so streaming is offered during a queued download.
					boolean canStream = false;
					if (cacheService != null) {
						CacheStatus status = cacheService.getStatus(file);
						canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED
								&& status != CacheStatus.PLAYING
								&& status != CacheStatus.PAUSED;
					}
					if (canStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else if (audioService != null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					// With no bound audio service isCurrentTrackActive is false, so Play is
					// offered.
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				
				// Rewind is offered only when the bar is past zero.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				if (cacheService.isStored(getCurrentFile())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 0 is the about dialog; onPrepareDialog refreshes its analytics notice each
			// time it is shown.
			case 0: {
				dialog = AboutDialogHelper.createAboutDialog(this);
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// References are kept so updateDownloadMenus, updateGotoMenu and onPrepareOptionsMenu can
		// change visibility later.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setHistoryFileName("share_history.xml");
					
					String title = "";
					String activityTitle = getTitle().toString();
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							title = item.getTitle();
							String author = item.getArtist();
							String album = item.getAlbum();
							String itemDate = item.getDate();
							boolean hasAuthor = author != null && author.length() > 0;
							boolean hasAlbum = album != null && album.length() > 0;
							boolean hasDate = itemDate != null && itemDate.length() > 0;
							// Example: title "T", author "A", album "B" and a parseable date give
							// "T (A, B, date) uri"; with only a date, "T (date) uri".
							if (hasAuthor || hasAlbum || hasDate) {
								title += " (";
								if (hasAuthor) {
									title += author;
									if (hasAlbum)
										title += ", " + album;
									if (hasDate) {
										Date date = DateParser.parse(itemDate);
										if (date != null) {
											title += ", " + DateUtils.formatDateTime(this, date.getTime(),
													DateUtils.FORMAT_ABBREV_ALL 
													| DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
								else if (hasAlbum) {
									title += album;
									if (hasDate) {
										Date date = DateParser.parse(itemDate);
										if (date != null) {
											title += ", " + DateUtils.formatDateTime(this, date.getTime(),
													DateUtils.FORMAT_ABBREV_ALL 
													| DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
								
								if (!hasAuthor && !hasAlbum && hasDate) {
									Date date = DateParser.parse(itemDate);
									if (date != null) {
										title += DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_ABBREV_ALL 
												| DateUtils.FORMAT_SHOW_DATE);
									}
								}
								title += ")";
							}
							
							title += " ";
							title += item.getUri();
						}
					}
					else {
						// Without a playlist the activity title is shared instead of an episode.
						title = activityTitle;
					}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		}
		else {
			// Share is removed from the menu when sharing is off.
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.addMenuItems(inflater, menu);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent;

		switch (item.getItemId()) {
			case R.id.download: {
				if (cacheService != null) {
					// The options-menu download does not autoplay, matching context entry 12.
					cacheService.downloadAudio(getCurrentFile(), false, false);
				}
				else {
					intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentFile());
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
			case R.id.stop: {
				if (hasPlayingTrack()) {
					intent = new Intent("com.mivorio.dev628627.app632119.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			}
			case R.id.rewind: {
				if (hasPlayingTrack()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							cacheService.putInt(audioItem.getUri(), 0);
					}
					
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			}
			case R.id.goto_current_track: {
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					// A playlist with no current index (-1) gets a toast instead of a jump.
					if (index != -1)
						showTrack(index);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
			case R.id.delete: {
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentFile());
				}
				else {
					intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;
			}
			default: {
				// Check for menu items from ActionBarHelper
				if (!ActionBarHelper.handleMenuItem(this, item)) {
					// ActionBarHelper handles its own items first; anything else goes to the
					// superclass.
					result = super.onOptionsItemSelected(item);
				}
			}
		}

		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared and sets visibility outright, so the stored item
		// state does not need to be right beforehand.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isActive = playlist.contains(audioService.getCurrentItem().getUri());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
			else 
				gotoTrackItem.setVisible(false);
		}
		
		if (showContextActions && cacheService != null && playlist != null)
		{
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadableItem = item != null && item.isDownloadable();
			boolean isStored = cacheService.isStored(file);
			boolean displayDownloadOptions = downloadableItem && !isStored;
			
			if (downloadItem != null) {
				downloadItem.setVisible(displayDownloadOptions && canDownload(file));
			}
			if (cancelDownloadItem != null) {
				// Unlike updateDownloadMenus, a queued download also shows the cancel item here.
				cancelDownloadItem.setVisible(displayDownloadOptions && isQueuedOrDownloading(file));
			}
			if (deleteItem != null)
				deleteItem.setVisible(displayDownloadOptions && cacheService.isStored(getCurrentFile()));
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 0) {
			AboutDialogHelper.refreshAnalyticsNotice(dialog);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			
			// The playlist is replaced only when the manager has one; a missing TRACK_INDEX leaves
			// the shown track unchanged.
			Playlist playlist = Podcast23702_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				this.playlist = playlist;
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (index != -1) 
				showTrack(index);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back as "Track" in onCreate.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);

		// Update the playlist
		if (playlist == null) {
			playlist = Podcast23702_PlaylistManager.getCurrentPlaylist();

			playlist = Podcast23702_PlaylistManager.getCurrentPlaylist();
		}
		
		// If a playlist is available, show the current track's information
		if (playlist != null) {
			
			// A track shown before stopping is refreshed; otherwise the launching intent's
			// TRACK_INDEX picks it.
			if (trackIndex != -1)
				showTrack(trackIndex);
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						showTrack(index);
				}
			}
		}
		
		streamMode = PodcastPreferences.getPlayMode(this);

		// Binding is skipped while a bind is bound or pending; onStop resets both flags so the
		// next onStart binds again.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			
			Intent serviceIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheServiceConnected && !cacheBinding) {
			cacheBinding = true;
			
			Intent cacheServiceIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE);	
		}
		
		if (audioReceiver == null) {
			// Includes NOW_PLAYING_TEXT_CHANGED, which the audio receiver has no branch for, so
			// such broadcasts are ignored.
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev628627.app632119.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Podcast23702_Episode$AudioServiceReceiver(this);
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}
		
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new Podcast23702_Episode$FileDownloaderReceiver(this);
			if (downloaderReceiver != null)
				registerReceiver(downloaderReceiver, filter);
		}
		
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast23702_Episode$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, filter);
		}
		
		// On a first start audioService is still null and this does nothing;
		// AudioServiceConnection calls updateSeekBar again once bound.
		updateSeekBar();

		Analytics.startSession(this, "Podcast Episode");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (cacheService != null) {
			// The cache is saved to this screen's cache file on every stop, by direct call when
			// bound or by a SAVE_CACHE intent otherwise.
			cacheService.startSaving("Podcast23702_cache.dat");
		}
		else {
			Intent intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev628627.app632119.extra.FILENAME", "Podcast23702_cache.dat");
			startService(intent);
		}
		
		// Unbinding also covers a bind still pending, and clearing both flags lets the next
		// onStart bind again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheServiceConnected || cacheBinding) {
			unbindService(cacheConnection);
			cacheServiceConnected = false;
			cacheBinding = false;

			cacheService = null;
		}

		// Receivers are unregistered so no broadcast reaches this screen while stopped.
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Cached views are dropped so the next lookups use the current layout.
		statusText = null;
		seekBar = null;
		
		LifecycleHelper.onStop(this);
		Analytics.endSession(this);
	}

	/**
	 * The play button and buttonsView use this; it plays with the preference-driven streamMode, as
	 * context entry 15 does.
	 */
	static final class PlayClickListener implements View.OnClickListener {
		final Podcast23702_Episode episode;

		PlayClickListener(Podcast23702_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.playTrack(episode.streamMode);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23702");
		}
	}

	/**
	 * pausePlayback ignores the tap when the service plays another track.
	 */
	static final class PauseClickListener implements View.OnClickListener {
		final Podcast23702_Episode episode;

		PauseClickListener(Podcast23702_Episode episode) {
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
	static final class AudioServiceConnection implements ServiceConnection {
		final Podcast23702_Episode episode;

		AudioServiceConnection(Podcast23702_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose service is an AudioService; the
			// cast fails otherwise.
			episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
			episode.serviceBound = true;
			episode.serviceBinding = false;
			// The seek bar now gets the live position, which onStart could not show before the
			// bind.
			episode.updateSeekBar();
			if (episode.playlist != null) {
				Playlist serviceList = episode.audioService.getPlaylist();
				// An empty service playlist or a stopped foreign one is replaced by this screen's;
				// the same playlist is adopted from the service so both share one index and state;
				// a foreign one still playing or paused is left alone.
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
				// If the service is paused on the shown track, the time starts blinking as
				// setPlaybackState would.
				if (episode.playlist.getCurrentIndex() == episode.trackIndex
					&& episode.audioService.getState() == PlaybackState.Paused
					&& AudioItem.isSame(episode.playlist.getCurrentItem(), episode.audioService.getCurrentItem())) {
					episode.startPulse();
				}
			} else {
				Playlist serviceList = episode.audioService.getPlaylist();
				// Adopted only when the service's owner type is 2 and its playlist names this
				// screen's class, then the service's current index is shown.
				if (serviceList != null && serviceList.size() > 0 && episode.audioService.getOwnerType() == 2
					&& episode.getClass().getName().equals(serviceList.getEpisodeClassName())) {
					episode.playlist = serviceList;
					episode.showTrack(serviceList.getCurrentIndex());
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// serviceBinding is left as it is; onStop clears it when unbinding.
			episode.serviceBound = false;
			episode.audioService = null;
		}
	}

	/**
	 * Keeps the cache service in step with the binding; the shown track's status and saved
	 * position come from the cache once it is bound.
	 */
	static final class CacheServiceConnection implements ServiceConnection {
		final Podcast23702_Episode episode;

		CacheServiceConnection(Podcast23702_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
			episode.cacheServiceConnected = true;
			episode.cacheBinding = false;
			// The cache is switched to this screen's file before any lookup, so the status and
			// positions below come from it.
			episode.cacheService.switchCache("Podcast23702_cache.dat");
			if (episode.playlist != null) {
				AudioItem item = episode.playlist.getItem(episode.trackIndex);
				if (item != null) {
					episode.updateStatus(item.getUri());
					// The saved position is restored only when the service does not play the shown
					// track, since updateSeekBar then shows the live position.
					if (!episode.isCurrentTrackActive()) {
						episode.restoreProgress(item.getUri());
					}
				}
				episode.updateDownloadMenus();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.cacheServiceConnected = false;
			episode.cacheService = null;
		}
	}

	/**
	 * Blinks the time.
	 */
	static final class PulseTask implements Runnable {
		final Podcast23702_Episode episode;

		PulseTask(Podcast23702_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			if (episode.currentTimeText != null) {
				// Each run shows the time if it was hidden and hides it if it was shown, so
				// repeated runs make it blink.
				episode.currentTimeText.setVisibility(episode.timeVisible ? View.VISIBLE : View.INVISIBLE);
				episode.timeVisible = !episode.timeVisible;
			}
		}
	}

	/**
	 * Shows the playing position, again every second while playing.
	 */
	static final class ProgressUpdater implements Runnable {
		final Podcast23702_Episode episode;

		ProgressUpdater(Podcast23702_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// updateSeekBar posts this runnable again while playing.
			episode.updateSeekBar();
		}
	}

	/**
	 * A drag of the seek bar seeks when the shown track plays, and is kept as its saved position.
	 */
	static final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		final Podcast23702_Episode episode;

		SeekBarListener(Podcast23702_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags count, so setProgress calls from code neither seek nor save.
			// Example: a drag to 30000 seeks the active track to 30000 ms, shows that time and
			// saves 30000 for the shown file.
			if (fromUser) {
				if (episode.isCurrentTrackActive()) {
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
		final Podcast23702_Episode$AudioCacheServiceReceiver receiver;

		ClearStatusRunnable(Podcast23702_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void run() {
			// The screen is reached through the receiver that posted this runnable.
			Podcast23702_Episode episode = receiver.activity;
			// Playing outranks paused, and both outrank the cache status; with neither service
			// bound only the menus are refreshed.
			if (episode.audioService != null && episode.audioService.isPlaying()) {
				episode.setPlaybackStatus(CacheStatus.PLAYING);
			} else if (episode.audioService != null && episode.audioService.isPaused()) {
				episode.setPlaybackStatus(CacheStatus.PAUSED);
			} else if (episode.cacheService != null) {
				episode.setPlaybackStatus(episode.cacheService.getStatus(episode.getCurrentFile()));
			}
			episode.updateDownloadMenus();
		}
	}
}
