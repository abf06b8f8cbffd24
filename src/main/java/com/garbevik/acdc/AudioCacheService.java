/*
 * Runs an Android service that holds the audio cache map in memory, answers CacheSession calls by
 * delegating to it, and hands long work to other services through startService intents. It starts
 * FileDownloader, AudioCacheSaver and AudioCacheLoader, then learns their results from the three
 * inner receivers that onCreate registers and onDestroy unregisters. Downloader results update
 * item status in the map, and every status change in the map is rebroadcast and passed on to the
 * one external listener. Switching cache files takes two steps: the loaded file is saved first,
 * and the pending name is loaded only once the saver reports back.
 */
package com.garbevik.acdc;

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

public class AudioCacheService extends Service implements CacheSession {
	
	/**
	 * Name of the cache file whose contents are in cache; empty means nothing has been loaded, so
	 * switchCache loads directly and onDestroy saves nothing.
	 */
	private String loadedFilename = "";
	/**
	 * Cache file queued to load once the current save ends; the saver receiver consumes it on
	 * SAVED, CANCELLED and ERROR alike.
	 */
	private String pendingFilename = "";
	private boolean saving;
	private boolean loading;
	/**
	 * Name sent with the outstanding save; saver replies for any other name are ignored, and
	 * saveCache refuses a second request for this same name.
	 */
	private String savingFilename;
	/**
	 * Name of the outstanding load; it matches loader replies and blocks a duplicate loadCache for
	 * the same file.
	 */
	private String loadingFilename;

	private CacheSession.CacheListener listener;
	/**
	 * Must stay an AudioCacheMap, because saveCache casts it to that type to put it in an intent
	 * extra. It is replaced wholesale on LOADED and set to null in onDestroy.
	 */
	private CacheSession cache = new AudioCacheMap();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler = new Handler();

	/**
	 * Receives FileDownloader progress and mirrors it into the map. It only acts on URIs that the
	 * map already contains, so downloads started elsewhere are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String filename, statusString;
			String action = intent.getAction();
			// This first check is a separate if, but an action matches at most one string, so the
			// else-if chain below never runs for DOWNLOADING.
			if ("com.garbevik.acdc.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				filename = intent.getStringExtra("com.garbevik.acdc.extra.FROM_URI");
				if (filename != null && filename.length() > 0
						&& cache.contains(filename)) {
					String filepath = intent
							.getStringExtra("com.garbevik.acdc.extra.TO_PATH");
					// The status change reaches listeners through the map's listener; the extra
					// broadcast adds the target path, which the status broadcast lacks.
					cache.setStatus(filename, CacheItem.CacheState.DOWNLOADING);
					final Intent broadcast = new Intent();
					broadcast.setAction("com.garbevik.acdc.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.garbevik.acdc.extra.FROM_URI", filename);
					broadcast.putExtra("com.garbevik.acdc.extra.TO_PATH", filepath);
					AudioCacheService.this.sendBroadcast(broadcast);
				}
			}
			if ("com.garbevik.acdc.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				filename = intent.getStringExtra("com.garbevik.acdc.extra.FROM_URI");
				if (filename != null && filename.length() > 0
						&& cache.contains(filename)) {
					String filepath = intent
							.getStringExtra("com.garbevik.acdc.extra.TO_PATH");
					// The flag is set before the status, so anything reacting to the DOWNLOADED
					// status change already sees the item as downloaded.
					cache.setDownloaded(filename, true);
					cache.setStatus(filename, CacheItem.CacheState.DOWNLOADED);
					// The autoplay flag the downloader echoes back is passed through unchanged, so
					// whoever asked for the download can decide to play it.
					boolean autoplay = intent.getBooleanExtra(
							"com.garbevik.acdc.extra.AUTOPLAY", false);
					AudioCacheService.this.broadcastDownloaded(filename,
							filepath, autoplay);
				}
			} else if ("com.garbevik.acdc.FileDownloader.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.garbevik.acdc.extra.FROM_URI");
				if (filename != null && filename.length() > 0
						&& cache.contains(filename)) {
					cache.setStatus(filename, CacheItem.CacheState.CANCELLED);
				}
			} else if ("com.garbevik.acdc.FileDownloader.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.garbevik.acdc.extra.FROM_URI");
				if (filename != null && filename.length() > 0
						&& cache.contains(filename)) {
					cache.setStatus(filename, CacheItem.CacheState.ERROR);
					// A non-empty message from the downloader is forwarded; otherwise the bare
					// error broadcast goes out with an empty FILE extra.
					statusString = intent
							.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");
					if (statusString != null && statusString.length() > 0) {
						AudioCacheService.this.broadcastError(statusString);
					} else {
						AudioCacheService.this.broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Handles the end of a save. All three outcomes clear the saving state and then start the
	 * pending load, so a switchCache completes even when the save failed or was cancelled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			if ("com.garbevik.acdc.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra("com.garbevik.acdc.extra.FILENAME");
				// A reply whose name differs from savingFilename belongs to no request from this
				// instance and is dropped; a null name is dropped too.
				if (filename != null && filename.equals(savingFilename)) {
					AudioCacheService.this.broadcastSaved(filename);
					saving = false;
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// The load starts before pendingFilename is cleared; loadCache also clears
						// it when the names match, so the order is harmless.
						AudioCacheService.this.loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.garbevik.acdc.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.garbevik.acdc.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					AudioCacheService.this.broadcastCancelled(filename);
					saving = false;
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						AudioCacheService.this.loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.garbevik.acdc.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.garbevik.acdc.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					AudioCacheService.this.broadcastError();
					saving = false;
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						AudioCacheService.this.loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the end of a load. Only LOADED replaces the map; CANCELLED and ERROR leave the
	 * previous map and loadedFilename as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			if ("com.garbevik.acdc.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filename = intent.getStringExtra("com.garbevik.acdc.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					loadedFilename = filename;
					// The map arrives as a parcel, so it is a new object without the listener
					// attached to the old map; the listener must be attached again below, or
					// status changes would stop reaching broadcasts and the external listener.
					cache = (AudioCacheMap) intent
							.getParcelableExtra("com.garbevik.acdc.extra.AUDIO_CACHE");
					if (filename.equals(pendingFilename)) {
						pendingFilename = "";
					}
					cache.setListener(new CacheSession.CacheListener() {
						@Override
						public void onStatusChanged(String filename,
								CacheItem.CacheState status) {
							AudioCacheService.this.broadcastStatusChange(
									filename, status);
							if (listener != null) {
								listener.onStatusChanged(filename, status);
							}
						}
					});
					// The LOADED broadcast goes out only after the new map and its listener are in
					// place, so a receiver that queries the service at once sees the loaded data.
					broadcastLoaded(filename);
					loading = false;
					loadingFilename = "";
				}
			} else if ("com.garbevik.acdc.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.garbevik.acdc.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					AudioCacheService.this.broadcastCancelled(filename);
					loading = false;
					loadingFilename = "";
				}
			} else if ("com.garbevik.acdc.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.garbevik.acdc.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					AudioCacheService.this.broadcastError();
					loading = false;
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Starts AudioCacheSaver with the whole map. An empty name, a null cache, or a save already
	 * running under the same name does nothing, so onDestroy with nothing loaded writes nothing.
	 */
	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null
				&& !filename.equals(savingFilename)) {
			Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
			saveCacheIntent.putExtra("com.garbevik.acdc.extra.AUDIO_CACHE",
					(AudioCacheMap) cache);
			saveCacheIntent.putExtra("com.garbevik.acdc.extra.FILENAME", filename);
			saving = true;
			savingFilename = filename;
			startService(saveCacheIntent);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients bind to get this instance through ServiceBinder and call the CacheSession
		// methods directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		
		// The field initializer normally creates the map, so this only replaces a missing map or
		// the shared EMPTY instance, which must not be written to.
		if(cache == null || cache == AudioCacheMap.EMPTY){
			cache = new AudioCacheMap();
		}
		
		// This wiring turns each status change in the map into a STATUS_CHANGE broadcast and a
		// call to the external listener, if one is set.
		cache.setListener(new CacheSession.CacheListener() {
			@Override
			public void onStatusChanged(String filename, CacheItem.CacheState status) {
				AudioCacheService.this.broadcastStatusChange(filename, status);
				if (listener != null) {
					listener.onStatusChanged(filename, status);
				}
			}
		});

		// The null checks keep each receiver registered at most once; onDestroy nulls them again
		// after unregistering.
		if (downloaderReceiver == null) {
			// create an intent filter to listen to the broadcast sent from the
			// FileDownloader
			IntentFilter filter = new IntentFilter(
					"com.garbevik.acdc.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garbevik.acdc.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.garbevik.acdc.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garbevik.acdc.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Instantiate our receiver
			downloaderReceiver = new FileDownloaderReceiver();
			// Register the receiver using our intent filter
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			// create an intent filter to listen to the broadcast sent from the
			// AudioCacheSaver
			IntentFilter filter = new IntentFilter("com.garbevik.acdc.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.garbevik.acdc.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.garbevik.acdc.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Instantiate our receiver
			saverReceiver = new AudioCacheSaverReceiver();
			// Register the receiver using our intent filter
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Any save state left from before registration could never be cleared, because
				// replies arriving before registration are never seen, so it is reset here.
				saving = false;
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			// create an intent filter to listen to the broadcast sent from the
			// AudioCacheLoader
			IntentFilter filter = new IntentFilter("com.garbevik.acdc.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.garbevik.acdc.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.garbevik.acdc.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Instantiate our receiver
			loaderReceiver = new AudioCacheLoaderReceiver();
			// Register the receiver using our intent filter
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFilename = "";
			}
		}

	}

	/**
	 * From API 33 the flag marks the receiver as not exported, so broadcasts from other apps are
	 * not delivered to it; older releases use the overload that takes no flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}
		// The save must run before cache is nulled, because saveCache does nothing when cache is
		// null.
		this.saveCache(loadedFilename);
		if(cache != null){
			cache.setListener(null);
		}
		// From here on, every delegating method returns its empty default instead of touching a
		// map.
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The action is read without a null check, so each start intent must carry one of the
		// actions below.
		String action = intent.getAction();
		if (action.equals("com.garbevik.acdc.AudioCache.action.START")) {
			// no-op
		} else if (action.equals("com.garbevik.acdc.AudioCache.action.SAVE_CACHE")) {
			String filename = intent
					.getStringExtra("com.garbevik.acdc.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default cache file name; load
			// uses the same fallback.
			this.saveCache(filename == null || filename.length() == 0 ? "com.garbevik.acdc_cache.dat"
					: filename);
		} else if (action.equals("com.garbevik.acdc.AudioCache.action.LOAD_CACHE")) {
			String filename = intent
					.getStringExtra("com.garbevik.acdc.extra.FILENAME");
			this.loadCache(filename == null || filename.length() == 0 ? "com.garbevik.acdc_cache.dat"
					: filename);
		} else if (action.equals("com.garbevik.acdc.AudioCache.action.SET_ITEM")) {
			// no-op
		} else if (action.equals("com.garbevik.acdc.AudioCache.action.DOWNLOAD")) {

			String fromUri = intent
					.getStringExtra("com.garbevik.acdc.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra(
					"com.garbevik.acdc.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra(
					"com.garbevik.acdc.extra.AUTOPLAY", false);
			this.download(fromUri, overwrite, autoplay);

		} else if (action.equals("com.garbevik.acdc.AudioCache.action.DELETE")) {

			String fromUri = intent.getStringExtra("com.garbevik.acdc.extra.FROM_URI");
			this.deleteCachedFile(fromUri);

		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service
		// unless new start intents are pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind rather than onBind when a client binds
		// again later.
		return true;
	}

	/**
	 * Each read below delegates to the map and returns a neutral value (empty item, empty string,
	 * false or NONE) while cache is null after onDestroy.
	 */
	@Override
	public final CacheItem getItem(String key) {
		return this.cache != null ? this.cache.getItem(key) : CacheItem
				.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return this.cache != null ? this.cache.getCacheDirectory() : "";
	}

	@Override
	public final void setListener(CacheSession.CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String uri, int progress) {
		if (this.cache != null) {
			this.cache.setProgress(uri, progress);
		}
	}

	@Override
	public final void setItemState(String uri, int progress, CacheItem.CacheState status) {
		if (this.cache != null) {
			this.cache.setItemState(uri, progress, status);
		}
	}

	@Override
	public final void setStatus(String uri, CacheItem.CacheState status) {
		if (this.cache != null) {
			this.cache.setStatus(uri, status);
		}
	}

	@Override
	public final void setFilePath(String uri, String filePath) {
		if (this.cache != null) {
			this.cache.setFilePath(uri, filePath);
		}
	}

	@Override
	public final void setDownloaded(String uri, boolean downloaded) {
		if (this.cache != null) {
			this.cache.setDownloaded(uri, downloaded);
		}
	}

	@Override
	public final boolean contains(String uri) {
		return this.cache != null ? this.cache.contains(uri) : false;
	}

	@Override
	public final boolean isCached(String uri) {
		return this.cache != null ? this.cache.isCached(uri) : false;
	}

	@Override
	public final CacheItem.CacheState getStatus(String fromUri) {
		return this.cache != null ? this.cache.getStatus(fromUri)
				: CacheItem.CacheState.NONE;
	}

	@Override
	public final String getFilePath(String fromUri) {
		return this.cache != null ? this.cache.getFilePath(fromUri)
				: "";
	}

	@Override
	public final String getFileName(String fromUri) {
		return this.cache != null ? this.cache.getFileName(fromUri)
				: "";
	}

	@Override
	public final String generateFilePath(String fromUri) {
		return this.cache != null ? this.cache
				.generateFilePath(fromUri) : "";
	}

	/**
	 * The status goes out as its enum name string, so receivers must turn it back with valueOf on
	 * CacheItem.CacheState.
	 */
	final void broadcastStatusChange(String filename, CacheItem.CacheState status) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.garbevik.acdc.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garbevik.acdc.extra.STATUS", status.name());
		broadcast.putExtra("com.garbevik.acdc.extra.FILE", filename);
		sendBroadcast(broadcast);
	}

	private void broadcastDownloaded(String filename, String filepath,
			boolean autoplay) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.garbevik.acdc.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garbevik.acdc.extra.FROM_URI", filename);
		broadcast.putExtra("com.garbevik.acdc.extra.TO_PATH", filepath);
		broadcast.putExtra("com.garbevik.acdc.extra.AUTOPLAY", autoplay);
		this.sendBroadcast(broadcast);
	}

	/**
	 * Records the load as outstanding and starts AudioCacheLoader; the result comes back to
	 * AudioCacheLoaderReceiver. A repeated call for the name already loading is ignored.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null
				&& !filename.equals(loadingFilename)) {
			Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
			loadCacheIntent.putExtra("com.garbevik.acdc.extra.FILENAME", filename);
			loading = true;
			loadingFilename = filename;
			startService(loadCacheIntent);
			// If the file being loaded is the one queued by switchCache, the queue entry is used
			// up here.
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	/**
	 * The error text travels under the FILE extra, the same key that the form without arguments
	 * fills with an empty string.
	 */
	void broadcastError(String error) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.garbevik.acdc.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garbevik.acdc.extra.FILE", error);
		sendBroadcast(broadcast);
	}

	final void broadcastError() {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.garbevik.acdc.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garbevik.acdc.extra.FILE", "");
		sendBroadcast(broadcast);
	}

	void broadcastLoaded(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.garbevik.acdc.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garbevik.acdc.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.garbevik.acdc.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garbevik.acdc.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}

	void broadcastSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.garbevik.acdc.AudioCache.broadcast.SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garbevik.acdc.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}

	/**
	 * Example: with "a.dat" loaded, switchCache("b.dat") queues "b.dat" and saves "a.dat"; the
	 * SAVED reply for "a.dat" then loads "b.dat". With nothing loaded, the load starts at once;
	 * with the same name, only the queue is cleared.
	 */
	public final void switchCache(String filename) {
		if (filename.length() > 0) {
			if (loadedFilename == null || loadedFilename.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(loadedFilename)) {
				pendingFilename = filename;
				saveCache(loadedFilename);
			} else {
				pendingFilename = "";
			}
		}
	}

	/**
	 * Returns true when the file is already present or a download was started, and false when
	 * cache is null, the URI is empty, or CacheSettings forbids it.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
		if (this.cache != null && fromUri != null
				&& fromUri.length() > 0) {
			// overwrite only decides whether an existing cached copy is reused; the intent below
			// always tells the downloader OVERWRITE false.
			if (!overwrite && cache.isCached(fromUri)) {
				String filePath = cache.getFilePath(fromUri);
				// An item marked as cached whose file is gone falls through to a new download
				// instead of reporting ALREADY_IN_CACHE.
				if (new File(filePath).exists()) {
					cache.setStatus(fromUri, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.garbevik.acdc.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.garbevik.acdc.extra.FROM_URI", fromUri);
					intent.putExtra("com.garbevik.acdc.extra.TO_PATH", filePath);
					intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return true;
				}
			}
			if (CacheSettings.isAllowed()) {
				// The status is set to QUEUED before the downloader starts, so listeners see
				// QUEUED first, then DOWNLOADING from the downloader broadcast.
				cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
				// make sure the acdc directory exists
				new File(cache.getCacheDirectory()).mkdirs();
				// Retrieve a specific filename.
				final String localFilename = cache.generateFilePath(fromUri);
				// The generated path is stored in the item first, then read back for TO_PATH, so
				// the map and the downloader agree on the target file.
				cache.setFilePath(fromUri, localFilename);
				// Start the FileDownloader Service.
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.garbevik.acdc.extra.FROM_URI", fromUri);
				intent.putExtra("com.garbevik.acdc.extra.TO_PATH",
						cache.getFilePath(fromUri));
				intent.putExtra("com.garbevik.acdc.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.garbevik.acdc.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimes = new ArrayList<String>();
				unacceptableMimes.add("text/html");
				intent.putStringArrayListExtra("com.garbevik.acdc.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
				this.startService(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * A cancel request goes to FileDownloader only while the item's status is DOWNLOADING; QUEUED
	 * or any other status is left alone.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState state = cache.getStatus(fromUri);
			if (state != CacheItem.CacheState.QUEUED
					&& state == CacheItem.CacheState.DOWNLOADING) {
				Intent cancelDownload = new Intent(
						"com.garbevik.acdc.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				cancelDownload.putExtra("com.garbevik.acdc.extra.FROM_URI", fromUri);
				this.startService(cancelDownload);
			}
		}
	}

	/**
	 * Returns true once the guards pass, before the background delete finishes and even when the
	 * stored path is empty; success or failure is reported later through the callback.
	 */
	public final boolean deleteCachedFile(final String filename) {
		if (cache != null && filename != null && filename.length() > 0
				&& CacheSettings.isAllowed() 
				&& cache.isCached(filename)) {
			final String filePath = cache.getFilePath(filename);
			if (filePath != null && filePath.length() > 0) {
				if (new File(filePath).exists()) {
					new DeleteFileTask(
							new DeleteFileTask.DeleteCallback() {
								@Override
								public void onDeleteFinished(boolean success) {
									// After a successful delete, the item stays in the map with
									// downloaded false and status READY, so a later download call
									// fetches it again.
									if (success) {
										if (cache != null) {
											cache.setDownloaded(filename, false);
											cache.setStatus(filename,
													CacheItem.CacheState.READY);
										}
										AudioCacheService.this
												.broadcastDeleted(filename,
														filePath);
									} else {
										// The failure broadcast carries a localized message with
										// the path, under ERROR_MESSAGE, and the URI under FILE.
										String message = AudioCacheService.this
												.getString(
														R.string.unable_to_delete_file,
														filePath);
										final Intent broadcast = new Intent();
										broadcast.setAction("com.garbevik.acdc.AudioCache.broadcast.ERROR");
										broadcast.addCategory(Intent.CATEGORY_DEFAULT);
										broadcast.putExtra("com.garbevik.acdc.extra.ERROR_MESSAGE", message);
										broadcast.putExtra("com.garbevik.acdc.extra.FILE", filename);
										AudioCacheService.this.sendBroadcast(broadcast);
									}
								}
							}).execute(filePath);
				} else {
					// the file has already been deleted, so lets update the data
					cache.setDownloaded(filename, false);
					// The data is updated the same way as after a successful delete, but no
					// DELETED broadcast is sent.
					cache.setStatus(filename, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Listeners get both the source URI and the removed local path.
	 */
	void broadcastDeleted(String filename, String filepath) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.garbevik.acdc.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garbevik.acdc.extra.FROM_URI", filename);
		broadcast.putExtra("com.garbevik.acdc.extra.TO_PATH", filepath);
		sendBroadcast(broadcast);
	}

}
