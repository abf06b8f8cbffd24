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

import com.garbevik.acdc.CacheItem.CacheState;
import com.garbevik.acdc.Playlist.AdvanceReason;
import com.garbevik.acdc.Playlist.RepeatMode;
import com.garbevik.acdc.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio233285 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {
  static private boolean sFirstRun = true;
  /**
   * Static, so every instance shares one helper; isParentReachable passes it this activity and the
   * "material" key.
   */
  private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();

  private int toolbarColor;
  /**
   * Last text passed to setStatusText. It is saved and restored with the instance state, and the
   * receivers compare it with the no_track string before blanking the title.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Cancelled and cleared in onStop so a scan never outlives the visible activity.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
   * reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the description in the track info dialog, restored by a posted scrollTo in
   * onPrepareDialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  /**
   * Multi-line stream status block (online state, listeners, bitrate) built in showTrackInfo;
   * empty for items without fetched details, which hides its section.
   */
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched: set before dialog 3 is shown and cleared when the result
   * arrives or the fetch is cancelled. It is saved as "GettingTrackInfo", and when restored it
   * makes onCreate load the playlist with a zero max age.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared by isNewBadHtml to decide whether a live stream's details are fetched remotely;
   * volatile so a write from another thread is seen by the UI thread.
   */
  volatile String lastBadHtml;

  private boolean playlistExpandable;
  /**
   * When true, the first service connection or adapter refresh starts track 0 and then clears it;
   * onCreate resets it to false.
   */
  private boolean pendingRefresh;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until onCreateOptionsMenu finds the refresh item, and kept null when refreshNeeded is
   * false so progress calls fall back to progressPending.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a progress request made before the menu existed, so onCreateOptionsMenu can start it;
   * saved as "StartProgressWhenActionReady".
   */
  private boolean progressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
   * expandable.
   */
  private boolean refreshNeeded;
  boolean showingTrackInfo;
  /**
   * The activity's own playlist. After onServiceConnected or syncServicePlaylist it may be the
   * very object the service plays, so changes to it are then seen by the service too.
   */
  private Playlist playlist;
  private CacheSession cacheHandle;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate looks it up; the share actions fall back to the label for this id when no
   * track text exists.
   */
  int appNameResId = -1;

  // Remember which type of ringtone to set after the external storage permission request
  private int pendingRequestCode = -1;
  /**
   * Despite its name this holds the playlist row index passed from the context menu, which
   * setRingtone uses as itemIndex. Both pending fields use -1 for "nothing pending".
   */
  private int pendingRingtoneType = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playbackMode = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a new message replaces the text instead of queuing behind
   * the previous toast.
   */
  private Toast toast = null;
  /**
   * Starting tint until applyThemeColors replaces it with the toolbar theme or swatch color;
   * defaultTint starts equal and becomes the inactive variant.
   */
  private int accentColor = 0xdfffffff;
  private int defaultTint = 0xdfffffff;
  /**
   * serviceBound is set once the connection arrives, bindRequested as soon as bindService is
   * called; onStart and playTrack check them so the service is not bound twice, and onStop unbinds
   * when either is set.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionVisible = true;

  /**
   * Phase of the blinking current-time label, flipped on every blink run.
   */
  private boolean blinkOn = false;
  /**
   * Created with the activity and bound to its thread's looper, so runnables posted from
   * showTrackInfo and the track info paths run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate, -1 when no display was available.
   */
  private int lastRotation = -1;

  /**
   * Receives the bound AudioService, then reconciles its playlist with the activity's before
   * refreshing the seek bar and the mode indicators.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The binder carries a reference to the service; dereferencing it gives the live instance
      // used by every later call.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
      serviceBound = true;
      updateSeekBar();
      // A service that is already paused gets the blink stopped, as the Paused broadcast does.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTask != null) {
          blinkTask.stop();
        }
      }
      // Three cases: a service with no list (or an empty one) takes the activity's list without
      // autoplay; a service playing the same playlist keeps its own instance, which the activity
      // and adapter adopt so both share one current index; otherwise the service keeps playing its
      // list untouched.
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList == null || serviceList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSamePlaylist(serviceList)) {
          playlist = serviceList;
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(serviceList);
          }
        }
        // A refresh that asked for playback before the service existed starts the first track now.
        if (pendingRefresh) {
          playTrack(0);
          pendingRefresh = false;
        }
      }
      // Indicators come from the stored preferences, since either playlist may have been replaced
      // above.
      updateShuffleIndicator(getPlaylistMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };

  /**
   * Receives the cache service and points it at this screen's cache data file; a disconnect also
   * drops cacheHandle.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
      cacheServiceBound = true;
      cacheService.switchCache("Audio233285_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheServiceBound = false;
      cacheHandle = null;
    }
  };

  /**
   * Each run toggles the current-time label between visible and invisible: starting with blinkOn
   * false, the first run hides it and the second shows it again.
   */
  private BlinkController blinkTask = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  @SuppressWarnings("FieldCanBeLocal")
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has no position, so the label shows 0:00 instead of
          // a formatted time.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            // Update the progress once per second while playing
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Example: title "T", artist "A", album "B" gives "T (A, B)", and a title alone gives "T". A
   * radio item adds a space and its URL. Without a title the URL alone is used, and a null item
   * gives an empty name. A non-empty result is wrapped in listening_to.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null && item.title != null && item.title.length() > 0) {
      boolean hasArtist, hasAlbum, hasYear;
      String artist = item.artist;
      String album = item.album;
      String year = item.year;
      hasArtist = artist != null && artist.length() > 0;
      hasAlbum = album != null && album.length() > 0;
      hasYear = year != null && year.length() > 0;
      nowPlaying = item.title;
      // Artist, album and year are joined with ", ", skipping missing ones: title "T", album "B"
      // and year "1990" with no artist gives "T (B, 1990)", and no extra fields gives "T" without
      // brackets.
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
        }
        else if (hasAlbum) {
          nowPlaying += album;
          if (hasYear) {
            nowPlaying += ", " + year;
          }
        }
        else if (hasYear) {
          nowPlaying += year;
        }
        nowPlaying += ")";
      }
      // A URL-showing item gets its URL after a single space, so "T (A)" becomes "T (A) " followed
      // by the URL.
      if (item.showsUrl()) {
        if (nowPlaying.length() > 0) {
          nowPlaying += " ";
        }
        nowPlaying += item.url;
      }
    }
    else if (item != null && item.url != null && item.url.length() > 0) {
      nowPlaying = item.url;
    }
    return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
  }

  // Ensure that the current activity has permission to write to the external storage.
  private void checkStoragePermission(int requestCode, final int type) {
    // The code and row are stored before any dialog or permission request because the answer
    // arrives later, in a dialog listener or onRequestPermissionsResult. Codes 1, 2 and 3 select
    // ringtone, notification sound and alarm sound.
    pendingRequestCode = requestCode;
    pendingRingtoneType = type;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
        .PERMISSION_GRANTED) {
      // Show an explanation asynchronously if this is needed
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // showPermissionDialog wires this listener to both buttons, so the button id is what
              // tells accept from refuse.
              switch (which) {
                case DialogInterface.BUTTON_NEGATIVE: {
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
                  break;
                }
                case DialogInterface.BUTTON_POSITIVE: {
                  // Show dialog asking the user for permission to write to the external storage
                  ActivityCompat.requestPermissions(Audio233285.this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                  break;
                }
                default: {
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
                  break;
                }
              }
            }
          }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
            }
          });
      }
      else {
        // Without an explanation the request goes straight to the system; its answer reaches
        // onRequestPermissionsResult with the same code.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      }
    }
    else {
      // Permission has already been granted at a previous time
      switch (requestCode) {
        case 1: {
          setRingtone(type, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setRingtone(type, RingtoneManager.TYPE_ALARM);
          break;
        }
        default: {
          break;
        }
      }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  // Ask the playlist manager to load the saved playlist
  private void loadPlaylist(long maxAge) {
    // The max age is in milliseconds; the manager answers with PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver reacts to the second by expanding the
    // playlist.
    Intent intent = new Intent("com.garbevik.acdc.Audio233285.PlaylistManager.action.LOAD", null, this,
        Audio233285_PlaylistManager.class);
    intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233285_playlist.json");
    intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Receives the fetched details for item, or TrackInfo2.empty() when none are available, and
   * swaps the progress dialog for the info dialog. The fetch task and pending item are released
   * first so a later cancel finds nothing to stop.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Dialog 3 is the fetching progress dialog; removing it also discards it so the next
          // fetch builds a fresh one.
          removeDialog(3);
          // The empty result is recognised by identity with TrackInfo2.empty(), not by its
          // contents.
          if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String descriptionBreak = System.getProperty("line.separator");
            // A song title is placed under the item title after a blank line: item "Radio" and
            // song "Song" give "Radio", two line separators, then "Song".
            if (trackInfo.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + descriptionBreak + descriptionBreak + trackInfo
                  .getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                ((trackInfo.online != 0) ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) +
                descriptionBreak +
                getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                    trackInfo.uniqueListeners) +
                descriptionBreak +
                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                descriptionBreak +
                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                descriptionBreak +
                getString(R.string.metadata_bitrate, trackInfo.bitrate);
          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are always blank here, so onPrepareDialog hides those three
          // sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // Showing dialog 2 triggers onPrepareDialog, which copies the fields set above into the
          // view.
          showDialog(2);
          isNewBadHtml(item.url);
        }
      });
    }
  }

  /**
   * Shuffle gets the accent tint on its current drawable; sequential and any other mode restore
   * the shuffle drawable with the inactive tint.
   */
  private void updateShuffleIndicator(ShuffleMode playlistMode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (playlistMode) {
        case SEQUENTIAL: {
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
              .ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
              .ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Applies the mode to the activity's playlist and to the service's, repaints the indicator,
   * stores the mode name under PLAYLIST_MODE and toasts the message when one is given; the menu
   * paths pass null and show no toast.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service's list is shuffled only when isEqualTo does not match the activity's list,
      // which was already shuffled above.
      if (shuffleMode == ShuffleMode.SHUFFLE &&
          (playlist == null || !servicePlaylist.isEqualTo(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences =
        getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so getPlaylistMode reads the new value immediately
        // afterwards.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  // Update the repeat indicator
  private void updateRepeatIndicator(RepeatMode repeatMode) {
    // OFF uses the repeat drawable with the inactive tint, ONE_TRACK the repeat-one drawable with
    // the accent, ALL_TRACKS the repeat drawable with the accent.
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      switch (repeatMode) {
        case OFF: {
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable
              .ic_repeat_one_black_24dp));
          repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Applies the mode to the service and to the activity's playlist, repaints the indicator and
   * stores the mode name under REPEAT_MODE; the toast appears only for a non-empty message.
   */
  private void setRepeatMode(RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences =
        getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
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
   * Both buttons report through positiveListener, which tells them apart by the button id;
   * dismissing the dialog without a button calls cancelListener instead.
   */
  private void showPermissionDialog(String message,
             DialogInterface.OnClickListener positiveListener,
             DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, positiveListener)
        .setNegativeButton(android.R.string.cancel, positiveListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Playing counts only while the service plays this activity's playlist, so with another list
   * playing the play button stays visible. Exactly one of play and pause is visible; the buttons
   * are looked up lazily and cached.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isPlaying = playing && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Indicates if the cache holds a downloaded file for the given URI
  private boolean hasCachedFile(String uri) {
    // Needs a connected cache service and a non-empty URI, then checks that the path the service
    // maps the URI to exists on disk.
    return cacheService != null && uri != null && uri.length() > 0
        && new File(cacheService.getFilePath(uri)).exists();
  }

  /**
   * True for any non-null URL that differs from lastBadHtml; while lastBadHtml is null every
   * non-null URL counts as new.
   */
  private boolean isNewBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Like checkStoragePermission it stores the code and row first. Accepting opens the system
   * screen for modifying settings with request code 50, and onActivityResult resumes with the
   * storage step when the permission was granted.
   */
  private void requestWriteSettingsPermission(int requestCode, final int type) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = type;
    showPermissionDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_NEGATIVE: {
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
              break;
            }
            case DialogInterface.BUTTON_POSITIVE: {
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse("package:com.garbevik.acdc"));
              startActivityForResult(intent, 50);
              break;
            }
            default: {
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
              break;
            }
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }
      });
  }

  // Hand the given playlist to the audio service, keeping the track that is playing selected
  private void syncServicePlaylist(Playlist newPlaylist) {
    // In the receiver calls the playlist field already holds newPlaylist, so the isEqualTo test
    // checks whether the service's list already matches the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the lists differ, a service playing a different playlist keeps its list and this
        // method returns without changing anything.
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's own index is reused only if it still points at the item being played;
          // otherwise the playing item is looked up in the new list, first as an item and then by
          // URL, with -1 when nothing is playing. A track playing at index 3 and moved to 5 by the
          // reload is found at 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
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
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is copied so savePreferences can store it with the new list.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  // Show a toast, reusing any existing toast
  private void showToast(String message) {
    // Empty or null messages are ignored.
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
   * -1 means no color was given, so the accent is read from the toolbar theme's text color; if
   * that theme attribute does not resolve, the previous accent is kept. The inactive tint is then
   * derived from the accent.
   */
  private void applyThemeColors(int sourceColor) {
    // Use the given color, or take the accent color from the toolbar theme when none is given
    if (sourceColor == -1) {
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
      }
    }
    else {
      accentColor = sourceColor;
    }

    defaultTint = accentColor;
    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      defaultTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), accentColor);
    }

    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(accentColor);
    }

    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(accentColor);
    }

    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    // Shuffle and repeat are reset to the inactive tint here; the update indicator methods put the
    // accent back on whichever mode is active.
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(accentColor);
    }
  }

  // Set a ringtone
  private void setRingtone(int itemIndex, int ringtoneType) {
    // The checks run in order: external storage mounted, a playlist, a valid row, not a live
    // stream, and no plain ringtone on a device without telephony. Only then is SetRingtoneService
    // started with the item, the playlist folder and the ringtone type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex)) {
          item = playlist.getItem(itemIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", item);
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTime(String time) {
    // The view is looked up lazily and cached; a missing view makes the call a no-op.
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Selects the row in the activity's playlist, then hands that list to the service and starts the
   * play action for the row. Nothing is sent without a service or when the adapter has no item at
   * index.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
          .getClass());
      intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes the following updateSeekBar reload the now playing
      // text from the service.
      titleView = null;
      // The play intent doubles as the bind intent when no binding exists yet; otherwise the seek
      // bar is refreshed right away.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Yields "audio_event": the literal is lower-cased and the suffix appended.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps the three RingtoneManager types to their display names; any other value throws
   * IllegalArgumentException.
   */
  private String getTypeName(int ringtoneType) {
    String type;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        type = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        type = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        type = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return type;
  }

  // Show the status text in the music controls
  private void setStatusText(String text) {
    // The text is kept in statusText even when the title view is missing, so it survives into the
    // saved instance state.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  // Ask the playlist manager to expand the playlist from its sources
  private void expandPlaylist() {
    // A descriptor with the playlist id, stored modes and owner class is handed to the manager
    // through setCurrentPlaylist before the intent is sent. The intent names the resource arrays
    // of files, titles, descriptions and types, and asks the manager to save after expanding; the
    // answer is PLAYLIST_EXPANDED or ERROR.
    Intent intent = new Intent("com.garbevik.acdc.Audio233285.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio233285_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio233285/playlist_715705_547916_233285";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.owner = getClass().getName();
    Audio233285_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio233285_track_files);
    intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio233285_track_titles);
    intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio233285_track_descriptions);
    intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio233285_track_types);
    intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233285_playlist.json");
    intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  // Show the playlist in the list and restore the scroll position
  private void refreshPlaylistAdapter() {
    // The first call creates the adapter with this activity as both click and context menu
    // listener; later calls only swap its playlist.
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio233285));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        // Restores the row that savePreferences stored as listIndex, 0 when none was stored.
        int index = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      // A pending refresh starts track 0 when the service is stopped, or when it is paused on
      // another playlist; && binds tighter than ||, so a stopped service starts track 0 even on
      // the same playlist.
      if (pendingRefresh && playlist != null && audioService != null) {
        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isSame) {
          playTrack(0);
        }
        pendingRefresh = false;
      }
    }
  }

  /**
   * The stored REPEAT_MODE name wins, defaulting to OFF when absent; valueOf throws for a stored
   * name that is not a mode. The playlist, service and OFF fallbacks run only when
   * getSharedPreferences returns null.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;
    SharedPreferences preferences =
        getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
   */
  private ShuffleMode getPlaylistMode() {
    ShuffleMode shuffleMode = null;
    SharedPreferences preferences =
        getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
          ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  // Save preferences
  private void savePreferences() {
    // Save the scroll position, the player state and the current track
    int index = 0;
    if (layoutManager != null) {
      // The first fully visible row is stored, or 0 when no row is fully visible; nothing is saved
      // before the layout manager exists.
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos != RecyclerView.NO_POSITION) {
        index = pos;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            AudioService.PlaybackState state = playlist.playerState;
            // The state name and current index are stored only with a playlist, and playerState
            // must be set by then because name() is called on it.
            editor.putString("playerState", state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  // Return true if the current playlist is playing
  private boolean isPlayingPlaylist() {
    // True only when a service is connected and its playlist isSamePlaylist as the activity's;
    // false while either is missing.
    boolean isPlayingList = false;
    if (audioService != null && playlist != null) {
      isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
    }
    return isPlayingList;
  }

  // Indicates if the app may modify the system settings
  private boolean canWriteSettings() {
    // Before API level 23 there is no separate permission for modifying system settings, so the
    // answer is always true there.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  // Indicates if the activity is running on a device with telephony support
  private boolean hasTelephony() {
    boolean telephony = false;
    // A missing telephony manager counts as telephony; only a reported PHONE_TYPE_NONE gives
    // false.
    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      telephony = true;
    }
    return telephony;
  }

  private void startRefreshProgress() {
    // Expanding the refresh item's action view shows the progress; before the menu exists the
    // request is parked in progressPending for onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    }
    else {
      // Start the progress once the menu item is available
      progressPending = true;
    }
  }

  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  // Update the UI
  private void updateSeekBar() {
    // Looked up on every call because onStop clears the cached reference.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The bar is disabled unless the service is playing this activity's playlist; then max is
      // set to the duration and position and total time are shown, with 0:00 for an unknown value
      // of -1.
      if (audioService == null || !isPlayingPlaylist()) {
        seekBar.setEnabled(false);
      }
      else {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (titleView == null) {
            setStatusText(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          position = audioService.getDuration();
          if (position != -1) {
            setTotalTime(TimeFormatter.format(position));
          }
          else {
            setTotalTime("0:00");
          }
          // Starts the once-per-second progressUpdater chain while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
            // Only user drags seek, and only on this activity's playlist; the label follows the
            // thumb in both cases.
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingPlaylist()) {
                  audioService.seekTo(position);
                }
                setCurrentTime(TimeFormatter.format(position));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) { }

          @Override
          public void onStopTrackingTouch(SeekBar bar) { }
        };
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  // Ask the playlist manager to save the playlist
  private void savePlaylist() {
    // The playlist is handed over through setCurrentPlaylist before the SAVE intent, and the
    // manager answers with PLAYLIST_SAVED.
    Intent intent = new Intent("com.garbevik.acdc.Audio233285.PlaylistManager.action.SAVE", null, this,
        Audio233285_PlaylistManager.class);
    intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233285_playlist.json");
    Audio233285_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public void onItemClick(int index) {
    // Negative indices from the adapter are ignored.
    if (index >= 0) {
      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu contextMenu, int index) {
    // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
    // and the item id carries the row, which onContextItemSelected reads back. A long press on row
    // 4 with telephony adds items with id 4 in groups 6, 1, 2, 3 and 4, subject to their enabled
    // flags.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasTelephony()) {
        contextMenu.add(1, index, 0, R.string
            .audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio233285_activity_title);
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
    return sParentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 is the write-settings screen; on return the storage-permission step resumes only if
    // the permission is now held and a request is still pending, otherwise the pending pair is
    // cleared.
    switch (requestCode) {
      case 50: {
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
            checkStoragePermission(pendingRequestCode, pendingRingtoneType);
          }
        }
        else {
          // The write settings permission was not allowed
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  // Listen for user interaction with this activity's GUI views
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands the activity's list to the service and starts it at the list's current row, or
      // 0 with no list; pause and stop send the service's own actions.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
              .getClass());
          intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0
          );
          intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
              .getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
              .getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // While the service plays this list the service moves the track; otherwise only the
        // selection in the activity's list moves and the rows are redrawn.
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService
              .getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService
              .getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.advance(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles on the stored mode: SEQUENTIAL turns it on, anything else turns it off.
        if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF: {
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          default: {
            break;
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled;
    // The item id is the playlist row set in onCreateContextMenu; -1 means no row, so the item
    // goes to the superclass.
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        case 1: {
          // Ringtone
          if (ringtoneMenuEnabled) {
            // Ringtone, notification and alarm take the same route, for example row 4 with group
            // 1: canWriteSettings true leads to checkStoragePermission(1, 4) and then
            // setRingtone(4, TYPE_RINGTONE); false first opens the write-settings request.
            if (canWriteSettings()) {
              checkStoragePermission(1, position);
            }
            else {
              requestWriteSettingsPermission(1, position);
            }
          }
          break;
        }
        case 2: {
          // Notification sound
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              checkStoragePermission(2, position);
            }
            else {
              requestWriteSettingsPermission(2, position);
            }
          }
          break;
        }
        case 3: {
          // Alarm sound
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              checkStoragePermission(3, position);
            }
            else {
              requestWriteSettingsPermission(3, position);
            }
          }
          break;
        }
        case 4: {
          // Share
          if (shareMenuEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              // The share text is built for the chosen row; an empty result falls back to the
              // listening_to string with the app label.
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String nowPlaying = buildNowPlayingText(audioItem);
                if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.listening_to, ColorUtils
                      .getLabel(this, appNameResId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                    .LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        }
        case 6: {
          // Track info
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // The dialog 3 preparation starts the fetch for pendingTrackItem.
              audioItem.type.isLiveStream();
              // Show the pending dialog
              pendingTrackItem = audioItem;
              showDialog(3);
            }
          }
          break;
        }
        case 11: {
          // Download and play
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            // Only cacheable, non-live items are downloaded: through the connected cache service
            // when there is one, otherwise through a DOWNLOAD intent; autoplay is true for group
            // 11 and false for group 12.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.url, false, true);
              }
              else {
                Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        }
        case 12: {
          // Download only
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.url, false, false);
              }
              else {
                Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        }
        case 13: {
          // Stop the download
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.url);
            }
          }
          break;
        }
        case 14: {
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case 15: {
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case 16: {
          // Pause
          if (audioService != null && playlist != null && isPlayingPlaylist() &&
              playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass());
            startService(intent);
          }
          break;
        }
        case 17: {
          // Stop
          if (audioService != null && playlist != null && isPlayingPlaylist() &&
              playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
            startService(intent);
          }
          break;
        }
        case 18: {
          // Restart from the beginning
          boolean invalidate = false;
          // For the playing row the service seeks to 0 and the stored cache progress is reset; for
          // any other row only the stored progress is reset, which needs a connected cache
          // service. The rows are redrawn only when something was reset.
          if (audioService != null && playlist != null) {
            if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.urlAt(position), 0);
              }
              invalidate = true;
            }
            else if (cacheService != null) {
              cacheService.setProgress(playlist.urlAt(position), 0);
              invalidate = true;
            }
            if (invalidate) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 19: {
          // Delete the downloaded file
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // Deletion goes through the connected cache service or, without one, through a
              // DELETE intent.
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.url);
              }
              else {
                Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
                startService(intent);
              }
            }
          }
          break;
        }
        default: {
          // Unknown groups go to the superclass without being marked handled here.
          return super.onContextItemSelected(item);
        }
      }
      handled = true;
    }
    else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    boolean showingInfo = false;

    setToolbarTitle(R.string.Audio233285_activity_title);

    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
      viewStub.setInflatedId(-1);
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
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

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The layout must contain the recycler view; later code uses it without null checks.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1) {
      appNameResId = ColorUtils.getAppNameResId(this);
    }

    // Retrieve saved activity state
    if (savedInstanceState != null) {
      // A dialog that was open, or a fetch that was pending, sets showingInfo so the playlist is
      // reloaded with a zero max age below.
      showingInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        showingInfo = true;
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
        setStatusText(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    pendingRefresh = false;

    // When the manager is idle, an expandable list is loaded from the saved file if it is at most
    // 86400000 ms (24 hours) old, and any other list is built here. When the manager is busy, its
    // result arrives through PlaylistManagerReceiver.
    if (!Audio233285_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio233285_track_types,
          R.array.Audio233285_track_files
      );
      if (playlistExpandable) {
        refreshNeeded = true;
        long maxAge = 86400000L;
        if (!showingTrackInfo && !showingInfo) {
          maxAge = 86400000L;
        }
        else {
          maxAge = 0L; // Force a reload if the track details are being shown
        }
        loadPlaylist(maxAge);
      }
      else {
        // Build the list synchronously
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio233285/playlist_715705_547916_233285";
        builder = builder.addTracks(this, R.array.Audio233285_track_files, R.array
                .Audio233285_track_titles, R.array.Audio233285_track_descriptions, R.array
                .Audio233285_track_types
        );
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        playlist = builder.build();
        refreshPlaylistAdapter();
      }
    }
    else {
      // Playlist loading or expanding
      if (savedInstanceState == null) {
        // Only a fresh start computes the flags; a restored state already carries them from the
        // saved bundle.
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio233285_track_types,
            R.array.Audio233285_track_files
        );
      }
      if (Audio233285_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    // Hardware volume keys then adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, contentAdLayout);

    // Monitor rotation
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Apply any custom theme colors
    applyThemeColors(-1);
  }

  // Create a dialog
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // Dialog 2 shows the track details; its OK button and cancel both clear showingTrackInfo so
      // a recreated activity does not reopen it.
      case 2: {
        // Track info
        trackInfoView =
            LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      // Dialog 3 is an indeterminate progress dialog; cancelling it aborts the running fetch and
      // discards the dialog, but only while a task exists.
      case 3: {
        // Getting track info
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  // Create the options menu action items
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is forced onto the toolbar with its icon when enabled, and removed otherwise.
    if (shareActionVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item stays only for expandable lists; a progress request parked before the menu
    // existed is started now.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        startRefreshProgress();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The fetch is cancelled so its callback no longer targets a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  // React to the user selecting a menu item
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Intent intent;
    switch (item.getItemId()) {
      case R.id.share: {
        handled = true;
        String nowPlaying = "";
        // The service's now playing text is preferred, ignoring the no_track placeholder, and the
        // current item's URL is appended when it shows its URL. Without a service track the
        // activity's current row is described instead.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.showsUrl()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += currentItem.url;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlaying.length() == 0) {
          // With nothing known to share, the label for appNameResId is used.
          nowPlaying = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(shareIntent);
        break;
      }
      case R.id.stop: {
        handled = true;
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService
              .getClass());
          startService(intent);
        }
        break;
      }
      case R.id.refresh: {
        handled = true;
        // Saving first keeps the scroll position, which refreshPlaylistAdapter restores after the
        // expanded list arrives.
        savePreferences();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      // The shuffle items leave handled false, so the superclass also sees them.
      case R.id.shuffle_mode_on: {
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.repeat_mode_off: {
        // The repeat items count as handled only with a playlist; without one the superclass gets
        // them.
        if (playlist != null) {
          handled = true;
          setRepeatMode(RepeatMode.OFF, null);
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          handled = true;
          setRepeatMode(RepeatMode.ONE_TRACK, null);
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          handled = true;
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
        }
        break;
      }
      case R.id.goto_current_track: {
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();
    savePreferences();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each section (artist, album, year, stream status, description) is hidden with its heading
    // and divider when its text is empty; an empty title shows the track_has_no_title string.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleView.setText(trackInfoTitle);
          }
          else {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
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
        else {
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
        }
        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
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
        else {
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
        }
        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() == 0) {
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
        else {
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
        }
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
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
        else {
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
        }
        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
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
        else {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the dialog's layout, when the description
              // already has its height.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    }
    else if (id == 3) {
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        // A live stream is queried remotely only when its URL is new to isNewBadHtml; otherwise
        // the dialog opens at once with empty details.
        if (item.type.isLiveStream()) {
          // The item is a live stream
          if (isNewBadHtml(item.url)) {
            pendingTrackItem = item;
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio233285TrackInfoCallback(this, item));
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{item.url});
          }
          else {
            showTrackInfo(item, TrackInfo2.empty()); // Show the default stream data
          }
        }
        else {
          // The item is a local file or an asset
          pendingTrackItem = item;
          TrackCallback callback = new Audio233285TrackCallback(this, item);
          if (item.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
            trackInfoTask = assetTask;
            try {
              String assetPath = item.url;
              // Assets are opened relative to the playlist folder when one is set: folder "music"
              // and url "a.mp3" give "music/a.mp3".
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
              }
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            }
            catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Audio233285ShowEmptyInfoRunnable(this, item));
              }
            }
          }
          else {
            LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
            trackInfoTask = localTask;
            localTask.execute(new String[]{item.url});
          }
        }
      }
      else if (handler != null) {
        // With no pending item the handler posts a runnable built for this activity.
        handler.post(new Audio233285UnableToastRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu subMenu = shuffleMenuItem.getSubMenu();
      if (subMenu != null) {
        // The submenu entries are checked from the stored modes; repeat defaults to the off entry
        // for OFF or any unlisted mode.
        int itemId = R.id.shuffle_mode_on;
        if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
          itemId = R.id.shuffle_mode_off;
        }
        MenuItem item = subMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu subMenu = repeatMenuItem.getSubMenu();
      if (subMenu != null) {
        int itemId = R.id.repeat_mode_off;
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case ONE_TRACK: {
            itemId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            itemId = R.id.repeat_mode_all;
            break;
          }
        }
        MenuItem menuItem = subMenu.findItem(itemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[]
      grantResults) {
    // An empty result array means the request was cancelled, and nothing is set. The pending pair
    // is cleared afterwards for every code, including ones passed to the superclass.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For expandable lists the ad is refreshed and the list reloaded by the manager's last status:
    // EXPANDED expands again, SAVED loads a file up to 24 hours old, and other statuses leave it
    // alone.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio233285_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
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
    // retainingInstance stays true until onPause clears it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The keys here must match those read in onCreate; the scroll offset is read from the open
    // dialog so it survives recreation.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Bind to the audio service
    Intent intent;
    // The player type is re-read on each start.
    playbackMode = PodcastPreferences.getPlayerType(this);
    // The START intent binds the service with automatic creation; bindRequested prevents a second
    // bind before the connection arrives.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      intent = new Intent("com.garbevik.acdc.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only while its field is null, and onStop unregisters and nulls
    // it, so every onStart registers a fresh one.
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
          "com.garbevik.acdc.Audio233285.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.garbevik.acdc.Audio233285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.garbevik.acdc.Audio233285.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.garbevik.acdc.Audio233285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.garbevik.acdc.Audio233285.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The playlist is saved only when it is expandable and the manager is not already saving or
    // expanding.
    if (playlistExpandable) {
      if (!Audio233285_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A connection that was made or is still pending is unbound. bindRequested is reset so the next
    // onStart binds again.
    if (serviceBound || bindRequested) {
      unbindService(serviceConnection);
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
    // Dropping the cached views forces fresh lookups after the next start.
    titleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int headingColor) {
    // A background of -1 means no swatch color, so the controls keep their background; a heading
    // color of -1 makes applyThemeColors read the accent from the toolbar theme.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(headingColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  // Broadcast listener for set ringtone intents
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.garbevik.acdc.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.garbevik.acdc.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  // Listen for playlist manager broadcast messages
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // isPlaying is computed before the list is replaced: true when the service has no list or
      // plays the same playlist as the old one. Only a connected service can make it true, so the
      // calls in its branch need no null check.
      if ("com.garbevik.acdc.Audio233285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The playlist was loaded
        boolean isPlaying = false;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          isPlaying = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
        }
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode playlistMode = getPlaylistMode();
        Playlist builderPlaylist = Audio233285_PlaylistManager.getCurrentPlaylist();
        if (builderPlaylist != null) {
          // The manager's list is adopted with the stored modes, merged into the service, shown,
          // and saved back; the expanded case below skips the save because the manager was asked
          // to save after expanding.
          playlist = builderPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(getPlaylistMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlayingPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTask != null) {
                blinkTask.stop();
              }
            }
          }
        }
      }
      else if ("com.garbevik.acdc.Audio233285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list could be loaded, so the list is built again from its sources.
        expandPlaylist();
      }
      else if ("com.garbevik.acdc.Audio233285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // The playlist was expanded
        boolean isPlaying = false;
        if (audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          isPlaying = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
        }
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode playlistMode = getPlaylistMode();
        Playlist builderPlaylist = Audio233285_PlaylistManager.getCurrentPlaylist();
        if (builderPlaylist != null) {
          playlist = builderPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(getPlaylistMode());
          updateRepeatIndicator(getRepeatMode());
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshProgress();
      }
      else if (!"com.garbevik.acdc.Audio233285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.garbevik.acdc.Audio233285.PlaylistManager.broadcast.ERROR".equals(action)) {
        // An action failed
        String statusValue = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS");
        // The STATUS extra is parsed with valueOf, which throws for an unknown name; only
        // ERROR_EXPANDING needs action, ending the refresh progress.
        if (statusValue != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
          switch (status) {
            case ERROR_EXPANDING: {
              stopRefreshProgress();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }

  // The cache service to activity interface
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // The audio service to activity interface
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every player broadcast is ignored unless the service plays this activity's playlist.
      if (isPlayingPlaylist()) {
        if ("com.garbevik.acdc.broadcast.STATE_CHANGED".equals(action)) {
          String stateValue = intent.getStringExtra("com.garbevik.acdc.extra.STATE");
          intent.getIntExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
          // The state extra must be present and name a PlaybackState, since valueOf throws on null
          // or on an unknown name.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
          switch (state) {
            case Preparing: {
              if (audioService != null) {
                setStatusText(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if (blinkTask != null) {
                if (currentTimeView != null) {
                  blinkTask.start();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;
            }
            // Stopped resets the bar and label and shows the play button; the title is cleared
            // unless it already shows the no_track placeholder.
            case Stopped: {
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              updatePlayPauseButtons(false);
              if (blinkTask != null) {
                if (currentTimeView != null) {
                  blinkTask.start();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setStatusText("");
              }
              break;
            }
            case Playing: {
              // updateSeekBar also restarts the once-per-second progress chain.
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinkTask != null) {
                if (currentTimeView != null) {
                  blinkTask.start();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              break;
            }
            case Paused: {
              updatePlayPauseButtons(false);
              if (blinkTask != null) {
                blinkTask.stop();
              }
              break;
            }
            default: {
              break;
            }
          }
          // The rows are redrawn after every state change so each row's playing indicator follows
          // the service.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // A missing position extra reads as 0.
            int position = intent.getIntExtra("com.garbevik.acdc.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
        }
        else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT");
          // An empty text becomes the no_track placeholder; a non-empty text is blanked while the
          // service is stopped and the title is not already the placeholder.
          if (nowPlayingText != null && nowPlayingText.length() != 0) {
            if (audioService != null && audioService.getState() == AudioService
                .PlaybackState.Stopped
                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
          else {
            nowPlayingText = getString(R.string.no_track);
          }
          setStatusText(nowPlayingText);
        }
        else if (!"com.garbevik.acdc.broadcast.TRACK_CHANGED".equals(action)
            && "com.garbevik.acdc.broadcast.ERROR".equals(action)) {
          // A playback error occurred
          String errorMessage = intent.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");
          // TRACK_CHANGED is left without action; ERROR shows its message when one is attached.
          if (errorMessage != null) {
            setStatusText(errorMessage);
          }
        }
      }
    }
  }

  // Bring the cache states of the playlist items in line with the player and the stored files
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before execute, since doInBackground and onPostExecute dereference it.
     */
    Audio233285 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      // Returns whether any cache entry changed, which onPostExecute uses to redraw the rows.
      boolean update = false;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean remove = CacheSettings.isCacheEnabled();
        boolean download = CacheSettings.isAutoDownloadEnabled();
        AudioItem playingItem;
        if (activity.audioService != null) {
          boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService
              .getPlaylist());
          if (playlistIsPlaying) {
            playingItem = activity.audioService.getCurrentItem();
          }
          else {
            playingItem = AudioItem.empty();
          }
          for (int n = 0, count = activity.playlist.size(); n < count; n++) {
            if (isCancelled()) {
              break; // Abort the scan if the task is cancelled
            }
            AudioItem item = activity.playlist.getItem(n);
            if (item != null) {
              String uri = item.url;
              boolean isPlayingItem = item.isSameAs(playingItem);
              if (activity.cacheService.contains(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A downloaded flag is cleared unless caching is enabled and the file exists: with
                // remove false every downloaded entry is reset, and with remove true only entries
                // whose file is missing.
                if (cacheItem.downloaded && !(remove && activity.hasCachedFile(uri))) {
                  activity.cacheService.setDownloaded(uri, false);
                  update = true;
                }
                CacheState state = cacheItem.state;
                // With auto-download on, queued cacheable non-live items are downloaded without
                // autoplay; a PLAYING or STREAMING mark on a row that is not the item being played
                // becomes STOPPED.
                if (download && state == CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.url, false, false);
                  }
                }
                else if ((state == CacheState.PLAYING ||
                     state == CacheState.STREAMING) &&
                    (!playlistIsPlaying || !isPlayingItem)) {
                  // Correct any item that is marked as playing erroneously
                  activity.cacheService.setStatus(uri, CacheState.STOPPED);
                  update = true;
                }
              }
              // The item being played gets STREAMING or PLAYING while the service plays and PAUSED
              // while it is paused; a stopped service leaves its mark alone.
              if (playlistIsPlaying && isPlayingItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheState.STREAMING);
                    update = true;
                  }
                  else {
                    activity.cacheService.setStatus(uri, CacheState.PLAYING);
                    update = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheState.PAUSED);
                  update = true;
                }
              }
            }
          }
        }
        else {
          // Without a service only the downloaded flags are brought in line with the files.
          for (int n = 0, count = activity.playlist.size(); n < count; n++) {
            if (isCancelled()) {
              break; // Abort the scan if the task is cancelled
            }
            AudioItem item = activity.playlist.getItem(n);
            if (item != null) {
              String uri = item.url;
              if (activity.cacheService.contains(uri)
                  && activity.cacheService.getItem(uri).downloaded
                  && !(remove && activity.hasCachedFile(uri))) {
                activity.cacheService.setDownloaded(uri, false);
                update = true;
              }
            }
          }
        }
      }
      else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
        update = false;
      }
      return new Boolean(update);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean updated = (Boolean) result;
      // Redraws only when the scan changed something and the task was not cancelled.
      if (!isCancelled() && updated && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
