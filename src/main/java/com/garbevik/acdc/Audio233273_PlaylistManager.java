/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It picks the work by the Intent's action and reports each outcome as a broadcast. The static
 * currentPlaylist is the shared result: load replaces it with a playlist read from a file, expand
 * rebuilds it with tracks from string-array resources named in the Intent and can then save it,
 * and save writes it to a file. Each step writes a PlaylistStatus to a field and to private
 * SharedPreferences, so other components can poll progress through readStatus. Cancel is handled
 * in onStartCommand on the main thread, which sets flags the worker checks after its long steps.
 */
package com.garbevik.acdc;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233273_PlaylistManager extends IntentService
{
	/**
	 * These actions select a branch in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
	 * before the queue reaches it.
	 */
	private static final String ACTION_LOAD = "com.garbevik.acdc.Audio233273.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.garbevik.acdc.Audio233273.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.garbevik.acdc.Audio233273.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.garbevik.acdc.Audio233273.PlaylistManager.action.SAVE";
	
	/**
	 * Each outcome broadcast is sent with CATEGORY_DEFAULT, so receivers must filter on these
	 * exact strings.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.garbevik.acdc.Audio233273.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garbevik.acdc.Audio233273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.garbevik.acdc.Audio233273.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.garbevik.acdc.Audio233273.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.garbevik.acdc.Audio233273.PlaylistManager.broadcast.ERROR";  // base status will be here
	
	
	private static final String EXTRA_FILENAME = "com.garbevik.acdc.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.garbevik.acdc.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 1 * 86400000 ms is 24 hours, the age limit used when a LOAD intent has no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final int DEFAULT_MAX_AGE_OF_SAVED_EXPANDED_PLAYLIST = 1 * 86400000;
	/**
	 * This preferences file holds a single PREF_STATUS entry: the status name last written by
	 * updateStatus.
	 */
	private static final String PREFS_NAME = "com.garbevik.acdc.Audio233273.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * The field is static, so the playlist outlives this service instance and is shared with
	 * getCurrentPlaylist and setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
	 * read them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder builder = null;
	/**
	 * Only onStartCommand sets this and nothing here clears it, so after a cancel, later loads and
	 * expands in this instance end as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Holds the last status written; broadcastError and the NOT_LOADED broadcast report it, and
	 * onDestroy tests it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio233273_PlaylistManager()
	{
		super("Audio233273_PlaylistManager");
	}
	
	/**
	 * Returns null until a load or expand succeeds or a caller sets a playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is missing, stale or unreadable, or when the header read ends
	 * cancelled or failed. A failed read sets ERROR_LOADING; a cancelled one leaves status LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so time spent reading does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// Check age, don't bother loading if it's too old, need to re-expand
					long age = now - loader.timestamp;
					// With maxAgeMillis 86400000 and a timestamp 25 hours old, age is 90000000,
					// over the limit, so the result is STALE and null. A future timestamp gives a
					// negative age and is stale too, and a limit of zero or less turns the check
					// off.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!loader.isCancelled()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first or a missing file would be reported as ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Any ContextWrapper can read the persisted status without a reference to the service. It
	 * returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * This replaces the playlist that a later ACTION_EXPAND or ACTION_SAVE will read.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING with an error broadcast;
	 * otherwise a wrapping PlaylistLoader writes the file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set before writing because onDestroy leaves the loader alone while the status
		// is SAVING.
		updateStatus(PlaylistStatus.SAVING);
		// This replaces the loader from any earlier load, so a cancel now marks this save loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set first, then commit() writes synchronously, so readStatus elsewhere sees the
	 * new value as soon as this returns.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS comes from the current field, so every caller sets the status first; filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These checks read the persisted status, which onDestroy does not rewrite, so it keeps
	 * whatever was last stored.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// Unless a save is running, a pending or running loader is marked CANCELLED through its
		// state field; a busy builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true while the file is
				// read.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_OF_SAVED_EXPANDED_PLAYLIST);
		        if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
		        }
		        else {
			    	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			        // Cancellation is checked after loading returns. The builder may still be one
			        // from an earlier expand, and if that one was cancelled, this load also ends
			        // as CANCELLED_LOADING.
			        if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
			        }
			    	else if (playlist != null) {
			    		// Broadcast a message now that playlist is loaded
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on success, and the broadcast carries
							// just the filename, so receivers fetch the playlist with
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
			    	}
			    	else {
						// EXTRA_STATUS tells the receiver why nothing loaded: NOT_FOUND for a
						// missing file, STALE for one past the age limit.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
			    	}
		        }
			}
			else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is stored first, so isExpanding reports it while arrays are read and
				// tracks are built.
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				
				// Can't expand against a null playlist!
				if (playlist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

					// The id is kept before playlist is reassigned, so the cancel and failure
					// broadcasts below can still name the playlist.
					String id = playlist.id;
					
					// Get ID's for expansionfrom Intent
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// All four resource ids must be sent: a missing extra gives 0, which is not a
					// valid resource id, so getStringArray would throw.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than ""; a null filename passes
					// here, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) 
							&&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true);
					
					// This is checked before any resources are read, so an earlier cancel stops
					// the expand at once.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else if (playlist != null) {
				        String[] expandedFiles = null;
				        String[] expandedTitles = null;
				        String[] expandedDescriptions = null;
				        String[] expandedTrackTypes = null;
				        Resources resources = getResources();
				        if (resources != null) {
				        	// The builder starts from the current id and title and copies the
				        	// description, version, author and creation time, so the rebuilt
				        	// playlist keeps that metadata.
				        	builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
				        	if (builder != null) {
					            expandedFiles = resources.getStringArray(filesResId);
					            expandedTitles = resources.getStringArray(titlesResId);
					            expandedDescriptions = resources.getStringArray(descriptionsResId);
					            expandedTrackTypes = resources.getStringArray(trackTypesResId);
					            builder.description = playlist.description;
					            builder.version = playlist.version;
					            builder.author = playlist.author;
					            builder.createdAt = playlist.createdAt;
					        	playlist = builder
					        			.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes)
					        			.build();
				        	}
				        	else {
				        		playlist = null;
				        	}
				        }
				        else {
				        	playlist = null;
				        }
					}
					
			        // Checked again because a cancel can arrive while the arrays are read and the
			        // playlist is built.
			        if (cancelled || (builder != null && builder.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
			        }
			        else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast, so a
							// receiver calling getCurrentPlaylist gets it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// A save then moves the status from EXPANDED to SAVING, and then to SAVED
						// or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
			        }
			        else {
					    // Reached when resources or the builder were unavailable or build returned
					    // null.
					    updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
			        }
			}
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever currentPlaylist holds when the intent is handled; a null
				// gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Already processed in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as soon as an intent arrives, while onHandleIntent waits for earlier
	 * requests, so a cancel can reach the loader or builder in use.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel the load, etc. then stopSelf()
				cancelled = true; 
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
	    // The super call still queues the intent, so a cancel also passes through onHandleIntent,
	    // where it does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}
}
