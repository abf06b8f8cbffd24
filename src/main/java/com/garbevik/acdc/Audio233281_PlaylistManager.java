/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The resulting playlist is kept in a static field that other code reads and replaces through
 * static accessors. Each step records a PlaylistStatus both in an instance field and in shared
 * preferences, so the static status queries can read it from any context. Results go out as
 * broadcasts: a loaded, expanded or saved broadcast on success, or an error broadcast carrying the
 * status name. A cancel request is handled on the main thread before queuing, so it can flag the
 * loader or builder that a running request is using.
 */
package com.garbevik.acdc;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233281_PlaylistManager extends IntentService {
    /**
     * Preference key under which setStatus writes the status name and getStatus reads it back.
     */
    private static final String KEY_STATUS = "STATUS";
    
    /**
     * Static, so the playlist outlives any one service instance; load and expand replace it only
     * on success, and the save action writes whatever it holds.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Serves both loading and saving; savePlaylist replaces it with a loader wrapping the playlist
     * being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set to true by a cancel request; load checks it after its work, and expand checks it both
     * before and after building.
     */
    private volatile boolean cancelled;
    
    public Audio233281_PlaylistManager() {
        // The name given to the superclass is used to name its worker thread.
        super("Audio233281_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        
        // Mode 0 is MODE_PRIVATE; the file name must match the one setStatus writes to, or the
        // queries would always see UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.garbevik.acdc.Audio233281.PlaylistManager", 0);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String statusStr = prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            newStatus = PlaylistStatus.valueOf(statusStr);
        }
        
        return newStatus;
    }
    
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus newStatus = getStatus(context);
        
        // EXPANDING counts as loading here and also as saving in isSaving.
        return (newStatus == PlaylistStatus.LOADING ||
                newStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus newStatus = getStatus(context);
        
        return (newStatus == PlaylistStatus.SAVING ||
                newStatus == PlaylistStatus.EXPANDING);
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the write can finish; a pending or running
        // builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {    
        if (intent != null) {
            String action = intent.getAction();
            // Handled here rather than in onHandleIntent because a running request occupies the
            // worker thread, and the cancel intent would only reach it afterwards.
            if ("com.garbevik.acdc.Audio233281.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        
        // The superclass still queues the intent, so a cancel also reaches onHandleIntent, where
        // it has no effect.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            
            if ("com.garbevik.acdc.Audio233281.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
                // The default maximum age of 86400000 ms is 24 hours.
                long age = intent.getLongExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING,
                    // or unchanged at LOADING if the loader was cancelled.
                    Playlist playlist = loadPlaylist(filename, age);
                    
                    if (!cancelled) {
                        // Cancellation on either object wins even if a playlist was returned; the
                        // builder checked here may be left over from an earlier expand request.
                        if ( (loader != null && loader.isCancelled()) ||
                                (expander != null && expander.isCancelled()) ) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else if (playlist != null) {
                            if (playlist != null) {
                                Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction("com.garbevik.acdc.Audio233281.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The status stays FRESH, as set by loadPlaylist.
                                currentPlaylist = playlist;
                                intentBroadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(intentBroadcast);
                            }
                        } else {
                            // With the default limit, a file saved 30 hours earlier gives an age
                            // of 108000000 ms, which exceeds 86400000, so the status is STALE and
                            // this broadcast is sent.
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction("com.garbevik.acdc.Audio233281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            intentBroadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
                            intentBroadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intentBroadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without trying to
                    // read anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.garbevik.acdc.Audio233281.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                // Expansion rebuilds the current playlist, keeping its id, title and metadata and
                // adding tracks taken from four string-array resources.
                Playlist old = currentPlaylist;
                String id = null;
                if (old != null) {
                    id = old.id;
                    
                    // An id left at its default of 0 makes getStringArray throw
                    // Resources.NotFoundException.
                    int filesId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
                    // A null filename passes the emptiness test, so with the flag set savePlaylist
                    // still runs and reports ERROR_SAVING.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old.id);
                        return;
                    } else if (old != null) {
                        final Resources res = getResources();
                        
                        if (res != null) {
                            // The builder is stored in the field before tracks are added, so a
                            // cancel arriving mid-build can reach it.
                            expander = new Playlist.PlaylistBuilder(old.id, old.title);
                            
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                Playlist.PlaylistBuilder pb = expander;
                                pb.annotation = old.annotation;
                                pb.info = old.info;
                                pb.creator = old.creator;
                                pb.image = old.image;
                                playlist = pb.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Cancellation is checked again after building, because a cancel can arrive
                    // while tracks are being added.
                    if ( cancelled || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old.id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction("com.garbevik.acdc.Audio233281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(intentBroadcast);
                        }
                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist, id is still null, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if ("com.garbevik.acdc.Audio233281.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename
                // leads to ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.garbevik.acdc.Audio233281.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns null unless the file loads and is fresh, and the status then says why. A cancelled
     * load leaves the status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // The time is captured before loading, so the time spent reading does not count
                // toward the file's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.timestamp;
                    // A limit of zero or less turns off the staleness check. A timestamp later
                    // than the current time gives a negative age, which also counts as stale: with
                    // a limit of 3600000 ms and a timestamp 1000 ms ahead, the age is -1000 and
                    // the status becomes STALE.
                    if (maxAgeMilliseconds > 0 &&
                            (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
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
        
        return playlist;
    }
    
    /**
     * The status is set to SAVING again here because expansion reaches this method directly, and
     * onDestroy relies on SAVING to leave the loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction("com.garbevik.acdc.Audio233281.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intentBroadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is written to memory and to preferences together, so the instance field and
        // the static queries agree.
        SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.Audio233281.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(KEY_STATUS, status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows is sent.
                e.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.garbevik.acdc.Audio233281.PlaylistManager.broadcast.ERROR");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is read from the field at send time, so every caller sets the status
        // before calling this method.
        intentBroadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intentBroadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intentBroadcast.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intentBroadcast);
    }
}
