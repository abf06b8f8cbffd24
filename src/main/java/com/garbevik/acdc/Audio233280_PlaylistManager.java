/*
 * Runs playlist load, expand and save requests one intent at a time on IntentService's worker
 * thread, and announces each outcome by broadcast. Progress lives in the status field and is also
 * written to private SharedPreferences, so the static isLoading, isExpanding and isSaving checks
 * can read it from any context. LOAD stores the read playlist in the static currentPlaylist.
 * EXPAND builds a fuller playlist from string-array resources, replaces currentPlaylist with it
 * and may save it, while SAVE writes currentPlaylist to a file. CANCEL is caught in onStartCommand
 * on the main thread, which flags the running loader and builder.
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

public class Audio233280_PlaylistManager extends IntentService {
	
	/**
	 * These hold the current job's loader and builder, and are volatile because the main thread
	 * reads them in onStartCommand and onDestroy while the worker thread assigns them;
	 * savePlaylist reuses playlistLoader for writing.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio233280_PlaylistManager() {
		super("Audio233280_PlaylistManager");
	}

	/**
	 * Shared by every instance and by callers through the static accessors; replaced by a
	 * successful LOAD or EXPAND, read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND on the
	 * same instance ends in its cancelled branch.
	 */
	volatile private boolean cancelled;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents are queued and handled in turn, so CANCEL is acted on here before queuing;
		// otherwise it would wait until the job it targets had finished.
		if ((intent != null) && 
            (CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null if the load is cancelled, fails, is stale, is missing or throws. A cancelled
	 * load leaves the status as the caller set it; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filePathName, long maxAge) {
		Playlist pl = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so time spent reading the file is not counted in the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filePathName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, diff
					// exceeds the limit, so the status becomes STALE and null is returned; a
					// timestamp later than now gives a negative diff and is also STALE.
					long diff = now - playlistLoader.timestamp;
				
					// a non-positive maximum age accepts a playlist of any age
					if ((maxAge <= 0) || ((diff >= 0) && (diff <= maxAge))) {
						pl = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfEx) {
				// This catch must precede the IOException one, since FileNotFoundException is a
				// subclass and would otherwise become ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Returns the status last written by any instance, or UNKNOWN if none was stored; valueOf
	 * throws IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus rl = PlaylistStatus.UNKNOWN;
		SharedPreferences statusBag = context.getSharedPreferences(BAG_NAME, Context.MODE_PRIVATE);
		if ((statusBag != null) && statusBag.contains(STATUS)) {
			String statusStr = statusBag.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			rl = PlaylistStatus.valueOf(statusStr);
		}
		return rl;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Writes through a PlaylistLoader wrapping the playlist and broadcasts BROADCAST_SAVED with
	 * the file name; a null playlist, a null or empty name, or an IOException falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist savePlaylist, String filePathName) {
		if ((savePlaylist != null) &&
			(filePathName != null) && !"".equals(filePathName)) {
			Intent savedBroadcast = null;

			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(savePlaylist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filePathName);
				setStatus(PlaylistStatus.SAVED);
				savedBroadcast = new Intent();
				savedBroadcast.setAction(BROADCAST_SAVED);
				savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				savedBroadcast.putExtra(FILENAME, filePathName);
				sendBroadcast(savedBroadcast);
				return;
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePathName, null);
	}

	/**
	 * commit writes before returning, so getStatus called from another component sees the new
	 * value right away.
	 */
	private void setStatus(PlaylistStatus plStatus) {
		status = plStatus;
		SharedPreferences statusBag = getSharedPreferences(BAG_NAME, Context.MODE_PRIVATE);
		if (statusBag != null) {
			SharedPreferences.Editor statusBagEditor = statusBag.edit();
			if (statusBagEditor != null) {
				statusBagEditor.putString(STATUS, plStatus.name());
				statusBagEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so setStatus must come first; the file name and playlist id
	 * are added only when not null.
	 */
	private void broadcastError(String filePathName, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filePathName != null) {
			errorBroadcast.putExtra(FILENAME, filePathName);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorBroadcast);
	}

	/**
	 * Reads the persisted status, so it reflects the last job of any instance, even one no longer
	 * running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean ie = false;

		PlaylistStatus plStatus = Audio233280_PlaylistManager.getStatus(context);
		ie = plStatus == PlaylistStatus.EXPANDING;

		return ie;
	}

	static boolean isLoading(ContextWrapper context) {
		boolean il = false;

		PlaylistStatus plStatus = Audio233280_PlaylistManager.getStatus(context);
		// EXPANDING also counts as loading.
		il = (plStatus == PlaylistStatus.LOADING) ||
			(plStatus == PlaylistStatus.EXPANDING);
		
		return il;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean is = false;

		// EXPANDING also counts as saving.
		PlaylistStatus plStatus = Audio233280_PlaylistManager.getStatus(context);
		is = (plStatus == PlaylistStatus.SAVING) ||
			(plStatus == PlaylistStatus.EXPANDING);

		return is;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone; otherwise a pending or running loader is marked
		// CANCELLED, and a pending or running builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) &&
			(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// LOAD needs a non-empty FILENAME extra; without one the status becomes ERROR_LOADING.
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filePathName = intent.getStringExtra(FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
				if ((filePathName != null) && !"".equals(filePathName)) {
					Playlist pl = loadPlaylist(filePathName, maxAge);

					// Checked after loading because a CANCEL may arrive on the main thread while
					// loadPlaylist runs; any of the three signals makes the outcome
					// CANCELLED_LOADING.
					if (!cancelled &&
						((playlistLoader == null) || !playlistLoader.isCancelled()) &&
						((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (pl != null) {
							if (pl != null) {
								Intent loadedBroadcast = new Intent();
								loadedBroadcast.setAction(BROADCAST_LOADED);
								loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Audio233280_PlaylistManager.setCurrentPlaylist(pl);
								loadedBroadcast.putExtra(FILENAME, filePathName);
								sendBroadcast(loadedBroadcast);
							}
						} else {
							// A null result without cancellation carries the status loadPlaylist
							// left, such as STALE or NOT_FOUND, so receivers can tell why.
							Intent notLoadedBroadcast = new Intent();
							notLoadedBroadcast.setAction(BROADCAST_NOT_LOADED);
							notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
							notLoadedBroadcast.putExtra(FILENAME, filePathName);
							sendBroadcast(notLoadedBroadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePathName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePathName, null);
				}
			} else if (EXPAND.equals(action)) {
				// EXPAND needs a playlist in currentPlaylist, normally from an earlier LOAD;
				// without one it reports ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist fullPl = null;
				Playlist inPl = currentPlaylist;
				String inPlId = null;
				if (inPl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					inPlId = inPl.id;

					// Each of the four ids must name a string-array resource; with the default 0,
					// getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descripitionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					boolean save = false;
					// A null FILENAME passes this test; savePlaylist then rejects the null name
					// and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					}

					// A CANCEL that arrived before the work starts skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPl.id);
						return;
					} else if (inPl != null) {
						Resources res = this.getResources();

						if (res != null) {
							playlistExpander = new Playlist.PlaylistBuilder(inPl.id, inPl.title);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descripitionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source's id, title, expand mode,
								// maximum age, type and extras; only its tracks come from the
								// resources.
								playlistExpander.expandMode = inPl.expandMode;
								playlistExpander.maxAge = inPl.maxAge;
								playlistExpander.type = inPl.type;
								playlistExpander.extras = inPl.extras;
								fullPl = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked again because a CANCEL can arrive while addTracks or build runs; a
					// cancelled build is reported even if it returned a playlist.
					if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlId);
					} else if (fullPl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (fullPl != null) {
							Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction(BROADCAST_EXPANDED);
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist before broadcasting lets receivers read
							// the expanded playlist, and a following SAVE writes it.
							Audio233280_PlaylistManager.setCurrentPlaylist(fullPl);
							expandedBroadcast.putExtra(PLAYLIST_ID, fullPl.id);
							sendBroadcast(expandedBroadcast);
						}
						// Saving follows the expanded broadcast, so receivers get
						// BROADCAST_EXPANDED first, then BROADCAST_SAVED or an error.
						if (save) {
							savePlaylist(fullPl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inPlId);
					}
				}
			} else if (SAVE.equals(action)) {
				// Set here so isSaving is true even when savePlaylist rejects its inputs at once.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(FILENAME);
				savePlaylist(Audio233280_PlaylistManager.currentPlaylist, filename);
			} else if (CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Names the preferences file holding the persisted status; this name, the actions and the
	 * broadcasts carry the class-specific part, while the extra keys do not.
	 */
	public static final String BAG_NAME = "com.garbevik.acdc.Audio233280" + ".PlaylistManager";	

	public static final String FILENAME = "com.garbevik.acdc" + ".PlaylistManager.extra.FILENAME";
	
	public static final String PLAYLIST_ID = "com.garbevik.acdc" + ".PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = "com.garbevik.acdc" + ".PlaylistManager.extra.STATUS";
	
	public static final String LOAD = "com.garbevik.acdc.Audio233280" + ".PlaylistManager.action.LOAD";
	
	public static final String MAX_AGE_MILLISECS = "com.garbevik.acdc" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXPAND = "com.garbevik.acdc.Audio233280" + ".PlaylistManager.action.EXPAND";

	public static final String FILES_RES_ID = "com.garbevik.acdc" + ".PlaylistManager.extra.FILES_RES_ID";

	public static final String TITLES_RES_ID = "com.garbevik.acdc" + ".PlaylistManager.extra.TITLES_RES_ID";

	public static final String DESCRIPTIONS_RES_ID = "com.garbevik.acdc" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String TRACK_TYPES_RES_ID = "com.garbevik.acdc" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String SAVE_AFTER_EXPANDING = "com.garbevik.acdc" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String SAVE = "com.garbevik.acdc.Audio233280" + ".PlaylistManager.action.SAVE";

	public static final String CANCEL = "com.garbevik.acdc.Audio233280" + ".PlaylistManager.action.CANCEL";

	/**
	 * Key of the status entry inside the BAG_NAME preferences.
	 */
	private static final String STATUS = "STATUS";
	
	public static final String BROADCAST_LOADED = "com.garbevik.acdc.Audio233280" + ".PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_EXPANDED = "com.garbevik.acdc.Audio233280" + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_SAVED = "com.garbevik.acdc.Audio233280" + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = "com.garbevik.acdc.Audio233280" + ".PlaylistManager.broadcast.ERROR";
	
	public static final String BROADCAST_NOT_LOADED = "com.garbevik.acdc.Audio233280" + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
}
