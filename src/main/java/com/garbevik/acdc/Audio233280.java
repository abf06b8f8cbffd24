/*
 * Runs an audio playlist screen: it gets a playlist from string resources or from
 * Audio233280_PlaylistManager, lists it in a RecyclerView, and sends play, pause, stop, seek,
 * skip, shuffle and repeat requests to a bound AudioService, by intent or by direct call.
 * AudioServiceReceiver turns the player's broadcasts back into changes to the title, seek bar,
 * blinking time and play/pause buttons. PlaylistManagerReceiver swaps in the lists the manager
 * reports as loaded or expanded. Context menu actions reach AudioCacheService and, after
 * write-settings and storage permission steps, SetRingtoneService. Binding and receiver
 * registration happen in onStart and are undone in onStop, and the track-info dialog state
 * survives recreation through the Bundle.
 */
package com.garbevik.acdc;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity implements the list callbacks itself. The PlaylistAdapter built in
 * refreshPlaylistView therefore receives this activity as both its click listener and its
 * context-menu listener, and every transport button wired in onCreate routes to onClick.
 */
public class Audio233280 extends AndromoActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {
    /**
     * Shared preferences file that holds the shuffle and repeat choices; setPlaylistMode,
     * setRepeatMode and the two load methods read and write it. The list scroll position and the
     * playback snapshot go instead to getPreferences, the activity's own private file.
     */
    private static final String PREFS_NAME = "com.garbevik.acdc.AudioActivity";
    /**
     * File name sent with every save, expand and load intent, so all three manager operations work
     * on the same stored playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio233280_playlist.json";
    /**
     * Identifier given to both playlists built in this class, the resource-based one in onCreate
     * and the empty one seeded in expandPlaylist, so lists from either path carry the same id.
     */
    private static final String BUNDLED_PLAYLIST_KEY = "Audio233280/playlist_715705_547916_233280";
    /**
     * Maximum cache age passed to loadPlaylistFromCache on a normal start and in onRestart; a
     * restore passes 0 instead.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
    /**
     * Preference key for the shuffle mode in PREFS_NAME. The stored value is the enum constant's
     * name, which loadPlaylistMode turns back into the enum with valueOf.
     */
    private static final String STATE_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys go to the activity preferences in savePlaybackState; refreshPlaylistView
     * reads STATE_LIST_INDEX back to restore the scroll position.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYBACK_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    /**
     * The keys from here down are Bundle keys, written in onSaveInstanceState and read in
     * onCreate. They carry the pending track-info item, the URL whose lookup is skipped, the
     * dialog contents and its scroll offset, and the refresh and status flags across recreation.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STREAM_LOADING = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog. The first
     * shows the fetched track details; the second is an indeterminate progress dialog shown while
     * they are fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids. onCreateContextMenu passes the track position as each item's id, so
     * onContextItemSelected picks the action from the group and the track from the id.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_FROM_START = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    /**
     * Permission request codes. Each one also names the sound type to set:
     * runWithStoragePermission and onRequestPermissionsResult map 1, 2 and 3 to ringtone,
     * notification and alarm.
     */
    private static final int PERM_REQ_SAVE_SOUND_RINGTONE = 1;
    private static final int PERM_REQ_SAVE_SOUND_NOTIFICATION = 2;
    private static final int PERM_REQ_SAVE_SOUND_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static boolean startupPending = true;
    private static AndromoActivity.ActivityHelper themeHelper =
            new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Bound player service. It is set in playerConnection's onServiceConnected and cleared in
     * onDestroy. Binding completes asynchronously after onStart, so callers check it for null
     * before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection. While cacheService is null, the cache menu actions fall back to
     * starting AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog. It is kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info dialog contents. fillTrackInfo sets them and onPrepareDialog shows them;
     * onSaveInstanceState and onCreate carry them across recreation, so a reopened dialog shows
     * the same text at the same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before the progress dialog is shown and
     * saved as a Parcelable on recreation. It is cleared by showTrackInfo, by cancelling the
     * dialog, by a failed asset open and in onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task. cancel(true) is called on it when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * URL whose live-stream lookup is skipped: onPrepareDialog compares the item URL with it and,
     * when they are equal, shows empty info at once. Because the field is volatile, a write on one
     * thread is seen by reads on any other.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist the manager has to expand. It turns on
     * loading from the cache file, the refresh action, the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist view refresh starts track 0 and clears
     * the flag, so playback is started only once.
     */
    private boolean awaitingPlaylistRefresh;
    /**
     * Set when the framework asks for a retained instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu has kept the refresh item.
     * refreshAnimating records a spinner request that arrived before then, and refreshAvailable
     * decides whether the item is kept at all; both flags are saved across recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean refreshAvailable;
    /**
     * True while the track-info dialog is open. Its OK and cancel handlers reset it, and onCreate
     * reads it to decide whether to reload the cached playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheTracker;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet looked up. onCreate fills it once from ColorUtils, and the share texts use
     * it as the fallback label.
     */
    int appNameResId = -1;
    /**
     * A pending sound request: which type was asked for and for which track. -1 in either field
     * means nothing is pending, and each exit from the permission flow resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so each mode change updates the same toast instead of
     * creating another.
     */
    private Toast statusToast = null;
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound follows the connection callbacks. bindRequested marks that bindService has been
     * called, so onStart does not bind twice while the callback is still pending, and onStop knows
     * it must unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * Phase of the blink: the next tick shows the time when this is true and hides it when it is
     * false.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted to it run where view access is allowed.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 if the default display is null.
     */
    private int displayRotation = -1;
    /**
     * Connection to AudioService. On connect it reconciles the playlist the service holds with the
     * one shown here, and only then does the UI read the service's state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is taken from the reference held by the ServiceBinder returned
            // from the service's onBind.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service that is already paused when the connection is made gets the blinking time
            // at once, which is what a Paused broadcast would do.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases. If the service holds a non-empty list that matches, this screen adopts
            // the service's instance, so both share one object. If the service's list is null or
            // empty, it receives this screen's list without autoplay. If it holds some other
            // non-empty list, that list is left untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist sp = audioService.getPlaylist();
                if ((sp != null) && (sp.size() != 0)) {
                    if (playlist.isSamePlaylist(sp)) {
                        playlist = sp;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh that wanted playback, but ran before the service was bound, is
                // finished here at track 0. The flag is then cleared so this happens only once.
                if (awaitingPlaylistRefresh) {
                    playTrackAtIndex(0);
                    awaitingPlaylistRefresh = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it points the service at this screen's own cache
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.switchCache("Audio233280_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTracker = null;
        }
    };

    // Makes the current time blink while playback is paused.
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        // Runs on each blink tick. blinkVisible starts false, so the first tick hides the time and
        // flips the flag to true, the next tick shows it and flips it back to false, and so on.
        // Nothing changes while currentTimeView is null.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible ? true : false;
            }
        }
    });

    /**
     * Seek bar poller: it reads the position, shows it and reposts itself every 1000 ms. A
     * position of -1 shows 0:00. The loop ends on the first tick where isPlaying is false, and
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int iVal = audioService.getPosition();
                    if (iVal != -1) {
                        seekBar.setProgress(iVal);
                        setCurrentTimeText(TimeFormatter.format(iVal));
                    } else {
                        seekBar.setProgress(iVal);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache service's entries with the files on disk and with the player state, off
     * the UI thread. It returns whether any entry changed, so onPostExecute redraws the list only
     * when needed. activity must be assigned before execute, because doInBackground dereferences
     * it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio233280 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed;

            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result is false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a bound player, each track is also checked against what the service is
                // playing.
                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, playlistMatches is false, so the checks
                    // below that need both it and isCurrentTrack treat no track as current.
                    AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    // The loop stops early once the task is cancelled, for example from onStop,
                    // and later entries are then left unchecked.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);
                                // A downloaded entry whose file is gone is marked as not downloaded.
                                if (ci.downloaded && !(cacheEnabled && activity.isFileCached(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = ci.state;

                                // Example: with auto-download on, an entry in QUEUED whose item is
                                // cacheable and not a live stream starts a download with both
                                // flags false. A queued live stream is left queued.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // An entry marked PLAYING or STREAMING is reset to STOPPED
                                    // unless it is the service's current track in this same list.
                                    if (!playlistMatches || !isCurrentTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry then takes the service state: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused; a stopped service
                            // leaves the entry as it is. This step runs even when contains(uri)
                            // returned false.
                            if (playlistMatches && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded flags are reconciled against the
                    // files.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.isFileCached(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. A cancelled task or an unchanged cache leaves the list as drawn.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the manager's broadcasts. LOADED and EXPANDED replace the playlist shown here,
     * NOT_LOADED falls back to expanding from resources, and ERROR with ERROR_EXPANDING stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garbevik.acdc.Audio233280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the list that was on screen. A service holding no list counts as a
                // match.
                boolean playlistMatches = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored shuffle and repeat modes override whatever the loaded file carried.
                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.ShuffleMode shuffle = loadPlaylistMode();

                Playlist newPlaylist = Audio233280_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The field has already been reassigned here, so inside syncServicePlaylist
                    // the isEqualTo check compares the service's old list with the new one.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    // The loaded list, with the stored modes applied, is written back through the
                    // manager.
                    savePlaylist();

                    // A matching service also gets the new list, together with a startPosition of
                    // 0.
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }

            } else if ("com.garbevik.acdc.Audio233280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that loading did not produce a list, the list is
                // expanded from the track resources instead.
                expandPlaylist();

            } else if ("com.garbevik.acdc.Audio233280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as LOADED but without a save, because expandPlaylist already
                // asked the manager to save after expanding. The refresh spinner stops whether or
                // not a list arrived.
                boolean playlistMatches = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.ShuffleMode shuffle = loadPlaylistMode();
                Playlist newPlaylist = Audio233280_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();

            } else if (!"com.garbevik.acdc.Audio233280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garbevik.acdc.Audio233280.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name, and PlaylistStatus.valueOf throws
                // if the name matches no constant. Only ERROR_EXPANDING causes a reaction.
                String statusName = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garbevik.acdc.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the player's broadcasts to the controls, but only while the service is playing this
     * screen's list; broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrentList = isPlayingCurrentPlaylist();

            if (!isCurrentList) {
                return;
            }

            if ("com.garbevik.acdc.broadcast.STATE_CHANGED".equals(action)) {
                String stateVal = intent.getStringExtra("com.garbevik.acdc.extra.STATE");
                intent.getIntExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name: valueOf throws
                // NullPointerException when the extra is missing and IllegalArgumentException for
                // an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateVal);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button, stops the
                    // blinking and resets the bar to 0:00 before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stopped resets the bar, shows the play button and clears the title, unless
                    // the title currently shows the no_track text, which is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The list redraws after every state change so its rows reflect the new state;
                // recyclerView is set in onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast position, 0 when the extra is absent, moves the bar and the time
                // text. The bar's maximum comes from updateSeekBar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.garbevik.acdc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows no_track. A non-empty text is blanked while the
                // service is stopped, unless the title already shows no_track.
                String nowPlayingText = intent.getStringExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getState() ==
                                    AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.garbevik.acdc.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garbevik.acdc.broadcast.ERROR".equals(action)) {
                // A player error message replaces the title; when the message is missing, the
                // title stays as it is.
                String errorMessage = intent.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Row tap: negative positions are ignored, and any other position plays that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAtIndex(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position, which lets the handler find the track. Only valid
     * positions get a menu. Track info is offered when the item exists, the sound and share
     * entries follow their enabled flags, and the ringtone entry also needs a device with
     * telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isCellPhone()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 cannot be a track position, so it goes to the base class. Otherwise the
     * group picks the action and the id is the track index. Every group handled here returns true,
     * even when its own checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound groups: with write-settings access the flow goes straight to the storage
            // permission step. Without it, the user is first sent to the system settings screen,
            // and onActivityResult resumes the request.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(PERM_REQ_SAVE_SOUND_RINGTONE, id);
                    } else {
                        runWithWriteSettingsPermission(PERM_REQ_SAVE_SOUND_RINGTONE, id);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(PERM_REQ_SAVE_SOUND_NOTIFICATION, id);
                    } else {
                        runWithWriteSettingsPermission(PERM_REQ_SAVE_SOUND_NOTIFICATION, id);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(PERM_REQ_SAVE_SOUND_ALARM, id);
                    } else {
                        runWithWriteSettingsPermission(PERM_REQ_SAVE_SOUND_ALARM, id);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent share;

                    // The share text comes from buildNowPlayingText; when that is empty, the
                    // listening_to text names the app instead. A missing playlist or item shows a
                    // toast and sends no intent.
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(id);
                        if (playItem != null) {
                            String shareString = buildNowPlayingText(playItem);

                            if (shareString.length() == 0) {
                                shareString = getString(
                                        R.string.listening_to,
                                        ColorUtils.getLabel(this, appNameResId));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            share = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        share = null;
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                // Only the item is recorded here. The fetch itself starts in onPrepareDialog when
                // the progress dialog is shown.
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(id);
                    if (playItem != null) {
                        playItem.type.isLiveStream();

                        pendingTrackInfoItem = playItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download with autoplay. When the cache service is bound it is called directly; when
            // it is not, it is started with a DOWNLOAD intent carrying the URI and AUTOPLAY true.
            // Live streams and non-cacheable items are skipped.
            case CONTEXT_MENU_GROUP_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(id);
                    if ((playItem != null) && playItem.isCacheable() && !playItem.type.isLiveStream()) {

                        if (cacheService != null) {
                            cacheService.download(playItem.url, false, true);
                        } else {
                            Intent cacheIntent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.garbevik.acdc.extra.FROM_URI", playItem.url);
                            cacheIntent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", true);

                            startService(cacheIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same as above, with autoplay off.
            case CONTEXT_MENU_GROUP_CACHE:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(id);
                    if ((playItem != null) && playItem.isCacheable() && !playItem.type.isLiveStream()) {

                        if (cacheService != null) {
                            cacheService.download(playItem.url, false, false);
                        } else {
                            Intent cacheIntent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.garbevik.acdc.extra.FROM_URI", playItem.url);
                            cacheIntent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one, nothing happens.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem playItem = playlist.getItem(id);
                    if (playItem != null) {
                        cacheService.cancelDownload(playItem.url);
                    }
                }
                break;
            // Both play groups call playTrackAtIndex with the chosen index.
            case CONTEXT_MENU_GROUP_PLAY:
                playTrackAtIndex(id);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_GROUP_PLAY_FROM_START:
                playTrackAtIndex(id);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the menu's track is the service's current track in this
            // same list. The command goes through startService with the service's own action
            // string.
            case CONTEXT_MENU_GROUP_PAUSE:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Rewind: the service's current track seeks to 0 and its cache progress resets. Any
            // other track only has its cache progress reset, which needs the cache service. The
            // list redraws when either of these happened.
            case CONTEXT_MENU_GROUP_REWIND:
                if ((audioService != null) && (playlist != null)) {
                    boolean rewound;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(id), 0);
                        }

                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.urlAt(id), 0);
                        rewound = true;
                    } else {
                        rewound = false;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly when the cache service is bound, otherwise through
            // a DELETE intent to AudioCacheService.
            case CONTEXT_MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(id);
                    if (playItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(playItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.garbevik.acdc.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.garbevik.acdc.extra.FROM_URI", playItem.url);

                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233280_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. If access is now granted and a request is
     * pending, the flow continues to the storage permission step; if not, the pending request is
     * dropped. Every request code is still passed on to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    runWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * service maps it to. Example: while the cache service is unbound, every track reads as not
     * cached.
     */
    private boolean isFileCached(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Click dispatch by view id. Play gives the service this list and starts at its current index,
     * or 0 without a list. Prev and next go to the service when it plays this list; otherwise they
     * only move this list's cursor and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives this list before the play intent, so TRACK_INDEX refers to
                // a position in it.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);

                startService(serviceIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }

        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, not the playlist field: SEQUENTIAL becomes
            // SHUFFLE, and any other value becomes SEQUENTIAL.
            Playlist.ShuffleMode mode = loadPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(
                        R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                        R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeat = loadRepeatMode();

            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                            R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                            R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(
                            R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Inflates the music controls, wires the listeners and restores saved UI state. It then either
     * asks the manager to load an expandable list, builds the fixed list from resources, or, when
     * the manager is already busy, waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio233280_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the controls layout. NO_ID as the inflated id keeps whatever
            // id the layout itself declares. If inflation returns null, the stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view must exist in the layout, because it is used here and in later methods
        // without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ColorUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo is true when a fetch was in progress or the info dialog was
            // showing at save time.
            boolean wasShowingTrackInfo = showingTrackInfo =
                    savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            restoringTrackInfo = (pendingTrackInfoItem != null) ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The saved title is shown right away, before the service reconnects and sends new
            // text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(STATE_STREAM_LOADING);
            refreshAvailable = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        awaitingPlaylistRefresh = false;

        // The manager is idle. An expandable list is requested from the cache file and arrives
        // later by broadcast; otherwise the fixed list is built right here from the string arrays
        // and shown.
        if (!Audio233280_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233280_track_types,
                    R.array.Audio233280_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // A fresh start accepts a cached playlist up to a day old; a restore always reloads it.
                loadPlaylistFromCache(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = BUNDLED_PLAYLIST_KEY;
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio233280_track_files,
                        R.array.Audio233280_track_titles,
                        R.array.Audio233280_track_descriptions,
                        R.array.Audio233280_track_types);
                // The resource list takes the stored shuffle and repeat modes and this class's
                // name as its owner.
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadPlaylistMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.owner = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is in the middle of an operation, so no new request is made. A fresh
            // start still works out the two flags, and an expansion in progress shows the refresh
            // spinner, deferred until the menu exists.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio233280_track_types, R.array.Audio233280_track_files);
            }
            if (Audio233280_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyControlColors for theme-derived colors; onToolbarSwatchReady calls it again
        // with the toolbar's text color.
        applyControlColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog is called; their
     * content is filled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Both ways of closing clear showingTrackInfo, so a later save
                                // does not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog.
                        // The next request then creates it again, and onPrepareDialog starts a new
                        // task. Without a running task, nothing is reset.
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is pinned to the action bar or removed according to shareButtonEnabled. Refresh is
     * kept only when refreshAvailable is set, and a spinner requested earlier is applied now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareButtonEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Stops any track-info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Returns true for actions it fully handles. The shuffle items return false and so also reach
     * super, and the repeat items return false when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // The share text prefers the track the player holds. Failing that, it uses this
                // list's current track, and with neither it falls back to the app name. The URI is
                // appended only for items whose showsUrl is true.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                String shareString = (shareText.length() == 0)
                        ? getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId))
                        : shareText;
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(share);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the reload replaces the list, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and the playback snapshot each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills the dialogs just before they are shown. For track info, each of the five detail
     * sections shows its heading, divider and text when its value is non-empty, and hides all
     * three when it is not; an empty title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posting defers the scroll until after the pending layout pass, so the
                        // restored trackInfoScrollY applies to the new text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for the progress dialog. A live stream uses RemoteTrackInfoTask on
            // its URL unless the URL equals lastBadHtml, in which case empty info is shown at
            // once. An asset opens a file descriptor for AssetTrackInfoTask, and any other item
            // uses LocalTrackInfoTask.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio233280TrackInfoCallback(this, item));
                        pendingTrackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackCallback listener = new Audio233280TrackCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        pendingTrackInfoTask = task;
                        try {
                            String fileName = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3". A null
                            // or empty folder, or no loaded playlist, uses the URI alone.
                            String assetPath = ((folder != null) && !"".equals(folder))
                                    ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset path is missing. The catch
                            // then clears the pending state and posts a runnable with the item, so
                            // the request still ends.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio233280ShowEmptyInfoRunnable(this, item));
                            }
                        }
                    } else {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        pendingTrackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if (uiHandler != null) {
                // With no pending item there is nothing to fetch. The progress dialog is removed
                // on the next loop pass rather than from inside this callback, and a toast reports it.
                uiHandler.post(new Audio233280UnableToastRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * agrees with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playlistMode = menu.findItem(R.id.shuffle_mode);
        if (playlistMode != null) {
            SubMenu subMenu = playlistMode.getSubMenu();
            if (subMenu != null) {
                MenuItem checkMenu = subMenu.findItem(
                        (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (checkMenu != null) {
                    checkMenu.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId;

                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkMenu = subMenu.findItem(itemId);
                if (checkMenu != null) {
                    checkMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request. A grant runs setAsSound for pendingTrackIndex with
     * the type chosen by the request code; a denial or an empty result does nothing. Both pending
     * fields are reset afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERM_REQ_SAVE_SOUND_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERM_REQ_SAVE_SOUND_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERM_REQ_SAVE_SOUND_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the stopped state, an expandable list is refreshed: EXPANDED expands the
     * resources again, and SAVED reloads the cache file within the maximum age. Any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio233280_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. The scroll offset is captured only while the dialog is
     * showing; otherwise it is not written and reads back as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        savedInstanceState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);

        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(STATE_STREAM_LOADING, refreshAnimating);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshAvailable);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player and registers the three receivers. Each step checks its guard field, so a
     * second onStart before onStop does not bind or register twice. updateSeekBar then shows
     * whatever is known before the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.garbevik.acdc.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service when needed; the START intent also carries a
            // PLAYER_TYPE of 0.
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garbevik.acdc.broadcast.STATE_CHANGED");
            filter.addAction("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garbevik.acdc.broadcast.POSITION_CHANGED");
            filter.addAction("com.garbevik.acdc.broadcast.TRACK_CHANGED");
            filter.addAction("com.garbevik.acdc.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garbevik.acdc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.garbevik.acdc.Audio233280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.garbevik.acdc.Audio233280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.garbevik.acdc.Audio233280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.garbevik.acdc.Audio233280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.garbevik.acdc.Audio233280.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Mirrors onStart. It saves an expandable list unless the manager is already saving, cancels
     * the reconciliation task, unbinds, unregisters the receivers, forgets cached views and stops
     * the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio233280_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next setTrackTitle or updateSeekBar looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch color of -1 leaves the controls background alone; the control colors are reapplied
     * from the text color in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True when both objects exist and the service holds this screen's list according to
     * isSamePlaylist. Most control updates and all player broadcast handling depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * A missing telephony service counts as a phone; only PHONE_TYPE_NONE rules the device out.
     */
    private boolean isCellPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so the result there is
     * true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the request, then asks for confirmation. OK opens this app's write-settings page,
     * and onActivityResult continues from there; Cancel, any other button or dismissal clear the
     * pending request.
     */
    private void runWithWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garbevik.acdc"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Records the request, then checks storage access. If access is granted, setAsSound runs at
     * once and the pending fields clear. If not, a rationale dialog appears when the system
     * advises one, and otherwise the permission is requested directly; onRequestPermissionsResult
     * finishes the job in both cases.
     */
    private void runWithStoragePermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which equals
                                        // requestCode unless another request replaced it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(
                                                Audio233280.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            switch (requestCode) {
                case PERM_REQ_SAVE_SOUND_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERM_REQ_SAVE_SOUND_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERM_REQ_SAVE_SOUND_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
     * so are ringtones on devices without telephony; anything else goes to SetRingtoneService with
     * the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) :
                        null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(ringtoneIntent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expands the refresh item's action view as the busy indicator. Before the menu exists, the
     * request is stored, and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // Deferred until the options menu has been created.
            refreshAnimating = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(toastText);
                statusToast.show();
            }
        }
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * The time is forced visible after stopping, so the blink cannot leave it hidden. Nothing
     * happens while the view is still unknown.
     */
    private void stopBlinking() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again. With a service playing this list, it enables the bar,
     * sets the maximum to the duration, shows position and duration (-1 shows 0:00), restarts the
     * poller while playing and installs the drag listener. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the title view has not been
                    // looked up yet, for example after onStop or playTrackAtIndex cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int iVal = audioService.getPosition();
                    if (iVal != -1) {
                        seekBar.setProgress(iVal);
                        setCurrentTimeText(TimeFormatter.format(iVal));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    iVal = audioService.getDuration();
                    if (iVal != -1) {
                        setTotalTimeText(TimeFormatter.format(iVal));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the poller arrive with
                        // fromUser false and are ignored. A drag while another list plays still
                        // updates the time text.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * statusText is kept even when the view is missing, so it is saved, restored and used by the
     * Stopped checks.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Builds the share text. Title "Song" with artist "A" and year "1990" gives "Song (A, 1990)".
     * When showsUrl is true, the URI is appended after a space. An empty title falls back to the
     * URI, or to "" if there is none. A non-empty result is wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText;

        if (item != null) {
            nowPlayingText = item.title;

            if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Example: title "Song" with only album "B" gives "Song (B)"; with album "B" and
                // year "1990" it gives "Song (B, 1990)". With no artist, album or year, nothing is
                // added.
                if (hasArtist || hasAlbum || hasYear) {
                    String additionalInfo = " (";
                    if (hasArtist) {
                        additionalInfo += artist;
                        if (hasAlbum) {
                            additionalInfo += ", " + album;
                        }
                        if (hasYear) {
                            additionalInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        additionalInfo += album;
                        if (hasYear) {
                            additionalInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        additionalInfo += year;
                    }
                    additionalInfo += ")";

                    nowPlayingText += additionalInfo;
                }

                if (item.showsUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }

            } else {
                String uri = item.url;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = item.url;
                } else {
                    nowPlayingText = "";
                }
            }
        } else {
            nowPlayingText = "";
        }

        // An empty text stays empty, so each caller can choose its own fallback.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * The pause button shows only when the caller reports playing and the service plays this list;
     * otherwise the play button shows. Exactly one of the two is visible when both are found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrentPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A color of -1 takes the accent from the toolbar theme's text color; any other value is used
     * directly. The inactive tint is derived from the accent when the theme resolves, and equals
     * the accent otherwise. Play, pause, prev, next, the title and both time texts use the accent,
     * while shuffle and repeat use the tint.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentColor = color;
        }

        tintColor = accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps playlists into it, then scrolls to the
     * saved list index. A pending start is finished here: track 0 plays if the service is stopped,
     * or paused on a different list.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist,
                        R.layout.audio_list_row_audio233280));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                int listIndex = state.getInt(STATE_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (awaitingPlaylistRefresh && (playlist != null) && (audioService != null)) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    playTrackAtIndex(0);
                }

                awaitingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Moves the list cursor, then asks the service to play that index from this list. Nothing is
     * sent unless the adapter has an item at the index and the service is bound. If the connection
     * is gone it binds again; the title view is forgotten so updateSeekBar reloads the title.
     */
    private void playTrackAtIndex(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if ((playItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service holding a different playlist is left alone by the early return. When the
        // service's old list differs from the new one but is the same playlist, the old index is
        // kept if its item is still the service's current item. Otherwise the current item is
        // looked up in the new list, first by item and then by URL. Example: if old index 3 now
        // holds another item and the service's item sits at 5 in the new list, the index becomes
        // 5.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int newIndex = oldPlaylist.getCurrentIndex();
                    if ((newIndex == -1) ||
                            !AudioItem.areSame(oldPlaylist.getItem(newIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, and, when there is a
     * playlist, its state name and current index, committed synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(STATE_PLAYBACK_STATE, playlist.playerState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(loadPlaylistMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Updates both this list and the service's list. The service's copy is reshuffled only when
     * isEqualTo says it differs from this list, so one shared list is not shuffled twice. The mode
     * is stored and the indicator updated even without a playlist.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist sp;
        if (audioService != null) {
            sp = audioService.getPlaylist();
        } else {
            sp = null;
        }

        if (sp != null) {
            sp.shuffleMode = mode;

            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !sp.isEqualTo(playlist))) {
                sp.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences state = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();

            if (editor != null) {
                editor.putString(STATE_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name takes priority, and its default is SEQUENTIAL, so the playlist and service
     * fallbacks are reached only when no preferences object is returned. An unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences state = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (state != null) {
            mode = Playlist.ShuffleMode.valueOf(state.getString(STATE_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * SEQUENTIAL shows the plain icon with the inactive tint; SHUFFLE recolors it with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat change goes to the service directly, not through its playlist, and then to this
     * list, the indicator and the stored preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences state = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString(STATE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences state = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (state != null) {
            mode = Playlist.RepeatMode.valueOf(state.getString(STATE_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. Every mode except OFF takes the accent color; in
     * ALL_TRACKS the second setColorFilter call replaces the one before it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One listener receives both buttons and tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The playlist reaches the manager through its static current playlist, which is set before
     * the service starts so the save finds it.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.garbevik.acdc.Audio233280.PlaylistManager.action.SAVE",
                null, this, Audio233280_PlaylistManager.class);
        saveIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio233280_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with an empty list that has this screen's id and modes, then asks it to
     * expand the track resources and save to PLAYLIST_FILE_NAME. The result comes back through
     * PlaylistManagerReceiver, and the spinner starts immediately.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.garbevik.acdc.Audio233280.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio233280_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = BUNDLED_PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadPlaylistMode();
        builder.repeatMode = loadRepeatMode();
        builder.owner = getClass().getName();
        Audio233280_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio233280_track_files);
        expandIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio233280_track_titles);
        expandIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio233280_track_descriptions);
        expandIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio233280_track_types);
        expandIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        expandIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Asks the manager to read PLAYLIST_FILE_NAME subject to maxAgeMillis; the outcome comes back
     * through PlaylistManagerReceiver.
     */
    private void loadPlaylistFromCache(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.garbevik.acdc.Audio233280.PlaylistManager.action.LOAD",
                null, this, Audio233280_PlaylistManager.class);
        loadIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        loadIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * False for a null URL or for one equal to lastBadHtml. A null lastBadHtml makes any non-null
     * URL count as different.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * With real info, the title gains the stream's song title after a blank line, and the status
     * text lists online state, listeners, peak, maximum and bitrate on separate lines. Example:
     * title "Radio" and song "Tune" give "Radio", an empty line, then "Tune". Artist, album and
     * year are always cleared, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
            String newline = System.getProperty("line.separator");

            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline +
                        trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = new StringBuilder()
                    .append((trackInfo.online != 0) ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch ends. It clears the pending state at once, then on the UI thread
     * replaces the progress dialog with the info dialog, scrolled back to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }
}
