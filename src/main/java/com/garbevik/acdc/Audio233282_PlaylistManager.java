/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist file and keeps it only if it is young enough. EXPAND rebuilds the shared current
 * playlist with tracks taken from string-array resources and may then save it. SAVE writes the
 * current playlist to a file. Each stage records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static query methods can report progress from any context.
 * Results go out as broadcasts, and error broadcasts carry the status last set. A CANCEL intent is
 * handled at once on the main thread: it flags the instance and cancels the live loader and
 * builder, and the worker checks for this after each stage.
 */
package com.garbevik.acdc;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233282_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the persisted status. It is volatile because the worker thread writes it
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the latest load or save and is replaced by each one. Because
     * savePlaylist reuses this field, after a save it refers to the saving loader.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Builder of the latest EXPAND. It stays set after the expand finishes, so a later LOAD's
     * isCancelled check also looks at it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Process-wide playlist shared by every instance of this service and by the static accessors.
     * LOAD and EXPAND replace it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only in onStartCommand when CANCEL arrives, and read by the worker after each stage.
     * Once true it stays true for this instance, so later LOAD and EXPAND intents end as
     * cancelled.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it reflects the last setStatus even
     * when no instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist only when loading was neither cancelled nor failed and its age is
     * within the limit. Otherwise it returns null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left at LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Put in the field before reading so onStartCommand and onDestroy can reach it while
        // load runs.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before load, so the age is measured from the start of the read. With a
                // timestamp of 1,000 and now at 5,000, the age is 4,000 ms, which passes the
                // default one-day limit.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long playlistAge = now - playlistStore.timestamp;
                    // A limit of zero or less accepts any age. A negative age, meaning a timestamp
                    // later than now, counts as stale.
                    if (maxAgeMilliSecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStore.hasFailed()) {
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
     * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED with the filename. A
     * null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStore lets onStartCommand mark this saving loader cancelled;
            // onDestroy leaves it alone while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.garbevik.acdc.Audio233282.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    // Returning here skips the shared failure path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    // fall through to below code.
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns UNKNOWN when the key is absent. The stored string must be a PlaylistStatus constant
     * name, since Enum.valueOf throws IllegalArgumentException otherwise; setStatus only ever
     * writes names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.garbevik.acdc.Audio233282.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the field first, so a broadcastError call right after sees the new value. It then
     * persists the status with commit, which writes before returning, so readStatus elsewhere sees
     * it at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.Audio233282.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status field as the STATUS extra, adding FILENAME
     * and PLAYLIST_ID only when they are non-null. Callers set the status before calling.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.garbevik.acdc.Audio233282.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * IntentService needs a name for its worker thread; the simple class name is used.
     */
    public Audio233282_PlaylistManager() {
        super(Audio233282_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels unfinished loading and expanding work, unless a save is in progress.
     */
    @Override
    public void onDestroy() {
        // savePlaylist reuses playlistStore, so while SAVING the loader here is the one writing
        // and is not touched.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isRunning() || playlistStore.isPending()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                // The builder is stopped through its own cancel method, while the loader is
                // stopped by setting its state field directly.
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued for the worker.
     * This lets CANCEL take effect while a LOAD or EXPAND is still running in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garbevik.acdc.Audio233282.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf without a start id asks to stop the service regardless of other queued
                // intents.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order, so LOAD, EXPAND and
     * SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garbevik.acdc.Audio233282.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
                // The default limit is 1000*60*60*24 = 86,400,000 ms, one day, which fits in an
                // int before widening to long.
                final long maxAgeMilliSecs = intent.getLongExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any of the three cancel signals takes priority over a loaded playlist, which
                    // is then dropped.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.garbevik.acdc.Audio233282.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;     // Update this *before* broadcasting, in case anyone queries for it.
                            broadcastIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when no playlist came back, for example after STALE or
                        // NOT_FOUND; the STATUS extra tells receivers why.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.garbevik.acdc.Audio233282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.garbevik.acdc.Audio233282.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the shared playlist, so a concurrent setCurrentPlaylist
                // cannot change it midway. With no playlist loaded, it reports ERROR_EXPANDING
                // without any ids.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each ID defaults to 0 when absent. All four must name string-array
                    // resources, because Resources.getStringArray throws
                    // Resources.NotFoundException for an unknown ID.
                    final int filesResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty.
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    final Playlist expandedPlaylist;
                    // A CANCEL that arrived before this point stops the work before any builder is
                    // made.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the current playlist's id and title. It is
                            // published to the field so that a CANCEL can reach it through
                            // cancel() while tracks are added.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder expander = playlistExpander;
                                // Carries the current playlist's metadata, settings, options and
                                // extras over into the expanded playlist.
                                expander.metadata = playlist.metadata;
                                expander.settings = playlist.settings;
                                expander.options = playlist.options;
                                expander.extras = playlist.extras;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                    // Cancel is checked again after building, because the builder may have been
                    // cancelled while addTracks ran.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // The status becomes EXPANDED before the broadcast and before any save,
                        // which then moves it to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Update this *before* broadcasting, in case anyone queries for it.
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.garbevik.acdc.Audio233282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs in this same worker call, after receivers already have
                        // PLAYLIST_EXPANDED.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Reached when the builder gave null or no Resources were available.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.garbevik.acdc.Audio233282.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds at this moment. With none set, savePlaylist
                // reports ERROR_SAVING with the filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.garbevik.acdc.Audio233282.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
}
