package com.mivorio.dev628627.app632119;

import android.os.IBinder;
import android.os.AsyncTask;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * List screen whose rows are playlist items bound through PlaylistAdapter. It also serves as the
 * click listener for the transport buttons, which onClick tells apart by view id rather than by
 * separate listener objects.
 */
public class Podcast23701 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Static, so every instance of this screen shares it. When false, onCreateContextMenu leaves
     * out both download entries but still offers cancel, stream and the playback entries.
     */
    private static boolean allowDownload = true;

    /**
     * Static holder that onCreate asks for the "list" icon when setting up the action bar.
     */
    private static ActionBarIcons actionBarIcons = new ActionBarIcons();

    /**
     * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog. The nested
     * runnables and listeners call showDialog(2) and removeDialog(3) with bare numbers, so
     * changing these values also means changing those calls.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Used as the group id of each context menu entry, while the entry's item id carries the list
     * row position; onContextItemSelected switches on the group. The values must stay distinct
     * from one another for that switch to work.
     */
    private static final int CONTEXT_MENU_SHARE_AS_RINGTONE_ITEM = 1;
    private static final int CONTEXT_MENU_SHARE_AS_NOTIFICATION_ITEM = 2;
    private static final int CONTEXT_MENU_SHARE_AS_ALARM_ITEM = 3;
    private static final int CONTEXT_MENU_SHARE_ITEM = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_ITEM = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_MEDIA_FILE = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM_ITEM = 14;
    private static final int CONTEXT_MENU_PLAY_ITEM = 15;
    private static final int CONTEXT_MENU_PAUSE_ITEM = 16;
    private static final int CONTEXT_MENU_STOP_ITEM = 17;
    private static final int CONTEXT_MENU_REWIND_ITEM = 18;
    private static final int CONTEXT_MENU_DELETE_ITEM = 19;

    /**
     * Keys shared by onSaveInstanceState and the restore code in onCreate and
     * onRestoreInstanceState; a key changed on one side only makes the restore read a default
     * value.
     */
    private static final String BUNDLE_LISTSTATE = "listState";
    /**
     * Despite the key's wording, it holds the AudioItem whose info was still being fetched, so a
     * recreated screen can start the fetch again.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_7HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_TITLE_TEXT = "StatusText";

    /**
     * Item whose info is being fetched for the track info dialog. It is non-null from the context
     * menu choice until a listener, runnable or cancel clears it, and onSaveInstanceState stores
     * it only while it is set.
     */
    AudioItem trackItem;
    /**
     * Set true in onRetainNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Cache status refresh started when the cache file reports LOADED; onStop cancels it and drops
     * the reference.
     */
    CacheLoadTask loadTask;
    /**
     * Running metadata task for the track info dialog; onDestroy and the progress dialog's cancel
     * listener call cancel(true) on it.
     */
    Cancellable infoTask;
    /**
     * trackInfoScrollY is the track info scroll offset that ScrollRestoreRunnable reapplies after
     * the dialog is refilled. A themeIndex of -1 means the theme has not been looked up yet, which
     * onCreate checks before calling ActionBarHelper.
     */
    int trackInfoScrollY, themeIndex = -1;
    /**
     * Flipped by PodcastCallback on each run to alternate the time view between visible and
     * invisible.
     */
    boolean timeVisible = false;

    /**
     * Both views are checked for null before each use; onStop clears seekBar so the refresh
     * runnable and the position receiver stop writing to it.
     */
    SeekBar seekBar;
    TextView currentTimeView;

    /**
     * shareEnabled gates the per-row share entry and its handling; shareActionEnabled decides
     * whether the action bar share item keeps a ShareActionProvider or is removed.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = false;
    /**
     * Cached result of findViewById for the status text; playTrack and onStop set it to null so
     * the next setTitleText looks the view up again.
     */
    private TextView trackTitleView;
    private ImageView backgroundImage;
    /**
     * Last status text shown, kept so onSaveInstanceState can restore it after recreation.
     */
    private String statusText;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so registrations stay paired with
     * unregistrations.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only
     * then.
     */
    private boolean refreshActionNeeded;
    /**
     * Refresh menu item, or null while the menu does not exist or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Pending request to show refresh progress, recorded when the menu item did not exist yet;
     * onCreateOptionsMenu replays it and it is saved across recreation.
     */
    private boolean showProgress;
    /**
     * Whether the playlist is filled through the playlist manager instead of built directly from
     * resources; it decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Overwritten in onStart with the play mode from PodcastPreferences.
     */
    private PlayMode streamType = PlayMode.STREAM;

    /**
     * Written by StreamInfoListener.onError and compared by isNewHtml; it is also saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml; //if we previously failed to get html track info for a given url, then leave it here until a new url is used.
    /**
     * One Toast reused by setRepeatMode so quick repeated changes replace the text of the shown
     * notice instead of queueing new ones.
     */
    private Toast toast = null;

    /**
     * Playlist shown in the list. PlaylistManagerReceiver replaces it with each loaded or expanded
     * list, and AudioServiceConnection swaps in the service's own instance when both hold the same
     * playlist.
     */
    Playlist playlist;
    /**
     * Only ever cleared, when the cache service disconnects.
     */
    AudioCache playlistSource;
    /**
     * Set by the connection callbacks when binding completes; they stay null until then, so every
     * use checks for null first.
     */
    AudioService audioService;
    AudioCacheService cacheService;

    /**
     * serviceBinding is set before bindService is called so a second start does not bind twice
     * while the first bind is pending. onStop unbinds when either flag of a pair is true, which
     * covers a bind that has not connected yet.
     */
    boolean serviceConnected = false, cacheServiceBound;
    private boolean serviceBinding = false, cacheServiceBinding;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Texts for the track info dialog, filled by setTrackInfo and the listeners and saved across
     * recreation. A null or empty value hides that section's heading, line and text in
     * onPrepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True while the track info dialog is meant to be open; its OK and cancel listeners reset it,
     * and onCreate uses it to pick the playlist load age.
     */
    boolean showingTrackInfo;

    /**
     * Gate the three set-as-sound context actions in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;

    /**
     * listOffset is added to a list row position to get the playlist index. rotation is the
     * display rotation read at the end of onCreate, and -1 means it was not read.
     */
    private int listOffset, rotation = -1;
    /**
     * List view state taken from the saved bundle; onResume applies it once and then clears it, so
     * a later resume does not jump back.
     */
    private Parcelable listState;
    /**
     * When true, refreshListAdapter may start track 0. It stays true until both the playlist and
     * the audio service exist at the time of that call.
     */
    boolean needsScrollRestore;

    /**
     * Created when the activity is constructed, so posted runnables run on the main thread's
     * looper where dialogs and views may be touched.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Each helper keeps a reference to this activity and writes its fields directly.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
    private RepeatingTimer timeBlinker = new RepeatingTimer(new PodcastCallback(this));
    Runnable refreshRunnable = new RefreshRunnable(this);

    /**
     * Creates a string describing an item (for share intent) in the format title (podcast, episode, date) source
     *
     * @param item AudioItem to describe
     * @return formatted string
     */
    private String describeItem(final AudioItem item) {
        // Example: title "Ep 1", artist "Show", no album, no date and uri "u" give "Ep 1 (Show)
        // u", which is then inserted into the listening_to string. A null item still yields that
        // string, with an empty argument.
        String sharetext = "";
        if (item != null) {
            String podcast = "",
                    episode = "";
            String title = item.getTitle();
            // The bracketed part is built only when the item has a title; without one, only the
            // URI is shared.
            if (title != null && title.length() > 0) {
                podcast = title;

                boolean givePodcast, giveEpisode;
                String podcastTitleHtml = item.getArtist(),
                        episodeTitleHtml = item.getAlbum();
                String episodeDateRFC3339 = item.getDate();

                givePodcast = podcastTitleHtml != null && podcastTitleHtml.length() > 0;
                giveEpisode = episodeTitleHtml != null && episodeTitleHtml.length() > 0;
                boolean giveDate = episodeDateRFC3339 != null && episodeDateRFC3339.length() > 0;
                // Only the present parts go inside the brackets, joined by ", "; the order is
                // artist, album, date, e.g. "T (A, E, date)" or "T (E)".
                if (givePodcast || giveEpisode || giveDate) {
                    podcast = title + " (";
                    if (givePodcast) {
                        podcast += podcastTitleHtml;
                        if (giveEpisode) {
                            podcast += ", " + episodeTitleHtml;
                        }
                        if (giveDate) {
                            // The date string is parsed and then formatted for the device locale
                            // as a date with an abbreviated month, without a time.
                            final Date podcastDateCal = DateParser.parse(episodeDateRFC3339);
                            final int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
                            final String formattedDate = DateUtils.formatDateTime(this, podcastDateCal.getTime(), flags);
                            podcast += ", " + formattedDate;
                        }
                    } else {
                        if (giveEpisode) {
                            podcast += episodeTitleHtml;
                            if (giveDate) {
                                final Date podcastDateCal = DateParser.parse(episodeDateRFC3339);
                                final int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
                                final String formattedDate = DateUtils.formatDateTime(this, podcastDateCal.getTime(), flags);
                                podcast += ", " + formattedDate;
                            }
                        } else {
                            if (giveDate) {
                                final Date podcastDateCal = DateParser.parse(episodeDateRFC3339);
                                final int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
                                final String formattedDate = DateUtils.formatDateTime(this, podcastDateCal.getTime(), flags);
                                podcast += formattedDate;
                            }
                        }
                    }
                    podcast += ")";
                }
                // Separates the title and its bracket from the URI with one space.
                if (podcast.length() > 0) podcast += " ";
                episode = item.getUri();
                sharetext = podcast + episode;
            } else {
                episode = item.getUri();
                if (episode != null && episode.length() > 0) {
                    sharetext = item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, sharetext);
    }

    /**
     * Ask SetRingtoneService to make the selected item
     * the new sound of the kind specified by type.
     * @param index index of selected item
     * @param type one of TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM
     */
    private void setRingtone(final int index, final int type) {
        // Setting a sound needs external storage to be in the mounted state; otherwise a toast
        // names the kind of sound that could not be set.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range index leaves item null, which leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams are refused, since there is no single file to use as the sound.
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // Counts as a phone when there is no telephony manager or the phone type
                        // is anything but NONE. Only the ringtone type is refused on devices
                        // without a phone radio; notification and alarm sounds pass this check
                        // either way.
                        boolean defaultNetworkOnDevice = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (defaultNetworkOnDevice || type != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist's folder and the
                            // sound type as extras; its outcome comes back through
                            // SetRingtoneReceiver.
                            Intent svc = new Intent(this, SetRingtoneService.class);
                            svc.putExtra("com.mivorio.dev628627.app632119.SetRingtoneService.AUDIO_ITEM", item);
                            svc.putExtra("com.mivorio.dev628627.app632119.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            svc.putExtra("com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(svc);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, giving maxAge in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(final long maxAge) {
        Intent intent = new Intent("com.mivorio.dev628627.app632119.Podcast23701.PlaylistManager.action.LOAD", null, this, Podcast23701_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", "Podcast23701_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Test and deal with situation where there's no attached list adapter.
     * If needed, create a list adapter and assign it to the listview.
     *
     * @param listView listView to check and possibly assign an adapter to
     */
    private void refreshListAdapter(final ListView listView) {
        // Called after the playlist or the services change. It creates the adapter the first time
        // and afterwards gives the existing adapter the current playlist and, when bound, the
        // cache service.
        if (listView != null) {

            if (getListAdapter() == null) {

                setListAdapter(new PlaylistAdapter(this, playlist, cacheService, R.layout.podcast_list_row_podcast23701));

            } else {

                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
                if (playlistAdapter != null) {

                    // The cache is only set, never cleared, here; onStop and the cache disconnect
                    // callback set it to null.
                    playlistAdapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        playlistAdapter.setAudioCache(cacheService);
                    }
                }
            }

            // Restores the scroll position that savePlaybackState stored under listIndex and
            // listTop, using 0 and 0 when nothing was saved.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int listIndex = prefs.getInt("listIndex", 0);
                final int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Playback of track 0 starts only when the service is stopped, or paused on a
            // different playlist; a service playing or paused on this playlist is left as it is.
            if (needsScrollRestore) {
                if (playlist != null && audioService != null) {
                    boolean audioIsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !audioIsCurrentPlaylist)) {
                        playTrack(0);
                    }
                    needsScrollRestore = false;
                }
            }

        }

    }

    /**
     * Set the info for the track specified by track, to be shown in a track info dialog.
     *
     * @param track the track item info was got for
     * @param info the metadata that was got
     */
    private void applyTrackInfo(final AudioItem track, final TrackMetadata2 info) {
        // Task state is cleared at once, before the posted runnable runs, so a save in between
        // does not store trackItem and start the fetch again after recreation.
        infoTask = null;
        trackItem = null;

        // Posting moves setting the fields and showing the dialog onto the main looper, whatever
        // thread the listener was called on.
        if (mainHandler != null) {
            mainHandler.post(new ApplyTrackInfoRunnable(this, track, info));
        }
    }

    /**
     * Fill the track info fields for a track from its stream metadata, if there is any.
     *
     * @param track the track the info is for
     * @param info stream metadata, or null
     */
    private void setTrackInfo(final AudioItem track, final TrackMetadata2 info) {
        // The identity check treats the object returned by TrackMetadata2.empty() as no data, the
        // same as null, so either gives a plain title and no status section.
        if (info != null && info != TrackMetadata2.empty()) {
            final String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // Example: track title "Radio" and song title "Song" give "Radio", two line
                // breaks, then "Song".
                trackInfoTitle = track.getTitle() + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = track.getTitle();
            }
            // Builds the status section as five lines: online or offline (any non-zero status
            // counts as online), current and unique listeners, peak listeners, maximum listeners
            // and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners())))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners())))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())))
                    .toString();
        } else {
            trackInfoTitle = track.getTitle();
            trackInfoShoutcast = "";
        }
        // A stream has no artist, album or year here, so these are emptied and onPrepareDialog
        // hides those sections; the description still comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.getDescription();
    }

    /**
     * Set a given repeat mode on the current playlist and also on the audio service.
     * Save it in preferences for next time podcasts are listened to.
     *
     * @param repeatMode Repeat mode to apply
     * @param toastText Toast notice to display (null or empty string = don't display)
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String toastText) {
        // The mode goes to three places: the service, the screen's playlist and a preferences file
        // under the REPEAT_MODE key. Either of the first two is skipped while it is null.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        // This is a named preferences file, separate from the activity's own getPreferences file
        // that holds the scroll and playback state.
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app632119.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the saved mode is on disk before the notice is
                // shown.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                // The toast is created once with empty text and its text replaced on later calls.
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Return true if the downloaded file for the given source exists in the cache.
     *
     * @param source source of the track
     * @return true if the cached file exists
     */
    private boolean isCachedFileExisting(final String source) {
        // Short-circuit order matters: the path is built only when the cache service is bound and
        // the source is non-empty, and the result is whether that file exists.
        return cacheService != null && source != null && source.length() > 0 && new File(cacheService.getPath(source)).exists();
    }

    /**
     * Determine if a url hasn't already failed to give html track info.
     *
     * @param newHelpString url to test
     * @return true if newHelpString is non-null and doesn't equal the last bad url. Else false.
     */
    private boolean isNewHtml(final String newHelpString) {
        // Example: with lastBadHtml null, "u" gives true; after a failure recorded "u", the same
        // URL gives false and the dialog opens with empty metadata instead of fetching again.
        return ((newHelpString != null) && (!newHelpString.equals(lastBadHtml)));
    }

    /**
     * Play the track at index, making the current playlist the source for the audio service.
     * @param index index of track to play
     */
    private void playTrack(final int index) {
        // The playlist's current index is set before the play intent is built, so the playlist the
        // service receives already points at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The track is read through the list adapter, so this needs the adapter that
        // refreshListAdapter installs.
        final AudioItem track = (AudioItem) getListAdapter().getItem(index);

        if (track != null) {
            if (audioService != null) {
                // The service is given this playlist and reset before the play intent arrives, and
                // the play is marked as started by the user.
                audioService.setPlaylist(playlist);
                audioService.resetPlayer();
                audioService.setUserInitiated(true);

                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", index);
                if (cacheService != null) {
                    // Resume position stored in the cache for this URI; a negative value means
                    // none and no seek extra is added, so playback starts from the beginning.
                    final int resumeAt = cacheService.getInt(track.getUri());
                    if (resumeAt >= 0) playIntent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", resumeAt);
                }
                startService(playIntent);

                // Clearing the cached status view makes the next setTitleText find the view again.
                trackTitleView = null;
                // When not yet connected, the play intent is also used to bind, and serviceBinding
                // stops a second bind from startAudioService while this one is pending.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the current track if the service plays the same list.
     *
     * @param newPlaylist the loaded playlist
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing changes when the service is not bound or the new playlist is null. When the
        // service has no playlist of its own, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            final Playlist currentPlaylistSource = audioService.getPlaylist();
            if (currentPlaylistSource != null) {
                // Playlist.validate is called before the playlists are compared.
                Playlist.validate();
                // When the service's playlist is the very playlist the screen has been showing,
                // the index lookup is skipped and only the playback state is copied.
                if (!currentPlaylistSource.isIdentical(playlist)) {
                    if (!currentPlaylistSource.isSamePlaylist(newPlaylist)) {
                        // A service playing a different playlist keeps it; the new list is neither
                        // given to the service nor marked with a state.
                        return;
                    }
                    // The service list's index is kept only while the new list holds the item the
                    // service is playing there. Otherwise the item is looked up in the new
                    // list, first by equality and then by its source. For example, if the list was
                    // refreshed and the playing item moved from index 2 to index 3, the lookup by
                    // source still finds it at 3.
                    int index = currentPlaylistSource.getCurrentIndex();
                    if (!newPlaylist.isValidIndex(index) || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, from a missing current item or a failed lookup, leaves the
                    // new list's current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so rows and menus show the right state for
                // the new list.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resetPlayer();
        }
    }

    /**
     * Set the text that shows the status information on the screen.
     * @param statusText new text to show
     */
    private void setTitleText(final String statusText) {
        // The text is stored even when no view can be found, so it survives recreation through the
        // saved bundle.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Return a String of the name of the actual object that the ringtone intent type stands for.
     * @param type one of TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM
     * @return String resource name that describes the object
     */
    private String getRingtoneTypeName(final int type) {
        // Maps the three RingtoneManager types to display names for toasts; any other value throws
        // IllegalArgumentException, so callers must pass one of those three constants.
        String name;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Submit a request to expand
     * this playlist from its resource arrays.
     */
    final void expandPlaylist() {

        // Uses the application context so the service intent does not hold this activity.
        final Intent intent = new Intent("com.mivorio.dev628627.app632119.Podcast23701.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast23701_PlaylistManager.class);

        // Builds an empty playlist with the same name and settings as a directly built one; the
        // manager service fills it from the resource arrays.
        final Playlist newPlaylist = new PlaylistBuilder(this)
                .setName("Podcast23701/podcast_playlist_632119_628627_23701")
                .setExpandMode(ExpandMode.MANUAL)
                .setShuffleMode(getPlayOrder())
                .setRepeatMode(RepeatMode.OFF)
                .setEpisodeClassName("com.mivorio.dev628627.app632119.Podcast23701_Episode")
                .build();

        if (newPlaylist != null) {
            // The playlist travels to the service through the manager's static slot, so it must be
            // stored before startService is called.
            Podcast23701_PlaylistManager.setCurrentPlaylist(newPlaylist);

            intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23701_track_files);
            intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23701_track_titles);
            intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23701_track_descriptions);
            intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23701_track_types);

            intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", "Podcast23701_playlist.json");
            // The manager saves the expanded list to the same JSON file that loadPlaylist reads,
            // so later starts can load it instead of expanding.
            intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The refresh spinner stays until PlaylistManagerReceiver hides it on
            // PLAYLIST_EXPANDED or on an ERROR broadcast with status ERROR_EXPANDING.
            showRefreshProgress();
        } else {
            // The builder gave no playlist; the list is redrawn with whatever playlist is already
            // set.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * Return the shuffle mode for the current playlist.
     * The shuffle mode is taken from the playlist if possible,
     * else from the player.
     *
     * @return shuffle mode of the current playlist
     */
    final ShuffleMode getPlayOrder() {
        // The starting value decides the result: the playlist and then the service are consulted
        // only when it is null, and SEQUENTIAL is the final default.
        ShuffleMode val = ShuffleMode.SEQUENTIAL;
        if (val == null) {
            //first see if playlist has been loaded
            if (playlist != null) {
                val = playlist.getShuffleMode();
            } else {
                //next see if audio service has a playlist loaded
                if (audioService != null) {
                    val = audioService.getShuffleMode();
                } else {
                    val = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return val;
    }

    /**
     *  Save scroll position in prefs.
     *  Save player state and playlist index.
     */
    private void savePlaybackState() {
        // Stores the first visible row and the pixel offset of its top; when the list has no child
        // views the offset falls back to 0.
        final int listIndex = getListView().getFirstVisiblePosition();
        View listView = getListView().getChildAt(0);
        int listTop = listView == null ? 0 : listView.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                // Playback state and current index are stored by name and number only when a
                // playlist exists; the list position is stored either way.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Return true if the audio service is using the current playlist.
     *
     * @return true if the audio service has the current playlist, else false if no playlist is loaded or it has another one.
     */
    final boolean isCurrentPlaylistPlaying() {
        // Receivers use this to ignore playback broadcasts about other playlists. It is false when
        // the service is unbound or the playlist missing.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds share intent that would share currently playing track, if any,
     * else the current track of the playlist.
     *
     * @return Intent you can send as sharing intent
     */
    private Intent buildShareIntent() {
        // Prefers what the service reports as now playing. The playlist's current item is used
        // only when the service is not active, and the screen title is the last fallback.
        String nowListeningTo = "";

        if ((audioService != null) && audioService.isActive()) {
            final String playList = audioService.getNowPlayingText();
            String playListTitle = "";
            // The no_track placeholder text is not shared; in that case only the URI, if any, ends
            // up in the text.
            if (playList != null && playList.length() > 0) {
                if (!playList.equals(getString(R.string.no_track))) {
                    playListTitle = playList;
                    nowListeningTo = getString(R.string.listening_to, playListTitle);
                }
            }
            AudioItem trackItem = audioService.getCurrentItem();
            if (trackItem != null) {
                // Example: now-playing text "Show" and URI "u" give the listening_to string for
                // "Show" followed by a space and "u".
                if (nowListeningTo.length() > 0) nowListeningTo += " ";
                nowListeningTo += trackItem.getUri();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            final AudioItem item = playlist.getCurrentItem();
            nowListeningTo = describeItem(item);
        }

        if (nowListeningTo.length() == 0) {
            // Ensures the shared text is never empty.
            nowListeningTo = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);

        return shareIntent;
    }

    /**
     * The spinner can only be shown on an existing menu item. Before the menu exists the request
     * is remembered in showProgress, and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            showProgress = false;
        } else {
            showProgress = true;
        }
    }

    /**
     * Also clears a pending request, so a menu created later does not show the spinner.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        showProgress = false;
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to write the
     * JSON file. The slot must be set before startService so the service saves this list.
     */
    final void savePlaylist() {
        Intent prepareService = new Intent("com.mivorio.dev628627.app632119.Podcast23701.PlaylistManager.action.SAVE", null, this, Podcast23701_PlaylistManager.class);
        prepareService.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", "Podcast23701_playlist.json");
        Podcast23701_PlaylistManager.setCurrentPlaylist(playlist);
        startService(prepareService);
    }

    /**
     * Binds without starting playback; serviceBinding keeps a second call from binding again while
     * the first bind is pending.
     */
    final void startAudioService() {
        if (!serviceConnected) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent audioServiceIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.START", null, this, AudioService.class);
                // Carries the same player type extra that the play intents use.
                audioServiceIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
                bindService(audioServiceIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // LifecycleHelper is told before the default back handling finishes the activity.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // No request codes are handled here; results go only to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the service this playlist and starts the current index, or 0 when there
            // is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resetPlayer();
                    final Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioServiceIntent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    audioServiceIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
                    startService(audioServiceIntent);
                    Analytics.trackEvent("Podcast", "Play", "Podcast23701");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service.
                // Otherwise only the list's cursor moves and the rows are redrawn, with no
                // playback started.
                if (isCurrentPlaylistPlaying()) {
                    //for playlists that are playing, send the previous message
                    final Intent audioServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                } else {
                    //for playlists that are not playing, go previous in the current playlist
                    if (playlist != null) {
                        playlist.previous();
                        final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    //for playlists that are playing, send the next message
                    final Intent audioServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                } else {
                    //for playlists that are not playing, go next in the current playlist
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                if (getPlayOrder() == ShuffleMode.SEQUENTIAL) {
                    final ShuffleMode playOrder = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    final ShuffleMode playOrder = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat_box) {
                final RepeatMode currentRepeatMode = RepeatMode.OFF;
                switch (currentRepeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        // Context entries carry the list row position as item id and the action as group id;
        // realIndex adds listOffset to get the playlist index. An item id of -1 is left to the
        // superclass.
        boolean result = false;
        final int index = item.getItemId();
        if (index != -1) {
            Intent shareIntent = null;
            final int groupId = item.getGroupId();
            // Example: with listOffset 0, a long press on the fifth row gives position 4, so
            // realIndex is 4.
            final int realIndex = index + listOffset;
            switch (groupId) {
                case CONTEXT_MENU_SHARE_ITEM: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(realIndex);
                            if (selectedItem != null) {
                                String sharetext = describeItem(selectedItem);
                                // describeItem never returns an empty string, so this fallback is
                                // a guard only.
                                if (sharetext.length() == 0) {
                                    sharetext = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, sharetext);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // The chooser is started only when an intent was built; the failure toasts
                        // come first.
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // The three set-as-sound cases differ only in the allowed flag and the
                // RingtoneManager type they pass.
                case CONTEXT_MENU_SHARE_AS_RINGTONE_ITEM: {
                    if (ringtoneAllowed) {
                        setRingtone(realIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case CONTEXT_MENU_SHARE_AS_NOTIFICATION_ITEM: {
                    if (notificationAllowed) {
                        setRingtone(realIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case CONTEXT_MENU_SHARE_AS_ALARM_ITEM: {
                    if (alarmAllowed) {
                        setRingtone(realIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                // Only records the item and shows the progress dialog; onPrepareDialog for
                // DIALOG_GET_TRACK_INFO starts the fetch that belongs to trackItem.
                case CONTEXT_MENU_TRACK_INFO_ITEM: {
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(realIndex);
                        if (currentItem != null) {
                            currentItem.getTrackType().isLiveStream();
                            trackItem = currentItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    //start download service for this item - tell download service to play it through audio service.
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(realIndex);
                        if (currentItem != null) {
                            // Live streams and items that are not downloadable are skipped without
                            // any notice.
                            if (currentItem.isDownloadable() && !currentItem.getTrackType().isLiveStream()) {
                                if (cacheService != null) {
                                    // The bound service is called directly; the AUTOPLAY intent
                                    // extra is used only when the service is not bound. When the
                                    // download finishes, AudioCacheServiceReceiver plays the track
                                    // if AUTOPLAY came back set.
                                    cacheService.downloadAudio(currentItem.getUri(), false, true);
                                } else {
                                    //service not bound: use intent
                                    Intent downloadIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", currentItem.getUri());
                                    downloadIntent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                                Analytics.trackEvent("Podcast", "Play", "Podcast23701");
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD_MEDIA_FILE: {
                    //start download service for this item - do not auto-play it
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(realIndex);
                        if (currentItem != null) {
                            if (currentItem.isDownloadable() && !currentItem.getTrackType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadAudio(currentItem.getUri(), false, false);
                                } else {
                                    //service not bound: use intent
                                    final Intent downloadIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", currentItem.getUri());
                                    downloadIntent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancel needs the bound service; without it nothing happens.
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    //cancel download for this item
                    if (playlist != null) {
                        if (cacheService != null) {
                            final AudioItem currentItem = playlist.getItem(realIndex);
                            if (currentItem != null) {
                                cacheService.cancelDownload(currentItem.getUri());
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DELETE_ITEM: {
                    //delete this item from storage
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(realIndex);
                        if (currentItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(currentItem.getUri());
                            } else {
                                //service not bound: use intent
                                final Intent deleteIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", currentItem.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                // Play and stream both go through playTrack, which resumes at any position stored
                // in the cache.
                case CONTEXT_MENU_PLAY_ITEM: {
                    playTrack(realIndex);
                    Analytics.trackEvent("Podcast", "Play", "Podcast23701");
                    break;
                }
                case CONTEXT_MENU_STREAM_ITEM: {
                    playTrack(realIndex);
                    Analytics.trackEvent("Podcast", "Play", "Podcast23701");
                    break;
                }
                case CONTEXT_MENU_PAUSE_ITEM: {
                    // Pause and stop act only when the service plays this playlist and the row is
                    // its current index; other rows do nothing.
                    final boolean audioIsCurrentPlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(realIndex));
                    if (audioService != null && audioIsCurrentPlaylist) {
                        audioService.resetPlayer();
                        audioService.setUserInitiated(true);
                        final Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                    break;
                }
                case CONTEXT_MENU_STOP_ITEM: {
                    final boolean audioIsCurrentPlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(realIndex));
                    if (audioService != null && audioIsCurrentPlaylist) {
                        //actually stops whatever is playing currently
                        audioService.resetPlayer();
                        audioService.setUserInitiated(true);
                        final Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                    break;
                }
                // Rewind seeks the service to 0 when this row is playing, and in both cases stores
                // 0 as the resume position so the next playTrack starts at the beginning.
                case CONTEXT_MENU_REWIND_ITEM: {
                    boolean pos0Set = false;
                    if (audioService != null && playlist != null) {
                        final boolean audioIsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(realIndex);
                        if (audioIsCurrentPlaylist) {
                            //rewind the audio service
                            audioService.resetPlayer();
                            audioService.setUserInitiated(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getTrackUri(realIndex), 0);
                            }
                            pos0Set = true;
                        } else {
                            if (cacheService != null) {
                                //rewind in the cache
                                cacheService.putInt(playlist.getTrackUri(realIndex), 0);
                                pos0Set = true;
                            }
                        }
                    }
                    // Redraws the rows so the rewound position shows.
                    if (pos0Set) { //let specialized adapter know about changes
                        final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    break;
                }
                default:
                    // Unknown groups are returned to the superclass directly, skipping the result
                    // = true below.
                    return super.onContextItemSelected(item);
            }
            result = true;

        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // setContentView must run before getListView and findViewById below can find the views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        Analytics.init(this);

        // themeIndex is looked up only while it still has the -1 "not set" value.
        if (themeIndex == -1) themeIndex = ActionBarHelper.getThemeId((Context) this);

        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            ActionBarHelper.setupActionBar(supportActionBar, false, actionBarIcons.getIcon(this, "list"));
            ActionBarHelper.applyTheme(this, supportActionBar, themeIndex);
        }

        final ListView lv = getListView();
        registerForContextMenu(lv);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast23701_background_image);
        }

        final View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // The frosting is a half-transparent dark color laid over the background image.
            frosting.setBackgroundColor(0x7F333333);
        }

        /* retrieve info about the track - read from parcelable when available */
        boolean gettingTrackInfo;
        // Restores track info state; gettingTrackInfo becomes true when an item was still being
        // fetched or the info dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7HTML);
            final String mes = "got mLastBad7Html: " + lastBadHtml;
            trackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            gettingTrackInfo = trackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            // trackInfoScrollY defaults to 0 when no scroll offset was saved, which happens when
            // the dialog had no content view.
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            String savedText = savedInstanceState.getString(BUNDLE_TITLE_TEXT);
            if (savedText != null) {
                setTitleText(savedText);
            }

            // Restores the refresh menu state so the spinner and refresh item come back after
            // recreation.
            this.showProgress = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            this.refreshActionNeeded = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);

        } else {
            gettingTrackInfo = false;
        }

        // Start of a fresh screen: refreshListAdapter must not start track 0 unless something sets
        // this later.
        this.needsScrollRestore = false;

        //now handle possibilities for playlist initialization
        if (!Podcast23701_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the track types and files in resources call for expansion decides between
            // the manager-backed list and a list built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23701_track_types, R.array.Podcast23701_track_files);

            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Loads the saved list with a one-day age limit; while track info is being
                // restored the limit is 0 instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo
                        ? (DateUtils.DAY_IN_MILLIS)
                        : 0);
            } else {
                // Non-expandable lists are built at once from the four resource arrays and shown
                // without the manager service.
                playlist = new PlaylistBuilder(this)
                        .setName("Podcast23701/podcast_playlist_632119_628627_23701")
                        .addTracks(this,
                                R.array.Podcast23701_track_files,
                                R.array.Podcast23701_track_titles,
                                R.array.Podcast23701_track_descriptions,
                                R.array.Podcast23701_track_types)
                        .setExpandMode(ExpandMode.MANUAL)
                        .setShuffleMode(getPlayOrder())
                        .setRepeatMode(RepeatMode.OFF)
                        .setEpisodeClassName("com.mivorio.dev628627.app632119.Podcast23701_Episode")
                        .build();

                refreshListAdapter(lv);
            }

        } else {
            // On a fresh start during a load or expand the flags are recomputed from the
            // resources; after recreation the saved values are kept.
            if (savedInstanceState == null) {
                this.refreshActionNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23701_track_types, R.array.Podcast23701_track_files);
            }
            if (Podcast23701_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        AppInitializer.init(this);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // Records the display rotation once the window exists.
            rotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu,
                                    final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Same mapping as onContextItemSelected: row position plus listOffset gives the playlist
        // index, and entries are added with the row position as their item id.
        final int index = info.position + listOffset;
        if ((playlist != null) && playlist.isValidIndex(index)) {
            final AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service only the share entry can be added, since every other
            // entry needs the cache status.
            if (cacheService != null) {

                // An item counts as a download candidate when it is downloadable, not local and
                // not yet stored; otherwise it gets the plain playback entries.
                final boolean handleAsDownload = selectedItem != null
                                        && selectedItem.isDownloadable()
                                        && !selectedItem.isLocal()
                                        && !cacheService.isStored(selectedItem.getUri());

                if (!handleAsDownload) {
                    final boolean audioIsCurrentPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    final PlaybackState playbackState = playlist.getPlaybackState();
                    // Play is shown unless this row is the service's current track and already
                    // playing.
                    if (!audioIsCurrentPlaylist || playbackState != PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_PLAY_ITEM, info.position, 0, R.string.audio_context_menu_play);
                    }
                    // Example: a paused current row gets Play, Stop and, when the position is past
                    // 0, Rewind; a row that is not current gets Play and, when a resume position
                    // is stored, Rewind.
                    if (audioIsCurrentPlaylist) {
                        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_PAUSE_ITEM, info.position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_STOP_ITEM, info.position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND_ITEM, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getInt(selectedItem.getUri()) > 0) {
                            menu.add(CONTEXT_MENU_REWIND_ITEM, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for items stored in the cache.
                    if (selectedItem != null && cacheService.isStored(selectedItem.getUri())) {
                        menu.add(CONTEXT_MENU_DELETE_ITEM, info.position, 0, R.string.audio_context_menu_delete);
                    }
                } else {
                    if (allowDownload) {
                        final CacheStatus downloadStatus;
                        // downloadStatus is assigned inside the condition. Download is offered
                        // unless the item is queued, downloading, downloaded or playing; for
                        // example, a STREAMING item gets Download but not Download and play.
                        final boolean showDownload = cacheService != null
                                && (downloadStatus = cacheService.getStatus(selectedItem.getUri())) != CacheStatus.QUEUED
                                && downloadStatus != CacheStatus.DOWNLOADING
                                && downloadStatus != CacheStatus.DOWNLOADED
                                && downloadStatus != CacheStatus.PLAYING;
                        if (showDownload) {
                            if (cacheService.getStatus(selectedItem.getUri()) != CacheStatus.STREAMING) { //don't show the option to play and download when it is already streaming
                                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, info.position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_DOWNLOAD_MEDIA_FILE, info.position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while the item is downloading.
                    final boolean showCancelDownload = cacheService != null && cacheService.getStatus(selectedItem.getUri()) == CacheStatus.DOWNLOADING;
                    if (showCancelDownload) {
                        menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, info.position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    final CacheStatus playStatus;
                    // playStatus is assigned inside the condition. Stream is offered unless the
                    // item is streaming, downloading, downloaded or playing; a QUEUED item can
                    // still be streamed.
                    final boolean showPlay = cacheService != null
                            && (playStatus = cacheService.getStatus(selectedItem.getUri())) != CacheStatus.STREAMING
                            && playStatus != CacheStatus.DOWNLOADING
                            && playStatus != CacheStatus.DOWNLOADED
                            && playStatus != CacheStatus.PLAYING;
                    if (showPlay) {
                        menu.add(CONTEXT_MENU_STREAM_ITEM, info.position, 0, R.string.audio_context_menu_stream);
                    }
                    // For the current row, the service's own playing and paused state decides
                    // pause, stop and rewind; other rows only get Rewind when a resume position is
                    // stored.
                    final boolean audioIsCurrentPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (audioIsCurrentPlaylist) {
                        if (audioService.isPlaying()) {
                            menu.add(CONTEXT_MENU_PAUSE_ITEM, info.position, 0, R.string.audio_context_menu_pause);
                        }
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            menu.add(CONTEXT_MENU_STOP_ITEM, info.position, 0, R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(CONTEXT_MENU_REWIND_ITEM, info.position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            if (cacheService.getInt(selectedItem.getUri()) > 0) {
                                menu.add(CONTEXT_MENU_REWIND_ITEM, info.position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        if (cacheService.getInt(selectedItem.getUri()) > 0) {
                            menu.add(CONTEXT_MENU_REWIND_ITEM, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
            }

            // Share is added for any valid row, even when the cache service is not bound.
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_ITEM, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Create an activity-specified dialog
     *
     * @param id dialogId
     * @return Dialog-derived instance
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(final int id) {

        // Managed dialogs are created once per id and then reused; onPrepareDialog refills them
        // each time they are shown.
        final Dialog result;

        switch (id) {
            case DIALOG_ABOUT: {
                result = AboutDialogHelper.createAboutDialog(this);
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                final ProgressDialog dlg = new ProgressDialog(this);
                result = dlg;

                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the running metadata task.
                dlg.setOnCancelListener(new GetTrackInfoCancelListener(this));
                break;
            }
            case DIALOG_SHOW_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                        .setOnCancelListener(new TrackInfoCancelListener(this))
                        .create();
                break;
            }
            default: {
                result = super.onCreateDialog(id);
            }
        }
        return result;
    }

    /** Create an options menu from xml. **/
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The provider receives a share intent built now, so it reflects the playing state at the
        // time the menu is created.
        if (shareActionEnabled) {
            final MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                final ShareActionProvider shareActionProvider = (ShareActionProvider) shareActionItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addMenuItems(inflater, menu);

        //remove the additional options depending on certain factors
        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The pending metadata task is cancelled so its listener does not fill fields and show
        // dialogs on a destroyed screen.
        LifecycleHelper.onDestroy(this);
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackItem = null;
        this.audioService = null;

        // Releases the background image's drawables and drops the view reference.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(final ListView listView,
                                   final View view,
                                   final int position,
                                   final long id) {
        // Opens the episode screen for the tapped row. The playlist travels through the manager's
        // static slot, and CLEAR_TOP reuses an episode screen already in the back stack.
        final int listIndex = position + listOffset;
        if (listIndex >= 0) {
            final Intent intent = new Intent(this, Podcast23701_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", listIndex);
            Podcast23701_PlaylistManager.setCurrentPlaylist(playlist);

            LifecycleHelper.launch(this, new IntentRunnable(this, intent));
        }
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                result = true;
                break;
            }
            case R.id.refresh: {
                // Scroll and playback state are saved before the expand replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast23701");
                Analytics.logEvent("Podcast", "Refresh", null);
                result = true;
                break;
            }
            case R.id.share: {
                startActivity(buildShareIntent());
                result = true;
                break;
            }
            // Both shuffle entries leave result false, so the item then goes to ActionBarHelper
            // and the superclass.
            case R.id.shuffle_mode_on: {
                final ShuffleMode playOrder = ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                final ShuffleMode playOrder = ShuffleMode.SEQUENTIAL;
                break;
            }
            // Without a playlist the repeat entries leave result false and fall through to the
            // helpers below.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            // Opens the episode screen for the service's current track, or shows a notice when the
            // service is not playing this playlist or has no current index.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    final boolean audioIsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int index = playlist.getCurrentIndex();
                    if (!audioIsCurrentPlaylist || index == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, Podcast23701_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast23701_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }
            default:
                break;
        }
        // Items not handled above go first to ActionBarHelper and then to the superclass.
        if (!result) {
            result = ActionBarHelper.handleMenuItem(this, item);
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        // Scroll and playback state are saved each time the screen is paused, so
        // refreshListAdapter can restore them later.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs before each showing of a managed dialog, including when one is restored after
        // recreation, which is what restarts a track info fetch.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Each section shows its heading, line and text together when its value is non-empty,
            // and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // An empty or missing title is replaced by the no-title text instead of
                        // leaving the field blank.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeadingBox = (View) trackInfoView.findViewById(R.id.artist_heading),
                        artistDrawLine = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingBox != null) {
                        artistHeadingBox.setVisibility(View.VISIBLE);
                    }
                    if (artistDrawLine != null) {
                        artistDrawLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingBox != null) {
                        artistHeadingBox.setVisibility(View.GONE);
                    }
                    if (artistDrawLine != null) {
                        artistDrawLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeadingBox = (View) trackInfoView.findViewById(R.id.album_heading),
                        albumDrawLine = (View) trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingBox != null) {
                        albumHeadingBox.setVisibility(View.VISIBLE);
                    }
                    if (albumDrawLine != null) {
                        albumDrawLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingBox != null) {
                        albumHeadingBox.setVisibility(View.GONE);
                    }
                    if (albumDrawLine != null) {
                        albumDrawLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeadingBox = (View) trackInfoView.findViewById(R.id.year_heading),
                        yearDrawLine = (View) trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingBox != null) {
                        yearHeadingBox.setVisibility(View.VISIBLE);
                    }
                    if (yearDrawLine != null) {
                        yearDrawLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingBox != null) {
                        yearHeadingBox.setVisibility(View.GONE);
                    }
                    if (yearDrawLine != null) {
                        yearDrawLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeadingBox = (View) trackInfoView.findViewById(R.id.shoutcast_heading),
                        shoutcastDrawLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingBox != null) {
                        shoutcastHeadingBox.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDrawLine != null) {
                        shoutcastDrawLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingBox != null) {
                        shoutcastHeadingBox.setVisibility(View.GONE);
                    }
                    if (shoutcastDrawLine != null) {
                        shoutcastDrawLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeadingBox = (View) trackInfoView.findViewById(R.id.description_heading),
                        descriptionDrawLine = (View) trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingBox != null) {
                        descriptionHeadingBox.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDrawLine != null) {
                        descriptionDrawLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting lets the scroll view lay out the new text before the saved
                            // offset is applied.
                            scrollView.post(new ScrollRestoreRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeadingBox != null) {
                        descriptionHeadingBox.setVisibility(View.GONE);
                    }
                    if (descriptionDrawLine != null) {
                        descriptionDrawLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {

            // Starts the fetch for trackItem. A null item shows the unable-to-get-info toast
            // instead.
            final AudioItem info = trackItem;

            if (info != null) {

                if (info.getTrackType().isLiveStream()) {
                    // Streams fetch metadata unless this URL failed before; a known bad URL goes
                    // straight to the dialog with empty metadata.
                    if (isNewHtml(info.getUri())) {
                        trackItem = info;
                        final StreamInfoListener listener = new StreamInfoListener(this, info);
                        final MetadataFetcher task = new MetadataFetcher(listener);
                        infoTask = task;
                        // MetadataFetcher runs asynchronously and reports through
                        // StreamInfoListener.
                        task.execute(new String[]{info.getUri()});
                    } else {
                        applyTrackInfo(info, TrackMetadata2.empty());
                    }
                } else {
                    trackItem = info;
                    final FileInfoListener listener = new FileInfoListener(this, info);

                    //bundled items are read from the assets
                    if (info.isAsset()) {
                        final MetadataTask task = new MetadataTask(listener);
                        infoTask = task;
                        try {
                            String fileName = info.getUri();
                            String fileFolder = playlist != null ? playlist.getFolder() : null;
                            if (fileFolder != null && !"".equals(fileFolder)) {
                                // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                fileName = fileFolder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (final IOException iox) {
                            // When the asset cannot be opened, task state is cleared and the
                            // dialog is shown without tags.
                            iox.printStackTrace();
                            infoTask = null;
                            trackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new TrackInfoErrorRunnable(this, info));
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read from their URI
                        // by StreamLoadTask.
                        final StreamLoadTask task = new StreamLoadTask(listener);
                        infoTask = task;
                        task.execute(new String[]{info.getUri()});
                    }
                }

            } else {
                if (mainHandler != null) {
                    mainHandler.post(new MissingTrackInfoRunnable(this));
                }
                Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }

        } else if (id == DIALOG_ABOUT) {
            AboutDialogHelper.refreshAnalyticsNotice(dialog);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean result = false;

        // The go-to-current item is visible only when the service plays this playlist and it has a
        // current index.
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                final boolean audioIsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int index = playlist.getCurrentIndex();
                item.setVisible(audioIsCurrentPlaylist && index != -1);
            } else {
                item.setVisible(false);
            }
        }

        result = super.onPrepareOptionsMenu(menu) || result;
        return result;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed when the screen returns from being stopped.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();

            final PlaylistStatus playlistStatus = Podcast23701_PlaylistManager.readStatus(this);
            // An EXPANDED status leads to a fresh expand; a SAVED status reloads the file with a
            // one-day age limit.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); //don't load if more than one day old.
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // Kept until onResume, when the list view exists and can take the saved state.
        listState = savedState.getParcelable(BUNDLE_LISTSTATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and then cleared, so later resumes keep the current scroll.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The list's own state is saved alongside the scroll values in preferences.
        listState = getListView().onSaveInstanceState();
        bundle.putParcelable(BUNDLE_LISTSTATE, listState);

        /* track information */
        if (trackItem != null) {
            bundle.putParcelable(BUNDLE_GETTING_TRACK_INFO, trackItem);
        }
        bundle.putString(BUNDLE_LAST_BAD_7HTML, lastBadHtml);
        bundle.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        bundle.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        /* track information */

        bundle.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, showProgress);
        bundle.putBoolean(BUNDLE_NEED_REFRESH_ACTION, refreshActionNeeded);
        bundle.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Restored in onCreate through setTitleText.
        bundle.putString(BUNDLE_TITLE_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        // LifecycleHelper is told of the start before the theme, services and receivers are set
        // up.
        super.onStart();
        LifecycleHelper.onStart(this);

        ActionBarHelper.refreshTheme(getSupportActionBar(), themeIndex);

        streamType = PodcastPreferences.getPlayMode(this);

        // Binds the audio service; the cache service below is bound in the same way, guarded by
        // its bound and binding flags.
        startAudioService();

        if (!cacheServiceBound) {
            if (!cacheServiceBinding) {
                cacheServiceBinding = true;
                Intent intent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.START", null, this, AudioCacheService.class);
                bindService(intent, cacheConnection, BIND_AUTO_CREATE);
            }
        }

        // Registered only while the field is null, so a repeated onStart without onStop does not
        // register twice.
        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev628627.app632119.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app632119.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.Podcast23701.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628627.app632119.Podcast23701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app632119.Podcast23701.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app632119.Podcast23701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app632119.Podcast23701.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The session opened here is closed in onStop.
        Analytics.startSession(this, "Podcast");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Podcast23701_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancels the cache status refresh so it does not report to a stopped screen.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Unbinds whenever a bind was requested, connected or not, and resets both flags so the
        // next onStart binds again.
        if (serviceConnected || serviceBinding) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        // The adapter drops the cache service before it is unbound.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setAudioCache(null);
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped, so the position receiver and refresh runnable stop updating
        // views.
        trackTitleView = null;
        seekBar = null;

        // Also clears any pending spinner request, since the menu is rebuilt after restart.
        hideRefreshProgress();

        LifecycleHelper.onStop(this);

        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Audio Service messages passed here
     *
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        final Podcast23701 activity;

        public AudioServiceReceiver(final Podcast23701 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent aIntent) {
            final String action = aIntent.getAction();
            // Broadcasts are handled only while the service plays this playlist; those about other
            // playlists are ignored.
            if (activity.isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED".equals(action)) {
                    aIntent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATE");
                    aIntent.getIntExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 0);
                    BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
                    if (listAdapter != null) {
                        // A state change redraws the rows so each shows the new playback state.
                        listAdapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED".equals(action)) {
                    if (activity.seekBar != null) {
                        // Position in milliseconds, shown on the seek bar and as formatted time;
                        // nothing is updated while the seek bar is null.
                        int pos = aIntent.getIntExtra("com.mivorio.dev628627.app632119.extra.SEEK_POSITION", 0);

                        activity.seekBar.setProgress(pos);
                        final String timeText = TimeFormatter.formatMillis(pos);
                        if (activity.currentTimeView == null) {
                            activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
                        }
                        if (activity.currentTimeView != null) {
                            activity.currentTimeView.setText(timeText);
                        }
                    }
                } else if ("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev628627.app632119.broadcast.ERROR".equals(action)) {
                    String errorMessage = aIntent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // A non-null error message replaces the status text.
                        activity.setTitleText(errorMessage);
                    }
                }
            }
        }

    }

    public static class AudioCacheServiceReceiver extends BroadcastReceiver {

        final Podcast23701 activity;

        public AudioCacheServiceReceiver(final Podcast23701 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent aIntent) {
            // Receives AudioCacheService broadcasts about downloads, deletions, the cache file
            // being loaded and errors.
            final Podcast23701 activity = this.activity;

            final String action = aIntent.getAction();
            if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                //repaint the list
                final BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = aIntent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only URIs that are in this screen's playlist are acted on; others give -1
                    // and are ignored.
                    int index = activity.playlist != null ? activity.playlist.indexOfUri(fromUri) : -1;
                    if (index != -1) {
                        final boolean play = aIntent.getBooleanExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
                        // AUTOPLAY comes back from the download request; when it is set the
                        // downloaded track plays at once from this playlist.
                        if (play) { //play the downloaded track immediately
                            if (activity.audioService != null) {
                                activity.audioService.setPlaylist(activity.playlist);
                                activity.audioService.resetPlayer();
                                activity.audioService.setUserInitiated(true);
                            }
                            final Intent audioServiceIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY",
                                    null,
                                    activity,
                                    AudioService.class);
                            audioServiceIntent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", index);
                            audioServiceIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
                            activity.startService(audioServiceIntent);
                            // Makes sure the screen is bound to the service that was just started.
                            activity.startAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = aIntent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int index = activity.playlist != null ? activity.playlist.indexOfUri(fromUri) : -1;
                    if (index != -1) {
                        Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED".equals(action)) {
                //only refresh when it is our service file
                String fileName = aIntent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
                // Only this podcast's cache file triggers a status refresh; loads for other cache
                // files are ignored.
                if (fileName != null && fileName.equals("Podcast23701_cache.dat")) {
                    activity.loadTask = new CacheLoadTask(activity);
                    if (activity.loadTask != null) {
                        activity.loadTask.execute(new Void[0]);
                    }
                    BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR".equals(action)) {
                // An empty or missing message shows nothing.
                final String errorMessage = aIntent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public static class SetRingtoneReceiver extends BroadcastReceiver {

        final Podcast23701 activity;

        public SetRingtoneReceiver(final Podcast23701 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent data) {
            // Both actions are matched, and neither makes any change on the screen.
            final String action = data.getAction();
            if ("com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev628627.app632119.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public static class PlaylistManagerReceiver extends BroadcastReceiver {

        final Podcast23701 activity;

        public PlaylistManagerReceiver(final Podcast23701 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent data) {
            final String action = data.getAction();
            if ("com.mivorio.dev628627.app632119.Podcast23701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // doplay is worked out before the playlist is replaced: it is true when the
                // service has no playlist or holds the same one as the screen had.
                boolean doplay = activity.audioService != null ? (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) : false;
                // Each loaded list gets repeat OFF and the shuffle mode from getPlayOrder,
                // whatever the saved file held.
                final RepeatMode repeatMode = RepeatMode.OFF;
                final ShuffleMode playOrder = activity.getPlayOrder();
                final Playlist newPlaylist = Podcast23701_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setShuffleMode(playOrder);
                    // The order matters: the service is synced and the adapter refreshed with the
                    // new list before the loaded list is saved back.
                    activity.syncServicePlaylist(activity.playlist);
                    activity.refreshListAdapter(activity.getListView());
                    activity.savePlaylist();
                    if (doplay) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.resetPlayer();
                    }

                    // Rebuilds the menu so the refresh and go-to-current items match the new list.
                    activity.invalidateOptionsMenu();
                }

            } else if ("com.mivorio.dev628627.app632119.Podcast23701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //no playlist, expand it
                activity.expandPlaylist();
            } else if ("com.mivorio.dev628627.app632119.Podcast23701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list, except that the list is not saved here, since
                // the manager saves after expanding; the spinner is hidden afterwards.
                boolean doplay = activity.audioService != null ? (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) : false;
                final RepeatMode repeatMode = RepeatMode.OFF;
                final ShuffleMode playOrder = activity.getPlayOrder();
                final Playlist newPlaylist = Podcast23701_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setShuffleMode(playOrder);
                    activity.syncServicePlaylist(activity.playlist);
                    activity.refreshListAdapter(activity.getListView());
                    if (doplay) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.resetPlayer();
                    }

                    activity.invalidateOptionsMenu();
                }
                activity.hideRefreshProgress();
            } else if ("com.mivorio.dev628627.app632119.Podcast23701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev628627.app632119.Podcast23701.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold an exact PlaylistStatus constant name, since valueOf
                // throws IllegalArgumentException for any other value.
                String statusString = data.getStringExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        // Only an expand error stops the spinner; other statuses change nothing.
                        case ERROR_EXPANDING: {
                            //error mode
                            activity.hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps audioService in step with the binding and hands the service this list's playlist when
     * it has none or plays the same one.
     */
    static final class AudioServiceConnection implements ServiceConnection {
        final Podcast23701 activity;

        AudioServiceConnection(final Podcast23701 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is expected to be a ServiceBinder whose service is an AudioService; the
            // flags change from binding to connected.
            activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
            activity.serviceConnected = true;
            activity.serviceBinding = false;
            if (activity.playlist != null) {
                final Playlist serviceList = activity.audioService.getPlaylist();
                // A service with no playlist or an empty one is given this screen's list. When it
                // holds the same list, the screen adopts the service's instance so both share one
                // current index and state.
                if (serviceList == null || serviceList.size() == 0) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.resetPlayer();
                    activity.audioService.setUserInitiated(true);
                } else if (activity.playlist.isSamePlaylist(serviceList)) {
                    activity.playlist = serviceList;
                    activity.audioService.resetPlayer();
                    activity.audioService.setUserInitiated(true);
                }
                // Redraws with the bound service; this is also where a pending needsScrollRestore
                // can start track 0.
                activity.refreshListAdapter(activity.getListView());
            }
            activity.invalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the connected flag is cleared; audioService keeps its old reference until
            // onDestroy.
            activity.serviceConnected = false;
        }
    }

    /**
     * Keeps cacheService in step with the binding and loads this podcast's cache file.
     */
    static final class AudioCacheServiceConnection implements ServiceConnection {
        final Podcast23701 activity;

        AudioCacheServiceConnection(final Podcast23701 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Switching to this podcast's cache file precedes the LOADED broadcast that
            // AudioCacheServiceReceiver filters on by the same file name.
            activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
            activity.cacheServiceBound = true;
            activity.cacheServiceBinding = false;
            activity.cacheService.switchCache("Podcast23701_cache.dat");
            // The play is marked as user-initiated only when the audio service already plays this
            // screen's playlist.
            if (activity.audioService != null && activity.playlist != null
                    && activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())) {
                activity.audioService.setUserInitiated(true);
            }
            final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            if (adapter != null) {
                // Gives the adapter the cache so rows can show download and resume state.
                adapter.setAudioCache(activity.cacheService);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            activity.cacheServiceBound = false;
            // The adapter loses its cache, so rows stop showing cache state until the service
            // binds again.
            activity.playlistSource = null;
            final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.setAudioCache(null);
            }
        }
    }

    /**
     * Blinks the time view.
     */
    static final class PodcastCallback implements Runnable {
        final Podcast23701 activity;

        PodcastCallback(final Podcast23701 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Each run flips visibility; timeVisible starts false, so the first run hides the time
            // view and the second shows it again.
            if (activity.currentTimeView != null) {
                activity.currentTimeView.setVisibility(activity.timeVisible ? View.VISIBLE : View.INVISIBLE);
                activity.timeVisible = !activity.timeVisible;
            }
        }
    }

    /**
     * Shows the playing position on the seek bar and time view, again every second while playing.
     */
    static final class RefreshRunnable implements Runnable {
        final Podcast23701 activity;

        RefreshRunnable(final Podcast23701 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (activity.audioService != null && activity.seekBar != null) {
                // A position of -1 shows 0 on the seek bar and "0:00" as text.
                final int position = activity.audioService.getPosition();
                activity.seekBar.setProgress(Math.max(position, 0));
                if (activity.currentTimeView != null) {
                    activity.currentTimeView.setText(position != -1 ? TimeFormatter.formatMillis(position) : "0:00");
                }
                if (activity.audioService.isPlaying()) {
                    // The runnable reschedules itself every 1000 milliseconds only while the
                    // service is playing, so a pause ends the loop until something posts it again.
                    activity.seekBar.postDelayed(activity.refreshRunnable, 1000);
                }
            }
        }
    }

    /**
     * Runs once the podcast's cache file is loaded: brings the list's statuses in step with storage
     * and the player.
     */
    static final class CacheLoadTask extends AsyncTask<Void, Void, Boolean> {
        final Podcast23701 activity;

        CacheLoadTask(final Podcast23701 activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(final Void... args) {
            // Runs on a worker thread; it returns false without touching anything when the
            // playlist or cache service is missing.
            return activity.playlist != null && activity.cacheService != null
                    && activity.cacheService.refreshStatuses(activity.playlist, activity.audioService, this);
        }

        @Override
        protected void onPostExecute(final Boolean changed) {
            final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            // The Boolean is unboxed here; the list is redrawn only when refreshStatuses reported
            // a change.
            if (changed && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the track info dialog for a stream's status.
     */
    static final class ApplyTrackInfoRunnable implements Runnable {
        final Podcast23701 activity;
        final AudioItem track;
        final TrackMetadata2 info;

        ApplyTrackInfoRunnable(final Podcast23701 activity, final AudioItem track, final TrackMetadata2 info) {
            this.activity = activity;
            this.track = track;
            this.info = info;
        }

        @Override
        public void run() {
            // Closes the progress dialog (3), fills the fields, resets the scroll and shows the
            // info dialog (2); this order keeps the two dialogs from being shown at once.
            activity.removeDialog(3);
            activity.setTrackInfo(track, info);
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            // Logs whether the stream's URL had been marked as bad at this point.
            Analytics.logEvent("Podcast", "Show Track Info",
                    activity.isNewHtml(track.getUri()) ? "Valid 7.html" : "Invalid 7.html");
        }
    }

    /**
     * Receives a live stream's status for the track info dialog; a bad status page is remembered.
     */
    static final class StreamInfoListener implements LoadCallback {
        final Podcast23701 activity;
        final AudioItem track;

        StreamInfoListener(final Podcast23701 activity, final AudioItem track) {
            this.activity = activity;
            this.track = track;
        }

        @Override
        public void onLoaded(final TrackMetadata2 info) {
            activity.applyTrackInfo(track, info);
        }

        @Override
        public void onError(final String url, final int errorCode) {
            // Only these two error codes record the URL as bad, so other failures are tried again
            // on the next request.
            if (errorCode == -1 || errorCode == -3) {
                activity.lastBadHtml = url;
            }
            // A failure still opens the dialog, with the empty metadata object that hides the
            // status section.
            activity.applyTrackInfo(track, TrackMetadata2.empty());
        }
    }

    /**
     * Receives a file's tags for the track info dialog.
     */
    static final class FileInfoListener implements MetadataCallback {
        final Podcast23701 activity;
        final AudioItem track;

        FileInfoListener(final Podcast23701 activity, final AudioItem track) {
            this.activity = activity;
            this.track = track;
        }

        @Override
        public void onMetadataLoaded(final TrackMetadata metadata) {
            // Same dialog switch as ApplyTrackInfoRunnable, but this runs inside the callback
            // itself, without a post to the handler.
            activity.removeDialog(3);
            activity.infoTask = null;
            activity.trackItem = null;
            activity.trackInfoTitle = track.getTitle();
            // Null metadata gives empty strings, which hide the artist, album and year sections.
            activity.trackInfoArtist = metadata != null ? metadata.getArtist() : "";
            activity.trackInfoAlbum = metadata != null ? metadata.getAlbum() : "";
            activity.trackInfoYear = metadata != null ? metadata.getYear() : "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = track.getDescription();
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Shows the track info dialog without tags when an asset could not be opened.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Podcast23701 activity;
        final AudioItem track;

        TrackInfoErrorRunnable(final Podcast23701 activity, final AudioItem track) {
            this.activity = activity;
            this.track = track;
        }

        @Override
        public void run() {
            // Opens the dialog with the playlist's title and description only, and logs the asset
            // error.
            activity.removeDialog(3);
            activity.trackInfoTitle = track.getTitle();
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = track.getDescription();
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Closes the progress dialog and says that no track info could be had.
     */
    static final class MissingTrackInfoRunnable implements Runnable {
        final Podcast23701 activity;

        MissingTrackInfoRunnable(final Podcast23701 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Closes the progress dialog and shows a toast instead of opening the info dialog.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scrolls the track info back to where it was.
     */
    static final class ScrollRestoreRunnable implements Runnable {
        final Podcast23701 activity;
        final View view;

        ScrollRestoreRunnable(final Podcast23701 activity, final View view) {
            this.activity = activity;
            this.view = view;
        }

        @Override
        public void run() {
            // Reads trackInfoScrollY when it runs, not when it was posted, so a value set later
            // still applies.
            view.scrollTo(0, activity.trackInfoScrollY);
        }
    }

    static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
        final Podcast23701 activity;

        TrackInfoOkListener(final Podcast23701 activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // OK and cancel both clear showingTrackInfo, so the dialog is not counted as open when
            // state is saved.
            activity.showingTrackInfo = false;
        }
    }

    static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
        final Podcast23701 activity;

        TrackInfoCancelListener(final Podcast23701 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            activity.showingTrackInfo = false;
        }
    }

    /**
     * Cancelling the "getting track info" dialog stops its task.
     */
    static final class GetTrackInfoCancelListener implements DialogInterface.OnCancelListener {
        final Podcast23701 activity;

        GetTrackInfoCancelListener(final Podcast23701 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            // Cancelling stops the task and clears the pending item so no info dialog follows and
            // nothing is saved for recreation.
            if (activity.infoTask != null) {
                activity.infoTask.cancel(true);
                activity.infoTask = null;
                activity.trackItem = null;
                activity.removeDialog(3);
            }
        }
    }
}
