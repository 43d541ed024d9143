/*
 * Receives commands as started-service intents (onStartCommand) and as direct calls through the
 * binder, and routes them to play, pause, stop, skip and rewind. playTrack always builds a new
 * AudioPlayer. The prepared callback then starts playback and the position timer, and completion
 * asks the playlist for the next track and posts a task to play it. Every state change goes
 * through setPlaybackState, which writes the state into the shared Playlist, mirrors it into the
 * bound cache service and broadcasts it. A screen is expected to call setPlaylist and then
 * resetPlayer; until then a PLAY waits in pendingPlay.
 */
package com.mivorio.dev628627.app632119;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of the playlist a screen hands it: an asset, a downloaded file from the
 * cache service, or the remote URL streamed. It keeps the playlist's current index and playback
 * state up to date before it broadcasts, advances by the repeat and shuffle modes at the end of a
 * track, and for a live stream polls the title now playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, FocusListener {
    private static final String PREFIX = "com.mivorio.dev628627.app632119.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Volume factor while another app's sound has focus and allows ducking: 0.2 of full volume.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * Times in milliseconds, with one value for Wi-Fi and one for mobile data; the Wi-Fi
     * status-page poll is 15000 ms (15 s), and the mobile one is twice that.
     */
    static final long METADATA_INTERVAL_WIFI = 15000;
    static final long METADATA_INTERVAL_MOBILE = 30000;
    static final long STREAM_INFO_INTERVAL_WIFI = 30000;
    static final long STREAM_INFO_INTERVAL_MOBILE = 60000;
    static final long STREAM_INFO_RETRY_WIFI = 10000;
    static final long STREAM_INFO_RETRY_MOBILE = 20000;
    static final int MAX_STREAM_INFO_ATTEMPTS_WIFI = 6;
    static final int MAX_STREAM_INFO_ATTEMPTS_MOBILE = 3;

    /**
     * Assigned only in setPlaybackState, so the playlist, the cache status and the broadcasts
     * always see the same value.
     */
    PlaybackState state = PlaybackState.Stopped;
    AudioPlayer player;
    AudioFocusState audioFocus = AudioFocusState.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    AudioItem currentItem;
    AudioCacheService cacheService;
    boolean cacheServiceBound;
    /**
     * A status page that has proved bad; fetchMetadata and shouldPollMetadata skip it until
     * another URL plays.
     */
    String lastBadMetadataUrl;
    /**
     * A backup server of the playing stream, whose status page is asked when the stream's own
     * gives no title. No playlist names one.
     */
    AudioItem fallbackSource;
    /**
     * Set back to 0 when a live stream starts and when its info resolves.
     */
    int streamInfoAttempts;

    private final Handler handler = new Handler();
    private final RepeatingTimer positionTimer = new RepeatingTimer(new ServiceUpdateTask(this));
    private AudioCacheConnection cacheConnection;
    private Playlist playlist;
    /**
     * Starts as 2, the local player type that getPlayerTypeLocal returns.
     */
    private int playerType = 2;
    private boolean userInitiated;
    private boolean playingLocal;
    private boolean pausedForFocus;
    /**
     * A seek in milliseconds that waits for the player to be prepared; -1 means none.
     */
    private int pendingSeek = -1;
    /**
     * A PLAY that arrived before any playlist; resetPlayer replays it once setPlaylist has been
     * called.
     */
    private Intent pendingPlay;
    private MetadataFetcher metadataTask;
    private StreamResolveTask streamInfoTask;
    private StreamLoadTask trackInfoTask;
    private Runnable metadataUpdate;
    private Runnable streamInfoUpdate;

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this, this);
        cacheConnection = new AudioCacheConnection(this);
        // Auto-creates and binds the cache service. Until the connection sets cacheService,
        // playTrack streams remote tracks and putCacheStatus does nothing.
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder object wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                rewind();
            }
        }
        // Not sticky: if the system kills the service, it is not restarted just to replay a
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The polls are cancelled before the player is released, so no pending poll runs against a
        // released player.
        cancelMetadataTask();
        cancelStreamInfoTask();
        releasePlayer();
        audioFocusHelper.abandonFocus();
        if (cacheConnection != null) {
            unbindService(cacheConnection);
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    int getPlayerTypeUrl() {
        return 1;
    }

    int getPlayerTypeLocal() {
        return 2;
    }

    /**
     * PLAY: the track at TRACK_INDEX (by default the current one) from SEEK_TO; the paused track
     * resumes. A PLAY that comes before any playlist waits for one, unless a track played without
     * one (a URL) is paused: that resumes.
     */
    void play(Intent intent) {
        if (playlist == null && state == PlaybackState.Paused) {
            resume();
            return;
        }
        // The type is stored before the wait below, so a deferred PLAY still records which kind of
        // request it was.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, getPlayerTypeLocal());
        if (playlist == null) {
            pendingPlay = intent;
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // A playlist with no current index (-1) starts from its first track.
        if (index < 0) {
            index = 0;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // The track already loaded is not reloaded: a seek and a resume are applied to it instead.
        // While it is still preparing, seekTo keeps the seek for onPrepared.
        if (index == playlist.getCurrentIndex() && player != null && state != PlaybackState.Stopped) {
            if (seek >= 0) {
                seekTo(seek);
            }
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playTrack(index, seek);
    }

    private void resume() {
        updateFocus();
        // An unprepared player only moves the state to Preparing; when onPrepared sees a state
        // other than Paused, it starts playback itself.
        if (player != null && !player.isPrepared()) {
            setPlaybackState(PlaybackState.Preparing);
            return;
        }
        startPlayback();
        onPlaybackResumed();
    }

    /**
     * Plays the playlist's track with the given URI from its start.
     */
    void playTrack(String trackId) {
        // A URI that is not in the playlist does nothing.
        if (playlist != null && playlist.indexOfUri(trackId) != -1) {
            playTrack(playlist.indexOfUri(trackId), -1);
        }
    }

    private void playTrack(int index, int seek) {
        // The old player and its polls go first, so only one MediaPlayer exists at a time.
        releasePlayer();
        cancelMetadataTask();
        cancelStreamInfoTask();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The outgoing item is marked STOPPED in the cache if it was playing or paused, before
        // currentItem moves on.
        putCacheStatus(currentItem, PlaybackState.Stopped);
        currentItem = item;
        // Sent before preparing starts, so screens show the new index while the player loads.
        broadcastTrackChanged();
        // Saved before prepare, because onPrepared reads it.
        pendingSeek = seek;
        player = new AudioPlayer(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.getFolder();
                // Asset paths are joined with the playlist folder: folder "audio" and URI "a.mp3"
                // open "audio/a.mp3", and an empty folder opens "a.mp3".
                AssetFileDescriptor asset = getAssets().openFd(folder.length() == 0 ? item.getUri() : folder + "/" + item.getUri());
                playingLocal = true;
                player.prepare(asset);
            } else if (cacheService != null && cacheService.isStored(item.getUri())
                    && new File(cacheService.getPath(item.getUri())).exists()) {
                playingLocal = true;
                player.prepare(cacheService.getPath(item.getUri()));
            } else {
                playingLocal = false;
                player.prepare(item.getUri());
            }
        } catch (IOException e) {
            fail(e.getMessage() != null ? e.getMessage() : item.getUri());
            return;
        } catch (RuntimeException e) {
            // Runtime failures from setDataSource or prepareAsync, such as a malformed URI, end
            // playback the same way as I/O errors.
            fail(item.getUri());
            return;
        }
        setPlaybackState(PlaybackState.Preparing);
        updateFocus();
        if (item.isLiveStream()) {
            streamInfoAttempts = 0;
            fetchMetadata(item.getUri());
            // For a live stream, the status page is fetched now and the stream info is requested
            // with no delay.
            scheduleStreamInfoRequest(item.getUri(), 0);
        }
    }

    /**
     * URL: plays the URL in the intent's data on its own, titled by its tags.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null) {
            return;
        }
        // The URL plays outside the playlist: the playlist's index is left alone, and the item
        // holds only the path.
        releasePlayer();
        playerType = getPlayerTypeUrl();
        AudioItemBuilder builder = new AudioItemBuilder();
        builder.path = url;
        putCacheStatus(currentItem, PlaybackState.Stopped);
        currentItem = builder.build();
        playingLocal = false;
        pendingSeek = -1;
        player = new AudioPlayer(this);
        try {
            player.prepare(url);
        } catch (IOException e) {
            fail(url);
            return;
        }
        setPlaybackState(PlaybackState.Preparing);
        updateFocus();
        // The title comes from the stream's tags, which this task reads in the background.
        trackInfoTask = new StreamLoadTask(new TrackInfoCallback(this));
        trackInfoTask.execute(url);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A pending seek is applied only when the player reports a positive duration, and it is
        // cleared either way.
        if (pendingSeek >= 0 && player.supports(PlayerCommand.SEEK_TO)) {
            player.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        // A pause that came while the track was preparing holds it; a later resume starts it.
        if (state == PlaybackState.Paused) {
            return;
        }
        setPlaybackState(PlaybackState.Playing);
        updateNotification(buildNotification());
        // Moves the notification into the foreground with a progress bar sized to the track's
        // duration.
        onProgressChanged(buildNotification(), player.getDuration());
        startPlayback();
    }

    void startPlayback() {
        if (player != null) {
            player.start();
            setPlaybackState(PlaybackState.Playing);
            positionTimer.start();
            broadcastPosition();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The timer stops first, so no tick reads the finished track.
        positionTimer.stop();
        if (playlist != null && playlist.next(AdvanceReason.TRACK_ENDED)) {
            // The track-ended advance follows the repeat mode. Posting to the handler runs
            // playTrack after this MediaPlayer callback returns, not inside it.
            handler.post(new PlayTrackTask(this, playlist.getCurrentItem().getUri()));
        } else {
            halt();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // The Stopped state goes out before the ERROR broadcast, so a receiver sees the state
        // change first.
        halt();
        Intent intent = broadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    /**
     * PAUSE pauses at the user's request and gives up audio focus; a pause for another app's sound
     * keeps it, to resume when the focus comes back.
     */
    void pause(boolean byUser) {
        if ((state == PlaybackState.Playing || state == PlaybackState.Preparing) && player != null) {
            // A player that is still preparing is not paused; the Paused state alone makes
            // onPrepared hold the track.
            if (state == PlaybackState.Playing) {
                player.pause();
            }
            positionTimer.stop();
            setPlaybackState(PlaybackState.Paused);
            broadcastPosition();
            onPlaybackPaused();
            if (byUser) {
                pausedForFocus = false;
                if (audioFocusHelper.abandonFocus()) {
                    audioFocus = AudioFocusState.NoFocusNoDuck;
                }
            }
        }
    }

    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            play(intent);
        }
    }

    void stop() {
        halt();
        if (audioFocusHelper.abandonFocus()) {
            audioFocus = AudioFocusState.NoFocusNoDuck;
        }
        // Ends the service as well, unlike pause, which keeps it running.
        stopSelf();
    }

    /**
     * Ends playback: no player, no status polling, no notification.
     */
    private void halt() {
        cancelMetadataTask();
        cancelStreamInfoTask();
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
    }

    /**
     * The next track; it plays when a track was playing or paused.
     */
    void skip() {
        move(playlist != null && playlist.next(AdvanceReason.MANUAL));
    }

    /**
     * The previous track; it plays when a track was playing or paused.
     */
    void rewind() {
        move(playlist != null && playlist.previous());
    }

    private void move(boolean moved) {
        if (!moved) {
            return;
        }
        // While stopped, the move only updates currentItem and tells the screens; nothing starts
        // playing.
        if (state != PlaybackState.Stopped) {
            playTrack(playlist.getCurrentIndex(), -1);
        } else {
            currentItem = playlist.getCurrentItem();
            broadcastTrackChanged();
        }
    }

    private void releasePlayer() {
        // The timer stops before the release, so no tick reads a released player.
        positionTimer.stop();
        if (player != null) {
            player.close();
            player = null;
            // Runs only when a player actually existed.
            onPlaybackReleased();
        }
    }

    void setPlaybackState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.setPlaybackState(newState);
        }
        putCacheStatus(currentItem, newState);
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The item travels as a Parcelable, so it is null in the broadcast before any track has
        // loaded.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    /**
     * Keeps the cache status of the item the player is on in step with it, as the list screens'
     * cache pass does: STREAMING or PLAYING while it plays, PAUSED while paused, and STOPPED once
     * an item with one of those no longer plays.
     */
    private void putCacheStatus(AudioItem item, PlaybackState newState) {
        if (cacheService == null || item == null || item.getUri() == null || item.getUri().length() == 0) {
            return;
        }
        String uri = item.getUri();
        // Read before writing, so a stop marks STOPPED only over a playing, streaming or paused
        // status. Preparing changes nothing.
        CacheStatus status = cacheService.getStatus(uri);
        if (newState == PlaybackState.Playing) {
            // A file played from an asset or the cache is PLAYING; a remote URL is STREAMING.
            cacheService.putStatus(uri, playingLocal ? CacheStatus.PLAYING : CacheStatus.STREAMING);
        } else if (newState == PlaybackState.Paused) {
            cacheService.putStatus(uri, CacheStatus.PAUSED);
        } else if (newState == PlaybackState.Stopped && (status == CacheStatus.PLAYING
                || status == CacheStatus.STREAMING || status == CacheStatus.PAUSED)) {
            cacheService.putStatus(uri, CacheStatus.STOPPED);
        }
    }

    /**
     * The timer's tick: tells the screens where playback is.
     */
    void refreshState() {
        if (state == PlaybackState.Playing) {
            broadcastPosition();
        }
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastPosition() {
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", getPosition());
        // Before any track, the file extra is an empty string and the position is -1.
        intent.putExtra(PREFIX + "extra.FILE", currentItem != null ? currentItem.getUri() : "");
        sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = broadcast("TRACK_CHANGED");
        intent.putExtra(EXTRA_TRACK_INDEX, getTrackIndex());
        sendBroadcast(intent);
    }

    void notifyMetadataChanged() {
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
    }

    String buildNotification() {
        return getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
    }

    void updateNotification(String text) {
        onTitleChanged(text);
    }

    private Notification notification(String text, int max, int progress) {
        Intent open = new Intent(this, Dashboard_000.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification opens the dashboard and clears the screens above it. The
        // pending intent is immutable.
        return new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setProgress(max, progress, false)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    protected void onTitleChanged(String notificationText) {
        startForeground(NOTIFICATION_ID, notification(notificationText, 0, 0));
    }

    protected void onProgressChanged(String notificationText, long durationInMilli) {
        // Negative values become 0: a duration of -1 gives no progress bar, and a 180000 ms track
        // 5000 ms in shows 5000 of 180000.
        startForeground(NOTIFICATION_ID, notification(notificationText, (int) Math.max(durationInMilli, 0), Math.max(getPosition(), 0)));
    }

    protected void onPlaybackPaused() {
        // The notification stays when paused; onPlaybackStopped removes it along with the
        // foreground state.
        stopForeground(false);
    }

    protected void onPlaybackResumed() {
        updateNotification(buildNotification());
    }

    protected void onPlaybackStopped() {
        stopForeground(true);
    }

    protected void onPlaybackReleased() {
    }

    void updateFocus() {
        // Asks only when focus is not already held. A refusal leaves the state unchanged, and
        // playback goes on anyway.
        if (audioFocus != AudioFocusState.Focused && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            audioFocus = AudioFocusState.Focused;
        }
    }

    @Override
    public void onFocusGained() {
        audioFocus = AudioFocusState.Focused;
        if (player != null) {
            player.setVolume(1.0f);
        }
        if (pausedForFocus && state == PlaybackState.Paused) {
            pausedForFocus = false;
            // Only a pause caused by focus loss resumes here; a pause by the user clears
            // pausedForFocus.
            resume();
        }
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        audioFocus = canDuck ? AudioFocusState.NoFocusCanDuck : AudioFocusState.NoFocusNoDuck;
        if (canDuck) {
            if (player != null) {
                player.setVolume(DUCK_VOLUME);
            }
        } else if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            // Called with byUser false, so focus is kept, and the flag is set after the pause so
            // onFocusGained can resume the track.
            pause(false);
            pausedForFocus = true;
        }
    }

    void fetchMetadata(String url) {
        // The bad URL is skipped, and any running fetch is cancelled below, so at most one fetch
        // runs at a time.
        if (url == null || url.equals(lastBadMetadataUrl)) {
            return;
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
        }
        metadataTask = new MetadataFetcher(new ServiceMediaCallback(this));
        metadataTask.execute(url);
    }

    void cancelMetadataTask() {
        if (metadataUpdate != null) {
            // A poll that has not run yet is removed as well as a running fetch.
            handler.removeCallbacks(metadataUpdate);
            metadataUpdate = null;
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
        }
    }

    void scheduleMetadataUpdate(String url, long delayMs) {
        // A new schedule replaces any poll that is waiting or running.
        cancelMetadataTask();
        metadataUpdate = new ServiceCommandTask(this, url);
        handler.postDelayed(metadataUpdate, delayMs);
    }

    void cancelStreamInfoTask() {
        if (streamInfoUpdate != null) {
            handler.removeCallbacks(streamInfoUpdate);
            streamInfoUpdate = null;
        }
        if (streamInfoTask != null) {
            streamInfoTask.cancel(true);
        }
    }

    void scheduleStreamInfoRequest(final String url, long delayMs) {
        cancelStreamInfoTask();
        streamInfoUpdate = new Runnable() {
            @Override
            public void run() {
                // The task is created when the delay runs out, not when the request is scheduled.
                streamInfoTask = new StreamResolveTask(new StreamResolveCallback(AudioService.this));
                streamInfoTask.execute(url);
            }
        };
        handler.postDelayed(streamInfoUpdate, delayMs);
    }

    static void finishMetadataRequest(AudioService service) {
        // Clears the reference once a fetch ends, so a later cancel does not target a finished
        // task.
        service.metadataTask = null;
    }

    /**
     * The status page is polled again while the stream it belongs to is the one playing and the
     * page has not proven bad.
     */
    static boolean shouldPollMetadata(AudioService service, String url) {
        // For a live stream playing from a status page at URL u, polling stops once the player
        // stops, another track plays, or u is marked bad.
        return service.currentItem != null && service.currentItem.isLiveStream()
                && url.equals(service.currentItem.getUri()) && service.state != PlaybackState.Stopped
                && !url.equals(service.lastBadMetadataUrl);
    }

    static void onStreamInfoResolved(AudioService service) {
        service.streamInfoAttempts = 0;
    }

    static void finishStreamInfoRequest(AudioService service) {
        service.streamInfoTask = null;
    }

    static void finishTrackInfoRequest(AudioService service) {
        service.trackInfoTask = null;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the caller's instance, which the screen and the service then share.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Brings the service in step with the playlist just handed to it, without touching playback:
     * the playing track's index and the state carry over, and a PLAY that waited for a playlist
     * starts.
     */
    void resetPlayer() {
        if (playlist == null) {
            return;
        }
        // The track already loaded keeps its place: if it sits at index 3 in the new playlist,
        // that playlist's current index becomes 3.
        if (currentItem != null && playlist.indexOf(currentItem) != -1) {
            playlist.setCurrentIndex(playlist.indexOf(currentItem));
        }
        playlist.setPlaybackState(state);
        if (pendingPlay != null) {
            // Cleared before play runs, so a PLAY that waits again is not lost.
            Intent waiting = pendingPlay;
            pendingPlay = null;
            play(waiting);
        }
    }

    /**
     * Whether the user started what plays; no screen reads it back.
     */
    void setUserInitiated(boolean userInitiated) {
        this.userInitiated = userInitiated;
    }

    int getTrackIndex() {
        return playlist != null ? playlist.getCurrentIndex() : -1;
    }

    /**
     * The track loaded last; the empty item, which matches no track, before any.
     */
    AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    String getTrackTitle() {
        return currentItem != null ? currentItem.getTitle() : "";
    }

    /**
     * The playing position in milliseconds, -1 when no track is loaded.
     */
    int getPosition() {
        return player != null && player.isPrepared() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return player != null && player.isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int millis) {
        if (player != null && player.supports(PlayerCommand.SEEK_TO)) {
            player.seekTo(millis);
            broadcastPosition();
        } else if (state == PlaybackState.Preparing) {
            // During Preparing the seek is kept for onPrepared; in any other state without seek
            // support it is dropped.
            pendingSeek = millis;
        }
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isPrepared() {
        return player != null && player.isPrepared();
    }

    boolean isStreaming() {
        // playingLocal is meaningful only while a track is loaded; when stopped, both isStreaming
        // and isPlayingLocal are false.
        return state != PlaybackState.Stopped && !playingLocal;
    }

    boolean isPlayingLocal() {
        return state != PlaybackState.Stopped && playingLocal;
    }

    PlaybackState getState() {
        return state;
    }

    /**
     * Whether a track is loaded, playing or not.
     */
    boolean isActive() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
    }

    void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    String getNowPlayingText() {
        return isActive() ? currentItem.getTitle() : getString(R.string.no_track);
    }

    int getOwnerType() {
        // The type of the last PLAY or URL request, 2 before any.
        return playerType;
    }
}
