/*
 * Runs a screen that lists audio tracks, drives playback through a bound AudioService, and keeps a
 * control bar, seek bar and title in step with it. The track list comes either straight from
 * resource arrays or, when those need expanding, from a playlist manager service. That service
 * loads, expands and saves the list and answers with broadcasts handled by
 * PlaylistManagerReceiver. Playback commands go out as intents to the audio service, and its
 * state, position and title changes come back as broadcasts to AudioServiceReceiver, which acts
 * only while the service is playing this screen's list. Shuffle and repeat modes are stored in
 * shared preferences and mirrored into the local and service playlists. A per-track context menu
 * can set a track as ringtone, notification or alarm sound after the needed permissions, share its
 * text, or open a track info dialog filled by a background task.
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

import com.garbevik.acdc.CacheItem.CacheState;
import com.garbevik.acdc.Playlist.AdvanceReason;
import com.garbevik.acdc.Playlist.ExpandMode;
import com.garbevik.acdc.Playlist.RepeatMode;
import com.garbevik.acdc.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control bar buttons and as the adapter's item-click and
 * context-menu listener; refreshList hands this instance to PlaylistAdapter in all three roles.
 */
public class Audio233270 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * A value of -1 means the app-name resource has not been looked up yet. onCreate fills it, and
     * the share paths use it to build the fallback text when a track gives no text of its own.
     */
    int appNameResId = -1;
    private static boolean sEnabled = true;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every playback
     * path checks it for null first, because commands can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; it tells playTrack
     * whether to bind again or just refresh progress.
     */
    private boolean serviceBound;
    /**
     * Created and registered in onStart, unregistered and nulled in onStop, so the null check in
     * onStart stops a second registration.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Listens for the two result broadcasts of SetRingtoneService and follows the same onStart and
     * onStop lifecycle as the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives load, expand, save and error broadcasts from the playlist manager, registered only
     * while the activity is started.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set only through cacheConnection. The context-menu download and delete paths fall back to
     * sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * True when the resource arrays describe tracks that the playlist manager must expand. It is
     * kept across recreation through the instance state, and it gates the saving in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Set to true when a non-configuration instance is retained and set back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * The list this screen shows. It can be replaced by the service's own instance when both
     * describe the same playlist, or by the manager's current playlist when a load or expand
     * broadcast arrives.
     */
    private Playlist playlist;

    /**
     * Looked up once in onCreate; many methods dereference it without a null check, so it must
     * exist in the content layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared in onCreate. When true, the next refreshList or service connection starts track 0
     * and then clears it again.
     */
    private boolean restorePending;

    /**
     * The refresh action from the options menu; it is null until the menu is created, or when the
     * menu removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh-progress request made before the menu existed, so onCreateOptionsMenu can
     * expand the action once refreshItem is available.
     */
    private boolean startProgressWhenReady;

    /**
     * Identifier given to every playlist this screen builds. The isSamePlaylist checks compare it
     * with the service's list.
     */
    private static final String PLAYLIST_ID = "Audio233270/playlist_715705_547916_233270"; //$NON-NLS-1$
    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes, separate from
     * the activity's private preferences used for the scroll position.
     */
    private static final String PREFS_NAME = "com.garbevik.acdc.AudioActivity"; //$NON-NLS-1$
    /**
     * File name passed to the playlist manager for the load, expand and save requests.
     */
    private static final String SAVED_PLAYLIST = "Audio233270_playlist.json"; //$NON-NLS-1$

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000. It is sent as the max-age extra of load
     * requests, and onCreate replaces it with 0 while track info is shown or being restored.
     */
    private static final long ONE_DAY = 86400000L;

    // Groups 1, 2 and 3 are used for setting ringtone, notification sound
    // and alarm sound, respectively
    private static final int TRACK_INFO = 6;

    /**
     * Group ids from here to DELETE_LOCAL_FILE select a case in onContextItemSelected. The menu
     * item id carries the list position, so the group alone decides the action.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;

    private static final int DOWNLOAD = 12;

    private static final int CANCEL_DOWNLOAD = 13;

    private static final int PLAY_IMMEDIATELY = 14;

    private static final int PLAY = 15;

    private static final int PAUSE = 16;

    private static final int STOP = 17;

    private static final int RESET_PROGRESS = 18;

    private static final int DELETE_LOCAL_FILE = 19;

    /**
     * True while the track info dialog is up. The dialog's OK and cancel handlers clear it, and it
     * survives recreation through the instance state.
     */
    boolean showingTrackInfo;

    /**
     * The seek bar is looked up again by updateProgress on every call and cleared in onStop, so
     * code that runs while stopped sees null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog restores it after the description is set.
     */
    int trackInfoScrollY;

    /**
     * Texts for the dialog's sections. onPrepareDialog hides the heading, rule and text of any
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. It is set before the progress dialog is shown and
     * read by onPrepareDialog to pick a task. It is cleared when the info is shown or the fetch is
     * cancelled, and saved in the instance state only while non-null.
     */
    AudioItem pendingItem;

    /**
     * Dialog id for showDialog; it must differ from DIALOG_GET_TRACK_INFO because onCreateDialog
     * and onPrepareDialog switch on these values.
     */
    private static final int TYPE_TRACK_INFO = 2;

    /**
     * Dialog id of the indeterminate progress dialog shown while a track info task runs.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * The running info task. The progress dialog's cancel handler and onDestroy cancel it, and
     * showTrackInfo drops the reference once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Compared against an item URL by isNewHtml, and carried across recreation under the key
     * LastBad7Html; it is volatile, so a write from another thread is seen by the UI thread.
     */
    volatile String lastHtml;

    /**
     * Static, so one helper is shared by every instance of this activity; it only answers
     * isParentReachable here.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. onCreate sets it for
     * expandable playlists, and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Mirrors the last text given to setTrackTitle, so the title can be restored in onCreate and
     * compared with the no-track string by the receiver.
     */
    private String statusText;

    /**
     * Cached title view. Setting it to null, as playTrack and onStop do, makes updateProgress set
     * the title again from the service.
     */
    private TextView titleView;
    /**
     * True between calling bindService and onStop. It stops onStart from binding twice before
     * onServiceConnected arrives, and it lets onStop unbind a connection that is still pending.
     */
    private boolean bindRequested;
    /**
     * Tracks whether cacheConnection is currently connected.
     */
    private boolean cacheBound;

    /**
     * Background colour of the control bar, taken from the toolbar swatch when one is supplied.
     */
    private int toolbarColor;
    /**
     * Default ARGB colours for the control texts and icons, kept until applyToolbarColor replaces
     * them from the theme or swatch.
     */
    private int textColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;

    /**
     * Cancelled and dropped in onStop, so a sync never outlives the started state.
     */
    private CacheSyncTask syncTask;

    /**
     * Flags gating the context menu entries. onCreateContextMenu adds an entry only when its flag
     * is set, and onContextItemSelected checks the flag again before acting.
     */
    private boolean showRingtone = true;

    private boolean showNotification = true;

    private boolean showAlarm = true;

    private boolean showShare = true;

    /**
     * Controls whether the share action stays in the options menu as an always-shown icon or is
     * removed.
     */
    private boolean showShareMenu = true;

    /**
     * Phase of the blink. Each tick shows the time when this is true and hides it when false, then
     * flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Context menu group ids. They are also the request codes for the storage permission, so
     * onRequestPermissionsResult can tell which kind of sound was wanted.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION = 2;

    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;

    /**
     * Values handed to SetRingtoneService and typeLabel. Alarm is 4 here but 3 as a context group,
     * so a CONTEXT_ value must always be mapped through a switch and never passed directly.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUESTED = 50;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast so that each message replaces the text of the previous
     * one.
     */
    private Toast toast = null;

    /**
     * Both pending fields are -1 when no ringtone request is waiting. They carry the group and
     * list position across the permission dialog and the settings screen.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    // Blinks the current time while playback is paused
    private BlinkController titleBlink = new BlinkController(new Runnable() {
        // Each tick flips visibility. Starting from blinkVisible false, the first tick hides the
        // time and sets the flag, and the next tick shows it again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for one item; both the context-menu share and the options-menu share
     * fall back to the app name when it returns "".
     */
    private String nowPlayingText(AudioItem audioItem) {
        String nowPlayingText = ""; //$NON-NLS-1$

        // For example, title "Song" with artist "A" and year "1990" gives "Song (A, 1990)". With
        // no title, the URL is used, or "" when the URL is empty too. A non-empty result is wrapped
        // in R.string.listening_to, and an empty one is returned as "".
        if (audioItem != null) {
            nowPlayingText = audioItem.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " ("; //$NON-NLS-1$
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum)
                            nowPlayingText += ", " + album; //$NON-NLS-1$
                        if (hasYear)
                            nowPlayingText += ", " + year; //$NON-NLS-1$
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear)
                            nowPlayingText += ", " + year; //$NON-NLS-1$
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")"; //$NON-NLS-1$
                }
                // Only reached when there is a title, so the title branch is the one that can
                // append a URL. For example "Song (A)" becomes "Song (A)" followed by a space and
                // the URL.
                if (audioItem.showsUrl()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " "; //$NON-NLS-1$
                    nowPlayingText += audioItem.url;
                }
            }
            else {
                // Without a title the raw URL is the whole text and showsUrl is not consulted, so
                // the URL can never appear twice.
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.url;
                }
                else {
                    nowPlayingText = ""; //$NON-NLS-1$
                }
            }
        }

        // Wrapping only non-empty text means callers can test the result's length to decide
        // whether to use a fallback.
        return nowPlayingText.length() > 0
                ? getString(R.string.listening_to, nowPlayingText) : ""; //$NON-NLS-1$
    }

    /**
     * Second stage of a ringtone request, after write-settings access. It records the request,
     * then either asks for storage permission or maps the CONTEXT_ group to a TYPE_ value and
     * calls setAudioAs at once.
     */
    private void saveAsAudio(int ringtoneType, final int position) {
        this.pendingType = ringtoneType;
        this.pendingPosition = position;

        // Without storage permission, no sound is set here. The work resumes in
        // onRequestPermissionsResult, which reads the position from pendingPosition.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Not granted yet
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog shares one click listener for both buttons. The negative
                // button and any other button discard the request, and the positive button asks
                // the system for the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingType, a CONTEXT_ group.
                                // onRequestPermissionsResult switches on exactly those three
                                // values.
                                ActivityCompat.requestPermissions(Audio233270.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            // Granted: do the task
            switch (ringtoneType) {
            // Mapping by switch matters because the CONTEXT_ and TYPE_ numbers differ:
            // CONTEXT_ALARM 3 must become TYPE_ALARM 4.
            case CONTEXT_RINGTONE:
                setAudioAs(pendingPosition, TYPE_RINGTONE);
                break;
            case CONTEXT_NOTIFICATION:
                setAudioAs(pendingPosition, TYPE_NOTIFICATION);
                break;
            case CONTEXT_ALARM:
                setAudioAs(pendingPosition, TYPE_ALARM);
                break;
            default:
                // Ignore
                break;
            }
            // The pending request is cleared even for an unknown type, so a later settings result
            // cannot replay it.
            pendingType = -1;
            pendingPosition = -1;
        }
    }


    /**
     * Asks the playlist manager service to load the saved playlist file. Its outcome returns as a
     * PLAYLIST_LOADED broadcast or a PLAYLIST_NOT_LOADED broadcast, and the second one leads
     * PlaylistManagerReceiver to expand the list instead.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.garbevik.acdc.Audio233270.PlaylistManager.action.LOAD",
                null, this, Audio233270_PlaylistManager.class);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog strings from an item and optional fetched info. Artist, album and year are
     * always cleared, so onPrepareDialog never shows those sections for info set here.
     */
    private void setTrackInfoText(AudioItem item, TrackInfo2 trackInfo) {
        // A null info or the very instance returned by TrackInfo2.empty() takes the else branch,
        // which gives the item title alone and an empty stream-status block.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator"); //$NON-NLS-1$
            // When the info has a song title it goes under the item title after two line
            // separators, for example the item title, a blank line, then the song title.
            if (trackInfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Any non-zero online value counts as online.
            String online = trackInfo.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);

            // The stream-status block has five lines: the online state, current and unique
            // listeners, peak, maximum and bitrate, joined with the platform line separator.
            trackInfoShoutcast = online + newline

                    + getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners) + newline

                    + getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners) + newline

                    + getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners) + newline

                    + getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = ""; //$NON-NLS-1$
        }
        // Because these are blanked, the dialog shows only the title, the stream status and the
        // description.
        trackInfoArtist = ""; //$NON-NLS-1$
        trackInfoAlbum = ""; //$NON-NLS-1$
        trackInfoYear = ""; //$NON-NLS-1$
        trackInfoDescription = item.description;
    }

    /**
     * Delivers fetched info to the screen. The task reference and pending item are cleared at
     * once, and the dialog work is posted to the handler so it runs on the handler's thread
     * whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            // The progress dialog is removed before the info dialog opens. Because removeDialog
            // discards it, the next fetch creates a fresh progress dialog with its cancel handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog shown while getting the track info.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfoText(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TYPE_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Shuffle on keeps whatever drawable is set and tints it with the full text colour. Every
     * other mode resets the drawable and uses the dimmer icon colour.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it is kept: the local list, the service list, the
     * indicator icon and the preference that getShuffleMode reads back.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist svcList = null;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }

        // The service may hold a different playlist, and it gets the new mode too, so its playback
        // follows the choice even when another screen filled it.
        if (svcList != null) {
            svcList.shuffleMode = shuffleMode;
            // The service list is shuffled only when it does not report isEqualTo the local one. A
            // list equal to the local list, already shuffled just above, is not shuffled a second
            // time.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean same = playlist != null
                        ? svcList.isEqualTo(playlist) : false;
                if (!same)
                    svcList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name. getShuffleMode parses it back with valueOf, so renaming a
                // ShuffleMode constant would make an existing stored value fail to parse.
                editor.putString("PLAYLIST_MODE", shuffleMode.name()); //$NON-NLS-1$
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; the indicator button passes text.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Off uses the plain repeat icon dimmed, one-track the single-repeat icon in full colour, and
     * all-tracks the plain icon in full colour.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service first and then on the local list, updates the icon and
     * stores the enum name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name()); //$NON-NLS-1$
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Both buttons use the same listener, which tells them apart by the which argument. The cancel
     * listener covers dismissal by back or outside touch, so every way out resets the pending
     * request.
     */
    private void showConfirmDialog(String question,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);

        dialog.setMessage(question)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows pause only when playing is true and the service is playing this screen's list;
     * otherwise play is shown. The buttons are looked up lazily because onCreate may run before
     * they exist.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playingPlaylist = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only for a non-null string that differs from lastHtml. For example, with
     * lastHtml null and a URL given, it returns true; a null argument returns false.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;

        if (html != null)
            isNew = !html.equals(lastHtml);

        return isNew;
    }

    /**
     * Asks the user to allow this app to modify system settings, which is
     * needed before a track can be set as ringtone, notification or alarm sound.
     */
    private void requestWriteSettings(final int ringtoneType, final int position) {
        // Records the request before the dialog. The settings screen is a separate activity, so
        // the group and position must survive until onActivityResult.
        this.pendingType = ringtoneType;
        this.pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen that lets this package modify settings.
                        // onActivityResult checks canWriteSettings again and, if it now passes,
                        // resumes through saveAsAudio with the recorded values.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garbevik.acdc")); //$NON-NLS-1$
                        startActivityForResult(intent, WRITE_SETTINGS_REQUESTED);
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping its place. Callers
     * assign the playlist field to the new list first, so the isEqualTo check compares the
     * service's list with the new list itself.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing is handed over, and the service keeps whatever it
        // was playing.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();

                // When the service already holds an equal list, no index mapping is done; only the
                // player state is copied and the list is handed over.
                if (!svcPlaylist.isEqualTo((Object) playlist)) {

                    // A service playing a different playlist is left alone, and the method returns
                    // before setPlaylist, so another screen's playback is not replaced.
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // -1 means no position found yet. Any index that fails isValidIndex leaves the
                    // new list's own current index unchanged.
                    int newIndex = -1;

                    // Use the service's current index if it still points at the current track

                    int svcIndex = svcPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item at that index is the
                    // item actually playing.
                    if (svcIndex != -1) {
                        AudioItem svcItem = svcPlaylist.getItem(svcIndex);
                        AudioItem item = audioService.getCurrentItem();
                        if (AudioItem.areSame(svcItem, item))
                            newIndex = svcIndex;
                    }

                    if (newIndex == -1) {
                        AudioItem item = audioService.getCurrentItem();

                        // Try to find the current item in the loaded playlist

                        if (item != null) {
                            // The current item is looked up first by equality and then by URL, so
                            // a track whose other fields changed during expansion is still found.
                            newIndex = newPlaylist.indexOf(item);

                            if (newIndex == -1) {
                                // No match; try to find the current item by its URL

                                newIndex = newPlaylist.indexOfUrl(item.url);
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex))
                        newPlaylist.setCurrentIndex(newIndex);
                }
                // The new list takes the service's current player state so that row state stays in
                // step with playback.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service has no list; startPosition 0 means the next play
            // starts at the beginning.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages show nothing. The single Toast is created on first use and its text
     * replaced each later time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int color) {
        // -1 asks for the toolbar theme's text colour. If that theme cannot be resolved, the
        // previous textColor stays.
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            textColor = color;
        }
        // Icons start at the text colour and switch to the theme's inactive variant when the theme
        // resolves, which is why the shuffle and repeat indicators look dimmer.
        iconColor = textColor;
        int theme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (theme != 0) {
            iconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, theme), textColor);
        }
        // Each control is tinted only if present, so a layout without some of these views still
        // works.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(textColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(textColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView durView = (TextView) findViewById(R.id.time_total);
        if (durView != null)
            durView.setTextColor(textColor);
    }

    /**
     * Set the ringtone with the selected Audio item from the list.
     */
    private void setAudioAs(int position, int ringtoneType) {
        // Three checks run before the service is asked: external storage must be mounted, the
        // position must be valid, and the track must not be a live stream. A ringtone also needs
        // phone service.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Get the selected Audio item from the playlist
                AudioItem selectedTrack = null;

                if (playlist.isValidIndex(position)) {
                    selectedTrack = playlist.getItem(position);
                }

                if (selectedTrack != null) {
                    // A live stream has no file to set as a sound, so the user is told which kind
                    // of sound could not be set.
                    if (selectedTrack.type.isLiveStream()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == TYPE_RINGTONE) {
                        // Devices without phone service cannot use a ringtone, but notification
                        // and alarm sounds still go ahead.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The work is done by SetRingtoneService. Its result comes back as a
                        // broadcast to SetRingtoneReceiver, which is registered only while
                        // started.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                        intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    // An invalid position or a null item both end here.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // typeLabel throws for values other than the three TYPE_ constants, so this message
            // must be given a TYPE_ value.
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the total-time view on first use.
     */
    private void setTimeTotal(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Plays the specified track.
     * @param trackIndex index of the track in the playlist
     */
    private void playTrack(int trackIndex) {
        // The index is set before the list is handed to the service, so the service sees the
        // chosen track as current.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The item comes from the adapter, so a position outside the adapter gives null and
        // nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Auto-play is turned off, and playback is started explicitly by the play intent
                // that carries the track index.
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", trackIndex);

                startService(intent);
                // Clearing the cached title view makes updateProgress set the title from the
                // service's now-playing text.
                titleView = null;

                // If the service is not bound, the play intent is also used to bind, and
                // onServiceConnected then refreshes progress. If it is bound, progress is
                // refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateProgress();
                }
            }
        }
    }

    /**
     * Caches the current-time view on first use; startBlink and stopBlink only act once this has
     * been found.
     */
    private void setTimeCurrent(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Returns "audio_event": the lower-cased "Audio" followed by "_event".
     */
    private static String eventName() {
        String eventName = "Audio"; //$NON-NLS-1$
        eventName = eventName.toLowerCase() + "_event"; //$NON-NLS-1$
        return eventName;
    }

    /**
     * Accepts only TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4. Any other value, such as
     * CONTEXT_ALARM 3, throws IllegalArgumentException.
     */
    private String typeLabel(int ringtoneType) {
        String label = null;
        switch (ringtoneType) {
        case TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType); //$NON-NLS-1$
        }
        return label;
    }

    /**
     * Storing the text in statusText lets the title survive recreation and lets the receiver tell
     * a real title from the no-track text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Starts a full expansion. A template playlist carrying this screen's id, modes and owner
     * becomes the manager's current playlist, and the manager then expands the resource arrays
     * into it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garbevik.acdc.Audio233270.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio233270_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();

        // Must happen before startService, since the manager works on whatever current playlist is
        // set when the intent arrives.
        Audio233270_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager reads tracks from these four parallel resource arrays, the same arrays
        // onCreate uses for a list that needs no expanding.
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio233270_track_files);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio233270_track_titles);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio233270_track_descriptions);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio233270_track_types);

        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST);
        // The expanded list is saved by the manager itself, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist.
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The refresh progress stays on until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING,
        // hides it.
        showRefreshItem();
    }

    /**
     * Binds the current playlist to the list view, scrolls to the saved position and may start
     * playback when a restore is pending.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once and later given each new list, so its listeners and row
            // layout are set up only the first time.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio233270));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // getPreferences is the activity's private file, not PREFS_NAME. The listIndex written
            // by savePosition lives there, defaulting to the top.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0); //$NON-NLS-1$

                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (restorePending && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // On a pending restore, track 0 starts when the service is stopped, or when it is
                // paused on some other playlist; paused on this list, it is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                // Cleared only in the branch that ran, so a restore waiting for the service stays
                // pending until onServiceConnected handles it.
                restorePending = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode and defaults to OFF. valueOf throws if the stored name is not a
     * RepeatMode constant.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", //$NON-NLS-1$
                    RepeatMode.OFF.name()));
        }

        // This fallback chain runs only when no preferences object is returned; it then tries the
        // local list, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same shape as getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", //$NON-NLS-1$
                    ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void savePosition(){
        if (layoutManager != null) {
            // Saves the first fully visible row. NO_POSITION, for example with an empty list, is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex); //$NON-NLS-1$
                    if (playlist != null) {
                        // The player state and current index are stored only when a playlist
                        // exists; the scroll index is stored regardless.
                        editor.putString("playerState", playlist.playerState.name()); //$NON-NLS-1$
                        editor.putInt("currentTrack", playlist.getCurrentIndex()); //$NON-NLS-1$
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both sides exist and the service's list has this screen's playlist id. Seek,
     * previous, next and every broadcast reaction depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 the right to write settings is part of the install, so the check passes at
     * once.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Needs the current-time view to exist; the view is made visible as blinking starts, so the
     * blink begins from a shown state.
     */
    private void startBlink() {
        if (titleBlink != null && currentTimeView != null) {
            titleBlink.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having phone service; only an explicit
        // PHONE_TYPE_NONE rules out ringtones.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshItem() {
        // Expands the refresh action if the menu exists; otherwise the request is remembered for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        // Clearing the flag stops a menu created later from restarting progress that has already
        // finished.
        startProgressWhenReady = false;
    }

    /**
     * Used when playback stops: the bar goes to 0 and the time reads 0:00, while the total time is
     * left as it was.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00"); //$NON-NLS-1$
    }

    //
    // View.OnClickListener
    //

    @Override
    public void onClick(View view) {

        // Dispatches on the clicked view's id. Play, pause and stop go to the service as intents,
        // while previous and next act locally when the service is playing another list.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The local list is handed over first, so the track index sent below refers to
                    // this list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", trackIndex);
                    // The player type extra is always 0 here, as in the bind intent in onStart.
                    intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list it moves the track itself. Otherwise only the
                // local current index moves and the rows are redrawn, with nothing played.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // The local advance is marked as manual.
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between sequential and shuffle, based on the stored mode
                // rather than the list's field.
                ShuffleMode shuffle = getShuffleMode();

                if (shuffle == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step announced with a
                // toast.
                RepeatMode repeat = getRepeatMode();

                switch (repeat) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    //
    // PlaylistAdapter listeners
    //

    @Override
    public void onItemClick(int position) {
        // Play the selected Audio item.

        if (position >= 0) {
            // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
            playTrack(position);

            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-row menu. The group id picks the action and the item id is the row position,
     * which onContextItemSelected reads back as getItemId.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // The track info entry is offered only when the row has an item; otherwise a
                // generic header is used.
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, matching the check in setAudioAs.
            if (showRingtone && hasPhoneService()) {
                menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotification) {
                menu.add(CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarm) {
                menu.add(CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShare) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //
    // Analytics
    //

    /**
     * @return The analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233270_activity_title);
    }

    /**
     * @return The kind of activity that was visited.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio"; //$NON-NLS-1$
    }

    /**
     * @return Whether custom window colors should be handled.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return Array of the parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //
    // Activity lifecycle
    //

    /**
     * @return Whether this is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @return true if the parent class is reachable, false otherwise.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the key "material".
        return activityHelper.isReachable(this, "material"); //$NON-NLS-1$
    }

    /*
     * Whether to instantiate the toolbar as the action bar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * This hook is called whenever an activity exits, giving you the
     * original request code and any result code
     *
     * @param requestCode the original request code
     * @param resultCode the result code
     * @param data the data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns from the write-settings screen. If access was granted and a request is still
        // recorded, the ringtone flow continues with the storage permission stage in saveAsAudio.
        if (requestCode == WRITE_SETTINGS_REQUESTED) {
            if (canWriteSettings()) {
                // Both values must still be set; the confirm dialog's cancel paths reset them to
                // -1.
                if (pendingType != -1 && pendingPosition != -1)
                    saveAsAudio(pendingType, pendingPosition);
            }
            else {
                // Nothing to do
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id is the row position placed there by onCreateContextMenu.
        int position = item.getItemId();

        // An item id of -1 cannot carry a position, so the whole item is left to the base class.
        if (position != -1) {
            switch (item.getGroupId()) {
            case CONTEXT_RINGTONE:
                // A hidden entry does nothing but still counts as handled, because handled is set
                // after the switch.
                if (!showRingtone) {
                    // Don't show
                }
                else if (canWriteSettings()) {
                    // Write-settings access is checked first. saveAsAudio then deals with the
                    // storage permission, so a request may pass through two system prompts.
                    saveAsAudio(CONTEXT_RINGTONE, position);
                }
                else {
                    requestWriteSettings(CONTEXT_RINGTONE, position);
                }
                break;
            case CONTEXT_NOTIFICATION:
                if (!showNotification) {
                    // Don't show
                }
                else if (canWriteSettings()) {
                    saveAsAudio(CONTEXT_NOTIFICATION, position);
                }
                else {
                    requestWriteSettings(CONTEXT_NOTIFICATION, position);
                }
                break;
            case CONTEXT_ALARM:
                if (!showAlarm) {
                    // Don't show
                }
                else if (canWriteSettings()) {
                    saveAsAudio(CONTEXT_ALARM, position);
                }
                else {
                    requestWriteSettings(CONTEXT_ALARM, position);
                }
                break;
            // Shares the formatted text for the chosen row, falling back to the app name when
            // nowPlayingText returns "".
            case CONTEXT_SHARE:
                if (!showShare) {
                    // Don't show
                }
                else {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = nowPlayingText(audioItem);
                            // If the formatted text is empty, the app name is shared instead.
                            if (nowPlayingText.length() == 0) {
                                String appName = ColorUtils.getLabel(this, appNameResId);
                                nowPlayingText = getString(R.string.listening_to, appName);
                            }
                            // A plain-text ACTION_SEND lets the user pick any app that accepts
                            // shared text.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain"); //$NON-NLS-1$
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            // Only records the item and opens the progress dialog. The fetch itself starts in
            // onPrepareDialog, which runs on every showDialog call.
            case TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Live streams and items that cannot be cached are skipped, as they have no
                    // file to download.
                    if (selectedItem != null && selectedItem.isCacheable()
                            && !selectedItem.type.isLiveStream()) {

                        // A bound cache service is called directly. Otherwise an intent starts
                        // AudioCacheService, and its AUTOPLAY extra is true here and false for
                        // DOWNLOAD, like the third argument of the direct calls.
                        if (cacheService != null)
                            cacheService.download(
                                    selectedItem.url, false, true);
                        else {
                            Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garbevik.acdc.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable()
                            && !selectedItem.type.isLiveStream()) {

                        if (cacheService != null)
                            cacheService.download(
                                    selectedItem.url, false, false);
                        else {
                            Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garbevik.acdc.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            // PLAY_IMMEDIATELY and PLAY behave the same: both start the row's track through
            // playTrack.
            case PLAY_IMMEDIATELY:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case PLAY:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing; any other row is ignored.
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (current) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case STOP:
                if (audioService != null && playlist != null) {
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (current) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets a row's saved progress. For the playing track the player also seeks to 0, and
            // for other rows only the cache's progress record is reset.
            case RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (current) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.urlAt(position), 0);
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.urlAt(position), 0);
                        updated = true;
                    }
                    // Rows are redrawn only when some progress record was actually reset.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case DELETE_LOCAL_FILE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Deleting goes straight to a bound cache service or else through a DELETE
                        // intent carrying the item URL.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.url);
                        }
                        else {
                            Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garbevik.acdc.extra.FROM_URI", selectedItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go straight to the base class and skip the handled flag below.
                return super.onContextItemSelected(item);
            }
            // Every listed group reports handled, even when its checks made it do nothing.
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233270_activity_title);

        // The control bar is inflated from a stub. If inflation returns null the stub is hidden,
        // so the controls looked up next may be absent.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With no inflated id the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            viewStub.setInflatedId(-1); // View.NO_ID
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        // Buttons that are missing simply get no listener; onClick still checks the id of whatever
        // view calls it.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout when only row contents change, as happens with
        // notifyDataSetChanged after state broadcasts.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The appNameResId field is only looked up when still -1, so a value set earlier is kept.
        if (appNameResId == -1)
            appNameResId = ColorUtils.getAppNameResId(this);

        boolean restoringTrackInfo = false;
        // Restores the track info state, title and refresh flags written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The key LastBad7Html must match the one used in onSaveInstanceState.
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item or an open dialog means a track info view is being restored,
            // which changes the max age used for the playlist load below.
            restoringTrackInfo = pendingItem != null || showingTrackInfo;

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
        // A restore is never pending at creation; refreshList and onServiceConnected act on it
        // only after it is set.
        restorePending = false;

        // When the manager is idle the list source is decided now. When it is loading or
        // expanding, the screen waits for that work's broadcast instead of starting another
        // request.
        if (!Audio233270_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio233270_track_types,
                    R.array.Audio233270_track_files);

            // An expandable list is loaded from the saved file, and the refresh action is kept in
            // the menu so the user can expand again.
            if (playlistExpandable) {
                needRefreshAction = true;

                // For example, a fresh start with no dialog asks for a file at most one day old,
                // while a recreation with the info dialog open passes 0.
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo
                        ? ONE_DAY : 0L);
            }
            else {
                // A list that needs no expanding is built right away from the resource arrays,
                // with the stored modes, and shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        // File names
                        R.array.Audio233270_track_files,
                        // Display names
                        R.array.Audio233270_track_titles,
                        // Descriptions
                        R.array.Audio233270_track_descriptions,
                        // Track types
                        R.array.Audio233270_track_types);
                tracksBuilder.expandMode = ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.owner = getClass().getName();

                playlist = tracksBuilder.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the flags are computed again. After recreation the saved flags are
            // kept as they are.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio233270_track_types,
                        R.array.Audio233270_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Progress is shown again if an expansion is still running, since its broadcast will
            // hide it.
            if (Audio233270_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // text colour.
        applyToolbarColor(-1);
    }

    /**
     * Creates the track info dialog and the progress dialog shown while
     * the track info is being retrieved.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates dialogs once per id; the showDialog framework then calls onPrepareDialog before
        // every showing.
        Dialog dialog;

        switch (id) {
        // The view is inflated for each newly created dialog and kept in trackInfoView, which
        // onPrepareDialog and onSaveInstanceState read.
        case TYPE_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this)
            .inflate(R.layout.audio_track_info, null);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            dialog = builder
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on OK or cancel stops the dialog being restored
                            // after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case DIALOG_GET_TRACK_INFO:
            ProgressDialog pDialog = new ProgressDialog(this);
            dialog = pDialog;
            pDialog.setMessage(getString(R.string.getting_track_info));
            pDialog.setIndeterminate(true);
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Back cancels the running task and removes the dialog. Because of
                    // removeDialog, the next showDialog builds a fresh one with this same handler.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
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

        // When shown, share is forced to the toolbar with its icon; otherwise it is removed from
        // the menu.
        if (showShareMenu) {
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

        // The refresh item is kept only for expandable playlists. A progress request recorded
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshItem();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the task and dropping the pending item stop a late result from showing a
        // dialog on a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // Only the reference is dropped; the service connection itself was already released in
        // onStop.
        audioService = null;
    }

    /**
     * This hook is called whenever an item in your options menu is selected
     *
     * @param item The menu item that was selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // The share text comes from the service's now-playing text when the service has a track.
        // The no-track placeholder is not used, and the URL is added for items that show it.
        case R.id.share:
            String nowPlayingText = ""; //$NON-NLS-1$
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.showsUrl()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " "; //$NON-NLS-1$
                    nowPlayingText += currentItem.url;
                }
            }
            else if (playlist != null
                    && playlist.getCurrentIndex() != -1) {
                // With no service track, the local current item is formatted instead, if the list
                // has a current index.
                nowPlayingText = nowPlayingText(playlist.getCurrentItem());
            }

            // The app name is the last fallback, so the share text is never empty.
            if (nowPlayingText.length() == 0) {
                String appName = ColorUtils.getLabel(this, appNameResId);
                nowPlayingText = getString(R.string.listening_to, appName);
            }

            // The share text is never empty at this point because of the fallback just above.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain"); //$NON-NLS-1$
            share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(share);
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding, so the list returns to the same row
            // once the new list is shown.
            savePosition();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // Shuffle menu choices leave handled false, so the base class is also offered the item.
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        // Repeat choices are applied only when a playlist exists and are then reported as handled.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                handled = true;
                setRepeatMode(RepeatMode.OFF, null);
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                handled = true;
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                handled = true;
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            break;
        // This menu entry only shows a message that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(Audio233270.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            break;
        }

        // Anything not handled here goes to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Perform any final cleanup before an activity is paused.
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are saved on each pause, so they exist before a
        // possible stop or process death.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Prepares the specified dialog before it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the track info dialog from the strings. Each optional section shows its heading,
        // rule and text only when its string is non-empty.
        if (id == TYPE_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackView != null) {
                    // An empty title shows a fixed "no title" text, so the title line is never
                    // blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        trackView.setText(trackInfoTitle);
                    else
                        trackView.setText(getString(R.string.track_has_no_title));
                }
                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View rulerView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (rulerView != null)
                        rulerView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (rulerView != null)
                        rulerView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                labelView = trackInfoView.findViewById(R.id.album_heading);
                rulerView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (rulerView != null)
                        rulerView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (rulerView != null)
                        rulerView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                labelView = trackInfoView.findViewById(R.id.year_heading);
                rulerView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (rulerView != null)
                        rulerView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (rulerView != null)
                        rulerView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                rulerView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (rulerView != null)
                        rulerView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (rulerView != null)
                        rulerView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                labelView = trackInfoView.findViewById(R.id.description_heading);
                rulerView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (rulerView != null)
                        rulerView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the
                        // description just set has been laid out, so the offset is not lost on an
                        // unmeasured view.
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
                }
                else {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (rulerView != null)
                        rulerView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // Starts fetching info for pendingItem. The task type depends on the item: live
            // stream, bundled asset or other URL.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched again only when isNewHtml finds its URL differs
                    // from lastHtml; otherwise the dialog opens with the item's own text and no
                    // stream status.
                    if (isNewHtml(item.url)) {
                        pendingItem = item;

                        // The callback receives the item, and the task is kept in trackInfoTask so
                        // the progress dialog can cancel it.
                        Audio233270TrackInfoCallback callback = new Audio233270TrackInfoCallback(this, item);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {item.url});
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingItem = item;

                    TrackCallback callback = new Audio233270TrackCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String assetFilename = item.url;
                            // Assets are opened inside the playlist folder when one is set. For
                            // example folder "tracks" and URL "a.mp3" give "tracks/a.mp3", and an
                            // empty folder leaves "a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) //$NON-NLS-1$
                                assetFilename = assetFolder + "/" + assetFilename; //$NON-NLS-1$
                            AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e) {
                            // An asset that cannot be opened clears the fetch state and posts a
                            // runnable built for empty info, so the progress dialog does not stay
                            // up.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Audio233270ShowEmptyInfoRunnable(this, item));
                        }
                    }
                    else {
                        // Any other item is handed to the local-file task using its URL.
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(new String[] {item.url});
                    }
                }
            }
            else {
                // Reached when the progress dialog is shown without a pending item, for example
                // after recreation with nothing saved; a posted runnable reports it.
                if (handler != null)
                    handler.post(new Audio233270UnableToastRunnable(this));
            }
        }
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.  For some
     * menus, such as context menus, this hook is called every time the menu is
     * displayed.  For other menus, it is only called once.
     *
     * @param menu The options menu as last shown or
     * first initialized by onCreateOptionsMenu().
     * @return boolean You should return true if you want the menu to be
     * displayed, false if it should not be shown.
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenu != null) {
            SubMenu submenu = shuffleSubmenu.getSubMenu();
            if (submenu != null) {
                // Checks the sub-item matching the stored shuffle mode each time the menu opens,
                // so it reflects changes made with the indicator button.
                int mode = getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subitem = submenu.findItem(mode);
                if (subitem != null)
                    subitem.setChecked(true);
            }
        }
        MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenu != null) {
            SubMenu submenu = repeatSubmenu.getSubMenu();
            if (submenu != null) {
                int mode;
                RepeatMode repeat = getRepeatMode();
                // Any repeat mode other than the three known ones marks the off item.
                switch (repeat) {
                case OFF:
                    mode = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    mode = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    mode = R.id.repeat_mode_all;
                    break;
                default:
                    mode = R.id.repeat_mode_off;
                    break;
                }
                MenuItem subitem = submenu.findItem(mode);
                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Method invoked when a permission is granted or denied.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes are the CONTEXT_ groups used by saveAsAudio. A grant continues with the
        // stored position, and a denial does nothing more.
        switch (requestCode) {
            case CONTEXT_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPosition, TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPosition, TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPosition, TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared for every request code, including those passed to the
        // base class.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Called when the activity resumes after being stopped.
     *
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's recorded status decides the next step: an
        // expanded list is expanded again, and a saved list is reloaded if it is at most a day
        // old.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status =
                    Audio233270_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                requestPlaylistLoad(ONE_DAY);
        }
    }

    /**
     * The overridden method restores all state variables previously saved.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity starts interacting with the user.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks a configuration-change recreation; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The overridden method saves the track info state, status text and
     * playlist flags, so they can be restored in onCreate if the
     * activity is destroyed and recreated.
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null pending item is not written, so onCreate reads null and knows no fetch was
        // running.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, and only while the dialog is
        // showing.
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

        // Saved so onCreate can show the same title before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so a preference change takes effect after
        // returning to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            // bindRequested stops a second bind while the first is still connecting; onStop resets
            // both flags.
            if (!bindRequested) {
                bindRequested = true;
                // The START action with BIND_AUTO_CREATE creates the audio service if needed. Its
                // connection arrives later in playbackConnection.
                Intent intent = new Intent("com.garbevik.acdc.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.garbevik.acdc.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garbevik.acdc.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garbevik.acdc.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garbevik.acdc.broadcast.ERROR");
            // Each receiver filter includes the default category. The actions it lists are the
            // only ones its onReceive handles.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garbevik.acdc.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.garbevik.acdc.Audio233270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garbevik.acdc.Audio233270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garbevik.acdc.Audio233270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garbevik.acdc.Audio233270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garbevik.acdc.Audio233270.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the seek bar at once; if the service is not bound yet, this only disables it
        // until the connection refreshes again.
        updateProgress();
    }

    /**
     * Perform any cleanup when the activity is stopped.
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // which would write the file itself.
        if (playlistExpandable && !Audio233270_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding is needed even when only the request was made, since bindService registered
        // the connection before it connected.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Receivers are unregistered and nulled, matching their registration in onStart, so no
        // broadcast reaches a stopped screen.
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

        // Dropping the cached views makes the next onStart or playTrack look them up again.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        // A background of -1 means no swatch colour, so the control bar keeps its layout colour;
        // the text colour is applied in either case.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(text);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the control bar stub, the seek bar and the recycler view.
        setContentView(R.layout.audio_main);
    }

    /**
     * Connects the screen to the audio service. On connect it syncs the playlists, progress and
     * indicators; on disconnect it only clears the bound flag.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's serviceReference. From here on, the methods
            // guarded by audioService != null start to act.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // A service already paused makes the current time blink at once.
            updateProgress();

            // A paused service makes the time blink.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlink();

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // An empty service receives this screen's list without starting playback.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // When the service holds the same playlist, the screen adopts the service's
                    // instance, so both share one index and mode and the adapter shows it. A
                    // different non-empty list is left untouched.
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // A pending restore starts from track 0 once the service is known.
                if (restorePending) {
                    playTrack(0);
                    restorePending = false;
                }
            }

            // Indicators are updated from the stored modes after the lists have been synced.
            refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService keeps its value; only playTrack's bind decision reads this flag.
            serviceBound = false;
        }
    };

    /**
     * Turns audio service broadcasts into UI updates: state changes, position ticks, title text
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Every broadcast is ignored unless the service is playing this screen's list, so
            // another screen's playback never changes these controls.
            if (isPlayingPlaylist()) {
                if ("com.garbevik.acdc.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String status = intent.getStringExtra("com.garbevik.acdc.extra.STATE");
                    intent.getIntExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState constant; valueOf throws on null
                    // or on any other name. The blink is stopped for Preparing, Stopped and
                    // Playing, and started for Paused.
                    switch (AudioService.PlaybackState.valueOf(status)) {
                    // Preparing a track shows the service's title and the pause button and resets
                    // the position to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00"); //$NON-NLS-1$
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        // After a stop the title is cleared, unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle(""); //$NON-NLS-1$
                        break;
                    case Playing:
                        updateProgress();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                    }

                    // Rows are redrawn after every state change so each row's playing or paused
                    // look stays current.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    // Update the seekbar position
                    if (seekBar != null) {
                        // The position extra is in the same units as the seek bar maximum, which
                        // updateProgress sets from the service's duration.
                        int position = intent.getIntExtra("com.garbevik.acdc.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                }
                else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    // Now playing text has changed
                    String nowPlayingText = intent.getStringExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track string. A real text that arrives while
                    // stopped is blanked, so a stopped screen keeps an empty title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = ""; //$NON-NLS-1$
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.garbevik.acdc.broadcast.TRACK_CHANGED".equals(intentAction)) {
                    // Nothing to do
                }
                else if ("com.garbevik.acdc.broadcast.ERROR".equals(intentAction)) {
                    // An error occurred; report this to the user
                    String errorMessage = intent.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");

                    // Errors replace the title text; a missing message leaves the title as it was.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's results by adopting its current playlist, expanding when no
     * saved list loaded, and ending refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.garbevik.acdc.Audio233270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Worked out before the playlist field changes, so it asks whether the service
                // holds no list or the old local one.
                boolean switchPlayer = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes are read first and laid over the manager's list, so a load or
                // expand never changes the user's shuffle or repeat choice.
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();

                Playlist currentPlaylist =
                        Audio233270_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // applyPlaylist keeps the service's place in the new list; refreshList and
                    // refreshIndicators then redraw the screen.
                    applyPlaylist(playlist);
                    refreshList();
                    refreshIndicators();
                    // A loaded list is saved back after the stored modes are applied.
                    savePlaylist();

                    // When the service was on this list or on none, it is pointed at the new
                    // instance even if applyPlaylist returned early.
                    if (switchPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateProgress();

                    // Restarts the paused blink, since the new list can make this screen the
                    // active player again.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
            }
            else if ("com.garbevik.acdc.Audio233270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // A missing or too old saved list triggers a full expansion from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.garbevik.acdc.Audio233270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same handling as a load except that nothing is saved here, because the expand
                // request asked the manager to save.
                boolean switchPlayer = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();

                Playlist currentPlaylist =
                        Audio233270_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyPlaylist(playlist);
                    refreshList();
                    refreshIndicators();

                    if (switchPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Expansion is over, so the refresh progress stops.
                hideRefreshItem();
            }
            else if ("com.garbevik.acdc.Audio233270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            }
            else if ("com.garbevik.acdc.Audio233270.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the screen, by stopping refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
            String intentAction = intent.getAction();

            // Neither result is reported to the user
            if ("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            }
            else if ("com.garbevik.acdc.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Connection for the audio cache service. On connect the service switches to this screen's own
     * cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The cache file name is fixed for this screen, so its download records are kept apart
            // from other screens.
            cacheService.switchCache("Audio233270_cache.dat"); //$NON-NLS-1$
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Disconnecting clears the bound flag and the session.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * The manager saves whatever is its current playlist, so this screen's list is set there
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garbevik.acdc.Audio233270.PlaylistManager.action.SAVE",
                null, this, Audio233270_PlaylistManager.class);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST);
        Audio233270_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles the cache records with files on disk and with the player's state, in the
     * background. It reports through its result whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground and onPostExecute read every field through
         * it.
         */
        Audio233270 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            boolean result;

            // Without a playlist and a bound cache service nothing is checked, and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean accessOffline = CacheSettings.isCacheEnabled();
                boolean startDownload = CacheSettings.isAutoDownloadEnabled();

                AudioItem currentItem;

                // With the audio service, downloads and play states are both reconciled. Without
                // it, only download flags are checked.
                if (activity.audioService != null) {
                    boolean currentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another list, every row is compared with
                    // AudioItem.empty(), so no row counts as current.
                    currentItem = currentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    int index = 0;
                    // The loop checks isCancelled on each row, so a cancel from onStop ends it
                    // early.
                    while (index < size && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String filename = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.contains(filename)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);

                                // A record marked downloaded is trusted only when offline access
                                // is on and its file exists. With offline access off, every
                                // downloaded record is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    result = false;
                                    if (accessOffline && activity.cacheService != null
                                            && filename != null && filename.length() > 0) {
                                        result = new File(activity.cacheService.getFilePath(filename)).exists();
                                    }
                                    if (!result) {
                                        activity.cacheService.setDownloaded(filename, false);
                                        updated = true;
                                    }
                                }

                                CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded when auto-download is on. Otherwise
                                // a row still marked playing or streaming that is not the current
                                // track is set to stopped.
                                if (startDownload && cacheState == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.url, false, false);
                                }
                                else {
                                    if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                        if (!currentList || !isCurrentItem) {
                                            activity.cacheService.setStatus(filename, CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }

                            // The current track's record follows the player: streaming or playing
                            // while it plays, and paused while it is paused.
                            if (currentList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(filename, CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(filename, CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(filename, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                        ++index;
                    }
                }
                else {
                    int size = activity.playlist.size();
                    int index = 0;
                    while (index < size && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String filename = item.url;

                            if (activity.cacheService.contains(filename)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);

                                if (cacheItem.downloaded) {
                                    result = false;
                                    if (accessOffline && activity.cacheService != null
                                            && filename != null && filename.length() > 0) {
                                        result = new File(activity.cacheService.getFilePath(filename)).exists();
                                    }
                                    if (!result) {
                                        activity.cacheService.setDownloaded(filename, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                        ++index;
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            // Reports whether any record changed, so onPostExecute can skip a redraw when nothing
            // did.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object updateResult) {
            Boolean updated = (Boolean) updateResult;

            // A cancelled task does not redraw, and the list view must still exist.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Both icons come from the stored preferences, not from the list fields.
     */
    private void refreshIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void stopBlink() {
        if (titleBlink != null) {
            titleBlink.stop();
        }
        // Leaves the time visible so a blink stopped mid-way does not leave it hidden.
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Ticks the seek bar and time once a second while the service plays; when playback stops the
     * next tick is simply not posted.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    }
                    else {
                        // A position of -1 means unknown, so the time shows 0:00.
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent("0:00"); //$NON-NLS-1$
                    }

                    // Posted on the seek bar itself, so the runnable runs on the UI thread.
                    if (audioService.isPlaying()) {
                        /* Repeat once per second */
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Refreshes the seek bar and times from the service and installs the seek listener. It is
     * called on start, on connect, after playTrack and on every play state.
     */
    private void updateProgress() {
        // Looked up again each time, since onStop clears the field and the view may have changed.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar works only while the service plays this screen's list; otherwise it is
            // disabled so the user cannot seek another screen's track.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The maximum is the track duration, so positions from the service and from
                    // the user share its units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is set only when the cached view was cleared, as after playTrack
                    // or onStop, so it is not overwritten on every call.
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00"); //$NON-NLS-1$
                    }

                    // A duration of -1 shows a total of 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    }
                    else {
                        setTimeTotal("0:00"); //$NON-NLS-1$
                    }

                    // Starts the one-second ticker only while playing.
                    if (audioService.isPlaying()) {
                        /* Repeat once per second */
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    // With no track loaded the bar rests at 0.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                        // Only user drags seek. Progress set by code, such as the ticker, does not
                        // call seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                // The seek is sent only if this list is still the one playing when
                                // the drag happens; the time label follows the drag in either
                                // case.
                                if (isPlayingPlaylist())
                                    audioService.seekTo(seekPosition);
                                setTimeCurrent(TimeFormatter.format(seekPosition));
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

                // The play and pause buttons follow the service's playing state.
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                // With no service or another list playing, the bar is disabled but keeps its last
                // values.
                seekBar.setEnabled(false);
            }
        }
    }
}
