/*
 * Shows an audio playlist in a RecyclerView with a music-controls bar, and drives playback through
 * a bound AudioService. onCreate either builds the playlist from resource arrays or asks
 * Audio233265_PlaylistManager to load a saved copy. PlaylistManagerReceiver then installs whatever
 * the manager loads or expands. The activity and the service may each hold a Playlist:
 * isPlayingPlaylist decides whether service broadcasts and controls apply here, and
 * syncServicePlaylist hands updates over while keeping the playing track. Context-menu actions set
 * system sounds after permission steps, share text, fetch track info for a dialog, or manage
 * cached downloads.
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
import android.content.res.AssetManager;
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

import com.garbevik.acdc.Playlist.RepeatMode;
import com.garbevik.acdc.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The class is the click listener for every control-bar button and also the adapter's item-click
 * and context-menu listener, which is why setupAdapter passes this activity to PlaylistAdapter
 * three times.
 */
public class Audio233265
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Holds -1 until onCreate resolves it through ColorUtils.getAppNameResId. Both share paths use
     * it for the fallback label when a track yields no description.
     */
    int appNameResId = -1;
    private static boolean firstRun = true;
    /**
     * This static helper is shared by every instance of the activity. isParentReachable asks it
     * whether the parent is reachable under the "material" key.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
    /**
     * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog use. The
     * request code 50 is checked in onActivityResult and stays apart from the permission request
     * codes 1 to 3, which carry the sound type.
     */
    final static int DIALOG_TRACK_INFO_ID = 2;
    final static int DIALOG_GETTING_TRACK_INFO_ID = 3;
    final static int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Set as builder.id both by expandPlaylist and by the non-expandable branch of onCreate, so a
     * playlist built either way carries this same id.
     */
    private static final String PLAYLIST_ID =
            "Audio233265/playlist_715705_547916_233265";

    /**
     * Sent as the FILENAME extra on the manager's LOAD, EXPAND and SAVE intents, so all three
     * operations work on one saved file.
     */
    private static final String GENERATED_JSONFILENAME =
            "Audio233265_playlist.json";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared against by isNewBadHtml. It is saved under "LastBad7Html" and restored in onCreate,
     * so the comparison survives a recreation. It is volatile because background lookups may touch
     * it.
     */
    volatile String lastBadHtml;
    /**
     * Holds the item whose info is being fetched. It is set before the progress dialog opens and
     * read in onPrepareDialog. showTrackInfo, a cancel of the progress dialog, and onDestroy clear
     * it. It is saved as a Parcelable, so a recreated activity sees a lookup in progress and loads
     * with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The vertical scroll offset of the info dialog. onSaveInstanceState captures it from the live
     * ScrollView, and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * The running info lookup. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set to true when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean configChanging;
    /**
     * Remembers that the refresh progress should appear once the menu item exists.
     * showRefreshAction sets it when refreshMenuItem is still null, and onCreateOptionsMenu
     * consumes it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate makes it true whenever
     * the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * The result of Playlist.isExpandable for the resource arrays. It gates the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or setupAdapter call starts track 0 and then clears
     * the flag.
     */
    private boolean needsRefresh;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * Both colours keep this starting value only until applyThemeColors, called at the end of
     * onCreate, replaces them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * serviceBinding marks a bind that has been requested but not yet connected, so onStart does
     * not bind a second time. onStop unbinds when either serviceBound or serviceBinding is set.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private TextView currentTimeView, totalTimeView, titleView;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkOn = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheUpdateTask cacheTask;
    private CacheSession activeHelper;
    /**
     * Created during construction on the main thread, so its posts from showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Flashes the current-time text while playback is paused. The Paused state and a paused
     * service at connect time start it. Preparing, Stopped and Playing stop it and force the text
     * visible, so it never stays hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each run shows the text if the last run hid it and hides it otherwise, so
                // successive runs alternate.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time from the service. A position of -1 means there is
     * none, so the label reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The updater re-posts itself only while the service is playing, so the
                    // one-second cycle ends by itself after a pause or stop. updateSeekBar starts
                    // it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    private int rotation = -1;
    private String statusText;
    private int pendingPermissionType = -1, pendingPermissionValue = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Connection to AudioService. On connect, a service with no or an empty playlist is given this
     * one. If the service already holds the same playlist, the activity adopts the service's
     * instance, so the list shows the service's current index and state. startPosition is set to 0
     * and autoplay is switched off, so binding alone never starts playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference, and the result is cast to
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Syncs the seek bar, times and buttons right away instead of waiting for the next
            // broadcast.
            updateSeekBar();
            // If the service was already paused when the bind finished, no STATE_CHANGED broadcast
            // may follow, so blinking starts here.
            if (audioService.getState()
                    == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist =
                        audioService.getPlaylist();
                // An empty service takes this playlist. startPosition 0 and autoplay off mean that
                // connecting never starts playback.
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending refresh plays the first track now that a service exists to play it.
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }

            // The indicators follow the stored preferences, which getShuffleMode and getRepeatMode
            // read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. The audioService field itself is cleared in
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Points the cache service at this activity's own cache file, so its records stay
            // apart from other players' caches.
            cacheService.switchCache("Audio233265_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A lost cache connection also drops the current cache session.
            activeHelper = null;
        }
    };

    /**
     * Builds the "listening to" share text for an audio track.
     */
    private String describeTrack(AudioItem item) {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Album
        // "B" with no artist gives "Song (B, 1999)". No title and URL "u" gives "u". An empty
        // result makes the method return "", so callers substitute the app label.
        String description = "";
        AudioItem current = item;
        if (current != null) {
            String title = current.title;
            if (title != null && title.length() > 0) {
                String artist = current.artist;
                String album = current.album;
                String year = current.year;
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;

                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }

                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }

                if (year != null && year.length() > 0) {
                    haveYear = true;
                }

                // The parenthesis appears only if at least one of artist, album or year is
                // non-empty. Commas separate only the parts that are present.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title +=  ", " + album;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }

                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }

                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                description = title;
                if (current.showsUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += current.url;
                }
            } else {
                String url = current.url;
                if (url != null && url.length() > 0) {
                    description = current.url;
                }
            }
        }

        // The text is wrapped in the listening_to format string only when something was found.
        // Callers test for "" to pick their own fallback.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Type 1, 2 or 3 picks ringtone, notification or alarm sound, and value is the playlist row.
     * Both are parked in the pending fields because the permission callback only returns a request
     * code.
     */
    private void requestStoragePermission(final int type, final int value) {
        pendingPermissionType = type;
        pendingPermissionValue = value;
        int result =
                ContextCompat.checkSelfPermission(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // When Android wants a rationale, the explanation dialog runs first, and OK then
            // requests the permission. Cancel, any other button, or dismissal clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionValue = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code, so
                                        // onRequestPermissionsResult maps codes 1, 2 and 3
                                        // straight back to sound types.
                                        ActivityCompat.requestPermissions(
                                                Audio233265.this, new String[]
                                                        {Manifest.permission
                                                                .WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionValue = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionValue = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]
                                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(value, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(value, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(value, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionValue = -1;
        }
    }

    // Determines whether or not we can set system settings like ringtone and
    // alarm,
    // based on permissions.
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M apps need no runtime grant to write system settings, so the check
        // passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // True when the cached copy of the given file exists on disk.
    private static boolean isCachedFileOnDisk(Audio233265 activity, String filename) {
        return activity.cacheService != null && filename != null && filename.length() > 0
                && new File(activity.cacheService.getFilePath(filename)).exists();
    }

    /**
     * Starts the manager's LOAD action with the JSON file name and a max age in milliseconds. The
     * reply comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // First we retrieve the saved playlist using
        // PlaylistManager.
        Intent intent = new Intent(
                "com.garbevik.acdc.Audio233265.PlaylistManager.action.LOAD", null, this,
                Audio233265_PlaylistManager.class);
        intent.putExtra(
                "com.garbevik.acdc.PlaylistManager.extra.FILENAME",
                GENERATED_JSONFILENAME);
        intent.putExtra(
                "com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Takes a finished lookup's result. The task fields are cleared at once, and all dialog work
     * is posted to the main-thread handler, so this can be called from a background callback.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds a fresh one and its onPrepareDialog starts a new task.
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    String nl = System.getProperty("line.separator");
                    // First set the values we know.
                    if (info != null && info != TrackInfo2.empty()) {
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune". With no song title only the item title remains.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero online value selects the online text. Status, listeners,
                        // peak, maximum and bitrate are then joined one per line.
                        String status = ((info.online != 0)
                                ? getString(R.string
                                .metadata_status_online) :
                                getString(R.string
                                        .metadata_status_offline));
                        String listeners =
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners);
                        String peakListeners =
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners);
                        String maxListeners =
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners);
                        String bitrate =
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                        trackInfoShoutcast =
                                status + nl
                                        + listeners + nl
                                        + peakListeners + nl
                                        + maxListeners + nl
                                        + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    // Only the title, the status block and the description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null string that differs from lastBadHtml. A null argument gives
     * false. While lastBadHtml is null, any non-null URL gives true, so onPrepareDialog fetches
     * remote info.
     */
    private boolean isNewBadHtml(String html) {
        boolean changed = false;

        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Asks the user for the permission to write system settings.
     */
    private void requestWriteSettingsPermission(final int type,
                                                final int value) {
        // Parks the request and asks the user to open the system write-settings screen for this
        // package. After that screen, onActivityResult re-checks the permission and continues to
        // the storage-permission step with the parked type and row.
        pendingPermissionType = type;
        pendingPermissionValue = value;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionValue = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(
                                                Settings
                                                        .ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.garbevik.acdc"));
                                // Request code 50 is what onActivityResult looks for in order to
                                // resume.
                                startActivityForResult(
                                        intent,
                                        REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionValue = -1;
                    }
                });
    }

    /**
     * Lowercasing "Audio" makes this return "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * One Toast object is reused and only its text replaced, so repeated taps update a single
     * toast instead of stacking new ones. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service, to the local playlist and to the indicator. It stores the
     * mode under REPEAT_MODE in the shared "AudioActivity" preferences that getRepeatMode reads
     * back. commit writes synchronously. Menu callers pass null text, so only indicator taps show
     * a toast.
     */
    private void setRepeatMode(RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences =
                getSharedPreferences(
                        "com.garbevik.acdc.AudioActivity",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Sets the mode on the local list and reshuffles it when turning shuffle on. The service's
     * list gets the same mode. It is shuffled by itself only when it is not isEqualTo the local
     * list, or when there is no local list. The mode is persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.isEqualTo(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sharedPreferences =
                getSharedPreferences(
                        "com.garbevik.acdc.AudioActivity",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }

        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * SEQUENTIAL and unknown modes set the plain shuffle icon in the inactive colour. SHUFFLE only
     * recolours whatever icon is present to the active colour.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon inactive. ONE_TRACK switches to the repeat-one icon, active.
     * ALL_TRACKS shows the repeat icon, active. Other values fall back to the OFF look.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     * Dismissing by back or touching outside reaches only the cancel listener.
     */
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener block,
                                      DialogInterface.OnCancelListener cancelBlock) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, block).setNegativeButton(android.R.string.cancel, block).setOnCancelListener(cancelBlock).create().show();
    }

    /**
     * The pause button shows only when playback is on and the service is playing this activity's
     * playlist. Example: a service playing another list shows play here even while audio is
     * running. The buttons are looked up lazily because the fields may still be null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean servicePlaying =
                isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (servicePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (servicePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the row current in the local list, then plays it only if the adapter has an item at
     * that position and the service is connected. Otherwise only the selection changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(position);
        }
        if (track != null) {
            if (audioService != null) {
                // The whole playlist is handed over. The play intent names the row through
                // TRACK_INDEX, while startPosition 0 and autoplay off prevent any separate
                // auto-start.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent =
                        new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());

                intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX",
                        position);
                startService(intent);
                // Dropping titleView makes updateSeekBar write the new now-playing text.
                // setTrackTitle looks the view up again later.
                titleView = null;
                // Without a finished binding, the same intent is also used to bind, and
                // onServiceConnected then updates the controls. Otherwise they are updated now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the player state and
     * current track. These go to the activity-private preferences that setupAdapter reads back.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaylistPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index != RecyclerView.NO_POSITION) {
                listIndex = index;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another list's playback never drives these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.garbevik.acdc.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    // The STATE extra must name a PlaybackState constant. valueOf throws for any
                    // other value, including null.
                    String stateTag = intent.getStringExtra(
                            "com.garbevik.acdc.extra.STATE");
                    intent.getIntExtra(
                            "com.garbevik.acdc.extra.PLAYER_TYPE",
                            0);
                    switch (AudioService.PlaybackState.valueOf(stateTag)) {
                        // Preparing takes the new title from the service, shows pause, stops
                        // blinking and resets the time to zero before the track starts.
                        case Preparing:
                            if (audioService != null) {
                                String trackTitle =
                                        audioService.getNowPlayingText();
                                setTrackTitle(trackTitle);
                            }
                            updatePlayPauseButtons(true);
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
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clears the title only when one is set and it is not the "no track"
                            // text, so that placeholder stays visible after a stop.
                            if (statusText != null
                                    && !statusText
                                    .equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }

                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows, so per-row playing markers follow the
                    // service.
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // The position comes from SEEK_POSITION, which defaults to 0 when absent. The
                    // bar and the elapsed label are updated together.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.garbevik.acdc.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String time = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(time);
                    }
                } else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT");
                    // Empty text turns into the "no track" placeholder. Non-empty text that
                    // arrives while the service is Stopped is blanked, unless the title already
                    // shows the placeholder. Example: a stop while "Song" is shown makes a late
                    // "Song" broadcast clear the title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService
                                    .getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null
                                        &&
                                        !statusText.equals(
                                                getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.garbevik.acdc.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.garbevik.acdc.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title. A broadcast without a message
                    // changes nothing.
                    String errorMessage = intent.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * True only when both this playlist and the service exist and isSamePlaylist matches the
     * service's list. This is the test used before every service-driven update and before
     * prev/next go through the service.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                playingPlaylist = true;
            }
        }

        return playingPlaylist;
    }

    /**
     * The seek bar is looked up again on every call because onStop drops the reference. It stays
     * disabled unless the service is playing this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // With a track loaded, the maximum is the duration, and both times are formatted.
                // -1 from the service means unknown and shows 0:00. The title is written only if
                // titleView was dropped, as playTrackAt and onStop do.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTimeText(
                                TimeFormatter.format(time));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress loop only while audio plays. The loop stops
                    // by itself once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this list.
                        // Programmatic setProgress calls do not seek, and the time label follows
                        // the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter
                                        .format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The view is found on first use and cached. A layout without the view makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The text is also kept in statusText. onSaveInstanceState stores it, and the receiver
     * compares it with the "no track" placeholder.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each item's id is the row position and its group id selects the action, which is how
        // onContextItemSelected recovers both. The info entry appears only for a non-null track.
        // The ringtone entry appears only on a device with phone service.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.garbevik.acdc.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and
     * phone service when setting a ringtone. Each failure shows its own toast. Otherwise
     * SetRingtoneService gets the item, the playlist's asset folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }

                if (track != null) {
                    // A live stream cannot become a system sound. The message names the sound type
                    // through getSoundTypeName, for example the notification-sound text.
                    if (track.type.isLiveStream()) {
                        String callName =
                                getSoundTypeName(type);
                        String errorMessage =
                                getString(R.string.unable_to_set_live_stream,
                                        callName);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = hasPhoneService();
                        if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as a Wi-Fi-only
     * tablet reports, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other type throws
     * IllegalArgumentException, and setAsSound, the only caller, passes only these three.
     */
    private String getSoundTypeName(int type) {
        String typeName = "";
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
     * The shell playlist built here carries only the id, the expand mode, the stored modes and
     * this class as owner. The manager fills it from the resource arrays. The local variable
     * shadows the field, which changes only when PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        // Kick off a PlaylistManager service to expand the playlist.
        Intent intent = new Intent(
                "com.garbevik.acdc.Audio233265.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio233265_PlaylistManager.class);

        // PlaylistManager keeps track of the "current" playlist, which we
        // set here.
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Playlist playlist = builder.build();
        Audio233265_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra(
                "com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", R.array
                .Audio233265_track_files);
        intent.putExtra(
                "com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", R.array
                .Audio233265_track_titles);
        intent.putExtra(
                "com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
                .Audio233265_track_descriptions);
        intent.putExtra(
                "com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
                .Audio233265_track_types);

        // The JSON file the expanded playlist is saved to.
        intent.putExtra(
                "com.garbevik.acdc.PlaylistManager.extra.FILENAME",
                GENERATED_JSONFILENAME);
        // With SAVE_AFTER_EXPANDING set, the manager also writes the expanded list, which is why
        // the EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra(
                "com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garbevik.acdc.Audio233265.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // autoPlay is decided before the field is replaced. It is true when the service
                // has no list or holds the same playlist as the old local one, and true implies
                // audioService is non-null, which the later call relies on.
                boolean autoPlay = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null
                            || serviceList.isSamePlaylist(playlist)) {
                        autoPlay = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist update = Audio233265_PlaylistManager.getCurrentPlaylist();
                if (update != null) {
                    // The manager's playlist replaces the local one, but the modes come from
                    // preferences, so the user's latest choice overrides the modes stored in the
                    // saved file.
                    playlist = update;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Passes the new list to the service while keeping the track it is on. The
                    // adapter and indicators are then refreshed for the new instance.
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the playlist back with the preference modes just applied.
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // After loading, the controls are resynced, and a paused service playing this
                    // list starts the blinker, since no state broadcast announces that.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            AudioService.PlaybackState audioServiceState = audioService
                                    .getState();
                            if (audioServiceState == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.garbevik.acdc.Audio233265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist: expand the generated one.
                expandPlaylist();
            } else if ("com.garbevik.acdc.Audio233265.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same installation as the loaded case, without saving, because the manager
                // already saved after expanding, and without a seek-bar resync. The refresh
                // progress is hidden whether or not a playlist came back.
                boolean autoPlay = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null
                            || serviceList.isSamePlaylist(playlist)) {
                        autoPlay = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist update =
                        Audio233265_PlaylistManager.getCurrentPlaylist();
                if (update != null) {
                    playlist = update;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.garbevik.acdc.Audio233265.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.garbevik.acdc.Audio233265.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING acts
                // here, by stopping the refresh progress that expandPlaylist started.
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

    /**
     * The first call creates the adapter with this activity as context and as both listeners.
     * Later calls only swap in the current playlist. The saved scroll row is then restored.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this, this, this, playlist, R.layout.audio_list_row_audio233265));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            int listIndex = 0;
            SharedPreferences preferences =
                    getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh plays track 0 when the service is stopped, or paused on a
            // different playlist. The flag is cleared either way, but only once a playlist and a
            // service exist, so otherwise it waits for onServiceConnected.
            if (needsRefresh && playlist != null
                    && audioService != null) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(
                                audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !samePlaylist)) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf never returns null and throws on an
     * unknown name, so the fallbacks to the playlist, the service or SEQUENTIAL are used only when
     * no SharedPreferences object is returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String modeName =
                    sharedPreferences.getString("PLAYLIST_MODE",
                            ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same pattern as getShuffleMode for REPEAT_MODE, with OFF as the stored default and as the
     * final fallback.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences =
                getSharedPreferences(
                        "com.garbevik.acdc.AudioActivity",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String modeName =
                    sharedPreferences.getString("REPEAT_MODE",
                            RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The manager saves its current playlist, so this one is registered first and the SAVE intent
     * then names the file. The reply is a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garbevik.acdc.Audio233265.PlaylistManager.action.SAVE",
                null, this, Audio233265_PlaylistManager.class);
        intent.putExtra(
                "com.garbevik.acdc.PlaylistManager.extra.FILENAME",
                GENERATED_JSONFILENAME);
        Audio233265_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's
    // current track and playback state where the playlists match.
    private void syncServicePlaylist(Playlist update) {
        // If the service holds a list that differs from this one and is not the same playlist, the
        // method returns without handing anything over, so the other list keeps playing. A service
        // with no list simply receives the update.
        if (audioService != null && update != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(update)) {
                        return;
                    }
                    // The current track is located through the service's index if the item there
                    // is still the service's current item. Otherwise it is searched by identity
                    // and then by URL. Example: the service plays X at index 3, and X sits at
                    // index 5 in the update, so index 5 is marked current.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = update.indexOf(current);
                            if (index == -1) {
                                index = update.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so a track not found (-1) leaves the update's
                    // own current index unchanged.
                    if (update.isValidIndex(index)) {
                        update.setCurrentIndex(index);
                    }
                }
                // The update takes the service's playback state, so rows show the real state once
                // the list is handed over.
                update.playerState = audioService.getState();
            }
            audioService.setPlaylist(update);
            audioService.startPosition = 0;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled;
        // The item id is the row position that onCreateContextMenu stored, and the group id picks
        // the action.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            handled = true;
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                // For the three sound groups, settings already writable means going straight to
                // the storage-permission step. Otherwise the write-settings grant comes first, and
                // onActivityResult resumes with the storage step.
                case 1 /* Ringtone */:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            // Must get write external storage
                            // permission.
                            requestStoragePermission(1, position);
                        } else {
                            // Must get write system settings
                            // permission.
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2 /* Notification */:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            // Must get write external storage
                            // permission.
                            requestStoragePermission(2, position);
                        } else {
                            // Must get write system settings
                            // permission.
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3 /* Alarm */:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            // Must get write external storage
                            // permission.
                            requestStoragePermission(3, position);
                        } else {
                            // Must get write system settings
                            // permission.
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // Share
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                // An item with no title and no URL gives "", so the share text
                                // falls back to "listening to" with the app label.
                                String intentText = describeTrack(selectedItem);
                                if (intentText.length() == 0) {
                                    String name = ColorUtils.getLabel(this, appNameResId);
                                    intentText = getString(R.string.listening_to, name);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, intentText);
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
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Track Details
                            selectedItem.type.isLiveStream();
                            // Only parks the item and opens the progress dialog. onPrepareDialog
                            // for that dialog starts the actual lookup.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Caching applies only to cacheable items that are not live streams.
                            // The bound cache service is called directly when connected. Otherwise
                            // a DOWNLOAD intent with AUTOPLAY true starts the service.
                            if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                // Cache and play.
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.url,
                                            false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.garbevik.acdc.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.garbevik.acdc.extra.FROM_URI",
                                            selectedItem.url);
                                    intent.putExtra(
                                            "com.garbevik.acdc.extra.AUTOPLAY",
                                            true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // The same as group 11, except the download runs with autoplay off in
                            // both the direct and the intent route.
                            if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                // Cache only and do not play.
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.url,
                                            false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.garbevik.acdc.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.garbevik.acdc.extra.FROM_URI",
                                            selectedItem.url);
                                    intent.putExtra(
                                            "com.garbevik.acdc.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling requires a connected cache service. Without it nothing
                        // happens.
                        if (cacheService != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.url);
                            }
                        }
                    }
                    break;
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist =
                                    audioService.getPlaylist();
                            boolean samePlaylist;
                            samePlaylist = playlist
                                    .isSamePlaylist(servicePlaylist);
                            // Pause and stop act only when the service plays this list and the
                            // chosen row is its current track. Other rows ignore these commands.
                            if (samePlaylist
                                    && playlist.isCurrentIndex(
                                    position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(
                                        audioService.getPauseAction(),
                                        null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist =
                                    audioService.getPlaylist();
                            boolean samePlaylist;
                            samePlaylist = playlist
                                    .isSamePlaylist(servicePlaylist);
                            if (samePlaylist
                                    && playlist.isCurrentIndex(
                                    position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(
                                        audioService.getStopAction(),
                                        null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 18: // Reset
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean markDirty = false;
                            Playlist servicePlaylist =
                                    audioService.getPlaylist();
                            boolean samePlaylist;
                            samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                            // On the current track of the playing list, reset seeks to 0 and
                            // zeroes the cached progress. For other rows only the cached progress
                            // is zeroed, which needs a connected cache service. The rows redraw
                            // only when something changed.
                            if (samePlaylist && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                markDirty = true;
                                if (cacheService != null) {
                                    cacheService.setProgress(
                                            playlist.urlAt(
                                                    position),
                                            0);
                                }
                            } else if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.urlAt(position),
                                        0);
                                markDirty = true;
                            }
                            if (markDirty) {
                                RecyclerView.Adapter adapter
                                        = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19: // Remove
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Deletes the cached file for the row's URL, directly when connected
                            // or through a DELETE intent otherwise.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.url);
                            } else {
                                Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garbevik.acdc.extra.FROM_URI", selectedItem.url);
                                startService(intent);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When visible, share is forced into the action bar with its icon. Otherwise it is
        // removed.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If expansion began before the
        // menu existed, its progress is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // With a track in the service, the share text is the now-playing text, skipping
                // the "no track" placeholder, plus the URL when the item shows it. Otherwise the
                // local current item is described. Empty text falls back to the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before re-expanding, so setupAdapter can restore it
                // when the new list arrives.
                savePlaylistPosition();

                // Kick off a PlaylistManager service to expand the playlist.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // Shuffle choices leave handled false, so super.onOptionsItemSelected is also called
            // for them.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices are applied only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Runs each time the menu is shown and checks the submenu entry that matches the stored
     * shuffle and repeat modes, so the menu reflects changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int resourceId = shuffleMode == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                menuItem = subMenu.findItem(resourceId);
                if (menuItem != null) {
                    // Select the current mode.
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        menuItem =
                                subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        menuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (menuItem != null) {
                    // Select the current mode.
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code is the sound type from requestStoragePermission. The row comes from
        // pendingPermissionValue. A cancelled request delivers empty results, which the length
        // check skips.
        switch (requestCode) {
            // If request is cancelled, the result arrays are empty.
            case 1:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionValue,
                            RingtoneManager
                                    .TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionValue,
                            RingtoneManager
                                    .TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionValue, RingtoneManager
                            .TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
        // The pending request is cleared after any result, so a later callback cannot reuse a
        // stale row.
        pendingPermissionType = -1;
        pendingPermissionValue = -1;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // The result code is ignored. canWriteSettings re-checks the permission itself, and a
        // grant continues to the storage step only if both pending values are set (-1 means none).
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Permission granted...
                if ((pendingPermissionType != -1) && (pendingPermissionValue != -1)) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionValue);
                }

            } else {
                pendingPermissionType = -1;
                pendingPermissionValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved only while a lookup is in flight. onCreate treats its presence
        // as a lookup to resume.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is absent and onCreate restores 0.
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
        bundle.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        configChanging = false;
    }

    /**
     * For expandable lists, the playlist is refreshed according to the manager's stored status.
     * EXPANDED re-expands. SAVED reloads with a one-day max age (86,400,000 ms, the same
     * 24*60*60*1000 that onCreate computes). Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio233265_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // The bind starts the service if needed. serviceBinding blocks a second bind before
        // onServiceConnected runs.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent =
                    new Intent("com.garbevik.acdc.audio.action.START", null, this,
                            AudioService.class);
            intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so each is registered once per start–stop cycle.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.garbevik.acdc.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.garbevik.acdc.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.garbevik.acdc.broadcast.TRACK_CHANGED");
            filter.addAction("com.garbevik.acdc.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }

        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.garbevik.acdc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garbevik.acdc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.garbevik.acdc.Audio233265.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.garbevik.acdc.Audio233265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.garbevik.acdc.Audio233265.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.garbevik.acdc.Audio233265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.garbevik.acdc.Audio233265.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Resyncs the controls with whatever the service is doing now.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio233265_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding still pending also gets unbound, which cancels it, and both flags are reset
        // for the next onStart.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Dropping the cached views makes setTrackTitle and updateSeekBar look them up again, and
        // makes updateSeekBar rewrite the title on the next start.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running is cancelled so it cannot deliver into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset. Closing the dialog with OK or by
                // cancelling clears showingTrackInfo.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next request creates it again and restarts the fetch in onPrepareDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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
        if (id == DIALOG_TRACK_INFO_ID) {
            // The dialog is filled from the trackInfo fields, which are either set by
            // showTrackInfo or restored from the saved state. A missing or empty title shows the
            // "no title" text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together only when its value
                // is non-empty, and hidden together otherwise. Album, year, stream status and
                // description follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView
                                .setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(
                                        R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted because the new text is not laid out yet, and
                            // scrollTo before layout would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(
                                            0,
                                            trackInfoScrollY);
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            // Prepared on each showDialog call for the progress dialog, this is where the lookup
            // for the parked item starts.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams are fetched remotely only when isNewBadHtml accepts the URL.
                    // Otherwise an empty info object goes straight to showTrackInfo.
                    boolean fetchFromInternet = isNewBadHtml(item.url);
                    if (fetchFromInternet) {
                        pendingTrackInfoItem = item;
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio233265TrackInfoCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        // No info was found for this URL before.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackCallback infoHandler = new Audio233265TrackCallback(this, item);

                    // Asset tracks are opened under the playlist's folder when that folder is
                    // non-empty, for example folder "a" and URL "b.mp3" give "a/b.mp3". An
                    // IOException clears the lookup and posts the empty-info display.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(infoHandler);
                        trackInfoTask = task;
                        try {
                            String filename = item.url;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filename = assetFolder + "/" + item.url;
                            }

                            AssetFileDescriptor afd = null;
                            AssetManager assets = getAssets();
                            afd = assets.openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // Log exception.
                            e.printStackTrace();
                            // We failed to retrieve any metadata.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio233265ShowEmptyInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset files are read by LocalTrackInfoTask from the item's URL.
                        LocalTrackInfoTask task = new LocalTrackInfoTask(infoHandler);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed and a toast shown, posted so it happens
                // after prepare returns.
                if (handler != null) {
                    handler.post(new Audio233265UnableToastRunnable(this));
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233265_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A colour of -1 keeps the current toolbar colour and control-bar background.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    private int toolbarColor;

    /**
     * activeColor comes from textColor, or from the toolbar theme's text colour when textColor is
     * -1. Example: -1 with no toolbar theme keeps the previous activeColor. inactiveColor is
     * derived from activeColor through the theme, or equals it when no theme resolves.
     */
    private void applyThemeColors(int textColor) {
        // -1 means: take the color from the toolbar theme.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start in the inactive colour. updateShuffleIndicator and
        // updateRepeatIndicator recolour them according to the current mode.
        imageView =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands over the playlist and asks the service to play its current index, or
            // index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent =
                            new Intent(audioService.getPlayAction(), null,
                                    this,
                                    audioService.getClass());
                    intent.putExtra(
                            "com.garbevik.acdc.extra.TRACK_INDEX",
                            playlist != null
                                    ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service only while it plays this list. Otherwise
                // they move the local selection and redraw without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(), null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Tapping shuffle toggles the stored mode and shows a toast.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                // Tapping repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast
                // for each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setToolbarTitle(R.string.Audio233265_activity_title);
        // The control bar is inflated from its stub with View.NO_ID, so the stub's id stays on the
        // inflated layout. A failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View infletedView = stub.inflate();
            if (infletedView == null) {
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton
                = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // RecyclerView and its layout manager must exist here, because playTrackAt, setupAdapter
        // and the receivers read them without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ColorUtils.getAppNameResId(this);
        }

        boolean isLoading = false;
        // Restores the track-info dialog state, title text and refresh flags. A saved pending item
        // marks a lookup to resume, which forces a max age of 0 below.
        if (icicle != null) {
            showingTrackInfo =
                    icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                    icicle.getString("LastBad7Html");
            pendingTrackInfoItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                isLoading = true;
            }
            trackInfoTitle =
                    icicle.getString("TrackInfoTitle");
            trackInfoAlbum =
                    icicle.getString("TrackInfoAlbum");
            trackInfoArtist =
                    icicle.getString("TrackInfoArtist");
            trackInfoYear =
                    icicle.getString("TrackInfoYear");
            trackInfoShoutcast =
                    icicle.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt(
                    "TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    icicle.getBoolean(
                            "StartProgressWhenActionReady");
            needRefreshAction =
                    icicle.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    icicle.getBoolean("PlaylistIsExpandable");
        }
        needsRefresh = false;
        // If the manager is not already loading, an expandable playlist is loaded with a one-day
        // max age, or 0 when restoring the info dialog or a pending lookup. A non-expandable
        // playlist is built directly from the resource arrays.
        if (!Audio233265_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array
                            .Audio233265_track_types,
                    R.array
                            .Audio233265_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo
                        || isLoading) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                builder = builder
                        .addTracks(this,
                                R.array.Audio233265_track_files,
                                R.array.Audio233265_track_titles,
                                R.array.Audio233265_track_descriptions,
                                R.array.Audio233265_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.owner = getClass().getName();
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // While the manager is busy, only the flags are set on a fresh start. Progress is
            // shown if it is expanding, and the receiver registered in onStart takes the result.
            if (icicle == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio233265_track_types, R.array
                                .Audio233265_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio233265_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the toolbar theme's colours for the controls.
        applyThemeColors(-1);
    }

    /**
     * If the refresh menu item exists, its action view is expanded now. Otherwise
     * startProgressWhenReady defers this until onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // Set the action view.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress and clears any deferred request, so a later menu creation does not
     * show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reconciles cache records with the playlist and playback off the main thread. activity is
     * dereferenced without a check, so it must be assigned before execute. Cancellation is checked
     * before each row, so cancel(true) in onStop ends the loop promptly.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio233265 activity;

        // This is not run on the main thread.
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean anyUpdated = false;
            if (activity.playlist != null) {
                if (activity.cacheService != null) {
                    boolean cleanupEnabled = CacheSettings.isCacheEnabled();
                    boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                    if (activity.audioService != null) {
                        boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        AudioItem currentItem = AudioItem.empty();
                        if (playingThis) {
                            currentItem = activity.audioService.getCurrentItem();
                        }
                        int count = activity.playlist.size();
                        for (int i = 0; i < count; ++i) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String filename = item.url;
                                boolean thisIsCurrent = item.isSameAs(currentItem);
                                // A record marked downloaded is reset when caching is disabled or
                                // its file is gone.
                                if (activity.cacheService.contains(filename)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(filename);
                                    if (cacheItem.downloaded) {
                                        if (!cleanupEnabled || !isCachedFileOnDisk(activity, filename)) {
                                            activity.cacheService.setDownloaded(filename, false);
                                            anyUpdated = true;
                                        }
                                    }
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // With auto-download on, queued cacheable non-live items start
                                    // downloading without autoplay.
                                    if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                        if (item.isCacheable() && !item.type.isLiveStream()) {
                                            activity.cacheService.download(item.url, false, false);
                                        }
                                    } else if (cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!playingThis || !thisIsCurrent) {
                                            activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                            anyUpdated = true;
                                        }
                                    }
                                }
                                // Set the state for the current item.
                                if (playingThis && thisIsCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                            anyUpdated = true;

                                        } else {
                                            activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                            anyUpdated = true;

                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                        anyUpdated = true;

                                    }
                                }
                            }
                        }
                    } else {
                        // The audio service is not bound; only check the downloaded files.
                        int count = activity.playlist.size();
                        for (int i = 0; i < count; ++i) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String filename = item.url;
                                if (activity.cacheService.contains(filename)
                                        && activity.cacheService
                                        .getItem(filename)
                                        .downloaded) {
                                    if (!cleanupEnabled
                                            || !isCachedFileOnDisk(
                                            activity, filename)) {
                                        activity.cacheService
                                                .setDownloaded(
                                                        filename, false);
                                        anyUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result reports whether any record changed. onPostExecute, on the main thread,
            // redraws the list only when something changed and the task was not cancelled.
            return new Boolean(anyUpdated);
        }

        @Override
        protected final void onCancelled() {
            // Nothing.
        }

        // This is run on the main thread after background processing.
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
