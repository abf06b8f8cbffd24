/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time. Each outcome goes out as a broadcast, either a result action or an ERROR action carrying
 * the status. Every step records a PlaylistStatus both in a field and in private shared
 * preferences, so the static query methods can read progress through any ContextWrapper. The
 * loaded or expanded playlist is held in a static field, so EXPAND builds on whatever LOAD or
 * setCurrentPlaylist left there. CANCEL is acted on in onStartCommand on the main thread: it flags
 * the running loader and builder, and onHandleIntent checks those flags after each step.
 */
package com.garbevik.acdc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233264_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * This is set only by CANCEL and is not cleared in this class, so it stays true for every
	 * later intent this instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Because this is static, it outlives a single service instance within the same process.
	 */
	private static Playlist currentPlaylist;

	public Audio233264_PlaylistManager() {
		super("Audio233264_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
		prefs = cw.getSharedPreferences(
				"com.garbevik.acdc.Audio233264.PlaylistManager", Context.MODE_PRIVATE);
		if (null!=prefs && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
		prefs = cw.getSharedPreferences(
				"com.garbevik.acdc.Audio233264.PlaylistManager", Context.MODE_PRIVATE);
		if (null!=prefs && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return (PlaylistStatus.EXPANDING==s);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
		prefs = cw.getSharedPreferences(
				"com.garbevik.acdc.Audio233264.PlaylistManager", Context.MODE_PRIVATE);
		if (null!=prefs && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return (PlaylistStatus.LOADING==s || PlaylistStatus.EXPANDING==s);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
		prefs = cw.getSharedPreferences(
				"com.garbevik.acdc.Audio233264.PlaylistManager", Context.MODE_PRIVATE);
		if (null!=prefs && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return (PlaylistStatus.SAVING==s || PlaylistStatus.EXPANDING==s);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * commit() writes synchronously, so a status query made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = null;
		prefs = getSharedPreferences(
				"com.garbevik.acdc.Audio233264.PlaylistManager", Context.MODE_PRIVATE);
		if (null!=prefs) {
			Editor editor = prefs.edit();
			if (null!=editor) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, which lets CANCEL reach a
		// load, expand or save already running on the worker thread.
		if (null!=intent) {
			String action = intent.getAction();
			if ("com.garbevik.acdc.Audio233264.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (null!=loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null!=expander) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service even with intents still queued,
				// which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			Intent broadcastIntent = null;
			Playlist newPlaylist = null;
			final String action = intent.getAction();
			if ("com.garbevik.acdc.Audio233264.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 hours, which is 86,400,000 ms.
				long maxAgeInMilliSeconds = intent.getLongExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						24L /*hours*/ * 60L /*minutes*/ * 60L /*seconds*/ * 1000L /*milliseconds*/);
				// A null or empty filename goes straight to ERROR_LOADING without creating a
				// loader.
				if (null != filename && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAgeInMilliSeconds);
					
					// This is checked after the load returns, so a cancel that arrives mid-load
					// discards any result. The expander check also catches a cancel left on an
					// earlier expansion's builder.
					if (cancelled 
							|| (null != loader && loader.isCancelled())
							|| (null != expander && expander.isCancelled())) {
						// Abandon ship on a cancelled load
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null != newPlaylist) {
						// Loaded successfully
						if (null != newPlaylist) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.garbevik.acdc.Audio233264.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers that call
							// getCurrentPlaylist see the new one.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Unable to load
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.garbevik.acdc.Audio233264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					// No file to load from
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.garbevik.acdc.Audio233264.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the intent parameters
				Playlist basePlaylist = getCurrentPlaylist();
				if (null != basePlaylist) {
					final String playlistId = basePlaylist.id;
					// Each id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must pass all four ids.
					final int filesResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
					// Saving happens only when the flag is set and the filename is not empty. A
					// null filename passes this check and later ends as ERROR_SAVING in
					// savePlaylist.
					final boolean store = (!"".equals(filename)) && intent.getBooleanExtra(
							"com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// The snapshot keeps a cancel that came before building from being reported a
					// second time by the check after building.
					final boolean cancelledBeforeStart = cancelled;
					if (cancelledBeforeStart) {
						// Abandon ship on a cancelled expansion
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
					else if (null != basePlaylist) {
						Resources res = getResources();
						if (null != res) {
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
							if (null != expander) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descsResId);
								String[]trackTypes = res.getStringArray(trackTypesResId);
								expander.description = basePlaylist.description;
								expander.author = basePlaylist.author;
								expander.link = basePlaylist.link;
								expander.image = basePlaylist.image;
								newPlaylist = expander.addTracks(
										files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// A cancel that arrives while tracks are being added discards the built
					// playlist.
					if (!cancelledBeforeStart && (cancelled || (null != expander && expander.isCancelled()))) {
						// Abandon ship on a cancelled expansion
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != newPlaylist) {
						// Expanded successfully
						setStatus(PlaylistStatus.EXPANDED);
						if (null != newPlaylist) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.garbevik.acdc.Audio233264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (store) {
							// Saving runs after the EXPANDED broadcast, so status then moves
							// through SAVING to SAVED or ERROR_SAVING and a second broadcast
							// follows.
							savePlaylist(newPlaylist, filename);
						}
					}
					else if (!cancelledBeforeStart) {
						// Unable to expand
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.garbevik.acdc.Audio233264.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again. A null current playlist or a missing filename
				// ends as ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), 
						intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME"));
			} else if ("com.garbevik.acdc.Audio233264.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
		
	@Override
	public void onDestroy() {
		// A loader being used for a save is left uncancelled when the service is destroyed, so the
		// write can finish.
		if (PlaylistStatus.SAVING!=this.status && null!=this.loader
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null!=this.expander
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (null==playlist || null==filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// Checkpoint status
			setStatus(PlaylistStatus.SAVING);
			// Do the save
			this.loader = new Playlist.PlaylistLoader(playlist);
			// The loader is kept in the field so CANCEL and onDestroy can reach it while save
			// runs.
			if (null != this.loader) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.garbevik.acdc.Audio233264.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * STATUS carries the current status field. FILENAME and PLAYLIST_ID are added only when not
	 * null, so receivers must allow for either to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent;
		intent = new Intent();
		intent.setAction("com.garbevik.acdc.Audio233264.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Returns null unless the file loads and is no older than maxAgeInMilliSeconds; a maximum of
	 * zero or less turns the age check off. Status ends as FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING, and stays LOADING when the loader reports cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (null!=loader) {
			try {
				// Figure out how old the file is
				final long now = System.currentTimeMillis();
				// Do the load
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long whenLoaded = loader.timestamp;
					// The age is measured from a time read before the load, and a negative age,
					// meaning a timestamp in the future, counts as stale. For example, with the
					// default 86,400,000 ms limit, a file stamped 25 hours earlier has an age of
					// 90,000,000, which makes it STALE and returns null.
					final long age = now - whenLoaded;
					if (0 < maxAgeInMilliSeconds && (age < 0 || age > maxAgeInMilliSeconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Create a playlist from the loaded data
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
}
