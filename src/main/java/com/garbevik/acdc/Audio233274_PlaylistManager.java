/*
 * Runs playlist jobs for the app on IntentService's background thread: loading a saved playlist,
 * expanding the current one with tracks from string-array resources, and saving it to a file. Each
 * step records a PlaylistStatus both in a field and in shared preferences, so the static helpers
 * can report progress to other components without a service instance. Results go out as
 * broadcasts, and failures go out as an ERROR broadcast carrying the status. The static
 * currentPlaylist links the actions: LOAD and EXPAND replace it, SAVE writes it out. A CANCEL
 * intent is handled on the main thread and sets flags that the worker checks.
 */
package com.garbevik.acdc;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233274_PlaylistManager extends IntentService
{

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;

	public Audio233274_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio233274_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// Status is read from the same preferences file and key that setStatus writes, which lets
		// it reflect work done by another instance.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.garbevik.acdc.Audio233274.PlaylistManager", 0);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
		{
			// valueOf expects a stored enum constant name, which setStatus always writes via
			// name().
			return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	// Returns null when the stored playlist is missing, too old or unreadable; the status says which.
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Stored in the field so that onStartCommand and onDestroy can cancel a read that is still
		// in progress.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The clock is read before loading, so time spent reading does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read returns null and leaves the status unchanged; a failed one sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// A maxAgeMillis of zero or less turns the check off. A timestamp in the
					// future gives a negative age and also counts as STALE. For example, with a
					// max age of 86,400,000 ms, a playlist saved 90,000,000 ms ago is STALE.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					} else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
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

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				// lets the compiler accept the IOException handler below
				if (false)
				{
					throw (IOException) null;
				}
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.garbevik.acdc.Audio233274.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Also reached after an IOException, because only the success path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		// commit() writes synchronously, so getStatus sees the new value as soon as this method
		// returns.
		SharedPreferences sharedPreferences = getSharedPreferences("com.garbevik.acdc.Audio233274.PlaylistManager", 0);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.garbevik.acdc.Audio233274.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// Sends whatever status was last set, so callers call setStatus before broadcastError.
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	public void onCreate()
	{
		super.onCreate();
	}

	public void onDestroy()
	{
		// While the status is SAVING, the loader is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String action = intent.getAction();
		if ("com.garbevik.acdc.Audio233274.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
			// The default of 0x5265c00 equals 86,400,000 ms, which is one day.
			long maxAgeMillis = intent.getLongExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
			if (filename != null && !"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Any cancellation, whether from the flag, the loader or the expander, is reported
				// as CANCELLED_LOADING instead of a result.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							intent = new Intent();
							intent.setAction("com.garbevik.acdc.Audio233274.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent.addCategory("android.intent.category.DEFAULT");
							// Set only on success, so a failed load keeps the previous current
							// playlist.
							currentPlaylist = playlist;
							intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intent);
						}
					} else
					{
						intent = new Intent();
						intent.setAction("com.garbevik.acdc.Audio233274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent.addCategory("android.intent.category.DEFAULT");
						// The status here is NOT_FOUND, STALE or ERROR_LOADING, as set by
						// loadPlaylist.
						intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
						intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intent);
					}
				} else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else
		if ("com.garbevik.acdc.Audio233274.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Read once into a local, so a concurrent setCurrentPlaylist does not change the
			// playlist being expanded.
			Playlist basePlaylist = currentPlaylist;
			if (basePlaylist != null)
			{
				String playlistId = basePlaylist.id;
				// Each resource id defaults to 0 when its extra is absent. The four arrays are
				// passed together to addTracks.
				int filesResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding;
				// An empty filename turns off saving. A null filename still reads the flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				if (!"".equals(filename))
				{
					saveAfterExpanding = intent.getBooleanExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				} else
				{
					saveAfterExpanding = false;
				}
				Playlist expanded = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
				} else
				if (basePlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Stored in the field so that a CANCEL arriving during addTracks or build
						// can reach it through expander.cancel().
						expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
						if (expander != null)
						{
							String files[] = resources.getStringArray(filesResId);
							String titles[] = resources.getStringArray(titlesResId);
							String descriptions[] = resources.getStringArray(descriptionsResId);
							String trackTypes[] = resources.getStringArray(trackTypesResId);
							// The new builder copies the base playlist's metadata and keeps its
							// id, so the expanded playlist replaces the base under the same id.
							Playlist.PlaylistBuilder builder = expander;
							builder.author = basePlaylist.author;
							builder.description = basePlaylist.description;
							builder.genre = basePlaylist.genre;
							builder.artwork = basePlaylist.artwork;
							expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// This branch prevents a second error broadcast.
				if (status == PlaylistStatus.CANCELLED_EXPANDING)
				{
					// Already reported when the cancel was seen before expanding.
				} else
				if (cancelled || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else
				if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					if (expanded != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.garbevik.acdc.Audio233274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						// The expanded playlist becomes current before the broadcast goes out, so
						// receivers that call getCurrentPlaylist get it.
						currentPlaylist = expanded;
						broadcastIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding)
					{
						// Saving runs after the EXPANDED broadcast on the same thread, and
						// savePlaylist overwrites the status with SAVING and then SAVED or
						// ERROR_SAVING.
						savePlaylist(expanded, filename);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else
		if ("com.garbevik.acdc.Audio233274.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist sets SAVING again and reports the outcome itself.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME"));
		} else
		{
			"com.garbevik.acdc.Audio233274.PlaylistManager.action.CANCEL".equals(action);
		}
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread, so a CANCEL takes effect while onHandleIntent is
		// still busy on the worker thread.
		if (intent != null && "com.garbevik.acdc.Audio233274.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels any loader or expander that
			// is still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
