/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a saved playlist file and
 * checks its age, EXPAND rebuilds the current playlist with tracks from four string-array
 * resources, and SAVE writes the current playlist to a file. Results go out as broadcasts carrying
 * file name, playlist id or status extras, while the in-memory playlist lives in a static field
 * that other components read and replace through static accessors. Each status change is also
 * written to shared preferences, so the static status queries work from any context. A CANCEL
 * intent is acted on in onStartCommand and sets flags that the worker checks after loading or
 * building.
 */
package com.garbevik.acdc;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233271_PlaylistManager
extends IntentService {
    /**
     * Builder for the EXPAND run in progress, held in a field so that onStartCommand and onDestroy
     * can cancel it from the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Loader for the latest LOAD or SAVE, replaced on each call to loadPlaylist or savePlaylist;
     * other threads cancel it by setting its state directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Once a CANCEL sets this, it stays true for the rest of this service instance, so each later
     * LOAD or EXPAND handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast read it, while
     * other components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared across threads: LOAD and EXPAND
     * assign it on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file was read, not cancelled or failed, and is fresh enough. A
     * cancelled read leaves the status at LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the read, and age is now minus the loader's timestamp.
                // For example, with LOAD's default maximum of 86400000 ms, a timestamp 90000000 ms
                // earlier gives an age above the limit, so the result is STALE and null. A
                // timestamp after now gives a negative age, which is also STALE.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // a non-positive max age means the saved playlist never expires
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!this.loader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the latest setStatus of whichever instance ran.
     * It returns UNKNOWN when the key is absent. A stored name matching no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.garbevik.acdc.Audio233271.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio233271_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the persisted status says a LOAD or an EXPAND is under way.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio233271_PlaylistManager.getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here because an EXPAND can end by saving its result.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio233271_PlaylistManager.getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The worker thread also assigns this field after a successful LOAD or EXPAND, so whichever
     * assignment runs last wins.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, fails at once with ERROR_SAVING and an error
     * broadcast. On success, the status becomes SAVED and PLAYLIST_SAVED is broadcast with the
     * file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        // SAVING is set here as well as in the SAVE action because EXPAND calls this method
        // directly after building.
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.garbevik.acdc.Audio233271.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", fileName);
                this.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(fileName, null);
            }
        }
    }

    /**
     * Updates the field first, then the preferences. commit writes synchronously, so the new value
     * is stored before any broadcast that follows this call is sent.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.garbevik.acdc.Audio233271.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra tells receivers which step failed, since every failure uses this one
     * action. The file name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.garbevik.acdc.Audio233271.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    public Audio233271_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio233271_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader whose status is SAVING is left to finish. Only a load is cancelled here, by
        // setting the loader state directly, and only while it is running or pending.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.garbevik.acdc.Audio233271.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fileName;
            String action = intent.getAction();
            if ("com.garbevik.acdc.Audio233271.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
                // The default maximum age of 86400000 ms is 24 × 60 × 60 × 1000, one day. A value
                // of zero or less disables the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // The cancel checks run after loadPlaylist returns, so a cancel that arrives
                // mid-read gives CANCELLED_LOADING even if a playlist was read. That playlist is
                // then discarded.
                if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.garbevik.acdc.Audio233271.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is replaced before the broadcast goes out, so
                        // receivers calling getCurrentPlaylist see the loaded one.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", fileName);
                        this.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Covers the STALE, NOT_FOUND and ERROR_LOADING outcomes; the status extra
                    // tells receivers which one occurred.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.garbevik.acdc.Audio233271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", fileName);
                    this.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.garbevik.acdc.Audio233271.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each id defaults to 0 when its extra is missing. Resources.getStringArray
                    // throws Resources.NotFoundException for an id that names no resource.
                    int filesResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
                    // A missing file-name extra gives null, which passes the empty-string test
                    // here. If the flag is set, savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The new builder copies id, title, creator, info, annotation and
                            // image from the current playlist. The four resource arrays are then
                            // passed together to addTracks, and build produces the expanded
                            // playlist.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.creator = playlist.creator;
                                this.expander.info = playlist.info;
                                this.expander.annotation = playlist.annotation;
                                this.expander.image = playlist.image;
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checking for CANCELLED_EXPANDING here stops a cancel seen before building
                    // from being reported twice. A cancel that arrived during the build is
                    // reported here.
                    if (this.status != PlaylistStatus.CANCELLED_EXPANDING && (this.cancelled || (this.expander != null && this.expander.isCancelled()))) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        Playlist broadcastPlaylist = expandedPlaylist;
                        if (broadcastPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.garbevik.acdc.Audio233271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // As with LOAD, the shared playlist is replaced before the broadcast
                            // is sent.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", broadcastPlaylist.id);
                            this.sendBroadcast(expandedIntent);
                        }
                        // The save starts only after the EXPANDED status and broadcast, so the
                        // status then moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, saveFileName);
                        }
                    } else if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a file name nor a playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.garbevik.acdc.Audio233271.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is currently shared; if none has been loaded or set,
                // savePlaylist fails with ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                fileName = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
                this.savePlaylist(currentPlaylist, fileName);
            } else if ("com.garbevik.acdc.Audio233271.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
