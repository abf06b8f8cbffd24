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
 * The activity is the click listener for each control button wired in onCreate, and it is passed
 * to PlaylistAdapter in setupRecyclerView as both the item-click and the context-menu callback.
 * These three interfaces therefore route all list and button input into this class.
 */
public class Audio233273 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * These ids serve two roles. They are the group ids of context menu items, which
     * onContextItemSelected switches on. The ringtone, notification and alarm values are also the
     * permission request codes given to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult. Changing one of those three values changes both the menu wiring
     * and the permission callback.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD_NO_PLAY = 12;
    private static final int MENU_CANCEL = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the lookup, and
     * DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened from
     * requestWriteSettingsPermission. onActivityResult acts only on this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean initialized = true;
    /**
     * Static, so a single helper is shared by every instance of this activity. Only
     * isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private int toolbarSwatchColor;
    /**
     * Mirror of the text last put in the track title view. It is set through setTrackTitle, saved
     * and restored across recreation, and compared with the no_track string to decide whether
     * Stopped and NOW_PLAYING_TEXT_CHANGED broadcasts blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in audioConnection and set to null only in onDestroy.
     * onServiceDisconnected resets serviceBound but leaves this reference, so code in this class
     * tests audioService for null rather than testing serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Filled only from cacheConnection. Wherever it is null, the context menu handlers send an
     * intent to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop. Its result does nothing beyond triggering an adapter
     * refresh.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * These fields hold the contents of the track info dialog between showTrackInfo, which fills
     * them, and onPrepareDialog, which shows each section only when its text is non-empty.
     * onSaveInstanceState and onCreate carry them across recreation so a showing dialog can be
     * rebuilt. trackInfoItem is the item whose lookup is pending and trackInfoTask is the running
     * lookup; both are cleared when a result is shown or the progress dialog is cancelled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Url compared by hasNewBadHtml. A live item whose url equals this value gets an empty info
     * result instead of a remote lookup. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the playlist manager rather than being built in
     * onCreate. onStop saves the playlist and onRestart reloads it only in that case, and the flag
     * is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or setupRecyclerView call with a bound service starts
     * playback at index 0 and then clears the flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Binding guard. serviceBinding is set when bindService is called, and serviceBound when the
     * connection arrives. onStart binds only when both are false, playTrackAt binds when
     * serviceBound is false, and onStop unbinds when either is true, so a bind still in progress
     * is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu, and only when needRefreshAction keeps
     * the refresh item. showRefreshAction therefore records progressWhenReady when the item is
     * missing, and onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh
     * item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. Its OK button or a cancel clears it. It is saved
     * across recreation, and on restore it makes onCreate load the playlist file with a max age of
     * 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheLoader;
    /**
     * View references are looked up lazily: each setter calls findViewById when its field is null.
     * onStop clears trackTitleView and seekBar so the next use looks them up again. playTrackAt
     * clears trackTitleView so that updateSeekBar reloads the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means "not chosen yet". onCreate replaces it with the app name's resource id.
     */
    int appNameResId = -1;
    /**
     * Action and row of a ringtone, notification or alarm request waiting on a permission; -1 in
     * either field means nothing is pending. Both are set together at the start of each permission
     * path. They are reset together when the user declines or cancels, or after the action has
     * run.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint colors for the controls; applyColorTheme replaces both. selectedColor marks active
     * controls and unselectedColor marks inactive shuffle or repeat indicators.
     */
    private int selectedColor = -536870913;
    private int unselectedColor = -536870913;
    /**
     * Switches for the context menu entries: onCreateContextMenu adds an entry, and
     * onContextItemSelected acts on it, only when its switch is true. shareActionEnabled instead
     * decides whether the share item appears in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility phase of the elapsed-time view during blinking. The blink runnable shows the view
     * when this is true and hides it otherwise, then flips the flag.
     */
    private boolean blinkState = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity, which is the main thread. showTrackInfo and the lookup fallbacks
     * post their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded near the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * On connection this takes the service from the binder, refreshes the seek bar, then
     * reconciles playlists. If the service already holds a non-empty playlist matching this one
     * (isSamePlaylist), the activity adopts the service's object and points the adapter at it, so
     * both share one current index and state. If the service holds none or an empty one, it is
     * given this activity's playlist. If it holds a different non-empty playlist, neither side
     * changes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceReference yields the AudioService,
            // or the cast fails. serviceBound is set right after, which onStop relies on to
            // unbind.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // Paused playback stops the elapsed-time blink that Preparing and Playing broadcasts
            // start.
            if ((audioService.getState() == AudioService.PlaybackState.Paused)
                    && (blinkTimer != null)) {
                blinkTimer.stop();
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // After this swap, the activity, the adapter and the service all use
                            // the same playlist object, so the list shows the service's current
                            // index and states without a second copy to keep in step.
                            playlist = servicePlaylist;
                            // setAutoPlay(false) keeps the service from starting playback on
                            // its own after the swap. Playback starts only through the explicit
                            // play intents in this class.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A refresh that was waiting for the service starts playback from the first
                    // track once the service exists. The flag is cleared so this happens only
                    // once.
                    if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
            }
            // The icons are redrawn from the stored modes, which getShuffleMode and getRepeatMode
            // read from preferences before looking at either playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared here; audioService keeps its last reference until
        // onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * As soon as the cache service connects, it is switched to the cache file named after this
     * activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio233273_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnecting clears the bound flag and cacheLoader; cacheService keeps its
            // reference.
            cacheBound = false;
            cacheLoader = null;
        }

    };

    /**
     * The BlinkController repeats this runnable while blinking. Each run shows the elapsed-time
     * view if blinkState is true and hides it otherwise, then flips the flag, so successive runs
     * alternate between visible and invisible. Nothing happens while the view has not been looked
     * up yet.
     */
    private BlinkController blinkTimer = new BlinkController(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (blinkState) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkState = !blinkState;
                    }
                }
            }
    );

    /**
     * Polls the service once per second while it plays. Each run writes the position to the seek
     * bar and the elapsed-time text, then reposts itself only if isPlaying() is still true. The
     * loop therefore ends on its own when playback pauses or stops, and updateSeekBar starts it
     * again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setCurrentTime(text);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Applies playback service broadcasts to this screen, but only while the service holds this
     * activity's playlist. When the service or the playlist is missing, or the service plays a
     * different list, every broadcast returns at once and leaves this screen's buttons, title and
     * seek bar unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.garbevik.acdc.broadcast.STATE_CHANGED".equals(action)) {

                String stateText = intent.getStringExtra("com.garbevik.acdc.extra.STATE");
                intent.getIntExtra(
                        "com.garbevik.acdc.extra.PLAYER_TYPE",
                        0);
                // The STATE extra must carry the exact name of a PlaybackState constant. valueOf
                // throws for any other string, and also when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {

                    // Preparing: the title is taken from the service at once, the pause button is
                    // shown, blinking starts with the time visible, and the position is reset to
                    // 0:00 until real progress arrives.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped: the seek bar may have been cleared in onStop, so it is looked up
                    // again before being reset. The title is blanked unless it is null or shows
                    // the no_track text. For example, a title of "Listening to Song" becomes
                    // empty, while the no_track text stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing: updateSeekBar reloads the duration and position and starts the
                    // one-second updater. Then the pause button is shown and blinking starts.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: the play button returns and blinking stops. The seek bar keeps its
                    // last position.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so each row's play state follows the
                // service. recyclerView is already set by onCreate, because setHasFixedSize is
                // called on it there.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra is applied directly as seek bar progress, whose max is
                // the service duration. It defaults to 0 when missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.garbevik.acdc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTime(text);
                }

            } else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track string. A non-empty text is replaced
                // by an empty one when the service is already stopped and the current title is
                // neither null nor the no_track text, which keeps the title cleared after a stop.
                String text = intent.getStringExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.garbevik.acdc.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing

            } else if ("com.garbevik.acdc.broadcast.ERROR".equals(action)) {
                // A playback error replaces the title with the service's message. A missing
                // message leaves the title unchanged.
                String text = intent.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // nothing
        }

    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions. Neither branch changes
     * any state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.garbevik.acdc.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    /**
     * Applies playlist manager results. Loading and expansion both end here: the new playlist is
     * read from the manager's static current playlist, given the stored shuffle and repeat modes,
     * and handed to the service and the adapter. The refresh progress is hidden after an expansion
     * or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.garbevik.acdc.Audio233273.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Evaluated before the playlist field is replaced, because it compares the
                // service's playlist with the previous one. It is true when the service has no
                // playlist or holds one matching what this activity showed so far.
                boolean forceServicePlaylist =
                        ((audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(playlist)));

                // The modes come from preferences, so whatever modes the loaded playlist carried
                // are overridden by the user's last choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result means the manager has no current playlist, and nothing here
                // changes.
                Playlist savedPlaylist = Audio233273_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track index and player state into the new
                    // playlist before it becomes the adapter's data, so the list starts at the
                    // track the service is on.
                    syncServicePlaylist(playlist);
                    setupRecyclerView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist, now with the current modes and index, is written back
                    // through the manager.
                    savePlaylist();
                    // Hands the new playlist to the service even when syncServicePlaylist returned
                    // early, provided the service had no playlist or held the previous one.
                    if (forceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The seek bar is refreshed against the new playlist, because
                    // isPlaylistPlaying now compares with it.
                    updateSeekBar();

                    if ((audioService != null)
                            && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }

            } else if ("com.garbevik.acdc.Audio233273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // When the manager reports that nothing was loaded, the playlist is expanded from
                // the resource arrays instead.
                expandPlaylist();

            } else if ("com.garbevik.acdc.Audio233273.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as for a loaded playlist, except that nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // progress is hidden afterwards even when no playlist came back.
                boolean forceServicePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio233273_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupRecyclerView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (forceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.garbevik.acdc.Audio233273.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing

            } else if ("com.garbevik.acdc.Audio233273.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING has an
                // effect: it ends the refresh progress that expandPlaylist started.
                String text = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS");
                if (text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(text);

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

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * what the audio service is playing. CacheSyncTask declares no constructor, so its activity
     * field must be assigned before execute, because doInBackground reads the activity's playlist,
     * cacheService and audioService through it. It returns whether any record changed, and
     * onPostExecute then redraws the list once.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio233273 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            // Set by any record change. It stays false when the playlist or the cache service is
            // missing.
            boolean changed = false;

            if ((activity.playlist != null)
                    && (activity.cacheService != null)) {

                // When caching is disabled, isDownloading is false, so every record marked
                // downloaded fails the file check below and is reset to not downloaded.
                boolean isDownloading = CacheSettings.isCacheEnabled();
                boolean isAutoDownloading = CacheSettings.isAutoDownloadEnabled();
                String uri;
                boolean isCurrent;
                CacheItem cacheItem;
                CacheItem.CacheState state;

                if (activity.audioService != null) {

                    // forService is true only when this list is the one the service plays;
                    // serviceItem is then the service's current item. Otherwise serviceItem is
                    // AudioItem.empty(), and the current-item branch below is skipped anyway
                    // because forService is false.
                    boolean forService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = forService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // Cancellation is checked before each item, so cancel(true) from onStop ends
                    // the pass between items.
                    for (int n = 0; (n < itemCount) && !isCancelled(); n++) {
                        AudioItem playlistItem = activity.playlist.getItem(n);
                        if (playlistItem != null) {
                            uri = playlistItem.url;
                            isCurrent = playlistItem.isSameAs(serviceItem);
                            if (activity.cacheService.contains(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                // A record that claims a download is kept only when caching is on,
                                // the uri is non-empty and the file at the cache path exists.
                                // Otherwise the record is reset and counted as a change.
                                if (cacheItem.downloaded) {
                                    boolean hasFile = (isDownloading
                                            && (activity.cacheService != null)
                                            && (uri != null)
                                            && (uri.length() > 0)
                                            && (new File(activity.cacheService.getFilePath(uri)).exists()));
                                    if (!hasFile) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                state = cacheItem.state;
                                // With auto-download on, queued items start downloading now,
                                // except items that are not cacheable and live streams, which this
                                // class never passes to download.
                                if (isAutoDownloading
                                        && (state == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.download(playlistItem.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) {
                                    // An item still marked PLAYING or STREAMING that the service
                                    // is not playing right now is reset to STOPPED. Example: row 3
                                    // is still marked PLAYING while the service plays row 5;
                                    // isCurrent is false for row 3, so wasActive is true and row 3
                                    // becomes STOPPED.
                                    boolean wasActive = (!forService || !isCurrent);
                                    if (wasActive) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, or PAUSED while paused. When the service
                            // is stopped, the record is left as it was. These writes happen on
                            // every pass while the service plays or is paused, so changed ends
                            // true and the list is redrawn each time.
                            if (forService && isCurrent) {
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

                    // Without an audio service, only the file check runs; play states and
                    // auto-downloads are left alone.
                    int itemCount = activity.playlist.size();

                    for (int n = 0; (n < itemCount && !isCancelled()); n++) {
                        AudioItem playlistItem = activity.playlist.getItem(n);
                        if (playlistItem != null) {
                            uri = playlistItem.url;
                            if (activity.cacheService.contains(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean hasFile = isDownloading
                                            && (activity.cacheService != null)
                                            && (uri != null)
                                            && (uri.length() > 0)
                                            && (new File(activity.cacheService.getFilePath(uri)).exists());
                                    if (!hasFile) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }

            }
            // The raw AsyncTask type passes results as Object, so the flag is boxed here and cast
            // back in onPostExecute.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread after the pass. A cancelled or unchanged pass leaves the list
         * untouched.
         */
        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Builds the share text for an item. Example: title "Song", artist "Band", year "1990" gives
     * "Song (Band, 1990)". Title only gives "Song". With showsUrl() true, " " plus the URI is
     * appended. With no title, the URI alone (or "") is used. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {

        String text = "";
        if (item != null) {

            text = item.title;
            if ((text != null) && (text.length() > 0)) {

                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;
                boolean hasArtist = (artistText != null) && (artistText.length() > 0);
                boolean hasAlbum = (albumText != null) && (albumText.length() > 0);
                boolean hasYear = (yearText != null) && (yearText.length() > 0);

                // The parenthetical parts come in the order artist, album, year, joined by ", ",
                // and empty parts are skipped. Album "LP" and year "1990" with no artist give
                // "Song (LP, 1990)"; with no parts at all, "Song" gets no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artistText;

                        if (hasAlbum) {
                            text = text + ", " + albumText;
                        }
                        if (hasYear) {
                            text = text + ", " + yearText;
                        }
                    } else if (hasAlbum) {
                        text = text + albumText;

                        if (hasYear) {
                            text = text + ", " + yearText;
                        }
                    } else if (hasYear) {
                        text = text + yearText;

                    }
                    text = text + ")";
                }

                // The url is added here only to titled items. Untitled items go to the branch
                // below and show the url whether or not showsUrl() is true.
                if (item.showsUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }

            } else {
                String uri = item.url;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        }

        // An empty result is returned as is, so callers can detect it and substitute their own
        // text; both share handlers use the app label in that case.
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }

        return text;
    }

    /**
     * Stores the action and the row first, because the dialog and the system permission callback
     * come back later without them. When storage permission is already granted, the sound is set
     * at once and the pending values are cleared. Otherwise, either a rationale dialog asks before
     * requesting, or the request is made directly. The menu constant is the request code, so
     * onRequestPermissionsResult can tell the sound types apart.
     */
    private void setSoundWithPermission(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // One listener serves both dialog buttons. OK requests the permission with the
                // stored code; any other button drops the pending action.
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio233273.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(
                        this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {

            // Only the three sound constants map to a RingtoneManager type. Any other code does
            // nothing, and the pending values are cleared either way.
            switch (requestCode) {

                case MENU_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_NOTIFICATION_SOUND:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_ALARM_SOUND:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load this activity's saved playlist json, passing how old the
     * file may be in milliseconds. onRestart passes 86400000, which is one day. onCreate passes
     * one day, or 0 when it restores a showing track info dialog or a pending lookup. The LOADED
     * and NOT_LOADED broadcasts from the manager are handled in PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds) {

        Intent intent = new Intent(
                "com.garbevik.acdc.Audio233273.PlaylistManager.action.LOAD",
                null, this, Audio233273_PlaylistManager.class);

        intent.putExtra(
                "com.garbevik.acdc.PlaylistManager.extra.FILENAME",
                "Audio233273_playlist.json");

        intent.putExtra(
                "com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Fills the track info fields from a fetched TrackInfo2 and opens the info dialog. The task and
     * pending item are cleared first, so a finished lookup is not treated as still running.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 track) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {

            final AudioItem finalItem = item;
            final TrackInfo2 finalTrack = track;

            // The dialog work is posted to the handler, so it runs on the main thread whichever
            // thread delivers the lookup result.
            handler.post(
                    new Runnable() {

                        @Override
                        public final void run() {

                            // The progress dialog is removed rather than dismissed, so
                            // onCreateDialog builds a fresh one for the next lookup.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // TrackInfo2.empty() is compared by reference. Only a real result
                            // produces the server title and listener lines.
                            if ((finalTrack != null) && (finalTrack != TrackInfo2.empty())) {

                                String separator = System.getProperty("line.separator");
                                // A non-empty song title from the server goes under the item title
                                // after one blank line. For example, item "Station" with song
                                // "Tune" gives "Station", an empty line, then "Tune".
                                if (finalTrack.getSongTitle().length() > 0) {
                                    trackInfoTitle = (finalItem.title
                                            + separator
                                            + separator
                                            + finalTrack.getSongTitle());

                                } else {
                                    trackInfoTitle = finalItem.title;
                                }
                                // Server status block, one entry per line: online or offline,
                                // current and unique listeners, peak listeners, maximum listeners,
                                // and bitrate. It fills the dialog's server section.
                                trackInfoShoutcast = (
                                        (finalTrack.online != 0
                                                ? getString(R.string.metadata_status_online)
                                                : getString(R.string.metadata_status_offline))
                                                + separator
                                                + getString(
                                                R.string.metadata_current_listeners,
                                                finalTrack.currentListeners,
                                                finalTrack.uniqueListeners)
                                                + separator
                                                + getString(
                                                R.string.metadata_peak_listeners,
                                                finalTrack.peakListeners)
                                                + separator
                                                + getString(
                                                R.string.metadata_max_listeners,
                                                finalTrack.maxListeners)
                                                + separator
                                                + getString(
                                                R.string.metadata_bitrate,
                                                finalTrack.bitrate));

                            } else {
                                trackInfoTitle = finalItem.title;
                                trackInfoShoutcast = "";
                            }

                            // Artist, album and year are blanked for every result shown through
                            // here, so onPrepareDialog hides those three sections.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";

                            trackInfoDescription = finalItem.description;
                            // The description starts scrolled to the top. onPrepareDialog applies
                            // this value after the layout pass.
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            hasNewBadHtml(finalItem.url);

                        }

                    });
        }
    }

    /**
     * SHUFFLE recolors the current drawable with selectedColor. SEQUENTIAL and any other value
     * reset the drawable to the shuffle icon and use unselectedColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the activity's playlist first, shuffling it when shuffle is turned on, then the
     * service's playlist if the service has one. It then stores the mode under PLAYLIST_MODE and
     * shows the toast when one is given. getShuffleMode reads preferences first, so this stored
     * value, not either playlist, decides the mode later.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist =
                (audioService != null)
                        ? audioService.getPlaylist()
                        : null;

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both playlists are one object, it was shuffled just above, so the service
                // copy is not shuffled a second time.
                if ((playlist == null) || !servicePlaylist.isEqualTo(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs =
                this.getSharedPreferences("com.garbevik.acdc.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon tinted with unselectedColor. ONE_TRACK
     * switches to the repeat-one icon and ALL_TRACKS keeps the plain icon, both tinted with
     * selectedColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode, while the local playlist field is set
     * directly. The mode is then stored under REPEAT_MODE, which getRepeatMode reads before
     * anything else.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs =
                this.getSharedPreferences("com.garbevik.acdc.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons go to the same click listener, which tells them apart by its which argument. A
     * cancel, such as a back press, goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String text,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The pause button appears only when isPlaying is true and the service holds this playlist;
     * otherwise the play button does. For example, while the service plays another activity's
     * playlist, this screen keeps showing play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean active = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A row tap starts that track. Negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            String eventName = getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml, and false for null. onPrepareDialog
     * uses it to decide whether a live stream gets a remote lookup.
     */
    private boolean hasNewBadHtml(String html) {

        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Used when canWriteSettings is false. The action and row are stored, the user is asked, and
     * OK opens the system write-settings screen for this package. onActivityResult then checks
     * again and resumes the stored action through setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garbevik.acdc"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * One Toast is created lazily and reused, so each message replaces the text of the previous
     * one. Null or empty messages show nothing.
     */
    private void showToast(String value) {

        if ((value != null)
                && (value.length() > 0)) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(value);
                toast.show();
            }
        }
    }

    /**
     * Routes control taps by view id. Play hands this playlist to the service and starts it at the
     * playlist's current index. Prev and next go to the service only when it holds this playlist;
     * otherwise they only move the local index. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {

                    // The service is given this playlist before the play intent, which switches it
                    // to this list even if it held another.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    // Playback starts where the playlist's index points, so a row reached with
                    // prev or next while this list was not playing is the one played. The index is
                    // 0 when there is no playlist.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                // When the service plays another list, prev and next only move this list's current
                // index and redraw it, without starting playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * A color of -1 means the toolbar theme's text color is used; any other value is used as
     * given. The inactive color is derived from it through getInactiveColor when a toolbar theme
     * exists, and otherwise equals the active color. Main controls and texts get the active tint
     * and the shuffle and repeat indicators the inactive one, which updateShuffleIcon and
     * updateRepeatIcon later replace according to the mode.
     */
    private void applyColorTheme(int color) {

        if (color == -1) {
            int toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                selectedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarId));
            }
        } else {
            selectedColor = color;
        }
        unselectedColor = selectedColor;
        int toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarId != 0) {
            unselectedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarId), selectedColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(selectedColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(selectedColor);
        }
        ImageView previousIcon = (ImageView)findViewById(R.id.prev);
        if (previousIcon != null) {
            previousIcon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(selectedColor);
        }
    }

    /**
     * Preferences decide first, defaulting to SEQUENTIAL, so while preferences are available the
     * playlist and service values below are not consulted. valueOf throws if the stored string is
     * not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs =
                this.getSharedPreferences("com.garbevik.acdc.AudioActivity", 0);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns "audio_event" on every call.
     */
    private static String getEventName() {

        String name = "Audio".toLowerCase();
        return name + "_event";
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the row is valid, the item
     * is not a live stream, and, for ringtones, the device has a phone radio. The first failed
     * check shows its own toast. When all pass, SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int trackIndex, int soundType) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(soundType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();

                    } else if (!isCellularAvailable()
                            && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {

            String typeName = getSoundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the first fully visible row as listIndex in this activity's preferences, or 0 when no
     * row is fully visible. When a playlist exists, the player state and current index are stored
     * with it. setupRecyclerView scrolls back to listIndex. Nothing is saved before the layout
     * manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTotalTime(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist's index first, then plays only if the adapter returns an item for that
     * row, so an index without an item changes the selection but starts nothing. The service is
     * given this playlist, and the play intent carries TRACK_INDEX. When the service is not yet
     * bound, the same intent is used to bind, and the connection callback sets up the seek bar;
     * otherwise updateSeekBar does it at once.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());

                intent.putExtra(
                        "com.garbevik.acdc.extra.TRACK_INDEX",
                        index);

                startService(intent);
                // Clearing the cached title view makes updateSeekBar reload the title from the
                // service's now-playing text.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {

        String name = "";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Also records the text in statusText, which is saved across recreation and consulted by the
     * Stopped and now-playing broadcasts.
     */
    private void setTrackTitle(String value) {

        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Each entry uses the action constant as its group id and the row position as its item id,
     * which onContextItemSelected reads back. Rows without an item still get the sound and share
     * entries but no track info entry. The ringtone entry also requires a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled
                    && isCellularAvailable()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Registers, as the manager's current playlist, a playlist built with this activity's id and
     * stored modes and no addTracks call. It then asks the manager to fill that playlist from the
     * four track arrays and save it to the json file. The refresh progress shown here ends with
     * the EXPANDED broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.garbevik.acdc.Audio233273.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio233273_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio233273/playlist_715705_547916_233273";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Playlist savedPlaylist = builder.build();
        Audio233273_PlaylistManager.setCurrentPlaylist(savedPlaylist);

        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio233273_track_files);

        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio233273_track_titles);

        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio233273_track_descriptions);

        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio233273_track_types);

        intent.putExtra(
                "com.garbevik.acdc.PlaylistManager.extra.FILENAME",
                "Audio233273_playlist.json");

        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created once; later calls only give it the new playlist, so its callbacks
     * stay wired to this activity. The saved listIndex is applied on each call. A pending refresh
     * plays track 0 when the service is stopped, or paused on another list; a service paused on
     * this same list is left alone. The flag stays pending until the service is bound.
     */
    private void setupRecyclerView() {

        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio233273);
                recyclerView.setAdapter(adapter);

            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && (playlist != null)) {
                if (audioService != null) {
                    boolean matchingService = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !matchingService)) {
                        playTrackAt(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * Same rule as getShuffleMode: the stored REPEAT_MODE, defaulting to OFF, decides whenever
     * preferences are available, and valueOf throws on an unknown name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs =
                this.getSharedPreferences("com.garbevik.acdc.AudioActivity", 0);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The playlist to save is passed through the manager's static setCurrentPlaylist, not through
     * the intent, and is set before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.garbevik.acdc.Audio233273.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio233273_PlaylistManager.class);
        intent.putExtra(
                "com.garbevik.acdc.PlaylistManager.extra.FILENAME",
                "Audio233273_playlist.json");
        Audio233273_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track over to the new playlist and hands that playlist to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When isEqualTo finds that the service
        // holds the activity's current playlist, the index search is skipped, and only the player
        // state is copied before the handover.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service that holds an unrelated playlist is left alone, and the new
                    // playlist is not handed to it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only when it still points at the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first as an item and then by url. Example: the service is at index 4, but
                    // its current item sits at position 2 of the new list, which gives index 2. No
                    // match gives -1, which leaves the new playlist's index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so its rows reflect what
                // the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            // This is reached whenever the service is bound and the new playlist is non-null,
            // unless the early return above was taken. Resetting startPosition to 0 goes with every
            // setPlaylist call in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True when the service holds a playlist matching this one, not only while audio plays; a
     * paused or stopped service also counts.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Before API 23 (M), writing settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(Audio233273.this)
                : true;
    }

    /**
     * A missing telephony service counts as available. Only a device reporting PHONE_TYPE_NONE,
     * such as a tablet without a phone radio, returns false, which hides the ringtone entry and
     * refuses ringtone requests.
     */
    private boolean isCellularAvailable() {
        TelephonyManager telManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null)
                || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Until onCreateOptionsMenu has created refreshMenuItem, the request is kept in
     * progressWhenReady and replayed there.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a later menu creation does not show progress that has
     * already ended.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call. The bar is enabled only while the service holds
     * this playlist. In that case the max becomes the service duration, the position and total
     * time are shown, the one-second updater starts if the service is playing, and a listener is
     * installed that seeks only on user changes and only while the service still holds this
     * playlist. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null)
                    && isPlaylistPlaying()) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched from the service only when the title view is not
                    // cached, which is the case after playTrackAt or onStop has cleared it.
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setCurrentTime(text);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String text = TimeFormatter.format(duration);
                        setTotalTime(text);
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(
                                    SeekBar bar,
                                    int position,
                                    boolean fromUser) {
                                if ((fromUser)
                                        && (audioService != null)) {
                                    if (isPlaylistPlaying()) {
                                        audioService.seekTo(position);
                                    }
                                    String text = TimeFormatter.format(position);
                                    setCurrentTime(text);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar bar) {}

                            @Override
                            public void onStopTrackingTouch(SeekBar bar) {}
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Share builds its text from the service's track when there is one: listening_to around the
     * now-playing text, unless that is the no_track string, followed by the url when showsUrl is
     * true. Otherwise it uses the local current item through formatNowPlaying, and an empty result
     * falls back to the app label. The shuffle items, and the repeat items when there is no
     * playlist, return false so the superclass also handles them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemID = item.getItemId();

        if (itemID == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (itemID == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            String eventName = getEventName();
            getActivityTitleForAnalytics();

        } else if (itemID == R.id.share) {
            String message = "";

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0)
                        && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.showsUrl()) {
                    if (message.length() > 0) message = message + " ";
                    message = message + currentItem.url;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                message = formatNowPlaying(playlist.getCurrentItem());
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId));
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(share);

        } else if (itemID == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;

        } else if (itemID == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;

        } else if (itemID == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }

        } else if (itemID == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }

        } else if (itemID == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }

        } else if (itemID == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        } else {
            handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The group id selects the action and the item id carries the row, as set in
     * onCreateContextMenu. Sound actions go through the write-settings check first and then the
     * storage permission. Track info stores the item and opens the progress dialog, whose
     * preparation starts the lookup. Download and delete call the cache service directly when it
     * is bound, and otherwise send it an intent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        int menuGroup = item.getGroupId();

        // The item id is the row position set in onCreateContextMenu. -1 means no row, and the
        // item goes to the superclass.
        if (position != -1) {
            switch (menuGroup) {

                case MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_RINGTONE, position);

                        } else {
                            requestWriteSettingsPermission(MENU_RINGTONE, position);
                        }
                    }
                    break;

                case MENU_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_NOTIFICATION_SOUND, position);

                        } else {
                            requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case MENU_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MENU_ALARM_SOUND, position);

                        } else {
                            requestWriteSettingsPermission(MENU_ALARM_SOUND, position);
                        }
                    }
                    break;

                case MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        String message;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                message = formatNowPlaying(trackItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Only trackInfoItem is set here. onPrepareDialog for the progress dialog reads it
                // and starts the matching lookup task.
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            boolean remoteItem = trackItem.type.isLiveStream();
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // A download starts only for cacheable items that are not live streams. The bound
                // call and the fallback intent both carry the row's url; the intent sets AUTOPLAY
                // to true.
                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if ((trackItem != null) && trackItem.isCacheable()) {
                            if (!trackItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(
                                            trackItem.url, false, true);

                                } else {
                                    Intent intent = new Intent(
                                            "com.garbevik.acdc.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.garbevik.acdc.extra.FROM_URI", trackItem.url);
                                    intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                String eventName = getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                // Same as the download entry, except that the bound call passes false as its last
                // argument and the fallback intent sets AUTOPLAY to false.
                case MENU_DOWNLOAD_NO_PLAY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if ((trackItem != null) && trackItem.isCacheable()) {
                            if (!trackItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(
                                            trackItem.url, false, false);

                                } else {
                                    Intent intent = new Intent(
                                            "com.garbevik.acdc.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.garbevik.acdc.extra.FROM_URI",
                                            trackItem.url);
                                    intent.putExtra(
                                            "com.garbevik.acdc.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case MENU_CANCEL:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.url);
                        }
                    }
                    break;

                case MENU_PLAY: {
                    playTrackAt(position);
                    String eventName = getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case MENU_RESUME: {
                    playTrackAt(position);
                    String eventName = getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the row is the service's current track in this
                // playlist; other rows are ignored.
                case MENU_PAUSE:
                    if ((audioService != null)
                            && (playlist != null)) {

                        boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position));
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENU_STOP:
                    if ((audioService != null)
                            && (playlist != null)) {

                        boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position));
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the current row, the service rewinds to 0 and the cached progress is reset
                // when the cache service is bound. Any other row only has its cached progress
                // reset, and only when the cache service is bound. The list is redrawn when either
                // happened.
                case MENU_RESTART:
                    if ((audioService != null)
                            && (playlist != null)) {

                        boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position));
                        boolean needRefresh = false;
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(position), 0);
                            }
                            needRefresh = true;

                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(position), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file for the row's url. Playback and playlist state are not
                // changed here.
                case MENU_DELETE:
                    if (playlist != null) {
                        AudioItem maybeItem = playlist.getItem(position);
                        if (maybeItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(maybeItem.url);

                            } else {
                                Intent intent = new Intent(
                                        "com.garbevik.acdc.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.garbevik.acdc.extra.FROM_URI",
                                        maybeItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }

        return handled || super.onContextItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Back from the write-settings screen, the pending action resumes if the permission is now
     * granted and both pending values are set. If the permission is still missing, the pending
     * values are cleared. The superclass sees the result in every case.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1)
                        && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll row, player state and current index are stored each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's stored status. An expanded playlist is expanded again from the resources, and a
     * saved one is reloaded from file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio233273_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * The info dialog's view is inflated here and kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; closing the dialog by OK or by cancel clears showingTrackInfo.
     * Cancelling the progress dialog cancels a running lookup and forgets its item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public final void onClick(DialogInterface dialog, int id) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {

                                            @Override
                                            public final void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills the info dialog from the stored fields each time it is shown. The title falls back to
     * track_has_no_title. For each other section, the heading, line and text are shown only when
     * its text is non-empty, and all three are set to GONE otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {

                    TextView titleView =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if ((trackInfoTitle != null)
                                && (trackInfoTitle.length() > 0)) {

                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(
                                    getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView =
                            trackInfoView.findViewById(
                                    R.id.artist_heading);
                    View artistLineView =
                            trackInfoView.findViewById(
                                    R.id.artist_line);
                    TextView artistTextView =
                            (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView =
                            (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView =
                            (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView =
                            trackInfoView.findViewById(
                                    R.id.shoutcast_heading);
                    View shoutcastLineView =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null)
                            && (trackInfoShoutcast.length() > 0)) {

                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView =
                            trackInfoView.findViewById(
                                    R.id.description_heading);
                    View descriptionLineView =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)
                            && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }

                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO)  {

            // Preparing the progress dialog is what starts the lookup for the pending item. With
            // no pending item, ShowUnableToGetInfoTask is posted instead.
            AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream gets a remote lookup unless its url equals lastBadHtml. In that
                // case the dialog opens at once with an empty result, showing only the item's
                // title and description.
                boolean isLive = item.type.isLiveStream();
                if (isLive) {
                    boolean needNew =
                            hasNewBadHtml(item.url);
                    if (needNew) {
                        trackInfoItem = item;
                        ShowTrackInfoListener callback = new ShowTrackInfoListener(this, item);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }

                } else {
                    trackInfoItem = item;
                    TrackCallback callback = new TrackInfoLoadedCallback(this, item);
                    // Assets are opened through the asset manager, with the playlist folder
                    // prefixed when it is set: folder "audio" and url "a.mp3" open "audio/a.mp3".
                    // If opening fails, the lookup is dropped and TrackInfoFallbackTask is posted
                    // instead.
                    boolean isAsset = item.isAsset();
                    if (isAsset) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.url;
                            if ((playlist != null) && (playlist.folder != null)
                                    && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                        new TrackInfoFallbackTask(this, item));
                            }
                        }

                    } else {
                        // Other non-live items are looked up from their url by LocalTrackInfoTask.
                        LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // Without a pending item, ShowUnableToGetInfoTask is posted to the handler.
                if (handler != null) {
                    handler.post(new ShowUnableToGetInfoTask(this));
                }
            }
        }
    }

    /**
     * Saves the pending lookup item, so onCreate can tell that a lookup was under way. The dialog
     * fields are saved as well, so a showing info dialog can be rebuilt. The scroll position is
     * read only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service with a START intent and BIND_AUTO_CREATE, unless a binding exists
     * or is already under way. Each of the three receivers is then registered if it is not
     * already, and the seek bar is refreshed. onStop undoes the binding and the registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.garbevik.acdc.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.garbevik.acdc.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.garbevik.acdc.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.garbevik.acdc.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.garbevik.acdc.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.garbevik.acdc.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.garbevik.acdc.Audio233273.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.garbevik.acdc.Audio233273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.garbevik.acdc.Audio233273.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.garbevik.acdc.Audio233273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.garbevik.acdc.Audio233273.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * An expandable playlist is saved unless the manager is still loading or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio233273_PlaylistManager.isLoadingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling the cache pass ends it between items, and onPostExecute then skips the
        // redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A completed or still pending binding is unbound. The cached view references are dropped
        // too, so they are looked up again on the next start.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the music controls into their stub, wires the buttons and the list, and restores
     * the saved dialog and title state. Then it obtains the playlist. If the manager is idle, an
     * expandable playlist is loaded from file and any other playlist is built from the four
     * arrays. If the manager is busy, only the expandable flags are set, and its broadcast
     * delivers the playlist. Finally, volume keys are tied to the music stream, the ad is loaded,
     * the rotation is recorded and colors are applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233273_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root declares instead of assigning a
            // new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ColorUtils.getAppNameResId(this);
        }
        boolean siSaved = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item shows that a lookup was under way when the previous instance
            // saved its state.
            siSaved = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // Unless the manager is already loading or expanding, expandable playlists are loaded
        // asynchronously through it and non-expandable ones are built directly from resources.
        // While it is busy, its broadcast brings the playlist and nothing is loaded here.
        if (!Audio233273_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio233273_track_types,
                            R.array.Audio233273_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is used when a track info dialog or a lookup is being restored,
                // and 86400000 ms, one day, otherwise.
                long maxAge = (showingTrackInfo || siSaved)
                        ? 0L
                        : 86400000L;
                loadPlaylistFile(maxAge);

            } else {
                // non-expandable playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio233273/playlist_715705_547916_233273";
                builder = builder.addTracks(
                        this,
                        R.array.Audio233273_track_files,
                        R.array.Audio233273_track_titles,
                        R.array.Audio233273_track_descriptions,
                        R.array.Audio233273_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.owner = getClass().getName();
                playlist = builder.build();
                setupRecyclerView();
            }

        } else {

            // On a fresh start while the manager is busy, the expandable flags are worked out here
            // because there is no saved state to supply them. A restored instance keeps its saved
            // flags.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(
                    this,
                    R.array.Audio233273_track_types,
                    R.array.Audio233273_track_files);
                playlistExpandable = needRefreshAction;
            }
            // An expansion that is already running keeps its refresh progress visible.
            if (Audio233273_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyColorTheme(-1);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged. The text color, -1 included,
     * goes to applyColorTheme, which treats -1 as the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233273_activity_title);
    }

    /**
     * Before the menu shows, checks the submenu items that match the stored shuffle and repeat
     * modes. An unknown repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;
        int id;
        MenuItem menuItem;
        SubMenu submenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * The share item is pinned as an action with its icon when enabled, and removed otherwise. The
     * refresh item is kept only when needRefreshAction is set, and a progress request made before
     * the menu existed is replayed now. When the item is removed, refreshMenuItem is cleared, so
     * later show and hide calls only touch the deferred flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Result of the storage permission request for a sound action. On grant, the stored row is
     * used with the type matching the request code; a denial or an empty result does nothing. The
     * pending values are cleared in every case, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case MENU_RINGTONE:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_NOTIFICATION_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_ALARM_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

}
