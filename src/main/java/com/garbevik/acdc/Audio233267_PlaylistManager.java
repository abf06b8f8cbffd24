/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, and
 * handles cancel requests separately in onStartCommand on the main thread. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so the static query methods can read
 * the latest status from any component without a service instance. Results go out as broadcasts
 * with the default category: loaded, not loaded, expanded, saved or error. The static
 * currentPlaylist is shared between the service and its callers, so EXPAND and SAVE work on
 * whatever a previous LOAD, EXPAND or setCurrentPlaylist left there.
 */
package com.garbevik.acdc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233267_PlaylistManager extends IntentService {
	/* 
	 * Summary of PlaylistManager:
	 * ===========================
	 * 
	 * Loads, saves and expands playlists in the service's worker thread
	 * rather than in the GUI thread.
	 * 
	 * The PlaylistManager class stores the current playlist and the status of
	 * the most recent action (load/save/expand).
	 * 
	 */

	// Helper constants for SharedPreferences.
	private static final String PLAYLISTMANAGER_PREFS = "com.garbevik.acdc.Audio233267.PlaylistManager";
	/**
	 * Preference key whose value is a PlaylistStatus constant name, written by setStatus and
	 * parsed back with valueOf in getStatus.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Static so it outlives each service instance; replaced only by a successful LOAD or EXPAND or
	 * by setCurrentPlaylist, and may be null before any of these.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch this while
	 * onHandleIntent uses it on the worker thread; each load or save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Assigned only in onStartCommand, and only to true, so once set it stays set for the rest of
	 * this service instance and later LOAD and EXPAND requests report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy that broadcastError and the not-loaded broadcast read; other components see
	 * the persisted copy through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio233267_PlaylistManager() {
		super("Audio233267_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file is read. A maxAgeMilli of zero or less disables the age check,
	 * and a file dated in the future counts as stale. With the default 86,400,000 ms, a file
	 * modified 25 hours ago gives STALE and null. If the loader is cancelled right after load,
	 * status is left unchanged; if it failed, status becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilli) {
    	Playlist loaded = null;
    	
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
        	try {
            	// Taken before load so the time spent reading the file does not add to the
            	// playlist's age.
            	long now = System.currentTimeMillis();  // milliseconds
        		loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is the loader's timestamp subtracted from the time captured before
                    // loading; for example, now 100,000 and timestamp 40,000 give an age of 60,000
                    // ms, which passes with the default maximum.
                    long ageOfPlaylist = now - loader.timestamp;
                    if (maxAgeMilli > 0L
                    && (ageOfPlaylist < 0L || ageOfPlaylist > maxAgeMilli)) {
                		setStatus(PlaylistStatus.STALE);
                    } else {
                		// The playlist is built only when fresh; on STALE, loaded stays null and
                		// the caller sends PLAYLIST_NOT_LOADED.
                		loaded = loader.getPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass and Java rejects a catch made unreachable by an earlier superclass
				// catch.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return loaded;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = wrapper.getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reports ERROR_SAVING through broadcastError if the playlist is null, if the filename is null
	 * or empty, or if save throws IOException; on success, the early return skips that error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// While status is SAVING, onDestroy leaves this loader alone, so stopping the service
			// does not mark the save cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
	        
	        if (loader == null) {
	        	return;
	        }
	        try {
	            loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);

	            Intent saved = new Intent();
	    	    saved.setAction("com.garbevik.acdc.Audio233267.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	    saved.addCategory(Intent.CATEGORY_DEFAULT);
	    	    saved.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
	    	    sendBroadcast(saved);
	    	    
	    	    return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// getting here means there was a problem; notify that error occurred
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	/**
	 * Callers run on the worker thread, so the blocking commit is acceptable there, and the new
	 * value is stored before the next step reads it through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so setStatus must run first to tell receivers which failure
	 * happened; filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
        error.setAction("com.garbevik.acdc.Audio233267.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
        	error.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null) {
        	error.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        sendBroadcast(error);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so a caller sees an expand
	 * as both in progress.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING
		|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A load in progress is marked CANCELLED on destruction, but a loader used for saving is
		// not.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Process the playlist actions of this service.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.garbevik.acdc.Audio233267.PlaylistManager.action.LOAD".equals(action)) {
				// set status: loading
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
				// The default, 24 * 60 * 60 * 1000 = 86,400,000, fits in an int before it is
				// widened to long.
				long maxAgeMillis = intent.getLongExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

		        if (filename == null || "".equals(filename)) {
		        	// set status: error loading
		        	setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
		        } else {
		        	Playlist loaded = loadPlaylist(filename, maxAgeMillis);
		        	
					// Checks all three cancel sources after loading, so a cancel that arrives
					// during the load discards even a successfully loaded playlist.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loaded != null) {
							if (loaded != null) {
								currentPlaylist = loaded;
								Intent loadedBroadcast = new Intent();
						        loadedBroadcast.setAction("com.garbevik.acdc.Audio233267.PlaylistManager.broadcast.PLAYLIST_LOADED");
						        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								loadedBroadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
						        sendBroadcast(loadedBroadcast);
							}
				        } else {
							Intent notLoadedBroadcast = new Intent();
							notLoadedBroadcast.setAction("com.garbevik.acdc.Audio233267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedBroadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
					        notLoadedBroadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedBroadcast);
				        }
		        	} else {
		        		// set status: cancelled loading
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
		        	}
		        }
			} else if ("com.garbevik.acdc.Audio233267.PlaylistManager.action.EXPAND".equals(action)) {
		    	// set status: expanding
		    	setStatus(PlaylistStatus.EXPANDING);

				// Copied to a local so a setCurrentPlaylist call during the expand does not change
				// which playlist is read.
				Playlist original = currentPlaylist;
				Playlist expanded = null;

				if (original != null) {
					String playlistId = original.id;
					// All four ids must be supplied; 0 is not a valid resource id, and
					// Resources.getStringArray throws Resources.NotFoundException for an id that
					// does not exist.
					int filesResourceId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so with the flag set, savePlaylist is
					// called with null and reports ERROR_SAVING.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
				 	if (cancelled) {
						// set status: cancelled expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else {
					 	if (original != null) {
					 		Resources res = getResources();
					 		
					 		if (res != null) {
						 		expander = new Playlist.PlaylistBuilder(original.id, original.title);

						 		if (expander != null) {
							 		String[] files = res.getStringArray(filesResourceId);
							 		String[] titles = res.getStringArray(titlesResourceId);
							 		String[] descriptions = res.getStringArray(descriptionsResourceId);
							 		String[] trackTypes = res.getStringArray(trackTypesResourceId);

							 		// The builder starts with only id and title, so the meta
							 		// fields are copied across to keep them in the expanded
							 		// playlist.
							 		expander.metaTitle = original.metaTitle;
							 		expander.metaAuthor = original.metaAuthor;
							 		expander.metaDisplay = original.metaDisplay;
							 		expander.metaDescription = original.metaDescription;

					 				// The four arrays are passed together to addTracks, one array
					 				// per kind of track data.
					 				expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
					 		}
						}
					}

					// report cancellation if the expander was cancelled, else the result
					if (!cancelled && (expander == null || !expander.isCancelled())) {
						if (expanded != null) {
							// set status: expanded
							setStatus(PlaylistStatus.EXPANDED);
							if (expanded != null) {
								currentPlaylist = expanded;
								Intent expandedBroadcast = new Intent();
								expandedBroadcast.setAction("com.garbevik.acdc.Audio233267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								expandedBroadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								sendBroadcast(expandedBroadcast);
							}
							// The save runs after the expanded broadcast, so receivers get
							// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error, and the
							// status moves on from EXPANDED.
							if (save) {
								savePlaylist(expanded, filename);
							}
						} else {
							// set status: error expanding
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						// set status: cancelled expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// set status: error expanding because original is missing
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.garbevik.acdc.Audio233267.PlaylistManager.action.SAVE".equals(action)) {
				// A null currentPlaylist or a missing filename sends this to savePlaylist's
				// ERROR_SAVING path.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			} else if ("com.garbevik.acdc.Audio233267.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here: onStartCommand performs the cancellation.
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, so a cancel takes effect while the
	 * worker thread is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.garbevik.acdc.Audio233267.PlaylistManager.action.CANCEL".equals(action)) {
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
        // The superclass queues the intent for onHandleIntent, which for CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
	}
}
