/*
 * Drives an audio player screen: a RecyclerView playlist with play, pause, previous, next, seek,
 * shuffle and repeat controls, plus per-track context actions for sounds, sharing, caching and
 * track info. onStart binds AudioService and registers three broadcast receivers, and onStop
 * unbinds and unregisters them, so playback UI updates only arrive between those calls. The
 * playlist is either built from resource arrays in onCreate or, when expandable, loaded and
 * expanded by Audio233264_PlaylistManager. The manager's broadcasts replace the playlist field and
 * pass it to the service through transferState. Shuffle and repeat modes live in shared
 * preferences and are copied into both the activity's and the service's playlist.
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

public class Audio233264 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

	private static boolean isFirstRun = true;
	/**
	 * Static, so one helper serves every instance of this activity; here only isParentReachable
	 * uses it, asking whether the "material" parent can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means not resolved yet. onCreate fills it in with the app name's resource id.
	 */
	int appNameResId = -1;
	/**
	 * Set only by onToolbarSwatchReady when it receives a colour other than -1, and then painted
	 * as the background of the music controls bar.
	 */
	private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing.
     * onSaveInstanceState stores it under "StatusText" and onCreate restores it.
     * AudioServiceReceiver compares it with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    /**
     * The refresh action from the options menu. It is null before onCreateOptionsMenu runs and
     * whenever needRefreshAction is false; showRefreshItem and hideRefreshItem expand or collapse
     * its action view only when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Views below are looked up lazily by the setters that use them. onStop nulls seekBar and
     * trackTitleView so the next updateSeekBar or setTrackTitle finds them again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * These three request codes double as the value kept in pendingPermissionRequest;
     * requestStoragePermissionFor and onRequestPermissionsResult map each one to a RingtoneManager
     * sound type.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_CLOCK = 3;
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50; // can be any small integer
    /**
     * -1 in both fields means no request is waiting. pendingPermissionCode holds the playlist
     * position of the chosen track, not a code. Both request methods set the pair, and every
     * grant, denial, cancel or result path resets it to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;

    /**
     * Managed dialog id for the track info dialog. showingTrackInfo is true while that dialog is
     * up; its OK and cancel handlers clear it, and it is saved so a recreated activity shows the
     * dialog again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    boolean showingTrackInfo;

    /**
     * Managed dialog id for the progress dialog. pendingTrackInfoItem is the item being looked up
     * and trackInfoTask is the background task fetching its details; both are cleared in
     * showTrackInfo or on cancel.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * True when the track resource arrays need expansion by the playlist manager; it decides
     * whether onRestart reloads and whether onStop saves the playlist.
     */
    private boolean playlistIsExpandable;
    /**
     * Set when showRefreshItem runs before the menu exists, so onCreateOptionsMenu can expand the
     * refresh item once it is created.
     */
    private boolean startProgressWhenReady;
    /**
     * onCreate resets it to false. When true, onServiceConnected and refreshAdapter start track 0
     * and then clear it.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists and restored
     * from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Overwritten in onStart with the type stored by PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so each new status message replaces the text of the
     * previous one instead of queueing another toast.
     */
    private Toast toast = null;
	/**
	 * Both tints start at the same constant and are recomputed by applyThemeColors in onCreate and
	 * onToolbarSwatchReady. defaultTint colours active controls and accentTint colours the shuffle
	 * and repeat indicators while they are off.
	 */
	private int defaultTint = -536870913;
	private int accentTint = -536870913;
	
	/**
	 * serviceBinding is set when bindService is called and serviceBound once the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * one bind is matched by one unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Feature switches, all enabled here. They gate both the entries added in onCreateContextMenu
	 * and the handling in onContextItemSelected; shareInActionBar pins the share item in the
	 * toolbar.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;

	/**
	 * Toggled by the blinker runnable after each use, so successive ticks alternate the
	 * current-time view between visible and invisible.
	 */
	private boolean blinkVisible = false;

    /**
     * The activity's own playlist. onServiceConnected may swap in the service's instance, and
     * playlist manager broadcasts replace it with a loaded or expanded one.
     */
    private Playlist playlist;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created with the activity on its main thread. It posts dialog work out of onPrepareDialog
     * and out of track info callbacks so that work runs later on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set once in onCreate from the display rotation; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Set in onServiceConnected and cleared in onDestroy, but not cleared on disconnect or in
     * onStop. Every caller checks it for null because clicks and broadcasts can arrive before the
     * connection.
     */
    private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the running service instance, which is fetched
            // from serviceReference and cast to AudioService.
            ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
            // Runs after audioService is set because updateSeekBar reads duration, position and
            // playback state from it.
            updateSeekBar();
            // A paused service gets the blinker stopped here, which would otherwise keep toggling
            // the current-time view.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.stop();
                }
            }
            // Reconciles the two playlists. If the service has none or an empty one, it receives
            // ours without autoplay. If it holds the same playlist, the activity adopts the
            // service's instance so the list shows the service's current index and state, and the
            // adapter is pointed at it. A different non-empty service playlist is left untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist playlistFromService = audioService.getPlaylist();
                if (playlistFromService == null || playlistFromService.size() == 0) {
                    audioService.setPlaylist(Audio233264.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playlistFromService)) {
		            playlist = playlistFromService;
		            audioService.startPosition = 0;
		            audioService.setAutoPlay(false);
			        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			        if (adapter != null) {
				        adapter.setPlaylist(playlistFromService);
			        }
                }
                // A refresh requested before the service was bound starts the first track now that
                // the service exists.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn from the stored preferences, which getPlaylistMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is reached the same way as the player service, through the
            // binder's reference.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Each audio activity uses its own cache index file, named after the activity.
            audioCacheService.switchCache("Audio233264_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache session is dropped with the connection and must be recreated after a
            // rebind.
            cacheTracker = null;
        }
    };
    /**
     * cacheBound mirrors the cache connection; cacheSyncTask is cancelled and released in onStop.
     */
    private CacheSession cacheTracker;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is null while unregistered. onStart creates and registers only the null ones,
     * and onStop unregisters and nulls them, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * BlinkController calls this runnable on each tick. It is started on Preparing, Playing and
     * Stopped states and stopped on Paused.
     */
    private BlinkController progressBlinker =
            new BlinkController(
                    new Runnable() {
                        @Override
                        public void run() {
                            // timeCurrentView is only found lazily by setTimeCurrent, so the
                            // blinker does nothing until a time has been shown once.
                            if (timeCurrentView != null) {
                                if (blinkVisible) {
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                } else {
                                    timeCurrentView.setVisibility(View.INVISIBLE);
                                }
                                blinkVisible = !blinkVisible;
                            }
                        }
                    }
            );

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio233264_activity_title);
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
		// The parent class names come from the shared activity_000_classes array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the "material" parent can be reached from here.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen. The result code is ignored and
	 * canWriteSettings is checked again. If access was granted, the saved ringtone, notification
	 * or alarm request resumes at the storage permission step; otherwise the pending pair is
	 * dropped. Other request codes pass straight to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
                        requestStoragePermissionFor(pendingPermissionRequest, pendingPermissionCode);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionCode = -1;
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
        // Dispatches on the view id of the control that was tapped; clicks on a null view are
        // ignored.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's playlist to the service and starts it at the
                    // playlist's current index, or at 0 without a playlist. The player type extra
                    // is 0, matching the intent built in onStart.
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
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the list redraws, so a later
                // Play starts from the new track.
                if (isPlayingThisPlaylist()) {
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
                if (isPlayingThisPlaylist()) {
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
                // Shuffle toggles. SEQUENTIAL turns into SHUFFLE, and any other stored mode turns
                // into SEQUENTIAL, each with its toast message.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
                // for the new mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // onCreateContextMenu adds each entry with the group id set to the action and the item id
        // set to the playlist position, so getItemId returns the track position. An id of -1 and
        // any unknown group go to super; every known group returns true, even when its checks
        // stopped it from acting.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // Make ringtone.
                    // Each sound action needs two permissions in order. With write-settings access
                    // it goes straight to the storage step; otherwise it asks for write settings
                    // first, and onActivityResult continues to the storage step.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                    }
                    break;
                case 2: // Make notification sound.
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        }
                    }
                    break;
                case 3: // Make alarm sound.
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_CLOCK, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_CLOCK, position);
                        }
                    }
                    break;
                case 4: // Share.
                    // The share text comes from buildNowPlayingText. An empty result, meaning no
                    // title and no url, falls back to the listening_to string built around the app
                    // label.
                    if (shareEnabled) {
                        String textToShare;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                textToShare = buildNowPlayingText(selectedItem);
                                if (textToShare.length() == 0) {
                                    textToShare =
                                            getString(R.string.listening_to,
                                                    ColorUtils.getLabel(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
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
                    // Stores the item and shows the progress dialog; onPrepareDialog for that
                    // dialog starts the lookup, and its callback later swaps in the info dialog.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // Download for the selected track, asking for autoplay; the next group does
                    // the same without autoplay. A bound cache service is called directly,
                    // otherwise an intent starts it. Items that are not cacheable and live streams
                    // are skipped.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.garbevik.acdc.extra.FROM_URI", selectedItem.url);
                                cacheIntent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.garbevik.acdc.extra.FROM_URI", selectedItem.url);
                                cacheIntent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;
                case 14: { // Play This.
                    // Play This and Start From This behave the same: both call playTrack with the
                    // chosen position.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: { // Start From This.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: // Pause.
                    // Pause and Stop act only when the service plays this playlist and the chosen
                    // row is its current track. Autoplay is turned off before the action is sent.
                    if (audioService != null) {
                        boolean isThisPlaylist =
                                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayable =
                                isThisPlaylist && playlist.isCurrentIndex(position);
                        if (isPlayable) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // Stop.
                    if (audioService != null) {
                        boolean isThisPlaylist =
                                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayable =
                                isThisPlaylist && playlist.isCurrentIndex(position);
                        if (isPlayable) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            break;
                        }
                    }
                    break;
                case 18: { // Reset Position.
                    // Reset Position on the playing track seeks to 0 and clears its stored
                    // progress. For any other track, only the cache service's stored progress is
                    // cleared, and only when that service is bound. The list redraws only if
                    // something changed.
                    boolean stateChanged = false;
                    if (audioService != null && playlist != null) {
                        boolean isThisPlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayable =
                                isThisPlaylist && playlist.isCurrentIndex(position);
                        if (isPlayable) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.urlAt(position), 0);
                            }
                            stateChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(position), 0);
                            stateChanged = true;
                        }
                    }
                    if (stateChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19:
                    // Deletes the cached file for the track, directly through a bound cache
                    // service or by intent when it is not bound.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.garbevik.acdc.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.garbevik.acdc.extra.FROM_URI", selectedItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the controls are inflated before the buttons are looked up, and the
		// recycler and layout manager exist before refreshAdapter or a playlist broadcast can use
		// them.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio233264_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With an inflated id of View.NO_ID, the inflated root keeps the id from its own
            // layout, so later lookups of R.id.music_controls find it. The stub is hidden if
            // nothing was inflated.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons may already be cached, so they are looked up only when null;
        // every button is optional and checked for null.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size means changes to the items do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks "not set yet", so an id already assigned is not overwritten.
        if (appNameResId == -1) {
            appNameResId = ColorUtils.getAppNameResId(this);
        }

        // A saved lookup or an open info dialog marks this as a restore. The playlist load below
        // then passes 0 instead of the usual maximum age.
        boolean receivingSavedInstanceState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            receivingSavedInstanceState = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restored title text is pushed to the title view again and recorded in
                // statusText.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A new instance never inherits a pending refresh.
        refreshPending = false;
		// If the manager is already loading or expanding, no new request is sent. Expandability is
		// computed only on a fresh start, and the refresh spinner is shown while expanding; the
		// result arrives as a broadcast once onStart registers the receiver.
		if (Audio233264_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistIsExpandable =
                        Playlist.isExpandable(this, R.array.Audio233264_track_types, R.array.Audio233264_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio233264_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		} else {
			// Otherwise, expandable playlists are requested from the saved JSON file through the
			// manager, which replies loaded or not loaded, and not loaded leads to expansion.
			// Fixed playlists are built here from the resource arrays and shown at once.
			playlistIsExpandable =
					Playlist.isExpandable(this,
                            R.array.Audio233264_track_types, R.array.Audio233264_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !receivingSavedInstanceState ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id string is used by expandPlaylist, so both ways of building this
				// playlist carry one id.
				builder.id = "Audio233264/playlist_715705_547916_233264";
				Playlist.PlaylistBuilder sourceBuilder =
						builder.addTracks(this, R.array.Audio233264_track_files, R.array.Audio233264_track_titles,
                                R.array.Audio233264_track_descriptions, R.array.Audio233264_track_types);
				sourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				sourceBuilder.shuffleMode = getPlaylistMode();
				sourceBuilder.repeatMode = getRepeatMode();
				sourceBuilder.owner = getClass().getName();
				// The builder returned by addTracks receives the modes, the owner and the expand
				// mode before build.
				playlist = sourceBuilder.build();
				refreshAdapter();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the initial screen orientation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Only the rotation is read; a missing display leaves lastRotation at -1.
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colours from the toolbar theme instead of a
        // swatch.
        applyThemeColors(-1);
	}

   @Override
   protected Dialog onCreateDialog(int id) {
       Dialog dialog;
       // Managed dialogs are built once per id and reused until removeDialog; onPrepareDialog
       // fills their contents each time they are shown.
       switch (id) {
           case DIALOG_TRACK_INFO:
               LayoutInflater factory = LayoutInflater.from(this);
               // The inflated view is kept in trackInfoView so onPrepareDialog and
               // onSaveInstanceState can reach its child views.
               trackInfoView = factory.inflate(R.layout.audio_track_info, null);
               dialog =
                       new android.support.v7.app.AlertDialog.Builder(this)
                               .setTitle(R.string.audio_context_menu_track_info)
                               .setView(trackInfoView)
                               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_GETTING_TRACK_INFO:
               ProgressDialog pDialog = new ProgressDialog(this);
               dialog = pDialog;
               pDialog.setMessage(getString(R.string.getting_track_info));
               pDialog.setIndeterminate(true);
               // Cancelling the progress dialog stops a running lookup and removes the dialog, so
               // the next request builds a fresh one. Nothing happens if no task is running.
               pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                   @Override
                   public void onCancel(DialogInterface dialog) {
                       if (trackInfoTask != null) {
                           trackInfoTask.cancel(true);
                           trackInfoTask = null;
                           pendingTrackInfoItem = null;
                           Audio233264.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
		boolean result;
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When share is pinned, it is shown as an always-visible action with the share icon;
        // otherwise it is removed from the menu.
        if (shareInActionBar) {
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
        // The refresh item is kept only when a refresh action is needed, and a spinner request
        // made before the menu existed is honoured now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		// The superclass variant also receives the inflater and a false flag.
		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running lookup is cancelled and its item dropped. The service reference is released
        // here, while the binding itself was already released in onStop.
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
		// Dispatches on menu item ids. Unhandled items, including the shuffle entries that return
		// false on purpose, go on to super.
		switch (item.getItemId()) {
            case R.id.stop: // Stop.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position and playback state first, then asks the
                // manager to expand the playlist again.
                savePlaylistState();
                expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
            case R.id.share:
                String textToShare = "";
                // Share prefers the service's now-playing text, but not the no_track placeholder,
                // and appends the current url when the item shows it. Example: now-playing text
                // "Tune" with url "u" gives listening_to("Tune") + " u". Without a track, the
                // local current item is used.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        String noTrackMessage = getString(R.string.no_track);
                        if (!trackTitle.equals(noTrackMessage)) {
                            textToShare = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.showsUrl()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    textToShare = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing else to share, the text names the app through its label.
                if (textToShare.length() == 0) {
                    textToShare =
                            getString(R.string.listening_to,
                                    ColorUtils.getLabel(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // Both shuffle entries set the mode without a toast and return false, so the
                // superclass also sees the selection.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists and report unhandled otherwise.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // This entry always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
			default:
				handled = false;
				break;
		}
        return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
        // The scroll position and current track are saved on every pause, so refreshAdapter can
        // restore the list position later.
        savePlaylistState();
		retainingConfig = false;
	}

    /**
     * Contents of the info dialog, filled by showTrackInfo and saved and restored across
     * recreation; an empty string hides that section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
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
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new description; trackInfoScrollY holds the value restored from
                            // saved state.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
            // Preparing the progress dialog starts the lookup for the pending item. Every path
            // ends in showTrackInfo, the empty-info runnable or a toast, each of which removes
            // this dialog or reports failure.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream url equal to lastBad7Html skips the remote fetch and shows
                    // empty info at once; any other url is fetched by a remote task.
                    if (isNewHtml(audioItem.url)) {
                        pendingTrackInfoItem = audioItem;
                        trackInfoTask = new RemoteTrackInfoTask(new Audio233264TrackInfoCallback(this, audioItem));
                        trackInfoTask.execute(audioItem.url);
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackCallback callback = new Audio233264TrackCallback(this, audioItem);
                    // Assets are opened through the AssetManager. The playlist folder is prefixed
                    // when set, so folder "audio" and url "a.mp3" open "audio/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask =
                                new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = audioItem.url;
                            String path = playlist != null ? playlist.folder : null;
                            if ((path != null) && !"".equals(path)) {
                                url = path + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // The fallback dialog is posted, so it is shown after the current dialog
                            // preparation returns.
                            if (handler != null) {
                                handler.post(new Audio233264ShowEmptyInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Other non-live tracks are read by url with a local task.
                        trackInfoTask =
                                new LocalTrackInfoTask(callback);
                        trackInfoTask.execute(audioItem.url);
                    }
                }
            } else {
                // With no pending item, such as after recreation with nothing saved, a toast is
                // posted instead.
                if (handler != null) {
                    handler.post(new Audio233264UnableToastRunnable(this));
                }
            }
        }
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		MenuItem checkItem;
		SubMenu submenu;

		// Before the menu shows, the radio entry matching the stored shuffle mode is checked; any
		// mode other than SEQUENTIAL checks the "on" entry.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				checkItem =
                        submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		// The repeat submenu likewise checks the entry for the stored mode, with OFF as the
		// fallback.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
				checkItem = submenu.findItem(itemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the three storage request codes are handled here. On a grant, the waiting position
		// is set as the matching sound type.
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_CLOCK:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
		}
        // The pending pair is cleared whatever the outcome, including codes passed to super.
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
	}

	@Override
    protected void onRestart() {
        // For expandable playlists, the ad is refreshed and the playlist is brought up to date
        // after a stop: an expanded status triggers a new expansion and a saved status reloads the
        // file. Other statuses do nothing.
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio233264_PlaylistManager.getStatus(this);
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
		// Marks that a configuration change is retaining this instance's state; onPause clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keys written here match those read in onCreate. The scroll offset is captured only while
		// the info dialog is showing; otherwise onCreate reads the default of 0.
		super.onSaveInstanceState(savedInstanceState);

		// The item of an unfinished lookup is saved so onCreate can treat the restore as a track
		// info restore.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
        savedInstanceState.putString("LastBad7Html", lastBad7Html);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is re-read each time the screen becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed; onServiceConnected runs
		// later, on the main thread.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.garbevik.acdc.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

        // Playback broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.garbevik.acdc.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.garbevik.acdc.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.garbevik.acdc.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.garbevik.acdc.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Results from the ringtone service.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                    new IntentFilter("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.garbevik.acdc.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Playlist manager results for load, save, expand and error, under actions specific to
        // this activity.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter("com.garbevik.acdc.Audio233264.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.garbevik.acdc.Audio233264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.garbevik.acdc.Audio233264.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.garbevik.acdc.Audio233264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.garbevik.acdc.Audio233264.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Runs with whatever service reference is held, which is null before the first connection;
        // onServiceConnected calls it again.
        updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistIsExpandable) {
			if (!Audio233264_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding here matches the bind in onStart, including the case where the connection has
        // not arrived yet.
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
        // Cached views are cleared so they are found again after the next start, and the spinner
        // is collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
	}

	@Override
    protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor) {
        // -1 means the swatch gave no toolbar colour, so the controls keep their background; the
        // text colour is still applied.
        if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as rows that are no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Items are added as (group = action, id = position), the pair decoded by
        // onContextItemSelected. Track info is offered only for a real item. The ringtone entry
        // depends on isCellularUnavailable returning true.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (isCellularUnavailable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with playback. It
     * returns whether any record changed so onPostExecute can redraw the list. It reads the
     * activity's playlist and services from its activity field.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio233264 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            if ((playlist != null) && (audioCacheService != null)) {
                // cleanup is false when caching is disabled. fileExists is then false, so every
                // downloaded record is reset.
                boolean cleanup = CacheSettings.isCacheEnabled();
                boolean prefetch = CacheSettings.isAutoDownloadEnabled();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item stands in for
                    // the current item, and the checks below also require isCurrentPlaylist.
                    AudioItem currentItem =
                            isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (audioCacheService.contains(url)) {
                                // Reset "downloaded" if the cached file is gone.
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists =
                                            cleanup && activity.cachedFileExists(url);
                                    if (!fileExists) {
                                        audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item with prefetch on is downloaded. Otherwise, a
                                // record still marked playing or streaming that is no longer the
                                // service's current track is set to stopped.
                                if (!prefetch || (state != CacheItem.CacheState.QUEUED)) {
                                    if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING)) {
                                        if (!isCurrentPlaylist || !isCurrent) { // Reset item that is no longer playing.
                                            audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.url, false, false); // Start downloading item.
                                    }
                                }
                            }
                            // The current track's record follows the service: streaming or playing
                            // while it plays, paused while it is paused, and unchanged otherwise.
                            if (isCurrentPlaylist && isCurrent) {
                                // Update state of current item.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else { // Not bound yet.
                    // Before the player service is bound, only the downloaded flags are checked
                    // against the files.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (audioCacheService.contains(url)) {
                                // Reset "downloaded" if the cached file is gone.
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists =
                                            cleanup && activity.cachedFileExists(url);
                                    if (!fileExists) {
                                        audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            // A null result counts as no change, and a cancelled task never redraws.
            boolean changed = (resultObj != null ? (Boolean) resultObj : false);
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
        protected final void onCancelled() {}

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String intentAction = receivedIntent.getAction();
            // Broadcasts are ignored unless the service plays this playlist, so another screen's
            // playback does not change these controls.
            boolean isCurrentPlaylist = isPlayingThisPlaylist();
            if (isCurrentPlaylist) {
                if ("com.garbevik.acdc.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateName = receivedIntent.getStringExtra("com.garbevik.acdc.extra.STATE");
                    receivedIntent.getIntExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playerState =
                            AudioService.PlaybackState.valueOf(stateName);
                    switch (playerState) {
                        // Preparing shows the service's now-playing text, switches to the pause
                        // button, starts the blinker and resets the position to 0:00.
                        case Preparing: // Stopped, preparing next track.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null) {
                                if (timeCurrentView != null) {
                                    progressBlinker.start();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        case Playing:
                            // Playing refreshes the seek bar, which also restarts the one-second
                            // progress updater, and keeps the blinker running.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null) {
                                if (timeCurrentView != null) {
                                    progressBlinker.start();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.stop();
                            }
                            break;
                        case Stopped:
                            // Stopped resets the position to 0:00, shows the play button and
                            // blinks the time. A title that is not the no_track placeholder is
                            // blanked.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                if (timeCurrentView != null) {
                                    progressBlinker.start();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Any state change redraws the list so row indicators follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        int seekPosition = receivedIntent.getIntExtra("com.garbevik.acdc.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    // Empty text becomes the no_track placeholder. While the service is stopped
                    // and the title shows real text, the new text is replaced by an empty string.
                    String text = receivedIntent.getStringExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT");
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                               (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.garbevik.acdc.broadcast.TRACK_CHANGED".equals(intentAction)
                        && "com.garbevik.acdc.broadcast.ERROR".equals(intentAction)) {
                    // Error broadcasts show their message in the title line; a missing message
                    // leaves the title unchanged.
                    String message = receivedIntent.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String intentAction = receivedIntent.getAction();
            if ("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.garbevik.acdc.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String intentAction = receivedIntent.getAction();
            if ("com.garbevik.acdc.Audio233264.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the previous one; a service with no playlist also counts as a match.
                boolean serviceMatchesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Audio233264.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio233264_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the stored shuffle and repeat modes, takes over
                    // the service's current track through transferState, and then is shown and
                    // saved.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio233264.this.transferState(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (serviceMatchesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playerState = audioService.getState();
                        if (playerState == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.garbevik.acdc.Audio233264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // A playlist that could not be loaded from the file is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.garbevik.acdc.Audio233264.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // An expanded playlist is handled like a loaded one, but it is not saved here,
                // since expandPlaylist asks the manager to save it, and the spinner is collapsed.
                boolean serviceMatchesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Audio233264.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio233264_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio233264.this.transferState(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceMatchesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if (!"com.garbevik.acdc.Audio233264.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.garbevik.acdc.Audio233264.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // Only an expansion error has an effect: it collapses the spinner. Other statuses
                // are ignored, and the status string must name a PlaylistStatus constant.
                String statusString = receivedIntent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }

    }

    private void refreshAdapter() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as row click and context menu
            // listener; later calls only swap the playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233264));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The list scrolls to the row saved by savePlaylistState, or to the first row.
            SharedPreferences privatePrefs = getPreferences(MODE_PRIVATE);
            if (privatePrefs != null) {
                int listIndex = privatePrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 only if the service is stopped, or paused on a
            // different playlist, and the flag is then cleared.
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean matches =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The position is set on the playlist and the item is read back through the adapter;
            // without an adapter or an item nothing is played.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes updateSeekBar fetch the now-playing text
                // again.
                trackTitleView = null;
                // If the service is not bound, the play intent is also used to bind; otherwise the
                // seek bar is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void savePlaylist() {
        // The manager reads the playlist from its static current playlist rather than from the
        // intent, so setCurrentPlaylist must come before startService.
        Intent saveIntent = new Intent("com.garbevik.acdc.Audio233264.PlaylistManager.action.SAVE", null,
                this, Audio233264_PlaylistManager.class);
        saveIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233264_playlist.json");
        Audio233264_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void expandPlaylist() {
        // An empty playlist with this activity's id, modes and owner is staged, and the manager
        // fills it from the four resource arrays. It saves to the JSON file after expanding and
        // replies with an expanded or error broadcast.
        Intent expandIntent = new Intent(
                "com.garbevik.acdc.Audio233264.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio233264_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio233264/playlist_715705_547916_233264";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Audio233264_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233264_track_files);
        expandIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233264_track_titles);
        expandIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233264_track_descriptions);
        expandIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233264_track_types);
        expandIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233264_playlist.json");
        expandIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner stays up until an expanded broadcast or an expansion error hides it.
        showRefreshItem();
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            SharedPreferences privatePrefs;
            SharedPreferences.Editor editor;
            // The first fully visible row is stored, or 0 when none is. refreshAdapter reads it
            // back as listIndex; player state and current track are stored alongside.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            privatePrefs = getPreferences(MODE_PRIVATE);
            if (privatePrefs != null) {
                editor = privatePrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylist(long secsOld) {
        // The manager loads the JSON file if it is no older than the given age and replies with a
        // loaded or not-loaded broadcast.
        Intent loadIntent = new Intent("com.garbevik.acdc.Audio233264.PlaylistManager.action.LOAD", null,
                this, Audio233264_PlaylistManager.class);
        loadIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233264_playlist.json");
        loadIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", secsOld);
        startService(loadIntent);
    }

    private boolean isCellularUnavailable() {
        boolean result;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // True when there is no telephony service or the device reports a phone type other than
        // none.
        result = (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is held and its playlist has the same identity as ours; it does
        // not check whether anything is playing.
        boolean result = ((audioService != null) && (playlist != null) &&
                          playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SEQUENTIAL resets the icon with the dimmer accent tint; SHUFFLE keeps the icon and
            // uses the default tint.
            switch (mode) {
                case SEQUENTIAL:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMsg) {
        // The local playlist is reshuffled when shuffle turns on. The service's playlist is
        // shuffled separately unless it equals ours, so shared contents are not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlistFromService = (audioService != null ? audioService.getPlaylist() : null);
        if (playlistFromService != null) {
            playlistFromService.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !playlistFromService.isEqualTo(playlist)) {
                    playlistFromService.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The mode name is stored under PLAYLIST_MODE, where getPlaylistMode reads it first. Only
        // callers passing a non-empty message get a toast.
        SharedPreferences audioPrefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", MODE_PRIVATE);
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((statusMsg != null) && (statusMsg.length() > 0)) {
            showToast(statusMsg);
        }
    }

    private void transferState(Playlist playlistToSet) {
        // Hands a new playlist to the service while keeping the service's current track. If the
        // service has no playlist, it simply receives the new one. If the service's playlist
        // differs from the activity's field and has another identity, the method returns without
        // handing anything over.
        if (audioService != null && playlistToSet != null) {
            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null) {
                Playlist.prepare();
                if (!playlistFromService.isEqualTo(playlist)) {
                    if (playlistFromService.isSamePlaylist(playlistToSet)) {
                        int currentIndex = playlistFromService.getCurrentIndex();
                        // When the service's stored index does not point at its current item, the
                        // item is located in the new playlist, first as an item and then by url.
                        // Example: the service's current "b.mp3" sitting at index 5 of the new
                        // playlist gives index 5.
                        if (currentIndex == -1 ||
                                !AudioItem.areSame(playlistFromService.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                currentIndex = playlistToSet.indexOf(item);
                                if (currentIndex == -1) {
                                    currentIndex = playlistToSet.indexOfUrl(item.url);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        if (playlistToSet.isValidIndex(currentIndex)) {
                            playlistToSet.setCurrentIndex(currentIndex);
                        }
                    } else {
                        return;
                    }
                }
                // The new playlist takes the service's playback state before being handed over
                // with a start position of 0.
                playlistToSet.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlistToSet);
            audioService.startPosition = 0;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String statusMsg) {
        // Repeat mode goes to the service, the local playlist, the indicator and the REPEAT_MODE
        // preference; only callers passing a message get a toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences audioPrefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", MODE_PRIVATE);
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((statusMsg != null) && (statusMsg.length() > 0)) {
            showToast(statusMsg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF uses the repeat icon with the accent tint, ONE_TRACK the repeat-one icon and
            // ALL_TRACKS the repeat icon, both with the default tint. For ALL_TRACKS the later
            // setColorFilter replaces the primary-colour filter.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The preference is the source of truth, defaulting to OFF. The playlist and service
        // fallbacks apply only if no preferences object is returned, and a stored name that is not
        // a RepeatMode constant makes valueOf throw.
        Playlist.RepeatMode mode = null;
        SharedPreferences audioPrefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", MODE_PRIVATE);
        if (audioPrefs != null) {
            mode = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getPlaylistMode() {
        // Same lookup for shuffle, defaulting to SEQUENTIAL, with the same fallbacks and the same
        // need for a valid stored name.
        Playlist.ShuffleMode mode = null;
        SharedPreferences audioPrefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", MODE_PRIVATE);
        if (audioPrefs != null) {
            mode = Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void applyThemeColors(int colorHint) {
        // A hint of -1 takes the text colour of the toolbar theme, if one resolves; any other hint
        // is used directly. accentTint starts as defaultTint and becomes the theme's inactive
        // variant of it when a toolbar theme exists.
        if (colorHint == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                defaultTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            defaultTint = colorHint;
        }
        accentTint = defaultTint;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), defaultTint);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(defaultTint);
        }
        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(defaultTint);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators start with the accent tint; the update methods
        // recolour them once a mode is known.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(defaultTint);
        }
    }

    private void setTimeTotal(String time) {
        // The view is found on first use and cached until the activity is gone.
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Re-posts itself on the seek bar every 1000 ms while the service is playing, and stops once
     * playback stops, the seek bar is cleared or the service reference is null. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int position = audioService.getPosition();
                            if (position != -1) {
                                seekBar.setProgress(position);
                                setTimeCurrent(TimeFormatter.format(position));
                            } else {
                                seekBar.setProgress(position);
                                setTimeCurrent("0:00");
                            }
                            boolean isPlaying = audioService.isPlaying();
                            if (isPlaying) {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            };

    private void updateSeekBar() {
        // The seek bar is looked up again on every call, since onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is disabled unless the service plays this playlist.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                // With a track loaded, the maximum becomes the duration, and current and total
                // times are shown, with 0:00 for -1. The updater starts when playing.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service still plays this playlist; the
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons are refreshed from the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even without a view, so the title survives recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only while playing this playlist, play
        // otherwise.
        boolean playingThis = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String statusMsg) {
        if (statusMsg != null && statusMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusMsg);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel and tells them apart by which. Back or outside
        // taps go to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showRefreshItem() {
        // Expanding the refresh item's action view shows progress; without a menu the request is
        // deferred.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu isn't ready yet; show it once onCreateOptionsMenu() runs.
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also clears any deferred request, so a later onCreateOptionsMenu does not show the
        // spinner.
        startProgressWhenReady = false;
    }

    /**
     * Example: title "Song", artist "A", no album, year "1990", url "u" gives "Song (A, 1990) u"
     * inside the listening_to string. With no title, only the url is used, or "" (not wrapped)
     * when there is none.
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
                // With no title, the url is used whether or not the item shows urls.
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
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private boolean cachedFileExists(String url) {
        // False without a bound cache service or with an empty url; otherwise checks the path the
        // cache service reports for the url.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    private boolean canWriteSettings() {
        boolean result;
        // Before Android M there is no runtime write-settings check, so access counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = true;
        } else {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestStoragePermissionFor(int requestCode, int position) {
        // The pending pair is stored before any prompt, so the result callbacks know which track
        // and sound type to set.
        pendingPermissionRequest = requestCode;
        pendingPermissionCode = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted, so request it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // When a rationale is due, the dialog asks first; OK requests the permission with
                // the stored request code, and Cancel or dismissal clears the pending pair.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio233264.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                            }
                        }
                );
            } else {
                // The result arrives in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already granted, the sound is set at once and the pending pair
            // is cleared.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_CLOCK:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Stores the request, then on OK opens the system write-settings screen; onActivityResult
        // continues with REQUEST_WRITE_SYSTEM_SETTINGS.
        pendingPermissionRequest = requestCode;
        pendingPermissionCode = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri must name this app's package for the settings
                                // screen to target it.
                                intent.setData(Uri.parse("package:com.garbevik.acdc"));
                                startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                }
        );
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void setItemAsSound(int position, int type) {
        // Setting a sound needs mounted external storage. Live streams are refused, and a ringtone
        // is refused when isCellularUnavailable returns false. Otherwise SetRingtoneService
        // receives the item, the playlist folder and the sound type.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellularUnavailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            CharSequence name = getSoundTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, name),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        CharSequence result;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, which also reaches setItemAsSound's error toasts.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return (String)result;
    }

    /**
     * Saved and restored with the instance state. Volatile, so a write from another thread is seen
     * by isNewHtml.
     */
    volatile String lastBad7Html;

    private boolean isNewHtml(String html) {
        // True when the url is non-null and differs from lastBad7Html.
        boolean newHtml = (html != null) && !html.equals(lastBad7Html);
        return newHtml;
    }

	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // May be called from a lookup callback off the main thread, so only the lookup state is
        // cleared here and the dialog work is posted to the handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // Null or the empty marker means nothing was fetched, so only the item
                            // title shows. Otherwise the title gains the song after a blank line,
                            // for example "Radio" and "Tune" give "Radio", two separators, then
                            // "Tune", and the stream section lists status, listeners, peak,
                            // maximum and bitrate.
                            if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                                final String lineSep = System.getProperty("line.separator");
                                if (trackInfo.getSongTitle().length() > 0) {
                                    trackInfoTitle = audioItem.title + lineSep + lineSep + trackInfo.getSongTitle();
                                } else {
                                    trackInfoTitle = audioItem.title;
                                }
                                String onlineStatus =
                                        (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                                trackInfoShoutcast =
                                        onlineStatus + lineSep +
                                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep +
                                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep +
                                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep +
                                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                            } else {
                                trackInfoTitle = audioItem.title;
                                trackInfoShoutcast = "";
                            }
                            // Artist, album and year are always emptied, so those sections are
                            // hidden. The scroll resets to the top before the info dialog is
                            // shown.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewHtml(audioItem.url);
                        }
                    }
            );
        }
    }

}
