/*
 * Shows one podcast's track list and lets the user play, download, share, rewind or set tracks as
 * sounds through a context menu and the action bar. onStart binds AudioService and
 * AudioCacheService through the two ServiceConnection classes below and registers four receivers;
 * onStop undoes it all, so the service fields may be null. The playlist is built from resource
 * arrays, or comes from Podcast23703_PlaylistManager through LOAD, EXPAND and SAVE intents
 * answered by broadcasts. Track info runs from a progress dialog through a fetch task and callback
 * to an info dialog.
 */
package com.mivorio.dev628627.app632119;

import android.os.IBinder;
import android.os.AsyncTask;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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

public class Podcast23703 extends SherlockListActivity implements View.OnClickListener {

   /**
    * Category used for the Analytics.trackEvent and logEvent calls.
    */
   private static final String TAG = "Podcast";
   /**
    * Preferences file where setRepeatMode stores the repeat mode, under PREF_REPEAT_MODE, as the
    * enum name.
    */
   private static final String PREFS_FILE_NAME = "com.mivorio.dev628627.app632119.SoundBoardActivity";
   private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

   private static final String PLAYLIST_FILENAME = "Podcast23703_playlist.json";

   /**
    * Keys that savePlaylistPosition writes to the activity's own preferences next to the scroll
    * position.
    */
   private static final String PLAYER_STATE = "playerState";
   private static final String CURRENT_TRACK = "currentTrack";

   /**
    * Scroll position keys, the first visible row and its top offset, which updateListView reads
    * back.
    */
   private static final String LIST_INDEX = "listIndex";
   private static final String LIST_TOP = "listTop";
   /**
    * Bundle keys for the status text and refresh state, saved in onSaveInstanceState and read in
    * onCreate.
    */
   private static final String STATUS_TEXT = "StatusText";
   private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
   private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

   /**
    * Managed dialog ids; the runnables below pass the literals 2 and 3, which equal the track info
    * and progress dialog ids.
    */
   private static final int OPTIONS_ABOUT = 0;
   private static final int DIALOG_TRACK_INFO_LAYOUT = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * Bundle keys for track info state; GETTING_TRACK_INFO holds the item whose fetch was still
    * under way.
    */
   private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String LAST_BAD7_HTML = "LastBad7Html";
   private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

   private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

   /**
    * Shared by every instance; gives the action bar its list icon in onCreate.
    */
   private static ActionBarIcons themer = new ActionBarIcons();
   /**
    * -1 until onCreate resolves the theme through ActionBarHelper; the share fallback title also
    * uses it.
    */
   int themeId = -1;

   /**
    * Shared with the receivers and service connections, which replace it when the manager or the
    * service delivers a list; null until a playlist is built or loaded.
    */
   Playlist playlist;

   /**
    * Read from PodcastPreferences again in each onStart.
    */
   private PlayMode playbackMode = PlayMode.STREAM;

   /**
    * Each receiver is created and registered in onStart only while its field is null, then
    * unregistered and nulled in onStop, so none is registered twice.
    */
   private Podcast23703$AudioServiceReceiver audioServiceReceiver;
   private Podcast23703$AudioCacheServiceReceiver cacheReceiver;
   private Podcast23703$SetRingtoneReceiver ringtoneReceiver;
   private Podcast23703$PlaylistManagerReceiver playlistReceiver;

   /**
    * One Toast kept for setRepeatMode, whose later messages reuse it with new text rather than
    * creating another.
    */
   private Toast toast = null;

   /**
    * audioServiceBinding is set as soon as bindService is called, so a second call can't start
    * before the connection reports. onStop clears both flags, but only after it unbinds a bound or
    * binding service.
    */
   boolean audioServiceBound = false;
   private boolean audioServiceBinding = false;

   /**
    * Same bound and binding pair as for the audio service: onStart sets binding,
    * AudioCacheServiceConnection settles it, and onStop clears both after unbinding.
    */
   boolean cacheServiceBound;
   private boolean cacheServiceBinding;

   /**
    * Read by the receivers and the poll runnable; onStop drops seekBar and trackTitleView, and the
    * title view is looked up again when needed.
    */
   SeekBar seekBar;
   TextView timeCurrentView;
   private TextView trackTitleView;

   /**
    * Static and true, so download entries depend only on the item's cache status.
    */
   private static boolean allowDownloads = true;

   /**
    * Each flag gates one of groups 1 to 3 in onContextItemSelected; while it is false, that choice
    * does nothing.
    */
   private boolean canSetRingtone = false;
   private boolean canSetNotification = false;
   private boolean canSetAlarm = false;

   /**
    * shareEnabled adds the share entry to each context menu; shareActionEnabled chooses a share
    * action provider in the action bar over removing the share item.
    */
   private boolean shareEnabled = true;
   private boolean shareActionEnabled = false;

   /**
    * Set by the cache receiver when this podcast's cache file is loaded; cancelled and cleared in
    * onStop.
    */
   CacheLoadTask cacheLoadTask;

   private ImageView backgroundImage;

   /**
    * List state from the saved instance, applied once in onResume and then cleared.
    */
   private Parcelable listState;

   /**
    * Created on the activity's thread, so the runnables posted to it run on that thread; fetch
    * results use it to reach the UI.
    */
   private final Handler uiHandler = new Handler();

   /**
    * Set by the service connections when they connect; the cache reference is also handed to the
    * list adapter.
    */
   AudioCacheService audioCacheService;
   AudioService audioService;

   /**
    * Display rotation recorded in onCreate.
    */
   private int rotation = -1;

   /**
    * URL of the last stream whose status fetch failed with error code -1 or -3; volatile, so a
    * write from another thread is seen by the UI thread. It is kept in the saved state.
    */
   volatile String lastPageHtml;
   private View trackInfoView;

   /**
    * trackInfoItem is set only while a fetch for the progress dialog is under way; the text fields
    * hold what the info dialog shows and go into the saved state.
    */
   AudioItem trackInfoItem;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The running fetch, cancelled when the progress dialog is cancelled or the activity is
    * destroyed.
    */
   Cancellable trackInfoTask;
   AudioCache metadataSource;

   /**
    * True from the moment the info dialog is opened until OK or cancel closes it; onPrepareDialog
    * fills the dialog only while it is set.
    */
   boolean showingTrackInfo;
   /**
    * Set when the instance is retained for a configuration change; onPause resets it.
    */
   private boolean retainingInstance;
   /**
    * Added to every list position before it is used as a playlist index.
    */
   private int positionOffset;
   /**
    * The refresh action item; null before the options menu is built or when the menu lacks it.
    */
   private MenuItem refreshItem;
   /**
    * Last text given to showTrackTitle, saved and shown again after a restart.
    */
   private String statusText;
   /**
    * Set when the spinner was asked for before refreshItem existed; onCreateOptionsMenu starts it
    * then.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps the refresh item.
    */
   private boolean needRefreshAction;
   /**
    * Whether the resource tracks allow expanding; this decides between loading through the manager
    * and building from resources.
    */
   private boolean playlistExpandable;

   /**
    * Asks SetRingtoneService to set the track at position as ringtone, notification or alarm,
    * checking in order: external storage mounted, playlist present, valid index, not a live
    * stream, and for ringtones a phone radio. Each failed check shows a toast and stops. The
    * service answers by broadcast to SetRingtoneReceiver.
    */
   private void setAsSound(int position, int type) {
      String ringtoneTypeName;

      // Make sure the media is mounted and available
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(position)) {
               selectedItem = playlist.getItem(position);
            }
            if (selectedItem != null) {
               // A live stream has no file to set; ringtoneTypeName throws
               // IllegalArgumentException for any type other than the three RingtoneManager ones.
               if (selectedItem.getTrackType().isLiveStream()) {
                  ringtoneTypeName = ringtoneTypeName(type);
                  String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               } else {
                  boolean shouldSet = true;
                  // Ringtones need a phone: a device whose phone type is PHONE_TYPE_NONE gets a
                  // toast instead. If no TelephonyManager is returned, the check passes.
                  TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                  if (type == RingtoneManager.TYPE_RINGTONE) {
                     if (telephonyManager != null) {
                        shouldSet = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                     }
                     if (!shouldSet) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                     }
                  }
                  if (shouldSet) {
                     // The item, its playlist folder and the type go to the service as extras.
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.dev628627.app632119.SetRingtoneService.AUDIO_ITEM", selectedItem);
                     intent.putExtra("com.mivorio.dev628627.app632119.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                     intent.putExtra("com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(intent);
                  }
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else { // Can't write to external storage
         ringtoneTypeName = ringtoneTypeName(type);
         String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to the display strings used in the
    * toasts.
    */
   private String ringtoneTypeName(int type) {
      String ringtoneTypeName;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            ringtoneTypeName = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneTypeName = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            ringtoneTypeName = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return ringtoneTypeName;
   }

   /**
    * Asks the playlist manager to load the saved playlist file, accepting a copy no older than
    * maxAgeMillis. The answer comes as PLAYLIST_LOADED, which installs the list, or as
    * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist. onRestart passes 86400000,
    * one day in milliseconds.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent loadIntent = new Intent("com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.action.LOAD", null,
            this, Podcast23703_PlaylistManager.class);
      loadIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      loadIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }

   /** Updates the ListView with a newly-created playlist. */
   void updateListView(ListView listView) {
      // A null list view leaves everything unchanged, including a pending sync.
      if (listView != null) {
         // The first call creates the adapter with the current playlist and cache; later calls
         // reuse it and swap in the new playlist.
         if (getListAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                  Podcast23703.this,
                  playlist,
                  audioCacheService,
                  R.layout.podcast_list_row_podcast23703);
            setListAdapter(adapter);
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
               // An unbound cache leaves the adapter's cache as it was;
               // AudioCacheServiceConnection supplies it on connect.
               if (audioCacheService != null) {
                  adapter.setAudioCache(audioCacheService);
               }
            }
         }

         // Restore position
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            int pos = preferences.getInt(LIST_INDEX, 0);
            int top = preferences.getInt(LIST_TOP, 0);
            getListView().setSelectionFromTop(pos, top);
         }

         // Sync the list with the current track
         if (syncPending && playlist != null && audioService != null) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                  || (audioService.isPaused() && !isSamePlaylist)) {
               playTrack(0);
            }
            syncPending = false;
         }
      }
   }

   /**
    * Called by StreamMetadataCallback with the stream's status or TrackMetadata2.empty(). Clearing
    * the in-flight markers stops the saved state reporting a fetch. ShowTrackInfoRunnable is then
    * posted to uiHandler, which closes the progress dialog and opens the info dialog on the UI
    * thread.
    */
   void loadTrackInfo(AudioItem item, TrackMetadata2 tm) {
      trackInfoTask = null;
      trackInfoItem = null;
      if (uiHandler != null) {
         uiHandler.post(new ShowTrackInfoRunnable(this, item, tm));
      }
   }

   /** Fills the track info fields from the item and its stream metadata. */
   void setTrackInfo(AudioItem item, TrackMetadata2 metadata) {
      // TrackMetadata2.empty() is compared by identity. Only that shared instance counts as "no
      // metadata".
      if (metadata != null && metadata != TrackMetadata2.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         // A non-empty song title is added after a blank line: item title Morning with song Intro
         // gives Morning, two line separators, then Intro.
         if (metadata.getSongTitle().length() > 0) {
            trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
         } else {
            trackInfoTitle = item.getTitle();
         }
         // Statistics text: online when the status is nonzero, otherwise offline, then current and
         // unique listeners, peak listeners, max listeners and bitrate, one per line.
         trackInfoShoutcast = new StringBuilder()
               .append(metadata.getStatus() != 0
                     ? getString(R.string.metadata_status_online)
                     : getString(R.string.metadata_status_offline))
               .append(lineSeparator)
               .append(getString(R.string.metadata_current_listeners,
                     Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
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
      } else {
         // Without metadata the statistics text is empty, which hides that section in
         // onPrepareDialog.
         trackInfoTitle = item.getTitle();
         trackInfoShoutcast = "";
      }
      // Artist, album and year are emptied on every call, so those dialog sections stay hidden for
      // streams.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.getDescription();
   }

   /**
    * Asks the manager to write the current playlist to PLAYLIST_FILENAME. The intent carries only
    * the file name, so the playlist is first handed over as the manager's current playlist. Called
    * after a load and from onStop.
    */
   final void savePlaylist() {
      Intent saveIntent = new Intent("com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.action.SAVE", null,
            this, Podcast23703_PlaylistManager.class);
      saveIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      Podcast23703_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * Applies a repeat mode to the service and the playlist where they exist. It stores the mode in
    * the preferences file as the enum name and shows message in the shared toast when it is
    * non-empty. The options menu passes null, so its changes show no toast.
    */
   private void setRepeatMode(RepeatMode newRepeatMode, String message) {

      if (audioService != null) {
         audioService.setRepeatMode(newRepeatMode);
      }

      if (playlist != null) {
         playlist.setRepeatMode(newRepeatMode);
      }

      // Save it
      SharedPreferences preferences = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(PREF_REPEAT_MODE, newRepeatMode.name());
            // commit writes synchronously before returning.
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         if (message != null && message.length() > 0) {
            if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
               toast.setText(message);
               toast.show();
            }
         }
      }

   }

   /** Whether the cache service has a downloaded file for the given URI. */
   boolean isDownloaded(String uri) {
      // True only when the cache is bound, the URI is non-empty and a file exists at the path the
      // cache maps it to; an empty URI never reaches getPath.
      return audioCacheService != null
            && uri != null
            && uri.length() > 0
            && new File(audioCacheService.getPath(uri)).exists();
   }

   /**
    * False for a null URL or the URL last stored by a failed status fetch. onPrepareDialog uses it
    * to skip fetching that page again, and ShowTrackInfoRunnable to label its analytics event.
    */
   boolean isNotLastBadUrl(String url) {
      return url != null && !url.equals(lastPageHtml);
   }

   /**
    * Plays a list position on the audio service: moves the playlist's current index, hands the
    * list to the service and resets the player, then sends the play action with TRACK_INDEX and a
    * SEEK_TO when the cache holds one. Without a bound service only the playlist index moves. The
    * list adapter must already be set.
    */
   void playTrack(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }

      // The item is read from the adapter at that position; a null item skips the service calls.
      AudioItem indexedItem = (AudioItem) getListAdapter().getItem(position);
      if (indexedItem != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resetPlayer();
            audioService.setUserInitiated(true);
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
               // The cache keeps a position per URI, and a rewind stores 0 there; only a value of
               // zero or more is sent as SEEK_TO.
               int seekTo = audioCacheService.getInt(indexedItem.getUri());
               if (seekTo >= 0) {
                  svc.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", seekTo);
               }
            }
            startService(svc);
            // The title view will be looked up again on the next showTrackTitle.
            trackTitleView = null;
            // Reached only when audioService is still set after onStop or a disconnect cleared the
            // binding; raising the binding flag first stops startAudioService from binding a
            // second time.
            if (!audioServiceBound) {
               audioServiceBinding = true;
               bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
            }
         }
      }
   }

   /** Hands the given playlist to the audio service, keeping the service's current track selected. */
   void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist currentPlaylist = audioService.getPlaylist();
         // A service with no playlist simply receives the new one below.
         if (currentPlaylist != null) {
            Playlist.validate();
            // When the service holds the activity's current playlist object, index matching is
            // skipped and only the playback state is copied.
            if (!currentPlaylist.isIdentical(playlist)) {
               if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                  // A service playing an unrelated playlist keeps it untouched.
                  return;
               }
               int trackIndex = currentPlaylist.getCurrentIndex();
               // The stored index is kept only if the new list holds the item the service is
               // playing there. Otherwise the item is searched by identity, then by URI.
               if (!newPlaylist.isValidIndex(trackIndex)
                     || !AudioItem.isSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                  // For example, the service plays index 3 and a refresh adds an episode at the
                  // top; index 3 of the new list holds another item, and indexOf finds the playing
                  // item at 4.
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     trackIndex = newPlaylist.indexOf(currentItem);
                     if (trackIndex == -1) {
                        // Might be the same track with updated data
                        trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
                     }
                  } else {
                     trackIndex = -1;
                  }
               }
               // With no match, -1, the new list keeps its own current index.
               if (newPlaylist.isValidIndex(trackIndex)) {
                  newPlaylist.setCurrentIndex(trackIndex);
               }
            }
            // The new list takes the service's state, so the rows show the track as playing or
            // paused.
            newPlaylist.setPlaybackState(audioService.getState());
         }
         audioService.setPlaylist(newPlaylist);
         audioService.resetPlayer();
      }
   }

   /**
    * Shows text in the track title view and keeps it in statusText for the saved state; the view
    * is looked up on first use and cached, and a missing view just skips the display.
    */
   void showTrackTitle(String text) {
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   /**
    * Rebuilds the playlist from the track resource arrays through the manager. An empty playlist
    * with this podcast's name, manual expand mode, the playback order, repeat OFF and the episode
    * class becomes the manager's current playlist. The intent names the four resource arrays and
    * asks for a save after expanding; the spinner runs until PLAYLIST_EXPANDED or an
    * ERROR_EXPANDING status arrives.
    */
   final void expandPlaylist() {
      Intent expandIntent = new Intent("com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast23703_PlaylistManager.class);
      Playlist newPlaylist = new PlaylistBuilder(this)
            .setName("Podcast23703/podcast_playlist_632119_628627_23703")
            .setExpandMode(ExpandMode.MANUAL)
            .setShuffleMode(getPlaybackOrder())
            .setRepeatMode(RepeatMode.OFF)
            .setEpisodeClassName("com.mivorio.dev628627.app632119.Podcast23703_Episode")
            .build();
      if (newPlaylist != null) {
         Podcast23703_PlaylistManager.setCurrentPlaylist(newPlaylist);
         expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILES_RES_ID",
               R.array.Podcast23703_track_files);
         expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.TITLES_RES_ID",
               R.array.Podcast23703_track_titles);
         expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
               R.array.Podcast23703_track_descriptions);
         expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.TRACK_TYPES_RES_ID",
               R.array.Podcast23703_track_types);
         expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
         expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         startService(expandIntent);
         showRefreshProgress();
      } else {
         // When the builder returns no playlist, a toast shows and the existing list is redrawn.
         Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
         updateListView(getListView());
      }
   }

   final ShuffleMode getPlaybackOrder() {
      ShuffleMode result = ShuffleMode.SEQUENTIAL;
      if (result == null) {
         if (playlist != null) {
            result = playlist.getShuffleMode();
         } else if (audioService != null) {
            result = audioService.getShuffleMode();
         } else {
            result = ShuffleMode.SEQUENTIAL;
         }
      }
      return result;
   }

   /**
    * Builds a text/plain ACTION_SEND intent about what is playing. With an active service it uses
    * listening_to with the now-playing text, unless that is empty or the no-track string, then a
    * space and the item's URI. Otherwise buildTrackDescription describes the playlist's current
    * item; if nothing results, the action bar title is used.
    */
   private Intent createShareIntent() {
      Intent result;
      String song = "";
      if (audioService != null
            && audioService.isActive()) {
         String title = audioService.getNowPlayingText();
         if (title != null && title.length() > 0
               && !title.equals(getString(R.string.no_track))) {
            song = getString(R.string.listening_to, title);
         }
         AudioItem item = audioService.getCurrentItem();
         if (item != null) {
            if (song.length() > 0) {
               song = song + " ";
            }
            String url = item.getUri();
            song = song + url;
         }
      } else if (playlist != null
            && playlist.getCurrentIndex() != -1) {
         AudioItem item = playlist.getCurrentItem();
         song = buildTrackDescription(item);
      }
      if (song.length() == 0) {
         song = getString(R.string.listening_to, ActionBarHelper.getTitle(Podcast23703.this, themeId));
      }
      result = new Intent(Intent.ACTION_SEND);
      result.setType("text/plain");
      result.putExtra(Intent.EXTRA_TEXT, song);
      return result;
   }

   /**
    * True only when the service is bound and holds a playlist the same as this one. The audio
    * receiver drops broadcasts otherwise, and prev and next use it to choose between the service
    * and the local cursor.
    */
   final boolean isPlayingThisPlaylist() {
      return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Stores the first visible row and its top offset, which is 0 when no row is laid out, plus the
    * playlist's playback state name and current index, in the activity's own preferences. Called
    * from onPause and before a refresh, so updateListView can restore the scroll.
    */
   private void savePlaylistPosition() {
      final int index = getListView().getFirstVisiblePosition();
      final View v = getListView().getChildAt(0);
      final int lastListTop = (v == null) ? 0 : v.getTop();

      // Save it
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putInt(LIST_INDEX, index);
            editor.putInt(LIST_TOP, lastListTop);

            if (playlist != null) {
               editor.putString(PLAYER_STATE, playlist.getPlaybackState().name());
               editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
            }

            editor.commit();
         }
      }
   }

   /**
    * Builds share text inside the listening_to string: the title, then in parentheses whichever of
    * artist, album and date are non-empty, comma separated, then a space and the URI. Title Ep 1
    * with artist Host and no album or date gives Ep 1 (Host) and the URI. Without a title only the
    * URI is used.
    */
   private String buildTrackDescription(
         AudioItem item
   ) {
      String result = "";

      if (item != null) {
         String title = item.getTitle();
         if (title != null
               && title.length() > 0) {
            result = title;

            String artist = item.getArtist();
            String collection = item.getAlbum();
            String year = item.getDate();

            boolean hasArtist = artist != null
                  && artist.length() > 0;
            boolean hasCollection = collection != null
                  && collection.length() > 0;
            boolean hasYear = year != null
                  && year.length() > 0;

            if (hasArtist
                  || hasCollection
                  || hasYear) {
               result += " (";
               if (hasArtist) {
                  result += artist;
                  if (hasCollection) {
                     result += ", " + collection;
                  }
                  if (hasYear) {
                     // Dates are parsed by DateParser and shown as an abbreviated date through
                     // DateUtils.
                     result += ", " + DateUtils.formatDateTime(Podcast23703.this,
                           DateParser.parse(year).getTime(),
                           DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else if (hasCollection) {
                  result += collection;
                  if (hasYear) {
                     result += ", " + DateUtils.formatDateTime(Podcast23703.this,
                           DateParser.parse(year).getTime(),
                           DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else if (hasYear) {
                  result += DateUtils.formatDateTime(Podcast23703.this,
                        DateParser.parse(year).getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
               }
               result += ")";
            }

            if (result.length() > 0) {
               result += " ";
            }
            result += item.getUri();
         } else {
            String description = item.getUri();
            if (description != null && description.length() > 0) {
               result = item.getUri();
            }
         }
      }

      result = Podcast23703.this.getString(R.string.listening_to, result);

      return result;
   }

   /**
    * Removes the spinner and drops any deferred request, so a later onCreateOptionsMenu won't
    * start it again.
    */
   final void hideRefreshProgress() {
      if (refreshItem != null) {
         refreshItem.setActionView(null);
      }
      startProgressWhenReady = false;
   }

   /**
    * Before the options menu exists refreshItem is null, so the request is only remembered in
    * startProgressWhenReady, which is also saved across restarts.
    */
   private void showRefreshProgress() {
      if (refreshItem != null) {
         refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }

   /**
    * Binds AudioService with a START intent unless a binding is held or already in progress;
    * AudioServiceConnection then sets audioService and clears the binding flag. Called from
    * onStart and by the cache receiver after it queues playback.
    */
   final void startAudioService() {
      if (!audioServiceBound && !audioServiceBinding) {
         audioServiceBinding = true;
         Intent startIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.START", null,
               this, AudioService.class);
         startIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
         bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      LifecycleHelper.onBackPressed(this);
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      if (view != null) {
         int viewId = view.getId();
         // Play hands the list to the service and plays the playlist's current index, or 0 when
         // there is no playlist.
         if (viewId == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.resetPlayer();
               Intent intent = new Intent(audioService.getPlayAction(), null,
                     this, audioService.getClass());
               intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX",
                     playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
               startService(intent);
               Analytics.trackEvent(TAG, "Play", "Podcast23703");
            }
         } else if (viewId == R.id.pause) {
            // Pause and stop go to the service whatever playlist it holds.
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null,
                     this, audioService.getClass()));
            }
         } else if (viewId == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null,
                     this, audioService.getClass()));
            }
         } else if (viewId == R.id.prev) {
            // When the service is not on this playlist, prev and next only move the playlist's
            // cursor and redraw, without playing anything.
            if (isPlayingThisPlaylist()) {
               startService(new Intent(audioService.getPreviousAction(), null,
                     this, audioService.getClass()));
            } else {
               if (playlist != null) {
                  playlist.previous();
                  BaseAdapter adapter = (BaseAdapter) getListAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
               startService(new Intent(audioService.getNextAction(), null,
                     this, audioService.getClass()));
            } else {
               if (playlist != null) {
                  playlist.next(AdvanceReason.MANUAL);
                  BaseAdapter adapter = (BaseAdapter) getListAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (viewId == R.id.indicator_shuffle_box) {
            boolean isSequential = getPlaybackOrder() == ShuffleMode.SEQUENTIAL;
            ShuffleMode shuffleMode;
            String message;
            if (isSequential) {
               shuffleMode = ShuffleMode.SHUFFLE;
               message = getString(R.string.audio_shuffle_is_on);
            } else {
               shuffleMode = ShuffleMode.SEQUENTIAL;
               message = getString(R.string.audio_shuffle_is_off);
            }
         } else if (viewId == R.id.indicator_repeat_box) {
            RepeatMode repeatMode = RepeatMode.OFF;
            String message = null;
            switch (repeatMode) {
               case OFF:
                  repeatMode = RepeatMode.ONE_TRACK;
                  message = getString(R.string.repeating_current_song);
                  break;
               case ONE_TRACK:
                  repeatMode = RepeatMode.ALL_TRACKS;
                  message = getString(R.string.repeating_all_songs);
                  break;
               case ALL_TRACKS:
                  repeatMode = RepeatMode.OFF;
                  message = getString(R.string.repeat_is_off);
                  break;
               default:
                  return;
            }
            setRepeatMode(repeatMode, message);
         }
      }
   }

   /**
    * Runs a context menu choice. onCreateContextMenu stores the list position as the item id and
    * the action as the group id; the position plus positionOffset is the playlist index. An id of
    * -1 or an unknown group goes to the superclass.
    */
   @Override
   public boolean onContextItemSelected(android.view.MenuItem item) {
      boolean handled = false;
      int selectedPos = item.getItemId();
      if (selectedPos != -1) {
         handled = true;
         selectedPos += positionOffset;
         switch (item.getGroupId()) {
            // Groups 1 to 3 set a sound only while the matching flag is on.
            case 1:
               if (canSetRingtone) {
                  setAsSound(selectedPos, RingtoneManager.TYPE_RINGTONE);
               }
               break;
            case 2:
               if (canSetNotification) {
                  setAsSound(selectedPos, RingtoneManager.TYPE_NOTIFICATION);
               }
               break;
            case 3:
               if (canSetAlarm) {
                  setAsSound(selectedPos, RingtoneManager.TYPE_ALARM);
               }
               break;
            // Share sends the item's description, or the action bar title when the description is
            // empty.
            case 4:
               if (shareEnabled) {
                  Intent intent = null;
                  if (playlist != null) {
                     AudioItem selectedItem = playlist.getItem(selectedPos);
                     if (selectedItem != null) {
                        String description = buildTrackDescription(selectedItem);
                        if (description.length() == 0) {
                           description = getString(R.string.listening_to,
                                 ActionBarHelper.getTitle(Podcast23703.this, themeId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, description);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;
            // Remembers the item and opens the progress dialog; onPrepareDialog starts the fetch
            // for trackInfoItem.
            case 6:
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(selectedPos);
                  if (selectedItem != null) {
                     selectedItem.getTrackType().isLiveStream();
                     trackInfoItem = selectedItem;
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;
            // Download and play: a bound cache downloads directly, otherwise a DOWNLOAD intent
            // with AUTOPLAY true starts the cache service. The cache receiver starts playback when
            // the finished download reports AUTOPLAY. Group 12 differs only in false for both the
            // last downloadAudio argument and the AUTOPLAY extra.
            case 11:
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(selectedPos);
                  if (selectedItem != null
                        && selectedItem.isDownloadable()
                        && !selectedItem.getTrackType().isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.downloadAudio(selectedItem.getUri(), false, true);
                     } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", selectedItem.getUri());
                        downloadIntent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", true);
                        startService(downloadIntent);
                     }
                     Analytics.trackEvent(TAG, "Play", "Podcast23703");
                  }
               }
               break;
            case 12:
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(selectedPos);
                  if (selectedItem != null
                        && selectedItem.isDownloadable()
                        && !selectedItem.getTrackType().isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.downloadAudio(selectedItem.getUri(), false, false);
                     } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", selectedItem.getUri());
                        downloadIntent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                     }
                  }
               }
               break;
            // Cancelling needs a bound cache; there is no intent fallback.
            case 13:
               if (playlist != null
                     && audioCacheService != null) {
                  AudioItem selectedItem = playlist.getItem(selectedPos);
                  if (selectedItem != null) {
                     audioCacheService.cancelDownload(selectedItem.getUri());
                  }
               }
               break;
            // Stream and play both start the track through playTrack.
            case 14:
               playTrack(selectedPos);
               Analytics.trackEvent(TAG, "Play", "Podcast23703");
               break;
            case 15:
               playTrack(selectedPos);
               Analytics.trackEvent(TAG, "Play", "Podcast23703");
               break;
            // Pause and stop act only on the track the service is playing from this playlist;
            // other rows do nothing.
            case 16:
               boolean isCurrentTrack = false;
               if (audioService != null
                     && playlist != null
                     && playlist.isSamePlaylist(audioService.getPlaylist())
                     && playlist.isCurrentIndex(selectedPos)) {
                  isCurrentTrack = true;
               }
               if (isCurrentTrack) {
                  audioService.resetPlayer();
                  audioService.setUserInitiated(true);
                  Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                  startService(serviceIntent);
               }
               break;
            case 17:
               isCurrentTrack = false;
               if (audioService != null
                     && playlist != null
                     && playlist.isSamePlaylist(audioService.getPlaylist())
                     && playlist.isCurrentIndex(selectedPos)) {
                  isCurrentTrack = true;
               }
               if (isCurrentTrack) {
                  audioService.resetPlayer();
                  audioService.setUserInitiated(true);
                  Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                  startService(serviceIntent);
               }
               break;
            // Rewind: the current track is sought to 0 on the service. For any track, a bound
            // cache stores 0 as its position, and the list redraws when something changed.
            case 18:
               if (audioService != null
                     && playlist != null) {
                  boolean changed = false;
                  isCurrentTrack = false;
                  if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedPos)) {
                     isCurrentTrack = true;
                  }
                  if (isCurrentTrack) {
                     audioService.resetPlayer();
                     audioService.setUserInitiated(true);
                     audioService.seekTo(0);
                     if (audioCacheService != null) {
                        audioCacheService.putInt(playlist.getTrackUri(selectedPos), 0);
                     }
                     changed = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.putInt(playlist.getTrackUri(selectedPos), 0);
                     changed = true;
                  }
                  if (changed) {
                     BaseAdapter adapter = (BaseAdapter) getListAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            // Delete goes to the bound cache, or else through a DELETE intent; the DELETED
            // broadcast then shows a toast for a track of this list.
            case 19:
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(selectedPos);
                  if (selectedItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteItem(selectedItem.getUri());
                     } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE",
                              null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", selectedItem.getUri());
                        startService(deleteIntent);
                     }
                  }
               }
               break;
            default:
               handled = super.onContextItemSelected(item);
               break;
         }
      } else {
         handled = super.onContextItemSelected(item);
      }
      return handled;
   }

   /**
    * Sets up layout, theme, background and context menu, restores track info and refresh state
    * from a saved bundle, then gets a playlist. It is built from resources when they can't expand,
    * loaded through the manager when they can, or left to a manager job already running. Services
    * and receivers are bound later in onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.audio_list);
      Analytics.init(this);

      // An id already set on this instance is kept.
      if (themeId == -1) {
         themeId = ActionBarHelper.getThemeId(this);
      }

      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         ActionBarHelper.setupActionBar(actionBar, false, themer.getIcon(this, "list"));
         ActionBarHelper.applyTheme(this, actionBar, themeId);
      }

      ListView list = getListView();
      // Long presses on rows open the menu built by onCreateContextMenu.
      registerForContextMenu(list);

      backgroundImage = (ImageView) findViewById(R.id.background_image);
      if (backgroundImage != null) {
         ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast23703_background_image);
      }
      View frosting = findViewById(R.id.background_frosting);
      if (frosting != null) {
         frosting.setBackgroundColor(0x7F333333);
      }

      boolean getTrackInfo = false;
      // A saved item means a track info fetch was still under way; the dialog texts, status text
      // and refresh flags come back too.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
         lastPageHtml = savedInstanceState.getString(LAST_BAD7_HTML);
         String message = "got mLastBad7Html: " + lastPageHtml;
         trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

         getTrackInfo = trackInfoItem != null;

         trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

         statusText = savedInstanceState.getString(STATUS_TEXT);
         if (statusText != null) {
            showTrackTitle(statusText);
         }

         startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(IS_PLAYLIST_EXPANDABLE);
      }
      // No sync is pending when the activity is created.
      syncPending = false;

      // When the manager is idle, this activity starts its own work; otherwise the running job's
      // broadcast delivers the playlist.
      if (!Podcast23703_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(Podcast23703.this,
               R.array.Podcast23703_track_types,
               R.array.Podcast23703_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // A shown or interrupted track info dialog asks for a max age of 0 instead of one day.
            long maxAge = showingTrackInfo || getTrackInfo ? 0L : 86400000L;
            loadPlaylist(maxAge);
         } else {
            // Non-expandable tracks: the playlist is built synchronously and shown at once,
            // without the manager.
            PlaylistBuilder builder = new PlaylistBuilder(this);
            playlist = builder
                  .setName("Podcast23703/podcast_playlist_632119_628627_23703")
                  .addTracks(this, R.array.Podcast23703_track_files, R.array.Podcast23703_track_titles,
                        R.array.Podcast23703_track_descriptions, R.array.Podcast23703_track_types)
                  .setExpandMode(ExpandMode.MANUAL)
                  .setShuffleMode(getPlaybackOrder())
                  .setRepeatMode(RepeatMode.OFF)
                  .setEpisodeClassName("com.mivorio.dev628627.app632119.Podcast23703_Episode")
                  .build();
            updateListView(list);
         }
      } else {
         // After a restart the saved flags are kept; a fresh start works them out from the
         // resources.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(Podcast23703.this,
                  R.array.Podcast23703_track_types,
                  R.array.Podcast23703_track_files);
            needRefreshAction = playlistExpandable;
         }
         // An expansion still running gets its spinner back.
         if (Podcast23703_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
         }
      }
      // Hardware volume keys adjust the music stream while this screen shows.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      LinearLayout contentArea = (LinearLayout) findViewById(R.id.contentLayout);
      LifecycleHelper.onCreate(this, contentArea);

      AppInitializer.init(this);

      WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      if (display != null) {
         // Rotation is read once, when the activity is created.
         rotation = display.getRotation();
      }
   }

   /**
    * Builds the menu for a long-pressed row. Each entry's item id is the raw list position and its
    * group id the action for onContextItemSelected. Download and stream entries appear for
    * downloadable, non-local tracks not yet stored, play, pause, stop, rewind and delete for the
    * rest; all of these need a bound cache. Share is added whenever enabled; an invalid index
    * gives an empty menu.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View listView, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, listView, menuInfo);
      AdapterView.AdapterContextMenuInfo musicItem = (AdapterView.AdapterContextMenuInfo) menuInfo;
      int listItem = musicItem.position;
      listItem += positionOffset;
      if (playlist != null
            && playlist.isValidIndex(listItem)) {
         AudioItem item = playlist.getItem(listItem);
         if (item != null) {
            menu.setHeaderTitle(item.getTitle());
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (audioCacheService != null) {
            // Downloadable, not local and not stored yet: network actions are offered.
            if (item != null
                  && item.isDownloadable() && !item.isLocal()
                  && !audioCacheService.isStored(item.getUri())) {
               if (allowDownloads) {
                  boolean show = false;
                  String fromUri = item.getUri();
                  if (audioCacheService != null) {
                     // Download is offered unless the track is queued, downloading, downloaded or
                     // playing; download and play is also withheld while streaming.
                     CacheStatus status = audioCacheService.getStatus(fromUri);
                     show = status != CacheStatus.QUEUED
                           && status != CacheStatus.DOWNLOADING
                           && status != CacheStatus.DOWNLOADED
                           && status != CacheStatus.PLAYING;
                  }

                  if (show) {
                     if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
                        menu.add(11, musicItem.position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                     }
                     menu.add(12, musicItem.position, Menu.NONE, R.string.audio_context_menu_download);
                  }
               }
               boolean isDownloading = false;
               String fromUri = item.getUri();
               if (audioCacheService != null) {
                  CacheStatus status = audioCacheService.getStatus(fromUri);
                  isDownloading = status == CacheStatus.DOWNLOADING;
               }

               if (isDownloading) {
                  menu.add(13, musicItem.position, Menu.NONE, R.string.audio_context_menu_cancel_download);
               }
               boolean show = false;
               String fromUri2 = item.getUri();
               if (audioCacheService != null) {
                  CacheStatus status = audioCacheService.getStatus(fromUri2);
                  // Streaming is offered unless the track is already streaming, downloading,
                  // downloaded or playing.
                  show = status != CacheStatus.STREAMING
                        && status != CacheStatus.DOWNLOADING
                        && status != CacheStatus.DOWNLOADED
                        && status != CacheStatus.PLAYING;
               }

               if (show) {
                  menu.add(14, musicItem.position, Menu.NONE, R.string.audio_context_menu_stream);
               }
               boolean isCurrentTrack = false;
               if (audioService != null
                     && playlist != null
                     && playlist.isSamePlaylist(audioService.getPlaylist())) {
                  isCurrentTrack = playlist.isCurrentIndex(listItem);
               }
               // Here the service's own state decides pause and stop; rewind needs a position past
               // 0, from the service for the current track or from the cache's stored position
               // otherwise.
               if (isCurrentTrack && audioService.isPlaying()) {
                  menu.add(16, musicItem.position, Menu.NONE, R.string.audio_context_menu_pause);
               }
               if (isCurrentTrack
                     && (audioService.isPlaying() || audioService.isPaused())) {
                  menu.add(17, musicItem.position, Menu.NONE, R.string.audio_context_menu_stop);
                  if (audioService != null
                        && audioService.getPosition() > 0) {
                     menu.add(18, musicItem.position, Menu.NONE, R.string.audio_context_menu_rewind);
                  }
               } else {
                  if (audioCacheService.getInt(item.getUri()) > 0) {
                     menu.add(18, musicItem.position, Menu.NONE, R.string.audio_context_menu_rewind);
                  }
               }
            } else {
               boolean isCurrentTrack = false;
               if (audioService != null
                     && playlist != null
                     && playlist.isSamePlaylist(audioService.getPlaylist())) {
                  isCurrentTrack = playlist.isCurrentIndex(listItem);
               }
               // For stored or local tracks the playlist's playback state decides: play unless
               // this is the current track and playing, pause while playing or preparing, stop
               // unless stopped.
               PlaybackState playbackState = PlaybackState.Stopped;
               if (playlist != null) {
                  playbackState = playlist.getPlaybackState();
               }
               if (!isCurrentTrack
                     || playbackState != PlaybackState.Playing) {
                  menu.add(15, musicItem.position, Menu.NONE, R.string.audio_context_menu_play);
               }
               if (isCurrentTrack) {
                  if (playbackState == PlaybackState.Playing
                        || playbackState == PlaybackState.Preparing) {
                     menu.add(16, musicItem.position, Menu.NONE, R.string.audio_context_menu_pause);
                  }
                  if (playbackState != PlaybackState.Stopped) {
                     menu.add(17, musicItem.position, Menu.NONE, R.string.audio_context_menu_stop);
                  }
                  if (audioService != null
                        && audioService.getPosition() > 0) {
                     menu.add(18, musicItem.position, Menu.NONE, R.string.audio_context_menu_rewind);
                  }
               } else {
                  if (audioCacheService.getInt(item.getUri()) > 0) {
                     menu.add(18, musicItem.position, Menu.NONE, R.string.audio_context_menu_rewind);
                  }
               }
               // Delete is offered only for tracks the cache holds.
               if (item != null
                     && audioCacheService.isStored(item.getUri())) {
                  menu.add(19, musicItem.position, Menu.NONE, R.string.audio_context_menu_delete);
               }
            }
         }

         if (shareEnabled) {
            int group = 4;
            menu.add(group, musicItem.position, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Creates the managed dialogs: the about dialog, the track info dialog whose inflated view is
    * kept in trackInfoView for onPrepareDialog, and an indeterminate progress dialog whose cancel
    * stops the fetch.
    */
   @Override
   protected Dialog onCreateDialog(int dialogId) {
      Dialog dialog;
      switch (dialogId) {
         case OPTIONS_ABOUT:
            dialog = AboutDialogHelper.createAboutDialog(this);
            break;
         case DIALOG_TRACK_INFO_LAYOUT:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new TrackInfoDismissListener(this))
                  .setOnCancelListener(new TrackInfoCancelListener(this))
                  .create();
            break;
         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new GettingTrackInfoCancelListener(this));
            break;
         default:
            dialog = super.onCreateDialog(dialogId);
            break;
      }
      return dialog;
   }

   /**
    * Inflates the menu, then either gives the share action provider a share intent or removes the
    * share item, and keeps or removes the refresh item depending on needRefreshAction.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      boolean result;
      MenuInflater inflater = getSupportMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);

      if (shareActionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
            if (shareActionProvider != null) {
               shareActionProvider.setHistoryFileName("share_history.xml");
               Intent shareIntent = createShareIntent();
               shareActionProvider.setShareIntent(shareIntent);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      ActionBarHelper.addMenuItems(inflater, menu);

      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         // A spinner asked for before the menu existed starts now.
         if (startProgressWhenReady) {
            showRefreshProgress();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      result = super.onCreateOptionsMenu(menu);

      return result;
   }

   /**
    * Stops a running track info fetch and drops the references to the service, the item and the
    * background drawables.
    */
   @Override
   protected void onDestroy() {
      LifecycleHelper.onDestroy(this);
      super.onDestroy();

      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      audioService = null;

      if (backgroundImage != null) {
         backgroundImage.setImageDrawable(null);
         backgroundImage.setBackgroundDrawable(null);
         backgroundImage = null;
      }
   }

   /**
    * Opens the episode screen for the tapped row: the playlist goes through the manager's static
    * current playlist and the index as TRACK_INDEX. With CLEAR_TOP, activities above an episode
    * screen already in the task are closed.
    */
   @Override
   protected void onListItemClick(ListView list, View view, int position, long id) {
      int trackIndex = position + positionOffset;
      if (trackIndex >= 0) {
         Intent intent = new Intent(this, Podcast23703_Episode.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.putExtra("TRACK_INDEX", trackIndex);
         Podcast23703_PlaylistManager.setCurrentPlaylist(playlist);
         Runnable launchAction = new IntentRunnable(this, intent);
         LifecycleHelper.launch(this, launchAction);
      }
      super.onListItemClick(list, view, position, id);
   }

   /**
    * Handles the action bar items; anything not handled here goes to ActionBarHelper and then to
    * the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.stop:
            if (audioService != null) {
               Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                     this, audioService.getClass());
               startService(serviceIntent);
            }
            handled = true;
            break;
         case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            handled = true;
            break;
         case R.id.refresh:
            // The scroll position is saved first, so the rebuilt list opens where the user was.
            savePlaylistPosition();
            expandPlaylist();
            Analytics.trackEvent(TAG, "Refresh", "Podcast23703");
            Analytics.logEvent("Podcast", "Refresh", null);
            handled = true;
            break;
         case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;
         case R.id.shuffle_mode_on: {
            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            break;
         }
         case R.id.shuffle_mode_off: {
            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            break;
         }
         // Repeat items need a playlist and change the mode without a toast.
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         // Opens the episode screen for the current index only when the service plays this
         // playlist, otherwise shows a toast; onPrepareOptionsMenu hides the item under the same
         // condition.
         case R.id.goto_current_track:
            boolean gotTrack = false;
            if (playlist != null) {
               if (audioService != null) {
                  boolean isPlayingThisPlaylist = playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
                  int currentTrack = playlist.getCurrentIndex();
                  if (isPlayingThisPlaylist && currentTrack != -1) {
                     gotTrack = true;
                     Intent episodeIntent = new Intent(this, Podcast23703_Episode.class);
                     episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     episodeIntent.putExtra("TRACK_INDEX", currentTrack);
                     Podcast23703_PlaylistManager.setCurrentPlaylist(playlist);
                     startActivity(episodeIntent);
                  }
               }
            }
            if (!gotTrack) {
               Toast.makeText(this,
                     R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
      }
      return handled
            || ActionBarHelper.handleMenuItem(this, item)
            || super.onOptionsItemSelected(item);
   }

   /**
    * Saves the scroll position and playback index each time the activity leaves the foreground.
    */
   @Override
   protected void onPause() {
      LifecycleHelper.onPause(this);
      super.onPause();
      savePlaylistPosition();
      retainingInstance = false;
   }

   /**
    * For the info dialog, each optional section (artist, album, year, stream statistics,
    * description) shows its heading and divider only when its text is non-empty. For the progress
    * dialog this starts the fetch. Live streams use MetadataFetcher unless the URI is the last
    * bad one. Assets use MetadataTask and anything else uses StreamLoadTask.
    */
   @Override
   protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
      super.onPrepareDialog(dialogId, dialog);
      if (dialogId == DIALOG_TRACK_INFO_LAYOUT) {
         // The dialog is filled only while it is meant to be shown and its view exists.
         if (showingTrackInfo
               && trackInfoView != null) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
               if (trackInfoTitle != null
                     && trackInfoTitle.length() > 0) {
                  title.setText(trackInfoTitle);
               } else {
                  title.setText(getString(R.string.track_has_no_title));
               }
            }

            View header = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null
                  && trackInfoArtist.length() > 0) {
               if (header != null) {
                  header.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null) {
                  text.setText(trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (header != null) {
                  header.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null
                  && trackInfoAlbum.length() > 0) {
               if (header != null) {
                  header.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null) {
                  text.setText(trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (header != null) {
                  header.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null
                  && trackInfoYear.length() > 0) {
               if (header != null) {
                  header.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null) {
                  text.setText(trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (header != null) {
                  header.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null
                  && trackInfoShoutcast.length() > 0) {
               if (header != null) {
                  header.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null) {
                  text.setText(trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (header != null) {
                  header.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null
                  && trackInfoDescription.length() > 0) {
               if (header != null) {
                  header.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null) {
                  text.setText(trackInfoDescription);
                  text.setVisibility(View.VISIBLE);

                  // The scroll is restored by a posted runnable, so it runs after the dialog lays
                  // out its content, to the trackInfoScrollY saved with the instance.
                  ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
                  }
               }
            } else {
               if (header != null) {
                  header.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }
         }
      } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
         AudioItem audioItem = trackInfoItem;
         if (audioItem != null) {
            if (audioItem.getTrackType().isLiveStream()) {
               if (isNotLastBadUrl(audioItem.getUri())) {
                  // Stream status goes through MetadataFetcher and StreamMetadataCallback, which
                  // ends in loadTrackInfo.
                  trackInfoItem = audioItem;
                  StreamMetadataCallback callback = new StreamMetadataCallback(this, audioItem);
                  MetadataFetcher streamTask = new MetadataFetcher(callback);
                  trackInfoTask = streamTask;
                  streamTask.execute(audioItem.getUri());
               } else {
                  // A URL that failed before goes straight to the dialog with empty metadata.
                  loadTrackInfo(audioItem, TrackMetadata2.empty());
               }
            } else {
               trackInfoItem = audioItem;
               TrackMetadataCallback callback = new TrackMetadataCallback(this, audioItem);
               if (audioItem.isAsset()) {
                  MetadataTask assetTask = new MetadataTask(callback);
                  trackInfoTask = assetTask;
                  try {
                     String fileName = audioItem.getUri();
                     String folder = playlist != null ? playlist.getFolder() : null;
                     // Asset path is folder, a slash and the file name, or the bare name when the
                     // folder is null or empty; folder audio and file ep1.mp3 give audio/ep1.mp3.
                     String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                     assetTask.execute(getAssets().openFd(path));
                  } catch (IOException e) {
                     e.printStackTrace();
                     trackInfoTask = null;
                     trackInfoItem = null;
                     if (uiHandler != null) {
                        uiHandler.post(new TrackInfoErrorRunnable(this, audioItem));
                     }
                  }
               } else {
                  StreamLoadTask urlTask = new StreamLoadTask(callback);
                  trackInfoTask = urlTask;
                  urlTask.execute(audioItem.getUri());
               }
            }
         } else {
            // No item to fetch: the progress dialog is closed and a toast is shown.
            if (uiHandler != null) {
               uiHandler.post(new TrackInfoMissingRunnable(this));
            }
            Analytics.logEvent(TAG, "Show Track Info", "Error (AudioItem null)");
         }
      } else if (dialogId == OPTIONS_ABOUT) {
         AboutDialogHelper.refreshAnalyticsNotice(dialog);
      }
   }

   /**
    * Shows the go-to-current-track item only when the service plays this playlist and the playlist
    * has a current index.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      boolean result;
      MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
      if (gotoCurrentTrack != null) {
         boolean gotTrack = false;
         if (playlist != null) {
            if (audioService != null) {
               boolean isPlayingThisPlaylist = playlist != null
                     && playlist.isSamePlaylist(audioService.getPlaylist());
               int currentTrack = playlist.getCurrentIndex();
               if (isPlayingThisPlaylist && currentTrack != -1) {
                  gotTrack = true;
               }
            }
         }
         gotoCurrentTrack.setVisible(gotTrack);
      }
      result = super.onPrepareOptionsMenu(menu);
      return result;
   }

   /**
    * For expandable playlists, acts on the manager's status from while the activity was stopped:
    * EXPANDED runs expandPlaylist again, and SAVED reloads the file with a one-day max age.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         LifecycleHelper.onRestart();
         PlaylistStatus status = Podcast23703_PlaylistManager.getPlaylistStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);

      // Kept until onResume applies it to the list view.
      listState = savedInstanceState.getParcelable("listState");
   }

   @Override
   protected void onResume() {
      super.onResume();

      if (listState != null) {
         getListView().onRestoreInstanceState(listState);
         listState = null;
      }

      LifecycleHelper.onResume(this);
   }

   @Override
   public Object onRetainNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainNonConfigurationInstance();
   }

   /**
    * Saves the list state, the track info state and the refresh and status flags; onCreate reads
    * all but the list state back. Track info state is the item in flight, the bad URL, the dialog
    * texts and the scroll offset.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      listState = getListView().onSaveInstanceState();
      outState.putParcelable("listState", listState);

      if (trackInfoItem != null) {
         outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
      }
      outState.putString(LAST_BAD7_HTML, lastPageHtml);
      outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
      if (showingTrackInfo
            && trackInfoView != null) {
         // The scroll offset is taken from the live view and saved only while the dialog shows;
         // otherwise onCreate reads 0.
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
         }
      }
      outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

      outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
      outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
      outState.putBoolean(IS_PLAYLIST_EXPANDABLE, playlistExpandable);

      outState.putString(STATUS_TEXT, statusText);
   }

   /**
    * Binds both services and registers the four receivers for as long as the activity is started.
    * Each step is skipped when already done, so a repeated onStart adds nothing, and each filter
    * carries CATEGORY_DEFAULT.
    */
   @Override
   protected void onStart() {
      super.onStart();
      LifecycleHelper.onStart(this);
      ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);
      playbackMode = PodcastPreferences.getPlayMode(this);
      startAudioService();
      // The binding flag is set before bindService so a second onStart won't bind again before
      // AudioCacheServiceConnection reports.
      if (!cacheServiceBound && !cacheServiceBinding) {
         cacheServiceBinding = true;
         Intent cacheIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.START", null,
               this, AudioCacheService.class);
         bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
      }
      if (cacheReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED");
         filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED");
         filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new Podcast23703$AudioCacheServiceReceiver(this);
         if (cacheReceiver != null) {
            registerReceiver(cacheReceiver, filter);
         }
      }

      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev628627.app632119.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new Podcast23703$AudioServiceReceiver(this);
         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev628627.app632119.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new Podcast23703$SetRingtoneReceiver(this);
         if (ringtoneReceiver != null) {
            registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new Podcast23703$PlaylistManagerReceiver(this);
         if (playlistReceiver != null) {
            registerReceiver(playlistReceiver, filter);
         }
      }
      Analytics.startSession(this, "Podcast");
   }

   /**
    * Undoes onStart: an expandable playlist is saved unless the manager is saving or expanding.
    * The cache task is cancelled, both services are unbound when bound or binding, and every
    * receiver is unregistered. Cached views are dropped and the spinner is hidden.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (playlistExpandable
            && !Podcast23703_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      if (cacheLoadTask != null) {
         cacheLoadTask.cancel(true);
         cacheLoadTask = null;
      }
      if (audioServiceBound || audioServiceBinding) {
         unbindService(audioConnection);
         audioServiceBound = false;
         audioServiceBinding = false;
      }

      // The adapter loses the cache before the cache is unbound.
      PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
      if (adapter != null) {
         adapter.setAudioCache(null);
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

      if (audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null) {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      trackTitleView = null;
      seekBar = null;

      hideRefreshProgress();

      LifecycleHelper.onStop(this);
      Analytics.endSession(this);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Each connection is created with the activity and reused for every bind and unbind, since
    * unbindService needs the same object that bindService got.
    */
   private ServiceConnection audioConnection = new AudioServiceConnection(this);

   private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);

   private RepeatingTimer timeBlinker = new RepeatingTimer(new PlaybackTimerListener(this));

   boolean flag = false;

   /**
    * Posted on the seek bar, it posts itself again every second while playing.
    */
   Runnable pollTask = new PlaybackPollRunnable(this);

   /**
    * Set false in onCreate and checked in updateListView, which clears it after the sync.
    */
   boolean syncPending;

   /**
   * Keeps audioService in step with the binding and hands the service this list's playlist when
   * it has none or plays the same one.
   */
   static final class AudioServiceConnection implements ServiceConnection {
      final Podcast23703 activity;

      AudioServiceConnection(Podcast23703 activity) {
         this.activity = activity;
      }

      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder is cast to ServiceBinder to reach the service instance, and the binding is
         // marked settled.
         activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
         activity.audioServiceBound = true;
         activity.audioServiceBinding = false;
         if (activity.playlist != null) {
            Playlist serviceList = activity.audioService.getPlaylist();
            // A service with no playlist or an empty one receives this activity's playlist.
            if (serviceList == null || serviceList.size() == 0) {
               activity.audioService.setPlaylist(activity.playlist);
               activity.audioService.resetPlayer();
               activity.audioService.setUserInitiated(true);
            } else if (activity.playlist.isSamePlaylist(serviceList)) {
               activity.playlist = serviceList;
               activity.audioService.resetPlayer();
               activity.audioService.setUserInitiated(true);
            }
            activity.updateListView(activity.getListView());
         }
         // The menu is rebuilt so the go-to-current-track item follows the service.
         activity.invalidateOptionsMenu();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the bound flag drops; audioService keeps its last value.
         activity.audioServiceBound = false;
      }
   }

   /**
   * Keeps the cache service in step with the binding and loads this podcast's cache file.
   */
   static final class AudioCacheServiceConnection implements ServiceConnection {
      final Podcast23703 activity;

      AudioCacheServiceConnection(Podcast23703 activity) {
         this.activity = activity;
      }

      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
         activity.cacheServiceBound = true;
         activity.cacheServiceBinding = false;
         // Switches the cache to this podcast's file; the cache receiver's LOADED broadcast for
         // that name then runs CacheLoadTask.
         activity.audioCacheService.switchCache("Podcast23703_cache.dat");
         if (activity.audioService != null && activity.playlist != null
               && activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())) {
            activity.audioService.setUserInitiated(true);
         }
         PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
         if (adapter != null) {
            // The adapter gets the bound cache for its rows.
            adapter.setAudioCache(activity.audioCacheService);
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         activity.cacheServiceBound = false;
         // metadataSource is dropped along with the adapter's cache link.
         activity.metadataSource = null;
         PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
         if (adapter != null) {
            adapter.setAudioCache(null);
         }
      }
   }

   /**
   * Blinks the time view.
   */
   static final class PlaybackTimerListener implements Runnable {
      final Podcast23703 activity;
      /**
       * Starts false, so the first run hides the time view and the next one shows it.
       */
      private boolean visible;

      PlaybackTimerListener(Podcast23703 activity) {
         this.activity = activity;
      }

      @Override
      public void run() {
         if (activity.timeCurrentView != null) {
            activity.timeCurrentView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            visible = !visible;
         }
      }
   }

   /**
   * Shows the playing position on the seek bar and time view, again every second while playing.
   */
   static final class PlaybackPollRunnable implements Runnable {
      final Podcast23703 activity;

      PlaybackPollRunnable(Podcast23703 activity) {
         this.activity = activity;
      }

      @Override
      public void run() {
         if (activity.audioService != null && activity.seekBar != null) {
            int position = activity.audioService.getPosition();
            // A negative position shows as 0 on the bar, and -1 shows 0:00 as text.
            activity.seekBar.setProgress(Math.max(position, 0));
            if (activity.timeCurrentView != null) {
               activity.timeCurrentView.setText(position != -1 ? TimeFormatter.formatMillis(position) : "0:00");
            }
            // Repeats every 1000 ms only while playing; a pause, a stop or a missing view ends the
            // loop until the task is posted again.
            if (activity.audioService.isPlaying()) {
               activity.seekBar.postDelayed(activity.pollTask, 1000);
            }
         }
      }
   }

   /**
   * Runs once the podcast's cache file is loaded: brings the list's statuses in step with storage
   * and the player.
   */
   static final class CacheLoadTask extends AsyncTask<Object, Object, Boolean> {
      final Podcast23703 activity;

      CacheLoadTask(Podcast23703 activity) {
         this.activity = activity;
      }

      @Override
      protected Boolean doInBackground(Object... args) {
         // Runs on a worker thread; false when there is no playlist or cache, otherwise the result
         // of refreshStatuses, which is passed the task itself.
         return activity.playlist != null && activity.audioCacheService != null
               && activity.audioCacheService.refreshStatuses(activity.playlist, activity.audioService, this);
      }

      @Override
      protected void onPostExecute(Boolean changed) {
         BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
         // Back on the UI thread, rows are redrawn only when the result is true.
         if (changed && adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
   * Shows the track info dialog for a stream's status.
   */
   static final class ShowTrackInfoRunnable implements Runnable {
      final Podcast23703 activity;
      final AudioItem item;
      final TrackMetadata2 metadata;

      ShowTrackInfoRunnable(Podcast23703 activity, AudioItem item, TrackMetadata2 metadata) {
         this.activity = activity;
         this.item = item;
         this.metadata = metadata;
      }

      @Override
      public void run() {
         // removeDialog discards the progress dialog, so the next request builds it anew; the info
         // dialog opens with its scroll reset to the top.
         activity.removeDialog(3);
         activity.setTrackInfo(item, metadata);
         activity.trackInfoScrollY = 0;
         activity.showingTrackInfo = true;
         activity.showDialog(2);
         Analytics.logEvent("Podcast", "Show Track Info",
               activity.isNotLastBadUrl(item.getUri()) ? "Valid 7.html" : "Invalid 7.html");
      }
   }

   /**
   * Receives a live stream's status for the track info dialog; a bad status page is remembered.
   */
   static final class StreamMetadataCallback implements LoadCallback {
      final Podcast23703 activity;
      final AudioItem item;

      StreamMetadataCallback(Podcast23703 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public void onLoaded(TrackMetadata2 metadata) {
         activity.loadTrackInfo(item, metadata);
      }

      @Override
      public void onError(String url, int errorCode) {
         // Only error codes -1 and -3 record the URL, so later requests for that stream skip the
         // fetch; any error still opens the dialog with empty metadata.
         if (errorCode == -1 || errorCode == -3) {
            activity.lastPageHtml = url;
         }
         activity.loadTrackInfo(item, TrackMetadata2.empty());
      }
   }

   /**
   * Receives a file's tags for the track info dialog.
   */
   static final class TrackMetadataCallback implements MetadataCallback {
      final Podcast23703 activity;
      final AudioItem item;

      TrackMetadataCallback(Podcast23703 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public void onMetadataLoaded(TrackMetadata metadata) {
         // Fills the fields directly: title and description from the item, artist, album and year
         // from the tags or empty when none came back, and no statistics.
         activity.removeDialog(3);
         activity.trackInfoTask = null;
         activity.trackInfoItem = null;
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
   static final class TrackInfoErrorRunnable implements Runnable {
      final Podcast23703 activity;
      final AudioItem item;

      TrackInfoErrorRunnable(Podcast23703 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public void run() {
         // Same fields as a result without tags: only the title and description are filled.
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
   static final class TrackInfoMissingRunnable implements Runnable {
      final Podcast23703 activity;

      TrackInfoMissingRunnable(Podcast23703 activity) {
         this.activity = activity;
      }

      @Override
      public void run() {
         activity.removeDialog(3);
         Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }

   /**
   * Scrolls the track info back to where it was.
   */
   static final class TrackInfoScrollRunnable implements Runnable {
      final Podcast23703 activity;
      final View view;

      TrackInfoScrollRunnable(Podcast23703 activity, View view) {
         this.activity = activity;
         this.view = view;
      }

      @Override
      public void run() {
         view.scrollTo(0, activity.trackInfoScrollY);
      }
   }

   /**
    * OK on the info dialog ends it, so onPrepareDialog and the saved state stop treating it as
    * shown.
    */
   static final class TrackInfoDismissListener implements DialogInterface.OnClickListener {
      final Podcast23703 activity;

      TrackInfoDismissListener(Podcast23703 activity) {
         this.activity = activity;
      }

      @Override
      public void onClick(DialogInterface dialog, int which) {
         activity.showingTrackInfo = false;
      }
   }

   /**
    * Cancelling the info dialog clears showingTrackInfo just as OK does.
    */
   static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
      final Podcast23703 activity;

      TrackInfoCancelListener(Podcast23703 activity) {
         this.activity = activity;
      }

      @Override
      public void onCancel(DialogInterface dialog) {
         activity.showingTrackInfo = false;
      }
   }

   /**
   * Cancelling the "getting track info" dialog stops its task.
   */
   static final class GettingTrackInfoCancelListener implements DialogInterface.OnCancelListener {
      final Podcast23703 activity;

      GettingTrackInfoCancelListener(Podcast23703 activity) {
         this.activity = activity;
      }

      @Override
      public void onCancel(DialogInterface dialog) {
         // With no task running, nothing here changes and the dialog closes as an ordinary cancel.
         if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
         }
      }
   }
}
