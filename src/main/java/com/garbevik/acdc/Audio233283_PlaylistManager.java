/*
 * Handles playlist loading, expanding and saving as intents queued to one IntentService worker
 * thread. LOAD reads a saved file and accepts it only within an age limit. EXPAND builds a new
 * playlist from the shared current one plus tracks from four string-array resources, and may save
 * it afterwards. SAVE writes the current playlist out. Progress is kept as a PlaylistStatus in a
 * volatile field and in this class's own SharedPreferences, which the static helpers read.
 * Outcomes are announced by broadcasts. A CANCEL intent is acted on immediately in onStartCommand,
 * and the worker checks for it after each stage.
 */
package com.garbevik.acdc;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233283_PlaylistManager extends IntentService {
    /**
     * Kept alongside the persisted copy; volatile since the worker thread writes it and onDestroy
     * on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of whichever load or save ran last. savePlaylist assigns this same field, so after a
     * save it is the saving loader.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Remains set after an EXPAND completes, so a later LOAD's cancel check also consults this
     * builder.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Static, so one playlist is shared by all instances and by the static accessors. LOAD and
     * EXPAND replace it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written only by onStartCommand on CANCEL and read on the worker after each stage. Once set
     * it stays set for this instance, so later LOAD and EXPAND intents finish as cancelled.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Uses the persisted status, so the answer holds even when no service instance is alive.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only when loading neither failed nor was cancelled and its age fits the
     * limit. Otherwise it returns null, having set STALE, NOT_FOUND or ERROR_LOADING, or leaving
     * LOADING in place after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Assigned before reading so the main thread can cancel it during load.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Read before load, so the age is counted from the start of the read. For example,
                // a timestamp of 2,000 with now at 10,000 gives an age of 8,000 ms, well inside
                // the one-day default.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long playlistAge = now - playlistStore.timestamp;
                    // A limit of zero or less disables the age check. A timestamp later than now
                    // gives a negative age and counts as STALE.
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
     * Saves through a fresh loader and broadcasts PLAYLIST_SAVED with the filename on success. A
     * null playlist, a null or empty filename, or an IOException each lead to ERROR_SAVING and an
     * ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Now a CANCEL in onStartCommand marks this saving loader cancelled, while onDestroy
            // skips it as long as the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.garbevik.acdc.Audio233283.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    // Returning avoids the failure path that follows.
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
     * Gives UNKNOWN if no status was ever stored. The stored text must match a PlaylistStatus
     * name, or Enum.valueOf throws IllegalArgumentException; setStatus writes only names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.garbevik.acdc.Audio233283.PlaylistManager", MODE_PRIVATE);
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
     * Sets the field before persisting, so an immediate broadcastError reads the new value. It
     * then saves with commit, which completes the write before returning, so readStatus sees it
     * right away.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.Audio233283.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Builds the ERROR broadcast from the current status field, adding FILENAME and PLAYLIST_ID
     * only when they are non-null. The status must be set before calling.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.garbevik.acdc.Audio233283.PlaylistManager.broadcast.ERROR");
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
     * The simple class name becomes the name of the IntentService worker thread.
     */
    public Audio233283_PlaylistManager() {
        super(Audio233283_PlaylistManager.class.getSimpleName());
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
        // Because savePlaylist reuses playlistStore, a loader that is writing during SAVING is
        // left running.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isRunning() || playlistStore.isPending()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                // The builder exposes cancel(), whereas the loader is cancelled by assigning its
                // state field.
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Called on the main thread for each incoming intent before it is queued, so CANCEL can reach
     * a LOAD or EXPAND that is in progress on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garbevik.acdc.Audio233283.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf with no start id asks to stop the service even when other intents are
                // queued.
                stopSelf();
            }
        }
        // Passing the intent on still queues CANCEL, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on the single worker thread, one intent at a time in arrival order, so no two
     * operations of an instance run at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garbevik.acdc.Audio233283.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
                // The default limit works out to 1000*60*60*24 = 86,400,000 ms, which is one day.
                final long maxAgeMilliSecs = intent.getLongExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // If any of the three cancel signals is set, a loaded playlist is discarded
                    // and CANCELLED_LOADING is reported.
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
                            broadcastIntent.setAction("com.garbevik.acdc.Audio233283.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;     // Update this *before* broadcasting, in case anyone queries for it.
                            broadcastIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when loading yielded no playlist, such as after STALE or
                        // NOT_FOUND; receivers learn which from the STATUS extra.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.garbevik.acdc.Audio233283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.garbevik.acdc.Audio233283.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local snapshot of the shared playlist so that a concurrent
                // setCurrentPlaylist cannot alter it mid-expand. With none set, it reports
                // ERROR_EXPANDING with no ids.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Absent IDs default to 0. Each of the four must identify a string-array
                    // resource, because Resources.getStringArray throws
                    // Resources.NotFoundException for unknown IDs.
                    final int filesResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
                    // True only with SAVE_AFTER_EXPANDING set and a filename other than empty. A
                    // null filename still passes, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    final Playlist expandedPlaylist;
                    // A CANCEL seen before building ends the expand without creating a builder.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Starts from the current playlist's id and title. Storing the builder
                            // in the field lets onStartCommand cancel it while tracks are being
                            // added.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder expander = playlistExpander;
                                // Carries the current playlist's metadata, settings, options and
                                // extras into the new one.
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
                    // Checked again after build, since a cancel may land while addTracks is
                    // running.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // EXPANDED is set before the broadcast and before any save, which then
                        // changes the status to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Update this *before* broadcasting, in case anyone queries for it.
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.garbevik.acdc.Audio233283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save happens in this same worker call, after PLAYLIST_EXPANDED has
                        // already gone out.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Reached when build returned null or getResources gave null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.garbevik.acdc.Audio233283.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds at this moment. If it is null, savePlaylist
                // reports ERROR_SAVING with the filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.garbevik.acdc.Audio233283.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
}
