/*
 * Processes playlist load, expand and save requests in arrival order on the IntentService worker
 * thread, announcing each result by broadcast. The static currentPlaylist links the steps: loading
 * and expanding replace it, while expansion and the save action read it, so a playlist has to be
 * loaded or set beforehand. All status changes pass through setStatus, which updates a field and
 * commits the value to SharedPreferences where the static readStatus helpers can see it from other
 * components. A cancel intent is handled in onStartCommand on the main thread, which raises a flag
 * and cancels the current file or builder task.
 */
package com.mivorio.dev628627.app632119;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast23699_PlaylistManager extends IntentService {
    /**
     * Builder from the most recent expansion; volatile since the main thread reads it in
     * onStartCommand and onDestroy while the worker thread assigns it. It is not cleared when an
     * expansion ends, so the load branch also tests whether it was cancelled.
     */
    private volatile PlaylistBuilder expander;
    /**
     * File task of the most recent load or save; a cancel intent or onDestroy may mark it
     * CANCELLED from the main thread while the worker is still using it.
     */
    private volatile PlaylistFile file;
    /**
     * Static, so it is shared beyond one service instance and exposed to callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Raised only by a cancel intent; the load and expand branches consult it once their
     * long-running steps return.
     */
    private volatile boolean cancelled;

    // broadcast actions
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Error broadcasts include EXTRA_STATUS with the status name, and the filename or playlist id
     * when available.
     */
    public static final String ACTION_ERROR = "com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.broadcast.ERROR";

    // actions
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.action.SAVE";
    /**
     * Actions dispatched by onHandleIntent; CANCEL is additionally caught up front in
     * onStartCommand.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.action.CANCEL";

    // Extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME";
    /**
     * These extra keys lack the class-specific segment found in the action names, so both playlist
     * manager classes share them.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app632119.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four *_RES_ID extras identify string-array resources for an expansion; any that is
     * absent reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app632119.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app632119.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app632119.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app632119.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app632119.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read as a long; a value of zero or below disables the freshness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app632119.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev628627.app632119.PlaylistManager.extra.STATUS";

    // SharedPreferences
    private static final String PREFS_NAME = "com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager";
    /**
     * Key holding the status name written by setStatus; PREFS_NAME includes the class-specific
     * segment, keeping this class's persisted status apart from the other manager's.
     */
    private static final String STATUS_PREF = "STATUS";

    /**
     * Latest status held in memory, used by onDestroy and placed in broadcasts; other components
     * see only the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast23699_PlaylistManager() {
        // IntentService gives its worker thread this name.
        super("Podcast23699_PlaylistManager");
    }

    /**
     * Returns the status most recently committed by setStatus, or UNKNOWN when none is stored; the
     * stored enum name is converted back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_PREF)) {
                s = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True during a load or an expansion, both of which can replace currentPlaylist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True during a save or an expansion, since an expansion may end by saving.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller provide the playlist that subsequent expand or save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The file task is left alone while the status is SAVING; under any other status a pending
        // or running file task is marked cancelled.
        if (status != PlaylistStatus.SAVING && file != null) {
            if (file.isPending() || file.isRunning()) {
                file.state = TaskState.CANCELLED;
            }
        }
        // A builder still pending or running is cancelled when the service is destroyed.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled on the main thread before queuing, so a cancel applies at once even when the
        // worker is busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (file != null) {
                file.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests that the service stop; onDestroy then cancels whatever task is still
            // pending or running.
            stopSelf();
        }
        // The cancel intent is still passed along and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding returns true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default of 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // With no filename, or an empty one, the request fails as ERROR_LOADING before a
                // file task exists.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation overrides the outcome: a loaded playlist is thrown away and
                // currentPlaylist kept as it was if the flag or either task reports cancelled.
                if (cancelled || (file != null && file.isCancelled()) || (expander != null
                        && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    if (playlist != null) {
                        if (playlist != null) {
                            // broadcast an intent to let other active components know that the
                            // playlist was just updated
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success, and before
                            // broadcasting so receivers can read it via getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Taken when loadPlaylist returns null; EXTRA_STATUS carries the cause,
                        // for instance STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the file
                        // task reported failure.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the current playlist; if there is none the request ends with
                // ERROR_EXPANDING and no playlist id.
                Playlist source = currentPlaylist;
                String playlistId = null;
                Playlist playlist = null;
                if (source != null) {
                    playlistId = source.getId();

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards requires the extra to be true and a filename that is not
                    // the empty string; a null filename passes here, so savePlaylist reports
                    // ERROR_SAVING after the EXPANDED broadcast.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this point stops the request before resources are
                    // read or a builder is made.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.getId());
                    }
                    else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current playlist's id and title, gets
                            // its remaining metadata copied by the chain below, and takes its
                            // tracks from the four resource arrays.
                            expander = new PlaylistBuilder(source.getId(), source.getTitle());
                            if (expander != null) {
                                // All four arrays go to addTracks together; PlaylistBuilder
                                // decides how their entries correspond.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlist = expander
                                        .setDescription(source.getDescription())
                                        .setImageUrl(source.getImageUrl())
                                        .setAuthor(source.getAuthor())
                                        .setLink(source.getLink())
                                        .setEpisodeClassName(source.getEpisodeClassName())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Prevents a second error broadcast when cancellation was reported earlier.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // cancellation has already been reported
                    }
                    else if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                // broadcast an intent to let other active components know that the
                                // playlist was just updated
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared one ahead of the
                                // broadcast, so getCurrentPlaylist gives receivers the new tracks.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                                sendBroadcast(broadcastIntent);
                            }
                            // Saving follows the EXPANDED broadcast, so receivers may use the
                            // expanded playlist before it is on disk; the save sends its own SAVED
                            // or ERROR broadcast afterwards.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the current playlist; if there is none, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Stores the playlist using a new PlaylistFile and announces SAVED or ERROR_SAVING; an
     * IOException is printed and becomes ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Status is set to SAVING again because the expand path arrives here with status EXPANDED,
        // and onDestroy leaves the file task running only under SAVING.
        setStatus(PlaylistStatus.SAVING);
        // Assigning the file field lets a cancel intent or onDestroy reach this save.
        file = new PlaylistFile(playlist);
        if (file == null) {
            return;
        }
        try {
            file.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // broadcast an intent to let other active components know that the
            // playlist was just updated
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
            // This return bypasses the error reporting below, which is reached only after an
            // IOException.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Gives back the stored playlist only if it loads and is recent enough; all other outcomes
     * return null with the reason recorded in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
        Playlist playlist = null;
        file = new PlaylistFile();
        if (file != null) {
            try {
                // Captured before loading, so time spent loading is not counted in the age.
                long thenMsecs = System.currentTimeMillis();
                file.load(this, filename);
                // If the file task was cancelled or failed, null is returned and the status stays
                // LOADING.
                if (!file.isCancelled() && !file.isFailed()) {
                    long ageMsecs = thenMsecs - file.timestamp;
                    // For example, with maxAge 86,400,000 and a timestamp three days old, age is
                    // 259,200,000, so the status is STALE and null is returned; a timestamp in the
                    // future yields a negative age and is also STALE.
                    if (maxAgeMsecs > 0 && (ageMsecs < 0 || ageMsecs > maxAgeMsecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = file.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates the field and the persisted copy together; commit writes synchronously, so the value
     * is stored before any following broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS reads the field at call time, which is why every caller sets the status before
     * calling.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
