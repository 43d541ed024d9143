/*
 * Handles playlist requests on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the shared playlist with tracks from
 * string-array resources, and SAVE writes it back. The static currentPlaylist links these actions,
 * so expanding or saving needs a prior load or a call to setPlaylist. Every transition goes
 * through setStatus, which keeps the volatile field and a private preferences entry in step, and
 * every outcome is announced by broadcast. CANCEL is caught in onStartCommand on the main thread,
 * where it flags the running loader and builder.
 */
package com.mivorio.dev628627.app632119;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast23705_PlaylistManager extends IntentService {

    /**
     * Shared across instances and reachable through the static accessors; only successful loads,
     * successful expansions and setPlaylist replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the main thread reads it in onStartCommand and onDestroy while the worker
     * assigns it; it always refers to the loader of the most recent load or save.
     */
    private volatile PlaylistFile fileLoader;
    private volatile PlaylistBuilder expander;
    /**
     * Only a CANCEL intent sets it, and nothing clears it within this instance, so later LOAD or
     * EXPAND requests handled here report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus; broadcasts read its name, so each branch sets it
     * before reporting.
     */
    private volatile PlaylistStatus status;

    public Podcast23705_PlaylistManager() {
        super("Podcast23705_PlaylistManager");
        // The initial UNKNOWN lives only in memory; the preference entry keeps its earlier value
        // until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the parsed playlist only when the file loads and is fresh enough, otherwise null
     * with the status telling why. If the loader reports itself cancelled or failed without
     * throwing, no status is set here and the caller's LOADING stays.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        fileLoader = new PlaylistFile();
        if (fileLoader != null) {
            try {
                // Sampled before the read starts, so the file timestamp is compared with the start
                // of the load.
                long currentMillisecs = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
                    long ageMillisecs = currentMillisecs - fileLoader.timestamp;
                    // A zero or negative maximum age disables this test. With the one-day default
                    // (86,400,000 ms), a file saved 100,000,000 ms ago is STALE; a future
                    // timestamp makes the age negative and is treated as stale too.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only the fresh path parses the playlist; the stale path returns null.
                        playlist = fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets other components read the recorded status; UNKNOWN if none has been stored, and valueOf
     * throws IllegalArgumentException for stored text that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The same preferences name is used in setStatus; the two must stay identical to share one
        // store.
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Supplies the playlist that a later EXPAND or SAVE uses, with no LOAD needed.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from the write each lead to
     * ERROR_SAVING plus an error broadcast; success broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // The empty statement routes rejected input past the else block into the error reporting.
        if (playlist == null || filename == null || "".equals(filename))
            ;
        else {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the field so CANCEL and onDestroy can see this save.
            fileLoader = new PlaylistFile(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                    // Without this return a successful save would fall into the error reporting
                    // that follows.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the field first, then stores the name with commit, which blocks until written, so
     * readStatus elsewhere reflects the same step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the status name; filename and playlist id are added only if non-null, so
     * receivers cannot rely on them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorIntent);
    }

    /**
     * Each helper reads the persisted status rather than the field, so it works from any context
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is never interrupted here; a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning()))
            fileLoader.state = TaskState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are processed serially on the worker, so load, expand and save never overlap;
        // CANCEL and onDestroy are the only code running concurrently.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME");
                // One day is the default age limit; a non-positive value passed in skips the
                // staleness check.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Testing cancellation first means a cancel during the load wins over any
                    // playlist loadPlaylist produced.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set only on success, so a stale, missing or failed load keeps the
                            // earlier shared playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers learn why nothing was loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    // Without a usable filename no file access happens and ERROR_LOADING is
                    // reported.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion needs the shared playlist; when none exists the result is
                // ERROR_EXPANDING with no playlist id.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.getId();
                    // Each of the four ids must refer to a string-array resource; the arrays go to
                    // addTracks together.
                    int filesResId = intent.getIntExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME");
                    // Only the empty string disables saving; a null filename with the flag set
                    // still goes to savePlaylist, which then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.getId());
                    }
                    else {
                        if (loadedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Published to the field before building so a CANCEL on the main
                                // thread can reach this builder.
                                expander = new PlaylistBuilder(loadedPlaylist.getId(), loadedPlaylist.getTitle());
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Carries over the loaded playlist's id, title, description,
                                    // author, image, tracks and episode class, and appends the
                                    // resource tracks.
                                    playlist = expander.setDescription(loadedPlaylist.getDescription())
                                            .setAuthor(loadedPlaylist.getAuthor())
                                            .setImageUrl(loadedPlaylist.getImageUrl())
                                            .setTracks(loadedPlaylist.getTracks())
                                            .setEpisodeClassName(loadedPlaylist.getEpisodeClassName())
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above, before any expansion was attempted.
                    }
                    else if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is swapped before the broadcast, so receivers
                            // calling getPlaylist see the expanded one.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(expandedIntent);
                        }
                        // A save runs only after a successful expansion and follows the EXPANDED
                        // broadcast.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.action.SAVE".equals(action)) {
                // Recorded here and again inside savePlaylist, which writes whatever the shared
                // playlist currently holds.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Caught here because onStartCommand runs on the main thread while the worker may still be
        // inside the request being cancelled; the running loader and builder are flagged
        // immediately.
        if (intent != null && "com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service runs onDestroy, which cancels the loader or builder again if
            // still pending or running.
            stopSelf();
        }
        // The CANCEL intent still reaches the queue, where onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
