/*
 * Runs a screen that lists a fixed set of audio tracks and drives a bound playback service and a
 * cache service from it. The seek bar, the play and pause buttons and the shuffle and repeat
 * indicators follow what the service is doing. At creation the playlist is either built straight
 * from resource arrays or requested from a playlist-manager service, which loads it from a JSON
 * file or builds it ("expands" it) and reports back by broadcast. Playback commands go to the
 * service as started intents, and state changes come back as broadcasts that an inner receiver
 * turns into control updates. Shuffle and repeat modes are stored in shared preferences and pushed
 * to both the activity's playlist and the service's playlist. Service bindings and broadcast
 * receivers are set up in onStart and released in onStop, so the screen reacts to the service only
 * while it is started.
 */
package com.garbevik.acdc;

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

public class Audio233281
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    private static boolean sDefaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    /**
     * Colour from the toolbar swatch, painted behind the music controls in onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared against the no_track string to decide whether the title
     * should be blanked.
     */
    private String statusText;
    /**
     * Set from the binder's serviceReference when the connection comes up and cleared in
     * onDestroy. Nearly every playback path checks it for null, because the binding completes
     * asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's connect and disconnect callbacks.
     */
    private boolean cacheServiceBound;
    /**
     * When this is null, the cache actions in onContextItemSelected fall back to starting
     * AudioCacheService with a DOWNLOAD or DELETE intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background reconciliation of cache records. It is cancelled and dropped in onStop so that it
     * stops touching the activity after the screen is hidden.
     */
    private AudioCacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is saved on rotation and reapplied by a post in
     * onPrepareDialog, and showTrackInfo resets it to 0 for a fresh dialog.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings below are filled by showTrackInfo, saved and restored with the
     * instance state, and shown by onPrepareDialog. An empty or null value hides that section of
     * the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up. It is non-null from the context menu choice until
     * showTrackInfo or a cancel clears it, and it is saved under "GettingTrackInfo" so a
     * recreation during a lookup is known in onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task for dialog 3. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL for which the live-stream lookup is skipped: isNewHtml returns false for it, and
     * onPrepareDialog then shows empty info straight away. Being volatile, the value read is
     * always the latest written by any thread.
     */
    volatile String lastBadHtml;
    /**
     * When true, the playlist comes through the playlist manager. It is saved in onStop, reloaded
     * or expanded again in onRestart, and the refresh menu action is offered.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, the first track is played once both a playlist and the service are available.
     * onServiceConnected and refreshList each clear it after acting, so it fires once.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose action view shows progress. It is null when the menu has not been
     * created yet or when the refresh entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed. onCreateOptionsMenu starts it
     * once the item is available, and the flag survives recreation through the saved state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Keeps the refresh menu entry. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be showing. The dialog's OK and cancel handlers
     * clear it, and onCreate uses it to decide how fresh a loaded playlist must be.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After onServiceConnected finds the service playing the same list,
     * this field and the service point at one shared instance.
     */
    private Playlist playlist;
    private CacheSession cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Besides caching the view, a null value tells updateSeekBar to refresh the title from the
     * service. playTrack and onStop clear it for that reason.
     */
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate resolves it once through ColorUtils. It is used for the
     * share fallback text.
     */
    int appNameResId = -1;
    /**
     * Ringtone request waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm, -1
     * none. It is remembered across the settings screen and the permission dialog, and every
     * finishing path resets both values to -1.
     */
    private int pendingRequestType = -1;
    /**
     * Track position for the pending request, -1 when none is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so quick successive messages replace one another.
     */
    private Toast toast = null;
    // Theme colors
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only after onServiceConnected. serviceBinding is true from the
     * bindService call until onStop. onStart binds only when both are false, and onStop unbinds
     * when either is true, so each bind is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu entries and the share action. Each one gates both
     * adding the entry and handling its selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Next visibility to apply in the blink runnable.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so work posted from lookup callbacks runs on the thread that
     * created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, so this connection is meant only for
            // AudioService bindings.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes the controls at once, because the service may already be mid-track when
            // the activity binds.
            updateSeekBar();
            // A paused service gets the blinking time display straight away, the same as a Paused
            // broadcast would produce.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // A null playlist means it is still loading. The playlist-manager receiver hands it to
            // the service later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays the same playlist (isSamePlaylist), the activity
                    // adopts the service's instance. Both sides then share one object, so the
                    // current index and playback state shown match what is playing. The adapter is
                    // repointed at that instance.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Setting startPosition to 0 and disabling resume-on-prepare means the
                        // next prepare starts the track from its beginning, not from a remembered
                        // offset.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives this one,
                    // without resume offset and without auto-play, so nothing starts until the
                    // user asks.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Plays track 0 when an auto-play was requested before the service connected.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are read from preferences, so they are correct even before a playlist
            // exists.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is told which cache file belongs to this screen, so download and
            // progress records stay separate per screen.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio233281_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The observer is dropped together with the service it belongs to.
            cacheObserver = null;
        }
    };

    // Toggles the current time text while playback is paused
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the visibility of the current-time text, so repeated runs make it
            // blink. Does nothing if the view was never looked up.
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service every 1000 ms and moves the seek bar and the time text. It reposts itself
     * only while the service reports playing, so pausing or stopping ends the loop until
     * updateSeekBar posts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the time text then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". With only an album "B" it gives "Song (B)". A URL is appended after
     * a space when showsUrl is true. Without a title the URL alone is used, and with neither the
     * result is "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part lists artist, album and year in that order,
                // comma-separated, starting from the first one that is present.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.showsUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            } else {
                // An untitled item falls back to its URL. showsUrl is not consulted here, because
                // the URL is the only text available.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // An empty text yields "" instead of the wrapped phrase, so callers can substitute the app
        // label.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Last step before a ringtone is set. If storage write permission is already granted,
     * setRingtone runs at once, with request code 1, 2 or 3 mapped to ringtone types 1, 2 or 4.
     * Otherwise the system request is made, either after a rationale dialog or directly, and
     * onRequestPermissionsResult finishes the job using the remembered position.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestType = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale path remembers the request, because the dialog's OK button reissues it
            // with pendingRequestType as the request code. Cancel, back and the negative button
            // all drop it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio233281.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Direct request. The pending values stay set for onRequestPermissionsResult,
                // which clears them.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    // Request code 3 (alarm) maps to ringtone type 4, the value getTypeName names
                    // as the alarm sound.
                    setRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAgeMillis bounds how old the
     * saved file may be; callers pass 86400000 (24 × 60 × 60 × 1000 ms, one day) or 0. The answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver,
     * and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.garbevik.acdc.Audio233281.PlaylistManager.action.LOAD", null, this,
                Audio233281_PlaylistManager.class);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233281_playlist.json");
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives a lookup result for an item. The task and item are cleared first, so a following
     * onSaveInstanceState no longer records a pending lookup. The rest is posted to the handler so
     * the dialogs are touched from its thread whichever thread delivered the result. The progress
     * dialog 3 is removed before the info dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // The reference comparison treats TrackInfo2.empty() as "no stream data", so
                    // only real results fill the status block.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // A known song title goes under the item title after a blank line,
                            // built from two line separators.
                            trackInfoTitle = item.title + nl + nl + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block is five lines: online or offline, current and unique
                        // listeners, peak, maximum, and bitrate, each built from a formatted
                        // string resource.
                        trackInfoShoutcast =
                            (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank from this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh dialog starts at the top; only a restored dialog keeps the saved
                    // scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. SHUFFLE only changes the tint to the active colour and keeps
     * whatever drawable is already set. The other modes reset the drawable and use the inactive
     * colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the activity's playlist, the service's playlist,
     * the indicator and the shared "PLAYLIST_MODE" preference that getShuffleMode reads back.
     * Switching to SHUFFLE reorders the playlists at once, and an optional message is shown as a
     * toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is shuffled only when isEqualTo reports it differs from the
            // activity's playlist, so a list that was already shuffled above is not shuffled a
            // second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isEqualTo(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevik.acdc.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat icon and tint. ONE_TRACK shows the repeat-one drawable, ALL_TRACKS and OFF
     * show the plain repeat drawable, and only OFF uses the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist, the indicator and the shared
     * "REPEAT_MODE" preference. onClick and the options menu both rely on getRepeatMode reading
     * this preference back for the next cycle step.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevik.acdc.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; it tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play or pause is visible. Pause appears only when the service is playing and
     * its playlist is this screen's playlist, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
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

    private boolean hasCachedFile(String url) {
        // True only when a cache service is bound, the URL is non-empty and the cache's file for
        // it exists on disk.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    private boolean isNewHtml(String url) {
        // False for a null URL or for the URL recorded in lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone chain on devices that need the write-settings grant. OK opens the
     * system screen for this package with request code 50, and onActivityResult resumes with
     * requestStoragePermission if the grant was given. Any other outcome drops the pending
     * request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestType = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.garbevik.acdc"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service is already on this playlist (isEqualTo against the field), only the
        // player state is copied. If the service plays an unrelated list, nothing is handed over
        // and the service keeps playing. For the same list in a new instance, the service's track
        // is located in the new list: first by the current index when it still holds the playing
        // item, else by item, else by URL. Only an index accepted by isValidIndex is applied.
        // Example: the service plays the item at index 4 and the new list holds it at 6, so 6
        // becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo((Object) playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's state, so the rows show the live playback
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // No resume offset is carried over to the new list.
            audioService.startPosition = 0;
        }
    }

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

    /**
     * Resolves the active colour, taken from the given colour or, for -1, from the toolbar theme's
     * text colour. The inactive colour is derived from the active one when the theme resolves and
     * otherwise equals it. Transport buttons and time texts get the active colour, and the mode
     * indicators get the inactive one until updateModeIndicators retints them. With -1 and no
     * toolbar theme, activeColor keeps its previous value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Starts SetRingtoneService for the track, but only when external storage is mounted, the
     * track exists, it is not a live stream, and, for the phone ringtone (type 1), the device has
     * telephony. Each refusal is reported with a long toast. getTypeName throws for any type other
     * than 1, 2 or 4, so only those three are valid here.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time and title setters look their view up lazily and silently skip when the layout has
     * no such view.
     */
    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Moves the playlist cursor to the index even if nothing can be played. Playback starts only
     * when the adapter has an item there and the service is connected. The playlist is handed
     * over, and the play action is started with TRACK_INDEX. The title view cache is cleared so
     * the next seek-bar refresh pulls the new title. When not bound yet, the same intent is used
     * to bind, and onServiceConnected refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleText = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so saved state still holds the latest
        // title.
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays and save it to the
     * JSON file. Before that, an empty skeleton with this screen's id, the stored modes and the
     * owner class is set as the manager's current playlist. The result returns as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and both stop the refresh animation that is started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garbevik.acdc.Audio233281.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio233281_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio233281/playlist_715705_547916_233281";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Audio233281_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233281_track_files);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233281_track_titles);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio233281_track_descriptions);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233281_track_types);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233281_playlist.json");
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAnimation();
    }

    /**
     * Creates the adapter on first use; later calls only point it at the current playlist. The
     * list is scrolled to the row saved by savePosition. A pending auto-play plays track 0 when
     * the service is stopped, or when it is paused on a different list (&& binds tighter than ||),
     * and the flag is cleared either way.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233281));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The preference is read with OFF as its default, so when the preferences object exists the
     * result is never null and the fallbacks are not reached. A stored name that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevik.acdc.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode: the stored "PLAYLIST_MODE" name, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.garbevik.acdc.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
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
     * Stores the first completely visible row as "listIndex", with -1 (no fully visible row)
     * stored as 0, plus the player state and current track. It uses the activity's own
     * preferences, not the shared file that holds the modes.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is connected and its playlist isSamePlaylist with this
        // screen's playlist. Most controls act on the service only in that case.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so this reports true
        // there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void stopTimeBlink() {
        // Stopping also forces the time visible, so a blink interrupted mid-cycle cannot leave it
        // hidden.
        if (timeBlinker != null && currentTimeText != null) {
            timeBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager is treated as having telephony; only an explicit
        // PHONE_TYPE_NONE counts as no phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAnimation() {
        // Shows progress by expanding the refresh item's action view.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            // The menu is not ready yet; start once it is created
            startProgressWhenActionReady = true;
        }
    }

    private void hideRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred start flag is cleared too, so a menu created later does not restart the
        // animation.
        startProgressWhenActionReady = false;
    }

    /**
     * Puts the seek bar and time text back to the start.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The seek bar is looked up again on each call, since onStop drops the cached reference. It is
     * enabled only while the service plays this playlist. With a track loaded it takes the
     * duration as its maximum, shows position and total time (0:00 for -1), and starts the
     * one-second updater if playing. A fresh change listener is installed on every call, and user
     * drags seek only while the service is still on this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleText == null) {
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
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current one and asks the manager to write
     * it to the JSON file. The PLAYLIST_SAVED broadcast needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garbevik.acdc.Audio233281.PlaylistManager.action.SAVE", null, this,
                Audio233281_PlaylistManager.class);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233281_playlist.json");
        Audio233281_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Indicators reflect the stored preferences, which setPlaylistMode and setRepeatMode keep in
     * step with the playlists.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Item ids carry the track position and group ids carry the action, which
     * onContextItemSelected decodes: 6 track info (only for a real item), 1 ringtone (only with
     * telephony), 2 notification, 3 alarm, 4 share. The menu stays empty for an invalid position
     * or a missing playlist.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio233281_activity_title);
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
        // The parent screen counts as reachable when the shared helper says so for the "material"
        // style.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. With the
        // grant given and a request still pending, the chain continues to the storage permission;
        // without it, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands over this playlist and plays its current index, or 0 without a playlist.
            // The service then takes over, even from another list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service while it plays this playlist. Otherwise only
                // the local cursor moves and the list is redrawn to mark the new current row, with
                // no playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position, because onCreateContextMenu adds every entry
        // with the position as its id. The group id selects the action. A position of -1, or an
        // unknown group, goes to the superclass; every handled group reports the event as
        // consumed.
        int position = item.getItemId();
        boolean consumed;
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1–3 start the ringtone chain. With the write-settings grant they go
                // straight to the storage permission; otherwise they ask for the grant first.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                // Shares a text line for the chosen track, falling back to the app label when the
                // track yields no text.
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String nowPlaying = buildNowPlayingText(trackItem);
                                String shareText = nowPlaying.length() == 0
                                        ? getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId))
                                        : nowPlaying;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Records the item and shows progress dialog 3. onPrepareDialog for that dialog
                // starts the actual lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            trackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 queue a download of a cacheable, non-live track. The last
                // argument of download and the AUTOPLAY extra of the intent fallback are true for
                // 11 and false for 12.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garbevik.acdc.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garbevik.acdc.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancels a download; needs a bound cache service, since no intent fallback
                // exists.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.url);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track through playTrack.
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restart from the beginning. For the playing track it seeks to 0 and also zeroes
                // the cached progress. For any other track only the cached progress is zeroed,
                // which needs the cache service. The list is redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean notifyDataSetChanged;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(position), 0);
                            }
                            notifyDataSetChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(position), 0);
                            notifyDataSetChanged = true;
                        } else {
                            notifyDataSetChanged = false;
                        }
                        if (notifyDataSetChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, directly or by a DELETE intent when no cache service is
                // bound.
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.url);
                            } else {
                                Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garbevik.acdc.extra.FROM_URI", trackItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups return the superclass result directly, skipping the consumed flag
                // below.
                default:
                    return super.onContextItemSelected(item);
            }
            consumed = true;
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Inflates the controls stub, wires buttons and the list, then restores dialog and title
     * state. If the playlist manager is not already loading, an expandable playlist is requested
     * from it and any other playlist is built at once from the resource arrays. If it is loading,
     * the playlist arrives later through the receiver registered in onStart, so only the flags are
     * set. Theme colours are applied last, after all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio233281_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden instead of leaving an empty area.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = ColorUtils.getAppNameResId(this);
        }
        boolean haveTrackInfoState;
        // The saved keys mirror onSaveInstanceState. haveTrackInfoState is true when a lookup was
        // running or the info dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            haveTrackInfoState = trackInfoItem != null || showingTrackInfo;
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
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            haveTrackInfoState = false;
        }
        autoPlayPending = false;
        if (!Audio233281_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio233281_track_types,
                    R.array.Audio233281_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // With no track-info state a saved playlist up to 86400000 ms (one day) old is
                // accepted; otherwise 0 is passed as the maximum age.
                loadPlaylist(!showingTrackInfo && !haveTrackInfoState ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio233281/playlist_715705_547916_233281";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio233281_track_files,
                        R.array.Audio233281_track_titles,
                        R.array.Audio233281_track_descriptions,
                        R.array.Audio233281_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.owner = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start during loading, expandability is still computed so the refresh
            // action appears. After recreation the saved flags are used instead.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio233281_track_types, R.array.Audio233281_track_files);
            }
            if (Audio233281_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive colours from the toolbar theme; onToolbarSwatchReady
        // later overrides them.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is forced into the toolbar with its icon when sharing is enabled,
        // otherwise removed.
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
        // The refresh entry exists only when needRefreshAction is set. Any animation requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Pending lookup work is cancelled and references cleared, so later callbacks find no item
        // to show.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            // Share text comes from the service when it has a track (its now-playing text,
            // ignoring the no_track placeholder, plus the URL when shown). Otherwise it comes from
            // the playlist's current item, and otherwise from the app label.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.showsUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + track.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId))
                        : nowPlayingText;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                consumed = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            // Refresh keeps the scroll position, then rebuilds the playlist through the manager.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            // Shuffle entries apply the mode but report not consumed, so the superclass also sees
            // them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            // Repeat entries apply only when a playlist exists, otherwise they pass to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }
        // Unconsumed items fall through to the superclass.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so refreshList can restore it.
        savePosition();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, status, description) shows its heading, line and text
        // only when its string is non-empty, and hides all three otherwise. The title falls back
        // to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out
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
        } else if (id == 3) {
            // Dialog 3 starts the lookup each time it is prepared. Live streams use
            // RemoteTrackInfoTask unless their URL is in lastBadHtml, in which case empty info is
            // shown at once. Bundled assets are read through an asset descriptor, and anything
            // else goes to LocalTrackInfoTask. A null item posts a toast runnable instead.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        trackInfoItem = item;
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio233281TrackInfoCallback(this, item));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackCallback listener = new Audio233281TrackCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // An asset path is prefixed with the playlist folder when one is set.
                            // Example: folder "music" and url "a.mp3" open "music/a.mp3", and an
                            // empty or null folder opens "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio233281ShowEmptyInfoRunnable(this, item));
                            }
                        }
                    } else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio233281UnableToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked shuffle and repeat entries follow the stored preferences, with an unknown
        // repeat mode shown as off.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu shuffleSubMenu = modeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem whichShuffle = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (whichShuffle != null) {
                    whichShuffle.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem which = repeatSubMenu.findItem(repeatModeId);
                if (which != null) {
                    which.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1–3 come from requestStoragePermission and map to ringtone types 1, 2 and
        // 4. The pending request is cleared whatever the result, so a denial ends the chain.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is refreshed on return: rebuilt if the manager's status is
        // EXPANDED, or reloaded with a one-day limit if it is SAVED.
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio233281_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A running lookup is saved as its item, so onCreate sees that track-info state exists.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog, since trackInfoScrollY is only updated
        // here.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds with the START action unless a bind is active or in progress. The three receivers
        // are registered once each; onStop unregisters them and nulls the fields so the next
        // onStart registers them again. Service state, ringtone results and playlist-manager
        // results are all delivered only while started.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.garbevik.acdc.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garbevik.acdc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garbevik.acdc.Audio233281.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garbevik.acdc.Audio233281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garbevik.acdc.Audio233281.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garbevik.acdc.Audio233281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garbevik.acdc.Audio233281.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Controls are brought up to date in case the service is already bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless a save is already running. Then the cache sync is
        // cancelled, the service is unbound, and the receivers and cached views are released. The
        // cached seek bar and title views are dropped so onStart looks them up again.
        super.onStop();
        if (playlistIsExpandable && !Audio233281_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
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
        trackTitleText = null;
        seekBar = null;
        hideRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int darkVibrant, int vibrant) {
        // -1 means no dark vibrant colour was found, so the controls keep their background.
        if (darkVibrant != -1) {
            controlsBackgroundColor = darkVibrant;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(vibrant);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On LOADED and EXPANDED the manager's current playlist replaces the activity's, with
            // the modes from preferences overriding those stored with it. It is then synced to the
            // service, shown, and (for LOADED only) saved again. EXPANDED also stops the refresh
            // animation, as does an ERROR whose status is ERROR_EXPANDING. NOT_LOADED falls back
            // to expanding from resources.
            String action = intent.getAction();
            if ("com.garbevik.acdc.Audio233281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // updateService is decided against the previous playlist: it is true only when the
                // service exists and either has no playlist or is on the same list. Example: the
                // service is playing another screen's list, so it keeps that list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio233281_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.garbevik.acdc.Audio233281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.garbevik.acdc.Audio233281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio233281_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAnimation();
            } else if (!"com.garbevik.acdc.Audio233281.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garbevik.acdc.Audio233281.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, since valueOf throws
                    // IllegalArgumentException otherwise.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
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
     * Updates the player controls when the audio service reports a change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's playback leaves these controls alone.
            if (isPlayingPlaylist()) {
                if ("com.garbevik.acdc.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.garbevik.acdc.extra.STATE");
                    intent.getIntExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button and resets the time.
                        // Stopped resets the seek bar and blanks the title unless it shows
                        // no_track. Playing restarts the seek updates. Paused shows play and
                        // starts the blinking time. The list is redrawn after every state change
                        // so row markers follow.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek bar and time text jump to the reported position, defaulting to
                        // 0.
                        int position = intent.getIntExtra("com.garbevik.acdc.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A text arriving while the service is stopped
                    // is blanked, unless the title already shows no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.garbevik.acdc.broadcast.TRACK_CHANGED".equals(action)
                        && "com.garbevik.acdc.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with the service's message.
                    String errorMessage = intent.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the service's playback, working
     * through the activity field on a background thread. doInBackground reports whether anything
     * changed, and onPostExecute redraws the list only then. Each loop checks isCancelled per
     * item, so a cancel from onStop ends the scan early.
     */
    final class AudioCacheSyncTask extends AsyncTask {
        Audio233281 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of its current item, so no row is treated as the playing one.
                    boolean match = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = match ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    needUpdate = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean sameAsCurrent = item.isSameAs(nowPlayingItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record marked downloaded is cleared when caching is disabled
                                // or its file is gone.
                                if (cacheItem.downloaded && !(storageAvailable && activity.hasCachedFile(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    needUpdate = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued records start downloading when auto-download is on.
                                // Otherwise a row still marked playing or streaming that is no
                                // longer the service's track is reset to STOPPED.
                                if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!match || !sameAsCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The playing row gets STREAMING or PLAYING depending on the service,
                            // or PAUSED when paused.
                            if (match && sameAsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        needUpdate = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        needUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked against the files.
                    int size = activity.playlist.size();
                    needUpdate = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded
                                    && !(storageAvailable && activity.hasCachedFile(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else {
                needUpdate = false;
            }
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateView = (Boolean) result;
            // No redraw after a cancel or when nothing changed.
            if (!isCancelled() && updateView && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
