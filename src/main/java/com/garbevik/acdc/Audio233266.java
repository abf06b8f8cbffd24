/*
 * Runs an audio playlist screen: a RecyclerView of tracks, play, pause, previous and next buttons,
 * shuffle and repeat toggles and a seek bar, all acting on a bound AudioService. The playlist is
 * either built at once from resource arrays or loaded, expanded and saved by
 * Audio233266_PlaylistManager. PlaylistManagerReceiver turns that service's broadcasts into the
 * playlist field and hands the list to the player. AudioServiceReceiver updates the controls only
 * while the player plays this screen's own list, as isCurrentPlaylistActive decides. onStart binds
 * the player and registers the receivers, and onStop undoes both. Context menus set a track as a
 * sound after permission prompts, share it, or open a track info dialog filled by background
 * tasks.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as the click listener for the control buttons and as both the row click listener and the
 * context menu provider that PlaylistAdapter calls back.
 */
public class Audio233266 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action's menu item, or null while the menu is not yet built or the refresh entry
   * was removed; expandRefreshAction falls back to progressWhenReady when it is null.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when refresh progress should show before the menu item exists; onCreateOptionsMenu reads
   * it and expands the action once the item is found.
   */
  private boolean progressWhenReady;
  /**
   * Whether the refresh entry stays in the options menu; onCreate sets it true only for an
   * expandable playlist, and it survives rotation through the saved state.
   */
  private boolean needRefresh;
  /**
   * True when the resource arrays describe a playlist that the manager service must expand; onStop
   * and onRestart save or reload the list only in that case.
   */
  private boolean playlistExpandable;
  /**
   * When true, setupList or onServiceConnected starts track 0 and then clears the flag, so the
   * autoplay happens at most once.
   */
  private boolean expandOnResume;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingConfig;
  /**
   * The last text passed to setTrackTitle, kept even when the title view is missing, so
   * onSaveInstanceState can store it and onCreate can put it back.
   */
  private String statusText;
  private CacheSession pendingCacheCallback;
  /**
   * Created with the activity on the main thread, so runnables posted from task callbacks run
   * there and may touch views and dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Vertical scroll offset of the track info dialog; it is saved on rotation and reapplied by
   * onPrepareDialog after the dialog lays out.
   */
  int trackInfoScrollY;
  /**
   * True from showTrackInfo until the dialog's OK button or cancel, and saved so a recreated
   * activity knows the dialog was open.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  private Playlist playlist;
  /**
   * The track info strings are written by fillTrackInfo or restored from saved state and read by
   * onPrepareDialog, where a null or empty value hides that section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose info is being fetched; set before showDialog(3), cleared when the info arrives
   * or the fetch is cancelled, and saved as a parcelable across rotation.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared against a track URL by isNewBadHtml and kept in the saved state under LastBad7Html.
   */
  volatile String lastBadHtml;
  private int toolbarColor;
  /**
   * Resource id of the app name used in fallback share text; -1 until onCreate looks it up.
   */
  int appNameResId = -1;
  private TextView trackTitleText;
  private SeekBar seekBar;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * A ringtone request waiting on a permission prompt: the code is 1, 2 or 3 for ringtone,
   * notification or alarm and the argument is the row position; -1 in both means nothing is
   * pending.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
  /**
   * One Toast reused by showToast, so quick toggles replace the shown text instead of queueing new
   * toasts.
   */
  private Toast toast = null;
  /**
   * Tint for enabled controls and for the shuffle and repeat icons when on; applyToolbarColors
   * replaces the initial value during onCreate.
   */
  private int activeColor = -536870913;
  /**
   * Tint for the shuffle and repeat icons when off, derived from activeColor by
   * applyToolbarColors.
   */
  private int inactiveColor = -536870913;
  /**
   * True between onServiceConnected and onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called, before the connection arrives, so onStart does not bind
   * twice and onStop unbinds even a bind still in progress.
   */
  private boolean bindingStarted = false;
  /**
   * These flags gate both the context menu entries added in onCreateContextMenu and the matching
   * handlers in onContextItemSelected; all start true.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Tracks the cache service connection set and cleared by cacheConnection.
   */
  private boolean cacheBound;
  /**
   * The background cache reconciliation; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Each receiver field is non-null only while that receiver is registered, from onStart to
   * onStop, which keeps registration and unregistration paired.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Visibility to apply on the next blink tick; the blink runnable flips it after each use.
   */
  private boolean blinkVisible = false;
  private static boolean initialized = true;
  /**
   * Display rotation read in onCreate.
   */
  private int rotation = -1;
  /**
   * Player service taken from the binder in onServiceConnected and cleared in onDestroy; most
   * callers check it for null first.
   */
  private AudioService audioService;
  /**
   * Cache service set by cacheConnection; several context menu actions fall back to sending an
   * intent to AudioCacheService when it is null.
   */
  private AudioCacheService cacheService;

  /**
   * Builds share text as the title followed by whichever of artist, album and year are present,
   * joined by commas in parentheses, then the URL when showsUrl() is true. For example, title
   * "Song", artist "A", no album and year "1980" gives "Song (A, 1980)". With no title only the
   * URL is used. A null track or no text gives "" instead of the listening_to wrapper, so callers
   * can test the length and pick a fallback.
   */
  private String buildNowPlayingText(AudioItem track) {
    String text = "";
    if (track != null) {
      text = track.title;
      if (text != null && text.length() > 0) {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          text += " (";
          if (hasArtist) {
            text += artist;
            if (hasAlbum)
              text += ", " + album;
            if (hasYear)
              text += ", " + year;
          } else if (hasAlbum) {
            text += album;
            if (hasYear)
              text += ", " + year;
          } else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        if (track.showsUrl()) {
          if (text.length() > 0)
            text += " ";
          text += track.url;
        }
      } else {
        String url = track.url;
        if (url != null && url.length() > 0)
          text = track.url;
        else
          text = "";
      }
    }
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  // requestCode 1 = ringtone, 2 = notification sound, 3 = alarm sound
  private void requestStoragePermissionThenSet(final int requestCode, final int arg) {
    pendingRequestCode = requestCode;
    pendingRequestArg = arg;
    // 0 is PackageManager.PERMISSION_GRANTED.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // pendingRequestCode is reused as the request code, so onRequestPermissionsResult
              // maps it back to the same sound type.
              ActivityCompat.requestPermissions(Audio233266.this,
                  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                  pendingRequestCode);
              break;

            // Cancel, like any other button, drops the pending request so a later result does not
            // act on it.
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingRequestArg = -1;
              break;
            }
          }
        };
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
          }
        });
      } else {
        // When no rationale is due, the system prompt opens directly and its answer arrives in
        // onRequestPermissionsResult with this requestCode.
        ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      }
    } else {
      switch (requestCode) {
      case 1:
        setRingtoneOrSound(arg, 1);
        break;

      case 2:
        setRingtoneOrSound(arg, 2);
        break;

      case 3:
        // Request code 3 maps to ringtone type 4, the value setRingtoneOrSound and getTypeName
        // accept for an alarm.
        setRingtoneOrSound(arg, 4);
        break;

      default:
        break;
      }
      // The work was started synchronously above, so nothing stays pending.
      pendingRequestCode = -1;
      pendingRequestArg = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as an
   * extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver, and NOT_LOADED makes it expand the list from resources instead.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.garbevik.acdc.Audio233266.PlaylistManager.action.LOAD", null, this,
        Audio233266_PlaylistManager.class);
    intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233266_playlist.json");
    intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the dialog strings from the track and the fetched stream metadata; info is compared by
   * reference with TrackInfo2.empty(). With a song title the heading becomes the track title, a
   * blank line, then the song. The status block lists online or offline, then current and unique
   * listeners, peak, max and bitrate, one per line. Artist, album and year are always blanked, so
   * onPrepareDialog hides those sections.
   */
  private void fillTrackInfo(AudioItem track, TrackInfo2 info) {
    if (info != null && info != TrackInfo2.empty()) {
      String sep = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0)
        trackInfoTitle = track.title + sep + sep + info.getSongTitle();
      else
        trackInfoTitle = track.title;
      String status = info.online != 0 ? getString(R.string.metadata_status_online) :
        getString(R.string.metadata_status_offline);
      status += sep + getString(R.string.metadata_current_listeners,
          Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + sep +
        getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + sep +
        getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + sep +
        getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
      trackInfoShoutcast = status;
    } else {
      trackInfoTitle = track.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = track.description;
  }

  /**
   * Called when a fetch finishes. It clears the task and pending item first, so
   * onSaveInstanceState stops saving a request that is done. The dialog work is posted to the
   * main-thread handler, where it closes progress dialog 3, fills the fields, resets the scroll
   * and opens dialog 2.
   */
  void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // 3 = "getting track info" progress dialog, 2 = track info dialog
          removeDialog(3);
          fillTrackInfo(track, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(track.url);
        }
      });
    }
  }

  /**
   * SHUFFLE only retints the icon and keeps its current drawable; SEQUENTIAL and any other mode
   * reset the drawable and use the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (mode) {
      case SEQUENTIAL:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;

      case SHUFFLE:
        indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position >= 0) {
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Applies the mode to this screen's list and to the player's list, then writes it under
   * PLAYLIST_MODE in the shared "com.garbevik.acdc.AudioActivity" preferences that getPlaylistMode
   * reads back. A null or empty toastText, as the options menu passes, shows no toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist = null;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The service's playlist is shuffled separately only when it is not this screen's own
      // instance, so a shared list is not shuffled twice.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isEqualTo(playlist) : true))
        servicePlaylist.shuffle();
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", 0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  /**
   * ONE_TRACK has its own drawable; ALL_TRACKS uses the same drawable as OFF and differs only by
   * the active tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (mode) {
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;

      case ONE_TRACK:
        indicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_one_black_24dp));
        indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeUtils.resolveColor(
            this, R.attr.colorPrimary));
        indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        indicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Sets the mode on the player and on this screen's list and persists it under REPEAT_MODE, the
   * key getRepeatMode reads.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", 0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument; back or
   * an outside touch goes to cancelListener instead, so callers must clear state in both.
   */
  private void showConfirmDialog(String text, DialogInterface.OnClickListener buttonClickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(text)
      .setPositiveButton(android.R.string.ok, buttonClickListener)
      .setNegativeButton(android.R.string.cancel, buttonClickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * The pause button shows only when playback is running and the player holds this screen's list,
   * so playback started from another playlist shows the play button here. Views are looked up
   * lazily on first use.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isCurrentPlaylistActive();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      if (showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True only when a cache service is bound, the URL is non-empty and the file the cache maps that
   * URL to exists on disk.
   */
  private boolean isCachedFileExists(String url) {
    return cacheService != null && url != null && url.length() > 0 &&
           new File(cacheService.getFilePath(url)).exists();
  }

  /**
   * True for any non-null value that differs from lastBadHtml, including every non-null value
   * while lastBadHtml is null. onPrepareDialog uses it to decide whether a live stream's metadata
   * is fetched remotely or empty info is shown at once.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * On API 23 and above, writing system settings needs the user to enable it on a system screen.
   * OK opens that screen for this package with request code 50, and onActivityResult then resumes
   * with the stored pending values.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int arg) {
    pendingRequestCode = requestCode;
    pendingRequestArg = arg;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.garbevik.acdc"));
          startActivityForResult(intent, 50);
          break;

        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRequestCode = -1;
          pendingRequestArg = -1;
          break;
        }
      }
    };
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    });
  }

  // Hands a newly loaded playlist to the service, keeping the current track where possible.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Hands a freshly loaded list to the player while keeping the track it is on. When the
    // player's list differs from the new one by isEqualTo but is the same playlist by
    // isSamePlaylist, the current index carries over: the player's own index if it still points at
    // the playing item, or else the playing item's position in the new list, found by item and
    // then by URL. For example, if the playing item now sits at index 4 because one entry was
    // added above it, indexOf returns 4 and the new list resumes there.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            // A different playlist is playing, so the player keeps its own list and state.
            return;
          }
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              currentIndex = newPlaylist.indexOf(currentTrack);
              if (currentIndex == -1)
                currentIndex = newPlaylist.indexOfUrl(currentTrack.url);
            } else {
              // With nothing playing, -1 fails isValidIndex below and the new list keeps its own
              // index.
              currentIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The new list takes over the player's state so rows show the right playing or paused
        // mark.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Null or empty messages are ignored; the toast is created once with empty text and then only
   * its text changes.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A swatch of -1 means none is available, so the active tint comes from the toolbar theme's text
   * color, if that theme attribute resolves. The inactive tint starts equal to the active one and
   * is derived from it when the theme resolves. Play, pause, previous, next and the three texts
   * take the active tint; shuffle and repeat take the inactive one until updateModeIndicators
   * retints them by mode.
   */
  private void applyToolbarColors(int swatchRgb) {
    if (swatchRgb == -1) {
      int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (resId != 0)
        activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
    } else {
      activeColor = swatchRgb;
    }
    inactiveColor = activeColor;
    int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (resId != 0)
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
    ImageView image = (ImageView)findViewById(R.id.play);
    if (image != null) {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text = (TextView)findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(activeColor);
    }
    text = (TextView)findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(activeColor);
    }
    image = (ImageView)findViewById(R.id.prev);
    if (image != null) {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.next);
    if (image != null) {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.indicator_shuffle);
    if (image != null) {
      image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.indicator_repeat);
    if (image != null) {
      image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    text = (TextView)findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(activeColor);
    }
  }

  // ringtoneType: 1 = ringtone, 2 = notification sound, 4 = alarm sound
  private void setRingtoneOrSound(int position, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem track = null;
        if (playlist.isValidIndex(position))
          track = playlist.getItem(position);
        if (track != null) {
          if (track.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else if (!hasCellularPhone() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", track);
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
      String toastText = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
      Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio233266_activity_title);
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleRgb) {
    if (swatchRgb != -1) {
      toolbarColor = swatchRgb;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(toolbarColor);
    }
    applyToolbarColors(swatchTitleRgb);
  }

  private void setTotalTimeText(String text) {
    if (totalTimeText == null)
      totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null)
      totalTimeText.setText(text);
  }

  /**
   * Moves this screen's cursor, hands the list to the player with autoplay off and a start
   * position of 0, then sends the play action with TRACK_INDEX. It acts only when the adapter has
   * an item at the position and the player reference is set.
   */
  private void playTrackAt(int position) {
    if (playlist != null)
      playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
    AudioItem track = null;
    if (adapter != null)
      track = (AudioItem)adapter.getItem(position);
    if (track != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", position);
      startService(intent);
      // Clearing the cached title view makes the next updateSeekBar reread the player's
      // now-playing text.
      trackTitleText = null;
      if (!serviceBound) {
        bindingStarted = true;
        // After a disconnect the reference may remain but the binding is gone, so it is rebound
        // with flag 1, Context.BIND_AUTO_CREATE; onServiceConnected then refreshes the seek bar.
        bindService(intent, playerConnection, 1);
      } else {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeText == null)
      currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null)
      currentTimeText.setText(text);
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps the types used by setRingtoneOrSound to labels: 1 ringtone, 2 notification sound and 4
   * alarm sound; any other value throws IllegalArgumentException.
   */
  private String getTypeName(int ringtoneType) {
    String typeName;
    switch (ringtoneType) {
    case 1:
      typeName = getString(R.string.ringtone);
      break;

    case 2:
      typeName = getString(R.string.notification_sound);
      break;

    case 4:
      typeName = getString(R.string.alarm_sound);
      break;

    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeName;
  }

  /**
   * Records the text in statusText even when the view is absent, so it survives in the saved
   * state.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleText == null)
      trackTitleText = (TextView)findViewById(R.id.track_title);
    if (trackTitleText != null)
      trackTitleText.setText(text);
  }

  /**
   * Registers an empty skeleton playlist with the manager, carrying the fixed id, the stored modes
   * and this class as owner, then asks the manager service to expand it from the four resource
   * arrays and save the result. The refresh progress shows until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING broadcast collapses it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.garbevik.acdc.Audio233266.PlaylistManager.action.EXPAND", null,
                               getApplicationContext(), Audio233266_PlaylistManager.class);
    Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
    expander.id = "Audio233266/playlist_715705_547916_233266";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.owner = getClass().getName();
    // The skeleton goes through a static setter because the intent carries only resource ids and
    // the filename.
    Audio233266_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233266_track_files);
    intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233266_track_titles);
    intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233266_track_descriptions);
    intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233266_track_types);
    intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233266_playlist.json");
    intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    expandRefreshAction();
  }

  /**
   * Creates the adapter on the first call and later only swaps in the current playlist. It scrolls
   * to the row savePlaylistState stored under listIndex in this activity's private preferences, 0
   * when none was stored.
   */
  private void setupList() {
    if (recycler != null) {
      if (recycler.getAdapter() == null) {
        recycler.setAdapter(new PlaylistAdapter(
            this, this, this, playlist, R.layout.audio_list_row_audio233266));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        if (adapter != null)
          adapter.setPlaylist(playlist);
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int topItem = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
          layoutManager.scrollToPosition(topItem);
      }
      if (expandOnResume && playlist != null && audioService != null) {
        Playlist current = audioService.getPlaylist();
        boolean equal = playlist.isSamePlaylist(current);
        // Track 0 starts when the player is stopped, or when it is paused on a different playlist.
        if (audioService.isStopped() || (audioService.isPaused() && !equal))
          playTrackAt(0);
        expandOnResume = false;
      }
    }
  }

  /**
   * Reads the stored mode name, defaulting to OFF when missing; Enum.valueOf throws
   * IllegalArgumentException for a stored name matching no constant. The list, the player and
   * finally OFF are used when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", 0);
    if (prefs != null)
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    if (mode == null) {
      if (playlist != null)
        mode = playlist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", 0);
    if (prefs != null)
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (mode == null) {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Stores the first fully visible row, or 0 when none is, for example on an empty list, plus the
   * player state and current index. It uses this activity's private preferences, separate from the
   * shared file that holds the modes. Called from onPause and before a refresh.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int completelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (completelyVisible == RecyclerView.NO_POSITION)
        completelyVisible = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", completelyVisible);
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
   * True only when the player holds the same playlist, by isSamePlaylist, as this screen; most UI
   * updates from the player are gated on it.
   */
  private boolean isCurrentPlaylistActive() {
    return audioService != null && playlist != null &&
           playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before API 23 the write-settings permission is granted at install time, so no check is needed.
   */
  private boolean canWriteSettings() {
    boolean canWrite;
    if (Build.VERSION.SDK_INT >= 23)
      canWrite = Settings.System.canWrite(this);
    else
      canWrite = true;
    return canWrite;
  }

  /**
   * Forces the time text visible after stopping, because a blink may have left it invisible.
   */
  private void stopBlinking() {
    if (blinkTask != null && currentTimeText != null) {
      blinkTask.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (blinkTask != null)
      blinkTask.start();
  }

  /**
   * Looks the seek bar up again if onStop cleared the reference.
   */
  private void resetSeekBar() {
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  /**
   * Both indicators follow the persisted modes rather than the list objects.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
   */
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
   * Reports a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a missing
   * TelephonyManager also counts as a phone.
   */
  private boolean hasCellularPhone() {
    boolean hasPhone = true;
    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
      hasPhone = false;
    return hasPhone;
  }

  /**
   * Applies the manager service's broadcasts: LOADED and EXPANDED replace the playlist, NOT_LOADED
   * starts an expansion, and an ERROR_EXPANDING error stops the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garbevik.acdc.Audio233266.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before playlist is replaced, because it compares the player's list with the old
        // one: the player gets the new list when it had none or was playing this screen's list.
        boolean updateService = true;
        if (audioService == null ||
            (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
          updateService = false;
        // The persisted modes override whatever modes the loaded list carries.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Audio233266_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupList();
          updateModeIndicators();
          // The loaded list is written back through the manager right away.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateSeekBar();
          // A paused player on this list resumes the time blink, which is not running on a fresh
          // screen.
          if (audioService != null && isCurrentPlaylistActive() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.garbevik.acdc.Audio233266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist was loaded, so it is built from resources instead.
        expandPlaylist();
      } else if ("com.garbevik.acdc.Audio233266.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = true;
        if (audioService == null ||
            (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
          updateService = false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Audio233266_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupList();
          updateModeIndicators();
          // No save here, since expandPlaylist asked the manager to save after expanding.
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Ends the refresh progress whether or not a list arrived.
        collapseRefreshAction();
      } else if ("com.garbevik.acdc.Audio233266.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.garbevik.acdc.Audio233266.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // Enum.valueOf throws for a status name with no constant; only ERROR_EXPANDING has an
          // effect.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
          case ERROR_EXPANDING:
            collapseRefreshAction();
            break;

          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Applies player broadcasts to the controls, but ignores all of them while the player holds a
   * different playlist, so another screen's playback does not move this seek bar or title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean isActive = isCurrentPlaylistActive();
      if (isActive) {
        if ("com.garbevik.acdc.broadcast.STATE_CHANGED".equals(action)) {
          String stateString = intent.getStringExtra("com.garbevik.acdc.extra.STATE");
          intent.getIntExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
          // The STATE extra must name a PlaybackState; Enum.valueOf throws NullPointerException
          // when it is missing and IllegalArgumentException when it is unknown.
          switch (AudioService.PlaybackState.valueOf(stateString)) {
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;

          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            // A stopped player clears the title, but leaves the "no track" text as it is.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            // Paused playback blinks the current time until a later state stops it.
            startBlinking();
            break;

          default:
            break;
          }
          // Rows are redrawn after every state change so each row's playing or paused mark follows
          // the player.
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra("com.garbevik.acdc.extra.SEEK_POSITION", 0);
            // The extra is applied directly as progress, so it must use the same units as the seek
            // bar's max, which updateSeekBar sets from getDuration.
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        } else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT");
          // An empty text becomes "no track"; while stopped, any other text is blanked unless the
          // title already reads "no track", matching the Stopped case above.
          if (nowPlayingText == null || nowPlayingText.length() == 0)
            nowPlayingText = getString(R.string.no_track);
          else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                   statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
          setTrackTitle(nowPlayingText);
        } else if ("com.garbevik.acdc.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.garbevik.acdc.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");
          // Player errors take over the title line.
          if (message != null)
            setTrackTitle(message);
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
   * Reconciles the cache service's records with this playlist off the main thread and returns
   * whether any record changed, so onPostExecute knows whether to redraw the rows. The activity
   * field must be set before execute, and the loops stop early once the task is cancelled, as
   * onStop does.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio233266 activity;

    @Override
    protected final Object doInBackground(Object[] objects) {
      boolean isDirty;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean cachingEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem current = isActive ? activity.audioService.getCurrentItem() :
                                         AudioItem.empty();
          int trackCount = activity.playlist.size();
          isDirty = false;
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String trackUrl = item.url;
              boolean isCurrentTrack = item.isSameAs(current);
              if (activity.cacheService.contains(trackUrl)) {
                CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
                // a cached entry whose file is gone (or caching is off) is no longer cached
                if (cacheItem.downloaded && !(cachingEnabled && activity.isCachedFileExists(trackUrl))) {
                  activity.cacheService.setDownloaded(trackUrl, false);
                  isDirty = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued entries start downloading when auto download is on, but only for
                // cacheable, non-live items.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.url, false, false);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                            cacheState == CacheItem.CacheState.STREAMING) &&
                           (!isActive || !isCurrentTrack)) {
                  activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                  isDirty = true;
                }
              }
              // The track the player is on gets STREAMING, PLAYING or PAUSED from the player's
              // live state.
              if (isActive && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                    isDirty = true;
                  } else {
                    activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                    isDirty = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                  isDirty = true;
                }
              }
            }
          }
        } else {
          // Without a player only the downloaded flags are reconciled.
          int trackCount = activity.playlist.size();
          isDirty = false;
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String trackUrl = item.url;
              if (activity.cacheService.contains(trackUrl) &&
                  activity.cacheService.getItem(trackUrl).downloaded &&
                  !(cachingEnabled && activity.isCachedFileExists(trackUrl))) {
                activity.cacheService.setDownloaded(trackUrl, false);
                isDirty = true;
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
        isDirty = false;
      }
      return new Boolean(isDirty);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws rows only for a dirty, uncancelled result while the list still exists.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean isDirty = (Boolean) result;
      if (!isCancelled() &&
          isDirty &&
          activity.recycler != null) {
        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Publishes the list through the manager's static setter before starting the save, because the
   * intent carries only the filename; the manager answers with PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.garbevik.acdc.Audio233266.PlaylistManager.action.SAVE", null, this,
        Audio233266_PlaylistManager.class);
    intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233266_playlist.json");
    Audio233266_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The binder holds a reference to the service, from which the player instance is taken.
      ServiceBinder playerBinder = (ServiceBinder)iBinder;
      audioService = (AudioService)playerBinder.serviceReference.get();
      serviceBound = true;
      updateSeekBar();
      // A player already paused restarts the time blink on this fresh screen.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When the player holds the same playlist, this screen adopts the player's instance, so
          // index changes made by the player show in the adapter.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        if (expandOnResume) {
          playTrackAt(0);
          expandOnResume = false;
        }
      }
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      ServiceBinder cacheBinder = (ServiceBinder)iBinder;
      cacheService = (AudioCacheService)cacheBinder.serviceReference.get();
      cacheBound = true;
      // Points the cache service at this screen's own cache file.
      cacheService.switchCache("Audio233266_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      pendingCacheCallback = null;
    }
  };

  // Blinks the current time while playback is paused.
  private BlinkController blinkTask =
      new BlinkController(new Runnable() {
        @Override
        public void run() {
          if (currentTimeText != null) {
            if (blinkVisible)
              currentTimeText.setVisibility(View.VISIBLE);
            else
              currentTimeText.setVisibility(View.INVISIBLE);
            // Flipped after being applied, so successive runs alternate between visible and
            // invisible.
            blinkVisible = !blinkVisible ? true : false;
          }
        }
      });

  private void collapseRefreshAction() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    // Clears the deferred request so a later menu build does not show progress again.
    progressWhenReady = false;
  }

  /**
   * Looks the seek bar up every time, because onStop clears the reference. The bar is enabled only
   * while the player holds this list. Max comes from the duration, and a position of -1 shows as 0
   * and "0:00". While playing, progressUpdater is posted after 1000 ms and keeps rescheduling
   * itself only as long as the player is playing.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      boolean playlistActive = (audioService != null) && isCurrentPlaylistActive();
      if (playlistActive) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is set from the player only when the view reference was cleared, by onStop
          // or playTrackAt.
          if (trackTitleText == null)
            setTrackTitle(audioService.getNowPlayingText());
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1)
            setTotalTimeText(TimeFormatter.format(duration));
          else
            setTotalTimeText("0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only when this list is the active one; the time text
            // follows the drag either way.
            if (fromUser && audioService != null) {
              if (isCurrentPlaylistActive()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Polls the player position every 1000 ms; the chain ends on the first run that finds playback
   * not playing.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            String timeString = TimeFormatter.format(currentPosition);
            setCurrentTimeText(timeString);
          } else {
            seekBar.setProgress(currentPosition);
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
   * Expands the refresh action now if its menu item exists; otherwise it marks the request for
   * onCreateOptionsMenu.
   */
  private void expandRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Inflates the control bar, wires the buttons and list, restores dialog and refresh state, and
   * then chooses where the playlist comes from. When the manager is idle, an expandable list is
   * loaded from the saved file and any other list is built straight from the resource arrays. When
   * the manager is already loading, for example after rotation, its result comes through the
   * receiver registered in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio233266_activity_title);
    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id.
      musicControls.setInflatedId(-1);
      View result = musicControls.inflate();
      if (result == null) {
        musicControls.setVisibility(View.GONE);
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
    recycler = (RecyclerView)findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);
    // -1 marks the app name as not yet looked up. It is looked up once and reused for share
    // text.
    if (appNameResId == -1) {
      appNameResId = ColorUtils.getAppNameResId(this);
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // Track info is being restored when a fetch was pending or the dialog was open.
      restoringTrackInfo = pendingTrackItem != null ? true : showing;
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
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    expandOnResume = false;
    if (!Audio233266_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio233266_track_types, R.array.Audio233266_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // 86400000 ms is 24 hours; while a track info dialog is shown or restored a max age of 0
        // is passed instead.
        long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
        loadPlaylist(maxAgeMillis);
      } else {
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio233266/playlist_715705_547916_233266";
        Playlist.PlaylistBuilder withTracks = expander.addTracks(this, R.array.Audio233266_track_files,
            R.array.Audio233266_track_titles, R.array.Audio233266_track_descriptions,
            R.array.Audio233266_track_types);
        withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
        withTracks.shuffleMode = getPlaylistMode();
        withTracks.repeatMode = getRepeatMode();
        withTracks.owner = getClass().getName();
        playlist = withTracks.build();
        setupList();
      }
    } else {
      // Only a fresh start recomputes the flags; a restore already read them from the bundle.
      if (savedInstanceState == null) {
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio233266_track_types,
            R.array.Audio233266_track_files);
      }
      if (Audio233266_PlaylistManager.isExpanding(this)) {
        expandRefreshAction();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    setVolumeControlStream(3);
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // Initial tint from the theme; onToolbarSwatchReady may retint later with a swatch.
    applyToolbarColors(-1);
  }

  @Override
  protected void onStart() {
    // Binds the player unless a bind is already done or in progress, then registers the three
    // receivers once each; onStop undoes both. updateSeekBar at the end shows the player's state
    // when the connection already exists, and leaves the bar disabled when it does not.
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindingStarted) {
      bindingStarted = true;
      Intent intent = new Intent("com.garbevik.acdc.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
      // Binding with this action does not start playback; playback starts through the play intents
      // sent with startService elsewhere.
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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
      IntentFilter filter = new IntentFilter("com.garbevik.acdc.Audio233266.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.garbevik.acdc.Audio233266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.garbevik.acdc.Audio233266.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.garbevik.acdc.Audio233266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.garbevik.acdc.Audio233266.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    updateSeekBar();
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
  public void onSaveInstanceState(Bundle outState) {
    // Stores the dialog, refresh and title state that onCreate reads back. The scroll offset is
    // taken from the live dialog view only while it is showing, so otherwise the last stored
    // offset is kept.
    super.onSaveInstanceState(outState);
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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the list position while the views still exist.
    savePlaylistState();
    retainingConfig = false;
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable list is saved unless the manager is already saving or expanding it.
    if (playlistExpandable) {
      if (!Audio233266_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds when bound or when a bind is still pending, so bindService and unbindService stay
    // paired.
    if (serviceBound || bindingStarted) {
      unbindService(playerConnection);
      serviceBound = false;
      bindingStarted = false;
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
    // The cached views are dropped so they are looked up again after the next start.
    trackTitleText = null;
    seekBar = null;
    collapseRefreshAction();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancels a running info fetch so its result does not post a dialog on this destroyed
    // activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  /**
   * After the write-settings screen returns, a granted permission moves the pending request on to
   * the storage permission step; otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 = return from the write settings screen
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRequestArg != -1) {
          requestStoragePermissionThenSet(pendingRequestCode, pendingRequestArg);
        }
      } else {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onRestart() {
    // When the list is expandable, rereads the manager's last status: EXPANDED triggers another
    // expansion and SAVED reloads the file with a 24 hour max age. Any other status does nothing.
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio233266_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Request codes 1 to 3 map to sound types 1, 2 and 4; an empty grantResults array, as for an
    // interrupted request, counts as denied.
    switch (requestCode) {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == 0) {
        setRingtoneOrSound(pendingRequestArg, 1);
      }
      break;

    case 2:
      if (grantResults.length > 0 && grantResults[0] == 0) {
        setRingtoneOrSound(pendingRequestArg, 2);
      }
      break;

    case 3:
      if (grantResults.length > 0 && grantResults[0] == 0) {
        setRingtoneOrSound(pendingRequestArg, 4);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // The pending request is cleared whatever the outcome, even for codes handled by the base
    // class.
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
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
    return navigationHelper.isReachable(this, "material");
  }

  /**
   * Share shows as an action when enabled. The refresh entry stays only when needRefresh is set,
   * and a deferred progress request is applied now that its item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        expandRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Share prefers the player's now-playing text plus the URL, then this list's current item, then
   * a generic message with the app name. Refresh first saves the list position, because setupList
   * scrolls back to it when the expanded list arrives. Shuffle items return false, so the base
   * class also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean done;
    int id = item.getItemId();
    switch (id) {
    case R.id.share:
      String nowPlayingText = "";
      if (audioService != null && audioService.hasTrack()) {
        String trackTitle = audioService.getNowPlayingText();
        // The "no track" placeholder text is not shared.
        if (trackTitle != null && trackTitle.length() > 0 &&
            !trackTitle.equals(getString(R.string.no_track)))
          nowPlayingText = getString(R.string.listening_to, trackTitle);
        AudioItem trackItem = audioService.getCurrentItem();
        if (trackItem != null && trackItem.showsUrl()) {
          if (nowPlayingText.length() > 0)
            nowPlayingText += " ";
          nowPlayingText += trackItem.url;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
      }
      if (nowPlayingText.length() == 0)
        nowPlayingText = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId));
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
      startActivity(intent);
      done = true;
      break;

    case R.id.stop:
      if (audioService != null) {
        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
      done = true;
      break;

    case R.id.refresh:
      savePlaylistState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      done = true;
      break;

    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      done = false;
      break;

    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      done = false;
      break;

    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        done = true;
      } else {
        done = false;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        done = true;
      } else {
        done = false;
      }
      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        done = true;
      } else {
        done = false;
      }
      break;

    case R.id.goto_current_track:
      // This entry only shows a toast.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      done = true;
      break;

    default:
      done = false;
      break;
    }
    return done || super.onOptionsItemSelected(item);
  }

  /**
   * Play hands this list to the player and plays its current index, or 0 when there is no list.
   * Previous and next go to the player when this list is active; otherwise they only move the
   * local cursor and redraw the rows, with no playback. Shuffle toggles between its two modes, and
   * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int position = 0;
          if (playlist != null)
            position = playlist.getCurrentIndex();
          serviceIntent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", position);
          serviceIntent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
          startService(serviceIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if (id == R.id.prev) {
        if (isCurrentPlaylistActive()) {
          Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isCurrentPlaylistActive()) {
          Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode mode = getPlaylistMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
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

        default:
          break;
        }
      }
    }
  }

  /**
   * Runs on every showDialog call. For dialog 2 it fills each section, hiding the heading, divider
   * and text of any empty field. For dialog 3 it starts the fetch, so each showDialog(3) starts a
   * new one. Live streams use RemoteTrackInfoTask when isNewBadHtml allows it; assets open a file
   * descriptor; other items go to LocalTrackInfoTask by URL.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // 2 = track info dialog
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (text != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            text.setText(trackInfoTitle);
          } else {
            text.setText(getString(R.string.track_has_no_title));
          }
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll is applied after the new text has been laid out; only the
              // description branch restores the offset.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // 3 = "getting track info" progress dialog: start fetching the info
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewBadHtml(item.url)) {
            pendingTrackItem = item;
            RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(new Audio233266TrackInfoCallback(this, item));
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] {item.url});
          } else {
            showTrackInfo(item, TrackInfo2.empty());
          }
        } else {
          pendingTrackItem = item;
          TrackCallback callback = new Audio233266TrackCallback(this, item);
          if (item.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
            trackInfoTask = assetTask;
            try {
              String path = item.url;
              String assetSubfolder = playlist != null ? playlist.folder : null;
              // For example, folder "music" and URL "a.mp3" give "music/a.mp3"; a null or empty
              // folder leaves "a.mp3".
              String filepath = assetSubfolder != null && !"".equals(assetSubfolder) ?
                  assetSubfolder + "/" + path : path;
              assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filepath)});
            } catch (IOException ex) {
              // A missing asset clears the request and shows the dialog with empty info through
              // the handler.
              ex.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Audio233266ShowEmptyInfoRunnable(this, item));
              }
            }
          } else {
            LocalTrackInfoTask streamTask = new LocalTrackInfoTask(callback);
            trackInfoTask = streamTask;
            streamTask.execute(new String[] {item.url});
          }
        }
      } else {
        // No pending track, which is possible after a restore, shows a toast runnable instead.
        if (handler != null) {
          handler.post(new Audio233266UnableToastRunnable(this));
        }
      }
    }
  }

  /**
   * Dialog 2 inflates trackInfoView once and keeps it for onPrepareDialog and onSaveInstanceState;
   * OK or cancel marks it closed. Dialog 3 is an indeterminate progress dialog whose cancel stops
   * the fetch and removes the dialog, so the next showDialog(3) builds a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result;
    switch (id) {
    case 2:
      LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      Dialog dialog =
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
      result = dialog;
      break;

    case 3:
      ProgressDialog progress = new ProgressDialog(this);
      result = progress;
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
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

    default:
      result = super.onCreateDialog(id);
      break;
    }
    return result;
  }

  /**
   * Checks the submenu entries matching the persisted modes; an unknown repeat mode checks "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode mode = getPlaylistMode();
        item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int checkId;
        switch (mode) {
        case OFF:
          checkId = R.id.repeat_mode_off;
          break;

        case ONE_TRACK:
          checkId = R.id.repeat_mode_single;
          break;

        case ALL_TRACKS:
          checkId = R.id.repeat_mode_all;
          break;

        default:
          checkId = R.id.repeat_mode_off;
          break;
        }
        item = subMenu.findItem(checkId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    // Each entry carries the row position as its item id, which onContextItemSelected reads back;
    // an invalid position adds nothing. The ringtone entry also requires a phone radio.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasCellularPhone()) {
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

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the row position and the group id selects the action. The groups are
    // those added in onCreateContextMenu.
    int position = item.getItemId();
    boolean done;
    if (position != -1) {
      switch (item.getGroupId()) {
      case 1:
        // Each sound type first needs permission to write system settings, then storage
        // permission, before setRingtoneOrSound runs.
        if (ringtoneMenuEnabled) {
          if (canWriteSettings())
            requestStoragePermissionThenSet(1, position);
          else
            requestWriteSettingsPermission(1, position);
        }
        break;

      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings())
            requestStoragePermissionThenSet(2, position);
          else
            requestWriteSettingsPermission(2, position);
        }
        break;

      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings())
            requestStoragePermissionThenSet(3, position);
          else
            requestWriteSettingsPermission(3, position);
        }
        break;

      case 4:
        if (shareMenuEnabled) {
          Intent intent;
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              String text = buildNowPlayingText(track);
              // With empty share text, a generic message with the app's name is
              // used instead.
              String shareText = text.length() == 0 ?
                  getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId)) : text;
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

      case 6:
        // track info
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            // The pending item is read by onPrepareDialog for dialog 3, which starts the fetch.
            track.type.isLiveStream();
            pendingTrackItem = track;
            showDialog(3);
          }
        }
        break;

      case 11:
        // cache and play
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          // Cacheable, non-live tracks only; without a bound cache service the request goes to
          // AudioCacheService as an intent with AUTOPLAY true.
          if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(track.url, false, true);
            } else {
              Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.garbevik.acdc.extra.FROM_URI", track.url);
              intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", true);
              startService(intent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;

      case 12:
        // download
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          // Same as cache and play, but with autoplay off.
          if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(track.url, false, false);
            } else {
              Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.garbevik.acdc.extra.FROM_URI", track.url);
              intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;

      case 13:
        // remove from cache
        if (playlist != null && cacheService != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            cacheService.cancelDownload(track.url);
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

      case 16:
        // pause
        if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case 17:
        // stop
        if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      case 18:
        // reset playback position
        if (audioService != null && playlist != null) {
          boolean resetPosition;
          // The current track of the active list is also seeked to 0; any other row only has its
          // stored cache progress reset, which needs the cache service.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.urlAt(position), 0);
            }
            resetPosition = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.urlAt(position), 0);
            resetPosition = true;
          } else {
            resetPosition = false;
          }
          // Rows redraw only when a position was actually reset.
          if (resetPosition) {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case 19:
        // delete download
        if (playlist != null) {
          AudioItem track = playlist.getItem(position);
          if (track != null) {
            // Deletes directly through the bound cache service, or sends a DELETE intent to
            // AudioCacheService when none is bound.
            if (cacheService != null) {
              cacheService.deleteCachedFile(track.url);
            } else {
              Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.garbevik.acdc.extra.FROM_URI", track.url);
              startService(intent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
      }
      // Every handled group reports the selection as consumed, even when a check above skipped the
      // action.
      done = true;
    } else {
      done = super.onContextItemSelected(item);
    }
    return done;
  }
}
