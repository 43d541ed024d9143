/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file and rejects it if it is older than a maximum age. EXPAND builds a fuller playlist
 * from the current one plus four string-array resources, and SAVE writes the current playlist to a
 * file. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can poll it through the static getStatus helpers without
 * binding. Results go out as broadcasts carrying the filename or playlist id, and a successful
 * playlist is kept in a static field that EXPAND and SAVE read, so a LOAD or setCurrentPlaylist
 * must come first. A CANCEL intent is acted on in onStartCommand, outside the queue, by setting a
 * flag and cancelling the running storage or builder task.
 */
package com.mivorio.dev628627.app632119;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves a playlist in the background and broadcasts the result.
 * The current status is kept in the shared preferences.
 */
public class Podcast23706_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is shared by every caller in the
     * process; it is written after a successful LOAD or EXPAND and by setCurrentPlaylist, and read
     * by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the last value written by setStatus, and broadcasts read it from here rather than
     * from the preferences. It is volatile because onDestroy and onStartCommand read it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This and playlistExpander hold the task of the job in progress and are replaced for each
     * load, save or expand; they are kept in fields so that onStartCommand and onDestroy can
     * cancel them from the main thread.
     */
    private volatile PlaylistFile playlistStorage;
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL intent in onStartCommand. LOAD and EXPAND check it after their work, so a
     * cancel that arrives mid-job turns the result into a CANCELLED status.
     */
    private volatile boolean cancelled;

    public Podcast23706_PlaylistManager() {
        // Names the worker thread on which IntentService runs onHandleIntent.
        super("Podcast23706_PlaylistManager");
    }

    /**
     * Gets the playlist that was last loaded, expanded or set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loads, is neither cancelled nor failed, and is young
     * enough. Every other path returns null and leaves the reason in the status, such as STALE,
     * NOT_FOUND or ERROR_LOADING; a cancelled or failed task leaves the LOADING status that the
     * caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist loadedPlaylist = null;
        playlistStorage = new PlaylistFile();
        if (playlistStorage != null) {
            try {
                // Taken before load so the time spent reading is not counted in the file's age.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
                    long age = now - playlistStorage.timestamp;
                    // A maxAgeInMillis of zero or less turns the check off. Otherwise a timestamp
                    // in the future (negative age) or one older than the limit is stale. With the
                    // default 86400000 ms, a file saved 90000000 ms ago gives age 90000000 >
                    // 86400000 and is reported STALE without being read.
                    boolean stale = maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis);
                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is only parsed once the file is known to be fresh.
                        loadedPlaylist = playlistStorage.readPlaylist(this);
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
        return loadedPlaylist;
    }

    /**
     * Reads the status that setStatus wrote, so it works from any component holding a context,
     * even while no service instance exists; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The preference file name and the STATUS key must match those used in setStatus.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }
        return playlistStatus;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist is the currently loaded playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast before any file work. On success the status becomes SAVED and a PLAYLIST_SAVED
     * broadcast carries the filename; an IOException gives ERROR_SAVING and an error broadcast
     * instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A new storage object wrapping the playlist replaces any earlier one, so onDestroy
            // now sees the save task.
            playlistStorage = new PlaylistFile(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Writes the status to both the field and the shared preferences; commit is synchronous, so
     * once it returns, getStatus in other components sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast carrying the current status field, so callers set the failure
     * status first; the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Determines from the stored status if the playlist is currently expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while LOAD or EXPAND is in progress according to the stored status, as seen from any
     * component.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the storage task is left alone, so destroying the service
        // does not cancel a write. A storage task that is still running or pending is otherwise
        // flagged CANCELLED, and a running or pending builder is cancelled.
        if (status != PlaylistStatus.SAVING && playlistStorage != null) {
            if (playlistStorage.isRunning() || playlistStorage.isPending()) {
                playlistStorage.state = TaskState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets an in-progress status first, so polls through getStatus see LOADING,
        // EXPANDING or SAVING while the job runs.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, one day, when the intent gives no maximum age.
                long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillis);
                    // The cancel flag and the task states are rechecked after loading because a
                    // CANCEL can arrive on the main thread while the load runs; any of them turns
                    // the outcome into CANCELLED_LOADING even if a playlist was read.
                    if (!cancelled && (playlistStorage == null || !playlistStorage.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            Playlist playlist = loadedPlaylist;
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the current one before the broadcast
                                // goes out, so receivers that call getCurrentPlaylist get it.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra tells receivers why nothing was loaded, such as
                            // STALE or NOT_FOUND as set in loadPlaylist.
                            broadcastIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist from an earlier LOAD or setCurrentPlaylist; without
                // one it ends in ERROR_EXPANDING with no id.
                Playlist playlistInfo = currentPlaylist;
                if (playlistInfo != null) {
                    String playlistId = playlistInfo.getId();
                    // These are the resource ids of four string arrays that addTracks receives
                    // together; 0 is used when the caller leaves one out.
                    int playlistFiles = intent.getIntExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILES_RES_ID", 0);
                    int playlistTitles = intent.getIntExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int playlistDescriptions = intent.getIntExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int playlistTrackTypes = intent.getIntExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a filename other than the empty string; a null
                    // filename still passes here and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename)
                            && intent.getBooleanExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist;
                    // A cancel flagged before expansion begins skips the build and is reported
                    // here; the later check then sees CANCELLED_EXPANDING in the status field and
                    // reports nothing more.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistInfo.getId());
                    } else if (playlistInfo != null) {
                        expandedPlaylist = null;
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before building so that a CANCEL
                            // arriving meanwhile can reach it.
                            playlistExpander = new PlaylistBuilder(playlistInfo.getId(), playlistInfo.getTitle());
                            if (playlistExpander != null) {
                                String[] audioFiles = resources.getStringArray(playlistFiles);
                                String[] audioTitles = resources.getStringArray(playlistTitles);
                                String[] audioDescriptions = resources.getStringArray(playlistDescriptions);
                                String[] audioTrackTypes = resources.getStringArray(playlistTrackTypes);
                                expandedPlaylist = playlistExpander
                                        .setDescription(playlistInfo.getDescription())
                                        .setDate(playlistInfo.getDate())
                                        .setImageUrl(playlistInfo.getImageUrl())
                                        .setLink(playlistInfo.getLink())
                                        .setEpisodeClassName(playlistInfo.getEpisodeClassName())
                                        .addTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes)
                                        .build();
                            }
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel, whether flagged or seen by the expander, takes precedence over any
                    // built result.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above, before any expansion was attempted.
                    } else if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Playlist playlist = expandedPlaylist;
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so a save failure is reported
                            // separately as an error while the expanded playlist stays current.
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; when none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
        // instead of waiting behind the job it is meant to stop. It sets the flag, marks the
        // storage task CANCELLED, cancels the builder and stops the service.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = TaskState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService to be queued;
        // onHandleIntent does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
