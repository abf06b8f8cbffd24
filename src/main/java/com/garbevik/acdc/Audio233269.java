/*
 * Drives one fixed audio playlist screen: it builds the playlist from resource arrays, or asks
 * Audio233269_PlaylistManager to load or expand a saved copy, and shows it in a RecyclerView
 * through PlaylistAdapter. It binds to AudioService in onStart and unbinds in onStop, and the same
 * pair of callbacks registers and unregisters the broadcast receivers. AudioServiceReceiver moves
 * playback state into the seek bar, time labels, title and play/pause buttons, and
 * PlaylistManagerReceiver swaps in loaded or expanded playlists and hands them to the service.
 * Shuffle and repeat modes are stored in the shared preferences file
 * "com.garbevik.acdc.AudioActivity" and pushed to both the local and the service playlist. Setting
 * a ringtone, notification or alarm sound from the context menu first passes the write-settings
 * step, then the storage-permission step, and then starts SetRingtoneService.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the transport buttons, and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so every row and button action is routed back
 * into the methods below.
 */
public class Audio233269 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * A single helper shared by every instance of this activity; isParentReachable asks it whether
     * the "material" parent can be reached.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Resource id of the app name, looked up once in onCreate while it still holds -1; the share
     * actions use it to build the fallback "listening to" text when a track gives no usable title.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Together with pendingRequestOption this holds one set-sound request across the permission
     * dialogs, the system settings screen and the permission callback: the menu group (1 ringtone,
     * 2 notification, 3 alarm) and the list index. -1 in either field means nothing is pending,
     * and every branch that ends the flow puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestOption = -1;
    /**
     * Last text put into the track title view; it is saved and restored with the instance state
     * and compared against the no_track string when playback stops.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Scroll offset of the track info dialog's description; it is captured in onSaveInstanceState,
     * reapplied in onPrepareDialog and reset to 0 for each new info result.
     */
    int trackInfoScrollY;
    private MenuItem refreshMenuItem;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Item whose track info is being fetched while progress dialog 3 is up. It is set before the
     * fetch starts, cleared when a result arrives or the dialog is cancelled, and stored as a
     * Parcelable so a recreated activity can prepare dialog 3 for the same item.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background fetch for track info that is running now; it is kept so that cancelling dialog 3
     * or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml against a live stream URL to decide whether a remote info fetch is
     * started; it is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Icon and text colour for the music controls; applyThemeColors replaces it with the toolbar
     * theme's text colour or with the swatch colour it is given.
     */
    private int defaultIconColor = 0xDFFFFFFF;
    /**
     * Colour for the shuffle and repeat indicators while they are off; applyThemeColors derives it
     * from defaultIconColor through ThemeUtils.getInactiveColor.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu checks it and starts the spinner once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; it is true only for expandable playlists and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource track list holds entries that Playlist.isExpandable reports as
     * expandable; it decides between the playlist manager route and the direct resource build, and
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect;
     * serviceStarting marks that a bind was requested but has not connected yet, so onStart does
     * not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Tracks the cache service connection; the cache actions check cacheService for null rather
     * than this flag.
     */
    private boolean cacheBound;
    /**
     * When true, the next refreshAdapter or service connection with a playlist starts track 0 and
     * then clears it; onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * True while the track info dialog (id 2) should be on screen; it is saved so a recreated
     * activity knows to refill the dialog, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheServiceRef;
    private Playlist playlist;
    /**
     * Phase of the current-time blink; each progressBlinker tick shows or hides the label by this
     * flag and then flips it.
     */
    private boolean blinkVisible = false;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Cache sync task that onStop cancels if it is running.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Gates the ringtone entry when the context menu is built and when it is selected; the
     * notification, alarm and share flags below gate their own entries in the same two places.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the toolbar share action altogether.
     */
    private boolean shareActionEnabled = true;
    /**
     * Created when the activity object is constructed, so it posts to the thread that built the
     * activity; showTrackInfo and the track info error paths post their UI work through it.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    /**
     * Connection to AudioService. When it connects, it reconciles the service's playlist with this
     * screen's playlist and brings the seek bar and mode indicators up to date.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference, which is read here without
            // a null check, so the reference must still be set when the connection is delivered.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The seek bar needs audioService set first; before this point updateSeekBar would
            // have disabled it.
            updateSeekBar();
            // A service that is already paused gets the blinking current-time label right away,
            // matching what the Paused broadcast does in AudioServiceReceiver.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // Three cases: the service has no tracks, so it takes this playlist idle (start
            // position 0, no auto play); the service holds the same playlist by isSamePlaylist, so
            // this screen adopts the service's instance to show its current track and state;
            // otherwise the service keeps playing its other playlist and nothing is handed over.
            if (Audio233269.this.playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(Audio233269.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (Audio233269.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio233269.this.playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // Update adapter after service connects
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh requested before the service was bound starts the first track now that
                // playback commands can reach the service.
                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // The indicators are drawn from the stored preference values, not from the service, so
            // the toolbar matches what the user last chose.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag changes; audioService keeps its last reference, so code that checks
            // audioService for null may still call into it after a disconnect.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; once connected, the service is pointed at this activity's
     * own cache file "Audio233269_cache.dat".
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio233269_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheServiceRef = null;
        }
    };
    /**
     * Makes the current-time label blink while playback is paused. The state receiver starts it on
     * Paused and stops it on Preparing, Playing and Stopped, then forces the label visible.
     * Starting with blinkVisible false, the first tick hides the label and sets the flag, and the
     * second tick shows it again.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Storage-permission step of the set-sound flow, reached once write-settings access is known.
     * Without WRITE_EXTERNAL_STORAGE it either shows a rationale dialog or requests the permission
     * at once, using the menu group as the request code so onRequestPermissionsResult can switch
     * on 1, 2 or 3. With the permission it sets the sound directly and clears the pending pair.
     */
    private void handleStoragePermission(final int which, final int option) {
        pendingRequestCode = which;
        pendingRequestOption = option;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK button raises the system request with
                // pendingRequestCode, which still holds the group stored at the top of this
                // method.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio233269.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Cancel, or any other button, drops the pending request so a
                                    // later activity result or permission callback finds nothing
                                    // to continue.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestOption = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestOption = -1;
                            }
                        });
            } else {
                // Here the pending pair is left in place; onRequestPermissionsResult reads
                // pendingRequestOption and then clears both fields.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
            }
        } else {
            // The menu group is mapped to the RingtoneManager type: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM; any other group does nothing.
            switch (which) {
                case 1:
                    setRingtoneFromMenu(option, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromMenu(option, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromMenu(option, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestOption = -1;
        }
    }

    /**
     * Asks the playlist manager service to load "Audio233269_playlist.json" if it is no older than
     * maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the not-loaded case falls through to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.garbevik.acdc.Audio233269.PlaylistManager.action.LOAD", null,
                this, Audio233269_PlaylistManager.class);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233269_playlist.json");
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Turns a fetched TrackInfo2 into the text fields the track info dialog shows. The task fields
     * are cleared at once so a cancel arriving later has nothing to cancel, and all dialog work is
     * posted to the handler so it runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The "getting track info" progress dialog is removed, not just dismissed, so
                    // the next showDialog(3) builds a fresh one.
                    removeDialog(3);
                    // Null info, or the very object TrackInfo2.empty() returns, means no stream
                    // metadata: the title is just the item title and the stream section stays
                    // empty, which onPrepareDialog then hides.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title goes under the item title after two line
                        // separators; for an item "Radio One" playing "Song A" the title becomes
                        // "Radio One", a blank line, then "Song A".
                        String newlineStr = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newlineStr + newlineStr + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream section stacks five lines: online or offline status (any
                        // non-zero online value counts as online), current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, each through its own
                        // format string.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + newlineStr + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newlineStr + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newlineStr + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newlineStr + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are cleared for every result here, so those sections
                    // of the dialog are hidden for this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds dialog 2 through onCreateDialog only the first time, but
                    // calls onPrepareDialog on every show, which is where the fields set above
                    // reach the views.
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Starts a fresh expansion of the playlist through the manager service. A template playlist
     * with this screen's id, stored modes and owner class is placed in the manager first, then the
     * intent names the four resource arrays and asks for the result to be saved after expanding.
     * The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        // Get playlist tracks from resource array
        Intent intent = new Intent("com.garbevik.acdc.Audio233269.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio233269_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio233269/playlist_715705_547916_233269";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.owner = Audio233269.this.getClass().getName();
        Audio233269_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio233269_track_files);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio233269_track_titles);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio233269_track_descriptions);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio233269_track_types);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233269_playlist.json");
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Puts the current playlist into the RecyclerView, creating the adapter the first time and
     * swapping the playlist into it afterwards. It then scrolls to the "listIndex" row that
     * savePlaybackState stored in this activity's private preferences, and handles a pending
     * refresh.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233269));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on some
            // other playlist; a service that is playing, or paused on this playlist, is left
            // alone. The flag is cleared either way once a playlist and service exist.
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, OFF when unset. Enum.valueOf either
     * returns a constant or throws for an unknown name, so the fallback chain below (playlist,
     * then service, then OFF) only runs when no preferences object was returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; a stored name
     * that is not a ShuffleMode constant throws from valueOf.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row (0 when RecyclerView.NO_POSITION is returned, as with an
     * empty list) plus the playlist's player state and current index. commit writes at once, so
     * refreshAdapter can read the row back straight after the playlist changes.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True when the service holds a playlist that isSamePlaylist matches with this screen's; it
     * says nothing about whether audio is playing. Transport commands, seek bar updates and state
     * broadcasts are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) no special permission exists for system settings, so it always returns
     * true there; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Returns true when there is no TelephonyManager or the phone type is anything other than
     * PHONE_TYPE_NONE, and false only for a device that reports PHONE_TYPE_NONE. The ringtone
     * context entry is offered only when it returns true, and setRingtoneFromMenu refuses
     * ringtones when it returns false.
     */
    private boolean isTelephonyUnavailable() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telMan == null
                || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Runs the refresh action view's progress display when the menu item exists; otherwise it
     * records the request so onCreateOptionsMenu starts it once the item has been found.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu built later does not start a spinner for work
     * that has already ended.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the seek bar from the service. The bar is looked up on every call because onStop
     * drops the reference, and it is disabled when there is no service or the service plays
     * another playlist. Position and duration of -1 count as unknown and show "0:00". While
     * playing, progressUpdater is posted 1000 ms ahead and keeps rescheduling itself.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // A null titleView means the title has not been set since onStop or playTrackAt
            // cleared the reference, so the service's now-playing text is fetched again.
            if (titleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // The listener is installed again on each call. Only changes made by the user seek, and
        // only when this playlist is in the service; the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress,
                                          boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Reached only with a non-null service, since the early return above covers the null case.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Saves the current playlist to "Audio233269_playlist.json" through the manager service. The
     * playlist itself goes through the manager's static setter rather than the intent, so it is
     * set before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garbevik.acdc.Audio233269.PlaylistManager.action.SAVE", null,
                this, Audio233269_PlaylistManager.class);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233269_playlist.json");
        Audio233269_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index >= 0) {
            playTrackAt(index);
            Audio233269.buildEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && isTelephonyUnavailable()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233269_activity_title);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                        && pendingRequestOption != -1) {
                    handleStoragePermission(pendingRequestCode, pendingRequestOption);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestOption = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play hands this screen's playlist to the service before sending the play
                    // action, so the service starts at this playlist's current index (0 when there
                    // is none), even if it was playing another list.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        Audio233269.buildEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    // Without the service on this playlist, previous and next only move the
                    // highlighted row; nothing plays until the user starts playback.
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView rv = recyclerView;
                        RecyclerView.Adapter adapter = rv.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView rv = recyclerView;
                        RecyclerView.Adapter adapter = rv.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // The shuffle indicator flips between SEQUENTIAL and SHUFFLE from the stored
                    // value, then shows a toast naming the new state.
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; the
                    // stored mode is read each time, so the cycle continues from what the menu may
                    // have set.
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // The set-sound entries check system write-settings access first; with it they
                // move on to the storage-permission step, without it they ask the user to grant
                // it, and onActivityResult resumes the flow with the stored group and index.
                case 1: // Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2: // Notification
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3: // Alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4: { // Share
                    // Shares the row's "listening to" text as plain text; when that text is empty,
                    // the app name is shared instead. A missing playlist or item only shows a
                    // toast.
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;

                case 6: {
                    // Stores the chosen item and shows progress dialog 3; onPrepareDialog for id 3
                    // starts the matching fetch, and its callback leads to showTrackInfo.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;

                case 11: //download and play
                    // Download and play. Only cacheable, non-live items qualify. A bound cache
                    // service is called directly; otherwise a DOWNLOAD intent with AUTOPLAY true
                    // is sent to AudioCacheService so the download still starts.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null
                                && audioItem.isCacheable()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
                                cacheServiceIntent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", true);
                                startService(cacheServiceIntent);
                            }
                            Audio233269.buildEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: //download only
                    // Same as the download-and-play case with AUTOPLAY false, so the file is only
                    // stored.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null
                                && audioItem.isCacheable()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
                                cacheServiceIntent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;

                case 13: //cancel download
                    // Cancelling is only possible through a bound cache service; with no binding
                    // the choice is ignored.
                    if (playlist != null
                            && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case 14: //play
                    // Plays the row directly; group 15 below does exactly the same.
                    playTrackAt(index);
                    Audio233269.buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(index);
                    Audio233269.buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case 16: //pause
                    // Pause and stop apply only when the service plays this playlist and the
                    // chosen row is its current track, so they cannot halt a different track by
                    // mistake.
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                case 17: //stop
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                case 18: //restart
                    // Restart. For the current track of the playlist in the service, playback
                    // seeks to 0 and any cached progress is reset; for other rows only the cached
                    // progress is reset, which needs a bound cache service. The list is repainted
                    // only when one of these happened.
                    if (audioService != null
                            && playlist != null) {
                        boolean refresh;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(index), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(index), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }
                        if (refresh) {
                            RecyclerView rv = recyclerView;
                            RecyclerView.Adapter adapter = rv.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: //delete
                    // Deletes the cached copy, directly through a bound cache service or through a
                    // DELETE intent to AudioCacheService otherwise.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.garbevik.acdc.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233269_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout file instead of taking
            // a new one.
            stub.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is used without a null check straight away.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ColorUtils.getAppNameResId(this);
        }

        // The keys read here match the ones onSaveInstanceState writes. A restored status text is
        // shown at once, before the service connects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;
        if (!Audio233269_PlaylistManager.isLoadingOrExpanding(this)) {
            // see if the playlist needs to be expanded to access individual episodes
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio233269_track_types,
                    R.array.Audio233269_track_files);
            // Expandable playlists show a refresh action and load the saved copy. The maximum age
            // is 1000*60*60*24 = 86,400,000 ms, which is 24 hours, but it drops to 0 when a track
            // info dialog is showing or pending.
            if (playlistExpandable) {
                // playlist can be expanded - enable Refresh button
                needRefreshAction = true;
                long maxAgeMillis = 0;
                if (!showingTrackInfo && pendingTrackInfoItem == null) {
                    maxAgeMillis = 1000 * 60 * 60 * 24;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // No Refresh button needed
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio233269/playlist_715705_547916_233269";
                builder = builder.addTracks(this,
                        R.array.Audio233269_track_files,
                        R.array.Audio233269_track_titles,
                        R.array.Audio233269_track_descriptions,
                        R.array.Audio233269_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.owner = Audio233269.this.getClass().getName();
                playlist = builder.build();
                // set up RecyclerView
                refreshAdapter();
            }
        } else {
            // The manager is already loading or expanding. The expandable flag is worked out again
            // only on a fresh start, since a restored bundle already carries it; a running
            // expansion gets the refresh spinner, deferred until the menu exists if need be.
            if (savedInstanceState == null) {
                // playlist may need to be expanded
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio233269_track_types,
                        R.array.Audio233269_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio233269_PlaylistManager.isExpanding(this)) {
                // playlist is already expanding, start Refresh ActionView progress indicator
                showRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The current display rotation is stored in lastRotation.
            lastRotation = display.getRotation();
        }
        // -1 means no swatch colour yet, so the control colours come from the toolbar theme;
        // onToolbarSwatchReady calls this again when a colour arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);

                // set up cancel event callback
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                // While the service has a track, the share text uses its now-playing text (skipped
                // when it equals no_track) and appends the current item's URL when the item
                // showsUrl. For the text "Song A" that gives the listening_to string for "Song A"
                // followed by a space and the URL. Otherwise the playlist's current item is used
                // through buildNowPlayingText.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.url;
                    }
                } else if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(audioItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is stored before expanding, so refreshAdapter can scroll back to
                // it when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                Audio233269.buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                // This item only shows a toast; no scrolling takes place.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            default:
                handled = false;
                break;
        }
        return handled
                ? handled
                : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoArtist);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }

                headingTextView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoAlbum);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }

                headingTextView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoYear);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }

                headingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoShoutcast);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }

                headingTextView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoDescription);
                        infoTextView.setVisibility(View.VISIBLE);
                        // Restoring the scroll is posted so it runs after the dialog has been laid
                        // out; scrolling before layout would have no content height to move
                        // within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // getting track info dialog
            // For id 3 the fetch is chosen by item type. A live stream fetches remote info only
            // when isNewBadHtml accepts its URL, otherwise it shows empty info at once. A non-live
            // asset reads through an asset file descriptor, and anything else is read locally from
            // its URL. With no pending item, a toast runnable is posted.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        Audio233269TrackInfoCallback callback = new Audio233269TrackInfoCallback(this, item);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.url);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackCallback callback = new Audio233269TrackCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets in a playlist folder are opened under the folder prefix:
                            // folder "music" and url "a.mp3" open "music/a.mp3". A null or empty
                            // folder leaves the url as it is.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
                            assetTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio233269ShowEmptyInfoRunnable(this, item));
                            }
                        }
                    } else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(item.url);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio233269UnableToastRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem subItem = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatMenuIdRes = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuIdRes = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatMenuIdRes = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(repeatMenuIdRes);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingRequestOption, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingRequestOption, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingRequestOption, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestOption = -1;
    }

    /**
     * Only for expandable playlists: the ad is refreshed and the manager's stored status is read.
     * An EXPANDED status runs the expansion again and a SAVED status reloads the saved copy with a
     * 24-hour (86,400,000 ms) maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart() { super.onRestart();
        if (playlistExpandable) {
            // refresh advertisement(s)
            AdHelper.refresh();
            // see if playlist expanding is still in progress
            PlaylistStatus status = Audio233269_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // last saved playlist is still available
                loadPlaylist(1000 * 60 * 60 * 24); // max age 24 hours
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

    /**
     * Marks that the activity is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null pending item is not stored, so getParcelable in onCreate returns null for it.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.garbevik.acdc.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.garbevik.acdc.Audio233269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garbevik.acdc.Audio233269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garbevik.acdc.Audio233269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garbevik.acdc.Audio233269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garbevik.acdc.Audio233269.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // On a restart audioService still holds the previous reference, so the bar is refreshed
        // straight away; on a first start it is null, so the bar stays disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio233269_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService is called whenever a bind was requested, connected or not. serviceStarting
        // is reset so the next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // The cached views are dropped so the next updateSeekBar and setTrackTitle look them up
        // again, and the spinner is hidden because no expansion broadcast can arrive while the
        // receivers are off.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int statusSwatchColor) {
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(statusSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share line for one item. A non-empty title gets its artist, album and year in
     * brackets, joined by ", ", plus the URL when the item showsUrl; for example title "Song",
     * artist "Band", no album and year "1999" give "Song (Band, 1999)". An empty title falls back
     * to the bare URL with no extras. The text is wrapped in the listening_to string, and an empty
     * result stays "".
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            nowPlaying = audioItem.title;
            if (nowPlaying == null || nowPlaying.length() <= 0) {
                nowPlaying = audioItem.url != null && audioItem.url.length() > 0 ? audioItem.url : "";
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (audioItem.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.url;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Switches on the RingtoneManager type constants, whose values are TYPE_RINGTONE 1,
     * TYPE_NOTIFICATION 2 and TYPE_ALARM 4, so case 4 is the alarm. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int requestCode) {
        String name;
        switch (requestCode) {
            case 1: // Ringtone
                name = getString(R.string.ringtone);
                break;

            case 2: // Notification
                name = getString(R.string.notification_sound);
                break;

            case 4: // Alarm
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + requestCode);
        }
        return name;
    }

    /**
     * Final step of the set-sound flow. External storage must be mounted, the index must be valid
     * and the item present. Live streams are refused, and ringtones are refused when
     * isTelephonyUnavailable returns false. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the RingtoneManager type, and reports back through its RINGTONE_SET or
     * ERROR broadcast.
     */
    private void setRingtoneFromMenu(final int listItemIndex, final int requestCode) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(listItemIndex)) {
                    audioItem = playlist.getItem(listItemIndex);
                }
                if (audioItem != null) {
                    String message;
                    if (audioItem.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(requestCode));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyUnavailable() && requestCode == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE", requestCode);
                        startService(serviceIntent);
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
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(requestCode));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * -1 takes the icon colour from the toolbar theme's text colour; any other value uses the
     * value itself. When -1 arrives and the theme attribute resolves to 0, the previous
     * defaultIconColor stays. The accent colour is the theme's inactive shade of that colour and
     * tints only the shuffle and repeat indicators; the transport buttons and time and title texts
     * use the icon colour.
     */
    private void applyThemeColors(int actionItemColor) {
        if (actionItemColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            defaultIconColor = actionItemColor;
        }
        accentColor = defaultIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    defaultIconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }

    /**
     * The text is kept in statusText even when no title view exists yet, so it survives into the
     * saved state and is shown on recreation.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTime(final String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    private void setCurrentTime(final String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator and
     * stores the mode under REPEAT_MODE. loadRepeatMode reads the stored value afterwards, so the
     * preference is the source of truth for the next cycle step and for the menu checks. A null or
     * empty message shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to both playlists and stores it under PLAYLIST_MODE. SHUFFLE reorders
     * the local playlist, and the service's playlist is reshuffled only when isEqualTo reports it
     * different from the local one, so a playlist that matches the one just shuffled is not
     * shuffled a second time. SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean shuffleServicePlaylist = true;
                    if (playlist != null) {
                        shuffleServicePlaylist = !servicePlaylist.isEqualTo(playlist);
                    }
                    if (shuffleServicePlaylist) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is kept and reused, so quick taps on the mode indicators replace the text on
     * screen instead of queuing a toast for each tap.
     */
    private void showToast(final String message) {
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

    /**
     * OK and Cancel share one click listener, which tells them apart by the button argument;
     * dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Selects and plays a row. The index is set on the playlist first, but the item is taken from
     * the adapter, so with no adapter or item nothing is sent. The service receives this playlist
     * and a play action for the index. titleView is cleared so updateSeekBar reloads the title,
     * and a service that is not bound is bound again with the same intent.
     */
    private void playTrackAt(int listItemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listItemIndex);
        }
        RecyclerView rv = recyclerView;
        PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(listItemIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent cmdIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                cmdIntent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", listItemIndex);
                startService(cmdIntent);
                titleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(cmdIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Write-settings step of the set-sound flow. It stores the request and asks for confirmation;
     * OK opens the system screen for this package with request code 50, whose result arrives in
     * onActivityResult, and Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(final int which, final int option) {
        pendingRequestCode = which;
        pendingRequestOption = option;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garbevik.acdc"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestOption = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestOption = -1;
                    }
                });
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and tints it with the full icon colour;
     * SEQUENTIAL and any other mode set the shuffle drawable and tint it with the dimmer accent
     * colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS share the repeat drawable, ONE_TRACK uses the repeat-one drawable. In the
     * ALL_TRACKS case the second setColorFilter replaces the first, so the icon ends up in the
     * full icon colour like ONE_TRACK, while OFF uses the accent colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when the caller says audio is playing
     * and the service holds this playlist, play in every other case, including playback of another
     * playlist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean currentPlaylistPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL or one equal to the stored
     * value returns false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks the disk for the cache service's file path of the URI; with no bound cache service,
     * or a null or empty URI, it returns false without touching the disk.
     */
    private boolean isCacheFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only a service that already holds a playlist gets the index and state treatment; a
        // service with none simply takes the new playlist. If the service's playlist differs from
        // this screen's by isEqualTo and belongs to another playlist id, the method returns
        // without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.isEqualTo((Object) playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is kept while it still points at the
                    // service's current item. Otherwise the new playlist is searched for that
                    // item, first by item and then by URL, so a track that moved from row 3 to row
                    // 5 during expansion is still marked current. An index that stays invalid
                    // leaves the new playlist's selection alone.
                    int audioServicePlaylistIndex = audioServicePlaylist.getCurrentIndex();
                    if (audioServicePlaylistIndex == -1
                            || !AudioItem.areSame(audioServicePlaylist.getItem(audioServicePlaylistIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            audioServicePlaylistIndex = newPlaylist.indexOf(audioItem);
                            if (audioServicePlaylistIndex == -1) {
                                audioServicePlaylistIndex = newPlaylist.indexOfUrl(audioItem.url);
                            }
                        } else {
                            audioServicePlaylistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(audioServicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(audioServicePlaylistIndex);
                    }
                }
                // The new playlist takes the service's playback state, so rows repaint with the
                // right playing or paused mark.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Polls the service position once per 1000 ms and moves the seek bar and current-time label.
     * It reschedules itself only while the service reports playing, so pausing or stopping ends
     * the loop until updateSeekBar posts it again. An unknown position (-1) shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns playback broadcasts into UI updates, but only while the service holds this
         * screen's playlist, so another playlist's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.garbevik.acdc.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for an
                // unknown name and for null.
                String stateString = intent.getStringExtra("com.garbevik.acdc.extra.STATE");
                intent.getIntExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // bar and label to "0:00" before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the blinking label; Playing and
                    // Preparing stop the blink and force the label visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Stopped blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change repaints the list so the row marks match the new state.
                RecyclerView rv = Audio233269.this.recyclerView;
                RecyclerView.Adapter adapter = rv.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.garbevik.acdc.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingString = intent.getStringExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a non-empty text
                // is replaced by "" unless the title currently shows no_track, so a stopped player
                // keeps a blank title.
                if (nowPlayingString == null || nowPlayingString.length() == 0) {
                    nowPlayingString = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingString = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingString);
            } else if ("com.garbevik.acdc.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.garbevik.acdc.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line rather than as a toast.
                String message = intent.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both take the manager's current playlist,
     * apply the stored modes, sync it to the service and redraw; only LOADED saves it again, since
     * expansion was asked to save on its own. NOT_LOADED starts an expansion, and an ERROR with
     * status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentServicePlaylist = false;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.garbevik.acdc.Audio233269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new playlist is decided before playlist is
                // replaced, by comparing the service's playlist with the old one; a service with
                // no playlist also counts.
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService
                            .getPlaylist();
                    if (audioServicePlaylist == null
                            || audioServicePlaylist.isSamePlaylist(playlist)) {
                        isCurrentServicePlaylist = true;
                    }
                }
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                Playlist temp = Audio233269_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    // isCurrentServicePlaylist can only be true inside the audioService null check
                    // above, so the service is known to be non-null here.
                    if (isCurrentServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused service on this playlist gets the blinking label again after the
                    // playlist swap, as in onServiceConnected.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.garbevik.acdc.Audio233269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.garbevik.acdc.Audio233269.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService
                            .getPlaylist();
                    if (audioServicePlaylist == null ||
                            audioServicePlaylist.isSamePlaylist(playlist)) {
                        isCurrentServicePlaylist = true;
                    }
                }
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                Playlist temp = Audio233269_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isCurrentServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand over, since
                // the expansion has ended either way.
                hideRefreshItem();
            } else if ("com.garbevik.acdc.Audio233269.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing
            } else if ("com.garbevik.acdc.Audio233269.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent
                        .getStringExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws;
                    // statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus code = PlaylistStatus.valueOf(status);
                    switch (code) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
            if (!"com.garbevik.acdc.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garbevik.acdc.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist and the service's playback in the
     * background, returning a Boolean that says whether any record changed. onPostExecute repaints
     * the list only for a true result that was not cancelled. The activity field must be set
     * before execute, since both methods dereference it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio233269 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean) result;
            if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
                RecyclerView rv = activity.recyclerView;
                RecyclerView.Adapter adapter = rv.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsRefresh = false;
            if (activity.playlist != null
                    && activity.cacheService != null) {
                // Read once per run, so a settings change made during the loop takes effect on the
                // next run.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentServicePlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item comes from the service only when it plays this playlist;
                    // otherwise AudioItem.empty() is used, and the isCurrentServicePlaylist check
                    // below still keeps rows from being marked current.
                    AudioItem currentItem = isCurrentServicePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // The loop checks isCancelled before each row, so cancelling in onStop stops
                    // it between rows rather than mid-row.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean currentTrack = item.isSameAs(currentItem);
                            CacheItem.CacheState status;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cachedItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded loses the mark when keeping downloads
                                // is off or its file is no longer on disk.
                                if (cachedItem.downloaded && !(keepDownloads && activity.isCacheFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    needsRefresh = true;
                                }
                                status = cachedItem.state;
                                // With auto download on, queued cacheable non-live rows are
                                // downloaded again without autoplay. Rows recorded as PLAYING or
                                // STREAMING that are not the service's current track are reset to
                                // STOPPED.
                                if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentServicePlaylist || !currentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                            // For the track the service is on, the record is set from the live
                            // state: STREAMING or PLAYING while playing, depending on isStreaming,
                            // and PAUSED while paused.
                            if (isCurrentServicePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needsRefresh = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needsRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the downloaded marks are checked,
                    // since no live state exists to compare.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cachedItem = activity.cacheService.getItem(uri);
                                if (cachedItem.downloaded && !(keepDownloads && activity.isCacheFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the raw AsyncTask passes results as Object; onPostExecute
            // unboxes it again.
            return new Boolean(needsRefresh);
        }
    }
}
