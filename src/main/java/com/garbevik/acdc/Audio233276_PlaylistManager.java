/*
 * Handles load, expand and save requests for playlists in the background, taking them one after
 * another on the IntentService worker thread and announcing each result in a broadcast whose
 * action uses the Audio233276 prefix. Loading reads a file with a PlaylistLoader and accepts it
 * only when its timestamp falls within a maximum age; expanding rebuilds the current playlist with
 * tracks from four string-array resources and can save the result; saving writes the current
 * playlist. A static field holds the playlist last loaded, expanded or set, beyond the life of one
 * service instance. Each status change goes into shared preferences, where the static queries read
 * it. Cancellation arrives through onStartCommand, which sets a volatile flag and cancels the
 * active loader or builder for the worker to notice.
 */
package com.garbevik.acdc;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * This is an {@link IntentService} subclass that loads, expands and saves playlists in the background.
 */

public class Audio233276_PlaylistManager extends IntentService
{
	private volatile Playlist.PlaylistLoader storage; // must be volatile, because onDestroy() stops it
	private volatile Playlist.PlaylistBuilder expander; // must be volatile, because onDestroy() stops it
	private volatile boolean cancelled; // must be volatile, because onStartCommand() updates it
	/**
	 * Assigned only in setStatus; error and PLAYLIST_NOT_LOADED broadcasts copy its name into
	 * their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // must be volatile, because onDestroy() reads it
	/**
	 * Being static, it persists across intents and service instances for as long as the process
	 * does, separately from the other manager class.
	 */
	private static Playlist currentPlaylist; // the playlist last loaded, expanded or set

	public Audio233276_PlaylistManager()
	{
		// IntentService takes this string as the name of its worker thread.
		super(Audio233276_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file opened and is fresh. Status then holds the reason (STALE,
	 * NOT_FOUND, ERROR_LOADING), or stays LOADING if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long expiryMS)
	{
		Playlist playlist = null;
		// Kept in a field, not a local, so a CANCEL in onStartCommand or a call to onDestroy can
		// set this loader to CANCELLED during load().
		storage = new Playlist.PlaylistLoader();
		if (storage != null)
		{
			try
			{
				// Taken before load(), so the time spent loading does not count toward the age.
				long t = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed())
				{
					// Example: with expiryMS of 3,600,000 (one hour), a file written 7,200,000 ms
					// before t is too old and gives STALE; one written 600,000 ms before t gives
					// FRESH; a timestamp after t makes age negative and gives STALE.
					long age = t - storage.timestamp;
					if (expiryMS > 0) // bypass this logic by passing a different value, e.g. 0
					{
						if (age < 0 || age > expiryMS)
						{
							setStatus(PlaylistStatus.STALE);
						}
						else
						{
							playlist = storage.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
					else
					{
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (storage.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e1)
			{
				// Caught ahead of IOException, its superclass, so a missing file is told apart as
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Works without a running service because it reads the persisted status; a missing key yields
	 * UNKNOWN, and a stored string that names no PlaylistStatus makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences("com.garbevik.acdc.Audio233276.PlaylistManager", 0);
		if (sp != null && sp.contains("STATUS"))
		{
			ret = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * Without a playlist or with a null or empty filename, or when save throws IOException,
	 * execution reaches the ERROR_SAVING tail, which broadcasts ERROR with the filename; a
	 * successful save broadcasts PLAYLIST_SAVED and returns before that tail.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if (p != null && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Swapping the loader field means a CANCEL during the save marks this loader, but
			// onDestroy skips it while the status is SAVING.
			storage = new Playlist.PlaylistLoader(p);
			if (storage == null)
			{
				return;
			}
			try
			{
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bintent = new Intent();
				bintent.setAction("com.garbevik.acdc.Audio233276.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bintent.addCategory(Intent.CATEGORY_DEFAULT);
				bintent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bintent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set before the preferences write, and commit() finishes the write before
	 * returning, so a following getStatus reads the new name.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences sp = getSharedPreferences("com.garbevik.acdc.Audio233276.PlaylistManager", 0);
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so the failure status has to be set before
	 * this call; filename and id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent bintent = new Intent();
		bintent.setAction("com.garbevik.acdc.Audio233276.PlaylistManager.broadcast.ERROR");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			bintent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			bintent.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bintent);
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus ps = getStatus(ctx);
		// Also true while EXPANDING.
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus ps = getStatus(ctx);
		// Also true while EXPANDING.
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// The loader is not cancelled during a save, so the write is allowed to finish; any
		// pending or running builder is cancelled regardless.
		if (status != PlaylistStatus.SAVING)
		{
			if (storage != null)
			{
				if (storage.isPending() || storage.isRunning())
				{
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Called on the worker thread for one queued intent at a time, in order of arrival, so
	 * operations never overlap; every branch sets an in-progress status first and ends with a
	 * broadcast of the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio233276_PlaylistManager.ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // ms = 24 hours
				// Loading is skipped for a null or empty filename, which is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Any of the flag, the loader state or a cancelled builder counts as
					// cancellation and yields CANCELLED_LOADING, discarding a playlist even if one
					// was read.
					if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (p != null)
						{
							if (p != null)
							{
								Intent bintent = new Intent();
								bintent.setAction("com.garbevik.acdc.Audio233276.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								// Only an uncancelled, successful load replaces the current
								// playlist; a failed or stale one leaves the previous playlist
								// current.
								setCurrentPlaylist(p);
								bintent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(bintent);
							}
						}
						else
						{
							Intent bintent = new Intent();
							bintent.setAction("com.garbevik.acdc.Audio233276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells why the load failed: NOT_FOUND, STALE or
							// ERROR_LOADING.
							bintent.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
							bintent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bintent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Audio233276_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				Playlist current = getCurrentPlaylist();
				// With no current playlist there is nothing to expand, so the result is
				// ERROR_EXPANDING with no filename or id.
				if (current != null)
				{
					String id = current.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The save flag is read only for a non-empty filename; null gets through this
					// check, and savePlaylist then ends with ERROR_SAVING.
					boolean save = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					}
					else if (current != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Held in the field for cancel() from onStartCommand or onDestroy; it
							// takes the current id and title, and the lines below copy creator,
							// info, annotation and image before adding tracks from the four
							// arrays.
							expander = new Playlist.PlaylistBuilder(current.id, current.title);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.creator = current.creator;
								builder.info = current.info;
								builder.annotation = current.annotation;
								builder.image = current.image;
								p = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// cancellation already reported before building
					}
					else if (cancelled || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (p != null)
					{
						// Success is reached only after both cancellation checks, so a playlist
						// finished just after a CANCEL is discarded, not made current.
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null)
						{
							Intent bintent = new Intent();
							bintent.setAction("com.garbevik.acdc.Audio233276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(p);
							bintent.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(bintent);
						}
						if (save)
						{
							// Saving follows in the same intent, after PLAYLIST_EXPANDED, and
							// leaves the status at SAVED or ERROR_SAVING.
							savePlaylist(p, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Audio233276_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// Saves the playlist current at this moment, from a load, an expand or
				// setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (Audio233276_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// do nothing, handled by onStartCommand
			}
		}
	}

	/**
	 * Called for each incoming intent before it is queued, so a CANCEL can act while the worker is
	 * busy with an earlier intent; the CANCEL is then queued too and ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio233276_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// Nothing resets this flag, so every later intent handled by this instance ends as
				// cancelled.
				cancelled = true;
				// stop any running load or expansion
				if (storage != null)
				{
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any loader or builder still pending
				// or running.
				stopSelf();
			}
		}
		// Passing to super queues the intent for the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Action strings use this class's prefix; the extra keys below, and those in the broadcasts,
	 * use one common prefix.
	 */
	private static final String ACTION_LOAD = "com.garbevik.acdc.Audio233276.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.garbevik.acdc.Audio233276.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.garbevik.acdc.Audio233276.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.garbevik.acdc.Audio233276.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.garbevik.acdc.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
