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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 *  Activity that shows the audio playlist together with the mini player controls.
 */
public class Audio233272 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener  {

    /**
     * Dialog ids for the managed-dialog calls showDialog and removeDialog. For each id,
     * onCreateDialog builds the dialog and prepareDialog fills it; unknown ids go to the
     * superclass.
     */
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Id of the indeterminate progress dialog shown while track info is fetched. Preparing this
     * dialog is what starts the retrieval task, and showTrackInfoDialog removes it once the result
     * is ready.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * @brief Request code used when asking for the permission to write system settings.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * @brief Maximum age of the cached playlist (one day).
     */
    private static final long REFRESH_PERIOD_MILLISECS = 86400000L;

    // Context menu groups.
    private static final int RINGTONE_MENU_GROUP = 1;
    /**
     * The ringtone, notification and alarm group ids also serve as request codes for the storage
     * permission, so onRequestPermissionsResult switches on them to pick the RingtoneManager type.
     * The write-settings screen uses WRITE_SETTINGS_REQUEST_CODE instead, which returns through
     * onActivityResult.
     */
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    /**
     * onCreateContextMenu adds items only for the track info, ringtone, notification, alarm and
     * share groups. The cache and playback groups from here on are handled by
     * onContextItemSelected, where the item id carries the list position.
     */
    private static final int AUTO_CACHE_MENU_GROUP = 11;
    private static final int MANUAL_CACHE_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_NOW_MENU_GROUP = 14;
    private static final int PLAY_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int RESTART_MENU_GROUP = 18;
    private static final int DELETE_MENU_GROUP = 19;

    private static boolean firstLaunch = true;

    /**
     *  The helper used to determine whether the parent activity is reachable.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    /**
     *  The toolbar color.
     */
    private int toolbarColor;

    /**
     * @brief The message displayed in the status bar.
     *
     * Its value is saved in onSaveInstanceState and restored in onCreate,
     * so that the status message persists when user rotates the screen.
     */
    private String statusText;

    /**
     * @brief The audio service to which we are bound.
     * Set to null when we do not have a connection to the service.
     */
    private AudioService audioService;

    /**
     *  @brief Receiver for broadcasts from the audio service.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * True when bound to the audio cache service.
     */
    private boolean cacheBound;

    /**
     * The audio cache service.
     */
    private AudioCacheService cacheService;

    /**
     *  @brief Receiver for broadcasts from SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     *  @brief Receiver for broadcasts from the playlist manager.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * @brief Task that updates the cache states of the playlist items.
     */
    private CacheStateTask statsTask;

    /**
     * @brief View shown in the track info dialog.
     */
    View trackInfoView;

    /**
     * @brief Scroll position of the track info description.
     */
    int scrollY;

    /**
     * @brief Title for the Track Info dialog.
     */
    String trackTitle;

    /**
     * @brief Album for the Track Info dialog.
     */
    String trackAlbum;

    /**
     * @brief Artist for the Track Info dialog.
     */
    String trackArtist;

    /**
     * @brief Year for the Track Info dialog.
     */
    String trackYear;

    /**
     * @brief Shoutcast metadata for the Track Info dialog.
     */
    String trackShoutcast;

    /**
     * @brief Description for the Track Info dialog.
     */
    String trackDescription;

    /**
     * @brief The item whose track info is being retrieved, or null.
     */
    AudioItem pendingItem;

    /**
     * @brief Task retrieving the track info for the pending item.
     */
    TrackInfoTask pendingTask;

    /**
     * @brief The URL of the last track whose info could not be retrieved.
     */
    volatile String lastBadHtml;

    /**
     *  True if the playlist can be expanded and refreshed.
     */
    private boolean playlistExpandable;

    /**
     *  @brief True if the first track should be played once the playlist is ready.
     */
    private boolean needsPlaylistRefresh;

    /**
     * @brief True while the activity is being recreated because of a configuration change.
     */
    private boolean configChanging;

    /**
     *  The recycler view.
     */
    protected RecyclerView recyclerView;

    /**
     *  The layout manager for the recycler view.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * @brief The refresh action in the main menu.
     */
    private MenuItem refreshMenuItem;

    /**
     * @brief True if the refresh animation should start when the refresh action is ready.
     */
    private boolean progressStarted;

    /**
     * @brief True if the refresh action is shown.
     */
    private boolean needRefreshAction;

    /**
     * @brief True when user is viewing the track info dialog box.
     */
    boolean showingTrackInfo;

    /**
     *  The model representing the contents of the playlist.
     */
    private Playlist playlist;

    /**
     *  The audio cache session.
     */
    private CacheSession cacheSession;

    /**
     * @brief The seek bar showing the track position.
     */
    private SeekBar seekBar;

    /**
     * @brief The current track position.
     */
    private TextView currentTimeView;

    /**
     * @brief The total time of the current track.
     */
    private TextView totalTimeView;

    /**
     * @brief The title of the current track.
     */
    private TextView titleView;

    /**
     * Cached lookups of the play and pause controls, filled in onCreate or lazily in
     * updatePlayPauseVisibility. After each update one of the two is visible; pause shows only
     * while our playlist is playing in the service.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * @brief Resource id of the app name.
     */
    int appNameRes = -1;

    /**
     * @brief The menu group of the pending permission request.
     */
    private int pendingRequestCode = -1;

    /**
     * @brief The playlist position of the pending permission request.
     */
    private int pendingRingtoneType = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart; STREAM is only the value held before the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * @brief Toast used to confirm mode changes.
     */
    private Toast toast = null;

    /**
     * Tint for the transport controls, time texts and title, and for the shuffle or repeat
     * indicator while its mode is on. applyToolbarTheme replaces it with the given color or with
     * the toolbar theme's text color.
     */
    private int activeColor = 0xDFFFFFFF;

    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyToolbarTheme first
     * sets it equal to activeColor, then derives it from the toolbar theme and the active color
     * when a toolbar theme resource exists.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * @brief Indicates whether we are bound to the service.
     */
    private boolean serviceBound = false;

    /**
     *  @brief True when in process of connecting to the audio service.
     */
    private boolean serviceStarting = false;

    /**
     * Each of these flags gates both adding its item in onCreateContextMenu and acting on the
     * choice in onContextItemSelected. The ringtone item also needs hasTelephony to be true.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action is shown always on the toolbar with
     * its icon or removed from the menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * @brief Blinker is on or off.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted by
     * showTrackInfoDialog and prepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * @brief The current display rotation.
     */
    private int lastRotation = -1;

    /**
     * Manages the connection to the audio service.
     */
    private ServiceConnection playerConnection =  new ServiceConnection() {

        // Runs on the main thread when the bind completes. It stores the service, refreshes the
        // player views, reconciles the service's playlist with ours, and finally retints the mode
        // indicators from the saved modes.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // From the binder, get the audio player service.
            ServiceBinder binder = (ServiceBinder)service;
            // The binder exposes the service through serviceReference. Setting serviceBound
            // afterwards lets onStart and playTrackAt skip a second bind.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updateSeekBarState();
            // A service that is already paused makes the current time blink straight away,
            // matching what AudioServiceReceiver does when a Paused broadcast arrives.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) { blinker.start(); }
            }

            // Reconciles playlists in three cases. A service with no playlist or an empty one
            // receives ours without autoplay; a service holding the same playlist by
            // isSamePlaylist lends its object to us and to the adapter; a service with some other
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // If the playlists are the same, use the service's playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Using the service's object means the current index and player state
                        // shown in the list are the same ones the service changes while it plays.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // needsPlaylistRefresh asks for the first track to start once both a playlist and
                // the service exist. It is cleared here or in refreshPlaylistAdapter, whichever of
                // the two sees both first.
                if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }

            // Set the state of the mode buttons to match the repeat and shuffle mode.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Manages connection to audio cache service.
     */
    private ServiceConnection cacheConnection =  new ServiceConnection() {
        // Mirrors playerConnection for the cache service: it takes the instance from the binder
        // and marks it bound.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // The cache service is switched to the cache file named for this activity right after
            // connecting, before any other call on it here.
            cacheService.switchCache("Audio233272_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     *  The controller used for blinking the current time view.
     */
    private BlinkController blinker = new BlinkController(
            new Runnable() {
                @Override
                public final void run() {
                    // Each run flips blinkOn and shows or hides the current time view to match, so
                    // repeated runs make the time blink. Every place in this class that calls
                    // blinker.stop() then sets the view VISIBLE, so the time is not left hidden.
                    if (currentTimeView != null) {
                        if (blinkOn) { currentTimeView.setVisibility(View.VISIBLE); }
                        else { currentTimeView.setVisibility(View.INVISIBLE); }
                        blinkOn = !blinkOn;
                    }
                }
            }
    );

    /**
     * @brief The runnable that updates the seek bar every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
        // itself after a pause or stop; updateSeekBarState restarts it. A position of -1 means
        // there is no known position and shows as 0:00.
        @Override public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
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
     * Get the track title with artist, album and timestamp if known.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds "Title (artist, album, timestamp)" with missing parts left out. For example,
        // title "Song", artist "A", timestamp "T" gives "Song (A, T)". A shareable item then gets
        // " " plus its URL, and a non-empty result goes into R.string.listening_to.
        String content;
        if (audioItem != null) {
            content = audioItem.title;
            // An untitled item falls back to its URL alone, so it gets neither the artist details
            // nor a second copy of the URL. An item with neither a title nor a URL gives an empty
            // result.
            if (content == null || content.length() <= 0) {
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    content = audioItem.url;
                } else {
                    content = "";
                }
            }
            else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String timestamp = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveTimestamp = timestamp != null && timestamp.length() > 0;
                if (haveArtist || haveAlbum || haveTimestamp) {
                    content += " (";
                    if (haveArtist) {
                        content += artist;
                        if (haveAlbum) {
                            content += ", " + album;
                        }
                        if (haveTimestamp) {
                            content += ", " + timestamp;
                        }
                    } else if (haveAlbum) {
                        content += album;
                        if (haveTimestamp) {
                            content += ", " + timestamp;
                        }
                    } else {
                        if (haveTimestamp) {
                            content += timestamp;
                        }
                    }
                    content += ")";
                }
                if (audioItem.showsUrl()) {
                    if (content.length() > 0) {
                        content += " ";
                    }
                    content += audioItem.url;
                }
            }
        } else {
            content = "";
        }
        // An empty content returns "" instead of a bare listening-to sentence, so both share paths
        // can detect it and substitute the app name.
        return content.length() > 0 ? getString(R.string.listening_to, content) : "";
    }

    /**
     * @brief Checks whether this app has permission to save files,
     * and takes appropriate steps.
     */
    private void checkStoragePermission(int menuGroupId, int index) {
        // Save the choice until the run-time permission allows it.
        pendingRequestCode = menuGroupId;
        pendingRingtoneType = index;

        // There are three outcomes. With the permission granted the sound is set at once; without
        // it the system prompt appears either directly or, when Android says a rationale should be
        // shown, after our explanation dialog. The pending fields set above carry the choice
        // through either prompt.
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!showRationale) {
                // The request code is the menu group id, so onRequestPermissionsResult can tell
                // which sound type was wanted; the item position waits in pendingRingtoneType.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuGroupId);
            } else {
                // Explain why the permission is needed before asking again.
                String text = getString(R.string.file_save_permission_request);
                showPermissionDialog(text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // OK requests the permission. Cancel, any other button and a
                                // dismissal all forget the pending choice, so nothing stays
                                // pending for a later permission result.
                                switch (id) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from pendingRequestCode, which
                                        // still holds menuGroupId unless another request replaced
                                        // it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio233272.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
        } else {
            // We already have permission to write to external storage.
            switch (menuGroupId) {
                // With the permission already present, the group id selects the RingtoneManager
                // type and unknown groups do nothing. In every case the pending choice is cleared
                // below.
                case RINGTONE_MENU_GROUP:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_MENU_GROUP:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_MENU_GROUP:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Forget the pending request because we just handled it.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * @brief Loads the playlist from the cached JSON file.
     * @param expirationMillis Maximum age of the cached playlist.
     */
    private void loadPlaylistWithMaxAge(long expirationMillis) {
        // Asks Audio233272_PlaylistManager to read the cached playlist JSON. The answer comes back
        // as a PLAYLIST_LOADED broadcast, which installs the playlist, or PLAYLIST_NOT_LOADED,
        // which makes the receiver expand the playlist from the resource arrays instead.
        Intent intent = new Intent(
                "com.garbevik.acdc.Audio233272.PlaylistManager.action.LOAD",
                null, this, Audio233272_PlaylistManager.class);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME",
                "Audio233272_playlist.json");
        // onCreate passes 0 while track info is being restored and REFRESH_PERIOD_MILLISECS
        // otherwise; onRestart always passes REFRESH_PERIOD_MILLISECS.
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
        startService(intent);
    }

    /**
     * @brief Posts showing the track info dialog with the given metadata.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 result) {
        // Clearing the pending fields first ends the retrieval as far as the rest of the activity
        // is concerned. The progress dialog's cancel listener checks pendingTask and now finds
        // nothing to cancel, and onSaveInstanceState no longer stores the item.
        pendingTask = null;
        pendingItem = null;
        // The dialog work is posted to the handler, which belongs to the main thread. That way the
        // dialog calls and field writes below happen on the UI thread, whatever thread called this
        // method.
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog, not dismissDialog, discards the managed progress dialog. The
                    // next request therefore creates it again through onCreateDialog, with a fresh
                    // cancel listener.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null result, or the object returned by TrackInfo2.empty() compared by
                    // reference, means there is no stream data. Only the item's own title and
                    // description are then shown.
                    if (result != null && result != TrackInfo2.empty()) {
                        String lineBreak = System.getProperty("line.separator");

                        // Example: item title "Radio" and stream song title "Song" make trackTitle
                        // "Radio", two line separators, then "Song". An empty song title keeps
                        // just "Radio".
                        if (result.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // An online value of 0 reads as offline; any other value reads as online.
                        String online = (result.online != 0) ?
                                getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        // Builds five lines of stream statistics: online status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, each
                        // formatted from a string resource.
                        trackShoutcast = online + lineBreak
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + lineBreak
                                + getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + lineBreak
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineBreak
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are set empty, so prepareDialog hides those sections.
                    // Only the title, the stream statistics and the item's description can appear
                    // in this dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    scrollY = 0;
                    // showingTrackInfo must be true before showDialog, because prepareDialog fills
                    // the view only while it is set. A scrollY of 0 starts the description at the
                    // top.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackHtml(item.url);
                }});
    }

    /**
     * update the shuffle icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // The indicator is looked up on every call, and nothing happens when the controls are
        // absent from the layout.
        ImageButton indicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SEQUENTIAL and any other value reset the drawable and use the inactive tint. SHUFFLE
            // keeps the current drawable and only switches to the active tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    Drawable full = getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(full);
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    Drawable defaultImage = getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(defaultImage);
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * set shuffle mode.
     * This stores the shuffle mode in the playlists, updates the icon,
     * saves the mode to shared preferences and shows a confirming message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Choosing SHUFFLE shuffles our playlist right away; switching back to SEQUENTIAL changes
        // only the mode field here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the mode on the service's Playlist too.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // The service's playlist is updated too, so the change applies to what is playing and not
        // just to the list shown here.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled on its own, unless isEqualTo reports it as
            // identical to ours, which was just shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isEqualTo(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // The mode's enum name goes into the shared AudioActivity preferences under PLAYLIST_MODE.
        // getPlaylistMode reads it back with valueOf, so stored values must stay names of
        // ShuffleMode constants.
        SharedPreferences settings =
                getSharedPreferences("com.garbevik.acdc.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes the change synchronously before returning.
                editor.commit();
            }
        }
        // Menu choices pass null, so no toast shows; the indicator button passes a confirmation
        // message.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * update the repeat icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF and any other value use the plain repeat icon with the inactive tint. ONE_TRACK
            // switches to the repeat-one icon and ALL_TRACKS to the plain icon, both with the
            // active tint.
            switch(repeatMode) {
                case OFF:
                    Drawable offImage = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(offImage);
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    Drawable singleImage = getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(singleImage);
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    Drawable allImage = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(allImage);
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    Drawable defaultImage = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(defaultImage);
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * set repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // The service gets the mode through its own setter and our playlist through its field, so
        // both follow the choice even when the service holds a different playlist object. The name
        // is then stored under REPEAT_MODE for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences settings =
                getSharedPreferences("com.garbevik.acdc.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * show the permission dialog.
     * @param message  Explanation of what we want the permission for.
     * @param accepter Handles the dialog buttons.
     * @param dismisser Handles cancelling the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener accepter,
                                      DialogInterface.OnCancelListener dismisser) {
        // OK and Cancel share one click listener, which tells them apart by the which argument. A
        // cancel, such as the back button, reaches the separate cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, accepter)
                .setNegativeButton(android.R.string.cancel, accepter)
                .setOnCancelListener(dismisser)
                .create()
                .show();
    }

    /**
     * @brief Shows either the play or the pause button.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        // Pause shows only when the caller reports playing and the service holds our playlist.
        // While the service plays another playlist, this screen keeps the play button visible.
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @brief Returns true if the cached file of the given URL exists.
     */
    private boolean isCachedFileExisting(String url) {
        // The checks short-circuit, so without a cache service, or with a null or empty URL, the
        // result is false and getFilePath is never called. Otherwise the file at the cache path
        // must exist.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * @brief Returns true if the passed html is not the same as the last bad html.
     */
    private boolean isNewTrackHtml(String html) {
        // A null URL counts as not new, and so does the URL stored in lastBadHtml. In both cases
        // prepareDialog shows empty info for the live stream without fetching again.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * @brief Asks user if we should give this app permission to write system settings.
     * @param menuGroupId  The group of the menu item that the user selected.
     * @param index        The index of the selected item.
     */
    private void requestWriteSettingsPermission(int menuGroupId, int index) {
        // The choice is stored first because the answer arrives later. After the settings screen
        // closes, onActivityResult picks up these fields and continues with
        // checkStoragePermission.
        pendingRequestCode = menuGroupId;
        pendingRingtoneType = index;

        String text = getString(R.string.write_settings_permission_request);
        showPermissionDialog(text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        // Only OK leaves the choice pending and opens the settings screen; Cancel,
                        // other buttons and a dismissal forget it.
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            // Yes. Launch the settings screen for this app.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry. WRITE_SETTINGS_REQUEST_CODE identifies the return in
                                // onActivityResult.
                                permIntent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(permIntent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * @brief Hands the loaded playlist to the audio service, keeping the service's
     * selected track and player state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. When the service has a playlist,
        // the new one inherits its selected track and player state before the service is switched
        // over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Runs when the service holds a different object than this activity's playlist
                // field, which callers have already set to newPlaylist. If the service's list is
                // not the same playlist by isSamePlaylist, the method returns and the service
                // keeps its own list.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's index. When that index is -1 or no longer points
                    // at the item the service is playing, the item is searched for in the new
                    // playlist, first as an item and then by URL; -1 means it was not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An invalid index, including -1, leaves the new playlist's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is copied whenever the service has a playlist, including when it
                // was the very same object.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or the two match. The service then takes
            // the new object with its start position reset to 0, and its autoplay setting is left
            // unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * @brief Shows a toast.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // A single Toast is created on first use and reused, so a new message replaces the one
            // on screen rather than waiting behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * @brief Applies the toolbar theme colors to the player views.
     * @param color  The active color, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarTheme(int color) {
        // Color.WHITE is the int -1, so the -1 that onCreate passes means no color and takes this
        // branch, reading the text color of the toolbar theme. Without a toolbar theme,
        // activeColor keeps its value, which starts as 0xDFFFFFFF.
        if (color == Color.WHITE) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        // Example: with no toolbar theme resource, inactiveColor simply equals activeColor, so
        // modes that are on and off are tinted alike.
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        // Play, pause, previous, next, the title and both time texts get the active color. Shuffle
        // and repeat start with the inactive tint until updateShuffleIcon and updateRepeatIcon
        // retint them for their modes. The local titleView and currentTimeView here shadow the
        // fields and do not cache the views.
        ImageView playIcon =
                (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon =
                (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView =
                (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView =
                (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevIcon =
                (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon =
                (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTimeTextView =
                (TextView) findViewById(R.id.time_total);
        if (trackTimeTextView != null) {
            trackTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     *  Sets the given playlist item as ringtone, notification or alarm sound.
     *  @param position      The position of the selected item in the Playlist.
     *  @param ringtoneType  The RingtoneManager type of the sound.
     */
    private void setItemAsSound(int position, int ringtoneType) {
        // Checks run in order: mounted external storage, a playlist, a valid position giving an
        // item, then not a live stream, and for ringtones a phone. Each failing check shows a long
        // toast, and nothing is saved.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set live streaming track as ringtone.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A device without telephony can't have a phone ringtone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The saving itself happens in SetRingtoneService, which is given the
                        // item, the playlist folder and the sound type. Its result comes back as a
                        // broadcast that SetRingtoneReceiver receives.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }

        // Without external storage we cannot save a ringtone.
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @brief Sets the total time text.
     */
    private void setTotalTimeText(String text) {
        // The view is looked up once and cached; if the layout has no such view, the text is
        // dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     *  Starts playing the track at the given position of the playlist.
     *  @param index    The index of the selected item in the playlist.
     */
    private void playTrackAt(int index) {
        // The index is set before the playlist is handed to the service, so the service receives
        // the chosen track as current.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so before the adapter exists only the playlist's index
        // changes and no playback starts.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        // Without a service reference nothing is started either, because the play action and the
        // service class are taken from audioService.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent startPlayerIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            // The same intent starts playback of TRACK_INDEX and, when not yet bound, also serves
            // for binding.
            startPlayerIntent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", index);
            startService(startPlayerIntent);

            // Reset the title view so that it gets looked up again.
            titleView = null;

            // serviceStarting keeps onStart from binding a second time while this bind is in
            // progress. If already bound, the seek bar is refreshed right away.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(startPlayerIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    /**
     * @brief Sets the current time text.
     */
    private void setCurrentTimeText(String text) {
        // Looked up once and cached like the total time view; AudioServiceReceiver and
        // progressUpdater write through it on every update.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * @return The name of the analytics event.
     */
    private static String getEventName() {
        // Always returns "audio_event", since "Audio".toLowerCase() gives "audio".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     *  Returns the name of the type of sound.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName;
        // Maps the three RingtoneManager types to display names for toasts. Any other value throws
        // IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM.
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * @brief Sets the status text and shows it in the title view.
     */
    private void setTrackTitleText(String text) {
        // statusText is saved in onSaveInstanceState and compared with the no-track string by
        // AudioServiceReceiver, so every title change goes through here.
        statusText = text;
        // titleView is cleared by playTrackAt and onStop, and updateSeekBarState fills the title
        // only while it is null. This lookup is therefore also what stops that refill.
        if (titleView == null) {
            titleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * @brief Expands the playlist from the resource arrays, then saves it to the cached JSON file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.garbevik.acdc.Audio233272.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio233272_PlaylistManager.class);
        // The builder is given only id, modes and owner, without addTracks. The result goes into
        // the manager's current-playlist slot before the EXPAND request, which names the four
        // resource arrays, is started.
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        // The id is the same one onCreate gives the playlist it builds directly.
        builder.id = "Audio233272/playlist_715705_547916_233272";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = this.getClass().getName();
        Audio233272_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio233272_track_files);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio233272_track_titles);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio233272_track_descriptions);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio233272_track_types);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME",
                "Audio233272_playlist.json");
        // SAVE_AFTER_EXPANDING, together with FILENAME, asks for the expanded list to be stored in
        // the JSON file that loadPlaylistWithMaxAge and savePlaylist also use.
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status, or until onStop stops it.
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the recycler view and restores the scroll position.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // The adapter is created once, with this activity passed as its first three arguments
            // and the row layout for this screen. Later playlists are swapped in with setPlaylist,
            // so the recycler view keeps the same adapter.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio233272));
            }
            else  {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the saved list position.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                // listIndex is written by saveListPosition in onPause and before a refresh; with
                // nothing saved, the list starts at position 0.
                int newIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(newIndex);
                }
            }

            // Plays the first track only if the service is stopped, or paused on a different
            // playlist; a service paused on our playlist keeps its place. Once a playlist and a
            // service both exist, the flag is cleared whether or not playback started.
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean isPlaylistServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlaylistServicePlaylist) {
                    playTrackAt(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * @brief Determines the current repeat mode, preferring the saved one.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // When preferences exist, the result is always the saved name or OFF. The playlist and
        // service fallbacks below therefore run only if getSharedPreferences gives null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.garbevik.acdc.AudioActivity", 0);
        if (settings != null) {
            String repeatModeName =
                    settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * @brief Determines the current shuffle mode, preferring the saved one.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Follows the same rules as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as
        // the default; an unknown stored name makes valueOf throw.
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences settings = getSharedPreferences("com.garbevik.acdc.AudioActivity", 0);
        if (settings != null) {
            String playlistModeName = settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * @brief Saves the list position, the player state and the selected track.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, as with an empty list or no fully
            // visible row, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // getPreferences is private to this activity and separate from the shared
            // AudioActivity file that holds the modes.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
     * @brief True if the service is playing our playlist.
     */
    private boolean isPlaylistPlaying() {
        // Checks only that the service holds the same playlist by isSamePlaylist, not whether it
        // plays. A paused or stopped service on our list also gives true, so callers add isPlaying
        // or state checks where they need them.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * @brief True if this app may write system settings.
     */
    private boolean canWriteSystemSettings() {
        // Below API level M there is no run-time check for this, so true is returned.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this));
    }

    /**
     * @brief True unless the device is known to have no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE means no
        // phone, which hides the ringtone menu item and makes setItemAsSound refuse ringtones.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * @brief Starts the refresh animation, or remembers to start it once the action exists.
     */
    private void startRefreshAnimation() {
        // Before onCreateOptionsMenu has run, refreshMenuItem is null, so progressStarted records
        // the request and onCreateOptionsMenu replays it. With the item present, the flag is
        // cleared after expanding.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    /**
     * @brief Stops the refresh animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing progressStarted also cancels a request that was still waiting for the menu
        // item.
        progressStarted = false;
    }

    /**
     * @brief Updates the seek bar, the time texts and the play/pause buttons
     * from the state of the service.
     */
    private void updateSeekBarState() {
        // Looked up again on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds our playlist. Otherwise it is only
            // disabled and keeps its old progress and listener.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Without a current track the bar is reset to 0 but stays enabled, and the time
                // texts are left unchanged.
                if (audioService.hasTrack()) {
                    // Max and progress use the same units as getDuration and getPosition, which
                    // TimeFormatter turns into text; -1 from either shows as 0:00.
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after playTrackAt or onStop, and only then is the title
                    // refilled from the service's now-playing text.
                    if (titleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second progressUpdater loop only while playing; a pause or
                    // stop lets it end on its own.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on every call, and it reacts only to user drags. It
                // seeks only while our playlist is in the service, but updates the time text on
                // every such drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * @brief Saves the playlist to the cached JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.garbevik.acdc.Audio233272.PlaylistManager.action.SAVE",
                null, this, Audio233272_PlaylistManager.class);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME",
                "Audio233272_playlist.json");
        // The manager takes the playlist from this static slot, which is filled before
        // startService hands over the SAVE request naming the JSON file.
        Audio233272_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * @brief Plays the tapped list item.
     * @param position The position of the tapped item.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position
        // starts that track.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * @brief Creates a menu of options for the list item that was held down.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Each item is added with the list position as its item id, which
                // onContextItemSelected reads back with getItemId. The track info item appears
                // only when the row has an item.
                contextMenu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone choice is left out on devices without a phone, the same test that
            // setItemAsSound applies.
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233272_activity_title);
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
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Continues the pending ringtone request once the user has granted
     * the permission to write system settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the return from the write-settings screen. Once writing is allowed and a choice
        // is still pending, the flow continues with the storage permission; otherwise the choice
        // is dropped, and super runs in every case.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    checkStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle clicks on the player controls.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int i = v.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    // The play button always hands our playlist to the service first, so it
                    // switches the service back to this list even if it held another. The track is
                    // the playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", trackIndex);
                    // Play is sent as a start intent with PLAYER_TYPE 0, the same value onStart
                    // uses when binding.
                    intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                // Pause and stop are sent to the service without checking which playlist it holds.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.prev) {
                // While the service holds our list, previous and next go to the service. Otherwise
                // only the selection in our list moves, and the adapter is told to redraw.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                // Otherwise just select the previous item.
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                // Otherwise just select the next item.
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.indicator_shuffle) {
                // The button toggles: SEQUENTIAL turns shuffle on and any other mode turns it off,
                // each with a confirming toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (i == R.id.indicator_repeat) {
                // Cycle through Off, Repeat One and Repeat All.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handle the user's choice of menu item in the context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        // An item id of -1 carries no list position and goes to the superclass.
        if (position == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {

            // Each sound group first needs permission to write system settings. When it is present
            // the storage permission is checked next; otherwise the settings screen is offered and
            // the flow resumes in onActivityResult.
            case RINGTONE_MENU_GROUP:
                if (ringtoneMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        checkStoragePermission(RINGTONE_MENU_GROUP, position);
                        break;
                    }
                    requestWriteSettingsPermission(RINGTONE_MENU_GROUP, position);
                }
                break;

            case NOTIFICATION_MENU_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        checkStoragePermission(NOTIFICATION_MENU_GROUP, position);
                        break;
                    }
                    requestWriteSettingsPermission(NOTIFICATION_MENU_GROUP, position);
                }
                break;

            case ALARM_MENU_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        checkStoragePermission(ALARM_MENU_GROUP, position);
                        break;
                    }
                    requestWriteSettingsPermission(ALARM_MENU_GROUP, position);
                }
                break;

            // The share text comes from buildNowPlayingText, or names the app when that is empty,
            // and is sent as plain text with ACTION_SEND. A missing item or playlist gives a toast
            // instead.
            case SHARE_MENU_GROUP:
                if (shareMenuEnabled) {
                    Intent sharingIntent;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String content = buildNowPlayingText(selectedItem);
                            if (content.length() == 0) {
                                content = getString(R.string.listening_to,
                                        ColorUtils.getLabel(this, appNameRes));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, content);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            sharingIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        sharingIntent = null;
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;

            case TRACK_INFO_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        // showDialog triggers onPrepareDialog for this id, and that is where the
                        // retrieval for pendingItem starts.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Downloads are offered only for cacheable items that are not live streams. A bound
            // cache service is called directly; otherwise a DOWNLOAD intent starts it, with
            // AUTOPLAY true for this group and false for the manual one.
            case AUTO_CACHE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, true);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.garbevik.acdc.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case MANUAL_CACHE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, false);
                            break;
                        }
                        Intent intent = new Intent(
                                "com.garbevik.acdc.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the choice is ignored.
            case CANCEL_DOWNLOAD_MENU_GROUP:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            // Play now and play behave the same, both starting the selected row through
            // playTrackAt.
            case PLAY_NOW_MENU_GROUP:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case PLAY_MENU_GROUP:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pauses the service if it is playing the selected track.
            case PAUSE_MENU_GROUP:
                // Pause and stop act only when the selected row is the current track of our
                // playlist inside the service; other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;

            // Stops the service if it is playing the selected track.
            case STOP_MENU_GROUP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            // Moves the track position back to the beginning.
            case RESTART_MENU_GROUP:
                // Restart seeks the service to 0 if the row is playing in our list, and resets the
                // stored cache progress for the row's URL. The list is redrawn if either happened;
                // without a cache service, a non-current row is left alone.
                if (audioService != null && playlist != null) {
                    boolean changed;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.urlAt(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file through a bound cache service, or otherwise through a
            // DELETE intent that starts the service.
            case DELETE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                            break;
                        }
                        Intent intent = new Intent(
                                "com.garbevik.acdc.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
                        startService(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group ends here and returns true to consume the selection; unknown groups
        // have already returned the superclass result above.
        return true;
    }

    /**
     * @brief Creates the player UI and loads or builds the playlist.
     * @param savedInstanceState The saved state, or null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio233272_activity_title);

        // Set up the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the music controls into the stub, and View.NO_ID leaves the inflated root with
        // the id from its own layout. If nothing is inflated, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control routes clicks to onClick, which dispatches on the view id; missing
        // controls are skipped.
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

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the recycler view and layout manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring itself again when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share paths use it to name the app when there is no track text.
        if (appNameRes == -1) {
            appNameRes = ColorUtils.getAppNameResId(this);
        }

        // True if the track info dialog was showing or being prepared.
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when a retrieval was pending or the dialog was open. It makes
        // the cached playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingItem != null || showingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Status text preserves an error message while the screen rotates.
            statusText = savedInstanceState.getString("StatusText");
            // A saved status text, such as an error message, is put back into the title straight
            // away.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // needsPlaylistRefresh starts false on every creation and is not restored from saved
        // state.
        needsPlaylistRefresh = false;

        // When the manager is idle, an expandable playlist is loaded through it and arrives by
        // broadcast. A non-expandable one is built here from the four resource arrays and bound at
        // once.
        if (!Audio233272_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio233272_track_types, R.array.Audio233272_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the cached playlist; force a reload while restoring track info.
                long expiration = (!showingTrackInfo && !restoringTrackInfo) ?
                        REFRESH_PERIOD_MILLISECS : 0L;
                loadPlaylistWithMaxAge(expiration);
            } else {
                // Create the playlist from the resource arrays.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.id = "Audio233272/playlist_715705_547916_233272";
                // addTracks returns the builder that is configured and built next, with the saved
                // shuffle and repeat modes.
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio233272_track_files,
                        R.array.Audio233272_track_titles,
                        R.array.Audio233272_track_descriptions,
                        R.array.Audio233272_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.owner = this.getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // While the manager is busy, a fresh start recomputes the expandable flag and a
            // restore keeps the saved flags. The playlist itself arrives later by broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio233272_track_types,
                        R.array.Audio233272_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the PlaylistManager is busy expanding, show progress.
            if (Audio233272_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make sure volume controls relate to the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The controls are tinted from the toolbar theme until onToolbarSwatchReady calls
        // applyToolbarTheme again.
        applyToolbarTheme(-1);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Creates the track info dialog and the progress dialog shown while getting track info.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so prepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo, so prepareDialog and
                                // the saved state stop treating the dialog as open.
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

            case DIALOG_GETTING_TRACK_INFO:
                // Show a progress spinner that can be cancelled.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, so the spinner shows no amount of progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // Cancelling acts only while a task is pending. The task is
                                // cancelled with interruption allowed, both pending fields are
                                // cleared, and the dialog is removed so it is rebuilt next time.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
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
     * {@inheritDoc}
     * <p>
     * Sets up the share and refresh actions.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem =
                    menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // With an expandable playlist the refresh item is kept, and a spinner requested earlier
        // starts now. Otherwise the item is removed and refreshMenuItem stays null, so
        // startRefreshAnimation only records requests.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the refresh animation if it was requested before the action existed.
            if (progressStarted) {
                startRefreshAnimation();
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

        // A running retrieval is cancelled, and the pending item and the service reference are
        // dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Responds to the user choice from the options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {

            // The shuffle choices return false, so after the mode is set the superclass also sees
            // the item. The repeat choices return true only when a playlist exists.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            // Saves the list position, then expands and saves the playlist again.
            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistAdapter can return to it
                // after the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Stop is sent to the service whichever playlist it holds.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // Shares the current track.
            case R.id.share:
                String content = "";

                // The service's now-playing text is preferred, skipping the no-track placeholder,
                // and the current item's URL is appended when showsUrl allows it. With no track
                // loaded, the playlist's selected item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        content = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (content.length() > 0) {
                            content += " ";
                        }
                        content += currentItem.url;
                    }
                }
                // Otherwise use the selected track of the playlist.
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        content = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Because of the app-name fallback, a share is always sent with some text.
                if (content.length() == 0) {
                    content = getString(R.string.listening_to,
                            ColorUtils.getLabel(this, appNameRes));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(sharingIntent);
                result = true;
                break;

            // Always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;

            default:
                result = false;
        }
        // super runs only for items not handled here or handled with a false result.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Saves the list position whenever the activity goes into background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saving here covers every departure from the screen, so refreshPlaylistAdapter can scroll
        // back after the playlist is reloaded.
        saveListPosition();
        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change follows.
        configChanging = false;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Fills the track info dialog, or starts retrieving the track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        prepareDialog(id, dialog);
    }

    private void prepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The dialog is filled only while showingTrackInfo is set. Each section (artist,
                // album, year, stream statistics and description) has a heading, an underline and
                // a text view, shown together when its text is non-empty and hidden together
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            titleView.setText(trackTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Set the Artist text.
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistUnderlineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistUnderlineView != null) {
                            artistUnderlineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistUnderlineView != null) {
                            artistUnderlineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the Album text.
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumUnderlineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumUnderlineView != null) {
                            albumUnderlineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumUnderlineView != null) {
                            albumUnderlineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the Year text.
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearUnderlineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearUnderlineView != null) {
                            yearUnderlineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearUnderlineView != null) {
                            yearUnderlineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the shoutcast metadata, such as listeners and bitrate.
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastUnderlineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastUnderlineView != null) {
                            shoutcastUnderlineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastUnderlineView != null) {
                            shoutcastUnderlineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Set the description.
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionUnderlineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            (TextView)trackInfoView.findViewById(R.id.description_text);
                    // The description section also restores scrollY, which onCreate may have
                    // brought back from saved state.
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionUnderlineView != null) {
                            descriptionUnderlineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once laid out.
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionUnderlineView != null) {
                            descriptionUnderlineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) { descriptionTextView.setVisibility(View.GONE); }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                // The retrieval depends on the item: live streams fetch remote metadata for the
                // URL, assets open a file descriptor under the playlist folder, and other items
                // are read from the URL. Each task is stored in pendingTask so the progress dialog
                // can cancel it.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {

                        // Fetch the stream's metadata unless it failed before.
                        if (isNewTrackHtml(item.url)) {
                            // Remote metadata is fetched only for a URL that isNewTrackHtml
                            // accepts; otherwise the dialog opens at once with empty info.
                            pendingItem = item;
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(
                                    new Audio233272TrackInfoCallback(this, item));
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                        else {
                            showTrackInfoDialog(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;

                        TrackCallback listener = new Audio233272TrackCallback(this, item);

                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String filename = item.url;
                                String directory = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and URL "a.mp3" give the asset path
                                // "music/a.mp3"; a null or empty folder leaves "a.mp3".
                                String path = directory != null && !"".equals(directory)
                                        ? directory + "/" + filename : filename;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Audio233272ShowEmptyInfoRunnable(this, item));
                            }
                        } else {
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
                            pendingTask = localTask;
                            localTask.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, a posted Audio233272UnableToastRunnable takes over.
                    handler.post(new Audio233272UnableToastRunnable(this));
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * Checks the items for the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Checks the submenu items that match the saved modes. Any mode other than SEQUENTIAL
        // checks the shuffle-on item, and an unknown repeat mode checks repeat-off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem checkItem = subMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int menuGroupId, String permissions[], int[] grantResults) {
        switch (menuGroupId) {
            case RINGTONE_MENU_GROUP: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_MENU_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_MENU_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                // Any other code is passed to the superclass, and the pending choice is cleared in
                // every case.
                super.onRequestPermissionsResult(menuGroupId, permissions, grantResults);
                break;
        }

        // Forget the pending request because we just handled it.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Refreshes the expandable playlist when the activity is restarted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status starts a new
        // expansion, a SAVED status loads the cache if it is at most one day old, and other
        // statuses change nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio233272_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(REFRESH_PERIOD_MILLISECS);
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
     *  Marks that the configuration is changing.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change as in progress without retaining anything itself.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Saves the track info dialog state and the refresh state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is stored only when set, so onCreate reads null and restores nothing pending.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog shows; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        // The text fields are saved even when no dialog is showing, so they hold the last dialog's
        // contents.
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        // These flags let onCreate restore the refresh action and spinner state when the manager
        // is still busy after a rotation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceStarting) {
            // Binding happens once per start. serviceStarting blocks a second bind until onStop
            // resets it, and BIND_AUTO_CREATE creates the service if it is not running.
            serviceStarting = true;

            Intent startPlayerIntent = new Intent("com.garbevik.acdc.audio.action.START",
                    null, this, AudioService.class);
            startPlayerIntent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
            bindService(startPlayerIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered in onStop, so the screen
        // reacts to these broadcasts only between onStart and onStop.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garbevik.acdc.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garbevik.acdc.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garbevik.acdc.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garbevik.acdc.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garbevik.acdc.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.garbevik.acdc.Audio233272.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garbevik.acdc.Audio233272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garbevik.acdc.Audio233272.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garbevik.acdc.Audio233272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garbevik.acdc.Audio233272.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // When no service holding our playlist is connected yet, the bar is disabled;
        // onServiceConnected calls updateSeekBarState again once the service is there.
        updateSeekBarState();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Saves the expandable playlist, unbinds from the service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to its JSON file unless the manager is already saving
        // or expanding.
        if (playlistExpandable &&
                !Audio233272_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache-state task is cancelled, so its loop stops between items.
        if (statsTask != null) {
            statsTask.cancel(true);
            statsTask = null;
        }

        // Unbinding also covers a bind that is still in progress, and both flags are reset so the
        // next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Clearing these views makes the next title update and updateSeekBarState look them up
        // again. The spinner is stopped because the broadcast that would end it can no longer be
        // received.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * @brief Applies the toolbar swatch colors to the music controls.
     * @param color      The swatch color, or -1 if none.
     * @param textColor  The text color for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // Color.WHITE, the int -1, means no swatch, so the controls keep their background; the
        // text color is applied in both cases.
        if (color != Color.WHITE) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // Sets audio_main as the content view; onCreate then looks up the controls stub and the
        // recycler view in it.
        setContentView(R.layout.audio_main);
    }

    /**
     *  @brief Receives broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            }
            else if ("com.garbevik.acdc.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     *  @brief Receives broadcasts from Audio233272_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Playlist loaded from the cached JSON file.
            if ("com.garbevik.acdc.Audio233272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes. Example: a bound service holding no
                // playlist, or one that isSamePlaylist matches with the current playlist, gives
                // true; a missing service, or one holding another playlist, gives false, and that
                // playlist is left in the service.
                boolean replaceServicePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Preserve the repeat & shuffle mode for the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio233272_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist hands over the playlist when the service's list matches;
                    // replaceServicePlaylist below repeats the handover in the cases decided
                    // above.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written straight back to the JSON file through
                    // savePlaylist.
                    savePlaylist();

                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The seek bar and blinking are brought in line with the new object, and the
                    // blink restarts if the service is paused on this list.
                    updateSeekBarState();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) { blinker.start(); }
                    }
                }
            }
            else if ("com.garbevik.acdc.Audio233272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A NOT_LOADED result falls back to expanding the playlist from the resource
                // arrays, which also starts the refresh spinner.
                expandPlaylist();
            }

            // Playlist expanded from the resource arrays.
            else if ("com.garbevik.acdc.Audio233272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Makes the same decision as for a loaded playlist, but the expanded result is not
                // saved here. The refresh spinner is stopped even when no playlist was available.
                boolean replaceServicePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio233272_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }

            else if ("com.garbevik.acdc.Audio233272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }

            // Errors reported by the playlist manager.
            else if ("com.garbevik.acdc.Audio233272.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException on an unknown status name. Of the
                    // known statuses, only ERROR_EXPANDING is acted on, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
                    switch (playlistStatus) {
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

    /**
     *  @brief Receives broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * @brief Receives broadcasts from AudioService reporting state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds our playlist.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.garbevik.acdc.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.garbevik.acdc.extra.STATE");
                intent.getIntExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button, stops blinking and resets the position to
                    // 0:00, while the title takes the service's now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Reset the position.
                        if (seekBar == null) {
                            // The bar may have been cleared by onStop, so it is looked up again
                            // before being reset.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseVisibility(false);
                        if (blinker != null && currentTimeView != null)  {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no-track text, which
                        // stays.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }
                        break;

                    // updateSeekBarState sets the new duration and restarts the progress loop for
                    // the playing track.
                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseVisibility(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused. Show play button and start blinking.
                    case Paused:
                        // The play button returns, and the current time starts blinking to mark
                        // the pause.
                        updatePlayPauseVisibility(false);
                        if (blinker != null) { blinker.start(); }
                        break;

                    default:
                        break;
                }

                // Refresh the list to update the 'currently playing' indicator.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }

            else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only after a seek bar has been looked up; a missing extra
                // counts as 0.
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.garbevik.acdc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                }
            }

            else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Only show a track title when not stopped.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            }

            else if ("com.garbevik.acdc.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }

            // Show the error message as the track name.
            else if ("com.garbevik.acdc.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * @brief Updates the cache states of the playlist items from the player state.
     */
    final class CacheStateTask extends AsyncTask {

        /**
         * Runs on a background thread and reads the playlist, cacheService and audioService fields
         * directly. It returns whether any cache entry changed, so onPostExecute knows whether to
         * redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item. Its comparison result never matters then, because every use of
                    // isCurrent also needs playingOurs.
                    AudioItem currentItem = playingOurs ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so cancelling from onStop ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // Clear the cached flag if the file is no longer there.
                                if (cacheItem.downloaded && !(storageAvailable && isCachedFileExisting(url))) {
                                    // A file marked downloaded but missing, or any downloaded file
                                    // while isCacheEnabled is false, is marked not downloaded.
                                    cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued cacheable items that are not live
                                // streams start downloading. Items still marked playing or
                                // streaming that are not the service's current item on our
                                // playlist are set to STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingOurs || !isCurrent)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of our playlist then gets STREAMING, PLAYING or
                            // PAUSED from the service state; a stopped service leaves its status
                            // alone.
                            if (playingOurs && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked against the files.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (cacheService.contains(url) && cacheService.getItem(url).downloaded
                                    && !(storageAvailable && isCachedFileExisting(url))) {
                                cacheService.setDownloaded(url, false);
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
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
