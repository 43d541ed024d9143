/*
 * Displays one podcast episode from a playlist and lets the user play, pause, seek, download or
 * delete its audio. The screen binds in onStart to two services and releases them in onStop: an
 * audio player, and an audio cache that stores downloaded files, per-URI statuses and saved
 * positions. Three broadcast receivers feed service events back through shared fields and helpers
 * such as setStatusText, updateMenuItems and refreshSeekBar. trackIndex picks the shown track; it
 * comes from saved state, the starting intent or the player, and each action works on the URI from
 * getCurrentUri.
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

public class Podcast23706_Episode extends SherlockActivity {

    private ImageView backgroundImage;
    /**
     * The player service reference is null until the connection arrives, and again after onStop or
     * a disconnect. Most methods check it before use.
     */
    AudioService audioService;
    AudioCacheService audioCache;
    /**
     * serviceBound is set when the connection arrives. serviceBinding marks a bind call that is
     * still pending, so onStart and startAudioService never issue a second bind while one is
     * outstanding.
     */
    boolean serviceBound;
    private boolean serviceBinding;
    /**
     * The same pair of flags, used for the cache service.
     */
    boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Index of this screen in ActionBarHelper's list, looked up in onCreate. A negative value
     * makes the action bar use the app name as its title.
     */
    int titleIndex = -1;
    /**
     * Index of the shown track in playlist; -1 means none is shown. It is saved as "Track" across
     * recreation and read back in onCreate.
     */
    int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Options menu items captured in onCreateOptionsMenu. They are null before the menu exists,
     * which each update method checks.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * View references are found lazily on first use. statusText and seekBar are cleared in onStop
     * and looked up again afterwards.
     */
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * The receivers are created and registered in onStart, and unregistered and nulled in onStop.
     */
    private Podcast23706_Episode$AudioServiceReceiver audioServiceReceiver;
    private Podcast23706_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast23706_Episode$AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Set from the playlist manager in onStart or onNewIntent, or taken from the service when it
     * connects.
     */
    Playlist playlist;

    /**
     * Static, so every instance shares the value. While it is true, the download entries may
     * appear in both the context menu and the options menu.
     */
    private static boolean showDownloadOptions = true;
    private static ActionBarIcons styleHelper = new ActionBarIcons();

    /**
     * Replaced in onStart by the preference value. It decides whether an unstored remote track
     * streams or is downloaded first.
     */
    PlayMode playMode = PlayMode.STREAM;

    /**
     * Runs ClearStatusTask for the cache receiver after a deletion.
     */
    final Handler handler = new Handler();

    /**
     * Both listeners are attached to their buttons in onCreate. setPlayPauseVisible also attaches
     * one of them at a time to the buttons container.
     */
    private PlayClickListener3 playClickListener = new PlayClickListener3(this, (byte) 0);
    private PauseClickListener3 pauseClickListener = new PauseClickListener3(this, (byte) 0);

    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);
    /**
     * Repeatedly runs DelayedShowTask to blink the current time; startIndicator and stopIndicator
     * start and stop it.
     */
    private RepeatingTimer timeBlinker = new RepeatingTimer(new DelayedShowTask(this));

    TextView currentTimeText;
    private TextView totalTimeText;
    SeekBar seekBar;
    /**
     * Shared with the receivers, which look the bar up lazily and show or hide it.
     */
    ProgressBar downloadProgress;

    /**
     * Finds the bar on first use and caches it in the field. It returns null if the layout has
     * none.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A NONE status, or no bound cache, yields defaultStatus. For example, asking for a track the
     * cache does not know with PLAYING gives PLAYING, while a downloaded track gives DOWNLOADED.
     */
    final CacheStatus getStatusOrDefault(String uri, CacheStatus defaultStatus) {
        CacheStatus result = CacheStatus.NONE;
        if (audioCache != null) {
            result = audioCache.getStatus(uri);
        }
        if (result == CacheStatus.NONE) {
            result = defaultStatus;
        }
        return result;
    }

    /**
     * Makes index the shown track and fills the title, position, date, description and artist
     * views from it. It then syncs status, saved position, duration and menus, and applies the
     * player's state when the service is bound. When playlist is null or has no item at index,
     * nothing changes, including trackIndex.
     */
    void showTrack(int index)
    {
        if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                trackIndex = index;
                String title = track.getTitle();
                String description = track.getDescription();
                // The date stays empty when the track has none, which hides its view. A date that
                // DateParser cannot read is shown as the raw text.
                String date = "";
                if (track.getDate() != null && track.getDate().length() > 0) {
                    Date parsedDate = DateParser.parse(track.getDate());
                    Date now = new Date();
                    if (parsedDate != null) {
                        // The date is shown as time relative to now, at minute resolution, with
                        // abbreviated words and month names.
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        date = track.getDate();
                    }
                }
                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is shown one-based. For example, index 0 in a 12-item playlist
                    // passes 1 and 12 to the x_of_y string.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (date == null || date.length() == 0) {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (dateTextView != null) {
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    if (description != null) {
                        descriptionTextView.setText(description);
                    }
                    else {
                        descriptionTextView.setText(getString(R.string.no_description));
                    }
                }
                // artist starts empty and nothing here changes it, so the else branch hides the
                // artist heading, line and text.
                String artist = "";
                TextView artistHeaderTextView = (TextView) findViewById(R.id.artist_heading);
                View artistBar = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeaderTextView != null) {
                        artistHeaderTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistBar != null) {
                        artistBar.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeaderTextView != null) {
                        artistHeaderTextView.setVisibility(View.GONE);
                    }
                    if (artistBar != null) {
                        artistBar.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                // Status and saved position come from the cache, so these calls do nothing until
                // the cache is bound. AudioCacheConnection repeats them once it is.
                updateStatusFor(track.getUri());
                updateProgressFor(track.getUri());
                int duration = track.getDuration();
                // Duration is formatted as seconds, but the bar counts milliseconds, the unit of
                // positions and formatMillis. For example, 90 gives a total time for 90 seconds
                // and a bar max of 90000.
                if (duration > 0) {
                    final String totalTime = TimeFormatter.formatSeconds(duration);
                    setTotalTime(totalTime);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setMax(duration * 1000);
                    }
                }
                // Menus are refreshed after trackIndex changes, because their visibility depends
                // on the new track's URI and cache status.
                updatePlayMenuItem();
                updateMenuItems();
                // Without a bound service, the buttons, status and time blinker keep their
                // current state.
                if (audioService != null) {
                    setPlayPauseVisible(audioService.isPlaying());
                    PlaybackState playerState = audioService.getState();
                    if (playerState == PlaybackState.Playing) {
                        refreshSeekBar();
                        startIndicator();
                        setStatusText(getStatusOrDefault(getCurrentUri(), CacheStatus.PLAYING));
                    }
                    else if (playerState == PlaybackState.Paused) {
                        stopIndicator();
                        setStatusText(CacheStatus.PAUSED);
                    }
                    else if (playerState == PlaybackState.Stopped) {
                        resetProgress();
                        startIndicator();
                        setStatusText(getStatusOrDefault(getCurrentUri(), CacheStatus.STOPPED));
                    }
                    else if (playerState == PlaybackState.Preparing) {
                        startIndicator();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null) {
                                if (currentItem.isRemote() && (audioCache == null || !audioCache.isStored(currentItem.getUri()))) {
                                    showStatus(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                Analytics.trackEvent("Podcast (" + ActionBarHelper.getTitle(this, titleIndex) + ")", "Show Track", title);
            }
        }
    }

    /**
     * The service is started before binding, so it keeps running after this screen unbinds in
     * onStop. When a binding already exists, only the seek bar is refreshed, which also restarts
     * the progress ticker if the service is playing.
     */
    void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshSeekBar();
        }
    }

    /**
     * Skips an id already present in the menu, so adding the same entry twice has no effect.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int textResourceId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, textResourceId);
        }
    }

    /**
     * STOPPED and READY clear the text instead of showing a label. The lazy lookup is repeated
     * after onStop has cleared the field.
     */
    void setStatusText(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Chooses how to play the shown track. Local files and live streams play directly. Remote
     * tracks play from the cache when stored, stream when playMode is STREAM, and otherwise start
     * a download that plays when done. Nothing happens without a playlist or with an invalid
     * trackIndex.
     */
    void playTrack(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service receives this playlist and is reset before the PLAY intent, so
            // TRACK_INDEX refers to an index in this screen's list.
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
                    // The bar's position is sent as the start point and also stored in the cache,
                    // so the same point is restored if the screen is shown again.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", seekPosition);
                    if (audioCache != null) {
                        audioCache.putInt(currentItem.getUri(), seekPosition);
                    }
                    setStatusText(CacheStatus.PLAYING);
                    startAudioService(intent);
                }
                else if (!currentItem.isUnplayable()){
                    // A remote track needs the bound cache for every path below. Without it a
                    // toast reports that the cache cannot be accessed.
                    if (currentItem.isRemote()) {
                        if (audioCache != null) {
                            if (audioCache.isStored(currentItem.getUri())) {
                                Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", seekPosition);
                                audioCache.putInt(currentItem.getUri(), seekPosition);
                                // The status says STREAMING if the service is already streaming
                                // this same URI, and otherwise PLAYING from the stored file.
                                if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
                                    setStatusText(CacheStatus.STREAMING);
                                }
                                else {
                                    setStatusText(CacheStatus.PLAYING);
                                }
                                startAudioService(intent);
                            }
                            else if (playMode == PlayMode.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", seekPosition);
                                audioCache.putInt(currentItem.getUri(), seekPosition);
                                // This is the reverse case: the stream label is used unless the
                                // service already plays this URI from a local file.
                                if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocal()) {
                                    setStatusText(CacheStatus.PLAYING);
                                }
                                else {
                                    setStatusText(CacheStatus.STREAMING);
                                }
                                startAudioService(intent);
                            }
                            else {
                                // canDownload refuses a track that is already queued, downloading,
                                // downloaded or playing, so a second download is never started for
                                // it.
                                if (canDownload(currentItem.getUri())) {
                                    String uri = currentItem.getUri();
                                    if (uri != null && uri.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            audioCache.putInt(currentItem.getUri(), getSeekPosition());
                                            // The final true matches the "download and play"
                                            // context item, whose fallback intent sets AUTOPLAY.
                                            // The cache receiver starts playback once the download
                                            // ends. A false result means the download could not
                                            // start, and a toast says so.
                                            if (!audioCache.downloadAudio(uri, false, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * true shows pause and hides play, and makes a tap on the container pause. false does the
     * reverse, so a tap plays.
     */
    void setPlayPauseVisible(boolean visible) {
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
            buttonsView.setOnClickListener(visible ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false whenever the cache is not bound, so the download entries stay hidden until it
     * connects.
     */
    private boolean canDownload(String uri) {
        boolean result = false;
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(uri);
            if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status!= CacheStatus.PLAYING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True when the bound service holds the same playlist, whichever track it is on.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isQueuedOrDownloading(String uri) {
        boolean result = false;
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(uri);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Also requires the service's track index to be the shown one.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;
    }

    final boolean isCurrentUri(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * The PAUSED status is written to the cache before the pause request is sent, so the cache
     * already agrees when the state broadcast arrives.
     */
    final void pausePlayback() {
        if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex) ){
            if (audioCache != null) {
                audioCache.putStatus(getCurrentUri(), CacheStatus.PAUSED);
            }
            startService(new Intent("com.mivorio.dev628627.app632119.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    final void showStatus(String text) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Returns 0 when the layout has no seek bar, so SEEK_TO is then 0.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    final void updateStatusFor(String uri) {
        if (audioCache != null) {
            setStatusText(audioCache.getStatus(uri));
        }
    }

    /**
     * Returns an empty string when there is no playlist or trackIndex is invalid. Every URI match
     * in this screen rejects the empty string.
     */
    final String getCurrentUri() {
        return playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).getUri() : "";
    }

    /**
     * Only a positive saved position moves the bar and time. A value of 0 or less leaves both as
     * they were.
     */
    final void updateProgressFor(String uri) {
        if (audioCache != null) {
            int position = audioCache.getInt(uri);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
        }
    }

    /**
     * The menu is invalidated only when the visibility actually changes, so repeated state
     * broadcasts do not rebuild it.
     */
    final void updatePlayMenuItem() {
        if (goToTrackItem != null) {
            boolean wasVisible = goToTrackItem.isVisible();
            // Visible when this playlist is active in the service but the service's current index
            // is not the shown track.
            boolean canGoToCurrentTrack = audioService != null && trackIndex != -1 && isCurrentTrackActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
            if (canGoToCurrentTrack != wasVisible) {
                goToTrackItem.setVisible(canGoToCurrentTrack);
                invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(value);
        }
    }

    /**
     * Keeps Download, Cancel and Delete in step with the cache. All three hide when either the
     * cache or the playlist is missing. The menu is rebuilt at most once, at the end, if any
     * visibility changed.
     */
    final void updateMenuItems() {
        boolean invalidateMenu = false;
        if (audioCache != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Download and Cancel apply only to a remote track that the cache does not yet hold.
            boolean isDownloadable = currentItem != null && currentItem.isRemote() && !audioCache.isStored(uri);
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean canDownload = isDownloadable && canDownload(uri);
                if (canDownload != wasVisible) {
                    downloadItem.setVisible(canDownload);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                // Only the DOWNLOADING status shows Cancel here; onPrepareOptionsMenu also accepts
                // QUEUED.
                boolean canCancelDownload = isDownloadable && (audioCache != null && audioCache.getStatus(uri) == CacheStatus.DOWNLOADING);
                if (canCancelDownload != wasVisible) {
                    cancelDownloadItem.setVisible(canCancelDownload);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean canDelete = isDownloadable && audioCache.isStored(getCurrentUri());
                if (canDelete != wasVisible) {
                    deleteItem.setVisible(canDelete);
                    invalidateMenu = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        }
        if (invalidateMenu) {
            invalidateOptionsMenu();
        }
    }

    final void setCurrentTime(String value) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(value);
        }
    }

    /**
     * Finds the bar if needed and returns it and the time text to zero, without touching the saved
     * position in the cache.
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
     * Redraws the bar and times from the service when it is prepared on the shown track, and
     * otherwise from the cache's saved position. While playing, it posts progressTicker after 1000
     * ms; the ticker calls this method again, so the bar updates each second until playback stops
     * or the track changes.
     */
    final void refreshSeekBar() {
        // Looked up again on each call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playingCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.getTrackIndex() == trackIndex;
            if (audioService.isPrepared() && playingCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                // A position of 0 or less shows 0:00.
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // A duration of 0 or less shows 0:00 as the total.
                int totalDuration = audioService.getDuration();
                if (totalDuration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(totalDuration));
                }
                else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            }
            else {
                // Falls back to the saved position. Without a cache or item the bar goes to 0, and
                // the time text keeps its previous value.
                AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCache != null && currentItem != null) {
                    int position = audioCache.getInt(currentItem.getUri());
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A new listener is attached on each refresh, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekListener2(this));
            // Pause shows only when the service is playing this exact track.
            setPlayPauseVisible(audioService.isPlaying() && playingCurrentTrack);
        }
    }

    final void stopIndicator() {
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
    }

    /**
     * Does nothing until setCurrentTime has looked up currentTimeText. When the blinking starts,
     * the time is made visible.
     */
    final void startIndicator() {
        if (timeBlinker != null && currentTimeText != null) {
            timeBlinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    Runnable progressTicker = new ProgressTicker(this);

    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        finish();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        // Ids 11 to 19 are the entries that onCreateContextMenu adds.
        switch (item.getItemId()) {
            case 11: {
                if (audioCache != null) {
                    // When the cache is bound it is called directly. Otherwise the same request is
                    // sent as a DOWNLOAD intent to the cache service, with AUTOPLAY true for this
                    // item.
                    audioCache.downloadAudio(getCurrentUri(), false, true);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", true);
                    startService(intent);
                }
                handled = true;
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast23706");
                break;
            }
            // Same as 11, but with no autoplay, so the finished download is only marked
            // DOWNLOADED.
            case 12: {
                if (audioCache != null) {
                    audioCache.downloadAudio(getCurrentUri(), false, false);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Cancelling works only through a bound cache; without one the item does nothing.
            case 13: {
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUri());
                }
                handled = true;
                break;
            }
            // 14 always streams, whatever the preference; 15 follows the user's play mode.
            case 14: {
                playTrack(PlayMode.STREAM);
                handled = true;
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast23706");
                break;
            }
            case 15: {
                playTrack(playMode);
                handled = true;
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast23706");
                break;
            }
            case 16: {
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                handled = true;
                break;
            }
            // Stop is sent whenever the service holds this playlist, even if another track of it
            // is playing.
            case 17: {
                if (isCurrentTrackActive()) {
                    Intent intent = new Intent("com.mivorio.dev628627.app632119.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Rewind moves the service to 0 and stores 0 for the playlist's current item. The bar
            // resets only if the shown track is the one playing.
            case 18: {
                if (isCurrentTrackActive()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.putInt(currentItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                handled = true;
                break;
            }
            // Deletion goes to the cache directly, or by intent when it is not bound. The cache's
            // DELETED broadcast then updates the status.
            case 19: {
                if (audioCache != null) {
                    audioCache.deleteItem(getCurrentUri());
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast23706);
        Analytics.init(this);

        // An unparsable colour throws IllegalArgumentException, which is caught and leaves the
        // layout's colour.
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            try {
                statusTextView.setTextColor(ColorUtils.parseColorString("#bebebe"));
            }
            catch (IllegalArgumentException ex) {
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // The play, pause and container views all open the same context menu on a long press.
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
        if (titleIndex == -1) {
            titleIndex = ActionBarHelper.getActivityIndex(this, "com.mivorio.dev628627.app632119.Podcast23706");
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, true, styleHelper.getIcon(this, "list"));
            // A negative index means the lookup found no entry, and the app name is used as the
            // title.
            if (titleIndex >= 0) {
                ActionBarHelper.setActionBarTitle(actionBar, ActionBarHelper.getTitle(this, titleIndex));
            }
            else {
                ActionBarHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
            }
        }
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast23706_background_image);
        }
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(2134061875);
        }
        // A restored trackIndex is shown again by onStart once a playlist is loaded. getInt gives
        // 0 if the key is absent.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // Otherwise the index comes from the starting intent's TRACK_INDEX extra.
        if (playlist != null && trackIndex == -1) {
            Intent startingIntent = getIntent();
            if (startingIntent != null) {
                int pendingTrackIndex = startingIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast23706_PlaylistManager.getCurrentPlaylist();
                showTrack(pendingTrackIndex);
            }
        }

        LifecycleHelper.onCreate(this);
        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Builds the long-press menu for the shown track. A remote track not yet stored gets download,
     * cancel and stream choices; any other track gets play, pause and stop depending on the
     * player. Rewind and delete depend on the bar position and the cache contents. Nothing beyond
     * the header is added without a bound cache and a playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCache != null && playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isRemote() && !audioCache.isStored(getCurrentUri())) {
                    if (showDownloadOptions && canDownload(getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming is offered only when the track is not already streaming,
                    // downloading, downloaded, playing or paused.
                    boolean canStream = true;
                    String uri = getCurrentUri();
                    if (audioCache != null) {
                        CacheStatus status = audioCache.getStatus(uri);
                        if (status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING || status == CacheStatus.PAUSED) {
                            canStream = false;
                        }
                    }
                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // Pause and Stop need the service to be on this exact track; Stop is also
                    // offered while paused.
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else if (audioService != null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else {
                    // With no bound service isPlayingCurrentTrack is false, so Play is always
                    // added here and audioService is never read.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                // Rewind needs a bar position past 0.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete is added whenever the cache holds the file, whichever branch ran above.
                if (audioCache.isStored(getCurrentUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog id 0 is the about dialog, and onPrepareDialog refreshes its analytics notice each
        // time it is shown.
        switch(id) {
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
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The items are kept so that the update methods can change their visibility later without
        // a menu reference.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setHistoryFileName("share_history.xml");
                    String sharedText = "";
                    String title = getTitle().toString();
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(trackIndex);
                        if (currentTrack != null) {
                            String audioTitle = currentTrack.getTitle();
                            String artist = currentTrack.getArtist();
                            String album = currentTrack.getAlbum();
                            String date = currentTrack.getDate();
                            boolean hasArtist = artist != null && artist.length() > 0;
                            boolean hasAlbum = album != null && album.length() > 0;
                            boolean hasDate = date != null && date.length() > 0;
                            String details = "";
                            // The parentheses join the artist, album and parsed date with commas.
                            // For example, artist X and album Y with no date give "T (X, Y) ",
                            // followed by the track URI.
                            if (hasArtist || hasAlbum || hasDate) {
                                details += " (";
                                if (hasArtist) {
                                    details += artist;
                                    if (hasAlbum) {
                                        details += ", " + album;
                                    }
                                    if (hasDate) {
                                        Date parsedDate = DateParser.parse(date);
                                        if (parsedDate != null) {
                                            details += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if (hasAlbum) {
                                    details += album;
                                    if (hasDate) {
                                        Date parsedDate = DateParser.parse(date);
                                        if (parsedDate != null) {
                                            details += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        details += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                                details += ")";
                            }
                            title = audioTitle + details + " ";
                            sharedText = title + currentTrack.getUri();
                        }
                    }
                    else {
                        // With no playlist, the share text is the activity title alone.
                        sharedText = title;
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, sharedText));
                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        }
        else {
            // When sharing is off, the share item is removed from the inflated menu.
            menu.removeItem(R.id.share);
        }
        // Shared menu entries are added after this screen's own entries.
        ActionBarHelper.addMenuItems(inflater, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        // The time blinker is stopped, and the image drawables are dropped, so the view no longer
        // holds them.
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
            // A missing manager playlist keeps the current one.
            Playlist currentPlaylist = Podcast23706_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int pendingTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // An intent without TRACK_INDEX leaves the shown track unchanged.
            if (pendingTrackIndex != -1) {
                showTrack(pendingTrackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (isCurrentTrackActive()) {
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
            case R.id.download: {
                if (audioCache != null) {
                    audioCache.downloadAudio(getCurrentUri(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUri());
                }
                handled = true;
                break;
            // Jumps to the playlist's current index. -1 means nothing is current, and a toast says
            // so.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // Same rewind steps as context item 18.
            case R.id.rewind:
                if (isCurrentTrackActive()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.putInt(currentItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                handled = true;
                break;
            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteItem(getCurrentUri());
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                handled = true;
                break;
        }

        // Items not handled here go to ActionBarHelper first, then to the superclass.
        if (!handled) {
            handled = ActionBarHelper.handleMenuItem(this, item);
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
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
        switch(id) {
            case 0:
                AboutDialogHelper.refreshAnalyticsNotice(dialog);
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility is fully recomputed each time the menu is prepared, independent of the
        // incremental updates in updateMenuItems.
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                // Go-to-track shows only if the service holds this playlist and its current track
                // exists and differs from the shown one.
                boolean canGoToCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                goToTrackItem.setVisible(canGoToCurrentTrack && currentTrack != -1 && currentTrack != trackIndex);
            }
            else {
                goToTrackItem.setVisible(false);
            }
        }
        // Unlike updateMenuItems, this also honours showDownloadOptions.
        if (showDownloadOptions && audioCache != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isDownloadable = currentItem != null && currentItem.isRemote() && !audioCache.isStored(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                // Here Cancel also shows for a queued download, not only an active one.
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(isDownloadable && audioCache.isStored(getCurrentUri()));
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back as "Track" in onCreate, so the same episode is shown after recreation.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);

        // When the screen has no playlist yet, it is taken from the playlist manager. A null
        // result skips the track display below.
        if (playlist == null) {
            playlist = Podcast23706_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast23706_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change in preferences applies when the user returns to this
        // screen.
        playMode = PodcastPreferences.getPlayMode(this);

        // No second bind is made while a connection or pending bind exists; onStop clears both
        // flags. The START intent is only bound here, never started.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent audioServiceIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            final Intent audioCacheIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(audioCacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start. onStop unregisters and nulls it,
        // so the next start registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev628627.app632119.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Podcast23706_Episode$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloadedFilter = new IntentFilter("com.mivorio.dev628627.app632119.FileDownloader.broadcast.DOWNLOADED");
            fileDownloadedFilter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.PROGRESS");
            fileDownloadedFilter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.CANCELLED");
            fileDownloadedFilter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.ERROR");
            fileDownloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new Podcast23706_Episode$FileDownloaderReceiver(this);
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, fileDownloadedFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new Podcast23706_Episode$AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }
        // Draws the bar from whatever state is available now. The service connection refreshes it
        // again once bound.
        refreshSeekBar();

        Analytics.startSession(this, "Podcast Episode");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved to this screen's file, directly or by a SAVE_CACHE intent when the
        // cache is not bound.
        if (audioCache != null) {
            audioCache.startSaving("Podcast23706_cache.dat");
        }
        else {
            Intent intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev628627.app632119.extra.FILENAME", "Podcast23706_cache.dat");
            startService(intent);
        }

        // A pending bind is also unbound. The references are dropped so that no method uses a
        // released service.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheBound || cacheBinding) {
            unbindService(audioCacheConnection);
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
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // The cleared view references are looked up again on next use.
        statusText = null;
        seekBar = null;
        LifecycleHelper.onStop(this);
        Analytics.endSession(this);
    }

    static final class PlayClickListener3 implements View.OnClickListener {
        final Podcast23706_Episode episode;

        private PlayClickListener3(Podcast23706_Episode episode) {
            this.episode = episode;
        }

        PlayClickListener3(Podcast23706_Episode episode, byte unused) {
            this(episode);
        }

        @Override
        public void onClick(View view) {
            // Plays with the current play mode, as context item 15 does.
            episode.playTrack(episode.playMode);
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast23706");
        }
    }

    static final class PauseClickListener3 implements View.OnClickListener {
        final Podcast23706_Episode episode;

        private PauseClickListener3(Podcast23706_Episode episode) {
            this.episode = episode;
        }

        PauseClickListener3(Podcast23706_Episode episode, byte unused) {
            this(episode);
        }

        @Override
        public void onClick(View view) {
            // Pauses only if the service is playing this screen's shown track.
            episode.pausePlayback();
        }
    }

    /**
     * Keeps audioService in step with the binding. The service gets this screen's playlist unless
     * it plays another one; with no playlist of its own the screen shows the service's, when that
     * belongs to this screen.
     */
    static final class AudioServiceConnection implements ServiceConnection {
        final Podcast23706_Episode episode;

        AudioServiceConnection(Podcast23706_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, and its service to AudioService.
            episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
            episode.serviceBound = true;
            episode.serviceBinding = false;
            episode.refreshSeekBar();
            if (episode.playlist != null) {
                Playlist serviceList = episode.audioService.getPlaylist();
                // An empty or missing service playlist, or another screen's stopped one, is
                // replaced by this screen's list. A matching list replaces the screen's copy, so
                // both refer to one object.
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
                // If the service is paused on the shown track, the time stops blinking.
                if (episode.playlist.getCurrentIndex() == episode.trackIndex
                    && episode.audioService.getState() == PlaybackState.Paused
                    && AudioItem.isSame(episode.playlist.getCurrentItem(), episode.audioService.getCurrentItem())) {
                    episode.stopIndicator();
                }
            } else {
                Playlist serviceList = episode.audioService.getPlaylist();
                // A screen without a playlist adopts the service's list only when the owner type
                // is 2 and the list names this activity class.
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
     * Keeps the cache service in step with the binding; the shown track's status and saved
     * position come from the cache once it is bound.
     */
    static final class AudioCacheConnection implements ServiceConnection {
        final Podcast23706_Episode episode;

        AudioCacheConnection(Podcast23706_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            episode.audioCache = (AudioCacheService) ((ServiceBinder) binder).getService();
            episode.cacheBound = true;
            episode.cacheBinding = false;
            // The cache is pointed at this episode's file before any status is read. LOADED
            // broadcasts for that name later refresh the menu.
            episode.audioCache.switchCache("Podcast23706_cache.dat");
            if (episode.playlist != null) {
                AudioItem item = episode.playlist.getItem(episode.trackIndex);
                if (item != null) {
                    episode.updateStatusFor(item.getUri());
                    // A playing track's position comes from the player, so the cached position is
                    // not applied over it.
                    if (!episode.isPlayingCurrentTrack()) {
                        episode.updateProgressFor(item.getUri());
                    }
                }
                episode.updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            episode.cacheBound = false;
            episode.audioCache = null;
        }
    }

    /**
     * Blinks the time.
     */
    static final class DelayedShowTask implements Runnable {
        final Podcast23706_Episode episode;
        /**
         * Starts as false, so the first run hides the time and the next shows it again,
         * alternating on every run.
         */
        private boolean visible;

        DelayedShowTask(Podcast23706_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void run() {
            if (episode.currentTimeText != null) {
                episode.currentTimeText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                visible = !visible;
            }
        }
    }

    /**
     * Shows the playing position, again every second while playing.
     */
    static final class ProgressTicker implements Runnable {
        final Podcast23706_Episode episode;

        ProgressTicker(Podcast23706_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void run() {
            episode.refreshSeekBar();
        }
    }

    /**
     * A drag of the seek bar seeks when the shown track plays, and is kept as its saved position.
     */
    static final class SeekListener2 implements SeekBar.OnSeekBarChangeListener {
        final Podcast23706_Episode episode;

        SeekListener2(Podcast23706_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user act here. setProgress calls from this screen neither seek nor
            // store.
            if (fromUser) {
                if (episode.isPlayingCurrentTrack()) {
                    // The service seeks only when it is playing the shown track; otherwise the new
                    // position is just stored for the next play.
                    episode.audioService.seekTo(progress);
                }
                episode.setCurrentTime(TimeFormatter.formatMillis(progress));
                if (episode.audioCache != null) {
                    episode.audioCache.putInt(episode.getCurrentUri(), progress);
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
    static final class ClearStatusTask implements Runnable {
        final Podcast23706_Episode$AudioCacheServiceReceiver receiver;

        ClearStatusTask(Podcast23706_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void run() {
            Podcast23706_Episode episode = receiver.episode;
            // A playing service shows PLAYING and a paused one shows PAUSED; otherwise the cache's
            // status is shown. With neither service bound, the "deleted" text stays.
            if (episode.audioService != null && episode.audioService.isPlaying()) {
                episode.setStatusText(CacheStatus.PLAYING);
            } else if (episode.audioService != null && episode.audioService.isPaused()) {
                episode.setStatusText(CacheStatus.PAUSED);
            } else if (episode.audioCache != null) {
                episode.setStatusText(episode.audioCache.getStatus(episode.getCurrentUri()));
            }
            episode.updateMenuItems();
        }
    }
}
