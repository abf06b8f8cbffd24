/*
 * Processes playlist requests as an IntentService: LOAD, EXPAND and SAVE intents wait in a queue
 * and run one after another on a worker thread in onHandleIntent, while CANCEL is intercepted in
 * onStartCommand so it can interrupt the current job. LOAD reads a file through a loader and, if
 * its timestamp is recent enough, keeps the playlist in a static field; EXPAND takes that playlist
 * as a skeleton, builds a new one with tracks from four string-array resources and may then save
 * it; SAVE writes the kept playlist to a file. Every step records its status in private
 * SharedPreferences for the static query helpers, and results go out as broadcasts.
 */
package com.garbevik.acdc;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233270_PlaylistManager extends IntentService {
	/**
	 * Most recent step outcome; setStatus persists it, and error and not-loaded broadcasts report
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by CANCEL and read by the worker thread after each load or
	 * expand; volatile so that write is visible there.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist survives between service instances in one process and serves as the
	 * EXPAND skeleton and SAVE source.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Kept so onStartCommand and onDestroy can cancel it; replaced by every load and every save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Builder from the last EXPAND, held for cancellation; a cancelled builder left here also
	 * makes a later LOAD count as cancelled.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	public Audio233270_PlaylistManager() {
		super("Audio233270_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
    /**
     * Handles one intent at a time, so a LOAD queued ahead of an EXPAND completes first and
     * provides its skeleton.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
			final String action = intent.getAction();
			if ("com.garbevik.acdc.Audio233270.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = 
					intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
				// One day by default: 1440 × 60 × 1000 = 86,400,000 ms; 0 or less disables the age
				// check in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						1440 * 60 * 1000); // ms per day
				
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation overrides the result, so a playlist loaded just before CANCEL
					// is discarded, not stored.
					if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.garbevik.acdc.Audio233270.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sending, so receivers calling getCurrentPlaylist
								// get this playlist.
								currentPlaylist = playlist;
								broadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						} else {
							// Status carries loadPlaylist's reason, such as NOT_FOUND, STALE or
							// ERROR_LOADING, alongside the filename.
							final Intent broadcast = new Intent();
							broadcast.setAction("com.garbevik.acdc.Audio233270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
				} else {
					// A null or empty filename is rejected before any file is touched.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.garbevik.acdc.Audio233270.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one
				// it reports ERROR_EXPANDING with no filename or id.
				final Playlist skeleton = getCurrentPlaylist();
				if (skeleton != null) {
					final String skeletonId = skeleton.id;
					// Absent resource-id extras become 0 and go unchanged to getStringArray.
					final int filesResourceId = 
						intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = 
						intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = 
						intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = 
						intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = 
						intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a null filename passes here; savePlaylist later
					// rejects it with ERROR_SAVING.
					final boolean saveAfterward = 
						(!"".equals(filename) && intent.getBooleanExtra(
								"com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
								false));
					
					Playlist playlist = null;
					
					// A CANCEL noticed before building ends the job with no builder made.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, skeleton.id);
						return;
					} else {
						if (skeleton != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistBuilder(skeleton.id,
										skeleton.title);
								if (expander != null) {
									String[] sources = resources
											.getStringArray(filesResourceId);
									String[] titles = resources
											.getStringArray(titlesResourceId);
									String[] descriptions = resources
											.getStringArray(descriptionsResourceId);
									String[] types = resources
											.getStringArray(trackTypesResourceId);

									// The builder keeps the skeleton's id and title; copying these
									// four fields leaves only the tracks changed.
									expander.creator = skeleton.creator;
									expander.info = skeleton.info;
									expander.annotation = skeleton.annotation;
									expander.image = skeleton.image;
									playlist = expander
											.addTracks(sources,
													titles,
													descriptions,
													types)
											.build();
								}
							}
						}
					}
					
					// Checked again after build since CANCEL may arrive while tracks are added.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, skeletonId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.garbevik.acdc.Audio233270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(broadcast);
							}
							
							// Follows the EXPANDED broadcast, so receivers learn of the expansion
							// before the save outcome.
							if (saveAfterward) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, skeletonId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.garbevik.acdc.Audio233270.PlaylistManager.action.SAVE".equals(action)) {
				// Set even if savePlaylist then rejects a null playlist or filename and changes
				// status to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = 
					intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
				
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ("com.garbevik.acdc.Audio233270.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for each incoming intent before it is queued, letting CANCEL reach a
	 * running job; super still queues the CANCEL intent, which onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.garbevik.acdc.Audio233270.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is spared by leaving the loader alone while status is SAVING; a
		// pending or running builder is cancelled regardless.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Yields a playlist only if the file loads, is not cancelled and is within maxAge; all other
	 * paths yield null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before loading, so age counts from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// If the loader was cancelled, status stays LOADING for the caller to resolve; if it
				// failed without throwing, status becomes ERROR_LOADING. Either way null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With maxAge 86,400,000 and a timestamp two hours old, age is 7,200,000,
					// giving FRESH; a timestamp three days old, or one after now giving a negative
					// age, gives STALE.
					if (maxAge <= 0 || 
						(age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of its parent IOException, so a missing file becomes NOT_FOUND
				// instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the same preferences setStatus writes, giving other components the status without a
	 * service reference; UNKNOWN if none was stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = 
			context.getSharedPreferences("com.garbevik.acdc.Audio233270.PlaylistManager", 0);
		if (prefs != null) {
			// valueOf throws IllegalArgumentException when the stored text names no PlaylistStatus
			// constant.
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) ==
				PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Requires a playlist and a non-empty filename; otherwise, or on an IOException from save, it
	 * ends in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && 
			(filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			// Takes the place of the load's loader, so later cancellation targets this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				
				final Intent broadcast = new Intent();
				broadcast.setAction("com.garbevik.acdc.Audio233270.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);

				// Bypasses the shared error tail that every failing path falls through to.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field, then stores the name with synchronous commit, so a readStatus after this
	 * returns reads the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences prefs = 
			getSharedPreferences("com.garbevik.acdc.Audio233270.PlaylistManager", 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name; filename and playlist id appear only when non-null, so
	 * receivers must handle missing extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.garbevik.acdc.Audio233270.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
}
