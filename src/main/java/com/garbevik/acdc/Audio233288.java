/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, which reports
 * state, position, title text and errors back through broadcasts. onCreate builds the playlist
 * straight from the R.array resources, or, when the playlist is expandable, asks
 * Audio233288_PlaylistManager to load or expand it and waits for PlaylistManagerReceiver to
 * install the result. onStart binds the service and registers the receivers, and onStop unbinds
 * and unregisters them, so service broadcasts reach this screen only while it is started. The
 * list, seek bar, play/pause buttons and shuffle/repeat indicators are redrawn from the shared
 * fields playlist and audioService, and shuffle and repeat choices persist in shared preferences.
 * Context-menu actions that set a track as ringtone, notification or alarm sound go through
 * write-settings and storage permission steps, which carry the request in pendingPermissionCode
 * and pendingPermissionIndex.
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

/**
 * One instance is the click listener for the transport buttons and the adapter's row-click and
 * context-menu listener, so taps on controls and on list rows all land in this class.
 */
public class Audio233288 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //
    // NOTE: Relies on the following resources:
    //   * R.array.Audio233288_track_files
    //   * R.array.Audio233288_track_titles
    //   * R.array.Audio233288_track_descriptions
    //   * R.array.Audio233288_track_types
    //

    private static boolean initialized = true;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this,"material");
    }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Set only in onToolbarSwatchReady, which paints the music controls bar with it.
     */
    private int toolbarColor;
    /**
     * Resource id of the app name, resolved in onCreate and passed to ColorUtils.getLabel to build
     * the share fallback text.
     */
    int appNameResId = -1;

    /**
     * Sound type waiting for a permission: 1 ringtone, 2 notification, 3 alarm, -1 none; it
     * doubles as the request code given to requestPermissions.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist position of the row the pending sound request is for, or -1; it is kept alongside
     * the code so the request can resume after a settings screen or a permission prompt.
     */
    private int pendingPermissionIndex = -1;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Returns "audio_event", built by lowercasing "Audio" and appending "_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_" + "event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio233288_activity_title);
    }

    @Override
    protected void setContentView()
    {
        // The audio_main layout must contain the music_controls stub, the recycler and the seekbar
        // ids that onCreate and updateSeekBar look up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the disk and with the
     * service: it clears the downloaded flag when the cached file is not kept, restarts queued
     * downloads when auto-download is on, and rewrites PLAYING, STREAMING or PAUSED status so it
     * sits only on the item the service is playing. It returns whether any record changed, and
     * onPostExecute redraws the list on the UI thread when one did.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute; doInBackground dereferences it on its first line.
         */
        Audio233288 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updateUi = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Both settings are read once per run, so a change made during a pass applies to
                // the next pass.
                boolean autoWipe = CacheSettings.isCacheEnabled();
                boolean resume = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service holds a different playlist, playingAudioItem is
                    // AudioItem.empty() instead of the service's current item, and every
                    // comparison below is made against that empty item.
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingAudioItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // The loop checks isCancelled before each item, so the cancel(true) made in
                    // onStop ends a long pass between items.
                    for (int i = 0; (i < n) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fileUri = audioItem.url;
                            boolean isPlayingAudioItem = audioItem.isSameAs(playingAudioItem);

                            if (activity.cacheService.contains(fileUri))
                            {
                                CacheItem localCacheItem = activity.cacheService.getItem(fileUri);
                                // Worked cases: autoWipe false clears any downloaded record;
                                // autoWipe true clears it only when the file is gone from disk;
                                // autoWipe true with the file present keeps it marked downloaded.
                                if (localCacheItem.downloaded && !(autoWipe && activity.isCachedFileAvailable(fileUri)))
                                {
                                    activity.cacheService.setDownloaded(fileUri, false);
                                    updateUi = true;
                                }
                                CacheItem.CacheState currentCacheState = localCacheItem.state;
                                // A QUEUED record is resumed only when auto-download is on;
                                // otherwise the else branch may reset a stale playing status
                                // instead.
                                if (resume && (currentCacheState == CacheItem.CacheState.QUEUED))
                                {
                                    // Live streams and items not cacheable are never queued for
                                    // download; the arguments match the no-autoplay download used
                                    // by context group 12.
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        activity.cacheService.download(audioItem.url,false,false);
                                }
                                else
                                {
                                    // Only clear playing status of this item if UI is not
                                    // playing the podcast represented by it, OR it's the
                                    // wrong episode
                                    if (((currentCacheState == CacheItem.CacheState.PLAYING) || (currentCacheState == CacheItem.CacheState.STREAMING)) && (!isThisPlaylist || !isPlayingAudioItem))
                                    {
                                        activity.cacheService.setStatus(fileUri,CacheItem.CacheState.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }
                            // Runs whether or not a cache record exists, so the playing item's
                            // status follows the service: playing and streaming gives STREAMING,
                            // playing gives PLAYING, paused gives PAUSED, and a stopped service
                            // leaves it unchanged.
                            if (isThisPlaylist && isPlayingAudioItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(fileUri,CacheItem.CacheState.STREAMING);
                                        updateUi = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(fileUri,CacheItem.CacheState.PLAYING);
                                        updateUi = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(fileUri,CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound service there is no playback state to mirror, so only the
                    // downloaded-flag check is made.
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fileUri = audioItem.url;
                            // Same rule as above: a downloaded record survives only when autoWipe
                            // is on and the file exists.
                            if (activity.cacheService.contains(fileUri)
                                    && activity.cacheService.getItem(fileUri).downloaded
                                    && !(autoWipe && activity.isCachedFileAvailable(fileUri)))
                            {
                                activity.cacheService.setDownloaded(fileUri,false);
                                updateUi = true;
                            }
                        }
                    }
                }
            }
            // The task is a raw AsyncTask, so the flag travels boxed as an Object and is cast back
            // in onPostExecute.
            return new Boolean(updateUi);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A null result cannot occur, since doInBackground always returns a Boolean.
            Boolean updateUi = (Boolean)result;
            if (!isCancelled() && updateUi)
            {
                if (activity.recyclerView != null)
                {
                    // Any row may have changed, so the whole adapter is redrawn rather than single
                    // items.
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton pauseButton;

    /**
     * The playlist this screen shows; null until built or loaded, and replaced by the service's
     * instance in onServiceConnected or by the manager's in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    private CacheSession cacheHandle;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;

    /**
     * Fields filled by showTrackInfo, saved and restored across recreation, and rendered by
     * onPrepareDialog; a null or empty value hides its row.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; it is set before the progress dialog is shown, read by
     * onPrepareDialog and saved as a parcelable so a recreated activity retries the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewHtml; a live stream whose URL equals it skips the remote lookup and
     * shows empty info. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Used to start the Loading Media progress indicator only when the
    // "loading" action button is ready (i.e. inflated).
    private boolean startProgressOnReady;

    // Used to know whether to save expanded playlists etc
    private boolean playlistExpandable;

    // Make sure we can tell if we're being stopped because of
    // rotation or backgrounding
    private boolean retaining;

    // Whether the refresh action is shown in the options menu
    private boolean needRefreshAction;

    // Used to force the playlist to Track 0 and (possibly) start playback
    private boolean refreshPending;

    // The refresh action item, if it is shown
    private MenuItem refreshMenuItem;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast= null;
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so onStart does not bind a second time while a bind is still
     * pending; cleared only in onStop, together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries are added and whether their handlers act;
     * shareMenuEnabled controls the options-menu share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Which visibility the next blinker tick applies; flips on each tick.
     */
    private boolean blinkVisible = false;
    //
    private String statusText;
    //
    // Set the seekbar/podcast position display/service progress
    // display internally.
    //
    private final Handler handler = new Handler();
    /**
     * Each run copies the service position to the seek bar and time text, then reschedules itself
     * one second later while the service is playing; once playback pauses or stops the chain ends
     * until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if(audioService != null) {

                if(seekBar != null) {

                    int currentPosition = audioService.getPosition();

                    // keep TextView and SeekBar position in sync
                    // with that of the Service.
                    String positionText;

                    // A position of -1 means the service has none, so the text shows "0:00".
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        positionText = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(positionText);
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        positionText = "0:00";
                        setCurrentTimeText(positionText);
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * 引导服务的连接
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Takes the service from the binder's reference, then restores the seek bar and blinker
        // and reconciles playlists: if the service has no or an empty playlist it receives ours
        // without autoplay; if it already holds the same playlist, this screen adopts the
        // service's instance. A pending refresh then starts track 0.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder; any other binder type makes this cast throw.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A connection made while paused starts the blink at once, because no Paused broadcast
            // will arrive for a state already reached.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    // Start position 0 and autoplay off hand over the playlist without starting
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(audioPlaylist))
                {
                    // After this assignment the screen and the service refer to one Playlist
                    // object, so index changes made by either side are seen by the other.
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        ((PlaylistAdapter) adapter).setPlaylist(audioPlaylist);
                }
                // refreshPending is consumed here or in setupList, whichever runs with both a
                // playlist and a service.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Indicators are drawn after connecting because loadShuffleMode and loadRepeatMode can
            // fall back to the service's modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Stopping the blinker alone could leave the time hidden, so callers that stop it also
            // set the view back to VISIBLE.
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
     * 服务器的广播接收器
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Every action is ignored unless the service is playing this screen's playlist, so broadcasts
     * about another playlist leave this UI untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.garbevik.acdc.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.garbevik.acdc.extra.STATE");
                    intent.getIntExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws on any other string or on null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state)
                    {
                        // Preparing resets position and time to zero and already shows the pause
                        // button, before playback reports Playing.
                        case Preparing:
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        // onStop nulls seekBar, so the view is looked up again when a Stopped
                        // broadcast comes first after a restart.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Example: statusText "Song A" is cleared to ""; if it equals the
                            // no_track text it stays, keeping that message visible.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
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
                        // Paused keeps the last position shown and starts the blink instead of
                        // resetting.
                        case Paused:

                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows show playback state, so every state broadcast redraws the list;
                    // recyclerView is set in onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing extra gives position 0.
                        int position = intent.getIntExtra("com.garbevik.acdc.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        String positionText = TimeFormatter.format(position);

                        setCurrentTimeText(positionText);
                    }
                }
                else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT");

                    // An empty or absent text shows the no_track message instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        // While stopped, a title that is not the no_track message is blanked,
                        // matching the Stopped branch above.
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText ="";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.garbevik.acdc.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do for a track change
                }
                else if ("com.garbevik.acdc.broadcast.ERROR".equals(action))
                {
                    // The error text takes the place of the track title; a broadcast without a
                    // message leaves the title as it was.
                    String errorMessage = intent.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    /**
     * Looks the view up once and keeps it; onStop does not clear this one.
     */
    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * statusText is recorded before the view lookup, so the text survives for saving even when the
     * view is not inflated.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Looks the indicator up on each call; a missing view makes this a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only recolours, keeping whatever drawable is set; the other modes also
                // reset the drawable to the shuffle icon.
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

    /**
     * Applies the mode to the screen's playlist and to the service's, repaints the indicator,
     * stores PLAYLIST_MODE and shows the toast if any.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's playlist is updated too, so the new mode affects playback even when it is
        // a different object from this screen's playlist.
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When isEqualTo reports the service's playlist equal to ours, which was just
                // shuffled above, a second shuffle is skipped.
                if (playlist == null || !audioServicePlaylist.isEqualTo(playlist))
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The same preference file is read by loadShuffleMode and loadRepeatMode; mode 0 is
        // MODE_PRIVATE, and commit writes synchronously before the toast.
        SharedPreferences prefs = this.getSharedPreferences("com.garbevik.acdc.AudioActivity", 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon,
     * ALL_TRACKS the plain icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the playlist, repaints the indicator and
     * stores REPEAT_MODE in preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // Without a connected service only the playlist and the preference change; the service
        // receives the mode when loadRepeatMode is applied to a playlist it gets later.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getSharedPreferences("com.garbevik.acdc.AudioActivity", 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * One Toast object is created lazily and reused, so each message replaces the text of that
     * toast rather than creating a new one per call.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            // The initial empty text is overwritten before show.
            if (toast == null)
                toast = Toast.makeText(this, "",Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Even when playing is true, the pause button appears only if the service is playing this
     * screen's playlist; otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Show either the play or the pause button, not both.
        boolean show = playing && isPlayingCurrentPlaylist();
        // Both buttons are looked up lazily and cached.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Whether the given URL differs from the last one whose info failed to load.
    private boolean isNewHtml(String html)
    {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    // True if the cached copy of the given URL exists on disk.
    private boolean isCachedFileAvailable(String fileUri)
    {
        // A null service or a null or empty URI gives false without touching the disk.
        return cacheService != null && fileUri != null && fileUri.length() > 0
                && new File(cacheService.getFilePath(fileUri)).exists();
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed to requestPermissions; a grant applies
     * the stored row, while a denial or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is dropped after any result, including codes passed to super.
        pendingPermissionCode = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * 50 is the request code requestWriteSettingsPermission uses for the system write-settings
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // With settings writable, the stored request continues to the storage-permission
                // step.
                if ((pendingPermissionCode != -1) && (pendingPermissionIndex != -1))
                {
                    checkStoragePermissionAndSet(pendingPermissionCode, pendingPermissionIndex);
                }
            }
            else
            {
                // Returning without the write-settings grant abandons the request.
                pendingPermissionCode = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            // Play hands this screen's playlist to the service and starts it at the playlist's
            // current index; nothing happens until the service has connected.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    /**
                     * 开启音乐播放服务
                     */
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Example: with the playlist's current index at 3 the service is asked to play
                    // track 3; with no playlist it gets 0.
                    intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if(audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            // In all these cases, if the service is running it'll update the UI
            // state, and if not the buttons should have been hidden anyway.
            else if (id == R.id.prev)
            {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the list is redrawn.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    // playlist can be null while an expandable playlist is still loading.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The stored preference, not the playlist field, decides the current mode, so the
                // toggle follows what was last saved.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode)
                {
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
     * The group id chooses the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the row position, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Invalid positions get no menu at all.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio.
            if (ringtoneEnabled && isPhoneDevice())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the row position and the group id selects the action; positions -1 and
     * unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item id -1 marks an entry that is not tied to a row.
        int position = item.getItemId();

        boolean handled;

        if (position != -1)
        {
            handled = true;

            switch (item.getGroupId())
            {
                case 1:     // set as ringtone

                    if(ringtoneEnabled) {
                        // If system settings are writable the request goes straight to the storage
                        // check; otherwise the write-settings screen is requested first and
                        // onActivityResult resumes it.
                        if (canWriteSettings())
                        {
                            checkStoragePermissionAndSet(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:     // set as notification sound

                    if(notificationEnabled) {
                        if (canWriteSettings())
                        {
                            checkStoragePermissionAndSet(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:     // set as alarm sound

                    if(alarmEnabled) {
                        if (canWriteSettings())
                        {
                            checkStoragePermissionAndSet(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:     // share

                    if(shareEnabled) {

                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                // Share text comes from nowPlayingText; an item with neither title
                                // nor URL falls back to "listening to" plus the app label.
                                String nowPlayingText = nowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0)
                                {
                                    nowPlayingText = getString(R.string.listening_to,ColorUtils.getLabel(this,appNameResId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                case 6:

                    // 获取当前曲目信息
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if(audioItem != null) {
                            audioItem.type.isLiveStream();

                            // pendingTrackItem must be set before showDialog, because
                            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO reads it to start the
                            // lookup.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download with autoplay: through the bound cache service when there is one,
                // otherwise by an explicit DOWNLOAD intent carrying the URL and AUTOPLAY true.
                case 11:

                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Live streams and items that are not cacheable are skipped.
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                            String fileUri = audioItem.url;
                            if(cacheService != null) {
                                cacheService.download(fileUri,false,true);
                            }
                            else {
                                // The application context is used so the started service is not
                                // tied to this activity.
                                Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garbevik.acdc.extra.FROM_URI", fileUri);
                                intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same download path as group 11 but with autoplay off.
                case 12:

                    if(playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            String fileUri = audioItem.url;
                            if(cacheService != null) {
                                cacheService.download(fileUri,false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garbevik.acdc.extra.FROM_URI", fileUri);
                                intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent path for it.
                case 13:

                    if(playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            String fileUri = audioItem.url;
                            cacheService.cancelDownload(fileUri);
                        }
                    }
                    break;

                // Groups 14 and 15 both start playback at the row.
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
                // Pause and stop (group 17) act only when the row is the current track of the
                // playlist the service is playing.
                case 16:

                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        // Autoplay is switched off before the pause or stop is sent.
                        if (isThisPlaylist && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:

                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (isThisPlaylist && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:

                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean needUpdate = false;

                        // Restart from the beginning: the playing row is seeked to 0 and its saved
                        // cache progress reset; any other row only has its cached progress reset,
                        // which needs the cache service.
                        if (isThisPlaylist && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setProgress(playlist.urlAt(position), 0);
                            needUpdate = true;
                        }
                        else if (cacheService != null)
                        {
                            // Resetting cached progress changes what a row shows, so the list is
                            // redrawn.
                            cacheService.setProgress(playlist.urlAt(position), 0);
                            needUpdate = true;
                        }
                        if (needUpdate)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the row's cached file, through the bound cache service or by a DELETE
                // intent when none is bound.
                case 19:

                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {

                            String fileUri = audioItem.url;
                            if(cacheService != null) {
                                cacheService.deleteCachedFile(fileUri);
                            }
                            else {
                                Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garbevik.acdc.extra.FROM_URI", fileUri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Selects the row, hands the playlist to the service and starts playback at that index; with
     * no connected service only the selection changes.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            // The index moves before the item is fetched, so the list shows the new selection even
            // if nothing plays.
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item is taken from the adapter; with no adapter nothing is played.
        AudioItem audioItem = adapter != null ? (AudioItem) ((PlaylistAdapter)adapter).getItem(position) : null;
        if (audioItem != null)
        {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar fetch the service's
                // now-playing text, since it asks only when trackTitleView is null.
                trackTitleView = null;
                // When not yet bound, the same play intent is used to bind, and onServiceConnected
                // refreshes the UI.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    // no onServiceConnected() call when service already bound,
                    // so need to manually reset UI
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Row taps play the track; negative positions such as -1 are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        // -1 is the value RecyclerView uses for no position.
        if (position >= 0)
        {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The order matters: the controls stub is inflated before the buttons are looked up, the
     * recycler is set up before any playlist reaches setupList, and saved state is restored before
     * the playlist source is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio233288_activity_title);

        // The stub is found only on the first inflation; after that it is replaced by the inflated
        // controls.
        ViewStub controlsViewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlsViewStub != null)
        {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout, which
            // onToolbarSwatchReady looks up as music_controls.
            controlsViewStub.setInflatedId(-1);
            View controlsView = controlsViewStub.inflate();
            if (controlsView == null)
            {
              controlsViewStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if( playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if( pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The layout must contain the recycler; later code calls it without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name as not yet resolved.
        if (appNameResId == -1)
            appNameResId = ColorUtils.getAppNameResId(this);

        boolean isNewArticle = false;
        // State comes back in the same keys onSaveInstanceState writes.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup marks the restart as an article restore, which forces an immediate
            // playlist reload below.
            if (pendingTrackItem != null)
                isNewArticle = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            // A saved title is put back on screen at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // refreshPending starts false on every creation; playTrackAt(0) runs only after something
        // sets it.
        refreshPending = false;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // completes the setup.
        if (Audio233288_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                // On a fresh start expandability is computed here, and it decides whether the
                // refresh action is needed.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio233288_track_types, R.array.Audio233288_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Expansion in progress shows the refresh spinner again.
            if (Audio233288_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        else
        {
            // Expandable playlists are loaded asynchronously; others are built here directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio233288_track_types, R.array.Audio233288_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // PlaylistLoaded receiver sets up list, etc
                long maxAgeMilliseconds = (!showingTrackInfo && !isNewArticle) ? 86400000L : 0; // once daily, otherwise on demand
                // 86,400,000 ms is 24 hours; showing track info or restoring a pending lookup
                // passes 0 instead.
                loadPlaylist(maxAgeMilliseconds);
            }
            else
            {
                // A fixed id lets isSamePlaylist match this playlist with the one the service may
                // already hold.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio233288/playlist_715705_547916_233288";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio233288_track_files, R.array.Audio233288_track_titles, R.array.Audio233288_track_descriptions, R.array.Audio233288_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.owner = getClass().getName();
                // The list is set up at once because no manager broadcast will follow for a
                // resource playlist.
                playlist = resourceBuilder.build();
                setupList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is placed into the contentAdLayout view.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take colours from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Installs the manager's loaded or expanded playlist, starts an expansion when loading failed,
     * and hides the refresh spinner after expansion or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garbevik.acdc.Audio233288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean needSyncPlaylist = true;
                // Decided against the old playlist before it is replaced: false when no service is
                // connected, or when the service holds a playlist that is not this one.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    needSyncPlaylist = false;
                }

                // The stored modes override whatever modes the loaded playlist carries.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio233288_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the new playlist with its playing track selected, before
                    // the list is rebuilt.
                    syncServicePlaylist(playlist);

                    setupList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // A freshly loaded playlist is written back through the manager at once.
                    savePlaylist();

                    // needSyncPlaylist can be true only with a connected service, so audioService
                    // is not null here.
                    if (needSyncPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Blinking restarts when the service is paused on this playlist, since the
                    // seek bar was just rebuilt.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.garbevik.acdc.Audio233288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the playlist is expanded from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.garbevik.acdc.Audio233288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED, except that the manager saves after expanding,
                // so no save is sent here.
                boolean needSyncPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    needSyncPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio233288_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (needSyncPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden whether or not an expanded playlist arrived.
                hideRefreshAction();
            }
            else if ("com.garbevik.acdc.Audio233288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.garbevik.acdc.Audio233288.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS");
                if (errorText != null)
                {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch (status)
                    {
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

    // Hands a freshly loaded playlist to the service, keeping the playing track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no connected service or no new playlist nothing happens.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                // Playlist.prepare is called before the comparisons below.
                Playlist.prepare();
                // When the service's playlist differs from ours but is the same playlist by id,
                // the playing track is located in the new one; a service playing another playlist
                // returns early and keeps its own playlist.
                if (!audioPlaylist.isEqualTo(playlist))
                {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Select the playing track in the new playlist, if it's there
                    int index = audioPlaylist.getCurrentIndex();
                    // Example: the service playlist's index 2 holds item X but the service is
                    // playing Y, so Y is searched in the new playlist, first as the same item and
                    // then by URL.
                    if ((index == -1) || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null)
                        {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) // try for same playing file in different item objects (i.e. song and podcast)
                            {
                                index = newPlaylist.indexOfUrl(playingItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's state, which saveListPosition later stores
                // as playerState.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.garbevik.acdc.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.garbevik.acdc.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Gate used by the receivers and the controls: true only with a connected service whose
     * playlist is this screen's playlist by isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * onCreateDialog and onPrepareDialog switch on these two ids.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    private AudioService audioService;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; saved so the info dialog can be
     * rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate reads the display rotation.
     */
    int rotation = -1;

    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * On connection the cache service switches to this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio233288_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className)
        {
            // cacheService keeps its last reference; only the bound flag and the handle are
            // cleared.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * -1 means take the active colour from the toolbar theme's text colour; any other value is
     * used as is. The inactive colour is derived from the active one, controls and times get the
     * active colour and the two indicators the inactive one.
     */
    private void applyColorTheme(int activeColor)
    {
        // If the theme attribute resolves to 0, activeColor keeps its previous value.
        if (activeColor == -1)
        {
            int currentTheme = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
            if (currentTheme != 0)
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,currentTheme));
        }
        else
            this.activeColor = activeColor;

        // The inactive colour starts equal to the active one and is replaced only when a toolbar
        // theme resolves.
        int selectedTheme = this.activeColor;
        inactiveColor = selectedTheme;
        int currentTheme = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
        if (currentTheme != 0)
            inactiveColor =  ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this,currentTheme),this.activeColor);

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.activeColor);

        button = (ImageView)findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        // Indicators start inactive; updateShuffleIndicator and updateRepeatIndicator recolour
        // them for the stored modes.
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.activeColor);
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // Without a telephony service, assume it is a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so this is true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Stores the request, then asks whether to open the system write-settings screen;
     * onActivityResult continues or drops the request.
     */
    private void requestWriteSettingsPermission(int code, int index)
    {
        pendingPermissionCode = code;
        pendingPermissionIndex = index;
        // The same listener serves both buttons, so it switches on which button was pressed.
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: URI opens the settings entry for this app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garbevik.acdc"));
                                // 50 is matched in onActivityResult.
                                startActivityForResult(intent, 50);
                                break;
                            // Cancel, or any button other than OK, drops the pending request.
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionCode = -1;
                        pendingPermissionIndex = -1;
                    }
                }
        );
    }

    /**
     * Stores the request so onRequestPermissionsResult can find the row, then either explains and
     * asks, asks directly, or applies the sound at once when storage access is already granted.
     */
    private void checkStoragePermissionAndSet(int code, int index)
    {
        // Stored before any prompt, because the dialog listener and the permission result run
        // later.
        pendingPermissionCode = code;
        pendingPermissionIndex = index;

        // Without storage permission the sound is not set now; it is set from
        // onRequestPermissionsResult on a grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code, not the argument, is the request code,
                                        // so the result maps back to 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio233288.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                                        break;
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingPermissionCode = -1;
                                pendingPermissionIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        }
        else
        {
            // Permission has already been granted
            switch (code)
            {
                // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
                case 1:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no permission result will arrive to clear them.
            pendingPermissionCode = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by button id; back or an outside
     * tap triggers cancelListener.
     */
    private void showPermissionDialog(String messageText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Binds the service once, registers each receiver once, then syncs the seek bar; onStop undoes
     * the binding and registrations.
     */
    @Override
    protected void onStart(){
        super.onStart();
        // Read on each start so a preference change applies when returning to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind still pending from playTrackAt is not repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.garbevik.acdc.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, and onStop nulls it after
        // unregistering, so it is never registered twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.garbevik.acdc.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.garbevik.acdc.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.garbevik.acdc.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.garbevik.acdc.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.garbevik.acdc.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // Receives load, expand, save and error results of Audio233288_PlaylistManager.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garbevik.acdc.Audio233288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garbevik.acdc.Audio233288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garbevik.acdc.Audio233288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garbevik.acdc.Audio233288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garbevik.acdc.Audio233288.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // set the seekbar info
        updateSeekBar();
    }

    /**
     * Requires mounted external storage, a valid row, a track that is not a live stream and, for
     * ringtones, a phone device; if all hold it starts SetRingtoneService with the item, the
     * playlist folder and the sound type, otherwise it shows a toast.
     */
    private void setItemAsSound(int index, int ringtoneType)
    {
        final String state = Environment.getExternalStorageState();
        // Checked first, so without storage only the storage message appears, naming the sound
        // type.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                // Out-of-range positions give null and the "could not get selected item" toast.
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null)
                {
                    // A live stream cannot be saved as a sound.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // do not allow setting ringtones while not on a phone
                        if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // Work is handed to SetRingtoneService; its outcome is broadcast to
                            // the actions SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; the callers here pass only
     * those three.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String ringtoneTypeName = null;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            // Any other type throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }

        return ringtoneTypeName;
    }

    /**
     * Seeds the manager with an empty playlist carrying the fixed id, stored modes and owner, asks
     * it to expand the resource arrays and save the result to the JSON file, and shows the refresh
     * spinner; PLAYLIST_EXPANDED brings the result back.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.garbevik.acdc.Audio233288.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233288_PlaylistManager.class);
        // The id matches the one used in onCreate, so the expanded playlist counts as the same
        // playlist as before.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio233288/playlist_715705_547916_233288";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.owner = getClass().getName();
        // The seeded playlist is stored before the EXPAND intent is sent, and
        // PlaylistManagerReceiver later reads it with getCurrentPlaylist.
        Audio233288_PlaylistManager.setCurrentPlaylist(builder.build());
        // The service gets resource ids, not contents, of the four arrays.
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233288_track_files);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233288_track_titles);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233288_track_descriptions);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233288_track_types);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233288_playlist.json");
        // Saving after expanding lets the next loadPlaylist read the file instead of expanding
        // again.
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMilliseconds as the allowed
     * age; the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.garbevik.acdc.Audio233288.PlaylistManager.action.LOAD", null, this, Audio233288_PlaylistManager.class);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233288_playlist.json");
        // onCreate passes one day or 0; onRestart passes one day.
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The stored REPEAT_MODE wins; with no stored value the default name OFF is used, and a stored
     * name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = this.getSharedPreferences("com.garbevik.acdc.AudioActivity", 0);
        // Falls back to the playlist, then the service, when the preference yields nothing.
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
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
     * Same rules as loadRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;

        // The file name matches the one setPlaylistMode writes to.
        SharedPreferences prefs = this.getSharedPreferences("com.garbevik.acdc.AudioActivity", 0);
        if (prefs != null)
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (playlistMode == null)
        {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Only expandable playlists are refreshed on return: the ad is refreshed, an EXPANDED status
     * triggers a new expansion and a SAVED status a load allowing one day of age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            // Other statuses leave the playlist as it is.
            PlaylistStatus status = Audio233288_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Set when the activity is being kept across a configuration change; onPause sets it back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position is stored on every pause so setupList can scroll back to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    /**
     * Stores the first fully visible row (0 when none), plus the playlist's player state and
     * current index, in this activity's private preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = 0;
            // -1 comes back when no row is fully visible, for example with an empty list.
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == -1)
                visibleIndex = 0;
            index = visibleIndex;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor prefEditor = preferences.edit();
                if (prefEditor != null)
                {
                    prefEditor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // playerState must be non-null here, because its name() is taken.
                        prefEditor.putString("playerState", playlist.playerState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Only listIndex is read back; the player state and track are stored but not used here.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, restores the saved scroll
     * position, and consumes a pending refresh by playing track 0.
     */
    private void setupList()
    {
        if (recyclerView != null)
        {
            // The adapter receives this activity as context and as both listeners, and the row
            // layout for this screen.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,this, playlist, R.layout.audio_list_row_audio233288));
            }
            else
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
            // Scrolling happens after the playlist is attached so the saved row exists.
            restoreListPosition();

            // refreshPending needs both a playlist and a service; otherwise it waits for
            // onServiceConnected.
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback restarts only when the service is stopped, or paused on another
                // playlist; a paused session of this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Keys match the ones onCreate reads; the track-info scroll offset is taken live while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Without the dialog showing, the previously stored trackInfoScrollY is not written, and
        // onCreate reads 0 by default.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * The share action is always shown on the bar when enabled; the refresh item stays only when
     * needRefreshAction is set, and a spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing off the share item is removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // showRefreshAction called before the menu existed set startProgressOnReady; it is
        // honoured here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise it records the request
     * so onCreateOptionsMenu starts the spinner once the item is there.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnReady = false;
        }
        else
            startProgressOnReady = true;
    }

    /**
     * Builds the track-info dialog around a freshly inflated view and the indeterminate progress
     * dialog; onPrepareDialog fills or starts them on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate, since the lookup reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling removes the dialog so the next request builds a fresh one;
                        // with no task running, the cancel only closes it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Re-finds the seek bar each call, enables it only while the service plays this playlist,
     * copies duration, position and total time, starts the one-second updater if playing and
     * installs the user-seek listener.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // For any other playlist the bar is disabled and left as it was.
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                // Without a track the bar is reset to 0 and its max is left unchanged.
                if(audioService.hasTrack())
                {
                    int maxPosition = 0 ;
                    maxPosition = audioService.getDuration();
                    seekBar.setMax(maxPosition);

                    // The title is fetched only when the view cache was cleared, by playTrackAt or
                    // onStop.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Position -1 shows as 0 with "0:00".
                    int currentPosition = audioService.getPosition();

                    // keep TextView and SeekBar position in sync
                    // with that of the Service.
                    String positionText;

                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        positionText = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(positionText);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                        setCurrentTimeText(positionText);
                    }

                    // A duration of -1 shows "0:00" as the total time.
                    maxPosition = audioService.getDuration();
                    if(maxPosition != -1) {
                        positionText = TimeFormatter.format(maxPosition);
                        setTotalTimeText(positionText);
                    }
                    else
                    {
                        positionText = "0:00";
                        setTotalTimeText(positionText);
                    }

                    // The updater chain starts only while playing; the Playing broadcast calls
                    // this method again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only changes made by the user seek, so the updater's setProgress calls do not
                // feed back into the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser) {
                            if (audioService != null) {
                                // When the service is not playing this playlist the drag only
                                // changes the time text.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String positionText = TimeFormatter.format(progress);
                                setCurrentTimeText(positionText);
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

                // The buttons follow the service's state, not the last broadcast.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * For track info it fills the title and shows each optional row only when its text is
     * non-empty; for the progress dialog it starts the lookup for pendingTrackItem, or posts an
     * error task when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Runs on every show, so reopened dialogs reflect the latest fields.
        if (id == DIALOG_TRACK_INFO)
        {
            if(showingTrackInfo) {

                if (trackInfoView != null) {
                    TextView textView = null;

                    // A missing title shows the track_has_no_title string.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }
                    View lineView;

                    // Each optional section has a heading, a divider line and a text view that are
                    // shown or hidden together.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll offset is restored only when a description exists, since
                            // only then can the content need scrolling.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == DIALOG_GETTING_TRACK_INFO) {

            // 启动一个track信息AsyncTask; html基于item
            final AudioItem audioItem = pendingTrackItem;

            // A restored activity with no pending item shows an error instead of a lookup.
            if(audioItem != null) {

                // Live streams are queried remotely, files locally, and assets through the asset
                // manager.
                if(audioItem.type.isLiveStream()) {

                    // A URL equal to lastBadHtml skips the remote query and shows empty info at
                    // once.
                    if (isNewHtml(audioItem.url)) {
                        pendingTrackItem = audioItem;
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio233288TrackListener(this, audioItem));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.url});
                    } else {
                        // TrackInfo2.empty() makes showTrackInfo fill only the title and
                        // description.
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingTrackItem = audioItem;
                    TrackCallback callback = new Audio233288TrackInfoCallback(this, audioItem);

                    // Assets are opened as file descriptors; the playlist folder, when set,
                    // prefixes the path.
                    if (audioItem.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String filename = audioItem.url;
                            // Example: folder "music" and url "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String relativePath = (playlist != null) ? playlist.folder : null;
                            if ((relativePath != null) && !"".equals(relativePath))
                                filename = relativePath + "/" + filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // If the asset cannot be opened, the task and pending item are cleared
                            // and Audio233288ShowTrackInfoTask is posted to the handler.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Audio233288ShowTrackInfoTask(this, audioItem));
                        }
                    }
                    else
                    {
                        // Any item that is neither a live stream nor an asset is read as a local
                        // file by its URL.
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{audioItem.url});
                    }
                }
            }
            else if (handler != null)
            {
                // The error task is posted rather than run, so it runs after this dialog
                // preparation returns.
                handler.post(new Audio233288ShowErrorTask(this));
            }
        }
    }

    /**
     * Called with a lookup's result; it fills the info fields and swaps the progress dialog for
     * the info dialog on the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Cleared at once, so a save or a cancel after the lookup finds no request pending.
        trackInfoTask = null;
        pendingTrackItem = null;

        // The work is posted because callers may not be on the UI thread.
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the progress dialog so a later request creates a new
                    // one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Compared by reference: only the exact TrackInfo2.empty() object counts as
                    // empty here.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item "Radio One" with song "Song X" gives "Radio One", two line
                        // separators, then "Song X"; an empty song title gives just "Radio One".
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;
                        // Five lines: online or offline, current and unique listeners, peak,
                        // maximum and bitrate; online counts as true for any non-zero value.
                        trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + lineSeparator
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + lineSeparator
                                + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // We can't know these, so blank them out...
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // The description comes from the playlist item, not from the lookup.
                    trackInfoDescription = audioItem.description;

                    // A new result always opens at the top.
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the rows.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null)
        {
            SubMenu submenu = shuffleModeMenuItem.getSubMenu();
            if (submenu != null)
            {
                // Any shuffle mode other than SHUFFLE checks the off entry.
                int menuId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                switch(shuffleMode)
                {
                    case SHUFFLE:
                        menuId = R.id.shuffle_mode_on;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = submenu.findItem(menuId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu submenu = repeatModeMenuItem.getSubMenu();
            if (submenu != null)
            {
                // Unknown repeat modes check the off entry.
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch(repeatMode)
                {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = submenu.findItem(menuId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles share, stop, refresh, mode and current-track items; shuffle items and unhandled ones
     * also go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
                String nowPlayingText = "";
                // Share text prefers the service's track, then the selected playlist item, then
                // "listening to" with the app label.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, trackTitle);

                    // The URL is appended only when the item allows it, separated by a space.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += audioItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // nowPlayingText returns "" for an item with neither title nor URL, which
                    // leads to the app-label fallback.
                    nowPlayingText = nowPlayingText(playlist.getCurrentItem());
                }

                // An empty result at this point selects the app-label text.
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to,ColorUtils.getLabel(this,appNameResId));
                }

                Intent articleIntent = new Intent(android.content.Intent.ACTION_SEND);
                articleIntent.setType("text/plain");
                articleIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(articleIntent);

                handled = true;
                break;

            // Stop is sent only with a connected service, but the item counts as handled either
            // way.
            case R.id.stop:

                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // The list position is saved first so the rebuilt list scrolls back to it.
            case R.id.refresh:

                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Do not mark as handled, so super is also called.
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Do not mark as handled, so super is also called.
                break;
            // Repeat items need a playlist; without one they are not marked handled and go to
            // super.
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
            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
        }
        // Handled items skip super.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Formats "title (album, artist, year)" with only the present tags, optionally followed by the
     * URL, wrapped in the listening_to string; returns "" when nothing is known.
     */
    private String nowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";
        // Example: title "T", no album, artist "A", year "1999" gives "T (A, 1999)"; no title but
        // URL "u" gives "u".
        if (audioItem != null)
        {
            if ((audioItem.title != null) && (audioItem.title.length() > 0))
            {
                nowPlayingText = audioItem.title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // Any one of the three tags opens the parenthesised part.
                boolean haveProperTags = haveAlbum || haveArtist || haveYear;   // any of the 3 constitutes a "tag set"

                if (haveProperTags)
                {
                    nowPlayingText += " (";
                    if (haveAlbum)
                    {
                        nowPlayingText += album;
                        if (haveArtist)
                        {
                            nowPlayingText += ", " + artist;
                        }
                        if (haveYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        nowPlayingText += artist;
                        if (haveYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // The URL is added only when the item allows showing it.
                if (audioItem.showsUrl())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += audioItem.url;
                }

            }
            else if ((audioItem.url != null) && (audioItem.url.length() > 0))
                nowPlayingText = audioItem.url;
        }

        // An empty text stays empty so callers can detect it and use their own fallback.
        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    /**
     * Cancels a running lookup and drops the service reference; unbinding was already done in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Later code that checks audioService for null treats the screen as having no service.
        audioService = null;
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds the
     * service, unregisters the receivers, clears cached views and hides the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Skipped while the manager is saving or expanding, because an expansion saves its own
        // result.
        if (playlistExpandable && !Audio233288_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling lets the sync loop stop at its next isCancelled check.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is also undone, so no connection arrives after stop.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again after restart, in case they were recreated.
        trackTitleView = null;
        seekBar = null;

        // Clears startProgressOnReady too, so a later menu creation does not restart the spinner.
        hideRefreshAction();
    }

    /**
     * Collapses the refresh action view if present and forgets any deferred request to show it.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressOnReady = false;
    }

    /**
     * Publishes the playlist to the manager and asks it to write the same JSON file that
     * loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.garbevik.acdc.Audio233288.PlaylistManager.action.SAVE", null, this, Audio233288_PlaylistManager.class);
        intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233288_playlist.json");
        // The playlist is set before the SAVE intent is sent.
        Audio233288_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * -1 as toolbarColor means no colour, leaving the controls background unchanged; the text
     * colour goes to applyColorTheme, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor)
    {
        // Only a real colour is stored and painted onto the controls bar.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        // Runs even without a toolbar colour, so the control tints follow the theme.
        applyColorTheme(toolbarTextColor);
    }

}
