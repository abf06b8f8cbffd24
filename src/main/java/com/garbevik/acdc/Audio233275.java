/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, previous, next, seek, shuffle and repeat controls. The playlist
 * is either built directly from resource arrays in onCreate, or loaded and expanded by the
 * Audio233275_PlaylistManager service, whose results arrive as broadcasts that
 * PlaylistManagerReceiver turns into a new playlist handed to the player service. onStart binds
 * the player service and registers three receivers, and onStop saves, unbinds and unregisters
 * them, so the two must stay paired. Shuffle and repeat modes are kept in shared preferences and
 * mirrored onto the local playlist, the service's playlist and the indicator buttons. The
 * per-track context menu sets ringtones through a write-settings and storage-permission chain,
 * shares a track label, manages cached copies and fetches track information shown in dialogs 3
 * (progress) and 2 (details).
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

public class Audio233275 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Named preference file for the shuffle and repeat modes; the scroll index, player state and
     * current track go to the activity's own getPreferences store instead (see savePreferences).
     */
    private final static String PREFS_NAME = "com.garbevik.acdc.AudioActivity";
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    private final static String PREF_PLAYER_STATE = "playerState";
    private final static String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Context-menu group ids: onContextItemSelected switches on the group id and reads the
     * playlist position from the item id, so each group value here and among the MENU_ID_
     * constants below must stay distinct.
     */
    private final static int RINGTONE_GROUP = 1;
    private final static int NOTIFY_GROUP = 2;
    private final static int ALARM_GROUP = 3;
    private final static int SHARE_GROUP = 4;
    private final static int MENU_ID_TRACK_INFO = 6;
    private final static int MENU_ID_CACHE_STREAM = 11;
    private final static int MENU_ID_CACHE_DOWNLOAD = 12;
    private final static int MENU_ID_CANCEL_DOWNLOAD = 13;
    private final static int MENU_ID_PLAY_TRACK = 14;
    private final static int MENU_ID_PLAY_TRACK_ALT = 15;
    private final static int MENU_ID_PAUSE_TRACK = 16;
    private final static int MENU_ID_STOP_TRACK = 17;
    private final static int MENU_ID_RESET_PLAYBACK_POSN = 18;
    private final static int MENU_ID_CLEAR_CACHEITEM = 19;

    /**
     * The first three codes are sent with the storage permission request and also pick the
     * ringtone type in requestPermissionAndSet and onRequestPermissionsResult;
     * REQUEST_CODE_WRITE_SETTINGS comes back through onActivityResult instead.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SETTINGS = 2;
    private static final int REQUEST_CODE_ALARM_SETTINGS = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    /**
     * -1 marks the app-name resource as not yet resolved; onCreate fills it in, and the share
     * actions use it for the fallback label.
     */
    int appNameResId = -1;
    /**
     * -1 in both means no ringtone request is waiting; every dialog outcome and permission result
     * resets them to -1 so a later callback cannot replay an old request.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite the name, the value stored here is the playlist position that onContextItemSelected
     * passes as the second argument, later handed to setRingtone as its position index.
     */
    private int pendingRingtoneType = -1;
    static private boolean autoStartEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; only isParentReachable
     * reads it here.
     */
    static private AndromoActivity.ActivityHelper activityHelper =
            new AndromoActivity.ActivityHelper();
    /**
     * Set true when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheSession cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Both tints start equal; applyColorTheme recomputes them from the theme or the toolbar
     * swatch, and the indicator methods pick between them to show on or off.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    private int toolbarColor;

    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bindService
     * call already made; onStop unbinds when either is set, so a bind still in flight is also
     * released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags gate both onCreateContextMenu and onContextItemSelected, so a disabled group is
     * neither offered nor acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Read by the blinker runnable: when true the next tick shows the time view, when false it
     * hides it.
     */
    private boolean blinkVisible = false;
    // Toggles the current time view while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Flipping after each tick makes successive ticks alternate visible and invisible,
                // which produces the blink.
                blinkVisible = !blinkVisible;
            }
        }
    });

    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 displays; onSaveInstanceState and onCreate carry
     * them across recreation so the dialog can be rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info fetch is pending; a non-null value restored in onCreate counts
     * as a running task.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Marked volatile so a write from any thread is seen by the next read; isNewTrackHtml compares
     * urls against it and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand; it
     * decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshAdapter and onServiceConnected start playback of track 0 and then clear it;
     * onCreate resets it to false.
     */
    private boolean refreshPending;

    private CacheStateUpdater cacheStateTask;
    /**
     * Created on the thread that builds the activity, so runnables posted by track-info callbacks
     * run on that thread's looper, where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;

    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner once the refresh item is found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * Builds the share or status label as "title (artist, album, year)" with missing parts
     * dropped, then the url when the item shows it, all wrapped in the listening_to string. For
     * example title "Song", empty artist, album "Best", year "1990" gives "Song (Best, 1990)". An
     * item with no title falls back to its url alone, and a null item or one with neither gives
     * "".
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String nowPlayingText;
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                nowPlayingText = title;
                // The parentheses are added only when at least one of artist, album or year is
                // present, so a title alone stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum)
                            nowPlayingText += ", " + album;
                        if (haveYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (haveYear)
                        nowPlayingText += year;
                    nowPlayingText += ")";
                }

                if (audioItem.showsUrl()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += audioItem.url;
                }
            }
            else {
                // Without a title no metadata is added and showsUrl is not consulted; the url, if
                // any, is the whole label.
                String uriString = audioItem.url;
                if (uriString != null && uriString.length() > 0)
                    nowPlayingText = audioItem.url;
                else
                    nowPlayingText = "";
            }
        }
        else {
            nowPlayingText = "";
        }
        // An empty label stays "" rather than being wrapped, so callers can test its length and
        // substitute the app-name label.
        String msg = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
        return msg;
    }

    /**
     * Stores the request, then asks for storage permission if it is missing, either after a
     * rationale dialog or directly; the answer arrives in onRequestPermissionsResult, which reads
     * pendingRingtoneType. With the permission already granted it sets the sound at once and
     * clears the pending values.
     */
    private void requestPermissionAndSet(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is true once the user has denied the permission before without
            // choosing not to be asked again, so a confirm dialog explains the request first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored field, which still holds requestCode unless another
                            // request replaced it while the dialog was open.
                            ActivityCompat.requestPermissions(Audio233275.this,
                                    new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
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
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else {
                // The request code comes back in onRequestPermissionsResult and selects ringtone,
                // notification or alarm there.
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                        requestCode);
            }
        }
        else {
            // Maps the request code to a RingtoneManager type: WRITE_EXTERNAL_STORAGE means
            // ringtone, NOTIFICATION_SETTINGS notification and ALARM_SETTINGS alarm; any other
            // code sets nothing.
            switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_NOTIFICATION_SETTINGS:
                setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_ALARM_SETTINGS:
                setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // Cleared so a later onActivityResult or permission callback cannot set the same sound
            // again.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the manager service to read the saved playlist JSON file; maxAgeMillis is passed
     * through with it, and the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent(
                "com.garbevik.acdc.Audio233275.PlaylistManager.action.LOAD",
                null, this,
                Audio233275_PlaylistManager.class);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233275_playlist.json");
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Completion point of a track-info fetch: it clears the task references at once, then on the
     * handler's thread removes the progress dialog 3, fills the trackInfo fields and shows dialog
     * 2. Artist, album and year are always blanked, so onPrepareDialog hides those rows for this
     * path.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio233275.this.removeDialog(3);
                    // The second test compares references with the instance TrackInfo2.empty()
                    // returns, so an empty result takes the title-only branch.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, two line
                        // separators, then the song title.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // An online value of 0 reads as offline and any other value as online.
                        trackInfoShoutcast = (info.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline))
                                        + newline + getString(
                                                R.string.metadata_current_listeners,
                                                        info.currentListeners, info.uniqueListeners)
                                        + newline + getString(
                                                R.string.metadata_peak_listeners,
                                                        info.peakListeners)
                                        + newline + getString(
                                                R.string.metadata_max_listeners,
                                                        info.maxListeners)
                                        + newline + getString(R.string.metadata_bitrate,
                                                        info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // The description comes from the playlist item, not from the fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing dialog 2 triggers onPrepareDialog, which copies the fields set above
                    // into its views.
                    showDialog(2);
                    isNewTrackHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon with the inactive tint; SHUFFLE only applies the
     * active tint and keeps the current icon.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * persists the mode name and optionally toasts. The local playlist is shuffled first so the
     * isEqualTo test below can skip a second shuffle of the same order.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist oldPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (oldPlaylist != null) {
            oldPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When isEqualTo reports a shared order, the shuffle above has already
                // reordered it, so it is not shuffled again. With no local playlist, the service's
                // playlist is always shuffled.
                if (playlist != null ? !oldPlaylist.isEqualTo(playlist) : true)
                    oldPlaylist.shuffle();
            }
        }
        // Persisted by name so getPlaylistMode can read it back with valueOf; commit writes
        // synchronously before returning.
        updateShuffleIndicator(mode);
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // Menu-driven changes pass null, so they change the mode without a toast.
        if (toastString != null && toastString.length() > 0)
            showToast(toastString);
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon and differ only by tint; ONE_TRACK switches
     * to the repeat-one icon.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then the local playlist, and the name is persisted for
     * getRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastString) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0)
            showToast(toastString);
    }

    /**
     * One listener serves both buttons, so callers switch on the button id; the cancel listener
     * covers dismissal by back or touch outside.
     */
    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener onClickListener,
            final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause only when the service is playing and holds this activity's playlist; while it
     * plays another playlist the play button stays visible here.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // isPlayingPlaylist is checked only when isPlaying is true, so a stopped service never
        // shows pause.
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the uri is null or empty; otherwise checks for
     * the file at the path the cache service maps the uri to.
     */
    private boolean cacheFileExists(final String uriString) {
        return cacheService != null && uriString != null && uriString.length() > 0
                && new File(cacheService.getFilePath(uriString)).exists();
    }

    /**
     * True for any non-null url that differs from lastBadHtml, so while lastBadHtml is null every
     * non-null url counts as new.
     */
    private boolean isNewTrackHtml(final String trackHtml) {
        return trackHtml != null && !trackHtml.equals(lastBadHtml);
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package; the return lands in onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which
     * continues to requestPermissionAndSet with the stored values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // ACTION_MANAGE_WRITE_SETTINGS takes a "package:" uri naming the app whose
                    // setting is shown.
                    intent.setData(Uri.parse("package:com.garbevik.acdc"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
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
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void updateServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Called before the playlist comparisons below.
                Playlist.prepare();
                // Callers assign the playlist field to the new playlist before calling, so this
                // asks whether the service already holds that playlist; if so the track matching
                // is skipped.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    // A different playlist returns early and leaves the service playing what it
                    // has.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = -1;
                    // Find out if the old playlist is still on the same track
                    int i = oldPlaylist.getCurrentIndex();
                    // -1 means the old playlist has no current track, so the matching falls
                    // through to the service's current item.
                    if (i != -1) {
                        index = AudioItem.areSame(
                                oldPlaylist.getItem(i),
                                        audioService.getCurrentItem()) ? i : -1;
                    }
                    if (index == -1) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            i = newPlaylist.indexOf(currentItem);
                            // Matches by item first, then by url, so a track whose entry was
                            // rebuilt during loading is still found.
                            index = i != -1 ? i : newPlaylist.indexOfUrl(currentItem.url);
                        }
                    }
                    // Select the same track in the new playlist
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state before it replaces the
                // old one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // startPosition is reset on every hand-over, as in playTrack and onClick.
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so quick repeated toggles replace its text instead
     * of queuing several toasts.
     */
    private void showToast(final String toastString) {
        if (toastString != null && toastString.length() > 0) {
            // The empty text is a placeholder; setText fills it on every call.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /**
     * -1 takes the active tint from the toolbar theme's text color; any other value is used as the
     * tint color itself, as onToolbarSwatchReady passes its text color. The inactive tint is
     * derived from the active one when the toolbar theme resolves.
     */
    private void applyColorTheme(int swatchColorIndex) {
        if (swatchColorIndex == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 leaves activeTint at its previous value.
            if (themeResId != 0)
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        } else
            activeTint = swatchColorIndex;
        // Without a toolbar theme the inactive tint equals the active one, so on and off
        // indicators look the same.
        inactiveTint = activeTint;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeTint);
        // Transport buttons, title and times take the active tint; the shuffle and repeat
        // indicators start inactive until their update methods recolor them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeTint);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeTint);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeTint);
    }

    /**
     * The first argument is a playlist position. It checks external storage, the playlist, the
     * index, live streams and, for ringtones, telephony, then starts SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type; each failed check shows a toast
     * instead.
     */
    private void setRingtone(final int positionIndex, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // Only the MEDIA_MOUNTED state proceeds; read-only or absent storage ends in the
        // no-external-storage toast.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(positionIndex) ?
                        playlist.getItem(positionIndex) : null;
                if (audioItem != null) {
                    // Live streams have no fixed file to set, so they are refused with a message
                    // naming the sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                          Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A device without phone service cannot take a ringtone, but notification and
                    // alarm sounds still proceed.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(
                                this,
                                SetRingtoneService.class);
                        intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra(
                                "com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                              Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it; a missing view makes the call do nothing.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * Selects the track locally, then, when the service is known, hands it this playlist with
     * start position 0 and autoplay off and sends a play intent carrying the index. Nulling
     * titleView lets updateSeekBar rewrite the title from the service. Without a service only the
     * local selection changes.
     */
    private void playTrack(final int positionIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(positionIndex);
        // recyclerView is set in onCreate and is dereferenced here without a check.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(positionIndex) : null;
        if (item != null) {
            if (audioService != null) {
                // The service gets the whole playlist so previous and next work from the chosen
                // index.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                // The same intent serves startService and, when not yet bound, bindService, so the
                // service is both started and connected.
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX",
                        positionIndex);
                startService(intent);
                // onStop also nulls titleView, so the next updateSeekBar reloads the now-playing
                // text.
                titleView = null;
                // When unbound, onServiceConnected later calls updateSeekBar; when bound it is
                // refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * Returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String name;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * statusText keeps the text even when the view is missing, so onSaveInstanceState can save it
     * and onCreate restore it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Publishes a seed playlist carrying only id, expand mode, modes and owner to the manager,
     * then asks it to expand from the resource arrays and save the result to the JSON file. The
     * reply comes as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs until one of
     * them stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garbevik.acdc.Audio233275.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio233275_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.id =
                "Audio233275/playlist_715705_547916_233275";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        // Set before startService, so the seed is in place when the request is sent.
        Audio233275_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio233275_track_files);

        intent.putExtra(
                "com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio233275_track_titles);

        intent.putExtra(
                "com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio233275_track_descriptions);

        intent.putExtra(
                "com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio233275_track_types);

        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME",
                "Audio233275_playlist.json");

        // Saving right after expansion lets a later loadPlaylist find the expanded file.
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, otherwise swaps the playlist into the existing one, then
     * scrolls to the index savePreferences stored. With refreshPending it starts track 0 when the
     * service is stopped, or paused on a different playlist.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist,
                        R.layout.audio_list_row_audio233275));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // Restore scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            // Needs both a playlist and a bound service; otherwise refreshPending stays set for
            // onServiceConnected.
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist
                        (audioService.getPlaylist());
                // A service playing, or paused on this same playlist, is left alone.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the stored name with OFF as default, so a first run gives OFF; valueOf needs a stored
     * name matching a RepeatMode constant. The playlist and service are consulted only when the
     * preference store is unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString(PREF_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup for shuffle: the default is SEQUENTIAL, and the playlist or service is asked
     * only without a preference store.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString(PREF_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else {
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, plus the playlist's player
     * state and current index; nothing is written before the layout manager exists.
     */
    private void savePreferences() {
        // Save the top item so we can restore scroll position
        if (layoutManager != null) {
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItem == RecyclerView.NO_POSITION) topItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", topItem);
                    if (playlist != null) {
                        // The state is stored by name in the activity's own preference store, not
                        // in PREFS_NAME.
                        prefsEditor.putString(PREF_PLAYER_STATE,
                                playlist.playerState.name());
                        prefsEditor.putInt(PREF_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service, a local playlist and isSamePlaylist reporting that the
     * service's playlist is this one; most controls use it to decide between driving the service
     * and changing the local selection.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings check, so it reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists the request
     * is stored in progressWhenReady instead.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * The flag is cleared even without a menu item, so a pending request does not start later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on each call and enables it only while the service plays this
     * playlist. With a track it sets max and progress from the service, shows "0:00" for a -1
     * position or duration, and schedules progressRunnable after 1000 ms while playing. A fresh
     * change listener is installed each time.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Any other case disables the seek bar, so the user cannot seek another playlist's
            // track from here.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The duration is used directly as the maximum, so progress and position share
                    // the service's units.
                    seekBar.setMax(audioService.getDuration());
                    // Only a nulled title view reloads the now-playing text, which keeps an error
                    // message set by the receiver from being overwritten.
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // Update current time
                    int currentProgress = audioService.getPosition();
                    if (currentProgress != -1) {
                        seekBar.setProgress(currentProgress);
                        setCurrentTime(TimeFormatter.format(currentProgress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        setTotalTime(TimeFormatter.format(totalTime));
                    else
                        setTotalTime("0:00");

                    // Update progress bar every second if is playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(
                            final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // fromUser filters out the programmatic setProgress calls made by
                        // progressRunnable and the receivers, so only drags seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                // Called here so the buttons match the state whenever the seek bar is refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the playlist to the manager's static slot before sending SAVE; the PLAYLIST_SAVED
     * reply is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garbevik.acdc.Audio233275.PlaylistManager.action.SAVE",
                null, this, Audio233275_PlaylistManager.class);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME",
                "Audio233275_playlist.json");
        Audio233275_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry uses the playlist position as its item id and its action as its group id;
     * onContextItemSelected reverses this mapping. Invalid positions add nothing.
     */
    @Override
    public final void onCreateContextMenu(
            ContextMenu contextMenu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the position holds an item.
                contextMenu.add(MENU_ID_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }
            // Ringtone also requires phone service, matching the check in setRingtone.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                contextMenu.add(
                        RINGTONE_GROUP, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
                contextMenu.add(
                        NOTIFY_GROUP, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                contextMenu.add(
                        ALARM_GROUP, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                contextMenu.add(
                        SHARE_GROUP, position, 0,
                        R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233275_activity_title);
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

    /**
     * Delegated to the static helper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed, the stored request
     * continues into the storage-permission step; otherwise it is dropped. Every code is still
     * passed on to the superclass.
     */
    @Override
    protected void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    requestPermissionAndSet(pendingRequestCode, pendingRingtoneType);
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 with no playlist.
     * Previous and next drive the service while it plays this playlist and otherwise only move the
     * local selection and redraw the list. The shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // The track index and a player type of 0 travel as extras; the service reads
                    // them from the play action.
                    intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Without this playlist playing, previous moves only the local selection, shown by
                // redrawing the adapter, and nothing plays.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Only SEQUENTIAL switches to SHUFFLE; any other mode returns to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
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
     * The three sound groups first secure write-settings access, then storage permission, then set
     * the sound. Share sends the track label or an app-name fallback. Track info stores the item
     * and shows progress dialog 3, whose onPrepareDialog starts the fetch. The cache groups act on
     * the cache service directly, or through an intent when it is not bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;

        // The item id is the playlist position given in onCreateContextMenu, not a menu id.
        int position = menuItem.getItemId();
        // position is the item id given in onCreateContextMenu and indexes the current
        // playlist. 0 is a valid position, and -1 goes to the superclass.
        if (position != -1) {
            switch (menuItem.getGroupId()) {
            case RINGTONE_GROUP:
                if (ringtoneMenuEnabled) {
                    // Without write-settings access the request goes to the system screen first
                    // and continues in onActivityResult.
                    if (canWriteSettings())
                        requestPermissionAndSet(
                                REQUEST_CODE_WRITE_EXTERNAL_STORAGE, position);
                    else
                        requestWriteSettingsPermission(
                                REQUEST_CODE_WRITE_EXTERNAL_STORAGE, position);
                }
                break;
            case NOTIFY_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestPermissionAndSet(
                                REQUEST_CODE_NOTIFICATION_SETTINGS, position);
                    else
                        requestWriteSettingsPermission(
                                REQUEST_CODE_NOTIFICATION_SETTINGS, position);
                }
                break;
            case ALARM_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestPermissionAndSet(
                                REQUEST_CODE_ALARM_SETTINGS, position);
                    else
                        requestWriteSettingsPermission(
                                REQUEST_CODE_ALARM_SETTINGS, position);
                }
                break;
            case SHARE_GROUP:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildTrackLabel(audioItem);
                            // An empty label means the item had neither title nor url, so the app
                            // name fills in.
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(
                                        R.string.listening_to,
                                        ColorUtils.getLabel(this, appNameResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                        // trackInfoItem.
                        showDialog(3);
                    }
                }
                break;
            // The third argument is true here and false for plain download, matching the AUTOPLAY
            // extra sent when the service is not bound.
            case MENU_ID_CACHE_STREAM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        // Cacheable items that are not live streams are passed to the bound
                        // service directly.
                        if (cacheService != null)
                            cacheService.download(audioItem.url, false, true);
                        else {
                            Intent intent = new Intent(
                                    "com.garbevik.acdc.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garbevik.acdc.extra.FROM_URI",
                                    audioItem.url);
                            intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case MENU_ID_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.download(audioItem.url, false, false);
                        else {
                            Intent intent = new Intent(
                                    "com.garbevik.acdc.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garbevik.acdc.extra.FROM_URI",
                                    audioItem.url);
                            intent.putExtra(
                                    "com.garbevik.acdc.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback for it.
            case MENU_ID_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Both play ids lead to the same playTrack call.
            case MENU_ID_PLAY_TRACK:
            case MENU_ID_PLAY_TRACK_ALT:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Acts only when the service is playing this playlist and the position is its current
            // track.
            case MENU_ID_PAUSE_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case MENU_ID_STOP_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            // For another track only the cached progress is reset to 0; for the current track the
            // service also seeks to 0. The list is redrawn only when something changed.
            case MENU_ID_RESET_PLAYBACK_POSN:
                if (audioService != null && playlist != null) {
                    boolean updateAdapter = false;
                    boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    // Without a bound cache service nothing is reset for another track, and the
                    // list is not redrawn.
                    if (!sameTrack) {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(position), 0);
                            updateAdapter = true;
                        }
                    }
                    else {
                        // Start position and autoplay are reset before seeking so the next play
                        // starts from 0.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.urlAt(position), 0);
                        updateAdapter = true;
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy directly through the bound service, or through a DELETE
            // intent otherwise.
            case MENU_ID_CLEAR_CACHEITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(audioItem.url);
                        else {
                            Intent intent = new Intent(
                                    "com.garbevik.acdc.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garbevik.acdc.extra.FROM_URI",
                                    audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass, which decides whether they count as handled.
            default:
                return super.onContextItemSelected(menuItem);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Inflates the controls, wires the buttons and list, restores the saved state, then picks the
     * playlist source. If the manager is not already loading: expandable playlists are loaded from
     * the saved file, others are built from resource arrays and shown at once. While the manager
     * is already loading, the activity waits for its broadcast and shows the spinner during an
     * expansion.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio233275_activity_title);

        // The controls live in a ViewStub so they are inflated here, before the button lookups
        // below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton btn;
        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        // Looked up without a null check; later code also assumes the list exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share actions use it for the fallback label.
        if (appNameResId == -1)
            appNameResId = ColorUtils.getAppNameResId(this);

        boolean executingTask = false;
        // Each key read here must match the key written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key is spelled "LastBad7Html" in both places.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means a fetch was running when the activity was destroyed.
            if (trackInfoItem != null)
                executingTask = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring through setTrackTitle writes the text to the view as well as to
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;

        // When the manager is already loading, starting another load is skipped and its broadcast
        // is awaited.
        if (!Audio233275_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio233275_track_types,
                    R.array.Audio233275_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Without a track-info dialog or pending fetch, the age passed is 24 * 60 * 60 *
                // 1000 = 86,400,000 ms (one day); otherwise 0 is passed.
                long maxAgeMillis = !showingTrackInfo &&
                        !executingTask ? (24 * 60 * 60 * 1000) : 0;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Create new playlist
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.id =
                        "Audio233275/playlist_715705_547916_233275";
                builder = builder.addTracks(this,
                        R.array.Audio233275_track_files,
                        R.array.Audio233275_track_titles,
                        R.array.Audio233275_track_descriptions,
                        R.array.Audio233275_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.owner = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else {
            // Without saved state the expandable flag must be computed here; with it, the restored
            // value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio233275_track_types,
                        R.array.Audio233275_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restores the spinner for an expansion still running, for example after a rotation.
            if (Audio233275_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stored once; nothing else in this class changes it.
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Theme-based colors apply until onToolbarSwatchReady supplies a swatch.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 shows the track details and keeps its inflated view in trackInfoView for
     * onPrepareDialog to fill. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * fetch. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
        case 2:
            // Inflated with no parent since the AlertDialog supplies its own container.
            trackInfoView = LayoutInflater.
                    from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setTitle(R.string.audio_context_menu_track_info).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(
                                final DialogInterface dialog, final int which) {
                            // OK and cancel both clear the flag, so the dialog is not reopened
                            // after a recreation.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(
                                final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
        case 3:
            // Indeterminate because the fetch reports no progress, only completion.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling acts only while a task exists; removing the dialog makes the next
            // showDialog(3) build a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    /**
     * Keeps the share item as an always-visible action or removes it, and keeps the refresh item
     * only when needRefreshAction is set, starting a spinner that was requested before the menu
     * existed. The superclass's three-argument variant finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem shareMenuItem =
                    menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Holding the refresh item is what lets startRefreshSpinner expand it later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshSpinner();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The running fetch is cancelled so its callback cannot show dialogs on a destroyed activity.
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

    /**
     * Share prefers the service's now-playing text, skipping the no_track placeholder and adding
     * the url when shown, then the local current item's label, then the app name. The shuffle
     * items apply their mode but leave handled false, so the superclass also sees them; the repeat
     * items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem mi) {
        boolean handled = false;
        switch (mi.getItemId()) {
        case R.id.share:
            String trackText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // A text equal to the no_track string is treated as no title.
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    trackText = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.showsUrl()) {
                    if (trackText.length() > 0)
                        trackText += " ";
                    trackText += audioItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                trackText += buildTrackLabel(audioItem);
            }
            // An empty text here means neither source gave a label.
            if (trackText.length() == 0)
                trackText = getString(
                        R.string.listening_to,
                        ColorUtils.getLabel(this, appNameResId));
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackText);
            startActivity(intent);
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.refresh:
            savePreferences();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Without a playlist the repeat items change nothing and fall through to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // Only shows a toast; no scrolling happens.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            break;
        }

        // Unhandled items go to the superclass.
        return handled ? true : super.onOptionsItemSelected(mi);
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        // Resets the flag set by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section shows its heading, line and text when the field is non-empty and
     * hides all three otherwise, with the description scrolled back to the saved offset. For
     * dialog 3 it starts the fetch that fits the item: remote for live streams, asset file, or
     * local file.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set and the view exists.
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headerView;
                View lineView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title text rather than hiding
                    // the row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                headerView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album and year arrive empty from showTrackInfo, so these rows are hidden
                // on that path.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // The listener statistics built by showTrackInfo appear here only for live streams
                // with fetched info.
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.
                                findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout, when the content height
                            // is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run () {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == 3) {
            // A null item means dialog 3 was shown without a selected track, and the toast
            // runnable is posted instead.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream whose url equals lastBadHtml skips the remote fetch and shows the
                // dialog with no fetched info.
                if (item.type.isLiveStream()) {
                    // The remote task receives the stream url and reports through the callback,
                    // which receives this activity and the item.
                    if (isNewTrackHtml(item.url)) {
                        trackInfoItem = item;
                        RemoteTrackInfoTask remoteTrackInfoTask = new
                                RemoteTrackInfoTask(new Audio233275TrackInfoCallback(this, item));
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(
                                new String[]{item.url});
                    }
                    else
                        showTrackInfo(item, TrackInfo2.empty());
                }
                else {
                    // Non-live items get a callback wrapping this activity and the item, used by
                    // either task below.
                    trackInfoItem = item;
                    TrackCallback onCompleted = new Audio233275TrackCallback(this, item);
                    // Asset items open a descriptor from the app's assets, prefixed with the
                    // playlist folder.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new
                                AssetTrackInfoTask(onCompleted);
                        trackInfoTask = assetTrackInfoTask;
                        try {
                            String uriString = item.url;
                            // With folder "audio" and url "a.mp3" the asset path becomes
                            // "audio/a.mp3"; a null or empty folder leaves the url as it is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null &&
                                    !"".equals(folder))
                                uriString =  folder +
                                        "/" + uriString;
                            assetTrackInfoTask.execute(
                                    getAssets().openFd(uriString));
                        }
                        catch (IOException e) {
                            // A failed open clears the task state and posts a runnable that shows
                            // the dialog with empty info.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio233275ShowEmptyInfoRunnable(this, item));
                            }

                        }
                    }
                    else {
                        LocalTrackInfoTask localTrackInfoTask = new
                                LocalTrackInfoTask(onCompleted);
                        trackInfoTask = localTrackInfoTask;
                        localTrackInfoTask.execute(
                                new String[] {item.url});
                    }
                }
            }
            else {
                // Posted through the handler so the toast appears after the dialog preparation
                // returns.
                if (handler != null) {
                    handler.post(new Audio233275UnableToastRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, as read through
     * getPlaylistMode and getRepeatMode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // SEQUENTIAL checks the "off" entry and any other mode the "on" entry.
                menuItem = submenu.findItem(
                        getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int resId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any mode other than the three shown checks the "off" entry.
                switch (repeatMode) {
                case OFF:
                    resId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                default:
                    resId = R.id.repeat_mode_off;
                    break;
                }
                menuItem = submenu.findItem(resId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted permission for one of the three codes sets the matching sound type for the stored
     * position. An interrupted request can deliver an empty grantResults array, which is treated
     * as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_CODE_NOTIFICATION_SETTINGS:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_CODE_ALARM_SETTINGS:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only expandable playlists are reloaded: an EXPANDED status expands again and a SAVED status
     * loads the saved file with a one-day maximum age (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            // Other statuses leave the current playlist as it is.
            PlaylistStatus status = Audio233275_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, refresh flags and status text that onCreate restores. The scroll
     * offset is read live from the dialog's scroll view only while the dialog shows; otherwise it
     * is not saved and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved only while a fetch is pending, so onCreate can tell a running fetch from none.
        if (trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Saving the live offset lets onPrepareDialog scroll back to the same place after
        // recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Refreshes the player type, binds the audio service unless a bind exists or is in flight, and
     * registers the three receivers that onStop unregisters. The closing updateSeekBar usually
     * runs before the service connects, leaving the seek bar disabled until onServiceConnected
     * refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start so a preference change takes effect when the activity returns.
        PlayerType newPlayerType = PodcastPreferences.
                getPlayerType(this);
        playerType = newPlayerType;

        // Checking both flags prevents a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.garbevik.acdc.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE",
                    0);
            // BIND_AUTO_CREATE creates the service if it is not running, so the connection
            // callback follows.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null; onStop sets them to null so the
        // next onStart registers them again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter("com.garbevik.acdc.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garbevik.acdc.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garbevik.acdc.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garbevik.acdc.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter(
                            "com.garbevik.acdc.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garbevik.acdc.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter("com.garbevik.acdc.Audio233275.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.garbevik.acdc.Audio233275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.garbevik.acdc.Audio233275.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.garbevik.acdc.Audio233275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.garbevik.acdc.Audio233275.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refreshes the controls from whatever service state is known right now.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds the player service, unregisters the receivers and drops cached views. Clearing the
     * flags lets the next onStart bind again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Non-expandable playlists come from resources each time, so only expandable ones are
        // saved.
        if (playlistExpandable) {
            if (!Audio233275_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        // Cancelling lets the background loop stop at its next isCancelled check.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinding when only serviceBinding is set also drops a connection that has not completed
        // yet.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are looked up again later; nulling titleView lets updateSeekBar reload the
        // title.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Applies the toolbar swatch to the controls background and the text color to the tints
     * through applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(final int mainColor,
            final int textColor) {
        // -1 means no swatch: the controls background is left as it is, while the tints still
        // follow textColor.
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the outcome of SetRingtoneService; both actions are recognized and neither changes
     * anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Both branches are empty, so success and error look the same to the user.
            if ("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garbevik.acdc.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED adopt the manager's playlist, keep the
     * current shuffle and repeat modes, hand it to the service, refresh the list and indicators,
     * and re-give it to the service when it was already playing this playlist. NOT_LOADED falls
     * back to expanding, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.garbevik.acdc.Audio233275.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old local one; a service without a playlist also counts.
                boolean isPlaying;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    isPlaying = oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist);
                }
                else
                    isPlaying = false;

                // Get previous playlist modes to apply to the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read before replacing the playlist so the new one keeps them.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Use the playlist loaded by the playlist manager
                Playlist newPlaylist =
                        Audio233275_PlaylistManager.
                        getCurrentPlaylist();
                // A null playlist from the manager leaves the current one in place.
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply previous playlist modes to the new one
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands over while keeping the service's current track when the service holds
                    // the same playlist.
                    updateServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Written back to the file so a later load sees this playlist.
                    savePlaylist();

                    // isPlaying is only true when audioService was non-null, so the dereference is
                    // covered.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A playlist loaded while paused restarts the blinking time display.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.garbevik.acdc.Audio233275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file to load, so the playlist is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.garbevik.acdc.Audio233275.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing
            }
            else if ("com.garbevik.acdc.Audio233275.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as LOADED except that nothing is saved here; the expansion itself
                // already asked to save.
                boolean isPlaying;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    isPlaying = oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist);
                }
                else
                    isPlaying = false;

                // Use the playlist expanded by the playlist manager
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist =
                        Audio233275_PlaylistManager.
                        getCurrentPlaylist();

                // The spinner stops whether or not a playlist was produced.
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply previous playlist modes to the new one
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Ends the spinner that expandPlaylist started.
                stopRefreshSpinner();
            }
            else if ("com.garbevik.acdc.Audio233275.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status must name a PlaylistStatus constant for valueOf; a missing extra
                // skips the switch.
                String playlistStatusString = intent.
                        getStringExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.
                            valueOf(playlistStatusString);
                    // Only ERROR_EXPANDING stops the spinner; other error statuses change nothing
                    // here.
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from player broadcasts, but only while the service plays this
     * activity's playlist, so another playlist's events do not disturb this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Every action is dropped when this playlist is not the one playing.
            if (isPlayingPlaylist()) {
                if ("com.garbevik.acdc.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString = intent.getStringExtra(
                            "com.garbevik.acdc.extra.STATE");
                    intent.getIntExtra(
                            "com.garbevik.acdc.extra.PLAYER_TYPE", 0);

                    // The state extra must be the name of a PlaybackState constant, as valueOf
                    // requires.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Paused starts the blinking time; Playing and Preparing stop it and leave the
                    // time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing resets the position display to 0:00 and shows the new track's text
                    // before playback starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.
                                    getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.
                            setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // The seek bar is looked up again because onStop may have nulled it.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(
                                getString(
                                        R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                    }

                    // Every state change redraws the rows so their indicators follow the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED".
                        equals(action)) {
                    // A missing position extra reads as 0.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.garbevik.acdc.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".
                        equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.garbevik.acdc.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows no_track; text arriving while stopped is blanked
                    // unless the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            // While stopped, a new text does not replace the cleared title.
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(
                                        getString(R.string.no_track)))
                                    nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.garbevik.acdc.broadcast.TRACK_CHANGED".
                        equals(action)) {
                }
                else if ("com.garbevik.acdc.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves it unchanged.
                    String errorMessage = intent.getStringExtra(
                            "com.garbevik.acdc.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Its onReceive is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    // Brings the cache states of the playlist's items in line with the player
    final class CacheStateUpdater extends AsyncTask {
        /**
         * Read from the background thread in doInBackground and from onPostExecute; it must be
         * assigned before execute runs.
         */
        Audio233275 activity;

        /**
         * Walks the playlist and updates each item's cache record: a downloaded flag is cleared
         * when caching is off or the file is gone; with a service, QUEUED items start downloading
         * when auto-download is on, PLAYING or STREAMING items that are not current become
         * STOPPED, and the current item takes STREAMING, PLAYING or PAUSED. Returns whether
         * anything changed.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (activity.playlist != null &&
                    activity.cacheService != null) {
                // Both settings are read once per run, so changes during the run are not seen.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When another playlist plays, the comparison item is AudioItem.empty() rather
                    // than the service's item.
                    AudioItem currentItem = isPlayingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // The loop checks isCancelled on each step so onStop's cancel ends it early.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.
                                playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(
                                    currentItem);
                            if (activity.cacheService.contains(uriString)) {
                                CacheItem cacheItem = activity.cacheService.
                                        getItem(uriString);
                                // A downloaded record whose file is missing, or any downloaded
                                // record while caching is off, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled ||
                                            !activity.cacheFileExists(
                                                    uriString)) {
                                        activity.cacheService.setDownloaded(uriString, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Handle queued items
                                if (queueEnabled &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    // Queued items that are live streams or not cacheable stay
                                    // queued.
                                    if (audioItem.isCacheable() &&
                                            !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(
                                                audioItem.url, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Handle stopped items
                                    if (!isPlayingPlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(uriString,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // A current item that is neither playing nor paused keeps its state.
                            if (isPlayingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uriString,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uriString,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uriString,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the downloaded flags are checked.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.
                                playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.url;
                            if (activity.cacheService.contains(uriString)) {
                                CacheItem cacheItem = activity.cacheService.
                                        getItem(uriString);
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled ||
                                            !activity.cacheFileExists(
                                                    uriString)) {
                                        activity.cacheService.setDownloaded(uriString, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean tells onPostExecute whether the list needs redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the run finished, changed something and the list exists.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean completedObject = (Boolean) result;

            // completedObject is unboxed for the test.
            if (!isCancelled() && completedObject &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.
                        recyclerView.
                        getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * On connect, takes the service from the binder, refreshes the seek bar, starts the blink when
     * paused, and reconciles playlists. Only when the service's non-empty playlist is the same as
     * the local one does the activity adopt the service's instance, sharing it with the adapter; a
     * service with no or an empty playlist is given the local one; a different non-empty playlist
     * is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                final ComponentName className,
                final IBinder audioBinder) {
            // The binder must be a ServiceBinder whose reference still holds the service; the
            // get() result is used without a null check.
            audioService = (AudioService) ((ServiceBinder) audioBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            // Nothing is reconciled before the local playlist exists; PlaylistManagerReceiver
            // hands it over later.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // This else belongs to the outer test, so it runs only when the service has no
                // playlist or an empty one.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    // Adopt the service's instance when it holds the same playlist
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(oldPlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service connected starts track 0 now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators follow the stored modes once the service is known.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(
                final ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, stores the cache service and switches it to this activity's cache file
     * "Audio233275_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                final ComponentName className,
                final IBinder cacheBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) cacheBinder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio233275_cache.dat");
        }

        // Clears the bound flag and the cache loader.
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Reposts itself every 1000 ms while the service plays, so it stops after a pause or stop, or
     * once onStop nulls the seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 shows "0:00" as the current time.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(
                                TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling from inside the runnable keeps one chain of updates per
                    // playback start.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

}
