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

import java.io.File;
import java.io.IOException;

/**
 * A playlist screen that drives the audio service through intents and a binding, mirrors the
 * service's state through broadcasts, and keeps per-track cache state in the cache service.
 */
public class Audio233276 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean firstRun = true;

  //----------
  // Constants
  //----------
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int GET_TRACK_INFO_DIALOG = 3;
  static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Audio";
  private static final String PREFERENCE_CURRENT_TRACK = "listIndex";

  // The file Preference value is stored in.
  public static final String PREFERENCE_FILE = "com.garbevik.acdc.AudioActivity";

  // Toolbar color.
  private int toolbarColor;
  private CacheStateUpdater cacheStateTask;

  int appNameResId = -1;

  // Tracks what track we are trying to set as an audio file.
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;

  // Audio player type chosen by user.
  private PlayerType playerType = PlayerType.STREAM;

  // Display widgets while playing and seeking.
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;

  // A single toast reused for all messages.
  private Toast toast = null;

  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  private int activeTint = 0xDFFFFFFF;
  private int inactiveTint = 0xDFFFFFFF;

  static private AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  private View trackInfoView;
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoLoader;
  volatile String lastBadHtml;

  private String statusText;
  private boolean playlistExpandable;
  private boolean refreshOnResume;
  private boolean configChanging;

  // The playlist we are playing
  private Playlist playlist;

  // Audio Service data
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  private CacheSession cacheStatus;

  // Audio Cache Service data
  private AudioCacheService audioCacheService;
  private boolean cacheBound;

  // SetRingtone Service data
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;

  // Share menu item
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;

  // Playback progress
  private boolean blinkVisible = false;

  private final Handler handler = new Handler();

  // Display rotation at creation time.
  private int rotation = -1;

  // Connection listeners
  private ServiceConnection serviceConnection = new ServiceConnection() {

    //-----------------------------------------------------
    // Called when we have a connection to the AudioService,
    // so that now we can communicate with AudioService.
    //-----------------------------------------------------
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // Get the AudioService instance held by the binder.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      // We will be using the audio service.
      serviceBound = true;

      // updateSeekBar runs before the playlist reconciliation below. While our list and the
      // service's list still differ, it disables the bar. After the service takes our list, it is
      // not called again in this method.
      updateSeekBar();

      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // The audioService check repeats the one above, because this runs after the assignment.
      if (playlist != null && audioService != null) {
        // Get the playlist being used by audio, if any.
        Playlist audioPlaylist = audioService.getPlaylist();
        // With no list, or an empty list, in the service, ours is installed to play from the
        // start. A service playing some other list is left alone, so our list and the service's
        // stay different.
        if (audioPlaylist == null || audioPlaylist.size() == 0) {
          // No playlist being used by audio. Use ours, from the beginning.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else {
          // A playlist is being used by audio.
          if (playlist.isSamePlaylist(audioPlaylist)) {
            // Audio is already playing this playlist, so use the audio copy.
            playlist = audioPlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Replace the adapter's copy of the playlist with the audio copy
            // so that the track status will be correct.
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioPlaylist);
            }
          }
        }

        // refreshOnResume starts playback from track 0 only once the service is connected and a
        // list exists. The flag is cleared so a later reconnect does not restart playback.
        if (refreshOnResume) {
          // Start playing from the beginning.
          playTrack(0);
          refreshOnResume = false;
        }
      }

      // Indicators are refreshed on every connect because the modes may come from the service's
      // list when no preferences are available.
      updateModeIndicators();
    }

    //----------------------------------------------------
    // Called when the connection with the service is lost.
    //----------------------------------------------------
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    //-----------------------------------------------------
    // Called when we have a connection to the AudioCacheService,
    // so that now we can communicate with AudioCacheService.
    //-----------------------------------------------------
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // Get the AudioCacheService instance held by the binder.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      // We will be using the cache service.
      cacheBound = true;
      // Each playlist activity uses its own cache file name. Reusing this name in another activity
      // would share its cache entries.
      audioCacheService.switchCache("Audio233276_cache.dat");
    }

    //----------------------------------------------------
    // Called when the connection with the service is lost.
    //----------------------------------------------------
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // cacheStatus is cleared with the binding, so nothing reads cache state from a service that
      // has gone away.
      cacheBound = false;
      cacheStatus = null;
    }
  };

  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // The flag flips after it is applied, so consecutive ticks alternate between shown and
        // hidden.
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Periodically updates the seek bar and current time while playing.
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // This reschedules itself every 1000 ms only while the service reports playing. Once the
      // seek bar reference is cleared in onStop, the next run does nothing and the chain ends.
      if (audioService != null) {
        if (seekBar != null) {
          int progress = audioService.getPosition();
          // The service returns -1 when it has no position. The time then reads 0:00.
          if (progress != -1) {
            // Update the seek bar on the screen
            seekBar.setProgress(progress);
            // Also update the current time on screen
            setCurrentTime(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(progress);
            setCurrentTime("0:00");
          }

          // If we are still playing, continue.
          if (audioService.isPlaying()) {
            // Reschedule.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  //-------------------------------------------------------
  // Handle the Play, Pause, prev, next and stop UI buttons.
  //-------------------------------------------------------
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Update the audio playlist.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          // Create an intent to start the player.
          // Tell it to play the current track.
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
          // With no playlist, the service is told to play index 0.
          playIntent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
          startService(playIntent);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          // Create an intent to pause the player.
          startService(new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          // Create an intent to stop the player.
          startService(new Intent(audioService.getStopAction(), null, this,
              audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When the service plays this list, it moves the track. Otherwise only our list's index
        // moves and the list redraws, without starting playback.
        if (isPlayingCurrentPlaylist()) {
          // Create an intent to switch to the previous track.
          startService(new Intent(audioService.getPreviousAction(), null, this,
              audioService.getClass()));
        } else {
          if (playlist != null) {
            // Go back to the previous track.
            playlist.previous();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          // Create an intent to switch to the next track.
          startService(new Intent(audioService.getNextAction(), null, this,
              audioService.getClass()));
        } else {
          if (playlist != null) {
            // Go forward to the next track.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          // Change from sequential playlist to shuffle.
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          // Change from shuffle playlist to sequential.
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Each tap advances one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            // Change from no repeat to single repeat.
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            // Change from single repeat to all repeat.
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            // Change from all repeat to no repeat.
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  final class CacheStateUpdater extends AsyncTask {
    //--------------------------------------------------------------------------------------
    // Update the cache status of the playlist items.
    //--------------------------------------------------------------------------------------
    Audio233276 activity;

    /**
     * This reconciles every playlist row with the cache service. The activity field must be set
     * before execute(), because it is used here without a null check. A true result means at least
     * one cache entry was changed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean dataWasChanged = false;

      if (activity.playlist != null && activity.audioCacheService != null) {
        // Despite its name, this holds the cache-enabled setting. When the cache is disabled,
        // fileIsOnDisk below is always false, so every downloaded entry in the playlist loses its
        // downloaded mark.
        boolean deleteOrphanedFilesWhenCacheIsDisabled = CacheSettings.isCacheEnabled();
        boolean startDownloadsWhenCacheIsEnabled = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // Audio service is available.
          Playlist audioPlaylist = activity.audioService.getPlaylist();
          boolean isPlayingThePlaylist = activity.playlist.isSamePlaylist(audioPlaylist);
          // When another list is playing, an empty item stands in for the current one. Every use
          // of isCurrentItem below is paired with isPlayingThePlaylist, so that comparison never
          // decides anything on its own.
          AudioItem audioItem = isPlayingThePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int nTracks = activity.playlist.size();
          for (int i = 0; i < nTracks; i++) {
            // Cancellation is checked once per track, so a cancel takes effect between rows and
            // never in the middle of one.
            if (isCancelled()) {
              break;
            }

            AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem == null) {
              continue;
            }

            String audioUrl = playlistItem.url;
            boolean isCurrentItem = playlistItem.isSameAs(audioItem);

            if (activity.audioCacheService.contains(audioUrl)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);

              // A downloaded item stays marked only if the cache is enabled
              // and the cached file still exists.
              if (cacheItem.downloaded) {
                boolean fileIsOnDisk = deleteOrphanedFilesWhenCacheIsDisabled
                    && isFileAvailable(audioUrl, activity.audioCacheService);
                if (!fileIsOnDisk) {
                  // Mark as not cached.
                  activity.audioCacheService.setDownloaded(audioUrl, false);
                  dataWasChanged = true;
                }
              }

              CacheItem.CacheState state = cacheItem.state;
              // A QUEUED entry starts downloading only when auto-download is on and the item is
              // cacheable and not a live stream. When auto-download is off, a QUEUED entry matches
              // neither branch and stays queued.
              if (startDownloadsWhenCacheIsEnabled && state == CacheItem.CacheState.QUEUED) {
                if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                  // Start a download.
                  activity.audioCacheService.download(playlistItem.url, false,
                      false);
                }
              } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  && (!isPlayingThePlaylist || !isCurrentItem)) {
                // Item is marked as playing or streaming, but it is not the
                // currently playing item of this playlist.
                // Set as idle.
                activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                dataWasChanged = true;
              }
            }

            // The current row is marked STREAMING, PLAYING or PAUSED from the live service state.
            // A stopped service leaves its row as the cache already had it.
            if (isPlayingThePlaylist && isCurrentItem) {
              if (activity.audioService.isPlaying()) {
                // We are playing the current item in the current playlist.
                if (activity.audioService.isStreaming()) {
                  // Set as streaming.
                  activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                  dataWasChanged = true;
                } else {
                  // Set as playing.
                  activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                  dataWasChanged = true;
                }
              } else if (activity.audioService.isPaused()) {
                // We are paused on the current item in the current playlist.
                // Set as paused.
                activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                dataWasChanged = true;
              }
            }
          }
        } else {
          // Audio service is not available.
          int nTracks = activity.playlist.size();
          // Without a bound audio service, only the downloaded marks are reconciled. Playback
          // marks are left alone because there is nothing to compare them with.
          for (int i = 0; i < nTracks; i++) {
            if (isCancelled()) {
              break;
            }

            AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem == null) {
              continue;
            }

            String audioUrl = playlistItem.url;
            if (!activity.audioCacheService.contains(audioUrl)) {
              continue;
            }

            CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);

            // A downloaded item stays marked only if the cache is enabled
            // and the cached file still exists.
            if (cacheItem.downloaded) {
              boolean fileIsOnDisk = deleteOrphanedFilesWhenCacheIsDisabled
                  && isFileAvailable(audioUrl, activity.audioCacheService);
              if (!fileIsOnDisk) {
                // Mark as not cached.
                activity.audioCacheService.setDownloaded(audioUrl, false);
                dataWasChanged = true;
              }
            }
          }
        }
      }

      // The boxed result is unboxed in onPostExecute, so this must never return null.
      return new Boolean(dataWasChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object data) {
      Boolean dataWasChanged = (Boolean) data;
      // A cancelled task never refreshes the list, even if it had already changed cache entries.
      if (!isCancelled()) {
        if (dataWasChanged && activity.playlistView != null) {
          RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  private boolean isFileAvailable(String fromUri, AudioCacheService binder) {
    boolean fileIsAvailable = false;
    // A null or empty URL, or no bound cache service, always reads as not available.
    if (binder != null && fromUri != null && fromUri.length() > 0) {
      String filepath = binder.getFilePath(fromUri);
      File file = new File(filepath);
      fileIsAvailable = file.exists();
    }
    return fileIsAvailable;
  }

  @Override
  public final void onItemClick(int index) {
    if (index >= 0) {
      playTrack(index);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  private void playTrack(int index) {
    // Remember that we are on this track in this playlist.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    // Construct an intent to start the audio service to start
    // playing the clicked track.
    AudioItem trackItem = null;
    // The item comes from the adapter, not the playlist. If the adapter has no item at the index,
    // nothing is sent, but the playlist's current index has already moved.
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    if (adapter != null) {
      trackItem = (AudioItem) adapter.getItem(index);
    }
    if (trackItem != null && audioService != null) {
      // Put the playlist in the AudioService.
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      // Tell it which track to play.
      playIntent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", index);
      startService(playIntent);

      // Erase the title so the audio service can display the new title
      // when it broadcasts it.
      trackTitleView = null;

      // We need to update the seek bar that shows how much has played.
      // This will display the track progress when we finish binding to the
      // service.
      if (!serviceBound) {
        // Bind to the service.
        serviceBinding = true;
        // Binding uses the play intent, so the service exists before the connection callback runs
        // updateSeekBar.
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        // playTrack clears trackTitleView, so updateSeekBar refills the title from the service's
        // now-playing text.
        updateSeekBar();
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int position = item.getItemId();
    boolean handled;

    // An item id of -1 cannot be a track index, so it is passed on unchanged.
    if (position == -1) {
      handled = super.onContextItemSelected(item);
    } else {
      // The group id selects the action and the item id is the track index, as set in
      // onCreateContextMenu. Groups 1, 2 and 3 double as permission request codes, which
      // onRequestPermissionsResult and requestStorageThenSave map to ringtone, notification and
      // alarm. Those three numbers must stay the same in all three places.
      switch (item.getGroupId()) {
        case 1:
          // Set as ringtone.
          if (!ringtoneEnabled) {
            break;
          }

          // Without WRITE_SETTINGS, the system settings screen is shown first. Its result, request
          // code 50, continues into the storage permission step with the same type and index.
          if (canWriteSettings()) {
            requestStorageThenSave(1, position);
          } else {
            requestWriteSettingsThenSave(1, position);
          }
          break;
        case 2:
          // Set as notification sound.
          if (!notificationEnabled) {
            break;
          }

          if (canWriteSettings()) {
            requestStorageThenSave(2, position);
          } else {
            requestWriteSettingsThenSave(2, position);
          }
          break;
        case 3:
          // Set as alarm sound.
          if (!alarmEnabled) {
            break;
          }

          if (canWriteSettings()) {
            requestStorageThenSave(3, position);
          } else {
            requestWriteSettingsThenSave(3, position);
          }
          break;
        case 4:
          // Share the track.
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String message = describeTrack(audioItem);
                if (message.length() == 0) {
                  // Use app name as title.
                  String appTitle = ColorUtils.getLabel(this, appNameResId);
                  message = getString(R.string.listening_to, appTitle);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case 6:
          // Show track info.
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
              boolean isLiveStream = trackItem.type.isLiveStream();
              pendingTrackItem = trackItem;

              showDialog(GET_TRACK_INFO_DIALOG);
            }
          }
          break;
        case 11:
          // Download and play.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            // Only cacheable items that are not live streams are downloaded. When no cache service
            // is bound, the request is sent as an intent to the cache service instead.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.url, false, true);
              } else {
                // Start the AudioCacheService first, in case it is not already running.
                Intent intent =
                    new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", true);
                startService(intent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case 12:
          // Download without playing.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.url, false, false);
                // This break leaves the switch, not just the if, so the intent below is built only
                // when no cache service is bound. handled is still set to true.
                break;
              }
              // Start the AudioCacheService first, in case it is not already running.
              Intent intent =
                  new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                      AudioCacheService.class);
              intent.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
              intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
          break;
        case 13:
          // Cancel the download.
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.url);
            }
          }
          break;
        // Both groups play the chosen track. playTrack also binds the service if needed.
        case 14:
        case 15:
          playTrack(position);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case 16:
          // Pause the currently playing track.
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            // Pause and stop act only when the index is the current track of the list the service
            // is playing. On any other row, the item is consumed and nothing happens.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case 17:
          // Stop the currently playing track.
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        case 18:
          // Clear the playback progress.
          if (audioService != null && playlist != null) {
            boolean needRefresh;
            // The playing track is also sought to 0 in the player. Other tracks only have their
            // stored cache progress reset. With no cache service bound, nothing changes and the
            // list is not refreshed.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              // This is the currently playing track. Reset it.
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.urlAt(position), 0);
              }
              needRefresh = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.urlAt(position), 0);
              needRefresh = true;
            } else {
              needRefresh = false;
            }
            if (needRefresh) {
              RecyclerView.Adapter adapter = playlistView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          // Delete the cached file.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.url);
                // This break also leaves the switch, so the DELETE intent is sent only when no
                // cache service is bound.
                break;
              }
              // Start the AudioCacheService first, in case it is not already running.
              Intent intent =
                  new Intent("com.garbevik.acdc.AudioCache.action.DELETE", null, getApplicationContext(),
                      AudioCacheService.class);
              intent.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
              startService(intent);
            }
          }
          break;
        // Unknown groups return the superclass result directly and skip handled = true below.
        default:
          return super.onContextItemSelected(item);
      }
      handled = true;
    }

    return handled;
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index) {
    // Nothing is added for an index outside the list, so the menu shows no entries for it.
    if (playlist != null && playlist.isValidIndex(index)) {
      // Group ids tell the selected action; item ids are the track index.
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem != null) {
        String title = audioItem.title;
        menu.setHeaderTitle(title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is offered only on devices that report a phone type. Notification and
      // alarm entries do not depend on that.
      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      // Request code 50 comes from requestWriteSettingsThenSave. The pending type and index
      // survive the trip to the settings screen in fields, and -1 in either means there is nothing
      // to continue.
      case 50:
        // Came back from System Settings permissions screen.
        if (canWriteSettings()) {
          if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
            // Continue by requesting permission for the task desired by the user.
            requestStorageThenSave(pendingPermissionType, pendingTrackIndex);
          }
        } else {
          // They went to the System Settings permissions screen for nothing.
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
        }
        break;
    }

    // This is called for every request code, including 50.
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  //-------------------------------------------------
  // Called when the activity is first created.
  // This method is passed a Bundle object containing
  // the activity's previous state, if that state was
  // captured (see onSaveInstanceState(Bundle)).
  // If it has never existed before, the value is
  // null.
  //-------------------------------------------------
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Call the base class method always.
    super.onCreate(savedInstanceState);

    // Put the toolbar on the screen.
    setToolbarTitle(R.string.Audio233276_activity_title);

    // Hook up to the UI widgets and attach the event listeners.
    ViewStub mediaBar = (ViewStub) findViewById(R.id.music_controls);
    if (mediaBar != null) {
      mediaBar.setLayoutResource(R.layout.music_controls);
      // With NO_ID, the inflated layout keeps the id from its own layout file instead of taking
      // one from the stub.
      mediaBar.setInflatedId(View.NO_ID);
      View view = mediaBar.inflate();
      if (view == null) {
        // Hide the view because it could not be put on the screen.
        mediaBar.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (android.widget.ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton== null) {
      pauseButton= (android.widget.ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (android.widget.ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (android.widget.ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleModeButton = (android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleModeButton != null) {
      shuffleModeButton.setOnClickListener(this);
    }

    ImageButton repeatModeButton = (android.widget.ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatModeButton != null) {
      repeatModeButton.setOnClickListener(this);
    }

    // This assumes the layout has a recycler view, because it is used without a null check below
    // and in later handlers.
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);

    // Set the layout manager.
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (appNameResId == -1) {
      appNameResId = ColorUtils.getAppNameResId(this);
    }

    // The restored flags matter below: showingTrackInfo and pendingTrackItem decide the playlist
    // max age, and restored needRefreshAction keeps the refresh menu item.
    if (savedInstanceState != null) {
      // We are being created with some previous status,
      // for example after a configuration change.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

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

    // refreshOnResume is reset on each create, so playback is not restarted by a value left from
    // before.
    refreshOnResume = false;
    boolean playlistManagerIsLoading = Audio233276_PlaylistManager.isLoading(this);
    if (!playlistManagerIsLoading) {
      // An expandable list is loaded through the playlist manager and arrives by broadcast.
      // Otherwise it is built here at once from the resource arrays.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio233276_track_types, R.array.Audio233276_track_files);
      if (playlistExpandable) {
        // Load the playlist through the playlist manager.
        needRefreshAction = true;
        // 0 ms is used while restoring track info, and 86,400,000 ms (24 × 60 × 60 × 1000, one
        // day) otherwise.
        long maxAgeMs = (showingTrackInfo || pendingTrackItem != null) ? 0L : 86400000L;
        reloadPlaylist(maxAgeMs);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This id must equal the one in expandPlaylist, because isSamePlaylist decides whether the
        // service is playing this list.
        builder.id = "Audio233276/playlist_715705_547916_233276";
        Playlist.PlaylistBuilder playlistBuilder = builder.addTracks(this, R.array.Audio233276_track_files,
            R.array.Audio233276_track_titles, R.array.Audio233276_track_descriptions,
            R.array.Audio233276_track_types);
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.owner = getClass().getName();
        playlist = playlistBuilder.build();
        updateAdapter();
      }
    } else {
      // Playlist manager is loading.
      if (savedInstanceState == null) {
        // A fresh start while the manager is busy computes the flags again. A restore keeps the
        // values read from the bundle.
        playlistExpandable = needRefreshAction = Playlist.isExpandable(
            this, R.array.Audio233276_track_types, R.array.Audio233276_track_files);
      }

      // The refresh indicator is started only while the manager is expanding, not while it is just
      // loading or saving.
      boolean isExpanding = Audio233276_PlaylistManager.isExpanding(this);
      if (isExpanding) {
        // Show that the operation is still in progress.
        startRefreshAnimation();
      }
    }

    // Volume keys control the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Create the ad.
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Remember the display rotation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    applyThemeColors(-1);
  }

  //--------------------------------------------------------------------------------------------
  // Create the track info dialog and the progress dialog shown while getting track info.
  //--------------------------------------------------------------------------------------------
  @Override
  protected Dialog onCreateDialog(int dialogId) {
    Dialog dialog;

    switch (dialogId) {
      case TRACK_INFO_DIALOG:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in a field, because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll position.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Create the dialog object and return it.
        dialog = builder.setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dlg, int which) {
                // Both closing paths clear showingTrackInfo, so a later save does not bring the
                // dialog back on restore.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dlg) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case GET_TRACK_INFO_DIALOG:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling stops the loader, clears the pending item and removes the dialog, so the
            // next showDialog builds a fresh one. With no loader running, cancel leaves the fields
            // as they are.
            if (trackInfoLoader != null) {
              trackInfoLoader.cancel(true);
              trackInfoLoader = null;
              pendingTrackItem = null;
              Audio233276.this.removeDialog(GET_TRACK_INFO_DIALOG);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(dialogId);
        break;
    }

    return dialog;
  }

  // Create an option menu like any other activity.
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuVisible) {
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

    // When no refresh item is kept, refreshMenuItem is null. start and stop then only set
    // startProgressWhenReady, and that flag is acted on when this menu is built again.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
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

    if (trackInfoLoader != null) {
      trackInfoLoader.cancel(true);
      trackInfoLoader = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menutItem) {
    final int itemId = menutItem.getItemId();
    boolean handled = false;
    switch (itemId) {
      case R.id.share:
        {
          // Share text has three sources in order: the service's now-playing text while it is
          // active, then the list's current track, then the app title.
          String audioMessage = "";
          if (audioService != null && audioService.hasTrack()) {
            // Describe the track the audio service has.
            String title = audioService.getNowPlayingText();
            // Empty text and the no_track placeholder are not shared. A station URL is still
            // appended after a space.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
              audioMessage = getString(R.string.listening_to, title);
            }
            AudioItem shareItem = audioService.getCurrentItem();
            if (shareItem != null && shareItem.showsUrl()) {
              if (audioMessage.length() > 0) {
                audioMessage += " ";
              }
              audioMessage += shareItem.url;
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Describe the track that will be played.
            audioMessage = describeTrack(playlist.getCurrentItem());
          }
          if (audioMessage.length() == 0) {
            // Use app name as title.
            String appTitle = ColorUtils.getLabel(this, appNameResId);
            audioMessage = getString(R.string.listening_to, appTitle);
          }
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, audioMessage);
          startActivity(intent);
          handled = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          // Create an intent to stop the player.
          startService(new Intent(audioService.getStopAction(), null, this,
              audioService.getClass()));
        }
        handled = true;
        break;
      // The scroll and state are saved before expanding, so updateAdapter can scroll back to the
      // same row when the expanded list arrives.
      case R.id.refresh:
        saveScrollAndState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      // The shuffle items leave handled false, so the superclass also sees them.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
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
      // This item always shows the same toast and never scrolls the list.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(menutItem);
  }

  //------------------------------------------------------
  // Save the scroll position and state when we are paused.
  //------------------------------------------------------
  @Override
  protected void onPause() {
    super.onPause();
    // The scroll row is saved on every pause, because updateAdapter reads it back whenever the
    // adapter is set or refreshed.
    saveScrollAndState();
    configChanging = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == TRACK_INFO_DIALOG) {
      // trackInfoView is set only when this dialog is created in onCreateDialog, so before that
      // nothing is filled in.
      if (showingTrackInfo && trackInfoView != null) {
        // Set the track title.
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleView.setText(trackInfoTitle);
          } else {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }

        // Deal with the artist name if the track has one.
        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each optional section follows the same rule: shown with its heading and line when the
        // text is non-empty, and gone otherwise. showTrackInfo always sets artist, album and year
        // to "", so those three stay hidden.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.GONE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }

        // Deal with the album name if the track has one.
        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.VISIBLE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.VISIBLE);
          }
          if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.GONE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.GONE);
          }
          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        }

        // Deal with the track release year if the track has one.
        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.VISIBLE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.VISIBLE);
          }
          if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.GONE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.GONE);
          }
          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        }

        // Deal with Shoutcast status if the track is a Shoutcast stream.
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.GONE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }

        // Deal with the track description if the track has one.
        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);

            // The scroll restore is posted so it runs after this method returns and the view has
            // had a chance to lay out the new text. Only the description section restores the
            // scroll position.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.GONE);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.GONE);
          }
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == GET_TRACK_INFO_DIALOG) {
      // A null pending item means there is nothing to load, so the progress dialog is removed on
      // the next loop pass instead of being left open.
      final AudioItem trackItem = pendingTrackItem;
      if (trackItem != null) {
        if (trackItem.type.isLiveStream()) {
          // A live stream URL equal to lastBadHtml is not fetched again. It goes straight to the
          // info dialog with empty remote info.
          if (isNewBadHtml(trackItem.url)) {
            pendingTrackItem = trackItem;
            RemoteTrackInfoTask.PlaylistCallback listener = new Audio233276TrackInfoCallback(this, trackItem);
            RemoteTrackInfoTask loader = new RemoteTrackInfoTask(listener);
            trackInfoLoader = loader;
            loader.execute(new String[] {trackItem.url});
          } else {
            // We already looked at the URL once and it was not Shoutcast.
            showTrackInfo(trackItem, TrackInfo2.empty());
          }
        } else {
          pendingTrackItem = trackItem;
          TrackCallback listener = new Audio233276TrackCallback(this, trackItem);
          if (trackItem.isAsset()) {
            AssetTrackInfoTask loader = new AssetTrackInfoTask(listener);
            trackInfoLoader = loader;
            // openFd throws IOException when the asset is missing or cannot be opened as a
            // descriptor, for example when it is stored compressed.
            try {
              String assetPath = trackItem.url;

              // Get the sub folder.
              String folder = playlist != null ? playlist.folder : null;
              // An empty or null folder leaves the asset path as the bare URL. For example, folder
              // "music" and URL "a.mp3" give "music/a.mp3".
              if (folder != null && !"".equals(folder)) {
                // Add the file name after the sub folder.
                assetPath = folder + "/" + assetPath;
              }

              // Extract the track info from the asset.
              loader.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
            } catch (IOException ex) {
              // The loader and pending item are cleared, and the info dialog is shown with just
              // the playlist fields. The work is posted so it runs after this prepare call
              // returns.
              ex.printStackTrace();
              trackInfoLoader = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Audio233276ShowEmptyInfoRunnable(this, trackItem));
              }
            }
          } else {
            LocalTrackInfoTask loader = new LocalTrackInfoTask(listener);
            trackInfoLoader = loader;
            loader.execute(new String[] {trackItem.url});
          }
        }
      } else {
        if (handler != null) {
          handler.post(new Audio233276UnableToastRunnable(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Check the items that match the current shuffle and repeat settings.
    MenuItem item = null;
    SubMenu subMenu = null;

    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        item = subMenu.findItem(menuItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int menuItemId;
        switch (repeatMode) {
          case OFF:
            menuItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;
          default:
            menuItemId = R.id.repeat_mode_off;
            break;
        }
        item = subMenu.findItem(menuItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // If request is cancelled, the result arrays are empty.
    switch (requestCode) {
      // Request codes 1, 2 and 3 are the context menu group ids that requestStorageThenSave passes
      // through. pendingTrackIndex must still hold the chosen track here, because it is cleared
      // only after the switch.
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // The user granted permission to write files.
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // The user granted permission to write files.
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // The user granted permission to write files.
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Clear our information about a pending setting, even if the user cancelled.
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  //-----------------------------------------------------------------------
  // Called when the activity is restarted after being stopped.
  //-----------------------------------------------------------------------
  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable lists are refreshed on restart. EXPANDED asks for a new expansion, and SAVED
    // reloads the file with a one-day max age.
    if (playlistExpandable) {
      AdHelper.refresh();

      PlaylistStatus status = Audio233276_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        reloadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Always call the superclass so it can restore the view hierarchy
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // configChanging is set here and cleared in onPause.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  //-------------------------------------------------------
  // Save any state that is not saved in the widgets already.
  // @param outState The Bundle into which you place the
  // values you want to save.
  //-------------------------------------------------------
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending item is saved only while a request is in progress. onCreate restores it and then
    // asks the manager to load with a max age of 0.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    // These keys must match the ones read in onCreate exactly, or the restored values come back
    // null.
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll position is saved only while the info dialog is showing. Otherwise the key is
    // absent and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      // Save the scroll position of the text.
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

    // Any time we are starting the activity, get the current player type.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to Audio service, if not yet connected.
    if (!serviceBound && !serviceBinding) {
      // serviceBinding stops a second bind while the first is still connecting. onStop clears both
      // flags after unbinding.
      serviceBinding = true;

      Intent intent = new Intent("com.garbevik.acdc.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // Set up the broadcast receivers.
    if (audioReceiver == null) {
      // Register broadcast intent filter and listener.
      IntentFilter audioFilter = new IntentFilter("com.garbevik.acdc.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.garbevik.acdc.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.garbevik.acdc.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.garbevik.acdc.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      // Each receiver is registered at most once per start and unregistered in onStop, which sets
      // it back to null so the next onStart registers again.
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        // Register the receiver with this activity's context.
        registerReceiver(audioReceiver, audioFilter);
      }
    }

    if (ringtoneReceiver == null) {
      // Register broadcast intent filter and listener.
      IntentFilter setRingtoneFilter = new IntentFilter("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.garbevik.acdc.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        // Register the receiver with this activity's context.
        registerReceiver(ringtoneReceiver, setRingtoneFilter);
      }
    }

    if (playlistReceiver == null) {
      // Register broadcast intent filter and listener.
      IntentFilter playlistFilter =
          new IntentFilter("com.garbevik.acdc.Audio233276.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.garbevik.acdc.Audio233276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.garbevik.acdc.Audio233276.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.garbevik.acdc.Audio233276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.garbevik.acdc.Audio233276.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        // Register the receiver with this activity's context.
        registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    // onStop cleared the seek bar reference, so this looks it up again and reattaches it to the
    // service.
    updateSeekBar();
  }

  //------------------------------------------------------------------
  // Clean up when we are no longer visible.
  //------------------------------------------------------------------
  @Override
  protected void onStop() {
    super.onStop();

    // The playlist is not saved again while the manager is already saving.
    if (playlistExpandable && !Audio233276_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheStateTask != null) {
      cacheStateTask.cancel(true);
      cacheStateTask = null;
    }

    // The service keeps running after unbind when it was also started by startService, as the play
    // intents do.
    if (serviceBound || serviceBinding) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioReceiver != null) {
      // There is no need to keep getting Audio broadcasts when we are not on
      // the screen.
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      // There is no need to keep getting SetRingtone broadcasts when we are not on
      // the screen.
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      // There is no need to keep getting PlaylistManager broadcasts when we are not on
      // the screen.
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Unhook UI widgets but keep the connection to the service.
    trackTitleView = null;
    seekBar = null;

    // The indicator is stopped, but startProgressWhenReady is also cleared, so it does not resume
    // on its own.
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int mainColor, int primaryTextColor) {
    if (mainColor != -1) {
      // Update only if the color has been detected
      toolbarColor = mainColor;

      // Change the color of the media bar.
      LinearLayout mediaBar = (LinearLayout) findViewById(R.id.music_controls);
      if (mediaBar != null) {
        mediaBar.setBackgroundColor(toolbarColor);
      }
    }

    // This runs even when no main color was found, so a detected text color is still applied to
    // the controls.
    applyThemeColors(primaryTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /** Class SetRingtoneReceiver. */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Get the broadcast type.
      String action = intent.getAction();
      if (!"com.garbevik.acdc.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.garbevik.acdc.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  //-------------------------------------------------------
  // Use a BroadcastReceiver to communicate with AudioService
  //-------------------------------------------------------

  /** Class AudioServiceReceiver. */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Get the broadcast type.
      String action = intent.getAction();

      // Only react while the audio service is playing this activity's playlist.
      if (isPlayingCurrentPlaylist()) {

        // Every action is ignored unless the service is playing this activity's list.
        // TRACK_CHANGED is registered but has no branch here.
        if ("com.garbevik.acdc.broadcast.STATE_CHANGED".equals(action)) {
          // Get the details.
          String state = intent.getStringExtra("com.garbevik.acdc.extra.STATE");
          intent.getIntExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
          // The STATE extra must name a PlaybackState constant. valueOf throws on any other value,
          // including null.
          AudioService.PlaybackState updateState = AudioService.PlaybackState.valueOf(state);
          switch (updateState) {
            case Preparing:
              // Update the title fully.
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              // Show the Pause button.
              updatePlayPauseButtons(true);
              stopBlinking();
              // Reset the seek bar and the current time.
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;
            case Stopped:
              resetProgress();
              // Show the Play button.
              updatePlayPauseButtons(false);
              stopBlinking();
              // Clear the main text unless it shows the no track indicator.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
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
              // Make the current time blink.
              startBlinking();
              break;
            default:
              break;
          }
          // The list is refreshed after every state change so row status icons follow the player.
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED".equals(action)) {
          // Update the progress bar.
          if (seekBar != null) {
            // Get the details.
            int position = intent.getIntExtra("com.garbevik.acdc.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
        } else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // Update the title.
          String nowPlaying = intent.getStringExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT");
          // An empty text shows the no_track placeholder. While stopped, other text is cleared
          // unless the screen already shows the placeholder.
          if (nowPlaying == null || nowPlaying.length() == 0) {
            // Set the no track indicator on the screen.
            nowPlaying = getString(R.string.no_track);
          } else if (audioService != null
              && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            // Clear the text while we are stopped.
            nowPlaying = "";
          }

          setTrackTitle(nowPlaying);

        } else if (!"com.garbevik.acdc.broadcast.TRACK_CHANGED".equals(action)
            && "com.garbevik.acdc.broadcast.ERROR".equals(action)) {
          // Get the details.
          String error = intent.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");
          // Display on the screen.
          if (error != null) {
            setTrackTitle(error);
          }
        }
      }
    }
  }

  //---------------------------------------------------------------
  // Use a BroadcastReceiver to communicate with AudioCacheService
  //---------------------------------------------------------------

  /** Class AudioCacheServiceReceiver. */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  //---------------------------------------------------------------
  // Use a BroadcastReceiver to communicate with PlaylistManager
  //---------------------------------------------------------------

  /** Class PlaylistManagerReceiver. */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Get the broadcast type.
      String action = intent.getAction();

      // LOADED and EXPANDED both replace the list, carry over the current shuffle and repeat
      // modes, and merge it with the service. Only LOADED writes the list back to file here.
      // EXPANDED relies on SAVE_AFTER_EXPANDING, which expandPlaylist sends.
      if ("com.garbevik.acdc.Audio233276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The playlist was loaded by the playlist manager.
        boolean playlistIsInAudioService = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // Preserve the repeat and shuffle modes.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        // Get and merge the playlist.
        Playlist loadedPlaylist = Audio233276_PlaylistManager.getCurrentPlaylist();
        // playlistIsInAudioService was computed from the old list before this replacement. Moving
        // that check below the assignment would compare the service against the new list instead.
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergePlaylist(playlist);

          // Refresh the list and write it to file.
          updateAdapter();
          updateModeIndicators();
          // savePlaylist passes the list through a static field of the playlist manager, so it
          // must run after the playlist field holds the merged list.
          savePlaylist();

          // This hands the list to the service again, which also applies when the service had no
          // list at all. A service playing some other list is left untouched.
          if (playlistIsInAudioService) {
            // Replace audio's previous playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateSeekBar();

          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.garbevik.acdc.Audio233276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist, so expand it.
        expandPlaylist();
      } else if ("com.garbevik.acdc.Audio233276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // We finally got the expanded list.
        boolean playlistIsInAudioService = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // Preserve the repeat and shuffle modes.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        // Get and merge the playlist.
        Playlist loadedPlaylist = Audio233276_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergePlaylist(playlist);

          // Update the view now that we have the new items in the model.
          updateAdapter();
          updateModeIndicators();

          if (playlistIsInAudioService) {
            // Replace audio's previous playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // Stop showing that we are refreshing.
        stopRefreshAnimation();
      } else if (!"com.garbevik.acdc.Audio233276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.garbevik.acdc.Audio233276.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Get the details.
        String error = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS");
        // The STATUS extra must name a PlaylistStatus constant, because valueOf throws on any
        // other text. Only ERROR_EXPANDING stops the refresh indicator. Other errors leave it
        // running.
        if (error != null) {
          // Parse the message into an enum.
          PlaylistStatus status = PlaylistStatus.valueOf(error);
          switch (status) {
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

  //---------------------------------------------------
  // Utilities
  //---------------------------------------------------

  private static String getAnalyticsEventName() {
    return ACTIVITY_TYPE_FOR_ANALYTICS.toLowerCase() + "_event";
  }

  //---------------------------
  // Returns the Activity title
  //---------------------------
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio233276_activity_title);
  }

  //---------------------------
  // Returns the Activity type
  //---------------------------
  @Override
  protected String getActivityTypeForAnalytics() {
    return ACTIVITY_TYPE_FOR_ANALYTICS;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  //---------------------------------------------------------
  // Method required by ActivityHelper to bring the user back
  // to the beginning.
  //---------------------------------------------------------
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  // Enables Home as Up behavior.
  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  //-----------------------------------------------------------
  // Displays the toolbar
  //-----------------------------------------------------------
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  private void stopBlinking() {
    // Visibility is set back to VISIBLE because the blinker may have stopped while the time was
    // hidden.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void resetProgress() {
    // This may run from a broadcast after onStop cleared the reference, so the seek bar is looked
    // up again.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  // Hands the new playlist to the audio service, keeping the current track
  // when the service is playing the same list.
  private void mergePlaylist(Playlist newPlaylist) {
    // Both callers assign the loaded list to the playlist field before calling this, so playlist
    // and newPlaylist are the same object here. The comparisons below therefore test the service's
    // list against the incoming one.
    if (audioService != null && newPlaylist != null) {
      Playlist audioPlaylist = audioService.getPlaylist();
      if (audioPlaylist != null) {
        Playlist.prepare();
        // When the service's list already matches ours, the current index is left as it is and
        // only the player state is copied.
        if (!audioPlaylist.isEqualTo(playlist)) {
          // The service is playing a different playlist, so the new list is not handed over and
          // the service keeps its own list and position.
          if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // Find the current position based on the currently playing item.
          int currentPosition = audioPlaylist.getCurrentIndex();
          // The service's own index is kept only when it still points at the item the service
          // reports as current. Otherwise the current item is looked up in the new list, first as
          // an item and then by its URL.
          if (currentPosition == -1
              || !AudioItem.areSame(audioPlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              currentPosition = newPlaylist.indexOf(item);
              if (currentPosition == -1) {
                // Go by URL.
                currentPosition = newPlaylist.indexOfUrl(item.url);
              }
            } else {
              currentPosition = -1;
            }
          }

          // An index of -1 or one outside the new list leaves the new list's current index
          // untouched rather than clearing it.
          if (newPlaylist.isValidIndex(currentPosition)) {
            newPlaylist.setCurrentIndex(currentPosition);
          }
        }
        // This copies the state onto the new list so the adapter can show the playing or paused
        // track after the swap.
        newPlaylist.playerState = audioService.getState();
      }

      // This is reached whenever a service is bound and the list differs or matches, so the merged
      // list replaces the service's list even when the service had no list before.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleModeButton = (android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleModeButton != null) {
      int drawableResId;
      switch (shuffleMode) {
        case SEQUENTIAL:
          drawableResId = R.drawable.ic_shuffle_black_24dp;
          shuffleModeButton.setImageDrawable(getResources().getDrawable(drawableResId));
          shuffleModeButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          // Shuffle changes only the tint and keeps the current drawable.
          shuffleModeButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          drawableResId = R.drawable.ic_shuffle_black_24dp;
          shuffleModeButton.setImageDrawable(getResources().getDrawable(drawableResId));
          shuffleModeButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      // The local list is shuffled at once. The service's list is reshuffled only when
      // isEqualTo(playlist) is false, so a list already in our order is not shuffled twice.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist audioPlaylist;
    if (audioService != null) {
      audioPlaylist = audioService.getPlaylist();
    } else {
      audioPlaylist = null;
    }
    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (playlist == null || !audioPlaylist.isEqualTo(playlist))) {
        audioPlaylist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so getPlaylistMode reads the new value right away.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatModeButton = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
    if (repeatModeButton != null) {
      // Show the icon.
      int resId;
      switch (repeatMode) {
        case OFF:
          // Repeat is off.
          resId = R.drawable.ic_repeat_black_24dp;
          repeatModeButton.setImageDrawable(getResources().getDrawable(resId));
          repeatModeButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          // Repeat is set to current item only.
          resId = R.drawable.ic_repeat_one_black_24dp;
          repeatModeButton.setImageDrawable(getResources().getDrawable(resId));
          repeatModeButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          // Repeat is set to all items in the playlist.
          resId = R.drawable.ic_repeat_black_24dp;
          repeatModeButton.setImageDrawable(getResources().getDrawable(resId));
          int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
          repeatModeButton.setColorFilter(color);
          repeatModeButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          // Repeat is off.
          resId = R.drawable.ic_repeat_black_24dp;
          repeatModeButton.setImageDrawable(getResources().getDrawable(resId));
          repeatModeButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // The service and the local list both get the mode. It is also stored, so getRepeatMode
    // returns it even with no list loaded.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private String getSoundTypeName(int ringtoneType) {
    String name;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
        // Only the three RingtoneManager types are valid here. Callers must not pass any other
        // value, because it throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return name;
  }

  private void applyThemeColors(int primaryTextColor) {
    // -1 means no color was detected. The active tint then comes from the toolbar theme's
    // background, and it is left unchanged if the theme cannot be resolved.
    if (primaryTextColor == -1) {
      // Get a default from the theme.
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
      }
    } else {
      activeTint = primaryTextColor;
    }

    // The inactive tint starts as the active one and is dimmed only when the toolbar theme
    // resolves. The shuffle and repeat buttons start inactive.
    inactiveTint = activeTint;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeTint);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeTint);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeTint);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }

    TextView timeView = (TextView) findViewById(R.id.time_total);
    if (timeView != null) {
      timeView.setTextColor(activeTint);
    }
  }

  private boolean isNewBadHtml(String html) {
    // A null URL always counts as already seen.
    return (html != null) && !html.equals(lastBadHtml);
  }

  // Builds the "listening to" message for a track.
  private String describeTrack(AudioItem item) {
    // Non-empty text is wrapped in listening_to; an item with no title and no URL gives "".
    String message = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // For example, title "Song" with artist "A" and year "1990" but no album gives "Song (A,
        // 1990)". A title alone gives "Song".
        if (hasArtist || hasAlbum || hasYear) {
          // Song Title (Artist, Album, Year)
          message = title + " (";
          if (hasArtist) {
            message += artist;
            if (hasAlbum) {
              message += ", " + album;
            }
            if (hasYear) {
              message += ", " + year;
            }
          } else if (hasAlbum) {
            message += album;
            if (hasYear) {
              message += ", " + year;
            }
          } else if (hasYear) {
            message += year;
          }

          message += ")";
        } else {
          message = title;
        }
        // A station adds its URL after a space, even when there are bracketed details.
        if (item.showsUrl()) {
          // If this is a station, add the URL.
          message += (message.length() > 0 ? " " : "") + item.url;
        }
      } else {
        // No valid title so just use the URL.
        String url = item.url;
        if (url != null && url.length() > 0) {
          message = item.url;
        }
      }
    }
    return message.length() > 0 ? getString(R.string.listening_to, message) : "";
  }

  private void saveScrollAndState() {
    // Save the scroll position so we can return to it later.
    if (layoutManager != null) {
      // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
      // example with an empty list. That is stored as row 0.
      int newScrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (newScrollPosition == -1) {
        newScrollPosition = 0;
      }

      // These go to the activity's own preferences, not PREFERENCE_FILE. The "listIndex" key holds
      // the first visible row, not the playing track.
      SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (editor != null) {
          editor.putInt(PREFERENCE_CURRENT_TRACK, newScrollPosition);

          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  private void updateAdapter() {
    if (playlistView != null) {
      // The adapter is created once. Later calls only swap its playlist, so the listeners given at
      // creation stay attached.
      if (playlistView.getAdapter() == null) {
        // Playlist adapter doesn't exist, so we must create it.
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
            playlist, R.layout.audio_list_row_audio233276);
        // Put it in the Playlist View Widget.
        playlistView.setAdapter(adapter);
      } else {
        // Update the existing adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
        int defaultValue = 0;
        // Scrolling back to the saved row happens on every adapter update, including after each
        // load or expansion.
        int position = sharedPreferences.getInt(PREFERENCE_CURRENT_TRACK, defaultValue);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(position);
        }
      }

      // Playback starts at track 0 only when the service is stopped, or paused on a different
      // list. The flag is cleared either way.
      if (refreshOnResume && playlist != null && audioService != null) {
        boolean playlistIsShared = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistIsShared)) {
          // The service is stopped, or paused on a different playlist:
          // start playback of the loaded playlist.
          playTrack(0);
        }
        refreshOnResume = false;
      }
    }
  }

  private void setCurrentTime(String currentTime) {
    // Fill in the time fields.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  private void setTotalTime(String totalTime) {
    // Fill in the time fields.
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  private void setTrackTitle(String trackTitle) {
    // statusText is kept even when the view is missing, so it is saved and restored with the
    // instance state.
    statusText = trackTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      // The stored name must match a ShuffleMode constant, because valueOf throws otherwise. A
      // missing key gives SEQUENTIAL.
      shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(
          "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    // valueOf never returns null, so the list and service fallbacks apply only when no preferences
    // object is returned.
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

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      // The same rules apply as for the shuffle mode: a missing key gives OFF, and an unknown name
      // throws.
      repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

  //---------------------------------------------------------------
  // Ask the playlist manager to expand the playlist again.
  //---------------------------------------------------------------
  private void expandPlaylist() {
    // Create an intent to expand the new audio items.
    Intent expandIntent =
        new Intent("com.garbevik.acdc.Audio233276.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio233276_PlaylistManager.class);

    // Create a descriptor of the playlist for the playlist manager.
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    // The id, modes and owner must match the list built in onCreate, or isSamePlaylist will not match
    // the expanded list against the service's list.
    playlistBuilder.id = "Audio233276/playlist_715705_547916_233276";
    playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistBuilder.shuffleMode = getPlaylistMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.owner = getClass().getName();
    // Only a bare descriptor is handed over. The manager fills in the tracks from the resource
    // array ids sent below.
    Audio233276_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

    // Start up the intent service.
    expandIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio233276_track_files);
    expandIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio233276_track_titles);
    expandIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio233276_track_descriptions);
    expandIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio233276_track_types);
    // The load, save and expand calls must all use this same file name, or a reload will not find
    // the saved list.
    expandIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233276_playlist.json");
    expandIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    // Show that we are in the middle of refreshing.
    startRefreshAnimation();
  }

  private boolean isPlayingCurrentPlaylist() {
    // The check is false when either side is missing, so callers treat "no service" like "another
    // list".
    boolean sameList = false;
    if (audioService != null && playlist != null) {
      Playlist audioPlaylist = audioService.getPlaylist();
      sameList = playlist.isSamePlaylist(audioPlaylist);
    }
    return sameList;
  }

  private void updatePlayPauseButtons(boolean isPlayingOrNonsequential) {
    // Show the Pause button only while this playlist is playing.
    boolean canShowPauseButton = (isPlayingOrNonsequential && isPlayingCurrentPlaylist());
    // Exactly one of Play and Pause is visible at any time.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (canShowPauseButton) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (canShowPauseButton) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  //-------------------------------------------------------------
  // Hook up the seek bar to the current track.
  //-------------------------------------------------------------
  private void updateSeekBar() {
    // The seek bar is looked up again on every call, because onStop clears the reference.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The bar is enabled only while the service is playing this list. For any other list it is
      // disabled, so drags cannot seek someone else's track.
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);

        boolean isPlayingOrNonsequential = audioService.hasTrack();
        if (isPlayingOrNonsequential) {
          // The max is the track duration in the same units as getPosition. A duration of
          // -1 shows 0:00 as the total.
          seekBar.setMax(audioService.getDuration());

          if (trackTitleView == null) {
            // Show the track title.
            setTrackTitle(audioService.getNowPlayingText());
          }

          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            // Update the seek bar on the screen.
            seekBar.setProgress(seekPosition);

            // Also update the current time on the screen.
            setCurrentTime(TimeFormatter.format(seekPosition));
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
          // If we are still playing, schedule the next update.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Listen for changes to the seek bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
            // Only user drags seek the player. A drag after the service switched lists still moves
            // the time text but does not seek.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(position);
              }
              // Update the current time on the screen.
              setCurrentTime(TimeFormatter.format(position));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {
          }
        });

        // Pause is shown only when the service is playing this list. Paused or stopped shows Play.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  private void reloadPlaylist(long maxAgeMs) {
    // Ask the playlist manager to load the saved playlist file.
    Intent loadIntent = new Intent("com.garbevik.acdc.Audio233276.PlaylistManager.action.LOAD", null,
        this, Audio233276_PlaylistManager.class);
    // The max age in milliseconds is passed on unchanged. onCreate passes 0 or one day, and
    // onRestart passes one day.
    loadIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233276_playlist.json");
    loadIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
    startService(loadIntent);
  }

  /**
   * The loader and pending item are cleared at once. The dialog work is posted to the handler,
   * which was created on the thread that built the activity.
   */
  void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo) {
    // The request is finished.
    trackInfoLoader = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // Remove the progress wait dialog.
          removeDialog(GET_TRACK_INFO_DIALOG);
          // The empty info is compared by reference, so only the object returned by
          // TrackInfo2.empty() counts as no info.
          if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (trackInfo.getSongTitle().length() > 0) {
              // When the stream reports a song, it goes under the track title after a blank line.
              // For example, "Station" and "Song" give "Station", an empty line, then "Song".
              trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
              trackInfoTitle = trackItem.title;
            }

            // The status reads online for any nonzero online value. Listeners, peak, max and
            // bitrate each follow on their own line.
            trackInfoShoutcast =
                (trackInfo.online != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                        trackInfo.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
          } else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
          }

          // Artist, album and year are always emptied here, and the description always comes from
          // the playlist item.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = trackItem.description;
          trackInfoScrollY = 0;

          // Show the dialog.
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);

          isNewBadHtml(trackItem.url);
        }
      });
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // A single toast is reused. A new message replaces its text and shows it again.
      if (toast == null) {
        // Create a toast to use later.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        // Change the text to be the one we want.
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.garbevik.acdc.Audio233276.PlaylistManager.action.SAVE", null, this,
        Audio233276_PlaylistManager.class);
    // This uses the same file name as load and expand.
    intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233276_playlist.json");
    // Transfer the playlist to be saved.
    Audio233276_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startRefreshAnimation() {
    // Before the menu exists, the request is remembered in startProgressWhenReady so
    // onCreateOptionsMenu can start it.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    // Stop showing that we are refreshing.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // The flag is cleared even without a menu item, so a later menu build does not start the
    // indicator.
    startProgressWhenReady = false;
  }

  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    // Before API 23 (M), WRITE_SETTINGS is granted at install, so this is always true there.
    // Settings.System.canWrite exists only from API 23.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Requires WRITE_SETTINGS permission.
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  private boolean hasPhoneService() {
    boolean hasPhoneService = true;
    TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    // A device with no TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE turns
    // this false.
    if (phone != null && phone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      hasPhoneService = false;
    }
    return hasPhoneService;
  }

  private void requestWriteSettingsThenSave(int requestCode, int pendingTrackIndex) {
    // Ask the user to grant WRITE_SETTINGS in the system settings screen.
    pendingPermissionType = requestCode;
    // The field is set through this because the parameter has the same name.
    this.pendingTrackIndex = pendingTrackIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case Dialog.BUTTON_POSITIVE:
            // Launch settings screen and let the user decide.
            final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI, so the settings screen opens on
            // this app's own entry. The text must match the application id.
            settingsIntent.setData(Uri.parse("package:com.garbevik.acdc"));
            // 50 is the request code that onActivityResult waits for.
            startActivityForResult(settingsIntent, 50);
            break;
          case Dialog.BUTTON_NEGATIVE:
          default:
            // Forget the pending request.
            pendingPermissionType = -1;
            Audio233276.this.pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        Audio233276.this.pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(message, listener, onCancelListener);
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  private void requestStorageThenSave(int requestCode, int index) {
    // These are stored before any prompt, because the rationale dialog and
    // onRequestPermissionsResult read them after this method has returned.
    pendingPermissionType = requestCode;
    pendingTrackIndex = index;

    // There are three outcomes. If permission is already granted, the sound is set now. Otherwise
    // a rationale dialog is shown first when the platform asks for one, or the permission is
    // requested directly.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // Explain why the permission is needed before asking for it.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE:
                // Launch permission request screen and let the user decide.
                ActivityCompat.requestPermissions(Audio233276.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                break;
              case Dialog.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        };
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, listener, onCancelListener);

      } else {

        // No explanation needed; request the permission right away.
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    } else {
      // Only codes 1, 2 and 3 set a sound. Any other code falls through and just clears the
      // pending state.
      switch (requestCode) {
        case 1:
          setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // The pending state is cleared only after an immediate save. The prompt paths leave it set
      // for the result callback.
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  //----------------------------------------
  // Use SetRingtoneService to set a track as a system
  // sound.
  //----------------------------------------
  private void setAsSound(int index, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    // The checks run in order: external storage mounted, a playlist, a valid index, not a live
    // stream, and a phone for ringtones only. The first failing check shows its own toast and
    // nothing is sent.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      // User has external storage.
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else {
            // Cannot set ringtone on non-telephony devices.
            boolean hasPhoneService = hasPhoneService();
            // Notification and alarm sounds are still allowed on devices without a phone. Only the
            // ringtone type is refused there.
            if (!hasPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent serviceIntent =
                  new Intent(this, SetRingtoneService.class);
              // Store it in an extra.
              serviceIntent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", item);
              serviceIntent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              serviceIntent.putExtra("com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              // Start the service.
              startService(serviceIntent);
            }
          }
        } else {
          // This playlist does not have the clicked item.
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        // There is no playlist associated with this menu.
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // External storage is not mounted.
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }
}
