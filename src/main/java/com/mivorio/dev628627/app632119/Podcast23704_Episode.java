/*
 * Shows one track of the shared podcast playlist with its title, date, description, seek bar and
 * play/pause buttons. The user can stream, download, delete, rewind, pause or stop it from context
 * and options menus. onStart binds AudioService and AudioCacheService and registers three
 * broadcast receivers; onStop saves the cache file, unbinds and unregisters, which is why every
 * service use checks for null. loadTrack is the central refresh, and receivers call back through
 * the static helpers and final methods to update status, progress and menus.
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

public class Podcast23704_Episode extends SherlockActivity
{
    /**
     * This flag gates the download entries in both the context menu and onPrepareOptionsMenu.
     */
    private static boolean showCacheControls = true;

    /**
     * Supplies the action bar icon set up in onCreate.
     */
    private static ActionBarIcons themeHelper = new ActionBarIcons();
    
    /**
     * Stays -1 until onCreate looks it up. A negative result makes the action bar fall back to the
     * app name.
     */
    int themeResId = -1;
    
    /**
     * -1 means no track is shown. Only loadTrack changes it, and only after the playlist yields an
     * item for the index. It is saved under "Track" in onSaveInstanceState.
     */
    int currentTrack = -1;
    
    /**
     * Taken from Podcast23704_PlaylistManager in onStart and onNewIntent, and handed to the audio
     * service by startPlayback.
     */
    Playlist playlist;
    /**
     * These menu items are null until onCreateOptionsMenu runs, which is why every method that
     * toggles them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    // check to see if we have a share intent to make
    private boolean hasShareOption = false;
    
    private ImageView backgroundImage;
    
    /**
     * Looked up lazily by showDownloadProgress and hideDownloadProgress.
     */
    ProgressBar downloadProgress;
    
    // our services we use to store data and control playback appropriately
    AudioService audioService;
    /**
     * serviceBinding is set before each bindService call, so onStart does not bind again while a
     * connection is still pending. onStop unbinds when either flag is set.
     */
    boolean serviceBound;
    private boolean serviceBinding;
    AudioCacheService cacheService;
    private boolean cacheServiceBinding;
    boolean cacheServiceBound;
    boolean timeVisible;
    // our receivers for using the audio service in communicating playback activities, as well as
    // updating us on our download status, as we control an AudioCacheService
    private Podcast23704_Episode$AudioServiceReceiver audioReceiver;
    private Podcast23704_Episode$FileDownloaderReceiver downloaderReceiver;
    private Podcast23704_Episode$AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * STREAM is only the default; onStart replaces it with the user's preference on every start.
     */
    PlayMode playerType = PlayMode.STREAM;
    
    /**
     * Tied to the thread that constructs the activity; the cache receiver posts delayed work on
     * it.
     */
    final Handler handler = new Handler();
    
    /**
     * setPlayPauseVisibility swaps these two listeners on the buttons container so that a tap
     * there toggles play and pause.
     */
    private EpisodePlayClickListener playClickListener =
            new EpisodePlayClickListener(this, (byte) 0);
    private EpisodeActionClickListener pauseClickListener =
            new EpisodeActionClickListener(this, (byte) 0);
    
    /**
     * Both connections are passed to bindService in onStart and to unbindService in onStop.
     */
    private ServiceConnection serviceConnection =
            new EpisodePlaybackConnection(this);
    private ServiceConnection cacheConnection =
            new EpisodeCacheConnection(this);
    
    /**
     * Cached lazily by updateStatus and setStatusText, and cleared in onStop so the next use looks
     * it up again.
     */
    private TextView statusText;
    
    // UI elements for updating our progress and status
    SeekBar seekBar;
    TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    
    /**
     * Started and stopped by startProgressTicker and stopProgressTicker.
     */
    private RepeatingTimer timeBlinker = new RepeatingTimer(new EpisodeBlinkRunnable(this));
    
    /**
     * updateProgressUi posts this runnable 1000 ms ahead while this track plays.
     */
    Runnable progressUpdater = new EpisodeProgressRunnable(this);

    /**
     * Looks the seek bar up only while the field is null. Callers test the result and then use the
     * seekBar field directly.
     */
    final SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    
    /**
     * Falls back to defaultValue when the cache service is unbound or holds NONE for the URL. For
     * example, a playing file with no cache entry yields the PLAYING default.
     */
    final CacheStatus getStatusOrDefault(String fileUrl, CacheStatus defaultValue)
    {
        CacheStatus fileStatus = CacheStatus.NONE;
        if (cacheService != null)
        {
            fileStatus = cacheService.getStatus(fileUrl);
        }
        if (fileStatus == CacheStatus.NONE)
        {
            fileStatus = defaultValue;
        }
        return fileStatus;
    }

    /**
     * When we load a new track, update UI as appropriate
     **/
    private void loadTrack(int trackIndex)
    {
        // Nothing changes for a null playlist or an index without an item, so currentTrack keeps
        // its previous value.
        if (playlist != null)
        {
            AudioItem aItem = playlist.getItem(trackIndex);
            if (aItem != null)
            {
                // currentTrack is set first, because getCurrentFileUrl and the later steps read
                // it.
                currentTrack = trackIndex;
                String title = aItem.getTitle();
                String description = aItem.getDescription();
                String publishDate = "";
                // A parsable date becomes a relative span with minute resolution and abbreviated
                // month. An unparsable date is shown raw, and an empty one hides the date view.
                if ((aItem.getDate() != null) && (aItem.getDate().length() > 0))
                {
                    Date published = DateParser.parse(aItem.getDate());
                    Date now = new Date();
                    if (published != null)
                    {
                        publishDate = DateUtils.getRelativeTimeSpanString(published.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        publishDate = aItem.getDate();
                    }
                }
                String artistName = "";
                String trackInfo = "";
                
                // now that we have all the parts, update our various fields
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(title);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if ((currentTrack != -1) && (playlist != null))
                {
                    // The index is shown 1-based against the playlist size; index 0 of a 12-item
                    // playlist is formatted with 1 and 12.
                    trackInfo = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
                    if (trackText != null)
                    {
                        trackText.setText(trackInfo);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackText != null)
                    {
                        trackText.setVisibility(View.GONE);
                    }
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if ((publishDate != null) && (publishDate.length() > 0))
                {
                    if (dateText != null)
                    {
                        dateText.setText(publishDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateText != null)
                    {
                        dateText.setVisibility(View.GONE);
                    }
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null)
                {
                    if (description != null)
                    {
                        descriptionText.setText(description);
                    }
                    else
                    {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // The artist heading, line and text are shown or hidden together, depending only
                // on artistName.
                if (artistName.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(artistName);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The status comes from the cache first, then any saved position. The duration
                // below then sets the seek bar's maximum.
                updateStatusFromCache(aItem.getUri());
                restoreSavedProgress(aItem.getUri());

                // The item duration is in seconds while the seek bar works in milliseconds. For
                // example, 1800 s gives a max of 1,800,000.
                if (aItem.getDuration() > 0)
                {
                    setTotalTime(TimeFormatter.formatSeconds(aItem.getDuration()));
                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(aItem.getDuration() * 1000);
                    }
                }

                // Both menu refreshes only touch items that exist, and only call
                // invalidateOptionsMenu when a visibility actually changes.
                updateGotoTrackItem();
                updateDownloadMenuItems();
                
                // adjust our play/pause controls appropriately
                if (audioService != null)
                {
                    // If the audio service is bound, the controls follow its current state using
                    // the same cases as showPlaybackState. When the service is not yet bound this
                    // part is skipped, and the receivers or onStart bring the controls up to date
                    // later.
                    setPlayPauseVisibility(audioService.isPlaying());
                    PlaybackState currentState = audioService.getState();
                    if (currentState == PlaybackState.Playing)
                    {
                        updateProgressUi();
                        startProgressTicker();
                        updateStatus(getStatusOrDefault(getCurrentFileUrl(), CacheStatus.PLAYING));
                    }
                    else if (currentState == PlaybackState.Paused)
                    {
                        // stop our ticker, since we aren't updating, and set our status
                        stopProgressTicker();
                        updateStatus(CacheStatus.PAUSED);
                    }
                    else if (currentState == PlaybackState.Stopped)
                    {
                        resetProgress();
                        startProgressTicker();
                        updateStatus(getStatusOrDefault(getCurrentFileUrl(), CacheStatus.STOPPED));
                    }
                    else if (currentState == PlaybackState.Preparing)
                    {
                        startProgressTicker();
                        if (playlist != null)
                        {
                            AudioItem myItem = playlist.getItem(currentTrack);
                            if (myItem != null)
                            {
                                // Buffering is shown only for a remote item that the cache does
                                // not hold. A stored or local file is written over by no status
                                // text here.
                                if (myItem.isRemote() &&
                                    ((cacheService == null) || !cacheService.isStored(myItem.getUri())))
                                {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                
                // The event is labelled with the action bar title for themeResId and the track
                // title.
                Analytics.trackEvent("Podcast (" + ActionBarHelper.getTitle(this, themeResId) +
                        ")", "Show Track", title);
            }
        }
    }

    /**
     * startService always delivers the intent. Binding happens only when no binding exists yet,
     * and an existing binding just refreshes the progress UI right away.
     */
    private void startAndBindPlayer(Intent intent)
    {
        startService(intent);
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        else
        {
            updateProgressUi();
        }
    }

    /**
     * Skips ids already in the menu, so calling this twice with the same id adds one entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resourceId)
    {
        if (menu.findItem(itemId) == null)
        {
            menu.add(Menu.NONE, itemId, Menu.NONE, resourceId);
        }
    }

    /**
     * The static helpers below are the entry points the receivers and listeners use to reach
     * private instance methods.
     */
    static void showTrack(Podcast23704_Episode episode, int trackIndex)
    {
        episode.loadTrack(trackIndex);
    }

    /**
     * The bar is visible only while progress is below max. For example, 40 of 100 shows it, and
     * 100 of 100 hides it.
     */
    static void showDownloadProgress(Podcast23704_Episode episode, int progress, int max)
    {
        if (episode.downloadProgress == null)
        {
            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
        }
        if (episode.downloadProgress != null)
        {
            episode.downloadProgress.setMax(max);
            episode.downloadProgress.setProgress(progress);
            episode.downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
        }
    }

    static void startPlayer(Podcast23704_Episode episode, Intent intent)
    {
        episode.startAndBindPlayer(intent);
    }

    static void showPlaybackState(Podcast23704_Episode episode, PlaybackState playState)
    {
        // The pause button is shown only for Playing. Every other state shows the play button.
        episode.setPlayPauseVisibility(playState == PlaybackState.Playing);
        // if this is the same item we are watching, update the progress bar as appropriate
        if (playState == PlaybackState.Playing)
        {
            episode.updateProgressUi();
            episode.startProgressTicker();
            // The cache status wins over PLAYING, so a DOWNLOADED or STREAMING entry keeps its
            // label during playback.
            episode.updateStatus(episode.getStatusOrDefault(episode.getCurrentFileUrl(), CacheStatus.PLAYING));
        }
        else if (playState == PlaybackState.Paused)
        {
            // stop our ticker, since we aren't updating, and set our status
            episode.stopProgressTicker();
            // The ticker is stopped rather than reset, so the time shown stays at the pause point.
            episode.updateStatus(CacheStatus.PAUSED);
        }
        else if (playState == PlaybackState.Stopped)
        {
            // Stopped puts progress back to zero but keeps the ticker running.
            episode.resetProgress();
            episode.startProgressTicker();
            episode.updateStatus(episode.getStatusOrDefault(episode.getCurrentFileUrl(), CacheStatus.STOPPED));
        }
        else if (playState == PlaybackState.Preparing)
        {
            episode.startProgressTicker();
            if (episode.playlist != null)
            {
                AudioItem aItem = episode.playlist.getItem(episode.currentTrack);
                if ((aItem != null) && aItem.isRemote() &&
                    ((episode.cacheService == null) || !episode.cacheService.isStored(aItem.getUri())))
                {
                    episode.setStatusText(episode.getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Thin wrapper around the private updateStatus.
     */
    static void showCacheStatus(Podcast23704_Episode episode, CacheStatus cacheStatus)
    {
        episode.updateStatus(cacheStatus);
    }

    /**
     * Thin wrapper around the private startPlayback.
     */
    static void playInMode(Podcast23704_Episode episode, PlayMode playerStyle)
    {
        episode.startPlayback(playerStyle);
    }

    /**
     * Stores the given status for the file in our cache, along with the current play position if we have one
     **/
    static void saveCacheStatus(Podcast23704_Episode episode, String fileUrl, CacheStatus cacheStatus)
    {
        // Nothing is stored without a URL, a bound cache service and a playlist.
        if ((fileUrl != null) && (episode.cacheService != null) && (episode.playlist != null))
        {
            // The position stays -1 when the audio service is unbound. In that case, or when the
            // service itself reports -1, only the status is stored.
            int playPosition = -1;
            if (episode.audioService != null)
            {
                playPosition = episode.audioService.getPosition();
            }
            if (playPosition != -1)
            {
                episode.cacheService.putStatusWithInt(fileUrl, playPosition, cacheStatus);
            }
            else
            {
                episode.cacheService.putStatus(fileUrl, cacheStatus);
            }
        }
    }

    /**
     * Looks up the bar if needed; does nothing when the layout has none.
     */
    static void hideDownloadProgress(Podcast23704_Episode episode)
    {
        if (episode.downloadProgress == null)
        {
            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
        }
        if (episode.downloadProgress != null)
        {
            episode.downloadProgress.setVisibility(View.GONE);
        }
    }

    static void showPlayButton(Podcast23704_Episode episode)
    {
        episode.setPlayPauseVisibility(false);
    }

    /**
     * STOPPED and READY clear the status line. Every other status shows its label from
     * CacheStatus.getLabel.
     */
    private void updateStatus(CacheStatus cacheStatus)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            if ((cacheStatus == CacheStatus.STOPPED) ||
                (cacheStatus == CacheStatus.READY))
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * Plays currentTrack in the requested mode. The service is first given this playlist and
     * reset, so TRACK_INDEX in the PLAY intent refers to this playlist. Local and bundled items
     * and live streams always play directly. Remote non-live items play from the cache when
     * stored, and otherwise stream or download depending on playerStyle.
     */
    private void startPlayback(PlayMode playerStyle)
    {
        // An invalid currentTrack, such as -1 before any track loads, makes this do nothing.
        if ((playlist != null) && playlist.isValidIndex(currentTrack))
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resetPlayer();
                audioService.setUserInitiated(true);
            }

            // local items and live streams play directly; remote items play from the cache, stream, or get downloaded
            // depending on the requested style
            AudioItem aItem = playlist.getItem(currentTrack);
            if (aItem != null)
            {
                // The first branch already takes every live stream, so the second one handles only
                // remote non-live items.
                if (aItem.isLocal() || aItem.isLiveStream())
                {
                    Intent playIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
                    // get our current progress bar value and store it as our resume time from
                    // this point (in case we are jumping from progressive, etc)
                    int resumeTime = getSeekPosition();
                    // Playback resumes from the seek bar's position, which is also saved to the
                    // cache so a reopened screen restores it.
                    playIntent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", resumeTime);
                    if (cacheService != null)
                    {
                        cacheService.putInt(aItem.getUri(), resumeTime);
                    }

                    // PLAYING is shown before the intent is sent, so the status line changes at
                    // once.
                    updateStatus(CacheStatus.PLAYING);

                    startAndBindPlayer(playIntent);
                }
                else if (!aItem.isLiveStream() && aItem.isRemote())
                {
                    if (cacheService != null)
                    {
                        // A file already in the cache plays through the same PLAY intent, whatever
                        // playerStyle is.
                        if (cacheService.isStored(aItem.getUri()))
                        {
                            Intent playIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", currentTrack);
                            playIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
                            // get our current progress bar value and store it as our resume time from
                            // this point (in case we are jumping from progressive, etc)
                            int resumeTime = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", resumeTime);
                            cacheService.putInt(aItem.getUri(), resumeTime);

                            // if we're already streaming the file, maintain that status
                            if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().getUri())
                                && audioService.isStreaming())
                            {
                                // STREAMING is kept when the service is already streaming this
                                // same file, so the label does not flip during the change.
                                updateStatus(CacheStatus.STREAMING);
                            }
                            else
                            {
                                updateStatus(CacheStatus.PLAYING);
                            }

                            startAndBindPlayer(playIntent);
                        }
                        else
                        {
                            // An item not yet cached is streamed in STREAM mode. In any other mode
                            // it is downloaded, if canDownloadFile allows it; otherwise nothing
                            // happens.
                            if (playerStyle == PlayMode.STREAM)
                            {
                                Intent playIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", currentTrack);
                                playIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
                                // get our current progress bar value and store it as our resume time from
                                // this point (in case we are jumping from progressive, etc)
                                int resumeTime = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", resumeTime);
                                cacheService.putInt(aItem.getUri(), resumeTime);

                                // if we're already playing the cached file, maintain that status
                                if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().getUri())
                                    && audioService.isPlayingLocal())
                                {
                                    // PLAYING is kept when the service is already playing this
                                    // file from local storage.
                                    updateStatus(CacheStatus.PLAYING);
                                }
                                else
                                {
                                    updateStatus(CacheStatus.STREAMING);
                                }
                                startAndBindPlayer(playIntent);
                            }
                            else if (canDownloadFile(aItem.getUri()))
                            {
                                String fileUrl = aItem.getUri();
                                if ((fileUrl != null) && (fileUrl.length() > 0))
                                {
                                    if (StorageUtils.isExternalStorageAvailable())
                                    {
                                        // The seek position is saved before the download starts.
                                        // The call uses the same arguments as the
                                        // download-and-play context entry.
                                        cacheService.putInt(aItem.getUri(), getSeekPosition());
                                        // A false return means the download could not be started,
                                        // and the user is told with a toast.
                                        if (!cacheService.downloadAudio(fileUrl, false, true))
                                        {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // A remote item needs the cache service to choose between cached play,
                        // streaming and download, so nothing plays until it is bound.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * The three views are looked up lazily. Exactly one of the play and pause buttons ends up
     * visible when both exist.
     */
    private void setPlayPauseVisibility(boolean audioPlaying)
    {
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        
        if (buttonsView != null)
        {
            // The buttons container's click handler is swapped to match the button that is shown.
            buttonsView.setOnClickListener(audioPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
        {
            playButton.setVisibility(audioPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(audioPlaying ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Returns false while the cache service is unbound. With the service bound, QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING block a download; for example, NONE allows one.
     */
    private boolean canDownloadFile(String fileUrl)
    {
        boolean canDownload = false;
        if (cacheService != null)
        {
            CacheStatus fileStatus = cacheService.getStatus(fileUrl);
            canDownload = ((fileStatus != CacheStatus.QUEUED) &&
                    (fileStatus != CacheStatus.DOWNLOADING) &&
                    (fileStatus != CacheStatus.DOWNLOADED) &&
                    (fileStatus != CacheStatus.PLAYING));
        }
        return canDownload;
    }
    
    /**
     * Returns true whenever the bound service holds this playlist, whatever the service's track
     * index or play state.
     */
    private boolean isCurrentTrackPlaying()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Returns false while the cache service is unbound. Otherwise it is true only for QUEUED or
     * DOWNLOADING.
     */
    private boolean isFileQueuedOrDownloading(String fileUrl)
    {
        boolean isQueued = false;
        if (cacheService != null)
        {
            CacheStatus fileStatus = cacheService.getStatus(fileUrl);
            isQueued = ((fileStatus == CacheStatus.QUEUED) ||
                    (fileStatus == CacheStatus.DOWNLOADING));
        }
        return isQueued;
    }
    
    /**
     * Unlike isCurrentTrackPlaying, this also requires the service's track index to equal the
     * shown track.
     */
    private boolean isCurrentTrackActive()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
            (audioService.getTrackIndex() == currentTrack);
    }

    /**
     * A null or empty URL never matches, even when no valid track is loaded and getCurrentFileUrl
     * returns an empty string.
     */
    final boolean isCurrentFile(String fileUrl)
    {
        return (fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl());
    }

    final void pausePlayback()
    {
        // Pausing happens only when the service is on this playlist and this track, so another
        // track's playback is left alone.
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
            (audioService.getTrackIndex() == currentTrack))
        {
            if (cacheService != null)
            {
                // PAUSED is stored in the cache before the pause intent is sent.
                cacheService.putStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
            }

            Intent pauseIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    final void setStatusText(String status)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(status);
        }
    }

    /**
     * Falls back to 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition()
    {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }
    
    /**
     * Does nothing while the cache service is unbound.
     */
    final void updateStatusFromCache(String fileUrl)
    {
        if (cacheService != null)
        {
            updateStatus(cacheService.getStatus(fileUrl));
        }
    }
    
    /**
     * Returns an empty string when the playlist is null or currentTrack is out of range.
     */
    final String getCurrentFileUrl()
    {
        return (playlist != null && playlist.isValidIndex(currentTrack)) ? playlist.getItem(currentTrack).getUri() : "";
    }
    
    /**
     * Only positive saved positions are applied. A zero or missing entry leaves the seek bar where
     * it is.
     */
    final void restoreSavedProgress(String fileUrl)
    {
        if (cacheService != null)
        {
            // See if we have a previous stored value for this item in our cache (so we know where to resume)
            int progress = cacheService.getInt(fileUrl);
            if ((progress > 0) && (getSeekBar() != null))
            {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }
    
    final void updateGotoTrackItem()
    {        
        // adjust this item to indicate whether we should be able to jump to our playing track
        if (gotoTrackItem != null)
        {
            boolean wasVisible = gotoTrackItem.isVisible();
            boolean hasMenuChange = false;
            // Shown when the bound service holds this playlist and the playlist's current index
            // differs from the shown track. For example, showing track 2 while track 5 plays makes
            // the item visible.
            boolean shouldShow = ((audioService != null) && (currentTrack != -1) &&
                isCurrentTrackPlaying() &&
                ((playlist == null) ||
                    (playlist.getCurrentIndex() != currentTrack)));
            if (wasVisible != shouldShow)
            {
                gotoTrackItem.setVisible(shouldShow);
                hasMenuChange = true;
            }
            
            // invalidateOptionsMenu runs only when the visibility actually changed.
            if (hasMenuChange)
            {
                invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String currentTimeValue)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(currentTimeValue);
        }
    }

    /**
     * Each of the three items is compared with its target visibility, and the menu is invalidated
     * only when at least one changes.
     */
    final void updateDownloadMenuItems()
    {
        // get our appropriate icons set up - check our audio item
        boolean hasMenuChange = false;
        if (cacheService != null && playlist != null)
        {
            String fileUrl = getCurrentFileUrl();
            AudioItem currentAudio = playlist.getItem(currentTrack);
            // An item is downloadable when it is remote and not yet stored.
            boolean isDownloadable = (currentAudio != null) && currentAudio.isRemote() &&
                !cacheService.isStored(fileUrl);
            
            // adjust download item
            if (downloadItem != null)
            {
                boolean wasVisible = downloadItem.isVisible();
                boolean shouldShow = isDownloadable && canDownloadFile(fileUrl);
                if (wasVisible != shouldShow)
                {
                    downloadItem.setVisible(shouldShow);
                    hasMenuChange = true;
                }
            }
            
            // adjust cancel item
            if (cancelDownloadItem != null)
            {
                boolean wasVisible = cancelDownloadItem.isVisible();
                // The cancel item is shown only while the status is DOWNLOADING.
                boolean shouldShow = isDownloadable && ((cacheService != null) &&
                    (cacheService.getStatus(fileUrl) == CacheStatus.DOWNLOADING));
                if (wasVisible != shouldShow)
                {
                    cancelDownloadItem.setVisible(shouldShow);
                    hasMenuChange = true;
                }
            }
            
            // adjust delete item
            if (deleteItem != null)
            {
                boolean wasVisible = deleteItem.isVisible();
                // The delete item is shown only for a remote item that the cache holds.
                boolean shouldShow = (currentAudio != null) && currentAudio.isRemote() &&
                    cacheService.isStored(getCurrentFileUrl());
                if (wasVisible != shouldShow)
                {
                    deleteItem.setVisible(shouldShow);
                    hasMenuChange = true;
                }
            }
        }
        else
        {
            // no items are visible - hide any that are showing
            if ((downloadItem != null) && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                hasMenuChange = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                hasMenuChange = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                hasMenuChange = true;
            }
        }
        
        if (hasMenuChange)
        {
            invalidateOptionsMenu();
        }        
    }

    final void setCurrentTime(String currentTimeValue)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(currentTimeValue);
        }
    }

    /**
     * Sets the seek bar to 0 and the time text to 0:00.
     */
    final void resetProgress()
    {
        // Reset our progress bar
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The seek bar is always looked up again here, because onStop clears the field.
     */
    final void updateProgressUi()
    {
        // bring our progress bar in line with the player, and keep it moving while this track plays
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Without a bound audio service, nothing is updated, including the listener and the
        // buttons.
        if ((seekBar != null) && (audioService != null))
        {
            // We need to know our current track both within the playlist and on our screen, to ensure
            // that we aren't updating when we shouldn't be (i.e., loading a different track)
            boolean isCurrentTrack = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.getTrackIndex() == currentTrack);

            // get our max and check the current time
            if (audioService.isPrepared() && isCurrentTrack)
            {
                // Here the service duration is already in milliseconds, unlike the seconds-based
                // item duration used in loadTrack.
                seekBar.setMax(audioService.getDuration());
                int seekTime = audioService.getPosition();
                if (seekTime > 0)
                {
                    seekBar.setProgress(seekTime);
                    setCurrentTime(TimeFormatter.formatMillis(seekTime));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // get our total time as well
                int totalTime = audioService.getDuration();
                if (totalTime > 0)
                {
                    setTotalTime(TimeFormatter.formatMillis(totalTime));
                }
                else
                {
                    setTotalTime("0:00");
                }

                // if we're still playing this track, run the updater again
                if (audioService.isPlaying())
                {
                    // The updater is re-posted only while playing, so pausing or stopping ends the
                    // one-second updates.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // It isn't the track being played - restore its saved position from the cache
                AudioItem aItem = (playlist != null) ? playlist.getItem(currentTrack) : null;
                // Another track is playing, or the player is not prepared, so the saved position
                // is shown instead. For example, a saved 90000 shows 1:30 if formatMillis renders
                // minutes and seconds.
                if ((cacheService != null) && (aItem != null))
                {
                    int savedTime = cacheService.getInt(aItem.getUri());
                    if (savedTime > 0)
                    {
                        seekBar.setProgress(savedTime);
                        setCurrentTime(TimeFormatter.formatMillis(savedTime));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // A new listener is set on each call and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener(this));

            // show the pause button only while this track is playing
            setPlayPauseVisibility(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Stopping leaves the current time text as it is.
     */
    final void stopProgressTicker()
    {
        if (timeBlinker != null)
        {
            timeBlinker.stop();
        }
    }

    final void startProgressTicker()
    {
        // The ticker starts only once currentTimeText has been looked up by setCurrentTime. Until
        // then this call does nothing.
        if ((timeBlinker != null) && (currentTimeText != null))
        {
            timeBlinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed()
    {
        // The lifecycle helper is told first, then the activity finishes.
        LifecycleHelper.onBackPressed(this);
        finish();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled = true;
        // The ids match the entries onCreateContextMenu adds: 11 download and play, 12 download,
        // 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
        switch (item.getItemId())
        {
        case 14:
            // Stream always forces STREAM mode, while Play (15) uses the preferred playerType.
            startPlayback(PlayMode.STREAM);
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast23704");
            break;
        case 11:
            // Without a bound cache service, the download is requested by intent, and this also
            // starts the service.
            if (cacheService != null)
            {
                cacheService.downloadAudio(getCurrentFileUrl(), false, true);
            }
            else
            {
                // no cacheService running yet - start it up
                Intent darecIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                darecIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentFileUrl());
                darecIntent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", true);
                startService(darecIntent);
            }
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast23704");
            break;
        case 12:
            if (cacheService != null)
            {
                cacheService.downloadAudio(getCurrentFileUrl(), false, false);
            }
            else
            {
                // no cacheService running yet - start it up
                Intent darecIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                darecIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentFileUrl());
                darecIntent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
                startService(darecIntent);
            }
            break;
        case 13:
            if (cacheService != null)
            {
                cacheService.cancelDownload(getCurrentFileUrl());
            }
            break;
        case 15:
            startPlayback(playerType);
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast23704");
            break;
        case 16:
            if (isCurrentTrackActive())
            {
                pausePlayback();
            }
            break;
        case 17:
            if (isCurrentTrackPlaying())
            {
                Intent stopIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(stopIntent);
            }
            break;
        case 18:
            if (isCurrentTrackPlaying())
            {
                // Rewind seeks the service to 0 and clears the saved position of the playlist's
                // current item, which may not be the shown track. The seek bar is reset only when
                // the shown track is the one that is active.
                audioService.seekTo(0);
                if ((cacheService != null) && (playlist != null))
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null)
                    {
                        cacheService.putInt(currentItem.getUri(), 0);
                    }
                }
                if (getSeekBar() != null)
                {
                    if (isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            break;
        case 19:
            if (cacheService != null)
            {
                // The DELETED broadcast from the cache service drives the status text and toast
                // through the cache receiver.
                cacheService.deleteItem(getCurrentFileUrl());
            }
            else
            {
                // no cacheService running yet - start it up
                Intent darecIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                darecIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentFileUrl());
                startService(darecIntent);
            }
            break;
        default:
            // Unknown ids go to the superclass, which decides whether they count as handled.
            handled = super.onContextItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast23704);
        Analytics.init(this);
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            try
            {
                // If the color cannot be parsed, the exception is ignored and the layout's default
                // color stays.
                int textColor = ColorUtils.parseColorString("#bebebe");
                statusText.setTextColor(textColor);
            }
            catch (IllegalArgumentException e)
            {
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Registering play, pause and the container makes a long press on any of them open
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        if (themeResId == -1)
        {
            // The index is looked up only while it is still -1, so a value that is already set is
            // kept.
            themeResId = ActionBarHelper.getActivityIndex(this, "com.mivorio.dev628627.app632119.Podcast23704");
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ActionBarHelper.setupActionBar(actionBar, true, themeHelper.getIcon(this, "list"));
            if (themeResId >= 0)
            {
                ActionBarHelper.setActionBarTitle(actionBar, ActionBarHelper.getTitle(this, themeResId));
            }
            else
            {
                ActionBarHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
            }
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			// The background image is released again in onDestroy.
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast23704_background_image);
		}
        // frost the background behind our text so it stays readable
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
		{
			frosting.setBackgroundColor(0x7F333333);
		}

        if (savedInstanceState != null)
        {
            // The restored index is loaded in onStart, which calls loadTrack for any currentTrack
            // other than -1 once the playlist is available.
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null)
            {
                if (currentTrack != -1)
                {
                    loadTrack(currentTrack);
                }
            }
        }

        if ((playlist != null) && (currentTrack == -1))
        {
            // see which track we're talking about
            Intent intent = getIntent();
            if (intent != null)
            {
                int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast23704_PlaylistManager.getPlaylist();
                loadTrack(trackNumber);
            }
        }
        // The volume keys are then set to control the music stream.
        LifecycleHelper.onCreate(this);
        
        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The context menu gets entries only once both the cache service and the playlist are
            // available; otherwise only the header is set.
            if (cacheService != null && playlist != null)
            {
                // if it is a file we can download, bring up option to download
                AudioItem currentAudio = playlist.getItem(currentTrack);
                // A remote item that is not yet cached gets the download, cancel and stream
                // entries. Any other item gets play, pause and stop.
                if ((currentAudio != null) && currentAudio.isRemote() && !cacheService.isStored(getCurrentFileUrl()))
                {
                    if (showCacheControls && canDownloadFile(getCurrentFileUrl()))
                    {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isFileQueuedOrDownloading(getCurrentFileUrl()))
                    {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String fileUrl = getCurrentFileUrl();
                    boolean canStream = false;
                    if (cacheService != null)
                    {
                        CacheStatus fileStatus = cacheService.getStatus(fileUrl);
                        // Streaming is offered unless the file is already streaming, downloading,
                        // downloaded, playing or paused. For example, NONE or QUEUED allows it.
                        canStream = ((fileStatus != CacheStatus.STREAMING) &&
                                (fileStatus != CacheStatus.DOWNLOADING) &&
                                (fileStatus != CacheStatus.DOWNLOADED) &&
                                (fileStatus != CacheStatus.PLAYING) &&
                                (fileStatus != CacheStatus.PAUSED));
                    }
                    if (canStream)
                    {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrackActive requires a bound audio service, so it is checked before
                    // audioService.isPlaying is reached.
                    if (isCurrentTrackActive() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    if (audioService != null)
                    {
                        if (!(isCurrentTrackActive() && audioService.isPlaying()))
                        {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && audioService.isPlaying())
                        {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                    else if (!(isCurrentTrackActive() && audioService.isPlaying()))
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                // Rewind is offered only when the cached seek bar shows a position past zero.
                if ((seekBar != null) && (seekBar.getProgress() > 0))
                {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete is offered for any stored file, whether or not the item is remote.
                if (cacheService.isStored(getCurrentFileUrl()))
                {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        // Dialog id 0 is the about dialog, and onPrepareDialog refreshes its analytics notice.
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // These references are what updateDownloadMenuItems, updateGotoTrackItem and
        // onPrepareOptionsMenu toggle later.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (hasShareOption)
        {
            // update our share intent accordingly
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null)
            {
                ShareActionProvider shareProvider = (ShareActionProvider) shareMenu.getActionProvider();
                if (shareProvider != null)
                {
                    // The share provider keeps its history in share_history.xml.
                    shareProvider.setHistoryFileName("share_history.xml");

                    // share the item's details and link if we have one, otherwise the page title
                    String sharedText = "";
                    String title = getTitle().toString();
                    if (playlist != null)
                    {
                        AudioItem aItem = playlist.getItem(currentTrack);
                        if (aItem != null)
                        {
                            String audioTitle = aItem.getTitle();
                            String audioArtist = aItem.getArtist();
                            String audioAlbum = aItem.getAlbum();
                            String publishDate = aItem.getDate();
                            boolean hasArtist = ((audioArtist != null) && (audioArtist.length() > 0));
                            boolean hasAlbum = ((audioAlbum != null) && (audioAlbum.length() > 0));
                            boolean hasDate = ((publishDate != null) && (publishDate.length() > 0));
                            // The parts that exist go in parentheses in the order artist, album,
                            // date. For example, an item with all three gives "Title (Artist,
                            // Album, formatted date) uri". A date that cannot be parsed is left
                            // out.
                            if (hasArtist || hasAlbum || hasDate)
                            {
                                audioTitle += " (";
                                if (hasArtist)
                                {
                                    audioTitle += audioArtist;
                                    if (hasAlbum)
                                    {
                                        audioTitle += ", " + audioAlbum;
                                    }
                                    if (hasDate)
                                    {
                                        Date pubDate = DateParser.parse(publishDate);
                                        if (pubDate != null)
                                        {
                                            audioTitle += ", " + DateUtils.formatDateTime(this,
                                                pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                else if (hasAlbum)
                                {
                                    audioTitle += audioAlbum;
                                    if (hasDate)
                                    {
                                        Date pubDate = DateParser.parse(publishDate);
                                        if (pubDate != null)
                                        {
                                            audioTitle += ", " + DateUtils.formatDateTime(this,
                                                pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                else if (hasDate)
                                {
                                    Date pubDate = DateParser.parse(publishDate);
                                    if (pubDate != null)
                                    {
                                        audioTitle += DateUtils.formatDateTime(this, pubDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                                audioTitle += ")";
                            }
                            audioTitle += " ";
                            // The item's URI is always appended after a space, so the shared text
                            // carries the link.
                            audioTitle += aItem.getUri();
                            sharedText = audioTitle;
                        }
                    }
                    else
                    {
                        // no playlist - use the title
                        sharedText = title;
                    }

                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, sharedText));
                    shareProvider.setShareIntent(sharingIntent);
                }
            }
        }
        else
        {
            // Without a share option, the share entry is removed from the menu.
            menu.removeItem(R.id.share);
        }
        // Extra shared entries are added before the superclass call.
        ActionBarHelper.addMenuItems(menuInflater, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // The image drawables are cleared after the activity's own teardown, so the bitmaps can be
        // released.
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        // The time ticker is stopped so it no longer runs after the activity is gone.
        stopProgressTicker();
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // intent.
            setIntent(intent);
            Playlist sPlaylist = Podcast23704_PlaylistManager.getPlaylist();
            if (sPlaylist != null)
            {
                // The current playlist is kept if the manager has none.
                playlist = sPlaylist;
            }
            int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
            // A missing TRACK_INDEX leaves the shown track unchanged.
            if (newTrack != -1)
            {
                loadTrack(newTrack);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
        case R.id.preferences:
            Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
            startActivity(preferencesIntent);
            break;
        // Download from the options menu never autoplays, matching context entry 12.
        case R.id.download:
            if (cacheService != null)
            {
                cacheService.downloadAudio(getCurrentFileUrl(), false, false);
            }
            else
            {
                // no cacheService running yet - start it up
                Intent darecIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                darecIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentFileUrl());
                darecIntent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
                startService(darecIntent);
            }
            break;
        case R.id.cancel_download:
            if (cacheService != null)
            {
                cacheService.cancelDownload(getCurrentFileUrl());
            }
            break;
        case R.id.delete:
            if (cacheService != null)
            {
                cacheService.deleteItem(getCurrentFileUrl());
            }
            else
            {
                // no cacheService running yet - start it up
                Intent darecIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                darecIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentFileUrl());
                startService(darecIntent);
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null)
            {
                // This local variable shadows the field. It is the playlist's current index, and
                // loadTrack then makes it the shown track.
                int currentTrack = playlist.getCurrentIndex();
                if (currentTrack != -1)
                {
                    loadTrack(currentTrack);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.rewind:
            // Same steps as the rewind context entry: seek the service, reset the playlist's
            // current item in the cache, and reset the bar only for the active track.
            if (isCurrentTrackPlaying())
            {
                // seek back to the start of the track
                audioService.seekTo(0);
                // also, store the new position in our cache
                if ((cacheService != null) && (playlist != null))
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null)
                    {
                        cacheService.putInt(currentItem.getUri(), 0);
                    }
                }
                // and put our progress bar back to the beginning
                if (getSeekBar() != null)
                {
                    if (isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            break;
        case R.id.stop:
            // if we are actively playing this file, ask the audio service to stop
            if (isCurrentTrackPlaying())
            {
                // The stop intent is sent whenever the service holds this playlist, even if a
                // different track is playing.
                Intent stopIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(stopIntent);
            }
            break;
        default:
            // ActionBarHelper gets the first chance at other ids, and the superclass handles what
            // it leaves.
            handled = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    protected void onPause()
    {
        LifecycleHelper.onPause(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case 0:
            AboutDialogHelper.refreshAnalyticsNotice(dialog);
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // adjust this item to indicate whether we should be able to jump to our playing track
        if (gotoTrackItem != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                // Shown only when the service holds this playlist, which has a current index that
                // differs from the shown track.
                boolean nowPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(nowPlaying && (currentTrack != -1) &&
                        (currentTrack != this.currentTrack));
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }
        
        // This mirrors updateDownloadMenuItems but also honours showCacheControls, and it shows
        // cancel for QUEUED as well as DOWNLOADING.
        if (showCacheControls && (cacheService != null) && (playlist != null))
        {
            String fileUrl = getCurrentFileUrl();
            AudioItem currentAudio = playlist.getItem(currentTrack);
            boolean isDownloadable = (currentAudio != null) && currentAudio.isRemote() &&
                !cacheService.isStored(fileUrl);
            if (downloadItem != null)
            {
                downloadItem.setVisible(isDownloadable && canDownloadFile(fileUrl));
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(isDownloadable && isFileQueuedOrDownloading(fileUrl));
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible((currentAudio != null) && currentAudio.isRemote() &&
                    cacheService.isStored(getCurrentFileUrl()));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The track index is saved after the superclass state, and onCreate reads it back under
        // the same key.
        outState.putInt("Track", currentTrack);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        LifecycleHelper.onStart(this);
        
        // The playlist is fetched from the manager only while the field is still null.
        if (playlist == null)
        {
            playlist = Podcast23704_PlaylistManager.getPlaylist();
            playlist = Podcast23704_PlaylistManager.getPlaylist();
        }

        if (playlist != null)
        {
            // A known track is reloaded; otherwise the track comes from the launch intent's
            // TRACK_INDEX, and -1 loads nothing.
            if (currentTrack != -1)
            {
                loadTrack(currentTrack);
            }
            else
            {
                // see which track we're talking about
                Intent intent = getIntent();
                if (intent != null)
                {
                    int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackNumber != -1)
                    {
                        loadTrack(trackNumber);
                    }
                }
            }
        }

        // The preferred play mode is read again on each start, so a change made in preferences
        // applies when the user returns.
        playerType = PodcastPreferences.getPlayMode(this);

        // bind to our audio service
        if (!serviceBound && !serviceBinding)
        {
            // Binding is asynchronous, so the loadTrack calls above may run while both services
            // are still null. The service-dependent parts are then filled in by later updates.
            serviceBinding = true;
            // Bind to our services, so we can both query current state and issue play, pause, etc. commands
            Intent audioIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // and our AudioCacheService
        if (!cacheServiceBound && !cacheServiceBinding)
        {
            // The cache binding uses its own flags, so the two services bind and unbind
            // independently.
            cacheServiceBinding = true;

            // Bind to our services, so we can both query current state and issue play, pause, etc. commands
            Intent cacheIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // register for broadcasts from our audio service
        if (audioReceiver == null)
        {
            // Create a receiver that will listen to messages from our audio player
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev628627.app632119.broadcast.ERROR");
            // All three filters also require CATEGORY_DEFAULT on the broadcasts they match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Podcast23704_Episode$AudioServiceReceiver(this);
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        // And while we're at it, receive messages from our file downloader, so we can update our UI
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new Podcast23704_Episode$FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
            {
                registerReceiver(downloaderReceiver, filter);
            }
        }

        // and our AudioCacheService
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast23704_Episode$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null)
            {
                registerReceiver(cacheReceiver, filter);
            }
        }

        // This call does nothing until the audio service is bound.
        updateProgressUi();

        // The analytics session opened here is closed in onStop.
        Analytics.startSession(this, "Podcast Episode");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // save our cache to disk
        if (cacheService != null)
        {
            // The cache is saved under the same file name that the cache receiver's LOADED branch
            // matches. Without a bound service, the save is requested by intent.
            cacheService.startSaving("Podcast23704_cache.dat");
        }
        else
        {
            // no cacheService running yet - start it up
            Intent darecIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            darecIntent.putExtra("com.mivorio.dev628627.app632119.extra.FILENAME", "Podcast23704_cache.dat");
            startService(darecIntent);
        }

        if (serviceBound || serviceBinding)
        {
            // After unbinding, the reference and flags are cleared so that every null check
            // elsewhere treats the service as gone.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBinding)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        // unregister our broadcast receivers
        if (audioReceiver != null)
        {
            // Each receiver is unregistered and nulled so that onStart registers a fresh one next
            // time.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These view references are cleared so they are looked up again after the next start.
        statusText = null;
        seekBar = null;

        // The lifecycle helper and analytics session are closed after all services and receivers
        // have been released.
        LifecycleHelper.onStop(this);
        Analytics.endSession(this);
    }

}
