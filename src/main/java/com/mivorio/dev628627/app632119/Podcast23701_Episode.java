/*
 * An activity that shows one episode of a shared podcast playlist and lets the user play, pause,
 * stream, download, rewind and delete it. onStart binds the audio player service and the audio
 * cache service and registers the three broadcast receivers; onStop saves the cache to its file
 * and undoes the binding and registration. showTrack fills the views for currentTrack. After that
 * the receivers, the two service connections and the repeating runnables keep the status, seek
 * position and menu entries current through showStatus, updateSeekBar and updateMenuItems. The
 * cache service stores a status and a resume position for each URI, and the screen reads these
 * whenever the player is not on the shown track.
 */
package com.mivorio.dev628627.app632119;

import android.os.IBinder;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

public class Podcast23701_Episode extends SherlockActivity
{
	/**
	 * Gates the download entries of both the context menu and the options menu. Nothing in this
	 * class sets it to anything but true.
	 */
	private static boolean downloadAllowed = true;
	/**
	 * Shared by all instances, and supplies the action bar's list icon in onCreate.
	 */
	private static ActionBarIcons actionBarIcons;
	AudioCacheService cacheService;
	Playlist playlist;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Holds positions and maximum in milliseconds. It is package-private so the receivers and
	 * listeners can move it, and onStop clears it so it is looked up again.
	 */
	SeekBar seekBar;
	ProgressBar downloadProgress;
	private TextView statusText;
	TextView currentTimeText;
	private TextView totalTimeText;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Set by PlayerConnection once connected. playerBinding covers the time between bindService
	 * and that callback, so onStart and startPlayerService do not bind twice.
	 */
	boolean playerBound;
	private boolean playerBinding;
	AudioService audioService;
	private Podcast23701_Episode$AudioServiceReceiver audioReceiver;
	private Podcast23701_Episode$FileDownloaderReceiver downloaderReceiver;
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private Podcast23701_Episode$AudioCacheServiceReceiver cacheReceiver;
	/**
	 * -1 until onCreate resolves it. It selects the action bar title and the analytics label.
	 */
	int titleIndex;
	/**
	 * Index of the shown item in playlist, or -1 when none is shown. It is saved under "Track"
	 * across recreation.
	 */
	int currentTrack;
	private boolean showShareOption;
	/**
	 * Re-read from the preferences on each onStart; STREAM until then.
	 */
	PlayMode playMode;
	/**
	 * Created with the no-argument constructor during construction, so it posts to the thread that
	 * creates the activity.
	 */
	final Handler handler;
	private PlayClickListener playClickListener;
	private PauseClickListener pauseClickListener;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheServiceConnection;
	/**
	 * Runs ProgressCallback repeatedly to blink the time while paused. startProgressIndicator and
	 * stopProgressIndicator drive it.
	 */
	private RepeatingTimer timeBlinker;
	/**
	 * Posted on the seek bar one second ahead while the player plays the shown track, and it
	 * reposts itself through updateSeekBar.
	 */
	Runnable progressUpdater;

	static
	{
		Podcast23701_Episode.actionBarIcons = new ActionBarIcons();
	}
	
	{
		titleIndex = -1;
		currentTrack = -1;
		showShareOption = false;
		playMode = PlayMode.STREAM;
		handler = new Handler();
		playClickListener = new PlayClickListener(this, (byte) 0);
		pauseClickListener = new PauseClickListener(this, (byte) 0);
		playerConnection = new PlayerConnection(this);
		cacheServiceConnection = new CacheServiceConnection(this);
		timeBlinker = new RepeatingTimer(new ProgressCallback(this));
		progressUpdater = new ProgressUpdater(this);
	}
	
	/**
	 * Finds the seek bar once and caches it. It returns null when the layout has no such view.
	 */
	final SeekBar getSeekBar()
	{
		if ( seekBar == null )
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		return seekBar;
	}
	
	/**
	 * Returns the cache's status for the URI unless that is NONE or the cache is unbound, in which
	 * case it returns the default. For example, NONE with a PLAYING default gives PLAYING, and
	 * DOWNLOADED stays DOWNLOADED.
	 */
	final CacheStatus resolveStatus(final String uri, final CacheStatus defaultStatus)
	{
		CacheStatus status = (this.cacheService != null) ? this.cacheService.getStatus( uri ) : CacheStatus.NONE;
		if ( status == CacheStatus.NONE )
			status = defaultStatus;
		return status;
	}
	
	/**
	 * Shows the playlist item at index. A null item leaves everything unchanged, currentTrack
	 * included, so an invalid index keeps the old track on screen.
	 */
	void showTrack(final int index)
	{
		if ( this.playlist != null )
		{
			final AudioItem item = this.playlist.getItem( index );
			if ( item != null )
			{
				// Set first because getCurrentUri, resolveStatus and the menu updates below all
				// read currentTrack.
				this.currentTrack = index;
				final String title = item.getTitle();
				final String desc = item.getDescription();
				String date = "";
				// A parsable date becomes an abbreviated relative span measured from now in minute
				// steps. An unparsable one is shown as given, and an empty one hides the date
				// line.
				if ( item.getDate() != null && item.getDate().length() > 0 )
				{
					final Date d = DateParser.parse( item.getDate() );
					final Date now = new Date();
					if ( d != null )
						date = DateUtils.getRelativeTimeSpanString( d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH ).toString();
					else
						date = item.getDate();
				}
				TextView titleText = (TextView) findViewById( R.id.title_text );
				if ( titleText != null )
				{
					titleText.setText( title );
				}
				final TextView trackText = (TextView) findViewById( R.id.track_text );
				if ( this.currentTrack != -1 && this.playlist != null )
				{
					// The position is shown one-based; for example, currentTrack 0 in a 12-item
					// playlist passes 1 and 12 to the x_of_y string.
					final String trackInfo = this.getString( R.string.x_of_y, new Object[] {this.currentTrack + 1, this.playlist.size()} );
					if ( trackText != null )
					{
						trackText.setText( trackInfo );
						trackText.setVisibility( View.VISIBLE );
					}
				} else if ( trackText != null )
				{
					trackText.setVisibility( View.GONE );
				}
				final TextView dateText = (TextView) findViewById( R.id.date_text );
				if ( date != null && date.length() > 0 )
				{
					if ( dateText != null )
					{
						dateText.setText( date );
						dateText.setVisibility( View.VISIBLE );
					}
				} else if ( dateText != null )
				{
					dateText.setVisibility( View.GONE );
				}
				TextView descText = (TextView) findViewById( R.id.description_text );
				if ( descText != null )
				{
					if ( desc != null )
						descText.setText(desc);
					else
						descText.setText( this.getString( R.string.no_description ) );
				}
				final TextView artistHeading = (TextView) findViewById( R.id.artist_heading );
				final View artistLine = findViewById( R.id.artist_line );
				final TextView artistText = (TextView) findViewById( R.id.artist_text );
				final String artists = "";
				if ( artists.length() > 0 )
				{
					if ( artistHeading != null )
						artistHeading.setVisibility( View.VISIBLE );
					if ( artistLine != null )
						artistLine.setVisibility( View.VISIBLE );
					if ( artistText != null )
					{
						artistText.setText( artists );
						artistText.setVisibility( View.VISIBLE );
					}
				} else
				{
					if ( artistHeading != null )
						artistHeading.setVisibility( View.GONE );
					if ( artistLine != null )
						artistLine.setVisibility( View.GONE );
					if ( artistText != null )
						artistText.setVisibility( View.GONE );
				}
				// The status and the saved resume position come from the cache, and neither
				// changes anything while the cache is unbound.
				this.refreshStatus( item.getUri() );
				this.updateProgressFor( item.getUri() );
				// Duration is in seconds while the bar works in milliseconds; for example, 90 s
				// gives a maximum of 90000. A zero duration leaves the old total and maximum in
				// place.
				if ( item.getDuration() > 0 )
				{
					this.setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
					if (getSeekBar() != null)
						this.seekBar.setMax( item.getDuration() * 1000 );
				}
				this.updateGotoMenu();
				this.updateMenuItems();
				// Uses the same per-state steps as the audio receiver's STATE_CHANGED handling, so
				// a newly shown track reflects the player immediately without waiting for a
				// broadcast.
				if ( this.audioService != null )
				{
					this.updatePlayButtons( this.audioService.isPlaying() );
					final PlaybackState state = this.audioService.getState();
					if ( state == PlaybackState.Playing )
					{
						this.updateSeekBar();
						this.stopProgressIndicator();
						this.showStatus( this.resolveStatus( this.getCurrentUri(), CacheStatus.PLAYING ) );
					} else if ( state == PlaybackState.Paused )
					{
						this.startProgressIndicator();
						this.showStatus( CacheStatus.PAUSED );
					} else if ( state == PlaybackState.Stopped )
					{
						this.resetProgress();
						this.stopProgressIndicator();
						this.showStatus( this.resolveStatus( this.getCurrentUri(), CacheStatus.STOPPED ) );
					} else if ( state == PlaybackState.Preparing )
					{
						this.stopProgressIndicator();
						if ( this.playlist != null )
						{
							final AudioItem curItem = this.playlist.getItem( this.currentTrack );
							if ( curItem != null && curItem.isDownloadable() && ( this.cacheService == null || !this.cacheService.isStored( curItem.getUri() ) ) )
							{
								this.setStatusMessage( this.getString( R.string.buffering ) );
							}
						}
					}
				}
				Analytics.trackEvent( "Podcast (" + ActionBarHelper.getTitle( this, this.titleIndex ) + ")", "Show Track", title );
			}
		}
	}
	
	/**
	 * startService keeps the player running apart from this binding. When already bound no
	 * connection callback will follow, so the seek bar is refreshed directly.
	 */
	void startPlayerService(final Intent i)
	{
		this.startService( i );
		if ( !this.playerBound )
		{
			this.playerBinding = true;
			this.bindService( i, this.playerConnection, Context.BIND_AUTO_CREATE );
		} else
		{
			this.updateSeekBar();
		}
	}
	
	/**
	 * Adds an entry only if its id is not in the menu yet, so repeated checks for the same entry
	 * add it once.
	 */
	private static void addMenuItem(final ContextMenu menu, final int menuId, final int menuTitle)
	{
		if ( menu.findItem( menuId ) == null )
			menu.add( 0, menuId, 0, menuTitle );
	}
	
	/**
	 * True only with a bound cache and a status other than QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING; for example NONE, CANCELLED or ERROR allow a download.
	 */
	private boolean isDownloadable(final String uri)
	{
		boolean downloadable = false;
		if ( this.cacheService != null )
		{
			final CacheStatus status = this.cacheService.getStatus( uri );
			if ( status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING )
				downloadable = true;
		}
		return downloadable;
	}
	
	/**
	 * STOPPED and READY clear the status line; every other status shows its label.
	 */
	void showStatus(final CacheStatus status)
	{
		if ( this.statusText == null )
			this.statusText = (TextView) findViewById( R.id.status_text );
		if ( this.statusText != null )
		{
			if ( status != CacheStatus.STOPPED && status != CacheStatus.READY )
			{
				this.statusText.setText( status.getLabel( this ) );
			} else
			{
				this.statusText.setText( "" );
			}
		}
	}
	
	/**
	 * Plays the shown track in the given mode. Branch order matters: local items and live streams
	 * play directly, items that are not remote downloadable episodes start nothing, cached files play from the cache,
	 * STREAM mode streams, and anything else starts a download.
	 */
	void startPlayback(final PlayMode audioPlayMode)
	{
		if ( this.playlist != null && this.playlist.isValidIndex( this.currentTrack ) )
		{
			// The player gets this playlist and is reset before any branch runs, including the
			// branch that starts nothing.
			if ( this.audioService != null )
			{
				this.audioService.setPlaylist( this.playlist );
				this.audioService.resetPlayer();
				this.audioService.setUserInitiated( true );
			}
			final AudioItem item = this.playlist.getItem( this.currentTrack );
			if ( item != null )
			{
				if ( item.isLocal() || item.isLiveStream() )
				{
					final Intent i = new Intent( "com.mivorio.dev628627.app632119.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class );
					i.putExtra( "com.mivorio.dev628627.app632119.extra.TRACK_INDEX", this.currentTrack );
					i.putExtra( "com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2 );
					// The seek bar position in milliseconds becomes both SEEK_TO and the cache's
					// resume point, so playback continues where the bar points.
					final int pos = this.getSeekPosition();
					i.putExtra( "com.mivorio.dev628627.app632119.extra.SEEK_TO", pos );
					if ( this.cacheService != null )
						this.cacheService.putInt( item.getUri(), pos );
					this.showStatus( CacheStatus.PLAYING );
					this.startPlayerService( i );
				} else if ( !item.isRemote() || !item.isDownloadable() )
				{
				} else if ( this.cacheService == null )
				{
					// Toast duration 1 is Toast.LENGTH_LONG.
					Toast.makeText( this, R.string.error_unable_to_access_cache, 1 ).show();
				} else if ( this.cacheService.isStored( item.getUri() ) )
				{
					final Intent i = new Intent( "com.mivorio.dev628627.app632119.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class );
					i.putExtra( "com.mivorio.dev628627.app632119.extra.TRACK_INDEX", this.currentTrack );
					i.putExtra( "com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2 );
					final int pos = this.getSeekPosition();
					i.putExtra( "com.mivorio.dev628627.app632119.extra.SEEK_TO", pos );
					this.cacheService.putInt( item.getUri(), pos );
					// If the player is already streaming this file, the label stays STREAMING even
					// though the file is now cached.
					if ( this.audioService != null && this.isCurrentFile( this.audioService.getCurrentItem().getUri() ) && this.audioService.isStreaming() )
						this.showStatus( CacheStatus.STREAMING );
					else
						this.showStatus( CacheStatus.PLAYING );
					this.startPlayerService( i );
				} else if ( audioPlayMode == PlayMode.STREAM )
				{
					final Intent i = new Intent( "com.mivorio.dev628627.app632119.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class );
					i.putExtra( "com.mivorio.dev628627.app632119.extra.TRACK_INDEX", this.currentTrack );
					i.putExtra( "com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2 );
					final int pos = this.getSeekPosition();
					i.putExtra( "com.mivorio.dev628627.app632119.extra.SEEK_TO", pos );
					this.cacheService.putInt( item.getUri(), pos );
					// If the player already plays this file locally, the label stays PLAYING
					// rather than STREAMING.
					if ( this.audioService != null && this.isCurrentFile( this.audioService.getCurrentItem().getUri() ) && this.audioService.isPlayingLocal() )
						this.showStatus( CacheStatus.PLAYING );
					else
						this.showStatus( CacheStatus.STREAMING );
					this.startPlayerService( i );
				} else if ( this.isDownloadable(item.getUri() ) )
				{
					final String remote = item.getUri();
					if ( remote != null && remote.length() > 0 )
						if ( StorageUtils.isExternalStorageAvailable() )
						{
							this.cacheService.putInt( item.getUri(), this.getSeekPosition() );
							// These are the same arguments as the download-and-play context entry
							// (id 11). A false return means no download was started.
							if ( !this.cacheService.downloadAudio( remote, false, true ) )
								Toast.makeText( this, R.string.error_unable_to_start_download, 1 ).show();
						} else
						{
							Toast.makeText( this, R.string.error_external_storage_not_available, 1 ).show();
						}
				}
			}
		}
	}
	
	/**
	 * Exactly one of the play and pause buttons is visible, and a tap on the surrounding buttons
	 * view does what the visible button does.
	 */
	void updatePlayButtons(final boolean playing)
	{
		if ( this.playButton == null )
			this.playButton = (ImageButton) findViewById( R.id.play );
		if ( this.pauseButton == null )
			this.pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( this.buttonsView == null )
			this.buttonsView = findViewById( R.id.buttons );
		if ( this.buttonsView != null )
			this.buttonsView.setOnClickListener( playing ? this.pauseClickListener : this.playClickListener );
		if ( this.playButton != null )
			this.playButton.setVisibility( playing ? View.GONE : View.VISIBLE );
		if ( this.pauseButton != null )
			this.pauseButton.setVisibility( playing ? View.VISIBLE : View.GONE );
	}
	
	/**
	 * True only with a bound cache and a status of QUEUED or DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(final String uri)
	{
		boolean result = false;
		if ( this.cacheService != null )
		{
			final CacheStatus status = this.cacheService.getStatus( uri );
			if ( status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING )
				result = true;
		}
		return result;
	}
	
	// True when the audio service is working on this playlist.
	private boolean isPlaylistActive()
	{
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
	}
	
	/**
	 * True whenever the service holds this playlist at the shown track, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) && this.audioService.getTrackIndex() == this.currentTrack;
	}
	
	/**
	 * Null, empty and non-matching URIs give false, and so does any URI when no track is shown,
	 * since getCurrentUri then returns an empty string.
	 */
	final boolean isCurrentFile(final String uri)
	{
		return uri != null && uri.length() > 0 && uri.equals( this.getCurrentUri() );
	}
	
	/**
	 * Only pauses the shown track. The cache gets PAUSED before the PAUSE intent, so status
	 * lookups agree with the player.
	 */
	final void pausePlayback()
	{
		if ( this.audioService != null )
		{
			boolean playbackActive = false;
			if ( this.playlist != null )
				if ( this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) && this.audioService.getTrackIndex() == this.currentTrack )
					playbackActive = true;
			if ( playbackActive )
			{
				if ( this.cacheService != null )
				{
					this.cacheService.putStatus( this.getCurrentUri(), CacheStatus.PAUSED );
				}
				final Intent i = new Intent( "com.mivorio.dev628627.app632119.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class );
				this.startService( i );
			}
		}
	}
	
	/**
	 * Shows free text. The next showStatus call overwrites it.
	 */
	final void setStatusMessage(final String status)
	{
		if ( this.statusText == null )
			this.statusText = (TextView) findViewById( R.id.status_text );
		if ( this.statusText != null )
			this.statusText.setText( status );
	}
	
	/**
	 * Returns the bar's position in milliseconds, or 0 when there is no seek bar.
	 */
	private int getSeekPosition()
	{
		int seek = 0;
		if ( this.getSeekBar() != null )
			seek = this.seekBar.getProgress();
		return seek;
	}
	
	/**
	 * Does nothing while the cache is unbound, so the previous text remains.
	 */
	final void refreshStatus(final String uri)
	{
		if ( this.cacheService != null )
		{
			final CacheStatus status = this.cacheService.getStatus( uri );
			this.showStatus( status );
		}
	}
	
	/**
	 * Returns an empty string when there is no playlist or currentTrack is not a valid index, for
	 * example -1.
	 */
	final String getCurrentUri()
	{
		final String currentUri = this.playlist != null && this.playlist.isValidIndex( this.currentTrack ) ? this.playlist.getItem( this.currentTrack ).getUri() : "";
		return currentUri;
	}
	
	/**
	 * Only a positive saved position moves the bar, so 0 or a missing entry leaves the bar where
	 * it is.
	 */
	final void updateProgressFor(final String uri)
	{
		if ( this.cacheService != null )
		{
			final int seek = this.cacheService.getInt( uri );
			if ( seek > 0 && this.getSeekBar() != null )
			{
				this.seekBar.setProgress( seek );
				this.setCurrentTime( TimeFormatter.formatMillis( seek ) );
			}
		}
	}
	
	/**
	 * Shows the entry only when the player works on this playlist and its current index differs
	 * from the shown track, for example when it plays item 3 while item 5 is shown.
	 */
	final void updateGotoMenu()
	{
		if ( this.gotoTrackItem != null )
		{
			final boolean showItem = this.gotoTrackItem.isVisible();
			boolean newShowItem = false;
			if ( this.audioService != null && this.currentTrack != -1 )
				if ( this.isPlaylistActive() )
					if ( this.playlist == null || this.playlist.getCurrentIndex() != this.currentTrack )
						newShowItem = true;
			if ( showItem != newShowItem )
			{
				this.gotoTrackItem.setVisible( newShowItem );
				// The menu is rebuilt only on a real change, so frequent broadcasts do not rebuild
				// it each time.
				this.invalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTime(final String time)
	{
		if ( this.totalTimeText == null )
			this.totalTimeText = (TextView) findViewById( R.id.time_total );
		if ( this.totalTimeText != null )
			this.totalTimeText.setText( time );
	}
	
	/**
	 * Every entry is compared with its current visibility, and the menu is invalidated once, at
	 * the end, only if any entry changed.
	 */
	final void updateMenuItems()
	{
		boolean invalidate = false;
		if ( this.cacheService != null && this.playlist != null )
		{
			final String uri = this.getCurrentUri();
			boolean shouldDownload = false;
			// shouldDownload means the item is downloadable and not yet stored in the cache.
			final AudioItem item = this.playlist.getItem( this.currentTrack );
			if ( item != null && item.isDownloadable() )
				if ( !this.cacheService.isStored( uri ) )
					shouldDownload = true;
			if ( this.downloadItem != null )
			{
				final boolean showItem = this.downloadItem.isVisible();
				boolean newShowItem = false;
				// Download also needs a status that allows fetching, for example NONE or
				// CANCELLED.
				if ( shouldDownload && this.isDownloadable( uri ) )
					newShowItem = true;
				if ( showItem != newShowItem )
				{
					this.downloadItem.setVisible( newShowItem );
					invalidate = true;
				}
			}
			if ( this.cancelDownloadItem != null )
			{
				final boolean showItem = this.cancelDownloadItem.isVisible();
				boolean newShowItem = false;
				// Here only DOWNLOADING shows the cancel entry; onPrepareOptionsMenu also shows it
				// for QUEUED.
				if ( shouldDownload )
					if ( this.cacheService != null )
					{
						final CacheStatus status = this.cacheService.getStatus( uri );
						if ( status == CacheStatus.DOWNLOADING )
							newShowItem = true;
					}
				if ( showItem != newShowItem )
				{
					this.cancelDownloadItem.setVisible( newShowItem );
					invalidate = true;
				}
			}
			if ( this.deleteItem != null )
			{
				final boolean showItem = this.deleteItem.isVisible();
				boolean newShowItem = false;
				if ( shouldDownload )
					if ( this.cacheService.isStored( this.getCurrentUri() ) )
						newShowItem = true;
				if ( showItem != newShowItem )
				{
					this.deleteItem.setVisible( newShowItem );
					invalidate = true;
				}
			}
		} else
		{
			// Without a cache or a playlist, all three entries are hidden.
			if ( this.downloadItem != null && this.downloadItem.isVisible() )
			{
				this.downloadItem.setVisible( false );
				invalidate = true;
			}
			if ( this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible() )
			{
				this.cancelDownloadItem.setVisible( false );
				invalidate = true;
			}
			if ( this.deleteItem != null && this.deleteItem.isVisible() )
			{
				this.deleteItem.setVisible( false );
				invalidate = true;
			}
		}
		if ( invalidate )
			this.invalidateOptionsMenu();
	}
	
	final void setCurrentTime(final String time)
	{
		if ( this.currentTimeText == null )
			this.currentTimeText = (TextView) findViewById( R.id.time_current );
		if ( this.currentTimeText != null )
			this.currentTimeText.setText( time );
	}
	
	/**
	 * Uses the same lazy lookup as getSeekBar, then shows position 0 and "0:00".
	 */
	final void resetProgress()
	{
		if ( this.seekBar == null )
			this.seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( this.seekBar != null )
			this.seekBar.setProgress( 0 );
		this.setCurrentTime( "0:00" );
	}
	
	/**
	 * Takes live duration and position from the player when it is prepared on the shown track;
	 * otherwise it shows the cache's resume point. Either way it installs the seek listener and
	 * syncs the buttons. It does nothing without a seek bar view or a bound player.
	 */
	final void updateSeekBar()
	{
		// Looked up on every call, unlike getSeekBar, so the field follows the current layout.
		this.seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( this.seekBar != null && this.audioService != null )
		{
			boolean sameTrack = false;
			if ( this.playlist != null )
				if ( this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) )
					if ( this.audioService.getTrackIndex() == this.currentTrack )
						sameTrack = true;
			if ( this.audioService.isPrepared() && sameTrack )
			{
				// The maximum and position both come from the player in milliseconds, matching the
				// milliseconds that showTrack sets.
				this.seekBar.setMax( this.audioService.getDuration() );
				final int pos = this.audioService.getPosition();
				if ( pos > 0 )
				{
					this.seekBar.setProgress( pos );
					this.setCurrentTime( TimeFormatter.formatMillis( pos ) );
				} else
				{
					this.seekBar.setProgress( 0 );
					this.setCurrentTime( "0:00" );
				}
				final int duration = this.audioService.getDuration();
				if ( duration > 0 )
					this.setTotalTime( TimeFormatter.formatMillis( duration ) );
				else
					this.setTotalTime( "0:00" );
				if ( this.audioService.isPlaying() )
					this.seekBar.postDelayed( this.progressUpdater, 1000L );
			} else
			{
				AudioItem item = null;
				if ( this.playlist != null )
					item = this.playlist.getItem( this.currentTrack );
				if ( this.cacheService != null && item != null )
				{
					final int seek = this.cacheService.getInt( item.getUri() );
					if ( seek > 0 )
					{
						this.seekBar.setProgress( seek );
						this.setCurrentTime( TimeFormatter.formatMillis( seek ) );
					} else
					{
						this.seekBar.setProgress( 0 );
						this.setCurrentTime( "0:00" );
					}
				} else
				{
					this.seekBar.setProgress( 0 );
				}
			}
			// A new listener on each call replaces the previous one, since a SeekBar keeps a
			// single change listener.
			this.seekBar.setOnSeekBarChangeListener( new SeekChangeListener( this ) );
			// The pause button shows only when the player is playing the shown track.
			this.updatePlayButtons( this.audioService.isPlaying() && sameTrack );
		}
	}
	
	final void startProgressIndicator()
	{
		if ( this.timeBlinker != null )
			this.timeBlinker.start();
	}
	
	final void stopProgressIndicator()
	{
		// Stops only when the time view is known. The view is made visible again because blinking
		// may have left it hidden.
		if ( this.timeBlinker != null && this.currentTimeText != null )
		{
			this.timeBlinker.stop();
			this.currentTimeText.setVisibility( View.VISIBLE );
		}
	}
	
	public void onBackPressed()
	{
		LifecycleHelper.onBackPressed( this );
		this.finish();
	}
	
	/**
	 * Ids 11 to 19 are the entries added in onCreateContextMenu. While the cache is unbound,
	 * downloads and deletes are sent as intents to AudioCacheService so the started service
	 * handles them.
	 */
	public boolean onContextItemSelected(final android.view.MenuItem item)
	{
		boolean success = true;
		switch ( item.getItemId() )
		{
			case 11:
			{
			    if ( this.cacheService != null )
			    {
			        this.cacheService.downloadAudio(this.getCurrentUri(), false, true);
			    } else
			    {
			    	Intent i = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    	i.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUri());
			    	i.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", true);
			    	startService(i);
			    }
			    Analytics.trackEvent("Podcast Episode", "Play", "Podcast23701");
			    break;
			}
			case 12:
			{
			    if ( this.cacheService != null )
			    {
			        this.cacheService.downloadAudio(this.getCurrentUri(), false, false);
			    } else
			    {
			    	Intent i = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    	i.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUri());
			    	i.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
			    	startService(i);
			    }
			    break;
			}
			case 13:
			{
			    if ( this.cacheService != null )
			        this.cacheService.cancelDownload( this.getCurrentUri() );
			    break;
			}
			case 14:
			{
			    startPlayback( PlayMode.STREAM );
			    Analytics.trackEvent("Podcast Episode", "Play", "Podcast23701");
			    break;
			}
			case 15:
			{
			    startPlayback( this.playMode );
			    Analytics.trackEvent("Podcast Episode", "Play", "Podcast23701");
			    break;
			}
			case 16:
			{
			    // Pauses only when the service holds the shown track.
			    if ( this.isCurrentTrackPlaying() )
			        this.pausePlayback();
			    break;
			}
			case 17:
			{
			    if ( this.isPlaylistActive() )
			    {
			    	Intent i = new Intent("com.mivorio.dev628627.app632119.audio.action.STOP", null, getApplicationContext(), AudioService.class);
			    	startService(i);
			    }
			    break;
			}
			case 18:
			{
			    // Rewinds the player and clears the resume point of the playlist's current item.
			    // The bar is reset only when that item is the shown one.
			    if ( this.isPlaylistActive() )
			    {
			        this.audioService.seekTo( 0 );
			        if ( this.cacheService != null && this.playlist != null )
			        {
			            final AudioItem curItem = this.playlist.getCurrentItem();
			            if ( curItem != null )
			                this.cacheService.putInt( curItem.getUri(), 0 );
			        }
			        if ( this.getSeekBar() != null && this.isCurrentTrackPlaying() )
			        {
			            this.seekBar.setProgress( 0 );
			            this.setCurrentTime( "0:00" );
			        }
			    }
			    break;
			}
			case 19:
			{
			    if ( this.cacheService != null )
			    {
			        this.cacheService.deleteItem( this.getCurrentUri() );
			    } else
			    {
			    	Intent i = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			    	i.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUri());
			    	startService(i);
			    }
			    break;
			}
			default:
			    success = super.onContextItemSelected(item);
			    break;
		}
		return success;
	}
	
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		this.setContentView( R.layout.podcast_episode_podcast23701 );
		Analytics.init( this );
		TextView statusText = (TextView) this.findViewById( R.id.status_text );
		if ( statusText != null )
		{
			try
			{
				// If the color string fails to parse, the text keeps its layout color.
				statusText.setTextColor( ColorUtils.parseColorString( "#bebebe" ) );
			} catch ( IllegalArgumentException ex )
			{
			}
		}
		if ( this.playButton == null )
			this.playButton = (ImageButton) this.findViewById( R.id.play );
		if ( this.playButton != null )
		{
			this.playButton.setOnClickListener( this.playClickListener );
			this.registerForContextMenu( this.playButton );
		}
		if ( this.pauseButton == null )
			this.pauseButton = (ImageButton) this.findViewById( R.id.pause );
		if ( this.pauseButton != null )
		{
			this.pauseButton.setOnClickListener( this.pauseClickListener );
			this.registerForContextMenu( this.pauseButton );
		}
		if ( this.buttonsView == null )
			this.buttonsView = this.findViewById( R.id.buttons );
		if ( this.buttonsView != null )
			this.registerForContextMenu( this.buttonsView );
		// The title index is found by the podcast activity's class name, and it is looked up only
		// once per instance.
		if ( this.titleIndex == -1 )
			this.titleIndex = ActionBarHelper.getActivityIndex( this, "com.mivorio.dev628627.app632119.Podcast23701" );
		final ActionBar bar = this.getSupportActionBar();
		if ( bar != null )
		{
			ActionBarHelper.setupActionBar( bar, true, Podcast23701_Episode.actionBarIcons.getIcon( this, "list" ) );
			if ( this.titleIndex >= 0 )
				ActionBarHelper.setActionBarTitle( bar, ActionBarHelper.getTitle( this, this.titleIndex ) );
			else
				ActionBarHelper.setActionBarTitle( bar, this.getString( R.string.app_name ) );
		}
		this.backgroundImage = (ImageView) this.findViewById( R.id.background_image );
		if ( this.backgroundImage != null )
			ImageLoader.loadImage( this.backgroundImage, this.getResources(), R.drawable.podcast23701_background_image );
		final View frosting = this.findViewById( R.id.background_frosting );
		if ( frosting != null )
			frosting.setBackgroundColor( 2134061875 );
		if ( savedInstanceState != null )
		{
			// "Track" is the key onSaveInstanceState writes.
			this.currentTrack = savedInstanceState.getInt( "Track" );
			if ( this.playlist != null && this.currentTrack != -1 )
				this.showTrack( this.currentTrack );
		}
		if ( this.playlist != null && this.currentTrack == -1 )
		{
			final Intent intent = this.getIntent();
			if ( intent != null )
			{
				// TRACK_INDEX from the starting intent selects the episode, and it is -1 when
				// absent.
				final int trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
				this.playlist = Podcast23701_PlaylistManager.getCurrentPlaylist();
				this.showTrack( trackIndex );
			}
		}
		LifecycleHelper.onCreate( this );
		// Volume keys adjust the music stream while this screen is shown.
		this.setVolumeControlStream( AudioManager.STREAM_MUSIC );
	}
	
	/**
	 * The entries depend on the state. An uncached downloadable item offers download, cancel and
	 * stream. Otherwise, with a bound player, the entries are play, pause or stop depending on
	 * what the player does. Rewind and delete are added by position and cache state. All of this
	 * needs a bound cache and a playlist.
	 */
	public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu( menu, view, menuInfo );
		if ( menu != null )
		{
			menu.setHeaderTitle( R.string.audio_context_menu_title );
			if ( this.cacheService != null && this.playlist != null )
			{
				final AudioItem item = this.playlist.getItem( this.currentTrack );
				if ( item != null && item.isDownloadable() && !this.cacheService.isStored( this.getCurrentUri() ) )
				{
					if ( Podcast23701_Episode.downloadAllowed && this.isDownloadable( this.getCurrentUri() ) )
					{
						addMenuItem( menu, 11, R.string.audio_context_menu_download_and_play );
						addMenuItem( menu, 12, R.string.audio_context_menu_download );
					}
					if ( this.isQueuedOrDownloading( this.getCurrentUri() ) )
					{
						addMenuItem( menu, 13, R.string.audio_context_menu_cancel_download );
					}
					boolean showStream = false;
					if ( this.cacheService != null )
					{
						final String uri = this.getCurrentUri();
						final CacheStatus status = this.cacheService.getStatus( uri );
						// Stream is offered only when the cache status is not one in which the
						// file is already streaming, being fetched, fetched, playing or paused.
						if ( status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED )
							showStream = true;
					}
					if ( showStream )
					{
						addMenuItem( menu, 14, R.string.audio_context_menu_stream );
					}
					if ( this.isCurrentTrackPlaying() && this.audioService.isPlaying() )
						addMenuItem( menu, 16, R.string.audio_context_menu_pause );
					if ( this.isCurrentTrackPlaying() && ( this.audioService.isPlaying() || this.audioService.isPaused() ) )
						addMenuItem( menu, 17, R.string.audio_context_menu_stop );
				} else if ( this.audioService != null )
				{
					if ( !this.isCurrentTrackPlaying() || !this.audioService.isPlaying() )
						addMenuItem( menu, 15, R.string.audio_context_menu_play );
					if ( this.isCurrentTrackPlaying() && this.audioService.isPlaying() )
						addMenuItem( menu, 16, R.string.audio_context_menu_pause );
					if ( this.isCurrentTrackPlaying() && ( this.audioService.isPlaying() || this.audioService.isPaused() ) )
						addMenuItem( menu, 17, R.string.audio_context_menu_stop );
				} else if ( !this.isCurrentTrackPlaying() || !this.audioService.isPlaying() )
					addMenuItem( menu, 15, R.string.audio_context_menu_play );
				// Rewind appears only when the bar has moved past 0.
				if ( this.seekBar != null && this.seekBar.getProgress() > 0 )
					addMenuItem( menu, 18, R.string.audio_context_menu_rewind );
				if ( this.cacheService.isStored( this.getCurrentUri() ) )
					addMenuItem( menu, 19, R.string.audio_context_menu_delete );
			}
		}
	}
	
	/**
	 * Id 0 builds the about dialog, whose analytics notice onPrepareDialog refreshes.
	 */
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		switch ( id )
		{
			case 0:
			{
			    dialog = AboutDialogHelper.createAboutDialog( this );
			    break;
			}
			default:
			{
			    dialog = super.onCreateDialog( id );
			    break;
			}
		}
		return dialog;
	}
	
	/**
	 * Keeps references to the entries that updateMenuItems, updateGotoMenu and
	 * onPrepareOptionsMenu show and hide.
	 */
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate( R.menu.podcast_episode_options_menu, menu );
		this.gotoTrackItem = menu.findItem( R.id.goto_current_track );
		this.downloadItem = menu.findItem( R.id.download );
		this.cancelDownloadItem = menu.findItem( R.id.cancel_download );
		this.deleteItem = menu.findItem( R.id.delete );
		if ( this.showShareOption )
		{
			final MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				final ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if ( shareActionProvider != null )
				{
					shareActionProvider.setHistoryFileName( "share_history.xml" );
					String extraText = "";
					final String albumArtist = this.getTitle().toString();
					if ( this.playlist != null )
					{
						final AudioItem currentItem = this.playlist.getItem( this.currentTrack );
						if ( currentItem != null )
						{
							extraText = currentItem.getTitle();
							final String artist = currentItem.getArtist();
							final String title = currentItem.getAlbum();
							final String songDate = currentItem.getDate();
							final boolean hasArtist = artist != null && artist.length() > 0;
							final boolean hasTitle = title != null && title.length() > 0;
							final boolean hasDate = songDate != null && songDate.length() > 0;
							// Builds the share text. For example, title "Talk", artist "Host",
							// album "Show" and a date give "Talk (Host, Show, <date>) <uri>"; a
							// date alone gives "Talk (<date>) <uri>"; none of the three gives
							// "Talk <uri>".
							if ( hasArtist || hasTitle || hasDate )
							{
								extraText += " (";
								if ( hasArtist )
								{
									extraText += artist;
									if ( hasTitle )
										extraText = extraText + ", " + title;
									if ( hasDate )
									{
										final Date date = DateParser.parse( songDate );
										if ( date != null )
											extraText = extraText + ", " + DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
									}
								} else if ( hasTitle )
								{
									extraText += title;
									if ( hasDate )
									{
										final Date date = DateParser.parse( songDate );
										if ( date != null )
											extraText = extraText + ", " + DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
									}
								}
								if ( hasDate && !hasArtist && !hasTitle )
								{
									final Date date = DateParser.parse( songDate );
									if ( date != null )
										extraText += DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
								}
								extraText += ")";
							}
							extraText = extraText + " " + currentItem.getUri();
						}
					} else
					{
						// Without a playlist, the activity title is shared instead.
						extraText = albumArtist;
					}
					final Intent shareIntent = new Intent( "android.intent.action.SEND" );
					shareIntent.setType( "text/plain" );
					shareIntent.putExtra( "android.intent.extra.TEXT", this.getString( R.string.listening_to, new Object[] {extraText} ) );
					shareActionProvider.setShareIntent( shareIntent );
				}
			}
		} else
		{
			menu.removeItem( R.id.share );
		}
		ActionBarHelper.addMenuItems( inflater, menu );
		return super.onCreateOptionsMenu( menu );
	}

	/**
	 * Stops blinking and drops the background drawables so the loaded image is not held by this
	 * instance.
	 */
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy( this );
		super.onDestroy();
		if ( this.timeBlinker != null )
			this.timeBlinker.stop();
		if ( this.backgroundImage != null )
		{
			this.backgroundImage.setImageDrawable( null );
			this.backgroundImage.setBackgroundDrawable( null );
			this.backgroundImage = null;
		}
	}
	
	/**
	 * A new intent replaces the playlist only when the manager has one. A missing TRACK_INDEX
	 * keeps the shown track.
	 */
	protected void onNewIntent(final Intent intent)
	{
		if ( intent != null )
		{
			this.setIntent( intent );
			final Playlist theList = Podcast23701_PlaylistManager.getCurrentPlaylist();
			if ( theList != null )
				this.playlist = theList;
			final int trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
			if ( trackIndex != -1 )
				this.showTrack( trackIndex );
		}
	}

	/**
	 * Mirrors the context menu actions, including the intent fallbacks used while the cache is
	 * unbound.
	 */
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean success = true;
		switch ( item.getItemId() )
		{
			case R.id.stop:
			{
			    if ( this.isPlaylistActive() )
			    {
			    	Intent i = new Intent("com.mivorio.dev628627.app632119.audio.action.STOP", null, getApplicationContext(), AudioService.class);
			    	startService(i);
			    }
			    break;
			}
			case R.id.preferences:
			{
			    this.startActivity( new Intent( this, PodcastPreferences.class ) );
			    break;
			}
			case R.id.download:
			{
			    if ( this.cacheService != null )
			    {
			        this.cacheService.downloadAudio(getCurrentUri(), false, false);
			    } else
			    {
			    	Intent i = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    	i.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUri());
			    	i.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
			    	startService(i);
			    }
			    break;
			}
			case R.id.cancel_download:
			{
			    if ( this.cacheService != null )
			        this.cacheService.cancelDownload( this.getCurrentUri() );
			    break;
			}
			case R.id.goto_current_track:
			{
			    if ( this.playlist != null )
			    {
			        final int current = this.playlist.getCurrentIndex();
			        // -1 means the playlist has no current track, which is reported with a toast.
			        if ( current != -1 )
			        {
			            this.showTrack( current );
			        } else
			        {
			            Toast.makeText( this, R.string.no_current_track, 1 ).show();
			            break;
			        }
			    } else
			    {
			        Toast.makeText( this, R.string.error_no_playlist, 1 ).show();
			        break;
			    }
			    break;
			}
			case R.id.rewind:
			{
			    if ( this.isPlaylistActive() )
			    {
			        this.audioService.seekTo( 0 );
			        if ( this.cacheService != null && this.playlist != null )
			        {
			            final AudioItem currentItem = this.playlist.getCurrentItem();
			            if ( currentItem != null )
			                this.cacheService.putInt( currentItem.getUri(), 0 );
			        }
			        if ( this.getSeekBar() != null && this.isCurrentTrackPlaying() )
			        {
			            this.seekBar.setProgress( 0 );
			            this.setCurrentTime( "0:00" );
			        }
			    }
			    break;
			}
			case R.id.delete:
			{
			    if ( this.cacheService != null )
			    {
			        this.cacheService.deleteItem( this.getCurrentUri() );
			    } else
			    {
			    	Intent i = new Intent("com.mivorio.dev628627.app632119.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			    	i.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", getCurrentUri());
			    	startService(i);
			    }
			    break;
			}
			default:
			{
			    // Other ids go to the action bar helper, then to the superclass; false only when
			    // neither handles it.
			    if ( !ActionBarHelper.handleMenuItem( this, item ) && !super.onOptionsItemSelected( item ) )
			        success = false;
			    break;
			}
		}
		return success;
	}
	
	protected void onPause()
	{
		LifecycleHelper.onPause( this );
		super.onPause();
	}
	
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 0)
			AboutDialogHelper.refreshAnalyticsNotice( dialog );
	}
	
	/**
	 * Runs each time the menu is shown, so the visibility is recomputed from the current state
	 * rather than compared as updateMenuItems does.
	 */
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		if ( this.gotoTrackItem != null )
			if ( this.playlist != null && this.audioService != null )
			{
				final boolean samePlaylist = this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
				final int current = this.playlist.getCurrentIndex();
				// For example, current 3 with shown track 5 shows the entry; current -1 or 5 hides
				// it.
				this.gotoTrackItem.setVisible( samePlaylist && current != -1 && current != this.currentTrack );
			} else
			{
				this.gotoTrackItem.setVisible( false );
			}
		if ( !Podcast23701_Episode.downloadAllowed || this.cacheService == null || this.playlist == null )
		{
			if ( this.downloadItem != null )
				this.downloadItem.setVisible( false );
			if ( this.cancelDownloadItem != null )
				this.cancelDownloadItem.setVisible( false );
			if ( this.deleteItem != null )
				this.deleteItem.setVisible( false );
		} else
		{
			final String uri = this.getCurrentUri();
			boolean shouldDownload = false;
			final AudioItem item2 = this.playlist.getItem( this.currentTrack );
			if ( item2 != null && item2.isDownloadable() )
				if ( !this.cacheService.isStored( uri ) )
					shouldDownload = true;
			if ( this.downloadItem != null )
				this.downloadItem.setVisible( shouldDownload && this.isDownloadable( uri ) );
			if ( this.cancelDownloadItem != null )
				this.cancelDownloadItem.setVisible( shouldDownload && this.isQueuedOrDownloading( uri ) );
			if ( this.deleteItem != null )
				this.deleteItem.setVisible( shouldDownload && this.cacheService.isStored( this.getCurrentUri() ) );
		}
		return super.onPrepareOptionsMenu( menu );
	}

	protected void onRestoreInstanceState(final Bundle state)
	{
		super.onRestoreInstanceState( state );
	}
	
	protected void onResume()
	{
		super.onResume();
		LifecycleHelper.onResume( this );
	}
	
	public Object onRetainNonConfigurationInstance()
	{
		return super.onRetainNonConfigurationInstance();
	}

	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState( outState );
		// Read back in onCreate when the activity is recreated.
		outState.putInt( "Track", this.currentTrack );
	}
	
	protected void onStart()
	{
		super.onStart();
		LifecycleHelper.onStart( this );
		// The playlist comes from the shared manager if this instance has none yet.
		if ( this.playlist == null )
		{
			this.playlist = Podcast23701_PlaylistManager.getCurrentPlaylist();
			this.playlist = Podcast23701_PlaylistManager.getCurrentPlaylist();
		}
		if ( this.playlist != null )
			if ( this.currentTrack != -1 )
			{
				this.showTrack( this.currentTrack );
			} else
			{
				final Intent intent = this.getIntent();
				if ( intent != null )
				{
					final int trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
					if ( trackIndex != -1 )
						this.showTrack( trackIndex );
				}
			}
		// Re-read on each start, so a preference changed elsewhere takes effect on return.
		this.playMode = PodcastPreferences.getPlayMode( this );
		// The bound and binding flags stop a second bind while one is pending or active.
		if ( !this.playerBound && !this.playerBinding )
		{
			this.playerBinding = true;
			final Intent serviceIntent = new Intent( "com.mivorio.dev628627.app632119.audio.action.START", null, this.getApplicationContext(), AudioService.class );
			// Player type 2 matches what the audio receiver accepts.
			serviceIntent.putExtra( "com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2 );
			this.bindService( serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE );
		}
		if ( !this.cacheServiceBound && !this.cacheServiceBinding )
		{
			this.cacheServiceBinding = true;
			final Intent cacheServiceIntent = new Intent( "com.mivorio.dev628627.app632119.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class );
			this.bindService( cacheServiceIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE );
		}
		// Each receiver is registered only when its field is null. onStop unregisters it and
		// clears the field, so each start and stop pair registers it once.
		if ( this.audioReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED" );
			filter.addAction( "com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.mivorio.dev628627.app632119.broadcast.ERROR" );
			filter.addCategory( "android.intent.category.DEFAULT" );
			this.audioReceiver = new Podcast23701_Episode$AudioServiceReceiver( this );
			if ( this.audioReceiver != null )
				this.registerReceiver( this.audioReceiver, filter );
		}
		if ( this.downloaderReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev628627.app632119.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.mivorio.dev628627.app632119.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "com.mivorio.dev628627.app632119.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.mivorio.dev628627.app632119.FileDownloader.broadcast.ERROR" );
			filter.addCategory( "android.intent.category.DEFAULT" );
			this.downloaderReceiver = new Podcast23701_Episode$FileDownloaderReceiver( this );
			if ( this.downloaderReceiver != null )
				this.registerReceiver( this.downloaderReceiver, filter );
		}
		if ( this.cacheReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED" );
			filter.addAction( "com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE" );
			filter.addAction( "com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE" );
			filter.addAction( "com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED" );
			filter.addAction( "com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED" );
			filter.addAction( "com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR" );
			filter.addCategory( "android.intent.category.DEFAULT" );
			this.cacheReceiver = new Podcast23701_Episode$AudioCacheServiceReceiver( this );
			if ( this.cacheReceiver != null )
				this.registerReceiver( this.cacheReceiver, filter );
		}
		// Shows the player's or the cache's position at once. Until the player connects, it does
		// nothing, and the connection callback calls it again.
		this.updateSeekBar();
		Analytics.startSession( this, "Podcast Episode" );
	}
	
	protected void onStop()
	{
		super.onStop();
		if ( this.cacheService != null )
		{
			// Saving runs while the cache is still bound. Without the binding, a SAVE_CACHE intent
			// asks the service to do it.
			this.cacheService.startSaving( "Podcast23701_cache.dat" );
		} else
		{
			Intent cacheIntent = new Intent( "com.mivorio.dev628627.app632119.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class );
			cacheIntent.putExtra( "com.mivorio.dev628627.app632119.extra.FILENAME", "Podcast23701_cache.dat" );
			this.startService( cacheIntent );
		}
		if ( this.playerBound || this.playerBinding )
		{
			// unbindService does not trigger onServiceDisconnected, so the fields are cleared here
			// by hand.
			this.unbindService( this.playerConnection );
			this.playerBound = false;
			this.playerBinding = false;
			this.audioService = null;
		}
		if ( this.cacheServiceBound || this.cacheServiceBinding )
		{
			this.unbindService( this.cacheServiceConnection );
			this.cacheServiceBound = false;
			this.cacheServiceBinding = false;
			this.cacheService = null;
		}
		if ( this.audioReceiver != null )
		{
			this.unregisterReceiver( this.audioReceiver );
			this.audioReceiver = null;
		}
		if ( this.downloaderReceiver != null )
		{
			this.unregisterReceiver( this.downloaderReceiver );
			this.downloaderReceiver = null;
		}
		if ( this.cacheReceiver != null )
		{
			this.unregisterReceiver( this.cacheReceiver );
			this.cacheReceiver = null;
		}
		// The view fields are cleared so the next start looks them up again.
		this.statusText = null;
		this.seekBar = null;
		LifecycleHelper.onStop( this );
		Analytics.endSession( this );
	}

	/**
	 * A tap on play plays the shown track in the user's play mode and logs the play.
	 */
	static final class PlayClickListener implements View.OnClickListener
	{
		final Podcast23701_Episode episode;

		private PlayClickListener(final Podcast23701_Episode episode)
		{
			this.episode = episode;
		}

		PlayClickListener(final Podcast23701_Episode episode, final byte unused)
		{
			this(episode);
		}

		@Override
		public void onClick(final View view)
		{
			episode.startPlayback(episode.playMode);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast23701");
		}
	}

	/**
	 * A tap on pause pauses the shown track when the player holds it.
	 */
	static final class PauseClickListener implements View.OnClickListener
	{
		final Podcast23701_Episode episode;

		private PauseClickListener(final Podcast23701_Episode episode)
		{
			this.episode = episode;
		}

		PauseClickListener(final Podcast23701_Episode episode, final byte unused)
		{
			this(episode);
		}

		@Override
		public void onClick(final View view)
		{
			episode.pausePlayback();
		}
	}

	/**
	 * Keeps audioService in step with the binding. The service gets this screen's playlist unless
	 * it plays another one; with no playlist of its own the screen shows the service's, when that
	 * belongs to this screen.
	 */
	static final class PlayerConnection implements ServiceConnection
	{
		final Podcast23701_Episode episode;

		PlayerConnection(final Podcast23701_Episode episode)
		{
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			// The binder must be a ServiceBinder whose service is an AudioService; otherwise the
			// casts throw.
			episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
			episode.playerBound = true;
			episode.playerBinding = false;
			episode.updateSeekBar();
			if (episode.playlist != null)
			{
				final Playlist serviceList = episode.audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this screen's playlist.
				if (serviceList == null || serviceList.size() == 0)
				{
					episode.audioService.setPlaylist(episode.playlist);
					episode.audioService.resetPlayer();
				}
				else if (episode.playlist.isSamePlaylist(serviceList))
				{
					// For the same playlist the screen uses the service's instance, so the current
					// index and state are shared.
					episode.playlist = serviceList;
				}
				else if (serviceList.getPlaybackState() == PlaybackState.Stopped)
				{
					episode.audioService.setPlaylist(episode.playlist);
					episode.audioService.resetPlayer();
				}
				episode.invalidateOptionsMenu();
				// When the player is paused on the shown item, blinking starts at once instead of
				// waiting for a broadcast.
				if (episode.playlist.getCurrentIndex() == episode.currentTrack
						&& episode.audioService.getState() == PlaybackState.Paused
						&& AudioItem.isSame(episode.playlist.getCurrentItem(), episode.audioService.getCurrentItem()))
				{
					episode.startProgressIndicator();
				}
			}
			else
			{
				final Playlist serviceList = episode.audioService.getPlaylist();
				// Without a playlist of its own, the screen takes the service's playlist only when
				// the owner type is 2 and the playlist names this screen's class, and then it
				// shows that playlist's current track.
				if (serviceList != null && serviceList.size() > 0 && episode.audioService.getOwnerType() == 2
						&& episode.getClass().getName().equals(serviceList.getEpisodeClassName()))
				{
					episode.playlist = serviceList;
					episode.showTrack(serviceList.getCurrentIndex());
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			episode.playerBound = false;
			episode.audioService = null;
		}
	}

	/**
	 * Keeps cacheService in step with the binding; the shown track's status and saved position
	 * come from the cache once it is bound.
	 */
	static final class CacheServiceConnection implements ServiceConnection
	{
		final Podcast23701_Episode episode;

		CacheServiceConnection(final Podcast23701_Episode episode)
		{
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			// The binder must be a ServiceBinder whose service is an AudioCacheService.
			episode.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
			episode.cacheServiceBound = true;
			episode.cacheServiceBinding = false;
			// This is the same file name that onStop saves to and that the cache receiver's LOADED
			// check accepts.
			episode.cacheService.switchCache("Podcast23701_cache.dat");
			if (episode.playlist != null)
			{
				final AudioItem item = episode.playlist.getItem(episode.currentTrack);
				if (item != null)
				{
					episode.refreshStatus(item.getUri());
					// While the player holds the shown track its live position wins, so the saved
					// one is not applied.
					if (!episode.isCurrentTrackPlaying())
					{
						episode.updateProgressFor(item.getUri());
					}
				}
				episode.updateMenuItems();
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			episode.cacheServiceBound = false;
			episode.cacheService = null;
		}
	}

	/**
	 * Blinks the time while the track is paused.
	 */
	static final class ProgressCallback implements Runnable
	{
		final Podcast23701_Episode episode;
		private boolean visible;

		ProgressCallback(final Podcast23701_Episode episode)
		{
			this.episode = episode;
		}

		@Override
		public void run()
		{
			if (episode.currentTimeText != null)
			{
				// The flag starts false, so the first run hides the time, the next shows it, and
				// so on. Without a time view nothing toggles.
				episode.currentTimeText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				visible = !visible;
			}
		}
	}

	/**
	 * Shows the playing position, again every second while playing.
	 */
	static final class ProgressUpdater implements Runnable
	{
		final Podcast23701_Episode episode;

		ProgressUpdater(final Podcast23701_Episode episode)
		{
			this.episode = episode;
		}

		@Override
		public void run()
		{
			// updateSeekBar reposts this runnable one second later while the player is playing.
			episode.updateSeekBar();
		}
	}

	/**
	 * A drag of the seek bar seeks when the shown track plays, and is kept as its saved position.
	 */
	static final class SeekChangeListener implements SeekBar.OnSeekBarChangeListener
	{
		final Podcast23701_Episode episode;

		SeekChangeListener(final Podcast23701_Episode episode)
		{
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
		{
			// Only user drags count, so setProgress calls from updateSeekBar do not seek the
			// player back.
			if (fromUser)
			{
				if (episode.isCurrentTrackPlaying())
				{
					// The player is sought only when it holds the shown track; otherwise the drag
					// just sets the resume point.
					episode.audioService.seekTo(progress);
				}
				episode.setCurrentTime(TimeFormatter.formatMillis(progress));
				if (episode.cacheService != null)
				{
					episode.cacheService.putInt(episode.getCurrentUri(), progress);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(final SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar)
		{
		}
	}

	/**
	 * Replaces the "deleted" notice by the track's status.
	 */
	static final class ClearStatusRunnable implements Runnable
	{
		final Podcast23701_Episode$AudioCacheServiceReceiver receiver;

		ClearStatusRunnable(final Podcast23701_Episode$AudioCacheServiceReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void run()
		{
			// Precedence goes playing, then paused, then the cache status. With neither service
			// bound, the notice stays up.
			final Podcast23701_Episode episode = receiver.episode;
			if (episode.audioService != null && episode.audioService.isPlaying())
			{
				episode.showStatus(CacheStatus.PLAYING);
			}
			else if (episode.audioService != null && episode.audioService.isPaused())
			{
				episode.showStatus(CacheStatus.PAUSED);
			}
			else if (episode.cacheService != null)
			{
				episode.showStatus(episode.cacheService.getStatus(episode.getCurrentUri()));
			}
			episode.updateMenuItems();
		}
	}
}
