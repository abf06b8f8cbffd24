/*
 * Runs as an IntentService that loads, expands and saves one playlist, which it keeps in a static
 * field shared across the process, and handles LOAD, EXPAND and SAVE intents one at a time on its
 * worker thread. Each step records a PlaylistStatus in the status field and in a private
 * preferences file, so other components can poll progress through readStatus and the
 * isLoading-style checks without binding to the service. Each outcome is announced by a broadcast
 * in the default category: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED
 * or ERROR. A CANCEL intent is acted on in onStartCommand, on the main thread, by flagging the
 * running loader or builder and stopping the service.
 */
package com.garbevik.acdc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.garbevik.acdc.Playlist.PlaylistBuilder;
import com.garbevik.acdc.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233266_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and by callers of the static accessors; a successful load or expand
	 * replaces it, and SAVE writes whichever playlist it holds at that moment.
	 */
	static private Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio233266_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	// Indicates whether other threads should cancel any work they're doing, such as expanding a
	// playlist.
	volatile private boolean cancelled;
	
	/**
	 * Mirrors the last value given to setStatus; broadcastError copies it into the STATUS extra,
	 * and onDestroy reads it to leave a running save alone.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; savePlaylist also puts its saving loader in this same field.
	 */
	volatile private PlaylistLoader loader;
	volatile private PlaylistBuilder expander;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio233266_PlaylistManager() {
		super("Audio233266_PlaylistManager");
	}
	
	/**
	 * Returns null unless the load succeeds, is not cancelled and is young enough; the status
	 * tells which case. A failure without an exception sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The age is the time just before loading minus the time stored with the playlist.
				// Example: with the default limit of 86400000 ms and a stored time two hours
				// earlier, the age is 7200000, within the limit, so the result is FRESH; a limit
				// of zero or less skips the check, and a stored time later than now gives a
				// negative age and STALE.
				final long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long playlistAge = timestamp - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Reads the value setStatus stored, from any context, so activities can poll it. Gives UNKNOWN
	 * when nothing is stored yet; valueOf throws IllegalArgumentException if the stored string is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.garbevik.acdc.Audio233266.PlaylistManager",
		                                                              Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
				                                                PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Saves the playlist under the given name and broadcasts PLAYLIST_SAVED with that name; a null
	 * playlist, a null or empty name, or an IOException instead ends in ERROR_SAVING and an ERROR
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Notify the UI thread
				final Intent intent = new Intent();
				intent.setAction("com.garbevik.acdc.Audio233266.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				
				// Returning here skips the error reporting that the failure paths fall through to
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the field first, then stores the name with commit(), which writes synchronously, so a
	 * readStatus call made after this returns sees the new value. Callers must set the status
	 * before calling broadcastError, which copies it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.Audio233266.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is always present; the filename is added for load and save failures and the
	 * playlist id for expand failures, and each is left out when null.
	 */
	private void broadcastError(final String loadingFilename, final String expandingPlaylistId) {
		final Intent intent = new Intent();
		intent.setAction("com.garbevik.acdc.Audio233266.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
		if (loadingFilename != null) {
			intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", loadingFilename);
		}
		if (expandingPlaylistId != null) {
			intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", expandingPlaylistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Counts EXPANDING as loading too.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public void onCreate() {
		super.onCreate();
	}
	
	public void onDestroy() {
		// A save in progress is left to finish its write; otherwise a pending or running load is
		// marked CANCELLED, and a pending or running build is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/*
	* The intents are queued and handled one at a time on a worker thread.
	*/
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// LOAD reads the filename and a maximum age, which defaults to 86400000 ms, and on
			// success makes the loaded playlist current.
			if ("com.garbevik.acdc.Audio233266.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs =
					intent.getLongExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS",
					                    86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so a load that finished while a CANCEL
					// flagged it is reported as CANCELLED_LOADING rather than as loaded. The
					// expander test looks at whatever builder the last EXPAND left in the field.
					if (cancelled ||
					    (loader != null && loader.isCancelled()) ||
					    (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// Notify the UI thread
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.garbevik.acdc.Audio233266.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The playlist is made current before the broadcast goes out, so a
							// receiver that calls getCurrentPlaylist sees it.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Notify the UI thread
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.garbevik.acdc.Audio233266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, so receivers can tell a stale file
						// from a missing or unreadable one.
						broadcastIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.garbevik.acdc.Audio233266.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND rebuilds the current playlist from four string-array resources whose IDs
				// come from the extras, and can save the result afterwards.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlistToExpand = currentPlaylist;
				final String playlistToExpandId;
				
				Playlist expandedPlaylist = null;
				if (playlistToExpand != null) {
					playlistToExpandId = playlistToExpand.id;
					final int filesResourceId =
						intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId =
						intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId =
						intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId =
						intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filenameToSaveIn =
						intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
					
					// A null filename also passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						(!"".equals(filenameToSaveIn) &&
						 intent.getBooleanExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// A CANCEL that arrived before this intent was handled stops the expansion
					// before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else {
						// Expand the playlist from the string array resources.
						if (playlistToExpand != null) {
							final Resources res = getResources();
							if (res != null) {
								// The builder is put in the field before work starts, so
								// onStartCommand or onDestroy can cancel it while addTracks runs.
								expander =
									new PlaylistBuilder(playlistToExpand.id,
									                    playlistToExpand.title);
								if (expander != null) {
									// Each ID must name a string-array resource, and
									// getStringArray throws Resources.NotFoundException otherwise;
									// an absent extra gives 0.
									final String[] filesStringArray =
										res.getStringArray(filesResourceId);
									final String[] titlesStringArray =
										res.getStringArray(titlesResourceId);
									final String[] descriptionsStringArray =
										res.getStringArray(descriptionsResourceId);
									final String[] trackTypesStringArray =
										res.getStringArray(trackTypesResourceId);
									
									// Copying the current index and the repeat, shuffle and
									// auto-play settings keeps playback state across the rebuild.
									expander.currentIndex = playlistToExpand.getCurrentIndex();
									expander.repeatMode = playlistToExpand.repeatMode;
									expander.shuffleMode = playlistToExpand.shuffleMode;
									expander.autoPlay = playlistToExpand.autoPlay;
									expandedPlaylist = expander.addTracks(filesStringArray,
									                                      titlesStringArray,
									                                      descriptionsStringArray,
									                                      trackTypesStringArray).build();
								}
							}
						}
					}
					// Skips a second broadcast when the early cancellation branch has already
					// reported.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above.
					} else if (cancelled || (expander != null && expander.isCancelled())) {
						// Catches a cancel that came in during addTracks or build, seen through
						// the flag or the builder.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpandId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Notify the UI thread
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.garbevik.acdc.Audio233266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Made current before the broadcast, as for LOAD.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs on this worker thread after PLAYLIST_EXPANDED is sent, so
						// receivers get PLAYLIST_SAVED or ERROR next.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filenameToSaveIn);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
				} else {
					// With no current playlist, the ERROR broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.garbevik.acdc.Audio233266.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.garbevik.acdc.Audio233266.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before super.onStartCommand queues it, so
	 * CANCEL takes effect while an earlier intent is still being handled. The cancelled flag is
	 * only ever set to true, so it stays set for the rest of this instance's life, and stopSelf()
	 * then ends the service.
	 */
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.garbevik.acdc.Audio233266.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
