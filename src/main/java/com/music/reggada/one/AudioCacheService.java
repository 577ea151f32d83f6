/*
 * Runs an Android service that keeps a cache of downloaded audio files keyed by source URI, and
 * can save that cache to a file or load it back. Start intents are dispatched by action to
 * startDownload, deleteDownload, saveCache or loadCache, and each of these hands the actual work
 * to another service (FileDownloader, AudioCacheSaver, AudioCacheLoader) or to FileDeleteTask. The
 * three receivers registered in onCreate turn those services' result broadcasts into cache updates
 * and into this service's own BROADCAST_* intents. The name fields savingFileName, loadingFileName
 * and pendingFileName are shared with those receivers, so that a save followed by a load
 * (switchCache) happens in order, one step at a time. The AudioCacheStore methods forward to the
 * cache and return empty defaults once onDestroy has set it to null.
 */
package com.music.reggada.one;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * The class is both the bound/started service and an AudioCacheStore facade over the map held in
 * the cache field.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
	
	/*Constants*/
	/*Broadcasts*/
	public static final String BROADCAST_DOWNLOADING = "com.music.reggada.one.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.music.reggada.one.AudioCache.broadcast.DOWNLOADED";
	/**
	 * ERROR is sent in three forms: with EXTRA_FILE and EXTRA_ERROR_MESSAGE, with EXTRA_FILE
	 * alone, or with an empty EXTRA_FILE and no message (the form used for save and load errors).
	 */
	public static final String BROADCAST_ERROR = "com.music.reggada.one.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_STATUS_CHANGE = "com.music.reggada.one.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Sent by startDownload instead of downloading when the item is cached and its file exists on
	 * disk. It carries the source URI, the local path and the caller's autoplay flag.
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.music.reggada.one.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED = "com.music.reggada.one.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_SAVED = "com.music.reggada.one.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.music.reggada.one.AudioCache.broadcast.LOADED";
	/**
	 * Used for both cancelled saves and cancelled loads, with only EXTRA_FILENAME to tell them
	 * apart.
	 */
	public static final String BROADCAST_CANCELLED = "com.music.reggada.one.AudioCache.broadcast.CANCELLED";
	/*Broadcast Extras*/
	public static final String EXTRA_STATUS = "com.music.reggada.one.extra.STATUS";
	public static final String EXTRA_ERROR_MESSAGE = "com.music.reggada.one.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE = "com.music.reggada.one.extra.FILE";
	public static final String EXTRA_FILENAME = "com.music.reggada.one.extra.FILENAME";
	/**
	 * The autoplay flag is passed from the download request to FileDownloader and echoed back in
	 * DOWNLOADED or ALREADY_IN_CACHE, so the receiver of those broadcasts can decide whether to
	 * play.
	 */
	public static final String EXTRA_AUTOPLAY = "com.music.reggada.one.extra.AUTOPLAY";
	public static final String EXTRA_FROM_URI = "com.music.reggada.one.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.music.reggada.one.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.music.reggada.one.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.music.reggada.one.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.music.reggada.one.extra.OVERWRITE";
	/**
	 * The same key carries the AudioCacheMap parcelable out to AudioCacheSaver and back in the
	 * loader's LOADED broadcast.
	 */
	public static final String EXTRA_AUDIO_CACHE = "com.music.reggada.one.extra.AUDIO_CACHE";
	/*Intent Filters*/
	public static final String ACTION_START = "com.music.reggada.one.AudioCache.action.START";
	/**
	 * ACTION_SET_ITEM is accepted by onStartCommand but triggers no work.
	 */
	public static final String ACTION_SET_ITEM = "com.music.reggada.one.AudioCache.action.SET_ITEM";
	public static final String ACTION_SAVE_CACHE = "com.music.reggada.one.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.music.reggada.one.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_DOWNLOAD = "com.music.reggada.one.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.music.reggada.one.AudioCache.action.DELETE";
	public static final String CATEGORY_DEFAULT = Intent.CATEGORY_DEFAULT;
	
	/*Members*/
	CacheListener listener;
	/**
	 * The map starts out fresh. It is replaced whole when a LOADED broadcast arrives and is set to
	 * null in onDestroy, which is why every facade method checks it for null.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * This is the file the current cache was loaded from. It stays empty until the first LOADED
	 * result, and while it is empty onDestroy and switchCache skip saving.
	 */
	String cacheFileName="";
	/**
	 * Holds the cache file that switchCache wants loaded once the save of the current cache
	 * reports back. It is empty when no switch is waiting.
	 */
	String pendingFileName="";
	boolean loading;
	boolean saving;
	String loadingFileName;
	/**
	 * A non-empty savingFileName or loadingFileName marks an operation that is still outstanding.
	 * saveCache and loadCache ignore a repeat request for the same name, and the receivers act
	 * only on results whose filename matches.
	 */
	String savingFileName;
	
	private final Handler handler = new Handler();
	
	/* Overrides */
	@Override
	public IBinder onBind (Intent intent) {
		// Each bind returns a new ServiceBinder that wraps this instance.
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind (Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}
	
	@Override
	public void onCreate () {
		
		// Create an audio cache if we don't have one.
		if ( cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		
		// A map that arrives through LOADED gets a CacheLoadListener instead. Only the map created
		// or kept here gets this CacheMapListener.
		cache.setListener(new CacheMapListener(this));
		
		// Create a broadcast receiver for the file downloader events, and listen for them.
		if ( downloaderReceiver == null ) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.music.reggada.one.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.music.reggada.one.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.music.reggada.one.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.music.reggada.one.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if ( downloaderReceiver != null) {
				registerAppReceiver (downloaderReceiver, filter);
			}
		}
		
		// Create broadcast receiver for audio cache saver events
		if ( saverReceiver == null ) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.music.reggada.one.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.music.reggada.one.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.music.reggada.one.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if ( saverReceiver != null) {
				registerAppReceiver (saverReceiver, filter);
				// The saving state is reset together with registration, so a fresh receiver never
				// sees a stale in-progress name.
				saving = false;
				savingFileName = "";
			}
		}

		// Create broadcast receiver for audio cache loader events
		if ( loaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.music.reggada.one.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.music.reggada.one.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.music.reggada.one.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if ( loaderReceiver != null) {
				registerAppReceiver (loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
		
	}
	
	@Override
	public void onDestroy () {
		
		if ( downloaderReceiver != null) {
			// Receivers are unregistered before the final save below, so that save's SAVED,
			// CANCELLED or ERROR result is never handled by this instance.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if ( saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// Clearing savingFileName here means the saveCache call below cannot be skipped as a
			// duplicate of a save that was already in flight.
			savingFileName = "";
		}
		
		if ( loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// Save current cache to file
		saveCache(cacheFileName);
		
		// Detach listener.
		if ( cache != null) {
			cache.setListener(null);
		}
		
		// And clear the cache so it can be collected.
		cache = null;
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		
		String action = intent.getAction();
		
		// START has no work of its own. Starting the service is enough to run onCreate and
		// register the receivers.
		if (action.equals(ACTION_START)) {

		} //END ACTION_START
		else if (action.equals(ACTION_SAVE_CACHE)) {
			// Save current cache in file.
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			// A missing or empty filename falls back to a fixed default file, and LOAD_CACHE uses
			// the same default.
			if ( filename == null || filename.length() == 0) {
				filename = "com.music.reggada.one_cache.dat";
			}
			saveCache(filename);
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			// Load cache from file.
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if ( filename == null || filename.length() == 0) {
				filename = "com.music.reggada.one_cache.dat";
			}
			loadCache(filename);
		}
		else if (action.equals(ACTION_SET_ITEM)) {
			// Nothing to do for this action.
		}
		else if (action.equals(ACTION_DOWNLOAD)) {
			String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			// A missing overwrite or autoplay extra is treated as false.
			boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
			startDownload(from, overwrite, autoplay);
		}
		else if (action.equals(ACTION_DELETE)) {
			String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			deleteDownload(from);
		}
		
		
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until an explicit start arrives.
        return START_NOT_STICKY;
    }
	
	/* Methods */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// On API 33 and later the receivers are registered with RECEIVER_NOT_EXPORTED, so they get
		// only broadcasts from this app. Older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Returns true when the item is already cached with its file present, or when a download was
	 * handed to FileDownloader. Returns false for a null cache, an empty URI, or no network when
	 * no cached file exists. For example, with overwrite=false, a cached entry and a deleted file,
	 * the check below fails and the item is downloaded again to a newly created path.
	 */
	public final boolean startDownload(String from, boolean overwrite, boolean autoplay) {
		
		boolean retVal = false;
		
		if ( cache == null || from == null || from.length() == 0 ) {
			
		}
		else {

			// With overwrite=true this check is skipped, so the item is always downloaded again
			// when the network is available.
			if ( !overwrite && cache.isCached(from) ) {
				//Check if the cached file exists, if not then we have an incorrect cache.
				String to = cache.getFilePath(from);
				File file = new File(to);
				if ( file.exists()) {
					// We have the item already in the cache - fire an event.
					cache.setStatus(from, CacheStatus.READY);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
					broadcast.addCategory(CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FROM_URI, from);
					broadcast.putExtra(EXTRA_TO_PATH, to);
					broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
					sendBroadcast(broadcast);
					retVal = true;
				}
				// Otherwise the cache refers to a missing file, so it is downloaded again.
			}
			// The network is checked only after the cache lookup, so an item whose file is still
			// on disk is served even when offline.
			if ( !retVal && NetworkChecker.isNetworkAvailable() ) {
				// We have a network connection and we don't have the file already.
				// So let's get going.
				cache.setStatus(from, CacheStatus.QUEUED);
				File cachePath = new File (cache.getCacheDirectory());
				// mkdirs returns false when the directory already exists, and the result is not
				// needed here.
				cachePath.mkdirs();
				String to = cache.createFilePath(from);
				// The new path is recorded before the downloader starts, so the getFilePath call
				// just below and later lookups return the target file.
				cache.setFilePath(from, to);

				Intent downloader = new Intent(AudioCacheService.this,FileDownloader.class);
				downloader.putExtra(EXTRA_FROM_URI, from);
				downloader.putExtra(EXTRA_TO_PATH, cache.getFilePath(from));
				downloader.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				downloader.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The caller's overwrite flag only decides whether the cache check above is
				// skipped. The downloader always receives false.
				downloader.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptableType = new ArrayList<String>();
				unacceptableType.add("text/html");
				downloader.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableType);
				// The outcome comes back asynchronously as FileDownloader broadcasts, which
				// FileDownloaderReceiver handles.
				startService(downloader);
				retVal = true;

			} // End if network available

		} // End if valid cache and params
		return retVal;
	}
	
	/**
	 * Requires a network connection. Returns true whenever the URI is cached, even if its path is
	 * empty or its file is already gone. An existing file is deleted through FileDeleteTask, which
	 * is given a callback holding the URI and path. For a missing file the entry is marked not
	 * downloaded and READY straight away, with no broadcast.
	 */
	public final boolean deleteDownload(String from) {
		boolean retVal = false;
		// Only allowed when we have a network connection
		if ( cache == null || from == null || from.length() == 0 || !NetworkChecker.isNetworkAvailable()) {
			//nop
		}
		else {
			if ( cache.isCached(from)) {
				retVal = true;
				String path = cache.getFilePath(from);
				if ( path == null || path.length() == 0) {
					//nop
				}
				else {
					File file = new File (path);
					if ( file.exists()) {
						FileDeleteCallback callback = new FileDeleteCallback (
								AudioCacheService.this, from, path);
						new FileDeleteTask(callback).execute(path);
					}
					else {
						// Update the cache
						cache.setDownloaded(from, false);
						cache.setStatus(from, CacheStatus.READY);
					}
				} //End if local file exists
				
			} // End if file cached
		} //End valid state to delete a file
		
		return retVal;
	}
	
	/**
	 * Only a DOWNLOADING item gets a CANCEL request sent to FileDownloader. QUEUED and all other
	 * statuses are ignored. The downloader's CANCELLED broadcast then sets the status to
	 * CANCELLED.
	 */
	public final void cancelDownload(String file) {
		if ( cache == null || file == null || file.length() == 0) {
			//nop
		} else {
			CacheStatus status = cache.getStatus(file);
			if ( status == CacheStatus.QUEUED) {
				// Queued downloads are left as they are.
			} else if ( status == CacheStatus.DOWNLOADING) {
				Intent intent = new Intent(this, FileDownloader.class);
				intent.setAction("com.music.reggada.one.FileDownloader.action.CANCEL");
				intent.putExtra(EXTRA_FROM_URI, file);
				startService(intent);
			}
		}
	}
		
	/**
	 * Sends the whole map to AudioCacheSaver as a parcelable and records the target name. A
	 * request for a different name while a save is in flight replaces savingFileName, so the
	 * receiver then ignores the earlier save's result.
	 */
	private void saveCache(String filename) {

		if ( filename == null || filename.length() == 0) {
			
		} 
		else if ( cache == null ) {
			//nop
		} else if ( filename.equals(savingFileName)) {
			//nop - we are already saving to that path.
		}
		else {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// This cast depends on cache always holding an AudioCacheMap. The field initialiser,
			// onCreate and the loader receiver only ever assign that type.
			intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
			intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			saving = true;
			savingFileName = filename;
			startService(intent);
		}
		
	}
		
	/**
	 * Only asks AudioCacheLoader to read the file. The cache field is not replaced until the
	 * matching LOADED broadcast arrives.
	 */
	final void loadCache( String filename) {
		if ( filename == null || filename.length() == 0) {
			
		} 
		else if ( cache == null) {
			// nop
		} else if ( filename.equals(loadingFileName)) {
			//nop - we are already loading that file.
		}
		else {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			loading = true;
			loadingFileName = filename;
			startService(intent);

			// A started load satisfies a pending switch to the same file, so that switch is
			// dropped.
			if ( filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
			
		}

	}

	/**
	 * Example: with cacheFileName "a.dat", switchCache("b.dat") sets pendingFileName to "b.dat"
	 * and saves "a.dat". When the SAVED (or CANCELLED or ERROR) result for "a.dat" arrives, the
	 * saver receiver calls loadCache("b.dat"), and LOADED then sets cacheFileName to "b.dat". If a
	 * save to "a.dat" is already in flight, saveCache returns early, but that save's result still
	 * triggers the pending load.
	 */
	public final void switchCache(String newCache) {
		
		if (newCache == null || newCache.length() == 0) {
			// nop
		}
		else if ( cacheFileName == null || cacheFileName.length() == 0) {
			// There is no current cache, so don't save anything.  Load new cache.
			loadCache(newCache);
		}
		else if ( !newCache.equals(cacheFileName)){
			
			// save the current cache.
			pendingFileName = newCache;
			saveCache(cacheFileName);
			
			// The load will occur when the save is completed.
		}
		else {
			pendingFileName = "";
		}
	}

	
	/* Save/Load Caches */

	final void broadcastSaved(String filename) {
		// Sent by AudioCacheSaverReceiver after a SAVED result whose filename matches the save in
		// progress.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);		
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);					
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);					
		
	}
	
	/**
	 * This form carries an empty EXTRA_FILE and no message. It is used for save and load errors,
	 * and for downloader errors that arrive without a message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}

	/* Events */
	final void broadcastDownloading(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		sendBroadcast(intent);		
		
	}
	
	final void broadcastDownloaded(String from, String to, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);		
	}
	
	final void broadcastError(String from, String error) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, error);
		intent.putExtra(EXTRA_FILE, from);
		sendBroadcast(intent);				
	}
	
	/**
	 * This form carries the failing URI without an error message.
	 */
	final void broadcastFileError(String from) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, from);
		sendBroadcast(intent);						
	}

	final void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		sendBroadcast(intent);		
		
	}

	/**
	 * The status is sent as the enum constant's name string, not as the enum itself.
	 */
	final void broadcastStatusChange(String file, CacheStatus status) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, file);
		sendBroadcast(intent);
		
	}
	
 	/* Public API */
	@Override
	public final void setListener(CacheListener listener) {
		// Only stored here. The map's own listener is set separately in onCreate and in the loader
		// receiver.
		this.listener = listener;
	}
	
	@Override
	public final void updateItem(String file, int progress, CacheStatus status) {
		if ( cache != null) {
			cache.updateItem(file, progress, status);
		}
	}

	@Override
	public final boolean contains(String file) {
		return cache != null ? cache.contains(file) : false;
	}

	@Override
	public final void setDownloaded(String file, boolean isDownloaded) {
		if ( cache != null) {
			cache.setDownloaded(file, isDownloaded);
		}
	}

	@Override
	public final String getFilePath(String file) {
		return cache != null ? cache.getFilePath(file) : "";
	}

	@Override
	public final String createFilePath(String file) {
		return cache != null ? cache.createFilePath(file) : "";
	}

	@Override
	public final boolean isCached(String file) {
		return cache != null ? cache.isCached(file) : false;
	}

	@Override
	public final String getTempPath(String file) {
		return cache != null ? cache.getTempPath(file) : "";
	}

	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final CacheStatus getStatus(String file) {
		// With no cache, every item reports CacheStatus.NONE.
		return cache != null ? cache.getStatus(file) : CacheStatus.NONE;
	}

	@Override
	public final void setFilePath(String file, String filepath) {
		if ( cache != null ) {
			cache.setFilePath(file, filepath);
		}
	}

	@Override
	public final void setStatus(String file, CacheStatus status) {
		if ( cache != null ) {
			cache.setStatus(file, status);
		}	
	}
	@Override
	public final void setProgress(String file, int progress) {
		if ( cache != null) {
			cache.setProgress(file, progress);
		}
	}

	@Override
	public final CacheItem getItem(String file) {
		return cache != null ? cache.getItem(file) : CacheItem.empty();
	}

	/**
	 * Maps FileDownloader broadcasts onto the service's cache and rebroadcasts them under this
	 * service's actions. Broadcasts for URIs that the cache does not contain are ignored.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;
	
		public FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
		
			String action = intent.getAction();
		
			// This check stands apart from the if/else chain below. Since an intent has one
			// action, at most one branch runs.
			if ("com.music.reggada.one.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if ( from != null && from.length() > 0 && service.cache.contains(from)) {
					String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					service.cache.setStatus(from, CacheStatus.DOWNLOADING);
					service.broadcastDownloading(from,to);
				}
			}
			if ("com.music.reggada.one.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if ( from != null && from.length() > 0 && service.cache.contains(from)) {
					String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					// The downloaded flag is set before the status changes to DOWNLOADED.
					service.cache.setDownloaded(from, true);
					service.cache.setStatus(from, CacheStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
					service.broadcastDownloaded(from,to, autoplay);
				}
			} else if ("com.music.reggada.one.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if ( from != null && from.length() > 0 && service.cache.contains(from)) {
					// A cancelled download only updates the status. No broadcast is sent out.
					service.cache.setStatus(from, CacheStatus.CANCELLED); 
				}
			} else if ("com.music.reggada.one.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if ( from != null && from.length() > 0 && service.cache.contains(from)) {
					service.cache.setStatus(from, CacheStatus.ERROR);
					String error = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
					// With a non-empty message, the URI and message are forwarded. Otherwise the
					// no-argument form is sent, and it carries no URI.
					if ( error != null && error.length() > 0) {
						service.broadcastError(from, error);
					} else {
						service.broadcastError();
					}
				}
			}
		
		}
	

	
	}

	/**
	 * All three saver outcomes clear the save state and, if switchCache left a pending file, start
	 * loading it. Results whose filename does not match savingFileName, such as those from
	 * superseded saves, are ignored.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
	
		final AudioCacheService service;
	
		public AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.music.reggada.one.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if ( filename != null && filename.equals(service.savingFileName)) {
		
					service.broadcastSaved(filename);
					service.saving = false;
					service.savingFileName = "";
					if ( service.pendingFileName != null && service.pendingFileName.length() > 0) {
						service.loadCache(service.pendingFileName);
						// loadCache clears pendingFileName only when it actually starts a load.
						// This line also clears it when loadCache returns early because that file
						// is already loading.
						service.pendingFileName = ""; //set in loadcache
					}
				}
			}
	
			if ("com.music.reggada.one.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if ( filename != null && filename.equals(service.savingFileName)) {
		
					service.broadcastCancelled(filename);
					service.saving = false;
					service.savingFileName = "";
					if ( service.pendingFileName != null && service.pendingFileName.length() > 0) {
						service.loadCache(service.pendingFileName);
						service.pendingFileName = ""; //set in loadcache
					}
				}	
			}

			if ("com.music.reggada.one.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if ( filename != null && filename.equals(service.savingFileName)) {
		
					service.broadcastError();
					service.saving = false;
					service.savingFileName = "";
					if ( service.pendingFileName != null && service.pendingFileName.length() > 0) {
						service.loadCache(service.pendingFileName);
						service.pendingFileName = ""; //set in loadcache
					}
				}	
			}		
		}
	
	}

	/**
	 * On LOADED the whole cache is replaced with the map carried in the broadcast, and its
	 * filename becomes cacheFileName. On CANCELLED or ERROR the current cache and cacheFileName
	 * stay as they were.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;
	
		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.music.reggada.one.AudioCacheLoader.broadcast.LOADED".equals(action)) {
							
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if ( filename != null && filename.equals(service.loadingFileName)) {

					service.cacheFileName = filename;
					// The loaded map replaces the previous one outright, so any state not saved
					// before the switch is dropped.
					service.cache = (AudioCacheMap)intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
					// A switch to this same file requested while the load was running is now
					// satisfied, so it is cleared.
					if ( filename.equals(service.pendingFileName)) {
						service.pendingFileName = "";
					}
					// A loaded map gets a CacheLoadListener built around this receiver, not the
					// CacheMapListener that onCreate sets.
					service.cache.setListener(new CacheLoadListener(this));
		
					service.broadcastLoaded(filename);
					service.loading = false;
					service.loadingFileName = "";
				}
			}
	
			if ("com.music.reggada.one.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if ( filename != null && filename.equals(service.loadingFileName)) {
		
					service.broadcastCancelled(filename);
					service.loading = false;
					service.loadingFileName = "";
				}	
			}

			if ("com.music.reggada.one.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if ( filename != null && filename.equals(service.loadingFileName)) {
		
					// A load error reuses the no-argument error broadcast, so the failed filename
					// is not reported.
					service.broadcastError();
					service.loading = false;
					service.loadingFileName = "";
				}	
			}		
		}

	
	}
}
