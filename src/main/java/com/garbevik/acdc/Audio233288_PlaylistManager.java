package com.garbevik.acdc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** {@link IntentService} subclass to manage such activities as loading and expanding playlists. */
public class Audio233288_PlaylistManager extends IntentService {

	/** Indicates whether this object's loading/expanding/saving operation should be cancelled. */
	private volatile boolean cancelled;
	
	/** The last {@link PlaylistStatus} value reached. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The {@link Playlist.PlaylistLoader} object. */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	/** The {@link Playlist.PlaylistBuilder} object. */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/** The current {@link Playlist} object. */
	private static Playlist currentPlaylist;
	
	/** Creates a new {@link Audio233288_PlaylistManager} object. */
	public Audio233288_PlaylistManager() {
		super("Audio233288_PlaylistManager");
	}

	/** Returns the current {@link Playlist} object. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Sets the current {@link Playlist} object. */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Loads the playlist with the specified file name.
	 * @param filename The file name.
	 * @param maxAgeInMilliseconds The maximum age in milliseconds of the saved file. A playlist saved longer ago than this is too stale,
	 * and the method returns <code>null</code>. A value of zero or less means no limit.
	 * @return The loaded playlist, or else <code>null</code> if it is stale, the loading was cancelled or there is an error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		long fileAgeInMilliseconds;
		long currentTimeInMilliseconds;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return null;
		}
		try {
			// The time is taken before reading, so the time spent reading does not count toward
			// the file's age.
			currentTimeInMilliseconds = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if ((playlistFile.isCancelled()) || (playlistFile.hasFailed())) {
				if (playlistFile.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// For example, with the default limit of 86400000 ms (24 hours), a file saved 25 hours
			// ago has an age of 90000000 ms and is STALE. A negative age means the saved time is
			// later than now, and that is treated as stale too.
			fileAgeInMilliseconds = currentTimeInMilliseconds - playlistFile.timestamp;
			if (maxAgeInMilliseconds > 0L) {
				if ((fileAgeInMilliseconds < 0L) || (fileAgeInMilliseconds > maxAgeInMilliseconds)) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = playlistFile.getPlaylist(this);
			updateStatus(PlaylistStatus.FRESH);
		}
		catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Broadcasts an error.
	 * @param filename The file name, or <code>null</code>.
	 * @param playlistId The playlist ID, or <code>null</code>.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.garbevik.acdc.Audio233288.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent by name, so receivers can turn it back into a value with
		// PlaylistStatus.valueOf.
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);	
		}
		if (playlistId != null) {
			intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", playlistId);	
		}
		sendBroadcast(intent);	
	}

	/**
	 * Updates the current {@link PlaylistStatus} value.
	 * @param status The current {@link PlaylistStatus} value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		// The status is also written to shared preferences so other components can read it through
		// getStatus. commit() writes synchronously on the worker thread. The preferences name must
		// match the one in getStatus.
		SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.Audio233288.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns the current {@link PlaylistStatus} value.
	 * @param prefsContext The context (usually an {@link android.app.Activity} or {@link android.app.Service} object) to use for accessing
	 * the shared preferences.
	 * @return The current {@link PlaylistStatus} value.
	 */
	static PlaylistStatus getStatus(ContextWrapper prefsContext) {
		String statusName;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = prefsContext.getSharedPreferences("com.garbevik.acdc.Audio233288.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// Only updateStatus writes this key, and it always stores name(), so valueOf gets back
			// a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}	
	
	/**
	 * Returns whether playlist-loading or playlist-expansion is in progress.
	 * @param prefsContext The context (usually an {@link android.app.Activity} or {@link android.app.Service} object) to use for accessing
	 * the shared preferences.
	 * @return Whether playlist-loading or playlist-expansion is in progress.
	 * */
	static boolean isLoadingOrExpanding(ContextWrapper prefsContext) {
		PlaylistStatus status = getStatus(prefsContext);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns whether playlist-expansion is in progress.
	 * @param prefsContext The context (usually an {@link android.app.Activity} or {@link android.app.Service} object) to use for accessing
	 * the shared preferences.
	 * @return Whether playlist-expansion is in progress.
	 */
	static boolean isExpanding(ContextWrapper prefsContext) {
		return (getStatus(prefsContext) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns whether playlist-saving or playlist-expansion is in progress.
	 * @param prefsContext The context (usually an {@link android.app.Activity} or {@link android.app.Service} object) to use for accessing
	 * the shared preferences.
	 * @return Whether playlist-saving or playlist-expansion is in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper prefsContext) {
		PlaylistStatus status = getStatus(prefsContext);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Saves the specified playlist to a file.
	 * @param playlist The {@link Playlist} object to save to a file.
	 * @param filename The name of the file to which the playlist will be saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Invalid input is reported as ERROR_SAVING without writing anything. The broadcast
		// filename may be null or empty.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.garbevik.acdc.Audio233288.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load or expansion is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null) && ((playlistFile.isPending()) || (playlistFile.isRunning()))) {					
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist newPlaylist;
		String action;
		String filename;
		long maxAgeInMilliseconds;
		
		if (intent != null) {
			action = intent.getAction();
			if ("com.garbevik.acdc.Audio233288.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
				// The default limit is 86400000 ms, which is 24 hours. Zero or less disables the
				// age check.
				maxAgeInMilliseconds = intent.getLongExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || ("".equals(filename))) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				newPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);
				// Cancellation is tested before the result because loadPlaylist also returns null
				// when cancelled; in the other order a cancelled load would be broadcast as
				// PLAYLIST_NOT_LOADED instead of CANCELLED_LOADING.
				if ((cancelled) || (((playlistFile != null) && (playlistFile.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (newPlaylist != null) {
					if (newPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.garbevik.acdc.Audio233288.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only when a load succeeds and was not
						// cancelled.
						currentPlaylist = newPlaylist;
						loadedIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(loadedIntent);	
					}
				}
				else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.garbevik.acdc.Audio233288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(notLoadedIntent);	
				}
			}
			else if ("com.garbevik.acdc.Audio233288.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				// The static field is read once, so a later setCurrentPlaylist does not change
				// which playlist this expansion works on.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentPlaylistId = oldPlaylist.id;
				int filesStringArrayResourceId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesStringArrayResourceId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsStringArrayResourceId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesStringArrayResourceId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
				// An empty file name turns saving off. A null file name does not, and savePlaylist
				// then reports ERROR_SAVING.
				boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
				newPlaylist = null;
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				else if (oldPlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
						if (playlistExpander != null) {
							files = r.getStringArray(filesStringArrayResourceId);
							titles = r.getStringArray(titlesStringArrayResourceId);
							descriptions = r.getStringArray(descriptionsStringArrayResourceId);
							trackTypes = r.getStringArray(trackTypesStringArrayResourceId);
							// The expanded playlist keeps the old playlist's id, name, metadata,
							// properties, tags and extras; only the tracks come from the four
							// string-array resources.
							playlistExpander.metadata = oldPlaylist.metadata;
							playlistExpander.properties = oldPlaylist.properties;
							playlistExpander.tags = oldPlaylist.tags;
							playlistExpander.extras = oldPlaylist.extras;
							newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is tested first, so a cancelled expansion is reported as
				// CANCELLED_EXPANDING rather than as EXPANDED or ERROR_EXPANDING.
				if (cancelled || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				else if (newPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					if (newPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.garbevik.acdc.Audio233288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before broadcasting, so receivers
						// calling getCurrentPlaylist already see the expanded one.
						currentPlaylist = newPlaylist;
						expandedIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						sendBroadcast(expandedIntent);	
					}
					if (saveAfterExpanding) {
						// A save moves the status on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}	
			else if ("com.garbevik.acdc.Audio233288.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String currentPlaylistFilename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, currentPlaylistFilename);
			}
			else if ("com.garbevik.acdc.Audio233288.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			// This runs on the main thread as the intent arrives, while onHandleIntent handles
			// queued intents one at a time on the worker thread. Setting the flags here is what
			// lets a CANCEL stop a load or expansion that is still running.
			if ("com.garbevik.acdc.Audio233288.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping ends the service, so intents still queued are not handled, and
				// onDestroy runs.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
