package com.garbevik.acdc;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** @brief Handles playlist loading, expansion and saving. */
public class Audio233286_PlaylistManager extends IntentService {

	/**
	 * Shared by all components in the process. It is set after a successful load or expand or by
	 * setCurrentPlaylist, and SAVE writes whatever it holds.
	 */
	private static Playlist	currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus					status				= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder		expander;
	private volatile Playlist.PlaylistLoader		loader;
	/**
	 * Once set, this stays true for the life of this service instance.
	 */
	private volatile boolean										cancelled;

    /** @brief Returns the playlist shared by all components */
    static Playlist getCurrentPlaylist() { 
    	return currentPlaylist;  
    }
	
   /** @brief Returns the current status reflected in shared preferences. */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The file name and the "STATUS" key must match setStatus, or readers always get UNKNOWN.
		SharedPreferences prefs = ctx.getSharedPreferences("com.garbevik.acdc.Audio233286.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			result = PlaylistStatus.valueOf(status);
		}	
		return result;
	}

	/** @brief Returns true if expanding */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/** @brief Returns true if loading or expanding */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** @brief returns true if saving or expanding */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** @brief Broadcasts an error carrying the current status */
	private void broadcastError(String xmlFileName, String playlistId) {
		Intent response = new Intent();
		response.setAction("com.garbevik.acdc.Audio233286.PlaylistManager.broadcast.ERROR");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status field as it is now, so callers call setStatus before
		// broadcastError.
		response.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
		if (xmlFileName != null) {
			response.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", xmlFileName);
		}
		if (playlistId != null) {
			response.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(response);		
	}
	
	/** @brief Loads a previously saved playlist, unless it is older than maxAge. */
	private Playlist loadPlaylist(String xmlFileName, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the request, not from
				// when the load finished.
				long now = System.currentTimeMillis();
				loader.load(this, xmlFileName);
				// A failed load without an exception is reported as ERROR_LOADING; a cancelled load
				// is left to the caller.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				} 
				long age = now - loader.timestamp;
				// With a one-day maxAge (86400000) and a file saved 25 hours ago, age is 90000000
				// and the file is STALE. A timestamp in the future gives a negative age and is
				// also STALE. A maxAge of 0 or less turns the check off.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} 
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

    /** @brief We need some empty constructor to complete instantiating the service */
    public Audio233286_PlaylistManager() {
    	// IntentService uses this name for its worker thread.
    	super(Audio233286_PlaylistManager.class.getSimpleName());
    }

	/** @brief Handles intents. These are synchronous so we don't handle multiple requests at a time */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if ("com.garbevik.acdc.Audio233286.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String xmlFileName = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
			// Defaults to one day
			long maxAge = intent.getLongExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			// A null or empty file name is reported as ERROR_LOADING without creating a loader.
			if (xmlFileName != null && !"".equals(xmlFileName)) {
				Playlist playlist = loadPlaylist(xmlFileName, maxAge);
				// Cancellation is checked after loading, so a CANCEL that arrives during the load
				// wins even if a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(xmlFileName, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							// Broadcast status here, setting the shared preference happened earlier
							Intent response = new Intent();
							response.setAction("com.garbevik.acdc.Audio233286.PlaylistManager.broadcast.PLAYLIST_LOADED");
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// can read it through getCurrentPlaylist.
							currentPlaylist = playlist;
							response.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", xmlFileName);
							sendBroadcast(response);	
						}
					} else {
						// Broadcast status here, setting the shared preference happened earlier
						Intent response = new Intent();
						response.setAction("com.garbevik.acdc.Audio233286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						response.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
						response.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", xmlFileName);
						sendBroadcast(response);	
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(xmlFileName, null);
			}
		} else if ("com.garbevik.acdc.Audio233286.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			String xmlFileName = null;
			// This local shadows the static field, so the static one is assigned further down by
			// its class-qualified name.
			Playlist currentPlaylist = getCurrentPlaylist();
			String playlistId = null;
			if (currentPlaylist != null) {
				playlistId = currentPlaylist.id;
				// Get the static data to expand
				int filesResourceId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResourceId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				xmlFileName = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
				// A null file name passes this check, and savePlaylist then reports ERROR_SAVING.
				boolean shouldSave = !"".equals(xmlFileName) && intent.getBooleanExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				} else if (currentPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder is kept in a field so that onStartCommand and onDestroy can
						// cancel it while it builds.
						expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							String[] filesArray = res.getStringArray(filesResourceId);
							String[] titlesArray = res.getStringArray(titlesResourceId);
							String[] descriptionsArray = res.getStringArray(descriptionsResourceId);
							String[] typesArray = res.getStringArray(typesResourceId);
							// Copy the meta data for the expanding playlist, if any
							expander.title = currentPlaylist.title;
							expander.description = currentPlaylist.description;
							expander.subtitle = currentPlaylist.subtitle;
							expander.category = currentPlaylist.category;
							// Build the expanded playlist from the resource arrays
							playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, typesArray).build();
						}
					}
				}
				// Cancellation is checked after build, so a build cancelled midway reports
				// CANCELLED_EXPANDING even if it returned a playlist.
				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					// The cancellation was already reported before building.
				} else if (cancelled || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent response = new Intent();
						response.setAction("com.garbevik.acdc.Audio233286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared one before receivers are told
						// and before any save.
						Audio233286_PlaylistManager.currentPlaylist = playlist;
						// Broadcast status here, setting the shared preference happened earlier
						response.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(response);	
					}
					if (shouldSave) {
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVED or ERROR_SAVING.
						savePlaylist(playlist, xmlFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.garbevik.acdc.Audio233286.PlaylistManager.action.SAVE".equals(action)) {
			// SAVING is set before validation, so readers may briefly see SAVING for a request
			// that ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String xmlFileName = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
			// A null shared playlist or a missing file name ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, xmlFileName);
		} else if ("com.garbevik.acdc.Audio233286.PlaylistManager.action.CANCEL".equals(action)) {
			// Do nothing. This action is processed in onStartCommand
		}
	}

	/** @brief Sets the playlist accessible to all components */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio233286_PlaylistManager.currentPlaylist = playlist;
	}

    /** @brief Save the playlist to disk. */
	private void savePlaylist(Playlist playlist, String xmlFileName) {
		// Invalid input is reported with the file name when one was given.
		if (playlist == null || xmlFileName == null || "".equals(xmlFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(xmlFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is replaced so that onDestroy sees the save loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, xmlFileName);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast status here, setting the shared preference happened earlier
			Intent response = new Intent();
			response.setAction("com.garbevik.acdc.Audio233286.PlaylistManager.broadcast.PLAYLIST_SAVED");
			response.addCategory(Intent.CATEGORY_DEFAULT);
			response.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", xmlFileName);
			sendBroadcast(response);	
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(xmlFileName, null);
		}
	}

	/** @brief Sets the status both locally and in shared preferences for all components to get. */
	private void setStatus(PlaylistStatus status) {
		// The field is set first, so broadcastError reports the new status even if preferences are
		// unavailable.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.Audio233286.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/** @brief Handles the cancel action by delegating cancellation to the loader and the expander */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs on the main thread before the intent is queued, so CANCEL reaches work
			// already running on the worker thread.
			if ("com.garbevik.acdc.Audio233286.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
		// Every intent, CANCEL included, is still queued; onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

    /** @brief Creates the intent service */
	@Override
    public void onCreate() {
        super.onCreate();
    }

    /** @brief handles destruction of this intent service. Delegates it to the loader and the expander, if they are interruptable */
	@Override
	public void onDestroy() {
		// Note we don't cancel the save because it should complete
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		} 
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
        super.onDestroy();
	}

}
