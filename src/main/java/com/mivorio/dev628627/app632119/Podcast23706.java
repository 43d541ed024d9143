/*
 * Shows a podcast's tracks as a list and ties it to three services: an audio player, a download
 * cache and a playlist manager, reached through started intents, bound connections and four
 * broadcast receivers. onCreate either builds the playlist at once from resource arrays or, when
 * it can expand, asks the manager to load a saved copy; the receivers then install the result and
 * bind the list. onStart binds the services and registers the receivers, and onStop releases each
 * of them and saves the playlist. Context menu items, buttons and options turn into play, pause,
 * download, ringtone, share and track-info actions on the chosen track.
 */
package com.mivorio.dev628627.app632119;

import android.os.AsyncTask;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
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

public class Podcast23706 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
	 * fills it on every showing.
	 */
	private static final int ABOUT_DIALOG = 0;
	private static final int ARTIST_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * When false, the download items are left out of the context menu.
	 */
	private static boolean offerDownloads = true;
	private static ActionBarIcons actionBarIcons = new ActionBarIcons();

    /**
     * -1 means no theme chosen yet; onCreate then asks ActionBarHelper for it.
     */
    int colorTheme = -1;
    
    /**
     * Read from the preferences on every onStart.
     */
    private PlayMode playbackSource = PlayMode.STREAM;
    
    private ImageView backgroundImage;

    /**
     * Records a progress request made before the refresh menu item existed, so onCreateOptionsMenu
     * can replay it; saved across recreation.
     */
    private boolean progressShowing;
    /**
     * Keeps the refresh item in the options menu; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    
    /**
     * When set, bindListView starts the first track if the player is idle; onCreate clears it.
     */
    boolean pendingScrollToPlaying;
    
    private MenuItem refreshItem;
    
    private Toast toast = null;
    
    private String statusText;
    private TextView trackTitleView;
    
    private boolean retainingConfiguration;
    
    /**
     * True when the track list comes from the playlist manager rather than being built in place;
     * onRestart and onStop only touch the manager then.
     */
    private boolean playlistExpandable;

    /**
     * Null until the audio service connection fills it and again after onDestroy; most uses check
     * it first.
     */
    AudioService audioService; 
    /**
     * serviceBound and serviceStarting together say a bind is done or requested, so
     * startAudioService and playTrack bind at most once and onStop unbinds only when one exists.
     */
    boolean serviceBound = false;
    private boolean serviceStarting = false;
    
	boolean showingTrackInfo;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    
    private boolean showShareAction = false;

	boolean timeVisible = false;

    /**
     * Same pair for the cache service, guarding bindService in onStart and unbindService in
     * onStop.
     */
    private boolean audioCacheBinding;
    boolean audioCacheConnected;
    
    /**
     * Added to list positions and context-menu item ids to turn them into playlist indexes.
     */
    private int listOffset;
    
    /**
     * Created and registered in onStart, unregistered and nulled in onStop; the null checks keep a
     * receiver from being registered twice.
     */
    private Podcast23706$AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast23706$SetRingtoneReceiver setRingtoneReceiver;
    private Podcast23706$PlaylistManagerReceiver playlistManagerReceiver;
    private Podcast23706$AudioServiceReceiver audioServiceReceiver;
    
    /**
     * Created with the activity, so posted runnables such as track-info results and error toasts
     * run on the activity's thread after the current callback returns.
     */
    private final Handler handler = new Handler();

    private View trackInfoView;

    private int displayRotation = -1;
    
    private ServiceConnection audioServiceConnection = new PlaylistServiceConnection2(this);
    
    private ServiceConnection audioCacheConnection = new CacheServiceConnection2(this);
    
    LoadCacheTask cacheLoadTask;
    
    private RepeatingTimer timeBlinker = new RepeatingTimer(new DialogBlinker(this));
    
    /**
     * List scroll state from onRestoreInstanceState, applied once in onResume and then dropped.
     */
    private Parcelable listState;
    
    /**
     * The playlist shown; replaced when the manager reports a loaded or expanded list.
     */
    Playlist playlist;
	AudioCache audioCache;
	AudioCacheService audioCacheService;

    /**
     * Track whose info is being fetched; saved across recreation so onCreate can tell that a fetch
     * was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Compared with a live stream's uri by differsFromLastHtml; when equal, the metadata fetch is
     * skipped and empty metadata is shown.
     */
    volatile String lastBad7Html;
	Cancellable trackInfoTask;
    
    SeekBar seekBar;
    TextView currentTimeView;

    /**
     * Texts and scroll offset of the track info dialog, saved and restored with the instance state
     * so a recreated dialog keeps its contents.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
  	Runnable updateRunnable = new ProgressUpdateRunnable(this);
    
    @Override
  	public boolean onCreateOptionsMenu(Menu m) {
  		MenuInflater inflater = getSupportMenuInflater();
  		
  		inflater.inflate(R.menu.podcast_list_options_menu, m);
  		// The share provider is set up only when showShareAction is true; otherwise the inflated
  		// share item is removed.
  		if (showShareAction) {
  			MenuItem shareItem = m.findItem(R.id.share);
  			if (shareItem != null) {
  				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareProvider != null) {
  					shareProvider.setHistoryFileName("share_history.xml");
  					shareProvider.setShareIntent(buildShareIntent());
  				}
  			}
  		} else {
  			m.removeItem(R.id.share);
  		}
  		
  		ActionBarHelper.addMenuItems(inflater, m);

  		// Refresh stays only for expandable playlists; refreshItem is null otherwise, so
  		// showProgress only records the request.
  		if (needRefreshAction) {
  			refreshItem = m.findItem(R.id.refresh);

  			// the progress may have been requested before the menu existed
  			if (progressShowing) {
  				showProgress();
  			}
  		} else {
  			refreshItem = null;
  			m.removeItem(R.id.refresh);
  		}
  		
		return super.onCreateOptionsMenu(m);
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
    	// Visible only when the service is playing this playlist and it has a current track (-1
    	// means none).
    	MenuItem gotoItem = m.findItem(R.id.goto_current_track);
    	if (gotoItem != null) {
    		if (playlist != null && audioService != null) {
    			boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			int idx = playlist.getCurrentIndex();
    			gotoItem.setVisible(isPlayingThisPlaylist && idx != -1);
    		} else {
    			gotoItem.setVisible(false);
    		}
    	}
    	return super.onPrepareOptionsMenu(m);
    }
    
    /**
     * Builds a plain-text share. While the service is active it uses the now-playing text, unless
     * that is the no-track placeholder, plus the current item's uri; otherwise the description of
     * the playlist's current track; and failing both, the listening-to text with the app's title.
     */
    private Intent buildShareIntent() {
		String extraText = "";

		if (audioService != null && audioService.isActive()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				extraText = getString(R.string.listening_to, trackTitle);
			}

			AudioItem ei = audioService.getCurrentItem();
			if (ei != null) {
				if (extraText.length() > 0) {
					// The space goes in only when both a title and a uri are present.
					extraText += " ";
				}
				extraText += ei.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			extraText = describeTrack(playlist.getCurrentItem());
		}
			
		if (extraText.length() == 0) {
			extraText = getString(R.string.listening_to, ActionBarHelper.getTitle(Podcast23706.this, colorTheme));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, extraText);
		return intent;
    }
    
    /**
     * Formats "title (album, artist, date) uri", keeping only the parts present; e.g. title "Ep
     * 1", artist "Ann", no album or date gives "Ep 1 (Ann) uri". Without a title only the uri is
     * used, and without an item the text is empty. The result is always wrapped in the
     * listening-to string.
     */
    private String describeTrack(AudioItem ei) {
	
		String extraText = "";

  		if (ei != null) {
  	    	String title = ei.getTitle();
  			if (title != null && title.length() > 0) {
  				String album = ei.getAlbum();
  				String artist = ei.getArtist();
  				String date = ei.getDate();

  				boolean gotAlbum = album != null && album.length() > 0;
  				boolean gotArtist = artist != null && artist.length() > 0;
  				boolean gotDate = date != null && date.length() > 0;
  				
  				extraText = title;
  				if (gotAlbum || gotArtist || gotDate) {
  					extraText = title + " (";
  					if (gotAlbum) {
  						extraText += album;
  						if (gotArtist) {
  							extraText += ", " + artist;
  						}
  						if (gotDate) {
  							// The date string is parsed by DateParser and shown with the date and
  							// an abbreviated month only.
  							extraText += ", " + DateUtils.formatDateTime(Podcast23706.this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_MONTH);
  						}
  					} else if (gotArtist) {
  						extraText += artist;
  						if (gotDate) {
  							extraText += ", " + DateUtils.formatDateTime(Podcast23706.this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_MONTH);
  						}
  					} else if (gotDate) {
  						extraText += DateUtils.formatDateTime(Podcast23706.this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_MONTH);
  					}
  					extraText += ")";
  				}
  				// extraText holds at least the title here, so the uri always follows a space.
  				if (extraText.length() > 0) extraText += " ";
  				extraText += ei.getUri();
  			} else {
  				title = ei.getUri();
  				if (title != null && title.length() > 0) {
  					extraText = ei.getUri();
  				}
  			}
  		} else {
			extraText = "";
		}
			
		return getString(R.string.listening_to, extraText);
	}
    
    /**
     * Hands the chosen track to SetRingtoneService together with the playlist folder and the type.
     * It shows a toast instead when external storage isn't mounted, the playlist or item is
     * missing, the track is a live stream, or a ringtone (type 1) is wanted on a device with no
     * phone.
     */
    private void setRingtone(int index, int type) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if (playlist != null) {
    			AudioItem item;
    			if (playlist.isValidIndex(index)) {
    				item = playlist.getItem(index);
    			} else {
    				item = null;
    			}
    			if (item != null) {
    				if (item.getTrackType().isLiveStream()) {
    					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    				} else {
    					TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    					// A missing TelephonyManager counts as having a phone; only
    					// PHONE_TYPE_NONE marks a device without one.
    					boolean hasPhone = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    					if (!hasPhone && type == 1) {
    						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    					} else {
    						Intent intent = new Intent(this, SetRingtoneService.class);
    						intent.putExtra("com.mivorio.dev628627.app632119.SetRingtoneService.AUDIO_ITEM", item);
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
    	} else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Names the types that onContextItemSelected passes: 1 ringtone, 2 notification, 4 alarm; any
     * other value throws.
     */
    private String getRingtoneTypeName(int type) {
    	String name;
    	switch (type) {
    		case 1:
    			name = getString(R.string.ringtone);
    			break;
    		case 2:
    			name = getString(R.string.notification_sound);
    			break;
    		case 4:
    			name = getString(R.string.alarm_sound);
    			break;
    		default:
    			throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return name;
    }
    
    /**
     * Asks the playlist manager to read the saved playlist file; maxAge is the oldest saved copy
     * it may accept, and 0 is passed while track info is being restored. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
    	Intent loadIntent = new Intent("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.action.LOAD", null, this, Podcast23706_PlaylistManager.class);
    	loadIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", "Podcast23706_playlist.json");
    	loadIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    	startService(loadIntent);
    }
    
    @Override
  	public boolean onOptionsItemSelected(MenuItem item) {
  		boolean handled = false;

  		switch (item.getItemId()) {

  			case R.id.goto_current_track:
  	  			if (playlist  != null && audioService != null) {
  	  				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
  	  				int idx = playlist.getCurrentIndex();
  	  				// The intent carries only TRACK_INDEX; the playlist itself is placed as the
  	  				// manager's current playlist before the episode screen starts.
  	  				if (isPlayingThisPlaylist && idx != -1) {
  	  					Intent intent = new Intent(Podcast23706.this, Podcast23706_Episode.class);
  	  	  				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  	  					intent.putExtra("TRACK_INDEX", idx);
  	  					Podcast23706_PlaylistManager.setCurrentPlaylist(playlist);
  	  					startActivity(intent);
  	  				} else {
  	  					Toast.makeText(Podcast23706.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
  	  				}
  	  			} else {
  	  				Toast.makeText(Podcast23706.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
  	  			}
  	  			handled = true;
  	  			break;
  			case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
  			break;
  			
  			case R.id.refresh:
  				// List position and playback state are saved before the playlist is rebuilt from
  				// resources.
  				savePreferences();
  				expandPlaylist();
  				
  				Analytics.trackEvent("Podcast", "Refresh", "Podcast23706");
  				Analytics.logEvent("Podcast", "Refresh", null);
  				handled = true;
  				break;
  			case R.id.preferences:
  				startActivity(new Intent(this, PodcastPreferences.class));
  				handled = true;
  				break;
  			// Repeat items count as handled only when a playlist exists; otherwise they fall
  			// through to the helper and the superclass.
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
  		  	case R.id.shuffle_mode_on:
  		  	{
  		  		// the shuffle mode is picked but not applied
  		  		ShuffleMode mode = ShuffleMode.SHUFFLE;
	  			break;
  		  	}
  		  	case R.id.shuffle_mode_off:
  		  	{
  		  		ShuffleMode mode = ShuffleMode.SEQUENTIAL;
	  			break;
  		  	}

  			case R.id.stop:
  				if (audioService != null) {
  					// Action and class come from the bound service, so the stop intent targets
  					// whichever service is connected.
  					startService(new Intent(audioService.getStopAction(), null, Podcast23706.this, audioService.getClass()));
  				}
  				handled = true;
  				break;
  		}

  		// Items not handled here go to the shared action-bar helper first, then to the superclass.
  		return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
  	}
  
  /**
   * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
   * private preferences file, and shows message, if any, in one reused toast, so quick taps
   * replace the text instead of queueing toasts.
   */
  private void setRepeatMode(RepeatMode mode, String message) {
	  if (audioService != null) {
		  audioService.setRepeatMode(mode);
	  }
	  if (playlist != null) {
		  playlist.setRepeatMode(mode);
	  }
	  SharedPreferences sp = getSharedPreferences("com.mivorio.dev628627.app632119.SoundBoardActivity", Context.MODE_PRIVATE);
	  if (sp != null) {
		  SharedPreferences.Editor se = sp.edit();
		  if (se != null) {
			  se.putString("REPEAT_MODE", mode.name());
			  // commit writes the preference synchronously before returning.
			  se.commit();
		  }
	  }
	  
	  if (message != null && message.length() > 0) {
		  if (message != null && message.length() > 0) {
			  if (toast == null) {
				  toast = Toast.makeText(Podcast23706.this, "", Toast.LENGTH_SHORT);
			  }
			  if (toast != null) {
				  toast.setText(message);
				  toast.show();
			  }
		  }
	  }
  }
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
    	Analytics.init(this);

    	// The theme is looked up only when none is set yet.
    	if (colorTheme == -1)
    	{
    		colorTheme = ActionBarHelper.getThemeId(this);
    	}
    	
    	ActionBar actionbar = getSupportActionBar();
    	if (actionbar != null)
    	{
    		ActionBarHelper.setupActionBar(actionbar, false, actionBarIcons.getIcon(this, "list"));
    		ActionBarHelper.applyTheme(this, actionbar, colorTheme);
    	}
    	
        ListView lv = this.getListView();
        registerForContextMenu(lv);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageLoader.loadImage(backgroundImage, this.getResources(), R.drawable.podcast23706_background_image);
		}

		View v = findViewById(R.id.background_frosting);
		if (v != null)
		{
			v.setBackgroundColor(0x7F333333);
		}
			
		boolean restoringTrackInfo;
		// Reads back the keys written by onSaveInstanceState; the key names must stay the same in
		// both places.
		if (savedInstanceState != null) {

			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); 

			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			String dbgHtmlStr = "got mLastBad7Html: " + lastBad7Html;
			
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved track under GettingTrackInfo means a fetch was running, which counts as
			// restoring track info even if the dialog was not yet shown.
			restoringTrackInfo = trackInfoItem != null ? true : wasShowingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is put back into the title view.
			if (statusText != null) setStatusText(statusText);

			progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		
		pendingScrollToPlaying = false;

		// While the manager is busy, its pending broadcast will deliver the playlist, so no new
		// load is started.
		if (!Podcast23706_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable playlists come from the manager and arrive later by broadcast; others are
			// built at once from the resource arrays and bound to the list.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23706_track_types, R.array.Podcast23706_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// a saved playlist may be up to one day old unless track info is being shown
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				playlist = new PlaylistBuilder(this)
					.setName("Podcast23706/podcast_playlist_632119_628627_23706")
					.addTracks(this, R.array.Podcast23706_track_files, R.array.Podcast23706_track_titles, R.array.Podcast23706_track_descriptions, R.array.Podcast23706_track_types)
					.setExpandMode(ExpandMode.MANUAL)
					.setShuffleMode(getPlaybackOrder())
					.setRepeatMode(RepeatMode.OFF)
					.setEpisodeClassName("com.mivorio.dev628627.app632119.Podcast23706_Episode")
					.build();

				bindListView(lv);
			}
		} else {
			// After recreation the saved flags already hold these values; only a fresh start
			// recomputes them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23706_track_types, R.array.Podcast23706_track_files);
			}
			
			// An expansion still running shows the refresh progress again.
			if (Podcast23706_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}
		
		// The hardware volume keys then change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		
		AppInitializer.init(this);
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onBackPressed()
	{
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
    
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{	
			case ARTIST_INFO_DIALOG:
			{
				int layoutId = R.layout.audio_track_info;
				LayoutInflater inflater = LayoutInflater.from(this);
				View layout = inflater.inflate(layoutId, null);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its text views and scroll view.
				trackInfoView = layout;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
				       .setView(layout)
				       .setPositiveButton(android.R.string.ok, new DismissClickListener(this))
				       .setOnCancelListener(new ResetCancelListener(this));
				return builder.create();
			}
			
			case PROGRESS_DIALOG:
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new CancelTaskListener(this));
				return pdialog;
				
			case ABOUT_DIALOG:
	        	return AboutDialogHelper.createAboutDialog(this);
		}
		return super.onCreateDialog(id);
	}
	
	@Override
    protected void onPrepareDialog(int id, Dialog d)
    {
		super.onPrepareDialog(id, d);
		
		if (id == ARTIST_INFO_DIALOG)
		{
			// Each section (artist, album, year, shoutcast, description) is shown with its heading
			// and line only when its text is non-empty and is hidden otherwise; an empty title
			// shows the no-title text.
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistView != null) artistView.setVisibility(View.GONE);
					}
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumView != null) albumView.setVisibility(View.GONE);
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearView != null) yearView.setVisibility(View.GONE);
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
					}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted to the scroll view's queue, so it runs after the new text
								// has been laid out.
								scrollView.post(new ScrollRunnable(this, scrollView));
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionView != null) descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == PROGRESS_DIALOG) {
			// Showing the progress dialog starts the fetch for trackInfoItem: live streams fetch
			// stream metadata unless their uri equals lastBad7Html, assets are read through an
			// asset file descriptor, and other tracks load from their uri. Each task goes into
			// trackInfoTask so the cancel listener and onDestroy can cancel it.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					if (differsFromLastHtml(item.getUri())) {
						trackInfoItem = item;
						MetadataCallbackImpl shoutcastCallback = new MetadataCallbackImpl(this, item);
						MetadataFetcher task = new MetadataFetcher(shoutcastCallback);
						trackInfoTask = task;
						task.execute(item.getUri());
					} else {
						fetchTrackInfo(item, TrackMetadata2.empty());
					}
				} else {
					trackInfoItem = item;
					MetadataListener trackInfoCallback2 = new MetadataListener(this, item);
					if (item.isAsset()) {
						MetadataTask task = new MetadataTask(trackInfoCallback2);
						trackInfoTask = task;
						try
						{
							String uri = item.getUri();
							
							String folderLocation = playlist != null ? playlist.getFolder() : null;
							String URIFile = uri;
							// Asset paths are relative to the playlist folder when one is set,
							// e.g. folder "a" and uri "b.mp3" open "a/b.mp3".
							if (folderLocation != null && !"".equals(folderLocation)) {
								URIFile = folderLocation + "/" + uri;
							}
							AssetFileDescriptor afd = this.getAssets().openFd(URIFile);

							task.execute(afd);
						} catch (IOException e) {
							// On a missing asset the fetch state is cleared and the error is
							// reported by a runnable posted to the handler, which runs after
							// onPrepareDialog returns.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable2(this, item));
							}
						}
					} else {
						StreamLoadTask task = new StreamLoadTask(trackInfoCallback2);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// Without a track there is nothing to fetch; a toast is posted and the event is
				// logged.
				if (handler != null) {
					handler.post(new UnableToastRunnable(this));
				}
				Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == ABOUT_DIALOG) {
			AboutDialogHelper.refreshAnalyticsNotice(d);
		}
    }
    
    /**
     * True for a non-null location that differs from lastBad7Html; a null location counts as not
     * differing.
     */
    private boolean differsFromLastHtml(String location) {
		return location != null && !location.equals(lastBad7Html);
    }
    
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		// Group ids are the action codes that onCreateContextMenu uses, and item ids are list
		// positions, turned into playlist indexes by adding listOffset; item id -1 is left to the
		// superclass.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int index = itemId + listOffset;
			
		switch (item.getGroupId()) {
			// Groups 1 to 3 set the ringtone, notification and alarm sound (types 1, 2 and 4),
			// each only when its flag is on.
			case 1:
				if (ringtoneEnabled) {
					setRingtone(index, 1);
				}
				break;

			case 2:
				if (notificationEnabled) {
					setRingtone(index, 2);
				}
				break;

			case 3:
				if (alarmEnabled) {
					setRingtone(index, 4);
				}
				break;

			case 4:
				// Share builds the same text as describeTrack, with the app title as a fallback,
				// and starts the chooser only if an item was found.
				Intent intent = null;
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem ei = playlist.getItem(index);
						if (ei != null) {
							String extraText = describeTrack(ei);
							if (extraText.length() == 0) extraText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, colorTheme));
					  		intent = new Intent(Intent.ACTION_SEND);
					  		intent.setType("text/plain");
					  		intent.putExtra(Intent.EXTRA_TEXT, extraText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) startActivity(intent);
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem ei = playlist.getItem(index);
					if (ei != null) {
						ei.getTrackType().isLiveStream();
						// Storing the item and showing the progress dialog makes onPrepareDialog
						// start the fetch.
						trackInfoItem = ei;
						showDialog(PROGRESS_DIALOG);
					}
				}
				break;

			// 11 downloads and plays, 12 only downloads; a bound cache service is called directly,
			// otherwise a started intent carries the same choice in AUTOPLAY, which the cache
			// receiver later acts on.
			case 11:
				if (playlist != null) {
					AudioItem ei = playlist.getItem(index);
					
					if (ei != null && ei.isDownloadable() && !ei.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(ei.getUri(), false, true);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", ei.getUri());
							serviceIntent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}
						Analytics.trackEvent("Podcast", "Play", "Podcast23706");
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem ei = playlist.getItem(index);
					
					if (ei != null && ei.isDownloadable() && !ei.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(ei.getUri(), false, false);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", ei.getUri());
							serviceIntent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it the item does nothing.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem ei = playlist.getItem(index);
					
					if (ei != null) {
						audioCacheService.cancelDownload(ei.getUri());
					}
				}
				break;

			// Stream (14) and play (15) both go through playTrack.
			case 14:
				playTrack(index);
				Analytics.trackEvent("Podcast", "Play", "Podcast23706");
				break;

			case 15:
				playTrack(index);
				Analytics.trackEvent("Podcast", "Play", "Podcast23706");
				break;

			// Pause and stop act only on the current track of the playlist the service is playing.
			case 16:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.resetPlayer();
					audioService.setUserInitiated(true);
		    		startService(new Intent(audioService.getPauseAction(), null, Podcast23706.this, audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.resetPlayer();
					audioService.setUserInitiated(true);
		    		startService(new Intent(audioService.getStopAction(), null, Podcast23706.this, audioService.getClass()));
				}
				break;
		
			// Rewind seeks the playing track to 0 and sets its stored position to 0; another track
			// only has its stored position reset, which needs the cache service. The rows are
			// redrawn when anything changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean modelUpdated;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.resetPlayer();
						audioService.setUserInitiated(true);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getTrackUri(index), 0);
						}
						modelUpdated = true;
					} else if (audioCacheService != null) {
						audioCacheService.putInt(playlist.getTrackUri(index), 0);
						modelUpdated = true;
					} else {
						modelUpdated = false;
					}
					
					if (modelUpdated) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem ei = playlist.getItem(index);
					
					if (ei != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(ei.getUri());
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", ei.getUri());
							startService(serviceIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		
		// Every group listed consumes the selection, even when its guard did nothing.
		return true;
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// After a return from the background, an expandable playlist is refreshed by the manager's
		// last status: an expanded list is expanded again, a saved one reloaded if at most a day
		// old (86400000 ms = 24 × 3600 × 1000).
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Podcast23706_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
   	}
    
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (listState != null)
		{
			// Applied once, then dropped so a later onResume doesn't jump back to an old position.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		LifecycleHelper.onResume(this);
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState)
    {
    	// Writes every key that onCreate and onRestoreInstanceState read back; the info dialog's
    	// scroll offset is updated only while it is showing.
    	super.onSaveInstanceState(outState);

    	listState = getListView().onSaveInstanceState();
    	
    	outState.putParcelable("listState", listState);
    	// Saved only during a fetch, so its presence tells onCreate a fetch was interrupted.
    	if (trackInfoItem != null)
    	{
    		outState.putParcelable("GettingTrackInfo", trackInfoItem);
    	}
    	outState.putString("LastBad7Html", lastBad7Html);

    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo) {
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", progressShowing);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
 	}

	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleHelper.onStart(this);
		
		ActionBarHelper.refreshTheme(getSupportActionBar(), colorTheme);

		playbackSource = PodcastPreferences.getPlayMode(this);
		
		// The audio service is bound on each start, matching the unbind in onStop.
		startAudioService();
		
		// The flags prevent a second bind while one is pending or connected.
		if (!audioCacheConnected && !audioCacheBinding) {
			audioCacheBinding = true;
			bindService(new Intent("com.mivorio.dev628627.app632119.AudioCache.action.START", null, Podcast23706.this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start; the null check pairs with onStop nulling the
		// field.
		if (audioCacheReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED");
			f.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE");
			f.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE");
			f.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED");
			f.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED");
			f.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED");
			f.addAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast23706$AudioCacheServiceReceiver(this);

			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, f);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED");
			f.addAction("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED");
			f.addAction("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED");
			f.addAction("com.mivorio.dev628627.app632119.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast23706$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, f);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev628627.app632119.SetRingtoneService.RINGTONE_SET");
			f.addAction("com.mivorio.dev628627.app632119.SetRingtoneService.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Podcast23706$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, f);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Podcast23706$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, f);
			}
		}
		
		Analytics.startSession(this, "Podcast");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Podcast23706_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheLoadTask != null) {
			// cancel(true) may interrupt the background refresh, and onPostExecute then does not
			// run.
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}

		// A bind still pending is unbound too, since bindService was already called for it.
		if (serviceBound || serviceStarting) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// The adapter drops its reference to the cache service before that service is unbound.
		PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
		if (listAdapter != null) {
			listAdapter.setAudioCache(null);
		}
		
		if(audioCacheConnected || audioCacheBinding) {
			unbindService(audioCacheConnection);
			audioCacheConnected = false;
			audioCacheBinding = false;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// setStatusText and playTrack look the title view up again when it is next needed.
		trackTitleView = null;

		seekBar = null;

		// Hiding also clears the recorded request, so a later onCreateOptionsMenu doesn't restart
		// the spinner.
		hideProgress();
		
		LifecycleHelper.onStop(this);
		Analytics.endSession(this);
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// The list position and playback state are saved each time the activity leaves the
		// foreground.
		savePreferences();

		retainingConfiguration = false;
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		// A fetch still running is cancelled so its callback doesn't reach a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null; 

		// Image references are cleared so the background drawable is not held after destruction.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Opens the episode screen for the tapped track, passing the index in the intent and the
		// playlist through the manager; negative indexes are ignored. The start goes through
		// LifecycleHelper.launch.
		int index = position + listOffset;
		
		if (index >= 0) {
			Intent intent = new Intent(Podcast23706.this, Podcast23706_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast23706_PlaylistManager.setCurrentPlaylist(playlist);
			
			LifecycleHelper.launch(this, new IntentRunnable(this, intent));
		} 

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
			
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Items are added with the action code as group id and the list position as item id, the
		// values onContextItemSelected decodes.
		int idx = acmi.position + listOffset;

		if (playlist != null && playlist.isValidIndex(idx)) {
			AudioItem ei = playlist.getItem(idx);
			if (ei != null) {
				menu.setHeaderTitle(ei.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Without the cache service only the header and the share item appear.
			if (audioCacheService != null) {
				// Downloadable remote tracks not yet stored get download and stream choices; other
				// tracks, such as local or stored ones, get play, pause, stop and rewind by the
				// playlist's state.
				if (ei != null && ei.isDownloadable() && !ei.isLocal() && !audioCacheService.isStored(ei.getUri())) {
					if (offerDownloads) {
						boolean offerDownload = false;
						if (audioCacheService != null) {
							CacheStatus status = audioCacheService.getStatus(ei.getUri());
							// Download is offered unless the track is queued, downloading,
							// downloaded or playing; download-and-play is also hidden while it
							// streams.
							offerDownload = status != CacheStatus.QUEUED &&
									status != CacheStatus.DOWNLOADING &&
									status != CacheStatus.DOWNLOADED &&
									status != CacheStatus.PLAYING;
						}
							
						if (offerDownload) {
							if (audioCacheService.getStatus(ei.getUri()) != CacheStatus.STREAMING) {
								menu.add(11, acmi.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, acmi.position, 0, R.string.audio_context_menu_download);
						}
					}
						
					boolean cancelOffered = audioCacheService != null && audioCacheService.getStatus(ei.getUri()) == CacheStatus.DOWNLOADING;
					if (cancelOffered) menu.add(13, acmi.position, 0, R.string.audio_context_menu_cancel_download);

					boolean streamingOffered = false;
					if (audioCacheService != null) {
						CacheStatus status = audioCacheService.getStatus(ei.getUri());
						// Stream is offered unless the track is streaming, downloading, downloaded
						// or playing.
						streamingOffered = status != CacheStatus.STREAMING &&
								status != CacheStatus.DOWNLOADING &&
								status != CacheStatus.DOWNLOADED &&
								status != CacheStatus.PLAYING;
					}

					if (streamingOffered) {
						menu.add(14, acmi.position, 0, R.string.audio_context_menu_stream);
					}
						
					boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx);
					
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, acmi.position, 0, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, acmi.position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, acmi.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getInt(ei.getUri()) > 0) {
						menu.add(18, acmi.position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx);
					PlaybackState state = playlist.getPlaybackState();
					
					// Play is offered unless this is the current track and the playlist is
					// Playing.
					if (!isCurrentTrack || state != PlaybackState.Playing) {
						menu.add(15, acmi.position, 0, R.string.audio_context_menu_play);
					}
					
					if (isCurrentTrack) {
						if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
							menu.add(16, acmi.position, 0, R.string.audio_context_menu_pause);
						}
						if (state != PlaybackState.Stopped) {
							menu.add(17, acmi.position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, acmi.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getInt(ei.getUri()) > 0) {
						menu.add(18, acmi.position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete appears only for tracks the cache holds.
					if (ei != null && audioCacheService.isStored(ei.getUri())) {
						menu.add(19, acmi.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
		
			if (shareEnabled) {
				menu.add(4, acmi.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Makes index the playlist's current track, hands the playlist to the service and sends a PLAY
	 * intent with the index and, when the cache gives a position of 0 or more, SEEK_TO. With no
	 * bind yet it also binds with the same intent. Nothing is sent when the adapter's item is null
	 * or the service isn't bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resetPlayer();
			audioService.setUserInitiated(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int position = audioCacheService.getInt(item.getUri());
				if (position >= 0) {
					intent.putExtra("com.mivorio.dev628627.app632119.extra.SEEK_TO", position);
				}
			}
			
			startService(intent);

			// The title view is looked up again on next use.
			trackTitleView = null;
			
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}
	
    @Override
    public void onClick(View v) {
    	if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resetPlayer();
					Intent intent = new Intent(audioService.getPlayAction(), null, Podcast23706.this, audioService.getClass());
					// Play starts at the playlist's current index, or 0 when there is no playlist.
					intent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		    		intent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
					startService(intent);
					Analytics.trackEvent("Podcast", "Play", "Podcast23706");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
		    		startService(new Intent(audioService.getPauseAction(), null, Podcast23706.this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Podcast23706.this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service when it plays this playlist; otherwise only the
				// list's current index moves and the rows are redrawn.
				boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
				if (isPlayingThisPlaylist) {
		    		startService(new Intent(audioService.getPreviousAction(), null, Podcast23706.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Podcast23706.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				boolean isPlayingThisPlaylist = isPlayingThisPlaylist(); 
				if (isPlayingThisPlaylist) {
		    		startService(new Intent(audioService.getNextAction(), null, Podcast23706.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Podcast23706.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// the new shuffle mode and its message are computed but not applied
	  			if (getPlaybackOrder() == ShuffleMode.SEQUENTIAL) {
	  				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
	  				String message = getString(R.string.audio_shuffle_is_on);
	  			} else {
	  				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	  				String message = getString(R.string.audio_shuffle_is_off);
	  			}
			} else if (id == R.id.indicator_repeat_box) {
	  			RepeatMode repeatMode = RepeatMode.OFF;
	  			
	  			switch (repeatMode) {
	  				case OFF:
	  					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	  				break;
	  				
	  				case ONE_TRACK:
	  					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	  				break;
	  				
	  				case ALL_TRACKS:
	  					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	  				break;

	  				default:
	  				break;
	  			}
			}
    	}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Creates the PlaylistAdapter on the first call and afterwards only swaps in the playlist and,
	 * when bound, the cache service; then restores the scroll position that savePreferences stored
	 * as listIndex and listTop.
	 */
	private void bindListView(ListView listView) {
		if (listView != null) {
			if (this.getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast23706));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setAudioCache(audioCacheService);
					}
				}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
		    	int top = prefs.getInt("listTop", 0);
		    	getListView().setSelectionFromTop(index, top);
			}
			
			if (pendingScrollToPlaying && playlist != null && audioService != null) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Starts the first track once, when the player is stopped or paused on another
				// playlist; && binds tighter than ||, so a stopped player alone is enough.
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
					playTrack(0);
				}
				pendingScrollToPlaying = false;
			}
		}
	}
	
	// saves the list scroll position and the playlist's state
	private void savePreferences() {
		int index = getListView().getFirstVisiblePosition();
    	View v = getListView().getChildAt(0);
    	// top is the first visible row's pixel offset, 0 for an empty list; with index it lets
    	// setSelectionFromTop restore the exact scroll.
    	int top = (v == null) ? 0 : v.getTop(); 
    	
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor e = prefs.edit();
    		if (e != null) {
    			e.putInt("listIndex", index);
    			e.putInt("listTop", top);
		    	if (playlist != null) {
			    	// Also stores the playlist's playback state name and current index, -1 when
			    	// none.
			    	e.putString("playerState", playlist.getPlaybackState().name());
			    	e.putInt("currentTrack", playlist.getCurrentIndex());
		    	}
		    	e.commit();
    		}
    	}
	}
	
	final ShuffleMode getPlaybackOrder() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}
    
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Ends a fetch: clears the task and item, so onSaveInstanceState no longer records a fetch in
	 * progress, and posts the result to be shown on the handler's thread.
	 */
	private void fetchTrackInfo(AudioItem item, TrackMetadata2 metadata)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
				handler.post(new TrackInfoRunnable2(this, item, metadata));
	}

	/**
	 * Keeps the text for the instance state and shows it in the title view, which is looked up
	 * once and cached.
	 */
	private void setStatusText(String message)
	{	
		this.statusText = message;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(message);
	}
	
	final void startAudioService()
	{
		// serviceStarting marks the bind as requested, so repeated calls from onStart and the
		// receivers don't bind again.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent serviceIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.START", null, Podcast23706.this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
	}

	final boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Removes the spinner and clears any recorded request.
	 */
	final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressShowing = false;
	}
	
	/**
	 * With the menu item present the spinner is set now; otherwise progressShowing records the
	 * request for onCreateOptionsMenu.
	 */
	private void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressShowing = false;
		} else {
			progressShowing = true;
		}
	}

	/**
	 * Places a playlist with this podcast's name and modes, but no tracks added, in the manager
	 * and asks it to fill it from the resource arrays and save it to the playlist file; the result
	 * comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast23706_PlaylistManager.class);
		
		Playlist p = new PlaylistBuilder(this)
			.setName("Podcast23706/podcast_playlist_632119_628627_23706")
			.setExpandMode(ExpandMode.MANUAL)
			.setShuffleMode(getPlaybackOrder())
			.setRepeatMode(RepeatMode.OFF)
			.setEpisodeClassName("com.mivorio.dev628627.app632119.Podcast23706_Episode")
			.build();
		if (p != null) {
			Podcast23706_PlaylistManager.setCurrentPlaylist(p);
			expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23706_track_files);
			expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23706_track_titles);
			expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23706_track_descriptions);
			expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23706_track_types);
			expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", "Podcast23706_playlist.json");
			expandIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			this.startService(expandIntent);
			showProgress();
		} else {
			// If the builder returns null, the current playlist is bound as it stands.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
	    	bindListView(getListView());
		}
	}

	final void savePlaylist() {
    	Intent saveIntent = new Intent("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.action.SAVE", null, this, Podcast23706_PlaylistManager.class);
    	saveIntent.putExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.FILENAME", "Podcast23706_playlist.json");
    	// The manager saves its current playlist, so this one is set first.
    	Podcast23706_PlaylistManager.setCurrentPlaylist(playlist);
    	this.startService(saveIntent);
	}

	/**
	 * The static helpers let the receivers and helper classes reach the activity's private
	 * members.
	 */
	static void refreshListView(Podcast23706 podcast, ListView listView) {
		podcast.bindListView(listView);
	}

	// fills the track info fields from a shoutcast stream's metadata
	static void updateTrackInfo(Podcast23706 podcast, AudioItem item, TrackMetadata2 metadata) {
		// Empty metadata is recognised by identity with TrackMetadata2.empty(). With a song title,
		// the dialog title becomes the item title, a blank line, then the song; the shoutcast text
		// lists status, listeners, peak, maximum and bitrate, one per line.
		if (metadata != null && metadata != TrackMetadata2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				podcast.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				podcast.trackInfoTitle = item.getTitle();
			}
			podcast.trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0
							? podcast.getString(R.string.metadata_status_online)
							: podcast.getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(podcast.getString(R.string.metadata_current_listeners,
							metadata.getCurrentListeners(), metadata.getUniqueListeners()))
					.append(lineSeparator)
					.append(podcast.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
					.append(lineSeparator)
					.append(podcast.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
					.append(lineSeparator)
					.append(podcast.getString(R.string.metadata_bitrate, metadata.getBitrate()))
					.toString();
		} else {
			podcast.trackInfoTitle = item.getTitle();
			podcast.trackInfoShoutcast = "";
		}
		// Stream metadata has no artist, album or year, so those sections are hidden in the
		// dialog.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoDescription = item.getDescription();
	}

	static boolean cachedFileExists(Podcast23706 podcast, String uri) {
		// True only when the cache service is bound, the uri is non-empty and a file exists at the
		// cache's path for it.
		return podcast.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(podcast.audioCacheService.getPath(uri)).exists();
	}

	static void showTrackInfo(Podcast23706 podcast, AudioItem item, TrackMetadata2 metadata) {
		podcast.fetchTrackInfo(item, metadata);
	}

	// hands a newly loaded playlist to the audio service, keeping its current track and state
	static void syncServicePlaylist(Podcast23706 podcast, Playlist playlist) {
		if (podcast.audioService != null && playlist != null) {
			Playlist servicePlaylist = podcast.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// For an identical list no index search is needed; only the playback state is
				// copied.
				if (!servicePlaylist.isIdentical(podcast.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						// A different playlist playing in the service is left alone and nothing is
						// handed over.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if the new list holds the playing item there.
					// Otherwise the item is searched in the new list, first as an object, then by
					// uri.
					if (!playlist.isValidIndex(index) || !AudioItem.isSame(playlist.getItem(index), podcast.audioService.getCurrentItem())) {
						AudioItem currentItem = podcast.audioService.getCurrentItem();
						if (currentItem != null) {
							// E.g. the service is at index 3 but the new list has an episode
							// inserted at the top: item 3 differs, indexOf finds the playing item
							// at 4, and 4 becomes current.
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					// A track not found (-1) leaves the new list's own index unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.setPlaybackState(podcast.audioService.getState());
			}
			// Also reached when the service had no playlist, which then simply receives this one.
			podcast.audioService.setPlaylist(playlist);
			podcast.audioService.resetPlayer();
		}
	}

	static boolean isNewLocation(Podcast23706 podcast, String location) {
		return podcast.differsFromLastHtml(location);
	}

	static void showStatusText(Podcast23706 podcast, String message) {
		podcast.setStatusText(message);
	}

	/**
	 * Shows a play time in the time view, once there is one.
	 */
	void showTimeText(String time) {
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	static void playFirstTrack(Podcast23706 podcast) {
		podcast.playTrack(0);
	}

	/**
	 * Runs once the podcast's cache file is loaded: brings the list's statuses in step with storage
	 * and the player.
	 */
	static final class LoadCacheTask extends AsyncTask<Object, Object, Boolean> {
		final Podcast23706 activity;

		LoadCacheTask(Podcast23706 activity) {
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(Object... args) {
			// Runs on a background thread; it gives false without a playlist or cache service,
			// otherwise whatever refreshStatuses reports, with the task passed in.
			return activity.playlist != null && activity.audioCacheService != null
					&& activity.audioCacheService.refreshStatuses(activity.playlist, activity.audioService, this);
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			// The rows are redrawn only when the refresh reported a change.
			if (changed && adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
