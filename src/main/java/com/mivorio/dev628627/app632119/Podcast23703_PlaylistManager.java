/*
 * Handles playlist load, expand and save requests in sequence on the IntentService worker thread,
 * announcing each result by broadcast. Loading reads a PlaylistFile, rejects it as stale by
 * timestamp, and on success stores it in the static currentPlaylist; expanding builds a new
 * playlist from currentPlaylist and string-array resources and can save it afterwards; saving
 * writes currentPlaylist to a named file. Each stage stores a PlaylistStatus in a field and in
 * SharedPreferences, which the static is* helpers read to report progress. Cancellation arrives
 * through onStartCommand on the main thread and reaches the worker through volatile fields.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast23703_PlaylistManager extends IntentService {

	/**
	 * Request actions dispatched in onHandleIntent; ACTION_CANCEL takes effect in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.action.CANCEL";

	/**
	 * Preferences file and key holding the last status name; the static queries read the same
	 * pair, so both sides must change together.
	 */
	private static final String PREFERENCE_NAME = "com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Keys used both for request extras and for the extras of outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev628627.app632119.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app632119.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app632119.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * String-array resource IDs for an expand; the default of 0 is not a valid resource ID, so
	 * each must be supplied.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app632119.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app632119.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app632119.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app632119.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Age limit for a loaded file; absent, it is 86400000, or 24 hours in milliseconds.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app632119.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Broadcast actions for each outcome, all sent with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.broadcast.ERROR";

	/**
	 * Set on the main thread by a cancel and read on the worker thread, so it is volatile; it is
	 * never reset here and so stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service and is shared with callers; load and expand replace it,
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * References to the current tasks so a cancel or onDestroy on another thread can stop them.
	 */
	private volatile PlaylistFile fileStore;
	private volatile PlaylistBuilder expander;

	/**
	 * Mirrors the last stored status; broadcastError and the not-loaded broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast23703_PlaylistManager() {
		super("Podcast23703_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliSecs) {

		// Null is returned when the file is stale, missing or unreadable, and also when the read
		// was cancelled or failed without an exception; those two cases set no status here, so the
		// caller's LOADING remains.
		Playlist newPlaylist = null;

		fileStore = new PlaylistFile();

		if (fileStore != null) {
			try {
				// Taken before the load so the age reflects when the request started.
				final long currentTime = System.currentTimeMillis();
				fileStore.load(this, filename);

				if (!fileStore.isCancelled() && !fileStore.isFailed()) {
					// A file dated in the future or older than the max age is stale
					final long fileAge = currentTime - fileStore.timestamp;
					// Only a positive limit enables the check. Example: with the default 86400000
					// and a file written 3600000 ms before currentTime, fileAge is 3600000, within
					// the limit, so the playlist is read and FRESH is set.
					if ((maxAgeMilliSecs > 0)
							&& ((fileAge < 0) || (fileAge > maxAgeMilliSecs))) {
						setPlaylistStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = fileStore.readPlaylist(this);
						setPlaylistStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Listed before IOException, its superclass, so a missing file is told apart from
				// other read errors.
				setPlaylistStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setPlaylistStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Works from any context without the service running, because it reads preferences; UNKNOWN
	 * when the key is absent, and valueOf throws IllegalArgumentException if the stored text
	 * matches no PlaylistStatus name.
	 */
	static PlaylistStatus getPlaylistStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME,
				MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREFERENCE_STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves playlist under filename and broadcasts PLAYLIST_SAVED on success; rejected inputs or
	 * an IOException end in ERROR_SAVING plus an error broadcast with filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			// Cannot do anything here
		} else {
			setPlaylistStatus(PlaylistStatus.SAVING);
			fileStore = new PlaylistFile(playlist);

			if (fileStore != null) {
				try {
					fileStore.save(this, filename);
					setPlaylistStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(broadcastIntent);

					// The early return keeps a successful save from reaching the error path below.
					return;

				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		setPlaylistStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored value in step; commit is synchronous, so the new status is
	 * readable through getPlaylistStatus as soon as this returns.
	 */
	private void setPlaylistStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Uses the status field, so the failure status must be set before calling; null filename or
	 * playlistId is omitted from the extras.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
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

	/**
	 * Based on the stored status, so they answer for the last request run by any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getPlaylistStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getPlaylistStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getPlaylistStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// File work is cancelled through its state field unless a save is under way, which is left
		// to finish writing.
		if ((status != PlaylistStatus.SAVING) && (fileStore != null)
				&& (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = TaskState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the worker thread for one queued intent at a time, in the order received.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { // Load

				Playlist newPlaylist = null;

				// LOADING is stored before validation, so a missing or empty filename changes it
				// straight to ERROR_LOADING.
				setPlaylistStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((filename != null) && (!"".equals(filename))) {
					newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

					// Checked only after loadPlaylist returns, so a cancel during the load
					// discards even a playlist that was read; a builder cancelled by an earlier
					// expand in this instance also counts.
					if ((!cancelled)
							&& ((fileStore == null) || (!fileStore.isCancelled()))
							&& ((expander == null) || (!expander.isCancelled()))) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME,
										filename);

								sendBroadcast(broadcastIntent);
							}
						} else {
							// Carries the status loadPlaylist left behind, such as STALE or
							// NOT_FOUND, or LOADING when a failed read set none.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(broadcastIntent);
						}
					} else {
						setPlaylistStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setPlaylistStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) { // Expand

				Playlist expandedPlaylist = null;

				setPlaylistStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;

				// Taken once into a local so the build works on one consistent playlist even if
				// the static field changes.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.getId();

					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test, so saving is still attempted and
					// savePlaylist reports ERROR_SAVING.
					if ((!"".equals(filename))
							&& (intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false))) {
						saveAfterExpanding = true;
					}

					if (cancelled) {
						setPlaylistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.getId());
					} else if (sourcePlaylist != null) {

						Resources resources = getResources();
						if (resources != null) {
							// Seeded with the source's ID and title, the builder copies its
							// tracks, description, episode class name and author, then appends
							// tracks from the four arrays and builds the result.
							expander = new PlaylistBuilder(sourcePlaylist.getId(), sourcePlaylist.getTitle());
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								expandedPlaylist = expander
										.setTracks(sourcePlaylist.getTracks())
										.setDescription(sourcePlaylist.getDescription())
										.setEpisodeClassName(sourcePlaylist.getEpisodeClassName())
										.setAuthor(sourcePlaylist.getAuthor())
										.addTracks(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported by the cancelled check above
					} else if (cancelled || ((expander != null) && (expander.isCancelled()))) {
						setPlaylistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setPlaylistStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers calling
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.getId());

							sendBroadcast(broadcastIntent);
						}

						// The save happens after PLAYLIST_EXPANDED is sent, so its own result
						// arrives as a second broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}

					} else {
						setPlaylistStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setPlaylistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) { // Save
				// Stored before savePlaylist checks its inputs, so an invalid request moves from
				// SAVING to ERROR_SAVING.
				setPlaylistStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) { // Cancel
				// Nothing to do here
				// Cancel processing is handled in onStartCommand
			}
		}
	}

	/**
	 * Invoked on the main thread as each intent is delivered, ahead of the worker queue, which
	 * lets a cancel interrupt the request being handled.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		// This is where the ACTION_CANCEL intent is handled

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) { // Cancel!
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still handed to super and queued afterwards, where
				// onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
