/*
 * Runs an Android service that keeps an audio cache map keyed by source URI, and hands file work
 * to other services: downloading and deleting audio, and saving or loading the whole map to a
 * named file. Commands arrive as intents in onStartCommand or as direct calls through the binder.
 * Each long job is started with startService, and its outcome comes back as a broadcast. One of
 * three inner receivers turns that broadcast into cache updates and this service's own broadcasts.
 * The saving, loading and file-name fields are shared between the start methods and the receivers,
 * so a cache switch saves the loaded file before loading the next one.
 */
package com.mivorio.dev628627.app632119;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCache by delegating to the cache field, so a client of the bound service can use
 * it like the map itself.
 */
public class AudioCacheService extends Service implements AudioCache
{
	/**
	 * A null receiver field means that receiver is not registered; onCreate fills these fields and
	 * onDestroy unregisters them and sets them back to null.
	 */
	private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler = new Handler();
	/**
	 * Set by addListener; the cache object gets its own listeners separately, in onCreate and when
	 * a cache is loaded.
	 */
	CacheListener listener;
	AudioCache cache;
	/**
	 * Each flag is true from startSaving or startLoading until the matching receiver sees an
	 * outcome broadcast for the same file name.
	 */
	boolean saving,loading;
	/**
	 * An empty loadedFileName means no cache file has been loaded yet. pendingFileName holds a
	 * file that switchCache wants loaded after the current save. savingFileName and
	 * loadingFileName name the job in flight, or are empty when none is running; the receivers
	 * compare against them to ignore broadcasts about other files.
	 */
	String loadedFileName = "", pendingFileName = "", savingFileName, loadingFileName;
	
	public AudioCacheService()
	{
		// The cache is non-null from construction, before onCreate runs.
		this.cache = new AudioCacheMap();
	}
	
	@Override
	public IBinder onBind(final Intent intent)
	{
		return new ServiceBinder(this);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags,
	                                  final int startId)
	{
		
		final String action = intent.getAction();
		
		// START just brings the service up; the other actions fall through to the chain below, and
		// every path returns START_NOT_STICKY, so the system does not recreate the service after
		// it is killed.
		if (action.equals("com.mivorio.dev628627.app632119.AudioCache.action.START"))
		{
			return START_NOT_STICKY;
		}
		
		if (action.equals("com.mivorio.dev628627.app632119.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default cache file name;
			// LOAD_CACHE below uses the same default.
			if((fileName != null && fileName.length() != 0)!= true)
				{
					fileName = "com.mivorio.dev628627.app632119_cache.dat";
				}
			startSaving(fileName);
		}
		else if(action.equals("com.mivorio.dev628627.app632119.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
			if((fileName != null && fileName.length() != 0 )!=true)
			{
				fileName = "com.mivorio.dev628627.app632119_cache.dat";
			}
			startLoading(fileName);
		}
		else if(action.equals("com.mivorio.dev628627.app632119.AudioCache.action.SET_ITEM")) {
			//Пустой блок...
		}
		else if(action.equals("com.mivorio.dev628627.app632119.AudioCache.action.DOWNLOAD"))
		{
			final String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			final boolean overWrite = intent.getBooleanExtra("com.mivorio.dev628627.app632119.extra.OVERWRITE",false);
			final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY",false);
			// Both flags default to false when the extras are absent; the boolean result of
			// downloadAudio is dropped here.
			downloadAudio(fromUri,overWrite,autoPlay);
		}
		else if (action.equals("com.mivorio.dev628627.app632119.AudioCache.action.DELETE"))
		{
			final String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			deleteItem(fromUri);
		}
		return START_NOT_STICKY;
	}
	
	public void onCreate()
	{
		// Replaces the cache when it is missing or is the shared AudioCacheMap.instance, so the
		// listener below goes on a map owned by this service.
		if(cache == null || cache == AudioCacheMap.instance)
		{
			this.cache = new AudioCacheMap();
		}
		
		cache.addListener(new ServiceCacheListener(this));
		// Each receiver is created and registered only while its field is null, so the same object
		// is not registered twice.
		if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app632119.FileDownloader.broadcast.ERROR");
			// A filter must list every category an intent carries, so matching intents may carry
			// no category or only the default one.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new AudioCacheService.FileDownloaderReceiver(this);
			if(this.downloaderReceiver != null)
			{
				this.registerReceiver(this.downloaderReceiver, filter);
			}
		}
		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheService.AudioCacheSaverReceiver(this);
			if(this.saverReceiver != null)
			{
				this.registerReceiver(this.saverReceiver,filter);
				// Clears any save state before the first save can start, so the startSaving
				// equality check compares against an empty name rather than null.
				this.saving = false;
				this.savingFileName = "";
			}
		}
		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app632119.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev628627.app632119.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver(this);
			if(this.loaderReceiver != null)
			{
				this.registerReceiver(this.loaderReceiver, filter);
				this.loading = false;
				this.loadingFileName = "";
			}
		}
	}
	
	public boolean onUnbind(final Intent intent)
	{
		// Returning true makes Android call onRebind, rather than onBind, when clients bind again
		// later.
		return true;
	}

	public void onDestroy()
	{
		if(this.downloaderReceiver != null)
		{
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving = false;
			this.savingFileName = "";
		}
		if(loaderReceiver != null)
		{
			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingFileName = "";
		}
		// Saves the cache back to the file it was loaded from. startSaving ignores an empty
		// loadedFileName, so a service that never loaded a cache skips this. savingFileName was
		// just reset, so the save starts even if one for the same file was in flight. The saver
		// receiver is already unregistered, so this service never sees the save's outcome.
		this.startSaving(loadedFileName);
		// Detaches the listener before dropping the cache; after this every wrapper method below
		// sees a null cache and does nothing or returns its default.
		if(this.cache != null) this.cache.addListener(null);
		this.cache = null;
	}
	
	/**
	 * Each put method delegates to the cache and does nothing while the cache is null.
	 */
	public final void putInt(String uri, int i)
	{
		if(this.cache != null)
		{
			this.cache.putInt(uri,i);
		}
	}
	
	public final void putBoolean(String uri, boolean b)
	{
		if(this.cache != null)
		{
			this.cache.putBoolean(uri,b);
		}
	}
	
	public final void putStatus(String uri, CacheStatus status)
	{
		if(this.cache != null)
		{
			this.cache.putStatus(uri,status);
		}
	}
	
	public final void putStatusWithInt(String uri, int i, CacheStatus status)
	{
		if(this.cache != null)
		{
			this.cache.putStatusWithInt(uri,i,status);
		}
	}
	
	public final void putString(String uri, String s)
	{
		if(this.cache != null)
		{
			this.cache.putString(uri,s);
		}
	}
	
	public final boolean contains(String uri)
	{
		// With no cache the reads return fixed defaults: false here and in isStored, NONE for
		// status, an empty string for text, -1 from getInt and an empty item from getItem.
		return this.cache != null ? this.cache.contains(uri):false;
	}
	
	public final CacheStatus getStatus(String uri)
	{
		return this.cache != null ? this.cache.getStatus(uri):CacheStatus.NONE;
	}

	public final String getUri(String uri)
	{
		return this.cache != null ? this.cache.getUri(uri):"";
	}
	
	public final String getPath(String uri)
	{
		return this.cache != null ? this.cache.getPath(uri):"";
	}
	
	public final String getTitle(String uri)
	{
		return this.cache != null ? this.cache.getTitle(uri):"";
	}
	
	public final int getInt(String uri)
	{
		return this.cache != null ? this.cache.getInt(uri):-1;
	}
	
	public final CacheItem getItem(String uri)
	{
		return this.cache != null ? this.cache.getItem(uri):CacheItem.empty();
	}
	
	public final String getDirectory()
	{
		return this.cache != null ? this.cache.getDirectory():"";
	}
	
	public final boolean isStored(String uri)
	{
		return this.cache != null ? this.cache.isStored(uri):false;
	}
	
	public final void addListener(CacheListener listener)
	{
		// Keeps only the most recent listener; a later call replaces it and null clears it.
		this.listener = listener;
	}
	
	// Saves the currently loaded cache first; the pending file is loaded once saving finishes
	public final void switchCache(String filename)
	{
		// Null or empty names are ignored. If a save of loadedFileName is already in flight,
		// startSaving drops the repeat, but the queued name still loads when that save ends. For
		// example, with a.dat loaded, a call with b.dat sets pending to b.dat and saves a.dat. Any
		// of the SAVED, CANCELLED or ERROR outcomes for a.dat then starts loading b.dat.
		if (filename != null && filename.length() > 0)
		{
			if (this.loadedFileName == null || this.loadedFileName.length() == 0)
			{
				this.startLoading(filename);
			}
			else
			{
				if (!filename.equals(this.loadedFileName))
				{
					this.pendingFileName = filename;
					this.startSaving(this.loadedFileName);
				}
				else
				{
					// Asking for the file already loaded cancels any switch queued earlier.
					this.pendingFileName = "";
				}
			}
		}
	}
	
	final void startSaving(String filename)
	{
		// Needs a non-empty name and a cache. A request for the file already being saved is
		// dropped. A different file starts a second save and takes over savingFileName, so the
		// receiver then acts only on the later file's result.
		if (filename != null && filename.length() > 0)
		{
			if (this.cache != null)
			{
				if (!filename.equals(this.savingFileName))
				{
					Intent intent = new Intent(this, AudioCacheSaver.class);
					// The cast holds because every value this class assigns to a non-null cache is
					// an AudioCacheMap.
					intent.putExtra("com.mivorio.dev628627.app632119.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
					intent.putExtra("com.mivorio.dev628627.app632119.extra.FILENAME", filename);
					// State is set before startService, so a result broadcast can always be
					// matched against savingFileName.
					this.saving = true;
					this.savingFileName = filename;
					this.startService(intent);
				}
			}
		}
	}
	
	final void startLoading(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (this.cache != null)
			{
				// As with saving, a second request for the file already loading is dropped and a
				// different file takes over loadingFileName.
				if (!filename.equals(this.loadingFileName))
				{
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.mivorio.dev628627.app632119.extra.FILENAME", filename);
					this.loading = true;
					this.loadingFileName = filename;
					this.startService(intent);
					// Loading the queued file clears the queue, so the saver receiver will not
					// start it a second time.
					if (filename.equals(this.pendingFileName))
					{
						this.pendingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Brings the cached statuses of a playlist's items in step with storage and the player, as a
	 * list screen does once its cache is loaded: a stored file that is gone is no longer stored,
	 * a QUEUED download starts, and only the item the player is on keeps a playing status. Stops
	 * early when the task is cancelled; true when a status changed.
	 */
	final boolean refreshStatuses(Playlist playlist, AudioService audioService, android.os.AsyncTask<?, ?, ?> task)
	{
		boolean changed = false;
		// Storage state is read once before the loop rather than for each item.
		boolean storageAvailable = StorageUtils.isReadable();
		boolean storageWritable = StorageUtils.isWritable();
		// Player state counts only when the player is on this same playlist; otherwise playing is
		// the empty item.
		boolean samePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
		AudioItem playing = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
		// Cancellation is checked before each item, so a cancelled task returns with the changes
		// already written and a changed flag that reflects them.
		for (int index = 0; index < playlist.size() && !task.isCancelled(); index++)
		{
			AudioItem item = playlist.getItem(index);
			String url = item.getUri();
			boolean playingThis = item.isSameItem(playing);
			if (contains(url))
			{
				CacheItem cacheItem = getItem(url);
				// A cached entry is marked not stored when storage is unreadable or its file is
				// missing; its status is left for the steps below.
				if (cacheItem.isCached() && !(storageAvailable && new File(getPath(url)).exists()))
				{
					putBoolean(url, false);
					changed = true;
				}
				CacheStatus status = cacheItem.getStatus();
				// Only QUEUED items restart, and only when storage is writable and the item allows
				// downloads. With forceDownload false, downloadAudio may find the file present and
				// answer ALREADY_IN_CACHE instead. Starting a download does not set changed.
				if (storageWritable && status == CacheStatus.QUEUED && item.isDownloadable())
				{
					downloadAudio(url, false, false);
				}
				else if (audioService != null && (status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) && !playingThis)
				{
					putStatus(url, CacheStatus.STOPPED);
					changed = true;
				}
			}
			// Runs whether or not the item has a cache entry. The current item gets STREAMING or
			// PLAYING from the player, or PAUSED when paused, and each case counts as a change
			// even if the status was already the same.
			if (playingThis && audioService.isPlaying())
			{
				putStatus(url, audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
				changed = true;
			}
			else if (playingThis && audioService.isPaused())
			{
				putStatus(url, CacheStatus.PAUSED);
				changed = true;
			}
		}
		return changed;
	}
	
	public final void cancelDownload(String fromUri)
	{
		// Only QUEUED or DOWNLOADING entries get a cancel request. The status changes later, when
		// FileDownloader's CANCELLED broadcast reaches FileDownloaderReceiver.
		if (this.cache != null && fromUri != null && fromUri.length() > 0)
		{
			CacheStatus status = this.cache.getStatus(fromUri);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
			{
				Intent i = new Intent("com.mivorio.dev628627.app632119.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
				i.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI", fromUri);
				this.startService(i);
			}
		}
	}

	public final boolean downloadAudio(String fromUri, boolean forceDownload, boolean autoPlay)
	{
		// Returns false when there is no cache, the URI is empty, or external storage is
		// unavailable. Otherwise it returns true, including when the file was already present.
		boolean result = true;
		if(this.cache == null)
		{
			result = false;
		}
		else
		{
			if(fromUri != null && fromUri.length() > 0)
			{
				// Without forceDownload, a stored entry whose file still exists skips the
				// download: it becomes READY and ALREADY_IN_CACHE goes out with the path and
				// autoPlay. A stored entry whose file is gone falls through to a fresh download.
				if(!forceDownload)
				{
					if(this.cache.isStored(fromUri))
					{
						String filePath = this.cache.getPath(fromUri);
						File f = new File(filePath);
						if(f.exists())
						{
							this.cache.putStatus(fromUri,CacheStatus.READY);
							Intent intent = new Intent();
							intent.setAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI",fromUri);
							intent.putExtra("com.mivorio.dev628627.app632119.extra.TO_PATH",filePath);
							intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY",autoPlay);
							this.sendBroadcast(intent);
							return result;
						}
					}
				}
				if(StorageUtils.isExternalStorageAvailable())
				{
					// QUEUED is written before the downloader starts; FileDownloaderReceiver later
					// moves the entry to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
					this.cache.putStatus(fromUri,CacheStatus.QUEUED);
					File targetDirectory = new File(this.cache.getDirectory());
					// Creates the cache directory and any missing parents before the downloader
					// writes into it.
					targetDirectory.mkdirs();
					String filePath = this.cache.getUri(fromUri);
					cache.putString(fromUri,filePath);
					Intent startIntent = new Intent(this,FileDownloader.class);
					startIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI",fromUri);
					startIntent.putExtra("com.mivorio.dev628627.app632119.extra.TO_PATH",this.cache.getPath(fromUri));
					startIntent.putExtra("com.mivorio.dev628627.app632119.extra.ACCEPT_HEADER","audio/*");
					startIntent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY",autoPlay);
					// The downloader is always told not to overwrite, even when forceDownload is
					// true; forceDownload only skips the cached-file check above.
					startIntent.putExtra("com.mivorio.dev628627.app632119.extra.OVERWRITE",false);
					ArrayList<String> types = new ArrayList<String>();
					types.add("text/html");
					startIntent.putStringArrayListExtra("com.mivorio.dev628627.app632119.extra.UNACCEPTABLE_MIME_TYPES",types);
					this.startService(startIntent);
				}
				else
				{
					result = false;
				}
			}
			else
			{
				result = false;
			}
		}
		return result;
	}
	
	public final boolean deleteItem(String uri)
	{
		// Returns false for no cache, an empty URI, missing external storage, or an entry that is
		// not stored. It returns true otherwise, even when the stored path is empty and nothing is
		// done. The true result comes before any asynchronous delete has finished.
		boolean result = true;
		if(this.cache != null)
		{
			if(uri != null && uri.length() > 0)
			{
				if(StorageUtils.isExternalStorageAvailable())
				{
					if(this.cache.isStored(uri))
					{
						String filePath = this.cache.getPath(uri);
						if(filePath != null && filePath.length() > 0)
						{
							File targetFile = new File(filePath);
							if(targetFile.exists())
							{
								(new FileDeleteTask(new FileDeleteCallback(this,uri,filePath))).execute(filePath);
							}
							else
							{
								// The file is already gone, so the entry is set to not stored and
								// READY at once, without a DELETED broadcast.
								this.cache.putBoolean(uri,false);
								this.cache.putStatus(uri,CacheStatus.READY);
							}
						}
					}
					else
					{
						result = false;
					}
				}
				else
				{
					result = false;
				}
			}
			else
			{
				result = false;
			}
		}
		else
		{
			result = false;
		}
		return result;
	}

	final void broadcastError()
	{
		// Sends the shared ERROR action with an empty FILE extra, for errors without a name or
		// message. broadcastErrorMessage and broadcastFileError send the same action with more
		// detail, so listeners tell them apart by their extras.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev628627.app632119.extra.FILE","");
		this.sendBroadcast(intent);
	}
	
	final void broadcastDownloading(String fromUri, String targetPath)
	{
		// Relays FileDownloader's progress notice under this service's own action, with the source
		// URI and target path.
		Intent browserIntent = new Intent();
		browserIntent.setAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADING");
		browserIntent.addCategory(Intent.CATEGORY_DEFAULT);
		browserIntent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI",fromUri);
		browserIntent.putExtra("com.mivorio.dev628627.app632119.extra.TO_PATH",targetPath);
		this.sendBroadcast(browserIntent);
	}
	
	final void broadcastDownloaded(String fromUri, String targetPath, boolean autoPlay)
	{
		// The autoPlay flag comes from the downloader's broadcast, so a download started with
		// autoPlay keeps it through to this notice.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI",fromUri);
		intent.putExtra("com.mivorio.dev628627.app632119.extra.TO_PATH",targetPath);
		intent.putExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY",autoPlay);
		this.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String fromUri, String targetPath)
	{
		// Carries the source URI and the path of the removed file.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev628627.app632119.extra.FROM_URI",fromUri);
		intent.putExtra("com.mivorio.dev628627.app632119.extra.TO_PATH",targetPath);
		this.sendBroadcast(intent);
	}
	
	final void broadcastErrorMessage(String fromUri, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE",errorMessage);
		intent.putExtra("com.mivorio.dev628627.app632119.extra.FILE",fromUri);
		this.sendBroadcast(intent);
	}
	
	final void broadcastStatusChange(String fileName, CacheStatus status)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name, so a receiver can rebuild it with
		// CacheStatus.valueOf.
		intent.putExtra("com.mivorio.dev628627.app632119.extra.STATUS",status.name());
		intent.putExtra("com.mivorio.dev628627.app632119.extra.FILE",fileName);
		this.sendBroadcast(intent);
	}
	
	final void broadcastFileError(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev628627.app632119.extra.FILE",fileName);
		this.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String fileName)
	{
		// Used for both cancelled saves and cancelled loads, keyed by FILENAME; a cancelled
		// download updates only the cache status and sends no broadcast.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev628627.app632119.extra.FILENAME",fileName);
		this.sendBroadcast(intent);
	}
	
	final void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev628627.app632119.extra.FILENAME",fileName);
		this.sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev628627.app632119.extra.FILENAME",fileName);
		this.sendBroadcast(intent);
	}
	
	
	/**
	 * Maps FileDownloader's broadcasts onto cache statuses, ignoring any URI that is empty or has
	 * no entry in the current cache.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
		
		public FileDownloaderReceiver(AudioCacheService service)
		{
			this.service = service;
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// This test stands apart from the else-if chain below; the actions are distinct, so at
			// most one branch runs for each intent.
			if("com.mivorio.dev628627.app632119.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(this.service.cache.contains(fromUri))
					{
						String targetPath = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.TO_PATH");
						this.service.cache.putStatus(fromUri,CacheStatus.DOWNLOADING);
						this.service.broadcastDownloading(fromUri,targetPath);
					}
				}
			}
			if("com.mivorio.dev628627.app632119.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(this.service.cache.contains(fromUri))
					{
						String targetPath = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.TO_PATH");
						// Marks the entry stored before setting DOWNLOADED and relaying the
						// notice; the missing AUTOPLAY extra defaults to false.
						this.service.cache.putBoolean(fromUri,true);
						this.service.cache.putStatus(fromUri,CacheStatus.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY",false);
						this.service.broadcastDownloaded(fromUri,targetPath,autoPlay);
					}
				}
			}
			else if("com.mivorio.dev628627.app632119.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(this.service.cache.contains(fromUri))
					{
						this.service.cache.putStatus(fromUri,CacheStatus.CANCELLED);
					}
				}
			}
			else if("com.mivorio.dev628627.app632119.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(this.service.cache.contains(fromUri))
					{
						this.service.cache.putStatus(fromUri,CacheStatus.ERROR);
						String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
						// A missing or empty message falls back to the generic ERROR broadcast
						// with an empty FILE extra, so listeners do not learn the URI in that
						// case.
						if(errorMessage == null || errorMessage.length() == 0)
						{
							this.service.broadcastError();
						}
						else
						{
							this.service.broadcastErrorMessage(fromUri, errorMessage);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Acts only on results for the file in savingFileName, so results from an earlier save that a
	 * later startSaving replaced are ignored. All three outcomes clear the save state and then
	 * start the queued load, so a switchCache still completes after a failed or cancelled save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
		
		public AudioCacheSaverReceiver(AudioCacheService service)
		{
			this.service = service;
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev628627.app632119.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
				if(fileName != null && fileName.equals(this.service.savingFileName))
				{
					this.service.broadcastSaved(fileName);
					this.service.saving = false;
					this.service.savingFileName = "";
					if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0)
					{
						// startLoading already clears a matching pendingFileName; the reset here
						// also covers a load that was skipped because the file was already loading
						// or the cache was null.
						this.service.startLoading(this.service.pendingFileName);
						this.service.pendingFileName = "";
					}
				}
			}
			else if("com.mivorio.dev628627.app632119.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
				if(fileName != null && fileName.equals(this.service.savingFileName))
				{
					this.service.broadcastCancelled(fileName);
					this.service.saving = false;
					this.service.savingFileName = "";
					if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0)
					{
						this.service.startLoading(this.service.pendingFileName);
						this.service.pendingFileName = "";
					}
				}
			}
			else if("com.mivorio.dev628627.app632119.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
				if(fileName != null && fileName.equals(this.service.savingFileName))
				{
					this.service.broadcastError();
					this.service.saving = false;
					this.service.savingFileName = "";
					if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0)
					{
						this.service.startLoading(this.service.pendingFileName);
						this.service.pendingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Applies loader results only for the file in loadingFileName; only LOADED changes the cache
	 * or loadedFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
		
		public AudioCacheLoaderReceiver(AudioCacheService service)
		{
			this.service = service;
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev628627.app632119.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
				if(fileName != null && fileName.equals(this.service.loadingFileName))
				{
					this.service.loadedFileName = fileName;
					// The map parceled by the loader replaces the cache object, and loadedFileName
					// now names the file that a later switchCache or onDestroy saves back to.
					this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev628627.app632119.extra.AUDIO_CACHE");
					if(fileName.equals(this.service.pendingFileName))
					{
						this.service.pendingFileName = "";
					}
					// The new map gets a ReceiverCacheListener; the ServiceCacheListener added in
					// onCreate remains on the replaced map.
					this.service.cache.addListener(new ReceiverCacheListener(this));
					this.service.broadcastLoaded(fileName);
					this.service.loading = false;
					this.service.loadingFileName = "";
				}
			}
			else if("com.mivorio.dev628627.app632119.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
				if(fileName != null && fileName.equals(this.service.loadingFileName))
				{
					// A cancelled or failed load keeps the previous cache and loadedFileName, and
					// clears only the loading state.
					this.service.broadcastCancelled(fileName);
					this.service.loading = false;
					this.service.loadingFileName = "";
				}
			}
			else if("com.mivorio.dev628627.app632119.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
				if(fileName != null && fileName.equals(this.service.loadingFileName))
				{
					this.service.broadcastError();
					this.service.loading = false;
					this.service.loadingFileName = "";
				}
			}
		}
	}
}
