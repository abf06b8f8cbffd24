/*
 * Runs playlist load, expand and save jobs as a queued background service, each chosen by the
 * intent's action and reported to the app through broadcasts. A loaded or expanded playlist is
 * kept in a static field that other code reads through getPlaylist and setPlaylist. The current
 * status lives both in an instance field and in private SharedPreferences, so the static helpers
 * can read it from any ContextWrapper. CANCEL intents are caught in onStartCommand, which sets a
 * flag and cancels the current loader or builder; the load and expand paths check for this before
 * reporting success.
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

public class Audio233284_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance; successful loads and expands replace it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist playlist = null;
	/**
	 * In-memory copy of the persisted status; broadcastError and onDestroy read this copy instead
	 * of SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * One loader serves both loading and saving, so a CANCEL or onDestroy reaches whichever of the
	 * two ran last.
	 */
	private volatile Playlist.PlaylistLoader fileTask = null;
	private volatile Playlist.PlaylistBuilder expandTask = null;
	/**
	 * Set to true only by a CANCEL intent, then checked before and after load and expand work.
	 */
	private volatile boolean cancelled = false;

	public Audio233284_PlaylistManager()
	{
		super("Audio233284_PlaylistManager");
	}

	static Playlist getPlaylist()
	{
		return Audio233284_PlaylistManager.playlist;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * young enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaves it at LOADING when the loader cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		this.fileTask = new Playlist.PlaylistLoader();
		if (this.fileTask != null)
		{
			try
			{
				// Taken before loading, so time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				this.fileTask.load(this, filename);
				if ((!this.fileTask.isCancelled()) && (!this.fileTask.hasFailed())) 
				{
					long playlistDate = this.fileTask.timestamp;
					// A maxAgeMillis of zero or less turns the check off; with 86400000 and a
					// timestamp 90000000 ms old, the playlist counts as stale, as does one dated
					// after now.
					boolean isTooOld = ((maxAgeMillis > 0) && ((now - playlistDate) < 0 || (now - playlistDate) > maxAgeMillis));
					if (isTooOld)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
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

	/**
	 * Returns UNKNOWN when no status has been persisted yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences("com.garbevik.acdc.Audio233284.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains("STATUS"))
			{
				String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	static void setPlaylist(Playlist playlist)
	{
		Audio233284_PlaylistManager.playlist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing fileTask lets onStartCommand target the saving loader; onDestroy leaves it
			// alone while the status is SAVING.
			this.fileTask = new Playlist.PlaylistLoader(playlist);
			if (this.fileTask == null)
			{
				return;
			}
			Intent broadcast = null;
			try
			{
				this.fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcast = new Intent();
				broadcast.setAction("com.garbevik.acdc.Audio233284.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				
				// Returning here is what keeps a successful save from falling into the error tail
				// below.
				return; // success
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
	 * commit writes synchronously, so once this returns, getStatus in other components sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// persist the status
		SharedPreferences settings = getSharedPreferences("com.garbevik.acdc.Audio233284.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistCid)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.garbevik.acdc.Audio233284.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is read from the field, so each caller sets the error status before
		// calling this.
		broadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
		{
			broadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistCid != null)
		{
			broadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", playlistCid);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Each helper reads the persisted status, not the instance field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save is left running on destroy; a running or pending loader is cancelled by setting
		// its state directly.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.fileTask != null)
			{
				if (this.fileTask.isRunning())
				{
					this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				else if (this.fileTask.isPending())
				{
					this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expandTask != null)
		{
			if (this.expandTask.isRunning())
			{
				this.expandTask.cancel();
			}
			else if (this.expandTask.isPending())
			{
				this.expandTask.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
    	if (intent != null)
		{
			String action = intent.getAction();

			if ("com.garbevik.acdc.Audio233284.PlaylistManager.action.LOAD".equals(action))
			{	
            	setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, one day, when the caller gives no age limit.
				long maxAgeMillis = intent.getLongExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis); 
					// Cancellation wins over a result: even a loaded playlist is reported as
					// CANCELLED_LOADING if the flag or either task says so.
					if ((this.cancelled) || 
						((this.fileTask != null) && this.fileTask.isCancelled()) || 
						((this.expandTask != null) && (this.expandTask.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Broadcast Playlist loaded successfully
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.garbevik.acdc.Audio233284.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getPlaylist see the new one.
							Audio233284_PlaylistManager.playlist = playlist;
							broadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						// Broadcast Playlist NOT loaded
						Intent broadcast = new Intent();
						broadcast.setAction("com.garbevik.acdc.Audio233284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a status still at LOADING is overwritten, keeping the more exact
						// STALE, NOT_FOUND or ERROR_LOADING set by loadPlaylist.
						if (this.status == PlaylistStatus.LOADING)
						{
							setStatus(PlaylistStatus.ERROR_LOADING);
						}
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, the last also
						// when the header read failed.
						broadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", this.status.name());
    					broadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					// A missing or empty filename fails without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.garbevik.acdc.Audio233284.PlaylistManager.action.EXPAND".equals(action))
			{	
            	setStatus(PlaylistStatus.EXPANDING);

            	// Expansion builds on whatever playlist is currently held statically, normally
            	// from an earlier LOAD.
            	Playlist playlist = Audio233284_PlaylistManager.playlist;
            	if (playlist != null)
            	{
            		String playlistCid = playlist.id;
	            	
					int filesResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, so saving then hinges on the extra
					// alone, and savePlaylist reports ERROR_SAVING for it.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
	            	
	            	Playlist expanded = null;
	            	// A CANCEL that arrived before this intent was handled stops the work before
	            	// any resources are read.
	            	if (this.cancelled)
	            	{
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistCid);
						return;
	            	}
	            	else if (playlist != null)
	            	{
		            	Resources resources = getResources();
		            	if (resources != null)
		            	{
			            	// The builder gets id and title, then copies category, description and
			            	// version, then tracks from four string-array resources read in
			            	// parallel.
			            	this.expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
			            	if (this.expandTask != null)
			            	{
			            		String[] cids = resources.getStringArray(filesResId);
			            		String[] titles = resources.getStringArray(titlesResId);
			            		String[] descriptions = resources.getStringArray(descriptionsResId);
			            		String[] trackTypes = resources.getStringArray(trackTypesResId);
		                		this.expandTask.title = playlist.title;
		                		this.expandTask.category = playlist.category;
		                		this.expandTask.description = playlist.description;
		                		this.expandTask.version = playlist.version;
		                		expanded = this.expandTask.addTracks(cids, titles, descriptions, trackTypes).build();
			            	}
		            	}
	            	}
                	// Checked again after the build, since a CANCEL can arrive while tracks are
                	// added.
                	if (this.cancelled || ((this.expandTask != null) && (this.expandTask.isCancelled())))
                	{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistCid);
                	}
                	else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
							
						// Broadcast Playlist expanded successfully
						if (expanded != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.garbevik.acdc.Audio233284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio233284_PlaylistManager.playlist = expanded;
	    					broadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcast);
						}
						
						if (saveAfterExpanding)
						{
							// The save runs on the same worker thread, moving the status from
							// EXPANDED through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistCid);
					}
				}
				else
				{
					// Reached when no playlist has been loaded, so the error carries no playlist
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.garbevik.acdc.Audio233284.PlaylistManager.action.SAVE".equals(action))
			{	
            	setStatus(PlaylistStatus.SAVING);

            	// savePlaylist sets SAVING again and falls back to ERROR_SAVING when no playlist
            	// is held or the filename is missing.
            	savePlaylist(Audio233284_PlaylistManager.getPlaylist(), intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME")); 
			}
			else if ("com.garbevik.acdc.Audio233284.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	// this is called BEFORE onHandleIntent() is called
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
	
			// This runs for each intent as it arrives, while earlier intents may still be in
			// onHandleIntent, which is how a CANCEL reaches work already in progress.
			if ("com.garbevik.acdc.Audio233284.PlaylistManager.action.CANCEL".equals(action))
			{
				// flag the cancellation so that queued work is not started
				this.cancelled = true;
				
				if (this.fileTask != null)
				{
					this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expandTask != null)
				{
					this.expandTask.cancel();
				}
				// Asks the service to stop, which leads to onDestroy cancelling any task still
				// pending.
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, and onHandleIntent then ignores
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
