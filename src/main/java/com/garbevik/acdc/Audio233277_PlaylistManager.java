/*
 * Runs playlist work for the app on a background queue: loading a saved playlist from a file,
 * building a fuller playlist from string-array resources, and saving the current playlist.
 * onHandleIntent picks the work by the intent action. loadPlaylist and savePlaylist do the file
 * work through the loader, and the static currentPlaylist holds the shared result, so a LOAD or
 * setCurrentPlaylist must come before EXPAND or SAVE. Each stage is recorded by writeStatus in
 * shared preferences, where the static readStatus and is* helpers read it from any component, and
 * each outcome is announced by broadcast. CANCEL is handled early in onStartCommand, which sets
 * flags that the worker checks after each long step.
 */
package com.garbevik.acdc;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233277_PlaylistManager extends IntentService
{

    /**
     * Static, so it is shared by every instance in the process: LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy write these fields on the main thread while
     * onHandleIntent reads them on the worker thread. The cancelled flag is never reset, so later
     * intents handled by the same instance also see it.
     */
    private volatile boolean cancelled;
    private volatile com.garbevik.acdc.Playlist.PlaylistBuilder playlistExpander;
    private volatile com.garbevik.acdc.Playlist.PlaylistLoader playlistStore;
    /**
     * In-memory copy of the last status written, read by broadcastError and by the not-loaded
     * broadcast.
     */
    private volatile PlaylistStatus status;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when it loaded without error or cancellation and is no
     * older than maxAgeMillis milliseconds. Otherwise it returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistStore = new com.garbevik.acdc.Playlist.PlaylistLoader();
        if(playlistStore != null)
        {
            try
            {
                // The time is taken before the load, so a slow load does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if(!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                    // a non-positive max age accepts a playlist of any age
                    long age = now - playlistStore.timestamp;
                    // A negative age means a timestamp in the future and is also stale. With
                    // maxAgeMillis = 86,400,000 and a playlist saved 25 hours ago, age =
                    // 90,000,000 > maxAgeMillis, so the result is STALE.
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        writeStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = playlistStore.getPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                } else if(playlistStore.hasFailed())
                {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                writeStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that writeStatus persisted, giving UNKNOWN when no status has been stored
     * yet. The preferences file name must match the one writeStatus uses.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.garbevik.acdc.Audio233277.PlaylistManager", 0);
        return sharedPreferences != null && sharedPreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast, as does an IOException from save.
        if(playlist != null && filename != null && !"".equals(filename))
        {
            writeStatus(PlaylistStatus.SAVING);
            playlistStore = new com.garbevik.acdc.Playlist.PlaylistLoader(playlist);
            if(playlistStore == null)
                return;
            try
            {
                playlistStore.save(this, filename);
                // The success path returns early so that the error status and broadcast below run
                // only on failure.
                writeStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.garbevik.acdc.Audio233277.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field first, then persists the name. commit writes synchronously on the worker
     * thread, so the stored status is in place before any broadcast that follows.
     */
    private void writeStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevik.acdc.Audio233277.PlaylistManager", 0);
        if(sharedPreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers must write the failing status before calling
     * this. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.garbevik.acdc.Audio233277.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
        return;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well, so callers treat an expansion as busy.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        boolean loading;
        if(playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING)
            loading = true;
        else
            loading = false;
        return loading;
    }

    /**
     * Also true during EXPANDING, because an expansion may end in a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        boolean saving;
        if(playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING)
            saving = true;
        else
            saving = false;
        return saving;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A loader is not marked cancelled while the status is SAVING. Loaders and builders that
        // are still running or pending are stopped when the service is torn down.
        if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
            playlistStore.state = com.garbevik.acdc.Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null) {
            String action = intent.getAction();
            if("com.garbevik.acdc.Audio233277.PlaylistManager.action.LOAD".equals(action))
            {
                writeStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
                // The default maximum age is 0x5265c00 = 86,400,000 milliseconds, that is 24
                // hours. A caller can pass 0 or less to accept any age.
                long maxAgeMillis = intent.getLongExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if(filename == null || "".equals(filename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, and it wins over any result,
                    // so a playlist loaded just before a CANCEL is not published.
                    if (cancelled || ((playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.garbevik.acdc.Audio233277.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new one.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.garbevik.acdc.Audio233277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // The status here is whatever loadPlaylist last wrote, for example STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                        // published.
                        broadcastIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if("com.garbevik.acdc.Audio233277.PlaylistManager.action.EXPAND".equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared current playlist; with none set it ends at once
                // with ERROR_EXPANDING and an error broadcast that carries no id.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    // Resource ids default to 0 when the extra is absent.
                    int filesResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
                    // A save is requested only if the flag is set and the filename is not empty. A
                    // missing filename still passes the empty test and later fails in savePlaylist
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist;
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is kept in a field so that a CANCEL arriving during the
                            // build can call cancel on it.
                            playlistExpander = new com.garbevik.acdc.Playlist.PlaylistBuilder(source.id, source.title);
                            if (playlistExpander != null) {
                                // The four arrays are handed to addTracks together, and the
                                // source's descriptive fields are copied onto the builder, so the
                                // expanded playlist keeps the source's id and metadata.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                com.garbevik.acdc.Playlist.PlaylistBuilder builder = playlistExpander;
                                builder.description = source.description;
                                builder.album = source.album;
                                builder.artist = source.artist;
                                builder.genre = source.genre;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Checked again after the build, because a cancel may have arrived while
                    // addTracks ran.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is written and broadcast before any save, so receivers see the
                        // expanded playlist first. With a save, the status then moves on to SAVING
                        // and SAVED or ERROR_SAVING.
                        writeStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.garbevik.acdc.Audio233277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if("com.garbevik.acdc.Audio233277.PlaylistManager.action.SAVE".equals(action)){
                // SAVING is also written inside savePlaylist when its inputs are valid. Written
                // here, it marks the service busy even when the inputs fail the check.
                writeStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }  else {
                "com.garbevik.acdc.Audio233277.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier intent is still being handled, not after it.
        if(intent != null && "com.garbevik.acdc.Audio233277.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistStore != null)
                playlistStore.state = com.garbevik.acdc.Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            // stopSelf ends the service, so onDestroy also runs and cancels any loader or builder
            // still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public Audio233277_PlaylistManager()
    {
        // The name is used for the worker thread, and the status starts as UNKNOWN until the first
        // writeStatus.
        super("Audio233277_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
}
