/*
 * Shows one podcast's episode list and drives playback, downloads, ringtones, sharing and a track
 * info dialog from it. The playlist is built from resource arrays or, when expandable, loaded or
 * expanded by Podcast23699_PlaylistManager and returned through static state and a broadcast.
 * onStart binds AudioService and AudioCacheService and registers four receivers that write into
 * this class's package-private fields; onStop unbinds and unregisters them, so service and cache
 * references are usable only in between. Track info comes from background tasks whose callbacks
 * post runnables that replace the "getting track info" dialog with the track info dialog.
 */
package com.mivorio.dev628627.app632119;

import android.os.IBinder;
import android.os.AsyncTask;
import android.content.ComponentName;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class Podcast23699 extends SherlockListActivity implements
                View.OnClickListener
        {
    /**
     * Dialog ids passed to showDialog and onCreateDialog. The nested runnables and callbacks call
     * removeDialog(3) and showDialog(2) with literals, so these two constants must keep their
     * values or those calls must change with them.
     */
    private static final int
        DIALOG_ABOUT = 0,
        DIALOG_TRACK_INFO = 2,
        DIALOG_TRACK_INFO_PENDING = 3;

    /**
     * Name of the SharedPreferences file that setRepeatMode writes the repeat mode into, under
     * REPEAT_MODE_NAME as the enum's name(). List scroll and playback position go to
     * getPreferences, a different file.
     */
    private static final String
        MODE_NAME = "com.mivorio.dev628627.app632119.SoundBoardActivity";

    private static final String
        REPEAT_MODE_NAME = "REPEAT_MODE";

    /**
     * Static, so it applies to every instance of this screen. onCreateContextMenu offers
     * "Download" and "Download and play" only while it is true.
     */
    private static boolean
        showDownloadActions = true;

    /**
     * Shared across instances; onCreate asks it for the "list" icon when setting up the action
     * bar.
     */
    private static ActionBarIcons
        actionBarIcons = new ActionBarIcons();

    /**
     * Latest cache status refresh. startCacheStateTask starts it, and onStop cancels and clears
     * it.
     */
    CacheStateTask
        metadataTask;

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO, filled by onPrepareDialog, and read by
     * onSaveInstanceState for its scroll position. It stays null until that dialog has been
     * created.
     */
    private View
        trackInfoView;

    /**
     * Vertical scroll of the track info text. It is saved while the dialog shows, restored in
     * onCreate, applied after layout by ScrollRestoreRunnable, and reset to 0 whenever fresh info
     * is shown.
     */
    int
        trackInfoScrollY;

    /**
     * Section texts for the track info dialog. onPrepareDialog hides any section whose text is
     * null or empty, and all six survive recreation through onSaveInstanceState and onCreate.
     */
    String
        trackInfoTitle,
        trackInfoAlbum,
        trackInfoArtist,
        trackInfoYear,
        trackInfoShoutcast,
        trackInfoDescription;

    /**
     * Item whose info is being fetched. It is set just before DIALOG_TRACK_INFO_PENDING is shown
     * and cleared when the fetch ends or is cancelled. It is saved as "GettingTrackInfo", and a
     * restored non-null value makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem
        pendingItem;

    /**
     * Running info fetch, which is a MetadataFetcher, MetadataTask or StreamLoadTask. The pending
     * dialog's cancel listener and onDestroy cancel it.
     */
    Cancellable
        trackInfoTask;

    /**
     * URL whose stream status page last failed with error code -1 or -3 in ShoutcastInfoCallback.
     * isNewTrackHtml returns false for it, so asking again for that stream's info skips the fetch
     * and shows empty metadata at once.
     */
    volatile String
        lastBadHtml;

    /**
     * Whether the resource track list has to be expanded by the playlist manager. onCreate uses it
     * to choose between loading or expanding and building the list directly. It also makes onStop
     * save the playlist and onRestart reload it.
     */
    private boolean
        playlistExpandable;

    /**
     * When true, bindPlaylistAdapter starts track 0 if the service is stopped, or is paused on a
     * different playlist, and then clears the flag.
     */
    boolean
        scrollToCurrentPending;

    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean
        retainingInstance;

    /**
     * List scroll state from onRestoreInstanceState. onResume applies it once and then drops it,
     * so later resumes keep the user's own scroll.
     */
    private Parcelable
        savedListState;

    /**
     * Refresh action item found in onCreateOptionsMenu. It is null before the menu exists or when
     * the refresh action has been removed, and showRefreshProgress and hideRefreshProgress put the
     * spinner into it and take it out.
     */
    private MenuItem
        refreshMenuItem;

    /**
     * refreshInProgress remembers a spinner request made while refreshMenuItem was still null, and
     * onCreateOptionsMenu honours it; it is saved as "StartProgressWhenActionReady".
     * needRefreshAction decides whether the menu keeps the refresh item.
     */
    private boolean
        refreshInProgress,
        needRefreshAction;

    /**
     * True while the track info dialog is meant to be on screen. Its OK and cancel handlers clear
     * it. When restored as true, onCreate loads the playlist with a maximum age of 0 and
     * onPrepareDialog refills the view.
     */
    boolean
        showingTrackInfo;

    /**
     * Added to list positions to get playlist indexes in the click, context menu and menu-building
     * code. Nothing in this class assigns it, so it keeps its default of 0 and positions map one
     * to one.
     */
    private int
        listOffset;

    /**
     * List shown by the adapter. PlaylistManagerReceiver replaces it after a load or expansion,
     * and AudioServiceConnection may swap in the service's own instance.
     */
    Playlist
        playlist;

    /**
     * Set to null when the cache service disconnects.
     */
    AudioCache
        adapterListener;

    /**
     * Seek bar moved by POSITION_CHANGED broadcasts and by PositionUpdateRunnable. Both do nothing
     * while it is null, and onStop sets it to null.
     */
    SeekBar
        progressSeekBar;

    /**
     * Found lazily by setTimeText; PositionTimerListener toggles its visibility to make it blink.
     */
    TextView
        timeCurrentView;

    /**
     * Cached R.id.track_title view for setStatusText. playTrack and onStop null it so the next
     * status update looks the view up again.
     */
    private TextView
        trackTitleView;

    private ImageView
        backgroundImage;

    /**
     * Last status line. It is saved and restored, so the text comes back after recreation even if
     * the view was not found when it was set.
     */
    private String
        statusText;

    /**
     * Bound playback service, set by AudioServiceConnection and nulled in onDestroy. It is null
     * until the first connection, so almost every use checks it for null first.
     */
    AudioService
        audioService;

    private Podcast23699$AudioServiceReceiver
        audioServiceReceiver;

    /**
     * audioCacheBound is true once the cache service has connected, and audioCacheBinding is true
     * while a bind is outstanding. onStart binds only when both are false and onStop unbinds when
     * either is true, so each bind is matched by one unbind.
     */
    boolean
        audioCacheBound;

    private boolean
        audioCacheBinding;

    AudioCacheService
        audioCache;

    private Podcast23699$AudioCacheServiceReceiver
        audioCacheReceiver;

    private Podcast23699$SetRingtoneReceiver
        ringtoneReceiver;

    private Podcast23699$PlaylistManagerReceiver
        playlistManagerReceiver;

    int
        themeId = -1;

    private PlayMode
        playbackSource = PlayMode.STREAM;

    private Toast
        toast = null;

    /**
     * Same pattern as the cache flags: serviceBound is true after connection, and
     * serviceBindPending is true between bindService and onServiceConnected. bindAudioService
     * checks both before binding, and playTrack checks serviceBound.
     */
    boolean
        serviceBound = false;

    /**
     * The ringtone, notification and alarm flags gate context groups 1 to 3; this class keeps them
     * false, so those actions are ignored. shareEnabled adds "Share" to each row's menu, and
     * shareMenuEnabled keeps the options menu's share item.
     */
    private boolean
        serviceBindPending = false,
        ringtoneEnabled = false,
        notificationEnabled = false,
        alarmEnabled = false,
        shareEnabled = true,
        shareMenuEnabled = false;

    /**
     * Visibility that PositionTimerListener applies on its next tick; the value flips after each
     * tick.
     */
    boolean
        timeVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted to it run there. The
     * fetch paths post through it before touching dialogs.
     */
    private final Handler
        uiHandler = new Handler();

    private int
        displayRotation = -1;

    /**
     * Kept as fields so the same instance goes to bindService and later to unbindService.
     */
    private ServiceConnection
        audioServiceConnection = new AudioServiceConnection(this);

    private ServiceConnection
        audioCacheConnection = new AudioCacheConnection(this);

    /**
     * Timer whose ticks run PositionTimerListener to blink the time view.
     */
    private RepeatingTimer
        timeBlinker = new RepeatingTimer(new PositionTimerListener(this));

    /**
     * Reposts itself every 1000 ms through the seek bar for as long as the service is playing.
     */
    Runnable
        updateRunnable = new PositionUpdateRunnable(this);


    /**
     * Builds the share text for one item, wrapped in R.string.listening_to. It is the title, then
     * whichever of album, artist and date are non-empty, comma-separated in parentheses, then a
     * space and the URI. For title "Ep", artist "A", no album or date and URI "u", the inner text
     * is "Ep (A) u". Without a title the URI alone is used, or "" if that is missing too, and a
     * null item also gives "".
     */
    private String buildNowPlayingText(AudioItem item)
        {
        String
            text = "";
        if (item != null)
            {
            text = item.getTitle();

            if (text == null || text.length() == 0)
                {
                text = item.getUri();
                if (text == null || text.length() == 0)
                    text = "";
                    else
                    text = item.getUri();
                }
                else
                {
                String
                    album = item.getAlbum(),
                    artist = item.getArtist(),
                    year = item.getDate();
                boolean
                    haveAlbum = album != null && album.length() > 0,
                    haveArtist = artist != null && artist.length() > 0,
                    haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear)
                    {
                    text += " (";
                    if (haveAlbum)
                        {
                        text += album;
                        if (haveArtist)
                            text += ", " + artist;
                        if (haveYear)
                            {
                            // The date string goes through DateParser.parse and is formatted as an
                            // abbreviated date for this context's locale, the same way in all
                            // three branches.
                            text += ", "
                                    + DateUtils.formatDateTime(this,
                                            DateParser.parse(year).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else if (haveArtist)
                        {
                        text += artist;
                        if (haveYear)
                            {
                            text += ", "
                                    + DateUtils.formatDateTime(this,
                                            DateParser.parse(year).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else if (haveYear)
                        {
                        text += DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    text += ")";
                    }

                if (text.length() > 0)
                    text += " ";
                text += item.getUri();
                }
            }

        return getString(R.string.listening_to, text);
        }


    /**
     * Maps a RingtoneManager type to its label and throws for any other value. setAsRingtone only
     * receives the three constants chosen in onContextItemSelected.
     */
    private String getRingtoneTypeName(int type) throws IllegalArgumentException
        {
        switch (type)
            {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }


    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is valid
     * and the item is not a live stream, with a long toast for each failure. It then hands item,
     * folder and type to SetRingtoneService, whose result comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int fromPosition,
            int type)
        {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
            if (playlist != null)
                {
                AudioItem
                    selectedItem,
                    actualItem;
                if (playlist.isValidIndex(fromPosition))
                    selectedItem = playlist.getItem(fromPosition);
                    else
                    selectedItem = null;
                actualItem = selectedItem;
                if (actualItem != null)
                    {
                    if (actualItem.getTrackType().isLiveStream())
                        {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                        TelephonyManager
                            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // The device counts as phone-capable when the TelephonyManager is missing
                        // or its phone type is anything but NONE.
                        boolean
                            onMobileNetwork = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

                        // Only the ringtone type needs a phone. On a device reporting
                        // PHONE_TYPE_NONE, TYPE_RINGTONE gets the Wi-Fi toast, while
                        // TYPE_NOTIFICATION and TYPE_ALARM still start the service.
                        if (onMobileNetwork || type != RingtoneManager.TYPE_RINGTONE)
                            {
                            Intent
                                intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev628627.app632119.SetRingtoneService.AUDIO_ITEM",
                                    actualItem);
                            intent.putExtra("com.mivorio.dev628627.app632119.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                            }
                            else
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
                else
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }


    /**
     * Asks the playlist manager to load the saved JSON playlist, passing profileMaxAgeMillis as
     * the maximum age. The answer reaches PlaylistManagerReceiver either as PLAYLIST_LOADED, which
     * installs the list, or as PLAYLIST_NOT_LOADED, which expands it from resources.
     */
    private void loadPlaylist(
            long profileMaxAgeMillis)
        {
        Intent
            intent = new Intent("com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.action.LOAD",
                    null,
                    this,
                    Podcast23699_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME",
                "Podcast23699_playlist.json");
        intent.putExtra(
                "com.mivorio.dev628627.app632119.PlaylistManager.extra.MAX_AGE_MILLISECS",
                profileMaxAgeMillis);
        startService(intent);
        }


    /**
     * Shows the current playlist. The first call creates the adapter; later calls give the
     * existing adapter the new playlist and, if bound, the cache. It then restores the scroll
     * saved by savePlaybackState and handles a pending auto-play. It runs after every playlist
     * change and when the audio service connects.
     */
    void bindPlaylistAdapter(ListView listView)
        {
        if (listView != null)
            {
            // The new adapter may get a null cache if the cache service has not connected yet;
            // AudioCacheConnection passes the cache in later.
            if (getListAdapter() == null)
                setListAdapter(
                        new PlaylistAdapter(this, playlist, audioCache,
                                R.layout.podcast_list_row_podcast23699));
                else
                {
                PlaylistAdapter
                    listAdapter = (PlaylistAdapter) getListAdapter();
                if (listAdapter != null)
                    {
                    listAdapter.setPlaylist(playlist);
                    // A null cache is not pushed here; onStop and the cache disconnect clear it
                    // explicitly.
                    if (audioCache != null)
                        listAdapter.setAudioCache(audioCache);
                    }
                }

            SharedPreferences
                prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
                {
                // The defaults of 0 and 0 put the first row at the top on a fresh install. With
                // "listIndex" 7 and "listTop" -12, row 7 is shown with 12 pixels hidden above the
                // list.
                int
                    index = prefs.getInt("listIndex",
                    0);
                int
                    top = prefs.getInt("listTop",
                    0);
                getListView().setSelectionFromTop(index, top);
                }

            if (scrollToCurrentPending && playlist != null && audioService != null)
                {
                boolean
                    isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A stopped service, or one paused while holding another playlist, starts track 0
                // of this list. A service paused on this same list is left paused.
                if (audioService.isStopped() || (audioService.isPaused()
                        && !isCurrentPlaylist))
                    playTrack(0);

                scrollToCurrentPending = false;
                }
            }
        }


    /**
     * Clears the fetch state, then posts ShowTrackInfoRunnable so the dialog swap runs on the main
     * thread whichever thread the callback used. onPrepareDialog also calls this directly for a
     * stream whose status page failed before.
     */
    void showTrackInfo(AudioItem item,
            TrackMetadata2 metadata)
        {
        trackInfoTask = null;
        pendingItem = null;

        if (uiHandler != null)
            uiHandler.post(new ShowTrackInfoRunnable(this, item, metadata));
        }


    /**
     * Fills the track info fields for a live stream. A non-empty song title follows the item title
     * after two line separators. The status block lists online or offline, then listeners, peak,
     * maximum and bitrate, one per line; any non-zero status counts as online. The identity check
     * against TrackMetadata2.empty() treats that marker like null, giving the title only and no
     * status block. Artist, album and year are cleared in every case, and the description comes
     * from the item.
     */
    void setTrackInfo(AudioItem item,
            TrackMetadata2 metadata)
        {
        if (metadata != null && metadata != TrackMetadata2.empty())
            {
            String
                lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                this.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
                else
                this.trackInfoTitle = item.getTitle();
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.getBitrate())))
                    .toString();
            }
            else
            {
            this.trackInfoTitle = item.getTitle();
            this.trackInfoShoutcast = "";
            }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.getDescription();
        }


    /**
     * True only when the cache is bound, the URI is non-empty and a file exists at the cache's
     * path for it. It checks the disk, not the cache status.
     */
    boolean isDownloaded(String uri)
        {
        return this.audioCache != null && uri != null && uri.length() > 0
                && new File(this.audioCache.getPath(uri)).exists();
        }


    // Hands the new playlist to the service, keeping the service's current track selected.
    void syncServicePlaylist(Playlist newPlaylist)
        {
        // Does nothing until the service is bound. When the service holds a list that is not
        // identical to this.playlist, the new list must be isSamePlaylist with it, or the method
        // returns without handing anything over. The service's current index is kept if the new
        // list has the same item there; otherwise it is looked up by item and then by URI. If the
        // service is on index 3 playing U and the new list holds U at 5, the current index becomes
        // 5. If U is missing the index is -1 and the new list's own index stays.
        if (this.audioService != null && newPlaylist != null)
            {
            Playlist
                servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
                {
                Playlist.validate();
                if (!servicePlaylist.isIdentical(this.playlist))
                    {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int
                        currentIndex = servicePlaylist.getCurrentIndex();
                    if (!newPlaylist.isValidIndex(currentIndex)
                            || !AudioItem.isSame(newPlaylist.getItem(currentIndex),
                                    this.audioService.getCurrentItem()))
                        {
                        AudioItem
                            actualItem = this.audioService.getCurrentItem();
                        if (actualItem != null)
                            {
                            currentIndex = newPlaylist.indexOf(actualItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(actualItem.getUri());
                            }
                            else
                            currentIndex = -1;
                        }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                // Copying the service's state lets the new list's rows show what the service is
                // doing. The list is then handed over even when the service had none.
                newPlaylist.setPlaybackState(this.audioService.getState());
                }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resetPlayer();
            }
        }


    /**
     * Applies the mode to the service and the playlist, stores it with a synchronous commit, and
     * shows a non-empty message.
     */
    private void setRepeatMode(RepeatMode repeatMode,
            String message)
        {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.setRepeatMode(repeatMode);
        SharedPreferences
            prefs = getSharedPreferences(MODE_NAME, MODE_PRIVATE);
        if (prefs != null)
            {
            SharedPreferences.Editor
                editor = prefs.edit();
            if (editor != null)
                {
                editor.putString(REPEAT_MODE_NAME,
                        repeatMode.name());
                editor.commit();
                }
            }
        if (message != null && message.length() > 0)
            {
            if (message != null && message.length() > 0)
                {
                // One Toast is kept and reused, so quick repeated taps replace its text instead of
                // queueing a toast per tap.
                if (this.toast == null)
                    this.toast = Toast.makeText(this,
                            "",
                            Toast.LENGTH_SHORT);
                if (this.toast != null)
                    {
                    this.toast.setText(message);
                    this.toast.show();
                    }
                }
            }
        }


    /**
     * False for null and for the remembered failing URL, so only that one stream is treated as
     * known-bad.
     */
    boolean isNewTrackHtml(
            String html)
        {
        return html != null && !html.equals(this.lastBadHtml);
        }


    final ShuffleMode getPlayOrder()
        {
        ShuffleMode
            playOrder = ShuffleMode.SEQUENTIAL;
        if (playOrder == null)
            {
            if (this.playlist != null)
                playOrder = this.playlist.getShuffleMode();
                else
                if (this.audioService != null)
                    playOrder = this.audioService.getShuffleMode();
                    else
                    playOrder = ShuffleMode.SEQUENTIAL;
            }
        return playOrder;
        }


    /**
     * Stores the first visible row and its top pixel offset, which bindPlaylistAdapter passes to
     * setSelectionFromTop. It also stores the playlist's playback state name and current index.
     * onPause and the refresh action call it.
     */
    private void savePlaybackState()
        {
        int
            index = getListView().getFirstVisiblePosition();
        View
            view = getListView().getChildAt(0);
        int
            top;
        // An empty list has no child views, so the offset defaults to 0.
        if (view == null)
            top = 0;
            else
            top = view.getTop();

        SharedPreferences
            prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
            {
            SharedPreferences.Editor
                editor = prefs.edit();
            if (editor != null)
                {
                editor.putInt("listIndex",
                        index);
                editor.putInt("listTop",
                        top);

                if (this.playlist != null)
                    {
                    editor.putString("playerState",
                            this.playlist.getPlaybackState().name());
                    editor.putInt("currentTrack",
                            this.playlist.getCurrentIndex());
                    }

                editor.commit();
                }
            }
        }


    /**
     * True when bound and the service's playlist isSamePlaylist with this one.
     * AudioServiceReceiver drops every broadcast otherwise, and prev and next use it to choose
     * between the service and the local list.
     */
    final boolean isServicePlayingPlaylist()
        {
        return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
        }


    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data)
        {
        super.onActivityResult(requestCode,
                resultCode,
                data);
        }


    @Override
    public void onBackPressed()
        {
        LifecycleHelper.onBackPressed(this);

        super.onBackPressed();
        }


    /**
     * The text is stored even when the view is missing, so onSaveInstanceState still keeps it; the
     * view is looked up once and cached.
     */
    void setStatusText(String text)
        {
        this.statusText = text;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(text);
        }


    void setTimeText(String text)
        {
        if (this.timeCurrentView == null)
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (this.timeCurrentView != null)
            this.timeCurrentView.setText(text);
        }


    /**
     * Replaces metadataTask with a new CacheStateTask and runs it. The cache receiver calls this
     * when this podcast's cache file has loaded, and onStop cancels whichever task is held.
     */
    void startCacheStateTask()
        {
        this.metadataTask = new CacheStateTask(this);
        if (this.metadataTask != null)
            this.metadataTask.execute(new Void[0]);
        }


    /**
     * Starts a track. It marks the track current, reads the item from the adapter, hands the
     * playlist to the service and sends the play action with TRACK_INDEX. When the cache holds a
     * saved position of 0 or more it also sends SEEK_TO; a saved 90000 for the item's URI sends
     * SEEK_TO 90000. The adapter must already be set, and without a bound service only the current
     * index changes.
     */
    void playTrack(
            int trackIndex)
        {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(trackIndex);
        AudioItem
            item = (AudioItem) getListAdapter().getItem(trackIndex);
        if (item != null && this.audioService != null)
            {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resetPlayer();
            this.audioService.setUserInitiated(true);
            Intent
                intent = new Intent(this.audioService.getPlayAction(),
                    null,
                    this,
                    this.audioService.getClass());
            intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX",
                trackIndex);
            if (this.audioCache != null)
                {
                int
                    position = this.audioCache.getInt(item.getUri());
                if (position >= 0)
                    intent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO",
                        position);
                }
            startService(intent);

            // Dropped so the next setStatusText finds the title view afresh.
            this.trackTitleView = null;

            // Binds with the play intent only when not yet connected. serviceBindPending then
            // stops bindAudioService from binding a second time.
            if (!this.serviceBound)
                {
                this.serviceBindPending = true;
                bindService(intent,
                    this.audioServiceConnection,
                    BIND_AUTO_CREATE);
                }
            }
        }


    /**
     * Sets up the action bar, background, context menu and list, and restores dialog and refresh
     * state from the bundle. It then gets a playlist in one of three ways: load it through the
     * playlist manager, build it from resources at once, or wait for a load or expansion already
     * running.
     */
    @Override
    public void onCreate(
            Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        Analytics.init(this);

        // -1 means no theme has been chosen yet, so ActionBarHelper picks one.
        if (this.themeId == -1)
            this.themeId = ActionBarHelper.getThemeId(this);

        ActionBar
            actionBar = getSupportActionBar();
        if (actionBar != null)
            {
            ActionBarHelper.setupActionBar(actionBar,
                    false,
                    actionBarIcons.getIcon(this, "list"));
            ActionBarHelper.applyTheme(this,
                    actionBar,
                    this.themeId);
            }

        ListView
            listView = getListView();

        // Long presses on rows open the menu built by onCreateContextMenu.
        registerForContextMenu(listView);

        this.backgroundImage = (ImageView)
                findViewById(R.id.background_image);
        if (this.backgroundImage != null)
            ImageLoader.loadImage(this.backgroundImage,
                    getResources(),
                    R.drawable.podcast23699_background_image);
        View
            frostingOverlay = findViewById(R.id.background_frosting);
        if (frostingOverlay != null)
            frostingOverlay.setBackgroundColor(0x7F333333);

        boolean
            gettingTrackInfo = false;

        // The bundle keys match those written by onSaveInstanceState, including the exact spelling
        // "LastBad7Html".
        if (savedInstanceState != null)
            {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            String
                x = "got mLastBad7Html: " + this.lastBadHtml;

            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the activity was saved counts like a shown dialog
            // below and forces a maximum age of 0.
            if (this.pendingItem != null)
                {
                gettingTrackInfo = (this.pendingItem != null);
                }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                setStatusText(this.statusText);
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

        this.scrollToCurrentPending = false;

        // When the manager is neither loading nor expanding, expandable lists are loaded from the
        // saved file, and other lists are built from the four resource arrays and bound at once.
        // Otherwise the running job's broadcast will install the playlist, so only the refresh
        // flags and spinner are set here.
        if (!Podcast23699_PlaylistManager.isLoadingOrExpanding(this))
            {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast23699_track_types,
                    R.array.Podcast23699_track_files);
            if (this.playlistExpandable)
                {
                this.needRefreshAction = true;

                // 86,400,000 ms is 24 hours. It drops to 0 while the track info dialog is shown or
                // its info is being fetched.
                long
                    maxAge = 86400000L;
                if (this.showingTrackInfo || gettingTrackInfo)
                    maxAge = 0L;
                loadPlaylist(maxAge);
                }
                else
                {
                // expandPlaylist uses the same name, expand mode, repeat mode and episode class,
                // so both paths build alike-configured playlists.
                this.playlist = new PlaylistBuilder(this)
                        .setName("Podcast23699/podcast_playlist_632119_628627_23699")
                        .addTracks(this,
                                R.array.Podcast23699_track_files,
                                R.array.Podcast23699_track_titles,
                                R.array.Podcast23699_track_descriptions,
                                R.array.Podcast23699_track_types)
                        .setExpandMode(ExpandMode.MANUAL)
                        .setShuffleMode(getPlayOrder())
                        .setRepeatMode(RepeatMode.OFF)
                        .setEpisodeClassName("com.mivorio.dev628627.app632119.Podcast23699_Episode")
                        .build();

                bindPlaylistAdapter(listView);
                }
            }
            else
            {
            // On a fresh start the flags are computed here; after recreation they were already
            // read from the bundle.
            if (savedInstanceState == null)
                {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast23699_track_types,
                        R.array.Podcast23699_track_files);
                this.needRefreshAction = this.playlistExpandable;
                }
            // Shows the spinner now or, before the menu exists, flags it for onCreateOptionsMenu.
            if (Podcast23699_PlaylistManager.isExpanding(this))
                showRefreshProgress();
            }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout
            mainLayout = (LinearLayout) findViewById(R.id.contentLayout);

        LifecycleHelper.onCreate(this,
                mainLayout);

        AppInitializer.init(this);

        Display
            display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.displayRotation = display.getRotation();
        }


    /**
     * Handles the player buttons. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop send the service's actions. Previous and next
     * go through the service when it plays this list; otherwise they move the list's own current
     * index and redraw.
     */
    @Override
    public void onClick(View view)
        {
        if (view != null)
            {
            int
                i = view.getId();
            if (i == R.id.play)
                {
                if (this.audioService != null)
                    {
                    // Handing the playlist over before sending PLAY makes TRACK_INDEX refer to a
                    // position in this list.
                    this.audioService.setPlaylist(this.playlist);
                    audioService.resetPlayer();
                    Intent
                        intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE",
                        2);
                    startService(intent);

                    Analytics.trackEvent("Podcast", "Play", "Podcast23699");
                    }
                }
                else
                if (i == R.id.pause)
                    {
                    if (this.audioService != null)
                        {
                        Intent
                            intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                        }
                    }
                    else
                    if (i == R.id.stop)
                        {
                        if (this.audioService != null)
                            {
                            Intent
                                intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                            }
                        }
                        else
                        if (i == R.id.prev)
                            {
                            // The list is only moved locally, with no playback, when the service
                            // is unbound or plays another list.
                            if (isServicePlayingPlaylist())
                                {
                                Intent
                                    intent = new Intent(audioService.getPreviousAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);
                                }
                                else
                                if (this.playlist != null)
                                    {
                                    this.playlist.previous();
                                    BaseAdapter
                                        listAdapter = (BaseAdapter) getListAdapter();
                                    if (listAdapter != null)
                                        listAdapter.notifyDataSetChanged();
                                    }
                                    else
                                    Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            else
                            if (i == R.id.next)
                                {
                                if (isServicePlayingPlaylist())
                                    {
                                    Intent
                                        intent = new Intent(audioService.getNextAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                    startService(intent);
                                    }
                                    else
                                    if (this.playlist != null)
                                        {
                                        this.playlist.next(AdvanceReason.MANUAL);
                                        BaseAdapter
                                            listAdapter = (BaseAdapter) getListAdapter();
                                        if (listAdapter != null)
                                            listAdapter.notifyDataSetChanged();
                                        }
                                        else
                                        Toast.makeText(this,
                                            R.string.error_no_playlist,
                                            Toast.LENGTH_LONG).show();
                                }
                                else
                                if (i == R.id.indicator_shuffle_box)
                                    {
                                    String
                                        message;
                                    ShuffleMode
                                        newMode;
                                    if (getPlayOrder() == ShuffleMode.SEQUENTIAL)
                                        {
                                        newMode = ShuffleMode.SHUFFLE;
                                        message = getString(R.string.audio_shuffle_is_on);
                                        }
                                        else
                                        {
                                        newMode = ShuffleMode.SEQUENTIAL;
                                        message = getString(R.string.audio_shuffle_is_off);
                                        }
                                    }
                                    else
                                    if (i == R.id.indicator_repeat_box)
                                        {
                                        RepeatMode
                                            repeatMode = RepeatMode.OFF;
                                        switch (repeatMode)
                                            {
                                            case OFF:
                                                setRepeatMode(RepeatMode.ONE_TRACK,
                                                        getString(R.string.repeating_current_song));
                                                break;
                                            case ONE_TRACK:
                                                setRepeatMode(RepeatMode.ALL_TRACKS,
                                                        getString(R.string.repeating_all_songs));
                                                break;
                                            case ALL_TRACKS:
                                                setRepeatMode(RepeatMode.OFF,
                                                        getString(R.string.repeat_is_off));
                                                break;
                                            default:
                                                break;
                                            }
                                        }
            }
        }


    /**
     * Items carry the row's adapter position as item id and the action as group id, as set by
     * onCreateContextMenu. The position plus listOffset gives the playlist index. An item id of -1
     * and unknown groups go to the superclass. Groups 14 and 15 both play, and 16 and 17 act only
     * on the service's current track of this list.
     */
    @Override
    public boolean onContextItemSelected(
            android.view.MenuItem item)
        {
        boolean
            handled;
        int
            position;
        position = item.getItemId();
        if (position != -1)
            {
            handled = true;
            position += this.listOffset;
            switch (item.getGroupId())
                {
                case 1:
                    // Groups 1 to 3 act only while their enable flag is on.
                    if (this.ringtoneEnabled)
                        setAsRingtone(position,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    if (this.notificationEnabled)
                        setAsRingtone(position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    if (this.alarmEnabled)
                        setAsRingtone(position,
                            RingtoneManager.TYPE_ALARM);
                    break;
                case 4:
                    if (this.shareEnabled)
                        {
                        Intent
                            intent = null;
                        if (playlist != null)
                            {
                            AudioItem
                                selectedItem = this.playlist.getItem(position);
                            if (selectedItem != null)
                                {
                                // An empty text falls back to listening_to with the app title, as
                                // in buildShareIntent.
                                String
                                    nowPlayingText = buildNowPlayingText(selectedItem);
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to,
                                            ActionBarHelper.getTitle(this,
                                                    this.themeId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT,
                                        nowPlayingText);
                                }
                                else
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                            else
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                        }
                    break;
                case 6:
                    if (playlist != null)
                        {
                        AudioItem
                            selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                            {
                            selectedItem.getTrackType().isLiveStream();
                            // pendingItem is set before showDialog because onPrepareDialog for the
                            // pending dialog reads it to choose and start the fetch.
                            this.pendingItem = selectedItem;
                            showDialog(DIALOG_TRACK_INFO_PENDING);
                            }
                        }
                    break;
                // Download-and-play and download-only apply only to downloadable, non-live items.
                // With the cache bound they call downloadAudio directly, differing only in the
                // last argument. Otherwise they send a DOWNLOAD intent to AudioCacheService with
                // AUTOPLAY true or false, and AudioCacheServiceReceiver starts playback on
                // DOWNLOADED only when that extra is true.
                case 11:
                    // Download and play
                    if (playlist != null)
                        {
                        AudioItem
                            selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream())
                            {
                            if (audioCache != null)
                                audioCache.downloadAudio(selectedItem.getUri(), false, true);
                                else
                                {
                                Intent
                                    downloadIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI",
                                        selectedItem.getUri());
                                downloadIntent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                                }
                            Analytics.trackEvent("Podcast", "Play", "Podcast23699");
                            }
                        }
                    break;
                case 12:
                    // Download only
                    if (playlist != null)
                        {
                        AudioItem
                            selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream())
                            {
                            if (audioCache != null)
                                audioCache.downloadAudio(selectedItem.getUri(), false, false);
                                else
                                {
                                Intent
                                    downloadIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI",
                                        selectedItem.getUri());
                                downloadIntent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                                }
                            }
                        }
                    break;
                // Cancelling needs the bound cache; unlike download and delete, there is no intent
                // fallback.
                case 13:
                    // Cancel download
                    if (playlist != null && audioCache != null)
                        {
                        AudioItem
                            selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                            {
                            audioCache.cancelDownload(selectedItem.getUri());
                            }
                        }
                    break;
                case 14:
                    playTrack(position);

                    Analytics.trackEvent("Podcast", "Play", "Podcast23699");
                    break;
                case 15:
                    playTrack(position);

                    Analytics.trackEvent("Podcast", "Play", "Podcast23699");
                    break;
                // Pause and stop act only when the service plays this list and the row is its
                // current track, the same rows for which the menu offers them.
                case 16:
                    // Pause
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))
                        {
                        audioService.resetPlayer();
                        audioService.setUserInitiated(true);

                        Intent
                            intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                        startService(intent);
                        }
                    break;
                case 17:
                    // Stop
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))
                        {
                        audioService.resetPlayer();
                        audioService.setUserInitiated(true);

                        Intent
                            intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                        startService(intent);
                        }
                    break;
                // Rewind on the service's current track seeks to 0 and clears the saved position.
                // On any other row only the saved position in the cache is zeroed. Either way the
                // row is redrawn to show the reset.
                case 18:
                    // Rewind
                    if (this.audioService != null && this.playlist != null)
                        {
                        boolean
                            offsetUpdated = false;
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(position))
                            {
                            audioService.resetPlayer();
                            audioService.setUserInitiated(true);
                            audioService.seekTo(0);
                            if (this.audioCache != null)
                                this.audioCache.putInt(
                                        playlist.getTrackUri(position),
                                        0);
                            offsetUpdated = true;
                            }
                            else if (this.audioCache != null)
                            {
                            this.audioCache.putInt(
                                    this.playlist.getTrackUri(position),
                                    0);
                            offsetUpdated = true;
                            }
                        if (offsetUpdated)
                            {
                            BaseAdapter
                                listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null)
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    break;
                // Deletes through the bound cache or, when unbound, through a DELETE intent.
                // AudioCacheServiceReceiver then shows a toast if the track is in this list.
                case 19:
                    // Delete from cache
                    if (playlist != null)
                        {
                        AudioItem
                            selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                            {
                            if (audioCache != null)
                                audioCache.deleteItem(selectedItem.getUri());
                                else
                                {
                                Intent
                                    deleteIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI",
                                        selectedItem.getUri());
                                startService(deleteIntent);
                                }
                            }
                        }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
            else
            handled = super.onContextItemSelected(item);
        return handled;
        }


    /**
     * Builds a row's context menu. Items use info.position as id and the action as group id, and
     * onContextItemSelected adds listOffset again. With a bound cache, remote downloadable tracks
     * not yet stored get download, cancel, stream and playback actions. Local, stored or
     * non-downloadable ones get play, pause, stop, rewind and delete based on the playlist's
     * state. Share is added for any valid row when shareEnabled, even without the cache.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo)
        {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int
            position = this.listOffset + info.position;

        // With no playlist or an index outside it, only the superclass's items appear.
        if (this.playlist != null && this.playlist.isValidIndex(position))
            {
            AudioItem
                item = this.playlist.getItem(position);

            if (item != null)
                menu.setHeaderTitle(item.getTitle());
                else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (this.audioCache != null)
                {
                if (item != null && item.isDownloadable() && !item.isLocal()
                        && !this.audioCache.isStored(item.getUri()))
                    {
                    if (showDownloadActions)
                        {
                        String
                            url = item.getUri();
                        CacheStatus
                            status;
                        // A STREAMING status gives canDownload true, and the check below then
                        // offers only "Download". QUEUED, DOWNLOADING, DOWNLOADED or PLAYING offer
                        // neither download action.
                        boolean
                            canDownload = this.audioCache != null
                                    && (status = this.audioCache.getStatus(url)) != CacheStatus.QUEUED
                                    && status != CacheStatus.DOWNLOADING
                                    && status != CacheStatus.DOWNLOADED
                                    && status != CacheStatus.PLAYING;

                        if (canDownload)
                            {
                            if (this.audioCache.getStatus(item.getUri()) != CacheStatus.STREAMING)
                                menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);

                            menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                            }
                        }

                    String
                        url = item.getUri();
                    // Cancel appears only while a download is running.
                    if (this.audioCache != null && this.audioCache.getStatus(url) == CacheStatus.DOWNLOADING)
                        menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);

                    CacheStatus
                        status;
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean
                        canStream = this.audioCache != null
                                && (status = this.audioCache.getStatus(url)) != CacheStatus.STREAMING
                                && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED
                                && status != CacheStatus.PLAYING;
                    if (canStream)
                        menu.add(14, info.position, 0, R.string.audio_context_menu_stream);

                    // Selected means the service plays this list and this row is its current
                    // track.
                    boolean
                        selected = this.audioService != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(position);
                    if (selected && this.audioService.isPlaying())
                        menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                    // For the selected row, stop and rewind follow the live player, and rewind
                    // needs a position above 0. For other rows, rewind appears when the cache
                    // holds a saved position above 0.
                    if (selected && (this.audioService.isPlaying() || this.audioService.isPaused()))
                        {
                        menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0)
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                        else
                        if (this.audioCache.getInt(item.getUri()) > 0)
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                    else
                    {
                    boolean
                        selected = this.audioService != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(position);
                    // This branch reads the state recorded on the playlist, which
                    // syncServicePlaylist copies from the service, rather than asking the service.
                    PlaybackState
                        playerState = this.playlist.getPlaybackState();
                    // Play is offered unless this row is selected and already playing.
                    if (!selected || playerState != PlaybackState.Playing)
                        menu.add(15, info.position, 0, R.string.audio_context_menu_play);
                    if (selected)
                        {
                        if (playerState == PlaybackState.Playing
                                || playerState == PlaybackState.Preparing)
                            menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                        if (playerState != PlaybackState.Stopped)
                            menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0)
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                        else
                        if (this.audioCache.getInt(item.getUri()) > 0)
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);

                    if (item != null && this.audioCache.isStored(item.getUri()))
                        menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
                    }
                }

            if (shareEnabled)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }


    /**
     * Creates each dialog once per id until removeDialog drops it. The track info dialog is an
     * empty shell that onPrepareDialog fills; its OK and cancel clear showingTrackInfo so it is
     * not shown again after recreation. The pending dialog is an indeterminate progress dialog
     * whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
        {
        Dialog
            dialog;

        switch (id)
            {
            case DIALOG_ABOUT:
                dialog = AboutDialogHelper.createAboutDialog(this);
                break;

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton)
                                    {
                                    showingTrackInfo = false;
                                    }
                                })

                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                @Override
                                public void onCancel(
                                        DialogInterface dialog)
                                    {
                                    showingTrackInfo = false;
                                    }
                                })
                        .create();

                break;

            case DIALOG_TRACK_INFO_PENDING:
                {
                ProgressDialog
                    progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new TrackInfoPendingCancelListener(this));
                break;
                }

            default:
                dialog = super.onCreateDialog(id);
                break;
            }
        return dialog;
        }


    /**
     * Inflates the options menu and sets up or removes the share item. The refresh item stays only
     * when needRefreshAction is set. A spinner requested before the menu existed is shown now that
     * refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(
            Menu menu)
        {
        MenuInflater
            inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled)
            {
            MenuItem
                shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
                {
                ShareActionProvider
                    shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareActionProvider != null)
                    {
                    shareActionProvider.setHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(buildShareIntent());
                    }
                }
            }
        else
            menu.removeItem(R.id.share);

        ActionBarHelper.addMenuItems(inflater,
                menu);

        if (this.needRefreshAction)
            {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress)
                showRefreshProgress();
            }
        else
            {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
            }
        return super.onCreateOptionsMenu(menu);
        }


    @Override
    protected void onDestroy()
        {
        // Cancels a running info fetch, drops the service reference and clears the background
        // image's drawables.
        LifecycleHelper.onDestroy(this);

        super.onDestroy();

        if (trackInfoTask != null)
            {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            }
        pendingItem = null;

        this.audioService = null;

        if (backgroundImage != null)
            {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
            }
        }


    /**
     * Opens the episode screen for the tapped row. The playlist is published through
     * Podcast23699_PlaylistManager.setCurrentPlaylist and only the index goes in the intent.
     * CLEAR_TOP brings an episode screen already in the task forward instead of stacking another.
     * Negative positions open nothing.
     */
    @Override
    protected void onListItemClick(ListView listView,
            View view,
            int position,
            long id)
        {
        int
            realPosition;
        realPosition = position;
        realPosition += listOffset;

        if (realPosition >= 0)
            {
            Intent
                intent = new Intent(this,
                    Podcast23699_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX",
                realPosition);
            Podcast23699_PlaylistManager.setCurrentPlaylist(playlist);
            LifecycleHelper.launch(this,
                    new IntentRunnable(this,
                            intent));
            }
        super.onListItemClick(listView,
                view,
                position,
                id);
        }


    /**
     * Handles the options menu. Refresh saves scroll and playback state before expanding. The
     * repeat items need a playlist. "Go to current track" opens the episode screen only when the
     * service plays this list with a current index. Anything unhandled goes to ActionBarHelper and
     * then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        boolean
            handled;
        switch (item.getItemId())
            {
            case R.id.stop:
                if (this.audioService != null)
                    {
                    Intent
                        intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                    }
                handled = true;
                break;
            case R.id.preferences:
                Intent
                    prefsIntent = new Intent(this,
                        PodcastPreferences.class);
                startActivity(prefsIntent);
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                Analytics.trackEvent("Podcast", "Refresh", "Podcast23699");
                Analytics.logEvent("Podcast", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                {
                ShuffleMode
                    newMode = ShuffleMode.SHUFFLE;
                handled = false;
                break;
                }
            case R.id.shuffle_mode_off:
                {
                ShuffleMode
                    newMode = ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
                }
            case R.id.repeat_mode_off:
                handled = false;
                if (this.playlist != null)
                    {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (this.playlist != null)
                    {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (this.playlist != null)
                    {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    }
                break;

            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null)
                    {
                    boolean
                        isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int
                        currentIndex = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && currentIndex != -1)
                        {
                        Intent
                            i = new Intent(this,
                                Podcast23699_Episode.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("TRACK_INDEX",
                            currentIndex);
                        Podcast23699_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(i);
                        }
                        else
                        Toast.makeText(this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                else
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
            }
        if (handled
                || ActionBarHelper.handleMenuItem(this, item)
                || super.onOptionsItemSelected(item))
            return true;
            else
            return false;
        }


    @Override
    protected void onPause()
        {
        LifecycleHelper.onPause(this);

        super.onPause();

        // Saving here keeps scroll and current track for bindPlaylistAdapter on the next start.
        savePlaybackState();

        this.retainingInstance = false;
        }


    /**
     * For the track info dialog, fills the view each time it is shown. Artist, album, year, stream
     * status and description each hide their heading, rule and text when empty, and a missing
     * title shows the "no title" string. For the pending dialog, starts the fetch for pendingItem.
     * For the about dialog, refreshes the analytics notice.
     */
    @Override
    protected void onPrepareDialog(int id,
            Dialog dialog)
        {
        super.onPrepareDialog(id,
                dialog);

        if (id == DIALOG_TRACK_INFO)
            {
            // Without the flag or an inflated view nothing is filled.
            if (showingTrackInfo && trackInfoView != null)
                {
                TextView
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                        else
                        titleText.setText(getString(R.string.track_has_no_title));
                    }

                View
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                        {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                    }

                View
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                        {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                    }

                View
                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                        {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                    }

                View
                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                        {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                    }

                View
                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                        {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting runs the scroll after the new text has been laid out, restoring
                        // the position saved before recreation.
                        if (scrollView != null)
                            scrollView.post(new ScrollRestoreRunnable(this, scrollView));
                        }
                    }
                    else
                    {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            else
            if (id == DIALOG_TRACK_INFO_PENDING)
                {
                AudioItem
                    selectedItem = this.pendingItem;
                if (selectedItem != null)
                    {
                    // A live stream is fetched by MetadataFetcher from its URL, unless that URL is
                    // the remembered failing one, which goes straight to empty metadata. An asset
                    // is read by MetadataTask from an AssetFileDescriptor, and any other item by
                    // StreamLoadTask from its URI.
                    if (selectedItem.getTrackType().isLiveStream())
                        {
                        if (isNewTrackHtml(selectedItem.getUri()))
                            {
                            this.pendingItem = selectedItem;
                            ShoutcastInfoCallback
                                listener = new ShoutcastInfoCallback(this, selectedItem);
                            MetadataFetcher
                                fetcher = new MetadataFetcher(listener);
                            this.trackInfoTask = fetcher;
                            fetcher.execute(new String[] { selectedItem.getUri() });
                            }
                            else
                            showTrackInfo(selectedItem, TrackMetadata2.empty());
                        }
                        else
                        {
                        this.pendingItem = selectedItem;
                        TrackInfoCallback
                            listener = new TrackInfoCallback(this, selectedItem);
                        if (selectedItem.isAsset())
                            {
                            MetadataTask
                                fetcher = new MetadataTask(listener);
                            this.trackInfoTask = fetcher;
                            try
                                {
                                String
                                    audioFileName = selectedItem.getUri();
                                // Folder "pod" and URI "a.mp3" open asset "pod/a.mp3"; a null or
                                // empty folder opens "a.mp3".
                                String
                                    folder = this.playlist != null ? this.playlist.getFolder() : null;
                                String
                                    filePath = folder != null && !"".equals(folder)
                                            ? folder + "/" + audioFileName
                                            : audioFileName;
                                fetcher.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                                }
                            catch (IOException e)
                                {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // TrackInfoErrorRunnable shows the dialog with title and
                                // description only.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingItem = null;
                                if (uiHandler != null)
                                    uiHandler.post(new TrackInfoErrorRunnable(this, selectedItem));
                                }
                            }
                            else
                            {
                            StreamLoadTask
                                fetcher = new StreamLoadTask(listener);
                            this.trackInfoTask = fetcher;
                            fetcher.execute(new String[] { selectedItem.getUri() });
                            }
                        }
                    }
                    else
                    {
                    // With no pending item, the progress dialog is closed and a toast explains.
                    if (uiHandler != null)
                        uiHandler.post(new MissingTrackRunnable(this));
                    Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                    }
                }
                else
                if (id == DIALOG_ABOUT)
                    {
                    AboutDialogHelper.refreshAnalyticsNotice(dialog);
                    }
        }


    /**
     * "Go to current track" is visible only when the service plays this list and the list has a
     * current index, the same test its handler uses. AudioServiceConnection and
     * PlaylistManagerReceiver call invalidateOptionsMenu so this runs again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
        {
        MenuItem
            item = menu.findItem(R.id.goto_current_track);
        if (item != null)
            {
            boolean
                playlistReady = false;
            if (this.playlist != null && this.audioService != null)
                {
                boolean
                    isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int
                    currentIndex = playlist.getCurrentIndex();
                playlistReady = isCurrentPlaylist && currentIndex != -1;
                item.setVisible(playlistReady);
                }
                else
                item.setVisible(false);
            }

        return super.onPrepareOptionsMenu(menu);
        }


    @Override
    protected void onRestart()
        {
        super.onRestart();

        // Only expandable lists re-sync. A status of EXPANDED runs the expansion again, SAVED
        // reloads with a 24-hour maximum age, and any other status leaves the list as it is.
        if (this.playlistExpandable)
            {
            LifecycleHelper.onRestart();

            PlaylistStatus
                playlistStatus = Podcast23699_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
                else
                if (playlistStatus == PlaylistStatus.SAVED)
                    loadPlaylist(86400000L);
            }
        }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
        super.onRestoreInstanceState(savedInstanceState);

        // Applied in onResume, after the adapter may have been set.
        this.savedListState = savedInstanceState.getParcelable("listState");
        }


    @Override
    protected void onResume()
        {
        super.onResume();

        if (this.savedListState != null)
            {
            getListView().onRestoreInstanceState(this.savedListState);
            this.savedListState = null;
            }

        LifecycleHelper.onResume(this);
        }


    @Override
    public Object onRetainNonConfigurationInstance()
        {
        // Only sets the flag; the superclass's object is returned unchanged.
        this.retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
        }


    /**
     * Writes the keys that onCreate reads back. The track info scroll offset is read from the live
     * view only while that dialog shows; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(
            Bundle outState)
        {
        super.onSaveInstanceState(outState);

        this.savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState",
                this.savedListState);

        if (this.pendingItem != null)
            outState.putParcelable("GettingTrackInfo",
                    this.pendingItem);
        outState.putString("LastBad7Html",
                this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo",
                this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
            {
            View
                scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
                {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
                }
            }
        outState.putString("TrackInfoTitle",
                this.trackInfoTitle);
        outState.putString("TrackInfoAlbum",
                this.trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                this.trackInfoArtist);
        outState.putString("TrackInfoYear",
                this.trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction",
                this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
        }


    /**
     * Reads the play mode, binds the audio and cache services, and registers the four receivers.
     * Each step is guarded by its flag or null field, so a second onStart without an onStop
     * neither binds nor registers twice.
     */
    @Override
    protected void onStart()
        {
        super.onStart();

        LifecycleHelper.onStart(this);

        ActionBarHelper.refreshTheme(getSupportActionBar(),
                this.themeId);

        this.playbackSource = PodcastPreferences.getPlayMode(this);

        bindAudioService();

        if (!this.audioCacheBound && !this.audioCacheBinding)
            {
            // The cache is bound with its START action; AudioCacheConnection then switches it to
            // this podcast's cache file.
            this.audioCacheBinding = true;
            Intent
                audioCacheIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.START",
                    null,
                    this,
                    AudioCacheService.class);

            bindService(audioCacheIntent,
                this.audioCacheConnection,
                BIND_AUTO_CREATE);
            }

        if (this.audioCacheReceiver == null)
            {
            IntentFilter
                filter = new IntentFilter(
                    "com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR");

            // The category does not shut out broadcasts sent without one, since a match only
            // requires each of the intent's categories to be in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new Podcast23699$AudioCacheServiceReceiver(this);
            if (this.audioCacheReceiver != null)
                registerReceiver(this.audioCacheReceiver,
                    filter);
            }

        if (this.audioServiceReceiver == null)
            {
            IntentFilter
                filter = new IntentFilter(
                    "com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev628627.app632119.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Podcast23699$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null)
                registerReceiver(this.audioServiceReceiver,
                    filter);
            }

        if (this.ringtoneReceiver == null)
            {
            IntentFilter
                filter = new IntentFilter("com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app632119.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Podcast23699$SetRingtoneReceiver(this);
            if (this.ringtoneReceiver != null)
                registerReceiver(this.ringtoneReceiver,
                    filter);
            }

        if (this.playlistManagerReceiver == null)
            {
            IntentFilter
                filter = new IntentFilter(
                    "com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Podcast23699$PlaylistManagerReceiver(this);
            if (this.playlistManagerReceiver != null)
                registerReceiver(this.playlistManagerReceiver,
                    filter);
            }

        Analytics.startSession(this,
            "Podcast");
        }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache refresh, unbinds both services, unregisters all four receivers and drops
     * view references; onStart creates the receivers again.
     */
    @Override
    protected void onStop()
        {
        super.onStop();

        if (playlistExpandable)
            {
            if (!Podcast23699_PlaylistManager.isSavingOrExpanding(this))
                {
                savePlaylist();
                }
            }

        if (this.metadataTask != null)
            {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
            }

        // A bind still pending is released too, because bindService was already called for it.
        if (this.serviceBound || this.serviceBindPending)
            {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
            }

        PlaylistAdapter
            listAdapter = (PlaylistAdapter) getListAdapter();

        // The adapter loses the cache before the cache service is unbound, so rows stop reading
        // from it first.
        if (listAdapter != null)
            listAdapter.setAudioCache(null);

        if (this.audioCacheBound || this.audioCacheBinding)
            {
            unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
            this.audioCacheBinding = false;
            }

        if (this.audioCacheReceiver != null)
            {
            unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
            }

        if (this.audioServiceReceiver != null)
            {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
            }

        if (this.ringtoneReceiver != null)
            {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
            }

        if (this.playlistManagerReceiver != null)
            {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
            }

        this.trackTitleView = null;

        this.progressSeekBar = null;

        hideRefreshProgress();

        LifecycleHelper.onStop(this);

        Analytics.endSession(this);
        }


    @Override
    protected void onUserLeaveHint()
        {
        }


    /**
     * Once the menu item is known, the spinner replaces its icon and the pending flag clears.
     * Before the menu exists, the flag is set so onCreateOptionsMenu shows the spinner.
     */
    private void showRefreshProgress()
        {
        if (this.refreshMenuItem != null)
            {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.refreshInProgress = false;
            }
            else
            this.refreshInProgress = true;
        }


    final void hideRefreshProgress()
        {
        if (this.refreshMenuItem != null)
            {
            this.refreshMenuItem.setActionView(null);
            }
        this.refreshInProgress = false;
        }


    /**
     * Builds an empty playlist with this podcast's name and settings and publishes it through
     * setCurrentPlaylist. It then sends EXPAND with the four resource array ids and the file name,
     * asking for a save afterwards. PlaylistManagerReceiver installs the result on
     * PLAYLIST_EXPANDED and hides the spinner, which ERROR_EXPANDING also hides. A null build
     * shows a toast and rebinds the current list.
     */
    final void expandPlaylist()
        {
        Intent
            expandIntent = new Intent("com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast23699_PlaylistManager.class);
        Playlist
            newPlaylist = new PlaylistBuilder(this)
                    .setName("Podcast23699/podcast_playlist_632119_628627_23699")
                    .setExpandMode(ExpandMode.MANUAL)
                    .setShuffleMode(getPlayOrder())
                    .setRepeatMode(RepeatMode.OFF)
                    .setEpisodeClassName("com.mivorio.dev628627.app632119.Podcast23699_Episode")
                    .build();
        if (newPlaylist != null)
            {
            Podcast23699_PlaylistManager.setCurrentPlaylist(newPlaylist);
            expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast23699_track_files);
            expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast23699_track_titles);
            expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast23699_track_descriptions);
            expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast23699_track_types);
            expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME",
                    "Podcast23699_playlist.json");
            expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(expandIntent);

            showRefreshProgress();
            }
            else
            {
            Toast.makeText(this,
                        R.string.unable_to_expand_playlist,
                        Toast.LENGTH_LONG).show();

            bindPlaylistAdapter(getListView());
            }
        }


    /**
     * this.playlist is published through setCurrentPlaylist before the SAVE intent goes out, the
     * same hand-off that expandPlaylist and onListItemClick use. The outcome arrives as
     * PLAYLIST_SAVED.
     */
    final void savePlaylist()
        {
        Intent
            intent = new Intent("com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast23699_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME",
                "Podcast23699_playlist.json");
        Podcast23699_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
        }


    /**
     * With an active service, the text is the service's now-playing text wrapped in listening_to,
     * unless it equals the "no track" string, followed by a space and the current item's URI.
     * Otherwise the playlist's current item goes through buildNowPlayingText. An empty result
     * falls back to listening_to with the app title.
     */
    private Intent buildShareIntent()
        {
        String
            nowPlayingText = "";
        if (this.audioService != null && this.audioService.isActive())
            {
            String
                playbackStateText = this.audioService.getNowPlayingText();
            if (playbackStateText != null && playbackStateText.length() > 0
                    && !playbackStateText.equals(getString(R.string.no_track)))
                nowPlayingText = getString(R.string.listening_to, playbackStateText);

            AudioItem
                item = this.audioService.getCurrentItem();
            if (item != null)
                {
                if (nowPlayingText.length() > 0)
                    nowPlayingText += " ";

                nowPlayingText += item.getUri();
                }
            }
            else
            if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
                }

        if (nowPlayingText.length() == 0)
            nowPlayingText = getString(R.string.listening_to,
                    ActionBarHelper.getTitle(this,
                            this.themeId));
        Intent
            intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_TEXT,
                nowPlayingText);

        return intent;
        }


    /**
     * Binds with the START action unless a connection exists or is pending; AudioServiceConnection
     * clears the pending flag. onStart and the cache receiver's autoplay path call it.
     */
    final void bindAudioService()
        {
        if (!this.serviceBound && !this.serviceBindPending)
            {
            this.serviceBindPending = true;

            Intent
                intent = new Intent("com.mivorio.dev628627.app632119.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE",
                2);
            bindService(intent,
                this.audioServiceConnection,
                BIND_AUTO_CREATE);
            }
        }

    /**
     * Keeps audioService in step with the binding and hands the service this list's playlist when
     * it has none or plays the same one.
     */
    static final class AudioServiceConnection implements ServiceConnection
        {
        final Podcast23699 activity;

        AudioServiceConnection(Podcast23699 activity)
            {
            this.activity = activity;
            }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
            {
            // The binder is cast to ServiceBinder, so any other binder type throws
            // ClassCastException here.
            activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
            activity.serviceBound = true;
            activity.serviceBindPending = false;
            if (activity.playlist != null)
                {
                Playlist serviceList = activity.audioService.getPlaylist();
                // A missing or empty service list is replaced by this one. For the same list the
                // activity takes the service's instance, so both share one object. A different
                // list stays with the service, and only the adapter is rebound.
                if (serviceList == null || serviceList.size() == 0)
                    {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.resetPlayer();
                    activity.audioService.setUserInitiated(true);
                    }
                    else if (activity.playlist.isSamePlaylist(serviceList))
                    {
                    activity.playlist = serviceList;
                    activity.audioService.resetPlayer();
                    activity.audioService.setUserInitiated(true);
                    }
                activity.bindPlaylistAdapter(activity.getListView());
                }
            // Refreshes the visibility of "go to current track" now that the service is known.
            activity.invalidateOptionsMenu();
            }

        @Override
        public void onServiceDisconnected(ComponentName name)
            {
            // Clearing serviceBound lets a later bindAudioService bind again.
            activity.serviceBound = false;
            }
        }

    /**
     * Keeps audioCache in step with the binding and loads this podcast's cache file.
     */
    static final class AudioCacheConnection implements ServiceConnection
        {
        final Podcast23699 activity;

        AudioCacheConnection(Podcast23699 activity)
            {
            this.activity = activity;
            }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
            {
            activity.audioCache = (AudioCacheService) ((ServiceBinder) binder).getService();
            activity.audioCacheBound = true;
            activity.audioCacheBinding = false;
            // Loads this podcast's cache file. AudioCacheServiceReceiver reacts to a LOADED
            // broadcast naming the same file by refreshing the rows' statuses.
            activity.audioCache.switchCache("Podcast23699_cache.dat");
            if (activity.audioService != null && activity.playlist != null
                    && activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()))
                activity.audioService.setUserInitiated(true);
            // Gives the adapter the cache it reads row statuses from.
            PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            if (adapter != null)
                adapter.setAudioCache(activity.audioCache);
            }

        @Override
        public void onServiceDisconnected(ComponentName name)
            {
            activity.audioCacheBound = false;
            activity.adapterListener = null;
            PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            if (adapter != null)
                adapter.setAudioCache(null);
            }
        }

    /**
     * Blinks the time view.
     */
    static final class PositionTimerListener implements Runnable
        {
        final Podcast23699 activity;

        PositionTimerListener(Podcast23699 activity)
            {
            this.activity = activity;
            }

        @Override
        public void run()
            {
            if (activity.timeCurrentView != null)
                {
                // When timeVisible is false the view is hidden and the flag turns true, so the
                // next tick shows it again.
                activity.timeCurrentView.setVisibility(activity.timeVisible ? View.VISIBLE : View.INVISIBLE);
                activity.timeVisible = !activity.timeVisible;
                }
            }
        }

    /**
     * Shows the playing position on the seek bar and time view, again every second while playing.
     */
    static final class PositionUpdateRunnable implements Runnable
        {
        final Podcast23699 activity;

        PositionUpdateRunnable(Podcast23699 activity)
            {
            this.activity = activity;
            }

        @Override
        public void run()
            {
            if (activity.audioService != null && activity.progressSeekBar != null)
                {
                // A position of -1 shows "0:00", and the bar never goes below 0. Reposting happens
                // only while playing, so the updates stop on their own after pause or stop.
                int position = activity.audioService.getPosition();
                activity.progressSeekBar.setProgress(Math.max(position, 0));
                activity.setTimeText(position != -1 ? TimeFormatter.formatMillis(position) : "0:00");
                if (activity.audioService.isPlaying())
                    activity.progressSeekBar.postDelayed(activity.updateRunnable, 1000);
                }
            }
        }

    /**
     * Runs once the podcast's cache file is loaded: brings the list's statuses in step with storage
     * and the player.
     */
    static final class CacheStateTask extends AsyncTask<Void, Void, Boolean>
        {
        final Podcast23699 activity;

        CacheStateTask(Podcast23699 activity)
            {
            this.activity = activity;
            }

        @Override
        protected Boolean doInBackground(Void... args)
            {
            // Runs off the main thread. It is false when the playlist or the cache is missing;
            // otherwise it is whatever refreshStatuses returns, with this task passed in.
            return activity.playlist != null && activity.audioCache != null
                    && activity.audioCache.refreshStatuses(activity.playlist, activity.audioService, this);
            }

        @Override
        protected void onPostExecute(Boolean changed)
            {
            // Runs on the main thread and redraws only when something changed. A cancelled task
            // never reaches here, because AsyncTask calls onCancelled instead.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (changed && adapter != null)
                adapter.notifyDataSetChanged();
            }
        }

    /**
     * Shows the track info dialog for a stream's status.
     */
    static final class ShowTrackInfoRunnable implements Runnable
        {
        final Podcast23699 activity;
        final AudioItem item;
        final TrackMetadata2 metadata;

        ShowTrackInfoRunnable(Podcast23699 activity, AudioItem item, TrackMetadata2 metadata)
            {
            this.activity = activity;
            this.item = item;
            this.metadata = metadata;
            }

        @Override
        public void run()
            {
            // The progress dialog, id 3 or DIALOG_TRACK_INFO_PENDING, is removed first.
            // showingTrackInfo must be true before showDialog(2), because onPrepareDialog fills
            // the view only then. The analytics label records whether this URL is the remembered
            // failing one.
            activity.removeDialog(3);
            activity.setTrackInfo(item, metadata);
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            Analytics.logEvent("Podcast", "Show Track Info",
                    activity.isNewTrackHtml(item.getUri()) ? "Valid 7.html" : "Invalid 7.html");
            }
        }

    /**
     * Receives a live stream's status for the track info dialog; a bad status page is remembered.
     */
    static final class ShoutcastInfoCallback implements LoadCallback
        {
        final Podcast23699 activity;
        final AudioItem item;

        ShoutcastInfoCallback(Podcast23699 activity, AudioItem item)
            {
            this.activity = activity;
            this.item = item;
            }

        @Override
        public void onLoaded(TrackMetadata2 metadata)
            {
            activity.showTrackInfo(item, metadata);
            }

        @Override
        public void onError(String url, int errorCode)
            {
            // Codes -1 and -3 remember the URL, so the next request for it skips the fetch. Every
            // error still shows the dialog, with empty metadata.
            if (errorCode == -1 || errorCode == -3)
                activity.lastBadHtml = url;
            activity.showTrackInfo(item, TrackMetadata2.empty());
            }
        }

    /**
     * Receives a file's tags for the track info dialog.
     */
    static final class TrackInfoCallback implements MetadataCallback
        {
        final Podcast23699 activity;
        final AudioItem item;

        TrackInfoCallback(Podcast23699 activity, AudioItem item)
            {
            this.activity = activity;
            this.item = item;
            }

        @Override
        public void onMetadataLoaded(TrackMetadata metadata)
            {
            // Does the same dialog swap as ShowTrackInfoRunnable, but fills artist, album and year
            // from the tags; null metadata leaves them empty so their sections are hidden.
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.pendingItem = null;
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoArtist = metadata != null ? metadata.getArtist() : "";
            activity.trackInfoAlbum = metadata != null ? metadata.getAlbum() : "";
            activity.trackInfoYear = metadata != null ? metadata.getYear() : "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.getDescription();
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
            }
        }

    /**
     * Shows the track info dialog without tags when an asset could not be opened.
     */
    static final class TrackInfoErrorRunnable implements Runnable
        {
        final Podcast23699 activity;
        final AudioItem item;

        TrackInfoErrorRunnable(Podcast23699 activity, AudioItem item)
            {
            this.activity = activity;
            this.item = item;
            }

        @Override
        public void run()
            {
            // Title and description come from the item, and the empty tag fields hide their
            // sections.
            activity.removeDialog(3);
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.getDescription();
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
            }
        }

    /**
     * Closes the progress dialog and says that no track info could be had.
     */
    static final class MissingTrackRunnable implements Runnable
        {
        final Podcast23699 activity;

        MissingTrackRunnable(Podcast23699 activity)
            {
            this.activity = activity;
            }

        @Override
        public void run()
            {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }

    /**
     * Cancelling the "getting track info" dialog stops its task.
     */
    static final class TrackInfoPendingCancelListener implements DialogInterface.OnCancelListener
        {
        final Podcast23699 activity;

        TrackInfoPendingCancelListener(Podcast23699 activity)
            {
            this.activity = activity;
            }

        @Override
        public void onCancel(DialogInterface dialog)
            {
            // Acts only while a fetch task exists. Removing the dialog makes the next request
            // create it afresh.
            if (activity.trackInfoTask != null)
                {
                activity.trackInfoTask.cancel(true);
                activity.trackInfoTask = null;
                activity.pendingItem = null;
                activity.removeDialog(3);
                }
            }
        }

    /**
     * Scrolls the track info back to where it was.
     */
    static final class ScrollRestoreRunnable implements Runnable
        {
        final Podcast23699 activity;
        final View view;

        ScrollRestoreRunnable(Podcast23699 activity, View view)
            {
            this.activity = activity;
            this.view = view;
            }

        @Override
        public void run()
            {
            // trackInfoScrollY is read when the runnable runs, not when it is posted.
            view.scrollTo(0, activity.trackInfoScrollY);
            }
        }
}
