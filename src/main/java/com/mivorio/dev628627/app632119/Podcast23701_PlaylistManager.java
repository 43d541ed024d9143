/*
 * Handles load, expand and save requests for a playlist one at a time on a background worker,
 * while cancel requests are handled immediately on the main thread. Loading reads a stored
 * playlist file and keeps it only if its timestamp is within a maximum age. Expanding copies the
 * current playlist into a builder and appends tracks described by four string-array resources, and
 * saving writes the current playlist to a named file. All three paths share one static playlist
 * and a status that setStatus keeps in a field and in private shared preferences. Each path ends
 * with a broadcast: a success action carrying the filename or playlist id, or an error or
 * not-loaded action carrying the status name.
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

public class Podcast23701_PlaylistManager extends IntentService {

	private final static String ACTION_LOAD =
			"com.mivorio.dev628627.app632119.Podcast23701.PlaylistManager.action.LOAD";

	private final static String ACTION_EXPAND =
			"com.mivorio.dev628627.app632119.Podcast23701.PlaylistManager.action.EXPAND";

	private final static String ACTION_SAVE =
			"com.mivorio.dev628627.app632119.Podcast23701.PlaylistManager.action.SAVE";

	private final static String ACTION_CANCEL =
			"com.mivorio.dev628627.app632119.Podcast23701.PlaylistManager.action.CANCEL";

	private final static String BROADCAST_BASE =
			"com.mivorio.dev628627.app632119.Podcast23701.PlaylistManager.broadcast";

	private final static String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_BASE + ".PLAYLIST_LOADED";

	private final static String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";

	private final static String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_BASE + ".PLAYLIST_EXPANDED";

	private final static String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_BASE + ".PLAYLIST_SAVED";

	private final static String BROADCAST_ERROR =
			BROADCAST_BASE + ".ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app632119.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app632119.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app632119.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app632119.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app632119.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app632119.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app632119.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "com.mivorio.dev628627.app632119.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file holding this class's status under the key STATUS, written by setStatus and
	 * read by readStatus.
	 */
	private static final String PREFS = "com.mivorio.dev628627.app632119.Podcast23701.PlaylistManager";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives any one service instance; load and expand replace it only on success,
	 * and expand and save start from it.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistBuilder expander;
	private volatile PlaylistFile fileStore;
	/**
	 * Never cleared once a cancel intent sets it, so every later load or expand in this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Podcast23701_PlaylistManager() {
		super("Podcast23701_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread when the service is stopping; it only flags running tasks, and the
	 * worker sees those flags when the load or build returns.
	 */
	@Override
	public void onDestroy() {
		// Let a save in progress finish, but stop anything else the file store is doing
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
			// Stop an in-progress load
			fileStore.state = TaskState.CANCELLED;
		}
		// Stop any in-progress expand operation
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileStore != null) {
				fileStore.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Indicate work in progress
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// A cancel seen here wins over a playlist read in the meantime, which is
					// dropped so currentPlaylist is left unchanged.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so a receiver that calls getCurrentPlaylist sees
							// the newly loaded playlist.
							currentPlaylist = loadedPlaylist;
							loaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loaded);
						}
					} else {
						// EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoaded);
					}
				} else {
					// A null or empty filename never reaches the file store; a null name is simply
					// left out of the error broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once so the build works from one playlist even if setCurrentPlaylist is
				// called meanwhile; with no playlist present the expand ends as ERROR_EXPANDING
				// with no id.
				final Playlist contractPlaylist = currentPlaylist;
				if (contractPlaylist != null) {
					// Id of the playlist being expanded, reported in error broadcasts
					final String contractPlaylistId = contractPlaylist.getId();
					// Missing ids fall back to 0, and getStringArray throws
					// Resources.NotFoundException for an id it cannot find, so all four extras are
					// required.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Worked cases: filename "" gives false and a real name gives the extra's
					// value. A missing name also reads the extra, and a true flag then leads
					// savePlaylist to ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) ?
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					Playlist expandedPlaylist;
					final boolean cancelledBeforeExpand = cancelled;
					if (cancelledBeforeExpand) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, contractPlaylist.getId());
					} else {
						if (contractPlaylist != null) {
							final Resources res = getResources();
							if (res != null) {
								// Kept in the field before building so a cancel on the main thread
								// can reach this builder.
								expander = new PlaylistBuilder(contractPlaylist.getId(), contractPlaylist.getTitle());
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypeStrings = res.getStringArray(trackTypesResId);
									expandedPlaylist = expander
											.setTracks(contractPlaylist.getTracks())
											.setDescription(contractPlaylist.getDescription())
											.setAuthor(contractPlaylist.getAuthor())
											.setEpisodeClassName(contractPlaylist.getEpisodeClassName())
											.addTracks(files, titles, descriptions, trackTypeStrings)
											.build();
								} else {
									expandedPlaylist = null;
								}
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					}
					if (cancelledBeforeExpand) {
						// Already reported before the build was skipped
					} else if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, contractPlaylistId);
					} else if (expandedPlaylist != null) {
						// Indicate that the expanded playlist is ready
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded playlist
							// through getCurrentPlaylist.
							currentPlaylist = expandedPlaylist;
							loaded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(loaded);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, contractPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the inputs are checked, so while status stays SAVING
				// onDestroy leaves the file store running.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Saves through a fresh PlaylistFile; a null playlist, a null or empty filename, or an
	 * IOException each yield ERROR_SAVING with an error broadcast, and only a finished write
	 * yields SAVED and the saved broadcast.
	 */
	private void savePlaylist(Playlist saveTarget, String filename) {
		if (saveTarget != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the previous file task so a cancel intent now targets this save.
			fileStore = new PlaylistFile(saveTarget);
			if (fileStore != null) {
				try {
					fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent saved = new Intent();
					saved.setAction(BROADCAST_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(saved);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}

	}

	/**
	 * Returns the playlist only for a load that was neither cancelled nor failed and whose file is
	 * young enough; otherwise it returns null, with status naming the cause. Age is measured from
	 * the moment before the load starts.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		Playlist loadedPlaylist = null;
		fileStore = new PlaylistFile();
		if (fileStore != null) {
			try {
				final long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				if (!fileStore.isCancelled() && !fileStore.isFailed()) {
					final long ageInMilliSeconds = now - fileStore.timestamp;
					// A maximum age of zero or less accepts a file of any age
					if (maxAgeMilliSeconds > 0L && (ageInMilliSeconds < 0L || ageInMilliSeconds > maxAgeMilliSeconds)) {
						// Example: with a limit of 86,400,000 ms, a file written 100,000,000 ms
						// before now has an age over the limit, so it is STALE. A file stamped in
						// the future has a negative age and is STALE as well.
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = fileStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (fileStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfex) {
				// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				loadedPlaylist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				loadedPlaylist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (loadedPlaylist);
	}

	/**
	 * Keeps the field and the stored copy in step; commit() writes synchronously, so a status read
	 * right after this call already sees the change.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs =
				getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Includes the current status, so every caller sets it first; filename and playlist id are
	 * added only when not null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(error);
	}

	/**
	 * Holds whatever the last successful load or expand, or setCurrentPlaylist, put there.
	 */
	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		 currentPlaylist = newCurrentPlaylist;
	}

	static boolean isExpanding(ContextWrapper container) {
		return readStatus(container) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status, so any component with a context can ask, even when no service
	 * instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper container) {
		final PlaylistStatus currentStatus = readStatus(container);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper container) {
		final PlaylistStatus currentStatus = readStatus(container);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * UNKNOWN is the answer when STATUS was never written; a stored name outside PlaylistStatus
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper container) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				container.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String readStatusName =
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			readStatus = PlaylistStatus.valueOf(readStatusName);
		}
		return (readStatus);
	}

}
