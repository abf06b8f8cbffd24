/*
 * IntentService that loads a playlist from a file, expands the current playlist with tracks from
 * string-array resources, and saves it, reporting each outcome by broadcast. Requests are handled
 * one at a time on the worker thread in onHandleIntent. A cancel is caught earlier, in
 * onStartCommand on the main thread, which sets the volatile cancelled flag and cancels whichever
 * loader or builder is in flight. The resulting playlist sits in a static field shared across the
 * process. Each status change is also written to private shared preferences, so getStatus and the
 * is* helpers can read it from any context.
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

public class Audio233287_PlaylistManager extends IntentService {

	/**
	 * Broadcast actions are sent with the default category; ERROR and NOT_LOADED carry
	 * EXTRA_STATUS holding a PlaylistStatus name.
	 */
	public static final String BROADCAST_ERROR = "com.garbevik.acdc.Audio233287.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_EXPANDED = "com.garbevik.acdc.Audio233287.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = "com.garbevik.acdc.Audio233287.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_LOADED = "com.garbevik.acdc.Audio233287.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = "com.garbevik.acdc.Audio233287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * CANCEL takes effect in onStartCommand before the intent is queued, so it can interrupt a
	 * request already running.
	 */
	public static final String ACTION_LOAD = "com.garbevik.acdc.Audio233287.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.garbevik.acdc.Audio233287.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.garbevik.acdc.Audio233287.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.garbevik.acdc.Audio233287.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.garbevik.acdc.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Resource ids of the four string arrays used by EXPAND; each is read with a default of 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.garbevik.acdc.PlaylistManager.extra.STATUS";

	/**
	 * Maximum age of the saved playlist for LOAD; defaults to 86,400,000 ms (one day), and zero or
	 * less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PLAYLIST_MANAGER_PREFS = "com.garbevik.acdc.Audio233287.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Set by a successful load or expand and read by expand and save; being static, it outlives
	 * each service instance.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status; setStatus also persists it for getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the file is
	 * fresh; otherwise returns null, with the reason left in status. Example: maxAge 86,400,000
	 * and a timestamp 90,000,000 ms before now give age 90,000,000 > max, so STALE and null. A
	 * cancelled load sets no status here.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		Playlist result = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				// Taken before load runs, so the time spent loading does not add to the age.
				final long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					final long age = now - fileTask.timestamp;
					// A negative age, meaning a timestamp in the future, also counts as stale.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Writes the playlist and broadcasts SAVED with the filename. A null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask == null) {
				return;
			}
			try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here skips the shared failure path below, which covers both invalid
				// arguments and a failed write.
				return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Persists the enum name with commit, which writes synchronously, so the stored status is
	 * current once this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFS_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Uses the current status, so callers set the status first; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN when no status is stored. It reads preferences rather than a service
	 * instance, so it works without the service running.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Audio233287_PlaylistManager() {
		super("Audio233287_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Sets the shared flag, marks the loader cancelled, cancels the builder and calls stopSelf.
	 * The intent still goes to super and is later ignored by onHandleIntent. The flag is not
	 * cleared anywhere in this class, so it applies to every later request this instance handles.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled unless status is SAVING; a pending or running
		// builder is cancelled in every case.
		if ((status != PlaylistStatus.SAVING) && (fileTask != null) && ((fileTask.isPending()) || (fileTask.isRunning()))) {
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expandTask != null) && ((expandTask.isPending()) || (expandTask.isRunning()))) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 * 60 * 60 * 24 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel seen on the service, loader or builder turns the outcome into
					// CANCELLED_LOADING, even if a playlist was read.
					if ((!cancelled) && ((fileTask == null) || (!fileTask.isCancelled()))
							&& ((expandTask == null) || (!expandTask.isCancelled()))) {
						if (loaded != null) {
							if (loaded != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before sending, so receivers
								// that call getCurrentPlaylist see the new one.
								currentPlaylist = loaded;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A null or empty filename is reported as ERROR_LOADING without touching any
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Set first so isLoading and isSaving report true for the whole build.
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so the whole expand uses one playlist even if the static field
				// is replaced meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String currentPlaylistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; if saving is requested, savePlaylist then
					// reports ERROR_SAVING.
					final boolean check = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder starts from the source id and title and copies its
							// author, dates and description, so the result keeps the source
							// metadata and gains the resource tracks.
							expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expandTask != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandTask.author = playlist.author;
								expandTask.created = playlist.created;
								expandTask.description = playlist.description;
								expandTask.modified = playlist.modified;
								expanded = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before the build was attempted.
					}
					else if (cancelled || ((expandTask != null) && (expandTask.isCancelled())))  {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers get EXPANDED
						// first, then SAVED or an error.
						if (check) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						// Reached when build gave null without a cancel, or when no Resources were
						// available.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand and no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set again inside savePlaylist; with no current playlist the save ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
