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
import android.support.v7.app.AlertDialog;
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

public class Audio233287 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
   * passing the "material" key.
   */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
  private static boolean enabled = true;
  /**
   * True while the details dialog (id 2) is meant to be visible; its OK button and cancel clear
   * it. It is saved in the bundle, and when restored true it makes onCreate load the playlist with
   * a max age of 0.
   */
  boolean showingTrackInfo;
  /**
   * Vertical scroll of the details dialog, read from its ScrollView in onSaveInstanceState and
   * reapplied by onPrepareDialog after layout, so a rotation keeps the reader's place.
   */
  int trackInfoScrollY;
  /**
   * The five trackInfo strings are what onPrepareDialog shows in the details dialog; an empty or
   * null one hides that section's heading, divider and text. showTrackInfo sets artist, album and
   * year to "".
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched: group 6 of the context menu sets it before showDialog(3),
   * and it is cleared when the fetch ends or is cancelled. If it survives into the saved bundle,
   * onCreate treats the info dialog as still pending.
   */
  AudioItem pendingTrackItem;
  /**
   * URL compared against by isNewErrorHtml to pick between a remote fetch and showing empty info.
   * Declared volatile so a write from one thread is seen by reads on another.
   */
  volatile String lastErrorHtml;
  /**
   * The running info fetch, if any; cancelling the progress dialog or destroying the activity
   * cancels it and drops the reference.
   */
  TrackInfoTask trackInfoTask;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * -1 means unset; onCreate replaces it with the app name's resource id.
   */
  int appNameResId = -1;
  /**
   * The activity's own playlist. A manager broadcast replaces it, and onServiceConnected replaces
   * it with the service's instance when isSamePlaylist matches, so both then share one object.
   */
  private Playlist playlist;
  private MenuItem refreshMenuItem;
  /**
   * When true, refreshPlaylistView or onServiceConnected starts track 0. It is cleared only once
   * both the playlist and the service are present.
   */
  private boolean needsPlaylistRefresh;
  /**
   * Whether the playlist comes from the manager's load or expand steps rather than being built
   * directly; it gates saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
   */
  private boolean needRefreshAction;
  /**
   * Remembers a request to start the refresh animation made before the menu existed;
   * onCreateOptionsMenu replays it.
   */
  private boolean startProgressWhenReady;
  private boolean retainingInstance;
  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast;
  private String statusText;
  private View trackInfoView;

  /**
   * ARGB colour with alpha 0xDF over white; applyThemeColors replaces it with the toolbar text
   * colour or the body colour it is given. It is the tint for active controls.
   */
  private int normalColor = 0xDFFFFFFF;
  /**
   * Tint for shuffle and repeat icons in their off state; applyThemeColors derives it from
   * normalColor.
   */
  private int tintColor  = 0xDFFFFFFF;
  private int toolbarColor;
  /**
   * These flags gate which context-menu entries are added and acted on; shareMenuEnabled decides
   * whether the toolbar share item is kept.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * View references below are looked up lazily with findViewById and kept; onStop nulls seekBar
   * and trackTitleText so they are looked up again.
   */
  private SeekBar seekBar;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView trackTitleText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Phase of the blinker: each tick shows the current-time text when true, hides it when false,
   * then flips.
   */
  private boolean blinkOn = false;
  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that built
   * the activity; results from background fetches reach the UI through it.
   */
  private final Handler handler = new Handler();
  /**
   * A bind is asynchronous: serviceBinding marks that bindService was called, so onStart does not
   * bind twice and onStop still unbinds before the connection arrives; serviceBound is set once
   * onServiceConnected runs.
   */
  private boolean serviceBound;
  private boolean serviceBinding = false;
  private AudioService audioService;
  private boolean cacheServiceBound = false;
  private CacheSession cacheSource;
  private AudioCacheService cacheService;
  /**
   * A non-null receiver means it is registered; onStart registers each one at most once and onStop
   * unregisters it and sets it back to null.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask syncTask;
  /**
   * -1 means no request is pending. The type is 1 for ringtone, 2 for notification and 3 for
   * alarm, as the switches in requestStoragePermission and onRequestPermissionsResult map them;
   * the same number is passed as the permission request code.
   */
  private int pendingRequestType = -1;
  private int pendingRequestItem = -1;
  private int displayRotation = -1;

  /**
   * This builds "title (artist, album, year)" from whichever parts are non-empty. Example: title
   * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Streams get " " plus their
   * URI appended. With no title the bare URI is used, and a null item gives an empty description.
   * A non-empty result is wrapped in R.string.listening_to.
   */
  private String describeTrack(AudioItem item) {
    String description = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          description = title + " (";
          // The first part present is written bare and each later one gets a ", " prefix, so the
          // bracket never holds a leading or doubled comma.
          if (hasArtist) {
            description = description + artist;
            if (hasAlbum) {
              description = description + ", " + album;
            }
            if (hasYear) {
              description = description + ", " + year;
            }
          } else if (hasAlbum) {
            description = description + album;
            if (hasYear) {
              description = description + ", " + year;
            }
          } else if (hasYear) {
            description = description + year;
          }
          description = description + ")";
        } else {
          description = title;
        }
        if (item.showsUrl()) {
          if (description.length() > 0) {
            description = description + " ";
          }
          description = description + item.url;
        }
      } else {
        String uri = item.url;
        if ((uri != null) && (uri.length() > 0)) {
          description = item.url;
        }
      }
    }
    return description.length() > 0 ? getString(R.string.listening_to, description) : "";
  }

  /**
   * Last step before setting a sound, once write-settings access is in place. With storage
   * permission granted it acts at once; otherwise it asks, showing a rationale dialog first when
   * Android says one is due, and onRequestPermissionsResult finishes the job.
   */
  private void requestStoragePermission(int type, int index) {
    // Stored before any dialog opens because the permission answer arrives later in a separate
    // callback, which reads the item index from here.
    pendingRequestType = type;
    pendingRequestItem = index;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
      PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              // The request code is the pending type (1 to 3), which onRequestPermissionsResult
              // maps back to a sound type; the item index stays in pendingRequestItem.
              case DialogInterface.BUTTON_POSITIVE:
                // user pressed Yes
                ActivityCompat.requestPermissions(Audio233287.this,
                  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                // user pressed No
                pendingRequestType = -1;
                pendingRequestItem = -1;
                break;
              // Any other button clears the pending request, as No does.
              default:
                pendingRequestType = -1;
                pendingRequestItem = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingRequestItem = -1;
          }
        });
      } else {
        // No rationale is needed, so the system prompt is shown straight away with the type as
        // request code.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
          type);
      }
    } else {
      // Permission already held: the sound is set here and the pending fields are cleared. A type
      // outside 1 to 3 sets nothing and only clears them.
      switch (type) {
        case 1:
          setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestType = -1;
      pendingRequestItem = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved "Audio233287_playlist.json", passing maxAge in
   * milliseconds as its MAX_AGE extra. The answer arrives as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast; PlaylistManagerReceiver calls expandPlaylist on the latter.
   */
  private void loadPlaylist(long maxAge) {
    Intent loadRequest = new Intent("com.garbevik.acdc.Audio233287.PlaylistManager.action.LOAD", null,
      this, Audio233287_PlaylistManager.class);
    loadRequest.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233287_playlist.json");
    loadRequest.putExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadRequest);
  }

  /**
   * Called with the result of an info fetch, possibly off the UI thread. The task and pending
   * fields are cleared first, then all dialog work is posted to the handler so it runs on the
   * handler's looper.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable(){
        @Override
        public void run() {
          // Removes the progress dialog (id 3) from the managed dialogs so the next showDialog(3)
          // builds a fresh one.
          removeDialog(3);
          // The empty marker is compared by reference; either it or null means no stream metadata,
          // leaving only the playlist title and no status section.
          if ((info != null) && (info != TrackInfo2.empty())) {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              // The playlist title comes first, then a blank line, then the song title reported by
              // the stream.
              trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // One line per value: online or offline, current and unique listeners, peak, maximum
            // and bitrate, joined by the platform line separator.
            trackInfoShoutcast = ((info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
              + newLine
              + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
              Integer.valueOf(info.uniqueListeners))
              + newLine
              + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
              + newLine
              + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
              + newLine
              + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are blanked on this path, so onPrepareDialog hides those
          // sections; the description comes from the item itself.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A new dialog starts scrolled to the top; showDialog(2) then runs onPrepareDialog,
          // which fills the views from these fields.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewErrorHtml(item.url);
        }
      });
    }
  }

  /**
   * SHUFFLE gets the active tint; SEQUENTIAL, or any other value, resets the drawable and uses the
   * dimmer off tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (shuffleMode) {
        case SHUFFLE:
          // Status is ON
          button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
        default:
          // Status is OFF
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, shuffling each when the
   * mode is SHUFFLE, redraws the icon, stores the mode and shows an optional toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The local playlist was just shuffled above; when isEqualTo reports the service's copy
        // matches it, the service's copy is not shuffled again.
        boolean needShuffle = true;
        if (playlist != null) {
          needShuffle = !servicePlaylist.isEqualTo(playlist);
        }
        if (needShuffle) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);
    // Stored by enum name under PLAYLIST_MODE, which loadShuffleMode turns back with valueOf.
    // commit writes synchronously, so the next read already sees the new value.
    SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEdit = prefs.edit();
      if (prefsEdit != null) {
        prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
        prefsEdit.commit();
      }
    }
    // Menu callers pass null and get no toast; the on-screen shuffle button passes a message.
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  /**
   * ONE_TRACK and ALL_TRACKS are drawn in the active colour with different drawables; OFF, or any
   * other value, uses the plain repeat drawable in the off tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (repeatMode) {
        case ONE_TRACK:
          // Repeat the current track
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          // Repeat the whole playlist
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
        default:
          // No repeat
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the mode on the service and the local playlist, redraws the icon, stores it under
   * REPEAT_MODE for loadRepeatMode, and toasts only a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEdit = prefs.edit();
      if (prefsEdit != null) {
        prefsEdit.putString("REPEAT_MODE", repeatMode.name());
        prefsEdit.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument;
   * dismissing by back key or outside touch goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
  }

  /**
   * Exactly one of play and pause stays visible. Pause shows only when asked for and the service
   * holds this activity's playlist, so another playlist playing leaves the play button showing.
   */
  private void updatePlayPauseButtons(boolean showPause) {
    showPause = (showPause && isServicePlayingPlaylist());
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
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
   * Null URL gives false. A URL differing from lastErrorHtml gives true, which onPrepareDialog
   * answers with a remote fetch; an equal one gets empty info shown at once.
   */
  private boolean isNewErrorHtml(String uri) {
    return (uri != null) && (!uri.equals(lastErrorHtml));
  }

  /**
   * Shows a confirmation; Yes opens the system write-settings screen for this package with request
   * code 50, and onActivityResult checks canWriteSettings on return and goes on to
   * requestStoragePermission with the stored type and item.
   */
  private void requestWriteSettingsPermission(int type, int index) {
    pendingRequestType = type;
    pendingRequestItem = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // user pressed Yes
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.garbevik.acdc"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            // user pressed No
            pendingRequestType = -1;
            pendingRequestItem = -1;
            break;
          default:
            pendingRequestType = -1;
            pendingRequestItem = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        pendingRequestItem = -1;
      }
    });
  }

  // Carries the service's current track and playback state over to the new playlist, then hands it to the service
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // When the service holds something isEqualTo the current local playlist, the index repair
        // below is skipped and only the playback state is copied.
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo(playlist)) {
          // A different playlist in the service is left alone: the method returns before
          // setPlaylist, so the new playlist is not handed over.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int trackIndex = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only when it points at the item the service reports as
          // current. Otherwise the item is looked up in the new playlist, first as an item, then
          // by URL, leaving -1 if both miss.
          if ((trackIndex == -1)
            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
              }
            } else {
              trackIndex = -1;
            }
          }
          // An index that is not valid, such as -1, leaves the new playlist's own current index
          // unchanged.
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      // Every setPlaylist call in this class is followed by startPosition = 0; keep the two together.
      audioService.startPosition = 0;
    }
  }

  /**
   * One Toast is created once and reused, so a new message replaces the text of the shown one
   * instead of queueing behind it. Null or empty messages are ignored.
   */
  private void showToast(final String message) {
    if ((message != null) && (message.length() > 0)) {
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
   * A colour of -1 means take the text colour of the toolbar theme; if the theme attribute
   * resolves to 0, normalColor keeps its old value. tintColor is then derived from normalColor as
   * the inactive variant, or equals it without a toolbar theme, and the controls are recoloured.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      normalColor = color;
    }
    tintColor = normalColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalColor);
    }
    // Re-tint the big play and pause buttons
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    // Re-tint the text fields
    TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(normalColor);
    }
    TextView currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(normalColor);
    }
    // Re-tint the skip and shuffle buttons
    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    // Shuffle and repeat start in the off tint here; updateShuffleIcon and updateRepeatIcon later
    // switch them to normalColor when their mode is on.
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(normalColor);
    }
  }

  /**
   * Checks in turn that external storage is mounted, that a playlist and the indexed item exist,
   * that the item is not a live stream and that a ringtone is only set on a device with telephony;
   * each failure shows a long toast. On success SetRingtoneService gets the item, the playlist
   * folder and the RingtoneManager type.
   */
  private void setAsSound(int index, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            // The sound type name is inserted into the message, so the three types get matching
            // wording.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              new Object[] { getSoundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
            return;
          }
          // don't allow setting ringtone on tablet or other device without a telephony module
          if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        new Object[] { getSoundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(String totalTime) {
    if (totalTimeText == null) {
      totalTimeText = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(totalTime);
    }
  }

  /**
   * Makes trackIndex current in the local playlist, hands the playlist to the service and sends
   * the play action with that index. The item comes from the adapter and only serves to check the
   * index; recyclerView must already exist.
   */
  private void playTrackAt(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(trackIndex);
    }
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Clearing the cached title view makes refreshPlaybackUi take the service's now-playing text
      // instead of keeping the old title.
      trackTitleText = null;
      // When not bound yet, binds with the same play intent; onServiceConnected then refreshes the
      // UI. When bound, the UI is refreshed at once.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  private void setCurrentTimeText(String currentTime) {
    if (currentTimeText == null) {
      currentTimeText = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(currentTime);
    }
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Only the three RingtoneManager types are accepted; any other value throws
   * IllegalArgumentException, so callers must not pass the 1 to 3 request types.
   */
  private String getSoundTypeName(int type) {
    String name;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  /**
   * statusText keeps the last title shown; it is saved in the bundle and compared with the
   * no_track string to decide when to blank the title.
   */
  private void setTrackTitle(String titleText) {
    statusText = titleText;
    if (trackTitleText == null) {
      trackTitleText = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleText != null) {
      trackTitleText.setText(titleText);
    }
  }

  /**
   * Builds an empty playlist carrying the fixed id, the stored modes and this class as owner,
   * makes it the manager's current playlist, then sends EXPAND with the track resource arrays and
   * a save-after flag. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, both of
   * which stop the refresh animation started here.
   */
  private void expandPlaylist() {
    Intent loadRequest = new Intent(
      "com.garbevik.acdc.Audio233287.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio233287_PlaylistManager.class);
    Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
    expander.id = "Audio233287/playlist_715705_547916_233287";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.owner = getClass().getName();
    Playlist playlistToExpand = expander.build();
    Audio233287_PlaylistManager.setCurrentPlaylist(playlistToExpand);
    loadRequest.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio233287_track_files);
    loadRequest.putExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio233287_track_titles);
    loadRequest.putExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio233287_track_descriptions);
    loadRequest.putExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio233287_track_types);
    loadRequest.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME",
      "Audio233287_playlist.json");
    loadRequest.putExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(loadRequest);
    startRefreshAnimation();
  }

  /**
   * Attaches an adapter on the first call and afterwards only swaps its playlist, then scrolls to
   * the row stored under listIndex by savePlaylistState.
   */
  private void refreshPlaylistView() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233287));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      // A pending start plays track 0 only when the service is stopped, or paused on a different
      // playlist, so playback of this playlist is not restarted. Without a service the flag stays
      // set for onServiceConnected.
      if (needsPlaylistRefresh) {
        boolean playlistsMatch = false;
        if ((playlist != null) && (audioService != null)) {
          playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
            playTrackAt(0);
          }
          needsPlaylistRefresh = false;
        }
      }
    }
  }

  /**
   * The stored mode wins, defaulting to OFF. Enum valueOf never returns null (it throws for an
   * unknown name), so the fallbacks below apply only when getSharedPreferences returned null.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
        Playlist.RepeatMode.OFF.name()));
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
   * Same order as loadRepeatMode: the stored name under PLAYLIST_MODE, defaulting to SEQUENTIAL,
   * then the playlist, the service, and SEQUENTIAL.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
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
   * Stores the first fully visible row, with NO_POSITION stored as 0, plus the player state and
   * current index, in this activity's own preferences file rather than the shared modes file.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        if (prefsEdit != null) {
          prefsEdit.putInt("listIndex", listIndex);
          if (playlist != null) {
            prefsEdit.putString("playerState", playlist.playerState.name());
            prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEdit.commit();
        }
      }
    }
  }

  /**
   * This is true whenever the service holds this activity's playlist (isSamePlaylist), whatever the
   * playback state.
   */
  private boolean isServicePlayingPlaylist() {
    return (audioService != null) && (playlist != null)
      && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before Android 6.0 (API 23) apps hold write-settings access from install, so only newer
   * versions check Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Only a phone type of PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
   * treated as having telephony.
   */
  private boolean hasTelephony() {
    boolean result = false;
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
      result = true;
    }
    return result;
  }

  /**
   * With the refresh item present it expands the item's action view at once; otherwise the request
   * is remembered until onCreateOptionsMenu finds the item.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * The pending flag is cleared as well, so a menu built later does not start an animation that
   * was already stopped.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Looks up the seek bar each call and enables it only when the service holds this playlist. With
   * a track it sets the range, position and both time labels, showing 0:00 when the service
   * reports -1, and starts the one-second progress updates if playing.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isServicePlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is fetched from the service only when no title view is cached, which
          // playTrackAt and onStop arrange by clearing it.
          if (trackTitleText == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int progress = audioService.getPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int totalTime = audioService.getDuration();
          if (totalTime != -1) {
            setTotalTimeText(TimeFormatter.format(totalTime));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only drags by the user move playback, and only while the service still holds this
        // playlist; updates that the code makes itself are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && (audioService != null)) {
              if (isServicePlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The playlist travels to the manager through setCurrentPlaylist, not in the intent, so the SAVE
   * request writes whatever is current there.
   */
  private void savePlaylist() {
    Intent saveRequest = new Intent("com.garbevik.acdc.Audio233287.PlaylistManager.action.SAVE",
            null, this, Audio233287_PlaylistManager.class);
    saveRequest.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME",
            "Audio233287_playlist.json");
    Audio233287_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveRequest);
  }

  @Override
  public void onItemClick(int trackIndex) {
    if (trackIndex >= 0) {
      playTrackAt(trackIndex);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
    if (playlist != null) {
      if (playlist.isValidIndex(trackIndex)) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
          menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
          menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
          menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio233287_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isParentReachable() {
    return Audio233287.parentChecker.isReachable(this, "material");
  }

  @Override
  public String [] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRequestType != -1) && (pendingRequestItem != -1)) {
          requestStoragePermission(pendingRequestType, pendingRequestItem);
        }
      } else {
        pendingRequestType = -1;
        pendingRequestItem = -1;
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
      int viewId = v.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
          intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        if (isServicePlayingPlaylist()) {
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
        if (isServicePlayingPlaylist()) {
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
        // The toggle reads the stored mode, not the icon, so it stays right after a rotation or a
        // change made from the menu.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        // Cycle through OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        switch (repeatMode) {
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    int index = item.getItemId();
    if (index != RecyclerView.NO_POSITION) {
      switch(item.getGroupId()) {
        // Groups 1 to 3 set sounds: write-settings access is confirmed first, then storage
        // permission, each step able to pause for the user and resume through its callback.
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(1, index);
            } else {
              requestWriteSettingsPermission(1, index);
            }
          }
          handled = true;
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(2, index);
            } else {
              requestWriteSettingsPermission(2, index);
            }
          }
          handled = true;
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(3, index);
            } else {
              requestWriteSettingsPermission(3, index);
            }
          }
          handled = true;
          break;
        case 4:
          if (shareEnabled) {
            Intent sendIntent = null;
            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(index);
              if (trackItem != null) {
                // Share text comes from describeTrack; items without title or URL fall back to
                // naming the app.
                String trackText = describeTrack(trackItem);
                // Without a track description the share text falls back to the app's name
                // (appNameResId).
                if (trackText.length() == 0) {
                  trackText = getString(R.string.listening_to,
                          ColorUtils.getLabel(this, appNameResId));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          handled = true;
          break;
        // Only records the item and opens the progress dialog; onPrepareDialog then starts the
        // fetch that suits the item.
        case 6:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              trackItem.type.isLiveStream();
              pendingTrackItem = trackItem;
              showDialog(3);
            }
          }
          handled = true;
          break;
        // Groups 11 and 12 download a cacheable, non-live track, with autoplay true and false
        // respectively; a bound cache service is called directly, otherwise a DOWNLOAD intent
        // carries the URL and the autoplay flag.
        case 11:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            if ((trackItem != null) && trackItem.isCacheable()
              && !trackItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(trackItem.url, false, true);
              } else {
                Intent serviceIntent = new Intent(
                  "com.garbevik.acdc.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.garbevik.acdc.extra.FROM_URI", trackItem.url);
                serviceIntent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", true);
                startService(serviceIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          handled = true;
          break;
        case 12:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            if ((trackItem != null) && trackItem.isCacheable()
              && !trackItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(trackItem.url, false, false);
              } else {
                Intent serviceIntent = new Intent(
                  "com.garbevik.acdc.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.garbevik.acdc.extra.FROM_URI", trackItem.url);
                serviceIntent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", false);
                startService(serviceIntent);
              }
            }
          }
          handled = true;
          break;
        // Cancelling needs the bound cache service; there is no intent path here.
        case 13:
          if (playlist != null) {
            if (cacheService != null) {
              AudioItem trackItem = playlist.getItem(index);
              if (trackItem != null) {
                cacheService.cancelDownload(trackItem.url);
              }
            }
          }
          handled = true;
          break;
        case 14:
          playTrackAt(index);
          getEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;
        case 15:
          playTrackAt(index);
          getEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;
        // Groups 16 and 17 pause or stop only when the chosen row is the current track of the
        // playlist the service holds; other rows do nothing.
        case 16:
          if (audioService != null) {
            if (playlist != null) {
              if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
          }
          handled = true;
          break;
        case 17:
          if (audioService != null) {
            if (playlist != null) {
              if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
          }
          handled = true;
          break;
        // Rewind: the current track of the service's playlist is sought to 0 and its cache
        // progress reset; any other row only has its cache progress reset, which needs the cache
        // service. The list is redrawn only if something changed.
        case 18:
          if (audioService != null) {
            if (playlist != null) {
              boolean updated = false;
              if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                  cacheService.setProgress(playlist.urlAt(index), 0);
                }
                updated = true;
              } else if (cacheService != null) {
                cacheService.setProgress(playlist.urlAt(index), 0);
                updated = true;
              }
              if (updated) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
          }
          handled = true;
          break;
        // Deletes through the bound cache service, or else by a DELETE intent carrying the URL.
        case 19:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(trackItem.url);
              } else {
                Intent serviceIntent = new Intent(
                  "com.garbevik.acdc.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.garbevik.acdc.extra.FROM_URI", trackItem.url);
                startService(serviceIntent);
              }
            }
          }
          handled = true;
          break;
      }
    }
    if (!handled) {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio233287_activity_title);
    // Find the optional control if it is included in the layout
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflatedControlsView = stub.inflate();
      if (inflatedControlsView == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Wire up the listeners of any controls we find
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

    ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    // The layout must contain R.id.recycler; later code uses recyclerView without a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameResId == -1) {
      appNameResId = ColorUtils.getAppNameResId(this);
    }
    boolean showInfoDialog = false;
    // Restores what onSaveInstanceState wrote under the same keys; a pending info item means the
    // info dialog was in progress.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastErrorHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        showInfoDialog = true;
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
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Set after the restore, so a rotation never carries over a pending auto-start.
    needsPlaylistRefresh = false;
    // If the manager is not already loading, an expandable playlist is requested from storage,
    // while a plain one is built straight from the resource arrays and shown. If it is loading,
    // the answer will arrive as a broadcast, and the refresh animation shows while it expands.
    if (!Audio233287_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio233287_track_types, R.array.Audio233287_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; it drops to 0 when the info dialog was
        // showing or pending.
        long maxAge = 24 * 60 * 60 * 1000;
        if (showingTrackInfo || showInfoDialog) {
          maxAge = 0;
        }
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio233287/playlist_715705_547916_233287";
        Playlist.PlaylistBuilder trackExpander = expander.addTracks(this,
                R.array.Audio233287_track_files,
                R.array.Audio233287_track_titles,
                R.array.Audio233287_track_descriptions,
                R.array.Audio233287_track_types);
        trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackExpander.shuffleMode = loadShuffleMode();
        trackExpander.repeatMode = loadRepeatMode();
        trackExpander.owner = getClass().getName();
        playlist = trackExpander.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio233287_track_types, R.array.Audio233287_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio233287_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Display an ad
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Records the display rotation at creation time.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 takes colours from the toolbar theme; onToolbarSwatchReady may recolour again later.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = (new AlertDialog.Builder(this))
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                    // Clearing the flag on OK or cancel keeps a later rotation from reopening the
                    // dialog.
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
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog cancels the fetch, forgets the pending item and
            // removes the dialog so the next request gets a fresh one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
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
    if (shareMenuEnabled) {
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
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        // Start the refresh animation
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
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = true;
    switch (item.getItemId()) {
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        consumed = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        consumed = false;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
          .show();
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          consumed = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          consumed = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          consumed = false;
        }
        break;
      case R.id.share:
        {
          String trackText = "";
          if ((audioService != null) && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            // The service's placeholder text for no track is not shared as a title.
            if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
              trackText = getString(R.string.listening_to, title);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              if (currentItem.showsUrl()) {
                if (trackText.length() > 0) {
                  trackText = trackText + " ";
                }
                trackText = trackText + currentItem.url;
              }
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            trackText = describeTrack(playlist.getCurrentItem());
          }
          if (trackText.length() == 0) {
            trackText = getString(R.string.listening_to,
                    ColorUtils.getLabel(this, appNameResId));
          }
          Intent sendIntent = new Intent(Intent.ACTION_SEND);
          sendIntent.setType("text/plain");
          sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
          startActivity(sendIntent);
        }
        break;
      case R.id.refresh:
        // The scroll position is saved before the expand, so refreshPlaylistView can restore it
        // when the expanded playlist arrives.
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      default:
        consumed = false;
        break;
    }
    if (!consumed) {
      consumed = super.onOptionsItemSelected(item);
    }
    return consumed;
  }

  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }
        View view = trackInfoView.findViewById(R.id.artist_heading);
        View divider = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        view = trackInfoView.findViewById(R.id.album_heading);
        divider = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        view = trackInfoView.findViewById(R.id.year_heading);
        divider = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        view = trackInfoView.findViewById(R.id.shoutcast_heading);
        divider = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        view = trackInfoView.findViewById(R.id.description_heading);
        divider = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is restored in a post so it runs after the new text has been laid out;
            // scrolling earlier would be limited by the old content height.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) {
      AudioItem newItem = pendingTrackItem;
      if (newItem != null) {
        // Live streams with a URL unlike lastErrorHtml get a remote metadata fetch; others get
        // empty info at once without touching the network.
        if (newItem.type.isLiveStream()) {
          boolean isNewUri = isNewErrorHtml(newItem.url);
          if (isNewUri) {
            pendingTrackItem = newItem;
            RemoteTrackInfoTask downloader = new RemoteTrackInfoTask(new Audio233287TrackListener(this, newItem));
            trackInfoTask = downloader;
            downloader.execute(newItem.url);
          } else {
            showTrackInfo(newItem, TrackInfo2.empty());
          }
        } else {
          pendingTrackItem = newItem;
          TrackCallback callback = new Audio233287TrackInfoCallback(this, newItem);
          // Asset tracks are opened from the APK assets, prefixed by the playlist folder when one
          // is set; folder "audio" and URL "a.mp3" give "audio/a.mp3". A failed open logs the
          // error, clears the fetch state and posts a task that shows the info anyway.
          if (newItem.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
            trackInfoTask = task;
            try {
              String uri = newItem.url;
              String folder = playlist != null ? playlist.folder : null;
              if (!((folder == null) || "".equals(folder))) {
                uri = folder + "/" + uri;
              }
              AssetFileDescriptor fd = getAssets().openFd(uri);
              task.execute(fd);
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Audio233287ShowTrackInfoTask(this, newItem));
              }
            }
          } else {
            // Other tracks are read by a local fetch started with the item's URL.
            LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
            trackInfoTask = task;
            task.execute(newItem.url);
          }
        }
      } else {
        if (handler != null) {
          handler.post(new Audio233287ShowErrorTask(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem;
    SubMenu subMenu;
    shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        shuffleItem = subMenu.findItem(((loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
          R.id.shuffle_mode_off : R.id.shuffle_mode_on));
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    shuffleItem = menu.findItem(R.id.repeat_mode);
    if (shuffleItem != null) {
      subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        int repeatModeId = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        switch (repeatMode) {
          case ONE_TRACK:
            repeatModeId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatModeId = R.id.repeat_mode_all;
            break;
          case OFF:
          default:
            repeatModeId = R.id.repeat_mode_off;
            break;
        }
        shuffleItem = subMenu.findItem(repeatModeId);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestType = -1;
    pendingRequestItem = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio233287_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000);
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
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastErrorHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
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
    streamType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent bindIntent = new Intent("com.garbevik.acdc.audio.action.START", null, this, AudioService.class);
      bindIntent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
      bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter stateFilter = new IntentFilter(
        "com.garbevik.acdc.broadcast.STATE_CHANGED");
      stateFilter.addAction("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED");
      stateFilter.addAction("com.garbevik.acdc.broadcast.POSITION_CHANGED");
      stateFilter.addAction("com.garbevik.acdc.broadcast.TRACK_CHANGED");
      stateFilter.addAction("com.garbevik.acdc.broadcast.ERROR");
      stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, stateFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter stateFilter = new IntentFilter(
        "com.garbevik.acdc.SetRingtoneService.RINGTONE_SET");
      stateFilter.addAction("com.garbevik.acdc.SetRingtoneService.ERROR");
      stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, stateFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter stateFilter = new IntentFilter(
        "com.garbevik.acdc.Audio233287.PlaylistManager.broadcast.PLAYLIST_LOADED");
      stateFilter.addAction("com.garbevik.acdc.Audio233287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      stateFilter.addAction("com.garbevik.acdc.Audio233287.PlaylistManager.broadcast.PLAYLIST_SAVED");
      stateFilter.addAction("com.garbevik.acdc.Audio233287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      stateFilter.addAction("com.garbevik.acdc.Audio233287.PlaylistManager.broadcast.ERROR");
      stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, stateFilter);
      }
    }
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio233287_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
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
    trackTitleText = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(bodyTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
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
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Runs on the seek bar's queue, updates position and time, and posts itself again one second
   * later while the service is playing; the chain ends once playback stops or onStop nulls the
   * seek bar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int progress = audioService.getPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(progress);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * On connection it keeps the service, refreshes the UI and reconciles playlists: an empty
   * service gets this playlist, a matching one is adopted so both sides share one object, and a
   * different one is left alone. A pending auto-start runs after that, and the icons are redrawn
   * from the stored modes.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      refreshPlaybackUi();
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.stop();
        }
      }
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist == null) || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        if (needsPlaylistRefresh) {
          playTrackAt(0);
          needsPlaylistRefresh = false;
        }
      }
      updateShuffleIcon(loadShuffleMode());
      updateRepeatIcon(loadRepeatMode());
    }

    public void onServiceDisconnected(ComponentName className) {
      // Only serviceBound is cleared; serviceBinding stays set until onStop.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    // On connection the cache service is pointed at this screen's own cache file,
    // "Audio233287_cache.dat".
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheServiceBound = true;
      cacheService.switchCache("Audio233287_cache.dat");
    }

    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      cacheSource = null;
    }
  };

  /**
   * Each tick flips the current-time label between visible and invisible; state broadcasts start
   * it for Preparing, Playing and Stopped and stop it for Paused.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeText != null) {
        if (blinkOn) {
          currentTimeText.setVisibility(View.VISIBLE);
        } else {
          currentTimeText.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Background pass that reconciles cache records with the playlist and the player, returning
   * whether any row changed; onPostExecute then redraws the list on the UI thread unless
   * cancelled. Each item checks isCancelled so the loop exits promptly.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio233287 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean needRefresh = false;
      if (playlist != null) {
        if (cacheService != null) {
          boolean allowDeletion = CacheSettings.isCacheEnabled();
          boolean prefetch = CacheSettings.isAutoDownloadEnabled();
          if (audioService != null) {
            boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // The placeholder from AudioItem.empty() never changes a status. Below, isSameAs is
            // only acted on together with isServicePlaylist.
            AudioItem playingItem = (isServicePlaylist ? audioService.getCurrentItem()
              : AudioItem.empty());
            int size = playlist.size();
            int index = 0;
            while (index < size) {
              if (isCancelled()) {
                break;
              } else {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                  String itemUri = item.url;
                  boolean isSameTrack = item.isSameAs(playingItem);
                  if (cacheService.contains(itemUri)) {
                    CacheItem cacheItem = cacheService.getItem(itemUri);
                    // A record marked downloaded is reset unless caching is enabled and its file
                    // still exists; with caching disabled every downloaded record is reset.
                    if (cacheItem.downloaded && !(allowDeletion && (cacheService != null) && (itemUri != null)
                      && (itemUri.length() > 0)
                      && new File(cacheService.getFilePath(itemUri)).exists())) {
                      cacheService.setDownloaded(itemUri, false);
                      needRefresh = true;
                    }
                    CacheItem.CacheState status = cacheItem.state;
                    // With auto-download on, queued cacheable non-live items are downloaded
                    // without autoplay.
                    if (prefetch && (status == CacheItem.CacheState.QUEUED)) {
                      if (item.isCacheable() && !item.type.isLiveStream()) {
                        cacheService.download(item.url, false, false);
                      }
                    } else if ((status == CacheItem.CacheState.PLAYING)
                      || (status == CacheItem.CacheState.STREAMING)) {
                      // A PLAYING or STREAMING record on any track other than the service's
                      // current one is set to STOPPED, clearing stale states left by earlier
                      // playback.
                      if (!isServicePlaylist || !isSameTrack) {
                        cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                        needRefresh = true;
                      }
                    }
                  }
                  // The service's current track is set to STREAMING or PLAYING while playing, or
                  // PAUSED when paused; other service states leave it as is.
                  if (isServicePlaylist && isSameTrack) {
                    if (audioService.isPlaying()) {
                      if (audioService.isStreaming()) {
                        cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                        needRefresh = true;
                      } else {
                        cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                        needRefresh = true;
                      }
                    } else if (audioService.isPaused()) {
                      cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                      needRefresh = true;
                    }
                  }
                }
                ++index;
              }
            }
          } else {
            // Without a bound audio service only the downloaded-file check runs, since playback
            // state cannot be read.
            int size = playlist.size();
            int index = 0;
            while (index < size) {
              if (isCancelled()) {
                break;
              } else {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                  String itemUri = item.url;
                  if (cacheService.contains(itemUri)) {
                    CacheItem cacheItem = cacheService.getItem(itemUri);
                    if (cacheItem.downloaded && !(allowDeletion && (cacheService != null) && (itemUri != null)
                      && (itemUri.length() > 0)
                      && new File(cacheService.getFilePath(itemUri)).exists())) {
                      cacheService.setDownloaded(itemUri, false);
                      needRefresh = true;
                    }
                  }
                }
                ++index;
              }
            }
          }
        }
      }
      return new Boolean(needRefresh);
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * Runs on the UI thread, which is why the adapter is notified here rather than in
     * doInBackground.
     */
    @Override
    protected void onPostExecute(Object result) {
      Boolean needRefresh = (Boolean) result;
      if (!isCancelled() && needRefresh.booleanValue()) {
        if (recyclerView != null) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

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
   * Handles the manager's answers. A loaded or expanded playlist replaces the local one, keeps the
   * stored modes and is passed to the service; a playlist that failed to load is expanded instead;
   * an ERROR with status ERROR_EXPANDING stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garbevik.acdc.Audio233287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean playlistsMatch = false;
        // Worked out before playlist is replaced, so it compares the service with the old local
        // playlist; a service with no playlist also counts as matching.
        if ((audioService != null) && ((audioService.getPlaylist() == null)
          || audioService.getPlaylist().isSamePlaylist(playlist))) {
          playlistsMatch = true;
        }
        // Modes are read from preferences before the swap so a loaded file never overrides the
        // user's stored choices.
        Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();
        Playlist managerPlaylist = Audio233287_PlaylistManager.getCurrentPlaylist();
        if (managerPlaylist != null) {
          playlist = managerPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(loadShuffleMode());
          updateRepeatIcon(loadRepeatMode());
          // The merged playlist is written back through the manager straight after loading.
          savePlaylist();
          if (playlistsMatch) {
            // audioService is non-null here because playlistsMatch can only be true when it is.
            // Keep setPlaylist paired with startPosition = 0, as everywhere else in this class.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlaybackUi();
          if ((audioService != null) && isServicePlayingPlaylist()
            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinker != null) {
              blinker.stop();
            }
          }
        }
      } else if ("com.garbevik.acdc.Audio233287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.garbevik.acdc.Audio233287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as the loaded case but without saving, and the refresh animation stops
        // whether or not a playlist arrived.
        boolean playlistsMatch = false;
        if ((audioService != null) && (audioService.getPlaylist() == null
          || audioService.getPlaylist().isSamePlaylist(playlist))) {
          playlistsMatch = true;
        }
        Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
        Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();
        Playlist managerPlaylist = Audio233287_PlaylistManager.getCurrentPlaylist();
        if (managerPlaylist != null) {
          playlist = managerPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(loadShuffleMode());
          updateRepeatIcon(loadRepeatMode());
          if (playlistsMatch) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();
      } else if ("com.garbevik.acdc.Audio233287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.garbevik.acdc.Audio233287.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws for a status name that is not a PlaylistStatus value; only
          // ERROR_EXPANDING triggers a reaction.
          PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
          switch (statusCode) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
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
   * Every broadcast is ignored unless the service holds this activity's playlist, so another
   * screen's playback does not move these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isServicePlayingPlaylist()) {
        if ("com.garbevik.acdc.broadcast.STATE_CHANGED".equals(action)) {
          AudioService.PlaybackState playbackState = null;
          String stateName = intent.getStringExtra("com.garbevik.acdc.extra.STATE");
          intent.getIntExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
          // The state name must be a PlaybackState constant; valueOf throws for an unknown or
          // missing name.
          playbackState = AudioService.PlaybackState.valueOf(stateName);
          switch (playbackState) {
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if ((blinker != null) && (currentTimeText != null)) {
                blinker.start();
                currentTimeText.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            case Playing:
              // A full refresh here also restarts the one-second progress updates, which end
              // whenever playback is not running.
              refreshPlaybackUi();
              // Update the controls accordingly
              updatePlayPauseButtons(true);
              if ((blinker != null) && (currentTimeText != null)) {
                blinker.start();
                currentTimeText.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              updatePlayPauseButtons(false);
              if (blinker != null) {
                blinker.stop();
              }
              break;
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if ((blinker != null) && (currentTimeText != null)) {
                blinker.start();
                currentTimeText.setVisibility(View.VISIBLE);
              }
              // Stopping blanks the title unless it already shows the no-track text.
              if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
          }
          // The list is redrawn after every state change so rows can show the current track's
          // state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra("com.garbevik.acdc.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        } else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String titleText = intent.getStringExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no-track string; while stopped any other text is blanked unless
          // the title already shows no-track.
          if ((titleText == null) || (titleText.length() == 0)) {
            titleText = getString(R.string.no_track);
          } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              titleText = "";
            }
          }
          setTrackTitle(titleText);
        } else if ("com.garbevik.acdc.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.garbevik.acdc.broadcast.ERROR".equals(action)) {
          // An error message replaces the title; a missing message leaves the title unchanged.
          String errorText = intent.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");
          if (errorText != null) {
            setTrackTitle(errorText);
          }
        }
      }
    }
  }
}
