/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView and hands the playlist to a
 * bound AudioService, which it then drives with play, pause, stop, next and previous intents. The
 * screen mirrors the service's STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR
 * broadcasts in the seek bar, time labels, play and pause buttons and track title. onStart binds
 * the service and registers three receivers, and onStop unbinds and unregisters them, so
 * receiver-driven updates arrive only between those two calls. Loading and expanding the playlist
 * are sent as requests to Audio233286_PlaylistManager, whose results come back as broadcasts; the
 * playlist itself passes through the manager's static current-playlist slot. Shuffle and repeat
 * modes are kept in shared preferences and copied into the playlist, the service and the
 * indicators, while a per-row context menu covers sound settings behind permission prompts,
 * sharing, caching and a track-info dialog filled by background tasks.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons, and the playlist adapter's
 * item-click and context-menu listener, so all three kinds of input reach the same playlist and
 * service fields.
 */
public class Audio233286 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by all instances. isParentReachable is the only method that reads it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private static boolean sFirstLaunch = true;

    /**
     * -1 until onCreate resolves the app name's resource id.
     */
    int appNameResId = -1;
    
    /**
     * Swatch colour from onToolbarSwatchReady, used as the background of the music-controls bar.
     */
    private int toolbarColor;
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and row index of the sound-setting flow
     * now in progress. The result callbacks read these to finish the job after the permission
     * dialogs return. -1 means nothing is pending, and the cancel paths and result handlers reset
     * both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * When true, the next point where both the playlist and the service are available starts track
     * 0. onCreate clears it, and onServiceConnected and refreshTrackList clear it after acting on
     * it.
     */
    private boolean refreshPending;
    /**
     * Records a refresh-animation request made before the options menu existed.
     * onCreateOptionsMenu replays it, and it is kept across recreation through the saved-instance
     * bundle.
     */
    private boolean startProgressPending;
    /**
     * Result of Playlist.isExpandable over this screen's resource arrays. It selects the
     * load-or-expand path over the direct build in onCreate, and controls whether onStop and
     * onRestart touch the saved playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. When false, that item is removed and
     * refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    private PlayerType audioStreamType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle, even if no title view existed yet. It is saved across
     * recreation and compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * Null until the menu is built, and also when the refresh item is removed. Both
     * refresh-animation methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created on first use by showToast and then reused, so repeated mode changes update a single
     * Toast object instead of creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Starting tints only. applyColorTheme overwrites both colours in onCreate and again whenever
     * the toolbar swatch arrives.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * This screen's playlist. onServiceConnected may swap it for the service's own instance when
     * isSamePlaylist matches, after which the activity and the service share one object, with the
     * same current index and modes.
     */
    private Playlist playlist;

    /**
     * Set up in onCreate. Several handlers call trackList.getAdapter() without a null check, so
     * they depend on onCreate having run first.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    /**
     * Feature switches for the context menu and the share action. Each switch is checked both when
     * a menu item is added and again when that item is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Read by the blink runnable and flipped on each tick, so the elapsed-time label alternates
     * between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Cached views looked up lazily by the setter methods. onStop and playTrackAt null titleView
     * so that the next lookup happens again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Only one of these two is visible at a time. updatePlayPauseButtons picks which one.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private boolean retainingConfig;

    /**
     * Set only from the binder in onServiceConnected, and cleared in onDestroy. Almost every
     * control path checks it for null first.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives. onStart therefore does
     * not bind twice, and onStop still unbinds when the connection never completed.
     */
    private boolean bindRequested = false;
    /**
     * Filled only through cacheServiceConnection. Most cache actions in the context menu fall back
     * to starting AudioCacheService with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSession cacheState;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask metadataTask;

    /**
     * Looked up again from the layout on each updateSeekBar call and nulled in onStop.
     * progressUpdater stops reposting once it finds the field null.
     */
    private SeekBar seekBar;

    /**
     * Text shown in track-info dialog 2, with its scroll offset. onSaveInstanceState stores these
     * and onCreate restores them, so the dialog reopens with the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched. When it is non-null at recreation, onCreate
     * treats the track-info flow as still running, and onPrepareDialog(3) starts a fetch for it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running track-info task. It is cancelled on destroy and on progress-dialog cancel, and
     * cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask pendingTask;
    volatile String lastTrackInfoHtml;
    /**
     * True while dialog 2 is meant to be on screen. The dialog's OK and cancel handlers clear it,
     * and onSaveInstanceState uses it to decide whether to store the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2) and filled in onPrepareDialog(2). It stays null until dialog 2
     * has been created once.
     */
    private View trackInfoView;
    
    // Toggles the elapsed-time label on and off while playback is paused
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The label's visibility is set to the current flag before the flip, so visible ticks
            // and invisible ticks alternate. Nothing happens while the label has not been looked
            // up yet.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Turns AudioService broadcasts into changes to the seek bar, time labels, buttons and title.
     * Each action is handled independently, and one intent takes one branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is ignored while the service holds a playlist other than this
            // screen's, so position ticks and errors from other playback do not move this seek bar
            // or title.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.garbevik.acdc.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.garbevik.acdc.extra.STATE");
                intent.getIntExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
                
                // valueOf throws IllegalArgumentException when the extra is not a PlaybackState
                // constant name, and NullPointerException when the extra is missing.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                
                switch (newState) {

                    // Preparing shows the pause button, stops the blinking and resets progress to
                    // 0:00 ahead of the new track, and shows the service's now-playing text if the
                    // service is bound.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // The title is blanked on stop unless it is currently showing the no_track
                    // text, so a "no track" message stays visible after stopping.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateSeekBar re-reads the duration and position and restarts the
                    // once-a-second progressUpdater while the service reports playing.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                        
                    // Pausing shows the play button and starts the blinking of the elapsed-time
                    // label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                
                // Every STATE_CHANGED redraws all rows through notifyDataSetChanged, whatever the
                // new state is.
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0. The label is only updated when the seek
                    // bar exists.
                    final int position = intent.getIntExtra("com.garbevik.acdc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            }
            else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text is
                // blanked when the service is stopped and the title is not already no_track. For
                // example, "Song A" arriving after a stop, with the title showing "Song A", clears
                // the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.garbevik.acdc.broadcast.TRACK_CHANGED".equals(action) && "com.garbevik.acdc.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");
                // A missing error message leaves the current title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        
        }
        
    }

    /**
     * Registered in onStart and unregistered in onStop, together with the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.garbevik.acdc.SetRingtoneService.ERROR".equals(action)) {
            }
        }
        
    }

    /**
     * Non-null only while registered. It follows the same onStart and onStop pairing as the audio
     * receiver.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio233286_PlaylistManager. The playlist is not carried in the intent; it is read from the
     * manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garbevik.acdc.Audio233286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean switchService;
                // switchService is false when there is no service, or when the service holds a
                // different non-null playlist. It is true when the service holds nothing or the
                // same playlist, so a playlist that is playing from elsewhere is not replaced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    switchService = false;
                }
                else {
                    switchService = true;
                }

                // The stored shuffle and repeat modes override whatever modes the loaded playlist
                // carried.
                final Playlist.RepeatMode lastRepeatMode = loadRepeatMode();
                final Playlist.ShuffleMode lastShuffleMode = loadShuffleMode();

                final Playlist loadedPlaylist = Audio233286_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;
                    // Copies the service's current index and player state into the new playlist
                    // where they match, before the list and the indicators are redrawn.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIndicators();

                    // Writes the playlist just adopted back through the manager under the same
                    // JSON file name.
                    savePlaylist();

                    if (switchService) {
                        audioService.setPlaylist(playlist);
                        // startPosition is reset to 0 each time a playlist is handed to the service,
                        // matching every other setPlaylist call in this class.
                        audioService.startPosition = 0;
                    }
                    // The seek bar is refreshed whether or not the service was switched. It stays
                    // disabled unless the service holds this playlist.
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            }
            else if ("com.garbevik.acdc.Audio233286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt from the
                // resource arrays through an expand request.
                expandPlaylist();
            }
            else if ("com.garbevik.acdc.Audio233286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption sequence as PLAYLIST_LOADED, without savePlaylist here: the expand
                // request already asked the manager to save after expanding.
                boolean switchService;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    switchService = false;
                }
                else {
                    switchService = true;
                }

                final Playlist.RepeatMode lastRepeatMode = loadRepeatMode();
                final Playlist.ShuffleMode lastShuffleMode = loadShuffleMode();

                final Playlist expandedPlaylist = Audio233286_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIndicators();

                    if (switchService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the refresh indicator never
                // stays expanded after an expand result.
                stopRefreshAnimation();
            }
            else if ("com.garbevik.acdc.Audio233286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.garbevik.acdc.Audio233286.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, which is to stop the refresh animation.
                // valueOf throws if the status extra is not a PlaylistStatus constant name.
                String playlistStatus = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Connection for AudioService, shared by the bind calls in onStart and playTrackAt.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, final IBinder binder) {
            // The service instance comes from the binder's serviceReference. Every other method reads
            // audioService, so it is set before anything else here.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            // Called before the playlist reconciliation below, so the seek bar reflects whatever
            // the service is doing at the moment of connection.
            updateSeekBar();
            
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // A service with no playlist, or an empty one, receives this screen's playlist with
            // auto-play off. A service holding the same playlist is adopted instead, so the
            // activity, the adapter and the service share one instance. A service playing a
            // different playlist is left untouched.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Plays from the top if a refresh asked for it before the service was connected.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are refreshed from the stored modes, not from the service's playlist.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The binding stays registered, and onStop still unbinds it
            // through bindRequested.
            serviceBound = false;
        }

    };

    /**
     * Connection for AudioCacheService. Once connected, the service is switched to this screen's
     * cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio233286_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnection clears the bound flag and the cache session, but keeps the service
            // reference.
            cacheServiceBound = false;
            cacheState = null;
        }

    };

    /**
     * Created on the thread that builds the activity. Track-info callbacks use it to move dialog
     * work onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it reports playing. Each run reposts itself through
     * the seek bar, and the chain ends on the first run that finds playback stopped or paused, or
     * the seek bar gone.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) return;
            

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 still goes to setProgress, but the label then shows 0:00
                // instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

        }

    };

    /**
     * Cancels any running track-info task and drops the service reference. Unbinding and
     * unregistering have already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        
    }
    
    /**
     * Stores the first completely visible row in the activity's private preferences (0 when no row
     * is fully visible), plus the playlist's player state name and current index. refreshTrackList
     * reads listIndex back to restore scrolling. Nothing is written without a layout manager.
     */
    private void savePlaybackPosition() {
        if (trackLayoutManager != null) {
            final int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            int firstVisibleIndex = 0;
            if (index != -1) {
                firstVisibleIndex = index;
            }

            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
            
        }
    }

    /**
     * setCurrentPlaylist runs before startService, so the manager's static slot already holds this
     * playlist when the SAVE request is handled.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.garbevik.acdc.Audio233286.PlaylistManager.action.SAVE", null, this, Audio233286_PlaylistManager.class);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233286_playlist.json");
        Audio233286_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the menu is not built yet, startProgressPending records the request, and
     * onCreateOptionsMenu calls this again once refreshMenuItem exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * startProgressPending is cleared whether or not a menu item exists, so a stop cancels any
     * pending replay.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }
    
    /**
     * statusText is updated even when the title view cannot be found, so the text still survives
     * in the saved-instance bundle.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks the label up on first use. A missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * Finds the seek bar again on each call and enables it only when the service holds this
     * playlist. With a track loaded it copies the duration, position and labels from the service,
     * starts progressUpdater while playing, and installs a listener that seeks on user drags. It
     * ends by syncing the play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    
                    // The title is filled from the service only when titleView is null, which
                    // happens after onStop or playTrackAt drops the cached view.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getPosition();
                    // A position or duration of -1 shows as 0:00. A known position is formatted
                    // with TimeFormatter, the same formatter formatTime uses.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The fromUser check keeps programmatic setProgress calls, such as ticks and
                // broadcasts, from seeking the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // The service is asked to seek only when it still holds this playlist.
                            // The elapsed label follows the drag either way.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Unlike updateSeekBar, this reuses the cached seek bar, and the time label is reset even when
     * the seek bar cannot be found.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The label is made visible again after stopping, because the blink may have left it
     * invisible. Without a time label, the blinking itself is not stopped.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Both indicators are driven by the preference values, not by the playlist or service fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    // Hands the playlist to the service, carrying over the current track and player state when they match
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when the service is not bound or no playlist is given. When the service
        // holds no playlist, newPlaylist is handed over directly without any index matching.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // isEqualTo is checked against the field playlist, not newPlaylist. Both receiver
                // callers assign the field to newPlaylist just before calling, so at those call
                // sites the two are the same object. A caller that skips that assignment would
                // change which branch runs.
                if (!servicePlaylist.isEqualTo((Object)playlist)) {
                    // A service playing a different playlist keeps it: the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it is valid and its item still equals
                    // the service's current item. Otherwise the current item is looked up in
                    // newPlaylist by item and then by URL. For example, with the service on index
                    // 4 but the playing item now at 2 in the new list, newPlaylist moves to 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or any out-of-range index, leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied whenever the service holds any playlist,
                // including when isEqualTo matched above.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    @Override
    public void onClick(View view) {
        if (view != null) {

            final int viewId = view.getId();

            // Play always installs this screen's playlist into the service first, taking over from
            // whatever the service held. It then sends the play action with the playlist's current
            // index, or 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            }
            else if (viewId == R.id.pause) {
                // Pause and stop are sent whatever playlist the service holds, and do nothing
                // while the service is unbound.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                Intent intent;
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the local playlist's index moves and the rows are redrawn,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                Intent intent;
                // Same split as previous: the service advances when it holds this playlist,
                // otherwise the local playlist advances with reason MANUAL.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The toggle is based on the stored mode, so any mode other than SEQUENTIAL
                // switches to SEQUENTIAL.
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Tapping the indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and
                // each step shows a toast.
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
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
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233286_activity_title);

        // Inflates music_controls in place of the stub. setInflatedId(-1) passes View.NO_ID, so
        // the inflated root keeps the id from its own layout.
        final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            final View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Click listeners are attached only to controls present in the layout, and every click
        // goes to onClick.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // The list needs recycler in the layout. Its linear layout manager is kept in a field so
        // the scroll position can be saved and restored.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (appNameResId == -1) {
            appNameResId = ColorUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the track-info and menu state written by onSaveInstanceState under the same
        // keys. restoringTrackInfo becomes true when the dialog was open or a fetch was in
        // progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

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

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // While the manager is still loading or expanding, no new request is sent. Only a fresh
        // creation recomputes the expandable flag, and an expansion in progress resumes the
        // refresh animation.
        if (Audio233286_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio233286_track_types, R.array.Audio233286_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio233286_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            // Expandable playlists are loaded from the saved JSON with a maximum age of
            // DateUtils.DAY_IN_MILLIS (86,400,000 ms) on a fresh start. The maximum age is 0 when
            // the track-info dialog is being restored.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233286_track_types, R.array.Audio233286_track_files);
            if (playlistExpandable) {
                final boolean freshStart = !showingTrackInfo && !restoringTrackInfo;
                needRefreshAction = true;
                loadPlaylist(freshStart ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {

                // A non-expandable playlist is built in memory straight from the resource arrays
                // with the stored modes. No manager request or broadcast is involved.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio233286/playlist_715705_547916_233286";
                final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio233286_track_files, R.array.Audio233286_track_titles, R.array.Audio233286_track_descriptions, R.array.Audio233286_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.owner = getClass().getName();

                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        // Stores the display rotation at creation time.
        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyColorTheme resolve the accent from the toolbar theme instead of a
        // supplied colour.
        applyColorTheme(-1);
    }

    /**
     * The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long cacheTime) {
        final Intent intent = new Intent("com.garbevik.acdc.Audio233286.PlaylistManager.action.LOAD", null, this, Audio233286_PlaylistManager.class);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233286_playlist.json");
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTime);
        startService(intent);
    }

    /**
     * Seeds the manager's slot with a playlist built from the id, modes and owner only, with no
     * tracks added here. It passes the four resource-array ids to fill it and asks for a save
     * afterwards, and the result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.garbevik.acdc.Audio233286.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233286_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio233286/playlist_715705_547916_233286";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.owner = getClass().getName();
        Audio233286_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233286_track_files);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233286_track_titles);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233286_track_descriptions);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233286_track_types);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233286_playlist.json");
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and then only given the new playlist, so the rows always reflect
     * the current playlist field. The scroll position saved by savePlaybackPosition is reapplied
     * afterwards.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233286));
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                final int firstVisibleIndex = settings.getInt("listIndex", 0);
                if (trackLayoutManager != null) trackLayoutManager.scrollToPosition(firstVisibleIndex);
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // another playlist. Either way the flag is cleared.
            if (refreshPending && playlist != null && audioService != null) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Sets the playlist's current index, looks the item up through the adapter, installs the
     * playlist into the service and sends play for that index. Without a matching item or a bound
     * service, only the index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar refill the title from
            // the service.
            titleView = null;

            // When not yet bound, the same play intent is also used to bind, and updateSeekBar
            // then runs from onServiceConnected instead of here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF when the key is
     * absent. valueOf throws on a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences settings = getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String repeatModeValue = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeValue);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE the same way, defaulting to SEQUENTIAL. An unknown stored name throws
     * from valueOf.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences settings = getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String shuffleModeValue = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeValue);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every item carries the row position as its item id and the action as its group id, and
     * onContextItemSelected decodes them the same way. No menu is built for an invalid position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item is offered only when isCellularPhone reports a phone radio.
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids of the context-menu actions. Each item's own id is the row index.
     */
    protected static final int CONTEXT_MENU_RINGTONE = 1;
    protected static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    protected static final int CONTEXT_MENU_ALARM_SOUND = 3;
    protected static final int CONTEXT_MENU_SHARE = 4;
    protected static final int CONTEXT_MENU_TRACK_INFO = 6;
    protected static final int CONTEXT_MENU_DOWNLOAD = 11;
    protected static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    protected static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    protected static final int CONTEXT_MENU_PLAY = 14;
    protected static final int CONTEXT_MENU_PLAY_STREAM = 15;
    protected static final int CONTEXT_MENU_PAUSE = 16;
    protected static final int CONTEXT_MENU_STOP = 17;
    protected static final int CONTEXT_MENU_RESET = 18;
    protected static final int CONTEXT_MENU_DELETE = 19;
    
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int index = menuItem.getItemId();
        // An item id of -1 carries no row index and is passed to the superclass.
        if (index != -1) {

            switch (menuItem.getGroupId()) {

                // If system settings are writable, the flow goes straight to the
                // storage-permission step. Otherwise the user is first sent to the write-settings
                // screen. Types 1, 2 and 3 become sound types 1, 2 and 4 later on.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Shares the row's listening text as plain text through ACTION_SEND, and shows a
                // toast when the playlist or the item is missing.
                case CONTEXT_MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String listeningToText = buildListeningText(item);
                                // buildListeningText falls back to the app's name only when
                                // it returns an empty string.
                                if (listeningToText.length() == 0) {
                                    listeningToText = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item, and showDialog(3) then starts the fetch from onPrepareDialog.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads only cacheable, non-live items. A bound cache service is called
                // directly; otherwise the DOWNLOAD action is started with AUTOPLAY true.
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garbevik.acdc.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as DOWNLOAD, except that AUTOPLAY is false and the last download argument
                // is false.
                case CONTEXT_MENU_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, false);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garbevik.acdc.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service and is skipped otherwise.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;

                case CONTEXT_MENU_PLAY:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_PLAY_STREAM:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service holds.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intentPause);
                    }
                    break;

                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intentStop);
                    }
                    break;

                // For the current track, playback seeks to 0 and any cached progress is zeroed.
                // For other rows, cached progress is zeroed only when the cache service is bound.
                // Rows are redrawn only if something changed.
                case CONTEXT_MENU_RESET:
                    if (audioService != null && playlist != null) {
                        boolean downloadUpdate = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.urlAt(index), 0);
                            }
                            downloadUpdate = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(index), 0);
                            downloadUpdate = true;
                        }

                        if (downloadUpdate) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached file through the bound service, or else through a DELETE
                // intent to AudioCacheService.
                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.url);
                            }
                            else {
                                final Intent deleteIntent = new Intent("com.garbevik.acdc.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.garbevik.acdc.extra.FROM_URI", item.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);

            }

            // Any recognised group consumes the selection, even when its guard skipped the action.
            return true;

        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            // Dialog 2 shows track info from a separately inflated view. Both OK and cancel clear
            // showingTrackInfo, so it will not be restored after recreation.
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = alertDialogBuilder
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the fetch and
            // removes the dialog so a fresh one is built next time; with no pending task, a cancel
            // only dismisses it.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Content is filled only while showingTrackInfo is true and the view exists. An empty
            // title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // line and text when its value is non-empty, and hides all three when it is empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The restored scroll offset is applied in a posted runnable, so it runs
                        // after the view has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // For a live stream, a remote fetch starts only when its URL differs from
                // lastTrackInfoHtml. Otherwise empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastTrackInfoHtml(item.url)) {
                        pendingTrackItem = item;
                        final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio233286TrackInfoCallback(this, item));
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[] { item.url });
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    final TrackCallback metadataListener = new Audio233286TrackCallback(this, item);

                    // Assets are opened through the AssetManager under the playlist folder: folder
                    // "music" and url "a.mp3" give "music/a.mp3". An IOException clears the
                    // pending state and posts the empty-info runnable.
                    if (item.isAsset()) {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataListener);
                        pendingTask = assetTask;
                        try {
                            final String assetFilePath = item.url;
                            final String assetPlaylistFolder = playlist != null ? playlist.folder : null;
                            String filePath = assetFilePath;
                            if (assetPlaylistFolder != null && !"".equals(assetPlaylistFolder)) {
                                filePath = assetPlaylistFolder + "/" + assetFilePath;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(filePath)
                            });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio233286ShowEmptyInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Other files are read by LocalTrackInfoTask from the item's URL.
                        final LocalTrackInfoTask localTask = new LocalTrackInfoTask(metadataListener);
                        pendingTask = localTask;
                        localTask.execute(new String[] { item.url });
                    }
                }
            }
            else {
                // Without a pending item, a runnable is posted to the handler instead of starting
                // a fetch.
                if (handler != null) {
                    handler.post(new Audio233286UnableToastRunnable(this));
                }
            }
        }

    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon, or removed entirely when
        // sharing is switched off.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // A refresh animation requested before the menu existed is replayed now that
        // refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Requires mounted external storage and a valid row. Live streams are refused, and so is
     * ringtone type 1 on devices without a phone radio. Otherwise SetRingtoneService gets the
     * item, the playlist folder and the sound type.
     */
    private void setRingtoneFromPlaylist(final int trackIndex, final int ringtoneType) {
        final String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellularPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    // requestType 1, 2 and 3 map to ringtone types 1 (ringtone), 2 (notification) and 4 (alarm)
    private void requestStoragePermissionAndSet(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // Without the storage permission, either a rationale dialog or the system prompt is shown.
        // The request type serves as the request code, so onRequestPermissionsResult can map it
        // back.
        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, 1 to 3, read from
                                        // the field when the button is pressed.
                                        ActivityCompat.requestPermissions(Audio233286.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        }
        else {
            // With the permission already held, the sound is set at once and the pending pair is
            // cleared, since no callback will follow.
            switch (requestType) {
                case 1:
                    setRingtoneFromPlaylist(trackIndex, 1);
                    break;
                case 2:
                    setRingtoneFromPlaylist(trackIndex, 2);
                    break;
                case 3:
                    setRingtoneFromPlaylist(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 map to sound types 1, 2 and 4 when the first result is granted. The
        // pending pair is cleared afterwards in every case, including codes handled by the
        // superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system write-settings screen for this package with request code 50.
     * onActivityResult continues the flow from the pending pair.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garbevik.acdc"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    
    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, the flow moves on to the storage-permission step
        // only if writing is now allowed and both pending values are still set. Otherwise the pair
        // is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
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
     * The same listener handles both buttons and tells them apart by the which argument. Back or
     * outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        final android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
        alertDialogBuilder.setOnCancelListener(onCancelListener);
        alertDialogBuilder.create().show();
    }

    /**
     * Only sound types 1, 2 and 4 have names. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }
    
    /**
     * Display rotation stored in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    
    /**
     * The pause button shows only when isPlaying is true and the service holds this playlist. In
     * every other case the play button shows. For example, a playing service on another playlist
     * still leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThisPlaylist = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            playingThisPlaylist = true;
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keys must match those read in onCreate. The dialog scroll offset is captured only while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        final int id = item.getItemId();
        // Refresh first saves the scroll position, then rebuilds the playlist through an expand
        // request.
        if (id == R.id.refresh) {

            savePlaybackPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

            result = true;

        }
        else if (id == R.id.shuffle_mode_on) {
            // The shuffle items return false, so the superclass also sees the selection.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
        }
        else if (id == R.id.repeat_mode_off) {
            // Repeat items return false when there is no playlist, and the selection then falls
            // through to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                result = false;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                result = false;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                result = false;
            }
        }
        else if (id == R.id.share) {
            String listeningToText = "";

            // With a loaded track, the text is built from the service's now-playing text, ignoring
            // no_track, plus the item URL when showsUrl allows it. Otherwise it comes from the
            // local current item.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying;
                nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    listeningToText = getString(R.string.listening_to, nowPlaying);
                }
                
                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.showsUrl()) {
                    if (listeningToText.length() > 0) {
                        listeningToText = listeningToText + " ";
                    }
                    listeningToText = listeningToText + currentItem.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningToText = buildListeningText(playlist.getCurrentItem());
            }

            // An empty text falls back to "listening to" plus the app's name.
            if (listeningToText.length() == 0) {
                listeningToText = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId));
            }

            final Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
            
            result = true;
        }
        else if (id == R.id.stop) {

            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;

        }
        else if (id == R.id.goto_current_track) {

            // This item only shows a no_current_track toast and consumes the selection.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;

        }
        else {
            result = false;
        }
        
        // Anything not handled here goes to the superclass.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
    
    /**
     * Builds "listening to" text from a track. For title "Song", artist "A" and year "1990", the
     * inner text is "Song (A, 1990)", followed by the URL when showsUrl is true. A null track, or
     * one without a title or URL, returns "".
     */
    private String buildListeningText(AudioItem track) {
        String nowPlaying = "";
        String title = "";
        String artist = "";
        String album = "";
        String year = "";
        
        if (track != null) {
            title = track.title;
            if (title != null && title.length() > 0) {
                boolean artistFound = false;
                boolean albumFound = false;
                boolean yearFound = false;

                artist = track.artist;
                if (artist != null && artist.length() > 0) {
                    artistFound = true;
                }

                album = track.album;
                if (album != null && album.length() > 0) {
                    albumFound = true;
                }

                year = track.year;
                if (year != null && year.length() > 0) {
                    yearFound = true;
                }

                // Missing parts are skipped and no empty commas are left. For album "B" and year
                // "1990" without an artist, the result is "(B, 1990)".
                if (artistFound || albumFound || yearFound) {
                    title = title + " (";
                    if (artistFound) {
                        title = title + artist;
                        if (albumFound) {
                            title = title + ", " + album;
                        }
                        if (yearFound) {
                            title = title + ", " + year;
                        }
                    }
                    else if (albumFound) {
                        title = title + album;
                        if (yearFound) {
                            title = title + ", " + year;
                        }
                    }
                    else if (yearFound) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                if (track.showsUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + track.url;
                }
            }
            else {
                // Without a title, the url alone is used. Without a url either, the result is
                // empty.
                if (track.url != null && track.url.length() > 0) {
                    title = track.url;
                }
                else {
                    title = "";
                }
            }
        }
        
        if (title.length() > 0) {
            nowPlaying = getString(R.string.listening_to, title);
        }
        
        return nowPlaying;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item that matches the stored mode each time the menu is prepared. Any
        // repeat mode outside the three known ones checks repeat_mode_off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final int selectedShuffleModeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(selectedShuffleModeId);
                if (item != null) item.setChecked(true);
            }
        }
        
        MenuItem repeatItem  = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem .getSubMenu();
            if (subMenu != null) {
                int selectedRepeatModeId = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        selectedRepeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedRepeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedRepeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedRepeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(selectedRepeatModeId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE only changes the tint to the accent and keeps whatever drawable is set. The
            // other modes reset the icon and tint it with the secondary colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local playlist is shuffled first. The service's playlist is then updated, and the mode
     * is stored in PLAYLIST_MODE. A toast appears only for a non-empty message: the indicator
     * passes text, and the menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when isEqualTo says it does not already
                // match the freshly shuffled playlist, so the same list is not reshuffled twice.
                if (playlist == null || !servicePlaylist.isEqualTo(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences settings = getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK is the only mode with the repeat-one icon. ONE_TRACK and ALL_TRACKS use
            // the accent colour and OFF uses the secondary colour.
            switch (repeatMode) {

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }
    
    /**
     * Applies the mode to the service, then to the local playlist, the indicator and the
     * REPEAT_MODE preference, in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        
        final SharedPreferences settings = getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Reuses one Toast object created with empty text, and does nothing for null or empty
     * messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        audioStreamType = PodcastPreferences.getPlayerType(this);

        // Binds only once per start, using the START action. bindRequested prevents a second bind
        // before the connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.garbevik.acdc.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop nulls the
        // fields, so every start registers them again.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.garbevik.acdc.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garbevik.acdc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.garbevik.acdc.Audio233286.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garbevik.acdc.Audio233286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garbevik.acdc.Audio233286.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garbevik.acdc.Audio233286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garbevik.acdc.Audio233286.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Run last, after binding has only been requested, so it often finds no service and leaves
        // the seek bar disabled until onServiceConnected.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop only for expandable playlists, and only when the manager
        // is not busy loading or expanding.
        if (playlistExpandable && !Audio233286_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinds when a bind was merely requested too, and clears both flags so onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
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

        // Dropping the cached views makes the next lookups read the layout again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, not only on stop.
        savePlaybackPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // For expandable playlists the ads are refreshed, and the manager's stored status decides
        // the next step. EXPANDED triggers a new expansion, and SAVED reloads the file with a
        // one-day maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();

            final PlaylistStatus status = Audio233286_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets the flag that onPause clears.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }
    
    private void applyColorTheme(int resolvedColor) {
        // -1 means the accent comes from the toolbar theme's text colour, and it keeps its
        // previous value when no theme is found. The secondary colour starts as the accent and is
        // replaced by the theme's inactive variant when the theme resolves.
        if (resolvedColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            accentColor = resolvedColor;
        }

        secondaryColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        // The accent tints playback controls and time labels. The secondary colour tints the
        // shuffle and repeat indicators until their updaters retint them.
        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(accentColor);

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(accentColor);

        final ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        final ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(accentColor);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, this screen has a playlist, and the service's
        // playlist is the same playlist by isSamePlaylist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCellularPhone() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE counts as not a
        // phone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean isCachedFileAvailable(String url) {
        // Needs a bound cache service and a non-empty URL, then checks the path the service gives
        // for that URL on disk.
        return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static String formatTime(int microsecs) {
        // Delegates to TimeFormatter, the same formatter updateSeekBar uses.
        return TimeFormatter.format(microsecs);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233286_activity_title);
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
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int resolvedColor) {
        // A swatch of -1 keeps the current background of the controls bar. The colour theme is
        // reapplied either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(resolvedColor);
    }

    private boolean isDifferentFromLastTrackInfoHtml(String html) {
        // A null URL counts as not different, so no remote fetch starts for it.
        return html != null && !html.equals(lastTrackInfoHtml);
    }

    private void assignTrackInfo(AudioItem trackItem, TrackInfo2 trackInfo) {
        // Real stream info gives a two-part title (item title, blank line, song title) and a
        // multi-line status block. Null, or the instance TrackInfo2.empty() returns, gives the
        // item title and no status block. Artist, album and year are always cleared, and the
        // description comes from the item.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            }
            else {
                trackInfoTitle = trackItem.title;
            }

            StringBuilder builder = new StringBuilder();
            if (trackInfo.online != 0) {
                builder.append(getString(R.string.metadata_status_online));
            }
            else {
                builder.append(getString(R.string.metadata_status_offline));
            }
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)));
            trackInfoShoutcast = builder.toString();
        }
        else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo) {
        // Pending state is cleared before the dialog swap is posted, so a recreation in between
        // does not restart the fetch.
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // On the handler's thread the progress dialog is removed, the fields are
                    // filled and the scroll is reset to the top, then dialog 2 is shown.
                    removeDialog(3);
                    assignTrackInfo(trackItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastTrackInfoHtml(trackItem.url);
                }
            });
        }

    }

    // Brings the cache state of every playlist entry in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground dereferences it at once.
         */
        Audio233286 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service nothing is checked, and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is the comparison
                    // target in place of a real current item.
                    final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    changed = false;
                    // Both loops check isCancelled on each step, so a cancelled task stops
                    // scanning early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // The downloaded flag is cleared when caching is off or the cached
                                // file is missing from disk.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFileAvailable(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, QUEUED cacheable non-live items start
                                // downloading. Otherwise, a PLAYING or STREAMING status on an item
                                // that is not the service's current one is reset to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING from the service while it
                            // plays, or PAUSED while it is paused, and each of these counts as a
                            // change.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no audio service, only the downloaded flags are checked.
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            if (activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).downloaded && !(cacheEnabled && activity.isCachedFileAvailable(url))) {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean)result;
            // The list is redrawn only when the scan changed something and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.trackList != null) {
                final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
