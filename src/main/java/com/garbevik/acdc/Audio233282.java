/*
 * Runs one screen that lists a fixed set of audio tracks and controls their playback through a
 * bound AudioService, with play, pause, previous, next, seek, shuffle and repeat controls. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded,
 * expanded and saved by Audio233282_PlaylistManager, which answers through broadcasts that
 * PlaylistManagerReceiver turns into a new playlist. onStart binds the service and registers the
 * receivers, and onStop undoes both, so service-driven UI updates happen between those calls and
 * only while the service plays this screen's playlist. Shuffle and repeat modes live in shared
 * preferences and are copied to both the screen's and the service's playlist. Row context menu
 * selections set ringtones through a settings-permission then storage-permission chain, share
 * text, open a track info dialog and act on the audio cache.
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

/**
 * Implements the button listener and the adapter's row click and context menu callbacks itself, so
 * this activity is passed wherever the layout and PlaylistAdapter need a listener.
 */
public class Audio233282 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Key for the shuffle mode's enum name in the PREFS_NAME file; getShuffleMode turns it back
     * with valueOf, so a stored string that is no ShuffleMode constant makes that call throw
     * IllegalArgumentException.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key for the repeat mode's enum name, written by setRepeatMode with name() and read by
     * getRepeatMode with valueOf, the same pairing as the shuffle key.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Name of the shared preferences file holding both modes; it is separate from the per-activity
     * getPreferences file that savePlaylistState uses for list position and player state.
     */
    private static final String PREFS_NAME = "com.garbevik.acdc.AudioActivity";
    /**
     * String resource id for the label used in fallback share text; -1 means not resolved yet, and
     * onCreate fills it from ColorUtils.getAppNameResId.
     */
    int fallbackTitleId = -1;
	/** Context menu for list item */
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Each context menu item uses one of these as its group id and the row position as its item
	 * id, so onContextItemSelected switches on the group and reads the track index back from
	 * getItemId.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Cache and playback control groups are handled by the same switch in onContextItemSelected,
	 * so every group value must stay distinct from all the others.
	 */
	private static final int MENU_GROUP_CACHE_STREAM = 11;
	private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int MENU_GROUP_CACHE_QUEUE = 13;
	private static final int MENU_GROUP_CONTROL_PLAY = 14;
	private static final int MENU_GROUP_CONTROL_RESTART = 15;
	private static final int MENU_GROUP_CONTROL_PAUSE = 16;
	private static final int MENU_GROUP_CONTROL_STOP = 17;
	private static final int MENU_GROUP_CONTROL_REWIND = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;
	@SuppressWarnings({"unused", "FieldCanBeLocal"})
    private static boolean ready = true;
	@SuppressWarnings("FieldCanBeLocal")
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Track whose info is being fetched; set before showDialog(3), saved in the bundle under
     * GettingTrackInfo, and cleared when the result is shown, the progress dialog is cancelled or
     * the asset cannot be opened.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the track info dialog (id 2) is open; its OK button and cancel clear it, and
     * onCreate uses it to load the playlist with a zero age tolerance.
     */
    boolean showingTrackInfo;
    /**
     * Background task filling the track info; onDestroy and the progress dialog's cancel listener
     * cancel it, and showTrackInfo drops the reference once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Vertical scroll of the track info text, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog so a recreated screen reopens the dialog at the same spot.
     */
    int trackInfoScrollY;
    /**
     * Track info texts written by showTrackInfo, read by onPrepareDialog for dialog 2 and carried
     * across recreation through the bundle; an empty or null value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Html of the last bad URL, used to avoid requesting the same URL again
    volatile String lastBadHtml;
    /**
     * When true, the next refreshPlaylistView with a connected service, or the next service
     * connection, starts track 0; onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set when the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean configChangePending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item found in onCreateOptionsMenu; null before the menu exists or when the
	 * refresh item was removed, in which case spinner requests are deferred.
	 */
	private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed; onCreateOptionsMenu consumes
     * it by calling startRefreshSpinner, and stopRefreshSpinner clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Playlist shown by the adapter; it may be replaced by the service's own instance on connect
     * or by the manager's list after a load or expand broadcast.
     */
    private Playlist playlist;
	/**
	 * Service instance obtained through the binder in onServiceConnected; null until then and
	 * cleared only in onDestroy, so every use checks it first.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind a second time; onStop unbinds when either flag is set and resets both.
	 */
	private boolean serviceBindRequested;
	private CacheSession cacheServiceHolder;
	/**
	 * Cache service instance, null unless cacheConnection has connected; cache actions fall back
	 * to starting AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Cache state sync task; onStop cancels it so it stops walking the playlist.
	 */
	private AudioCacheSyncTask cacheSyncTask;
	/** Receives broadcasts from AudioService */
	private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receivers are created and registered in onStart only when null, and unregistered and nulled
     * in onStop, which keeps registration balanced across restarts.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /** Main UI elements */
    private SeekBar seekBar;
    /**
     * Text and button views are looked up lazily by their setters and kept for reuse until onStop
     * clears some of them.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;      // Dialog view
    /**
     * True when the track arrays need expanding by the playlist manager rather than being built
     * directly; decides whether onRestart, onStop and the options menu talk to the manager.
     */
    private boolean playlistExpandable;
	// When we set ringtones from a track and need to ask for
	// a permission, we store the arguments here so that we can
	// re-run the last request.
	private int pendingPermissionArg1 = -1;
    /**
     * Track index paired with pendingPermissionArg1 (1 ringtone, 2 notification, 3 alarm); -1 in
     * either means nothing is pending, and each end of the permission flow resets both.
     */
    private int pendingPermissionArg2 = -1;
    /**
     * Single reused toast, so a new message replaces the text of the one on screen instead of
     * queuing another.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, skip buttons, title and times; the initial value is replaced by
     * applyToolbarColors from onCreate onward.
     */
    private int activeTint = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat when off; applyToolbarColors derives it from activeTint through
     * ThemeUtils.getInactiveColor.
     */
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * Background color last applied to the music controls from the toolbar swatch.
     */
    private int toolbarColor;
    // The current player type
    @SuppressWarnings("unused")
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Gates for the context menu entries and the share action; all start true and are checked by
     * onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu.
     */
    private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
    /**
     * Toggles the visibility of the current time text each time it fires; startBlinking runs it
     * while paused and stopBlinking stops it and shows the text again.
     */
    private BlinkController titleBlinker;
    /**
     * Visibility applied on the blinker's next run; flipped after each run so runs alternate
     * between visible and invisible.
     */
    private boolean titleVisible = false;
    /** Handler used to post the track info dialog updates to the UI thread. */
    private final Handler handler = new Handler();
    /**
     * Self-rescheduling runnable that moves the seek bar and time text once a second while the
     * service plays.
     */
    private Runnable progressUpdater;
    /**
     * Display rotation read in onCreate from the window manager's default display; stays -1 when
     * no display is returned.
     */
    private int displayRotation = -1;   // orientation value

    /**
     * Last text given to setTrackTitle, saved and restored with the bundle so the title survives
     * recreation; also compared with the no_track string before the title is blanked.
     */
    private String statusText;

    /**
     * Builds the two runnables here because both read fields of this instance; each checks its
     * views for null, so a run before onCreate changes nothing.
     */
    public Audio233282()
    {
	    titleBlinker = new BlinkController(new Runnable()
	    {
		    @Override
		    public final void run()
		    {
		        if (currentTimeView != null)
                {
                    // The current flag is applied first and then flipped, so starting from false
                    // the runs go invisible, visible, invisible and so on.
                    if (titleVisible)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    titleVisible = !titleVisible;
                }
		    }
	    });

        // Started by syncPlayerUi; each run reposts itself after 1000 ms only while isPlaying is
        // true, so the loop ends on its own once playback pauses or stops.
        progressUpdater = new Runnable()
        {
	        @Override
	        public final void run()
	        {
	            if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int progress = audioService.getPosition();
                        // A position of -1 means the service has none yet, so the time text falls
                        // back to 0:00.
                        if (progress != -1)
                        {
                            seekBar.setProgress(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                        else
                        {
                            seekBar.setProgress(progress);
                            setCurrentTimeText("0:00");
                        }

                        // Only update once a second
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
	        }
        };
    }

    /**
     * Example: "Audio" lower-cased gives "audio", so the result is "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called by PlaylistAdapter for a long-pressed row; nothing is added for an invalid position,
     * and every item carries the row position as its id for onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            // A null item still gets the ringtone, notification, alarm and share entries, but with
            // a generic header and no track info entry.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

	            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio as reported by hasTelephony; the other
            // entries only need their enable flags.
            if (ringtoneMenuEnabled && hasTelephony())
	            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
	            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
	            menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
	            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio233282_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screen class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    @Override
    protected boolean isParentReachable()
    {
        return (activityHelper.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Activity setup
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio233282_activity_title);

        // Inflate the music controls ViewStub.
        View v = findViewById(R.id.music_controls);
        // The music_controls view is a ViewStub given the music_controls layout; with NO_ID as
        // inflated id the inflated root keeps its own id, and if inflation returns null the stub
        // is hidden.
        if (v != null)
        {
            ViewStub vs = (ViewStub)v;
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) vs.setVisibility(View.GONE);
        }

        // Play and pause are cached because updatePlayPauseButtons swaps their visibility; prev,
        // next, shuffle and repeat only get this activity as click listener.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

	    // setHasFixedSize tells RecyclerView its own size does not depend on adapter content; the
	    // LinearLayoutManager is kept in a field for restoring and saving the scroll position.
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);

	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

        // Resource used for the fallback share text
        if (fallbackTitleId == -1) fallbackTitleId = ColorUtils.getAppNameResId(this);

        // Restore the current state from the bundle, if available
        boolean gettingInfo = false;
        // State is restored only on recreation; the bundle keys must match onSaveInstanceState
        // exactly, including LastBad7Html and GettingTrackInfo.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a track info fetch was running, which later forces a
            // zero age tolerance for the playlist load.
            gettingInfo = pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing scroll key gives 0, which is the case whenever the info dialog was not
            // open when state was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restored title text is shown at once, before the service has connected.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlaylistRefresh = false;

	    // If the manager is already loading or expanding, no new job is started and its broadcast
	    // reaches the receiver registered in onStart. Only a fresh start recomputes expandability,
	    // since a recreation restored it from the bundle.
	    if (Audio233282_PlaylistManager.isLoadingOrExpanding(this))
	    {
	        if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio233282_track_types, R.array.Audio233282_track_files);
                needRefreshAction = playlistExpandable;
            }
	        // Only an expand shows the spinner; a plain load runs without it.
	        if (Audio233282_PlaylistManager.isExpanding(this))
	        	startRefreshSpinner();
	    }
	    else
	    {
	        // With the manager idle, an expandable playlist is loaded from its saved JSON file,
	        // and a plain one is built synchronously from the resource arrays.
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio233282_track_types, R.array.Audio233282_track_files);
	        if (playlistExpandable)
	        {
		        needRefreshAction = true;
	            // 24 * 3600 * 1000 = 86,400,000 ms, one day, the same tolerance onRestart uses; 0
	            // is passed instead while the info dialog is showing or a fetch is pending.
	            long maxAge = showingTrackInfo || gettingInfo ? 0 : 24 * 3600 * 1000;
	            loadPlaylist(maxAge);
	        }
	        else
	        {
	            // The id string is the same one expandPlaylist gives its builder, and owner is
	            // this class name; shuffle and repeat come from preferences so the built list
	            // starts in the saved modes.
	            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio233282/playlist_715705_547916_233282";
	            // addTracks returns the builder that the remaining settings and build() are
	            // applied to.
	            Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio233282_track_files,
                        R.array.Audio233282_track_titles, R.array.Audio233282_track_descriptions,
                        R.array.Audio233282_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.owner = getClass().getName();
                playlist = resourceBuilder.build();
                // Without a manager round trip the adapter can be set up at once.
                refreshPlaylistView();
            }
	    }

        // We have custom volume controls, so set the volume stream to
        // be the same as the one used by the audio controls.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create the content ad and place the view in the layout.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is read once per creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 means no swatch yet, so theme colors are used until onToolbarSwatchReady supplies
        // real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists talk to the manager on restart: a previously expanded list is
        // expanded again, a saved one is reloaded with a one-day tolerance of 86,400,000 ms, and
        // any other status leaves the list as it is.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio233282_PlaylistManager.readStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called when the activity is about to be recreated for a configuration change; the base
        // class value is passed through unchanged.
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Writing the item only when non-null keeps getParcelable null on restore, which is how
        // onCreate tells that no fetch was running.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll position is read from the live dialog view only while it is showing; otherwise
        // the key is left out and restore yields 0.
        if (showingTrackInfo && trackInfoView != null)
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Each pause writes list position, player state and current track to the activity
        // preferences, then resets configChangePending.
        savePlaylistState();
        configChangePending = false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // cancel(true) interrupts the info task and, per AsyncTask, replaces its onPostExecute
        // with onCancelled.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;

        // Only the reference is dropped here; unbinding already happened in onStop.
        audioService = null;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Whenever the app is re-started the player settings may have changed,
        // so grab them here.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with player type 0, and BIND_AUTO_CREATE creates the
        // service if it is not running; the connection result arrives in playerConnection.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.garbevik.acdc.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The service's five broadcast actions share one receiver, which tells them apart by
        // action in onReceive.
        if (audioServiceReceiver == null)
        {
            // Register to receive IPC messages from the AudioService
            IntentFilter filter = new IntentFilter("com.garbevik.acdc.broadcast.STATE_CHANGED");
            filter.addAction("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garbevik.acdc.broadcast.POSITION_CHANGED");
            filter.addAction("com.garbevik.acdc.broadcast.TRACK_CHANGED");
            filter.addAction("com.garbevik.acdc.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // Outcome broadcasts from SetRingtoneService go to their own receiver.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garbevik.acdc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // All five manager outcomes go to one receiver, so load, expand and error results of jobs
        // started in onCreate or onRestart are seen once the activity is started.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garbevik.acdc.Audio233282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garbevik.acdc.Audio233282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garbevik.acdc.Audio233282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garbevik.acdc.Audio233282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garbevik.acdc.Audio233282.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Ensure the UI is kept in sync each time the activity is brought into view
        syncPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop, but only when the manager reports it is not
        // already saving or expanding.
        if (playlistExpandable)
        {
	        if (!Audio233282_PlaylistManager.isSavingOrExpanding(this))
	            savePlaylist();
	    }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again; audioService keeps its old
        // reference until a new connection replaces it or onDestroy clears it.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forget the UI elements so they are looked up again when the activity is shown
        titleView = null;
        seekBar = null;

        // Collapses the refresh item and drops any deferred spinner request.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestWriteSettingsPermission uses to open the system screen for
        // modifying settings; on return the permission is checked again, and if granted the stored
        // request continues with the storage permission step, else it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionArg1 != -1 && pendingPermissionArg2 != -1)
                    setRingtoneWithPermission(pendingPermissionArg1, pendingPermissionArg2);
            }
            else
            {
                pendingPermissionArg1 = -1;
                pendingPermissionArg2 = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the ones setRingtoneWithPermission passes, and they map to
        // ringtone types 1, 2 and 4 as getRingtoneTypeName names them. A first result of 0 means
        // granted; an empty result array means the request was interrupted and nothing is set.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == 0)
                setRingtoneFromTrack(pendingPermissionArg2, 1);
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == 0)
                setRingtoneFromTrack(pendingPermissionArg2, 2);
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == 0)
                setRingtoneFromTrack(pendingPermissionArg2, 4);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending pair is cleared after every result, granted or not, so a later result cannot
        // reuse a stale index.
        pendingPermissionArg1 = -1;
        pendingPermissionArg2 = -1;
    }

    /**
     * Called before the menu options are shown.  This ensures any menu items are
     * updated to reflect the current state of the program.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks one item in each submenu from the stored modes: SEQUENTIAL checks off and any
        // other shuffle mode checks on; ONE_TRACK and ALL_TRACKS check their items and anything
        // else falls through to off.
        MenuItem subMenuItem;

        subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null)
        {
            SubMenu submenu = subMenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                subMenuItem = submenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) subMenuItem.setChecked(true);
            }
        }

        // Show the repetition mode submenu.
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null)
        {
            SubMenu submenu = subMenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                        switch (mode)
                        {
                        case ONE_TRACK:
                            id = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            id = R.id.repeat_mode_all;
                            break;
                        default:
                        case OFF:
                            id = R.id.repeat_mode_off;
                        }
                subMenuItem = submenu.findItem(id);
                if (subMenuItem != null) subMenuItem.setChecked(true);
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Menu option selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	    // result stays false for the shuffle entries, so the base class also sees them; the repeat
	    // entries report handled only when a playlist exists, and a true result skips the base
	    // class call.
	    boolean result = false;

	    switch (item.getItemId())
        {
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);

	            result = true;
            }
        }
            break;
        case R.id.repeat_mode_single:
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

	            result = true;
            }
        }
            break;
        case R.id.repeat_mode_all:
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

	            result = true;
            }
        }
            break;

        // Stop goes through the service's stop action as a started-service intent rather than a
        // direct call.
        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

            result = true;
            break;

        // List position and player state are written first, then the manager re-expands the
        // playlist and the spinner starts; the receiver replaces the list when PLAYLIST_EXPANDED
        // arrives.
        case R.id.refresh:
	        savePlaylistState();
	        expandPlaylist();

        	getAnalyticsEventName();
        	getActivityTitleForAnalytics();

            result = true;
        	break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

	        result = true;
            break;

        case R.id.share:
        {
            // Share text prefers what the service is playing: its now-playing text unless it
            // equals the no_track string, then the item URL when showsUrl allows. Example: now
            // playing "Song" on a URL item gives listening_to with "Song", a space and the url.
            // Without a service track the activity's current item is used, and an empty result
            // falls back to the app label.
            String text = "";

            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0)
                    if (!title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.showsUrl())
                {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + audioItem.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
	            AudioItem audioItem = playlist.getCurrentItem();
	            text = getNowPlayingText(audioItem);
            }

            if (text.length() == 0)
	            text = getString(R.string.listening_to, ColorUtils.getLabel(this, fallbackTitleId));

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);

	        result = true;
        }
        break;
        }

	    result = result || super.onOptionsItemSelected(item);

	    return (result);
    }

    /**
     * Detect menu selections
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
	    // result starts true, so every handled group consumes the selection; item id -1 marks an
	    // entry without a track, which goes to the base class.
	    boolean result = true;

	    int track = item.getItemId();
	    if (track == -1)
		    result = super.onContextItemSelected(item);
	    else
        {
	        switch (item.getGroupId())
            {
            // Ringtone, notification and alarm share one flow: with permission to modify system
            // settings the storage permission step follows, otherwise the user is first sent to
            // the settings screen; 1, 2 and 3 become the pending request code.
            case MENU_GROUP_RINGTONE:
	        {
	            if (ringtoneMenuEnabled)
                {
		            if (canWriteSettings())
			            setRingtoneWithPermission(1, track);
		            else
			            requestWriteSettingsPermission(1, track);
                }
	        }
		        break;

	        case MENU_GROUP_NOTIFICATION_SOUND:
	        {
	            if (notificationMenuEnabled)
                {
		            if (canWriteSettings())
			            setRingtoneWithPermission(2, track);
		            else
			            requestWriteSettingsPermission(2, track);
                }
	        }
		        break;

	        case MENU_GROUP_ALARM_SOUND:
	        {
	            if (alarmMenuEnabled)
                {
		            if (canWriteSettings())
			            setRingtoneWithPermission(3, track);
		            else
			            requestWriteSettingsPermission(3, track);
                }
	        }
		        break;

	        case MENU_GROUP_SHARE:
	        {
	            if (shareMenuEnabled)
	            {
		            // Share builds its text from the selected row rather than the playing track,
		            // and falls back to the app label when the row gives no text.
		            Intent sendIntent = null;

		            if (playlist != null)
                    {
			            AudioItem selectedItem = playlist.getItem(track);
			            if (selectedItem != null)
				        {
				            String text = getNowPlayingText(selectedItem);
				            if (text.length() == 0)
					            text = getString(R.string.listening_to, ColorUtils.getLabel(this, fallbackTitleId));

				            sendIntent = new Intent();
				            sendIntent.setAction(Intent.ACTION_SEND);
				            sendIntent.setType("text/plain");
				            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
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

		            if (sendIntent != null)
			            startActivity(sendIntent);
	            }
	        }
		        break;

            // Track info stores the row item and shows the progress dialog; onPrepareDialog for id
            // 3 then starts the fetch that matches the item type.
            case MENU_GROUP_TRACK_INFO:
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(track);
                if (selectedItem != null)
                {
                    selectedItem.type.isLiveStream();
                    pendingTrackItem = selectedItem;
                    showDialog(3);
                }
            }
            break;

	        // Streaming into the cache is only for cacheable items that are not live streams. With
	        // a bound cache service the call is direct, otherwise AudioCacheService is started
	        // with a DOWNLOAD intent; the last call argument and the AUTOPLAY extra are true here
	        // and false in the plain download case below.
	        case MENU_GROUP_CACHE_STREAM:
	        {
	            if (playlist != null)
	            {
	                AudioItem selectedItem = playlist.getItem(track);
	                if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(selectedItem.url, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garbevik.acdc.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
	                }
                }
	        }
		        break;

	        case MENU_GROUP_CACHE_DOWNLOAD:
	        {
	            if (playlist != null)
	            {
	                AudioItem selectedItem = playlist.getItem(track);
	                if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(selectedItem.url, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garbevik.acdc.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
	        }
		        break;

	        // Removing from the queue needs the bound cache service; without it nothing happens.
	        case MENU_GROUP_CACHE_QUEUE:
	        {
	            if (playlist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(track);
                    if (selectedItem != null)
                        audioCacheService.cancelDownload(selectedItem.url);
                }
	        }
		        break;

	        // Play and restart both start the row from position 0 through playTrackAt.
	        case MENU_GROUP_CONTROL_PLAY:
	        case MENU_GROUP_CONTROL_RESTART:
	        {
	            playTrackAt(track);
	        	getAnalyticsEventName();
	        	getActivityTitleForAnalytics();
	        }
		        break;

	        // Pause and stop act only when the row is the current track of the playlist the
	        // service is playing; start position is zeroed and autoplay turned off before the
	        // action is sent.
	        case MENU_GROUP_CONTROL_PAUSE:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                {
	                audioService.startPosition = 0;
	                audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
		        break;

	        case MENU_GROUP_CONTROL_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                {
	                audioService.startPosition = 0;
	                audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
		        break;

	        // For the playing row the service seeks to 0 and the cached progress is zeroed; for
	        // any other row only the cached progress is zeroed, which needs the cache service.
	        // Rows are redrawn only when something changed.
	        case MENU_GROUP_CONTROL_REWIND:
                if (audioService != null && playlist != null)
                {
                    boolean updated;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                    {
	                    audioService.startPosition = 0;
	                    audioService.setAutoPlay(false);
	                    audioService.seekTo(0);
	                    if (audioCacheService != null)
		                    audioCacheService.setProgress(playlist.urlAt(track), 0);
	                    updated = true;
                    }
                    else if (audioCacheService != null)
                    {
	                    audioCacheService.setProgress(playlist.urlAt(track), 0);
	                    updated = true;
                    }
                    else
                    {
	                    updated = false;
                    }

                    if (updated)
                    {
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null)
		                    adapter.notifyDataSetChanged();
                    }
                }
		        break;

	        // Deleting the cached file goes direct with a bound cache service, otherwise through a
	        // DELETE intent to AudioCacheService.
	        case MENU_GROUP_CACHE_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(track);
                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(selectedItem.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garbevik.acdc.extra.FROM_URI", selectedItem.url);
                            startService(intent);
                        }
                    }
                }
            }
	        break;

	        default:
			    result = super.onContextItemSelected(item);
		        break;
	        }
        }

	    return (result);
    }

    /**
     * A call-back for when the user presses the back button.
     */
    @Override
    public void onBackPressed()
    {
	    super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist; nothing happens before the service has connected.
            if (id == R.id.play)
            {
                if (audioService != null)
	            {
		            audioService.setPlaylist(playlist);
		            audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                	Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go through the service only while it plays this playlist;
                // otherwise they just move this playlist's selection and redraw the rows without
                // starting playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
	            else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
	                    adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null)
		                adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
    	    else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
    	    else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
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

	@Override
	public final void onItemClick(int track)
	{
		// Negative positions are ignored.
		if (track >= 0)
	    {
	        playTrackAt(track);

	        getAnalyticsEventName();
        	getActivityTitleForAnalytics();
	    }
	}

    /************************************************************************************************/

    /**
     * Start playing the audio track at the specified position in the playlist. The item already
     * has to exist in the list.
     */
    private void playTrackAt(int index)
    {
        // The index is set on this playlist first, then the item is read from the adapter, so the
        // adapter is expected to show this same list; a null adapter or item stops here.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null)
        {
	        // With the service connected it gets this playlist with start position 0 and autoplay
	        // off, and is started with the play action and TRACK_INDEX; without a connection only
	        // the selection changes.
	        if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
	            audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", index);
                startService(intent);

	            // This must be set to null so that the next time we call syncPlayerUi() the
	            // title will be forcibly updated.
	            titleView = null;

	            // Bind to the service if not already done.
                if (!serviceBound)
                {
	                // The play intent is reused for binding, with the request flag set first as in
	                // onStart.
	                serviceBindRequested = true;
	                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                	// Ensure the UI is kept in sync each time we change tracks
                    syncPlayerUi();
                }

	        }
        }
    }

    /**
     * Update the seekbar etc once the service is connected. Also called from various
     * UI controls to ensure labels, seekbars etc are up to date.
     */
    private void syncPlayerUi()
    {
        // The seek bar is looked up again on each call because onStop nulls it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is enabled only while the service plays this playlist; otherwise it is
            // disabled and left as it is.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // Max is the track duration, so progress values share the unit of getPosition
                    // and seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when titleView was nulled, as playTrackAt and
                    // onStop do, so the current status text is not overwritten on every sync.
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                    	setTotalTimeText("0:00");

                    // Only update once a second
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on every sync; only user drags count, and they seek the
                // service only while it plays this playlist, though the time text follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {

                    }

                    @Override
                    public final void onProgressChanged(SeekBar bar, int value, boolean userInitiated)
                    {
                        if (userInitiated && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(value);
                            setCurrentTimeText(TimeFormatter.format(value));
                        }
                    }
                });

                // audioService is non-null here because the enclosing branch required it.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /************************************************************************************************/

    /**
     * Update the playlist adapter and restore the saved list position.
     */
    private void refreshPlaylistView()
    {
        // The adapter is created once with this activity as its listeners and later only given the
        // new playlist, so the RecyclerView keeps one adapter instance.
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233282));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
	                adapter.setPlaylist(playlist);
            }

            // If a selection has been saved, go back to it
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            // Scrolls back to listIndex as written by savePlaylistState, or to the top when none
            // was saved.
            if (settings != null)
            {
	            int savedPosition = settings.getInt("listIndex", 0);

	            if (layoutManager != null)
		            layoutManager.scrollToPosition(savedPosition);
            }

            // A pending refresh starts track 0 when the service is stopped, or paused on another
            // playlist; while playing, or paused on this list, nothing restarts. The flag is
            // cleared once a service is present either way.
            if (pendingPlaylistRefresh && playlist != null && audioService != null)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist))
                {
	                playTrackAt(0);
                }

                pendingPlaylistRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored name always wins: getString defaults to OFF's name, so the fallback chain
        // below runs only when getSharedPreferences returns null. Example: nothing stored gives
        // OFF.
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            String text = preferences.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(text);
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return (mode);
    }

    private void setRepeatMode(Playlist.RepeatMode code, String message)
    {
        // The service and this playlist both get the mode, then the icon updates and commit writes
        // the preference synchronously, so getRepeatMode returns the new value at once.
        if (audioService != null)
            audioService.setRepeatMode(code);
        if (playlist != null)
            playlist.repeatMode = code;

        updateRepeatIndicator(code);

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, code.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
	    // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both ending in
	    // the active tint; OFF and any other value fall through to the plain icon in the inactive
	    // tint.
	    ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
	    if (v != null)
        {
            switch (mode)
            {
            case ONE_TRACK:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
            case OFF:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same lookup as getRepeatMode: the default SEQUENTIAL name makes the stored value decide,
        // and the fallbacks run only without preferences.
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
        	String text = preferences.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(text);
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return (mode);
    }

    private void setShuffleMode(Playlist.ShuffleMode code, String message)
    {
        // SHUFFLE reorders this playlist at once; SEQUENTIAL only sets the mode field and calls
        // nothing else on the list.
        if (playlist != null)
        {
            playlist.shuffleMode = code;
            if (code == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's playlist, when it has one, takes the same mode field.
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = code;
            if (code == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only when isEqualTo does not report the
                // activity's playlist, which was shuffled just above.
                if (playlist == null || !audioPlaylist.isEqualTo(playlist))
                    audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(code);

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, code.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
	    // SHUFFLE only tints the current drawable active; SEQUENTIAL and any other value reset the
	    // shuffle icon and tint it inactive.
	    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
	    if (shuffleIndicator != null)
        {
            switch (mode)
            {
            case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void showToast(String message)
    {
        // Empty or null messages show nothing; otherwise the one toast is created on first use and
        // its text replaced.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int textSwatchColor)
    {
        // Without a swatch color, use the text color of the toolbar theme for play and pause etc.
        if (textSwatchColor == -1)
        {
            // A zero resource id means the toolbar theme attribute did not resolve, and activeTint
            // keeps its current value.
            int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (style != 0)
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
        }
        else
        {
            activeTint = textSwatchColor;
        }
        // inactiveTint starts equal to activeTint and is muted below only when the theme resolves.
        // Example: a text swatch of 0xFFFFFFFF sets activeTint to it, then inactiveTint to
        // getInactiveColor of that value.
        inactiveTint = activeTint;

        // Use the muted text color for shuffle and repeat indicators
        int mutedStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (mutedStyle != 0)
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, mutedStyle), activeTint);

        // Playback buttons, title and times take the active tint; shuffle and repeat take the
        // inactive one here and are re-tinted by their indicator methods when a mode is on.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeTint);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeTint);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeTint);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textSwatchColor)
    {
        // -1 means no background swatch, so the controls keep their background; the text swatch is
        // passed on, where -1 again means theme colors.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
	        if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textSwatchColor);
    }

    /**
     * Set the title and time views from the audio service state
     */
    private void setTrackTitle(String text)
    {
        // statusText is recorded even when no view is found, so the title still survives a save
        // and restore.
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when the service is playing this playlist. Example: the service playing
        // another list gives isCurrentPlaylist false, so play shows.
        boolean isCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isCurrentPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isCurrentPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Return true if the specified URL differs from the last one that failed
     */
    private boolean hasNewTrackInfo(String info)
    {
        // Example: with lastBadHtml null any non-null info gives true; info equal to lastBadHtml,
        // or null, gives false.
        return (info != null && !info.equals(lastBadHtml));
    }

    /**
     * Return true if the cache file for the given URI exists.
     */
    private boolean isCachedFilePresent(String uri)
    {
        // A bound cache service, a non-empty uri and an existing file at getFilePath are all
        // needed; any missing part gives false.
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Fills the track info fields and shows the track info dialog.
     *
     * @param item
     * @param trackInfo
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        // References to the finished task and item are dropped before posting, so
        // onSaveInstanceState no longer stores a pending fetch.
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            // Work is posted through handler, so the dialog calls run on the handler's thread
            // whatever thread delivered the result.
            handler.post(new Runnable()
            {
	            @Override
	            public final void run()
	            {
	                // Dismisses and forgets the progress dialog before the info dialog is shown.
	                removeDialog(3);

	                String newLine = System.getProperty("line.separator");

	                // Compared by reference with TrackInfo2.empty(), so only that exact instance
	                // counts as "no info". A status of 0 is shown as offline and any other value
	                // as online, and the stream block is five lines joined with the platform line
	                // separator.
	                if (trackInfo != null && trackInfo != TrackInfo2.empty())
	                {
	                    // Example: item title "Radio" and song "Tune" give "Radio", two line
	                    // separators, then "Tune"; an empty song title leaves just "Radio".
	                    if (trackInfo.getSongTitle().length() > 0)
                        {
	                        trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
                        }
                        else
                        {
	                        trackInfoTitle = item.title;
                        }

	                    String online = trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

	                    trackInfoShoutcast =
			                    online + newLine +
					                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
					                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
					                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
					                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
	                }
	                else
	                {
	                    trackInfoTitle = item.title;
	                    trackInfoShoutcast = "";
	                }

	                // Artist, album and year are always cleared, so onPrepareDialog hides those
	                // sections; the description comes from the playlist item.
	                trackInfoArtist = "";
	                trackInfoAlbum = "";
	                trackInfoYear = "";
	                trackInfoDescription = item.description;
	                trackInfoScrollY = 0;

	                showingTrackInfo = true;

	                // showDialog(2) creates the dialog through onCreateDialog on first use and
	                // fills it through onPrepareDialog each time it is shown.
	                showDialog(2);

	                hasNewTrackInfo(item.url);
	            }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info
        // loads; other ids go to the base class.
        switch (id)
        {
        case 2:
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position; OK and cancel both mark the dialog closed.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and forgets the item only when a task
            // exists; removeDialog makes the next request build a fresh dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
        }
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return (dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each section follows the same rule: a non-empty value shows its heading, divider line
        // and text, an empty or null one hides all three. Example: trackInfoArtist "" hides the
        // artist section.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A missing title is shown as the track_has_no_title string instead of a
                    // blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling is posted so it runs after the new text has been laid out.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Each show of dialog 3 starts a fetch for pendingTrackItem; after recreation the item
            // restored from the bundle lets the fetch start over.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream is fetched only when its uri differs from lastBadHtml;
                    // otherwise the dialog is filled from TrackInfo2.empty() straight away.
                    if (hasNewTrackInfo(item.url))
                    {
                        pendingTrackItem = item;
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio233282TrackInfoCallback(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    // Non-live tracks are read either from the app's assets or from a local path,
                    // both reporting through Audio233282TrackCallback.
                    pendingTrackItem = item;
                    TrackCallback listener = new Audio233282TrackCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        infoTask = task;
                        try
                        {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves the url as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened the pending state is cleared and an
                            // empty info result is posted, so the flow still ends in a shown
                            // result.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio233282ShowEmptyInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            }
            else if (handler != null)
            {
                // Without a pending item there is nothing to fetch, and a toast runnable is posted
                // instead.
                handler.post(new Audio233282UnableToastRunnable(this));
            }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, so callers tell OK from cancel by the which argument;
        // dismissing the dialog without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Set a track as ringtone, notification or alarm sound once the storage permission
     * is granted, asking for it first if needed.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param index the position in the Playlist of the required track
     */
    private void setRingtoneWithPermission(int requestCode, int index)
    {
        // The pair is stored first so onRequestPermissionsResult, which only gets the request
        // code, can find the track again.
        pendingPermissionArg1 = requestCode;
        pendingPermissionArg2 = index;

        // 0 is PERMISSION_GRANTED; any other result starts the storage permission request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            // When the system says a rationale should be shown, an explanation dialog comes first
            // and its OK requests the permission with pendingPermissionArg1 as request code;
            // declining or cancelling clears the pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    ActivityCompat.requestPermissions(Audio233282.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionArg1);
                                }
                                else
                                {
                                    pendingPermissionArg1 = -1;
                                    pendingPermissionArg2 = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                pendingPermissionArg1 = -1;
                                pendingPermissionArg2 = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else
        {
            // Already granted: request code 3 (alarm) maps to ringtone type 4, the other codes
            // keep their number, and the pair is cleared because nothing is pending anymore.
            switch (requestCode)
            {
            case 1:
                setRingtoneFromTrack(index, 1);
                break;
            case 2:
                setRingtoneFromTrack(index, 2);
                break;
            case 3:
                setRingtoneFromTrack(index, 4);
                break;
            default:
                break;
            }
            pendingPermissionArg1 = -1;
            pendingPermissionArg2 = -1;
        }
    }

    /**
     * Ask the user to allow this app to modify system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingPermissionArg1 = requestCode;
        pendingPermissionArg2 = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            // Opens the system screen for modifying settings for this package; its
                            // return arrives in onActivityResult with request code 50.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.garbevik.acdc"));
                            startActivityForResult(intent, 50);
                        }
                        else
                        {
                            pendingPermissionArg1 = -1;
                            pendingPermissionArg2 = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionArg1 = -1;
                        pendingPermissionArg2 = -1;
                    }
                });
    }

    /**
     * Start the service that sets a track as ringtone, notification or alarm sound.
     *
     * @param index the position in the Playlist of the required track.
     * @param ringtoneType One of RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
     *                     or RingtoneManager.TYPE_ALARM.
     */
    private void setRingtoneFromTrack(int index, int ringtoneType)
    {
        // External storage must be mounted; otherwise a toast names the ringtone type and nothing
        // starts.
        String state = Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state))
		{
		    if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null)
                {
	                // Live streams cannot be set, and type 1 (ringtone) also needs telephony;
	                // otherwise SetRingtoneService is started with the item, the playlist folder
	                // and the type.
	                if (item.type.isLiveStream())
		                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	                else if (!hasTelephony() && ringtoneType == 1)    // RingtoneManager.TYPE_RINGTONE
		                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	                else
	                {
		                Intent msgIntent = new Intent(this, SetRingtoneService.class);
		                msgIntent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", item);
		                msgIntent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        msgIntent.putExtra("com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		                startService(msgIntent);
	                }
                }
                else
                {
	                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName;
        // Only 1, 2 and 4 are accepted and any other value throws IllegalArgumentException, so
        // callers must map the alarm request code 3 to 4 first. Example: 3 throws.
        switch (ringtoneType)
        {
        case 1: // RingtoneManager.TYPE_RINGTONE
	        typeName = getString(R.string.ringtone);
            break;
        case 2: // RingtoneManager.TYPE_NOTIFICATION
	        typeName = getString(R.string.notification_sound);
            break;
        case 4: // RingtoneManager.TYPE_ALARM:
	        typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return (typeName);
    }

    private void expandPlaylist()
    {
        // Builds a playlist without tracks carrying the fixed id, modes and owner, and hands it to
        // the manager through setCurrentPlaylist before starting the EXPAND action with the four
        // resource array ids, the JSON file name and a request to save after expanding. The local
        // playlist shadows the field, which changes only when PLAYLIST_EXPANDED is received.
        Intent msgIntent = new Intent("com.garbevik.acdc.Audio233282.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio233282_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio233282/playlist_715705_547916_233282";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Playlist playlist = builder.build();
        Audio233282_PlaylistManager.setCurrentPlaylist(playlist);

        msgIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233282_track_files);
        msgIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233282_track_titles);
        msgIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233282_track_descriptions);
        msgIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233282_track_types);
        msgIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233282_playlist.json");

        msgIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);

        // The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status or in onStop.
        startRefreshSpinner();
    }

    private void loadPlaylist(long ageTolerance)
    {
	    // Asks the manager to read the saved JSON if it is no older than ageTolerance
	    // milliseconds; the answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
	    // receiver expand instead.
	    Intent msgIntent = new Intent("com.garbevik.acdc.Audio233282.PlaylistManager.action.LOAD", null, this,
			    Audio233282_PlaylistManager.class);
	    msgIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233282_playlist.json");
	    msgIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", ageTolerance);
	    startService(msgIntent);
    }

    private void savePlaylist()
    {
        Intent msgIntent = new Intent("com.garbevik.acdc.Audio233282.PlaylistManager.action.SAVE", null, this,
                Audio233282_PlaylistManager.class);
        msgIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233282_playlist.json");
        // The list is handed over before the service is started, so it is in place when the SAVE
        // job is handled.
        Audio233282_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Hand the newly loaded playlist to the audio service, keeping the current track
     * selected if the service is playing from an equivalent playlist.
     */
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                // prepare is called before isEqualTo on every pass.
                Playlist.prepare();

                // The comparison uses the field, which callers have already set to newPlaylist, so
                // an equal service list skips the index work; a different list that is not the
                // same playlist leaves the service untouched.
                if (!audioPlaylist.isEqualTo(playlist))
                {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service list's current index is kept when it still points at the playing
                    // item; otherwise the playing item is looked up in the new list by item, then
                    // by URL, with -1 for no match. Example: a track moved from index 2 to 5 is
                    // found at 5.
                    int index = audioPlaylist.getCurrentIndex();    // current index
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        // Try and detect the currently playing track
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An invalid index, including -1, leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list copies the service's player state before it replaces the service's
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private String getNowPlayingText(AudioItem item)
    {
        // Title
	    String text = "";
	    // Examples: title "T", artist "A", year "Y" gives "T (A, Y)"; title "T" with album "B"
	    // only gives "T (B)". A URL item's uri is appended after a space. Without a title the uri
	    // alone is used. A non-empty result goes through the listening_to string; a null item
	    // gives "".
	    if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                text = title;

                // Artist, album and year
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    text = text + " (";
                    if (hasArtist)
                    {
                        text = text + artist;
                        if (hasAlbum)
                            text = text + ", " + album;
                        if (hasYear)
                            text = text + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        text = text + album;
                        if (hasYear)
                            text = text + ", " + year;
                    }
                    else if (hasYear)
                        text = text + year;
                    text = text + ")";
                }

                // Append the track's URL when it has one to share
                if (item.showsUrl())
                {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + item.url;
                }
            }
            else
            {
                // Without a title the URL alone is used, whether or not showsUrl allows it.
                if (item.url != null && item.url.length() > 0)
                    text = item.url;
            }
        }

        return (text.length() > 0 ? getString(R.string.listening_to, text) : "");
    }

    /**
     * Stop blinking the current time and make it visible.
     */
    private void stopBlinking()
    {
        // Stopping needs the time view to exist; the text is then made visible so it does not stay
        // hidden after blinking.
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Start blinking the current time, used while paused.
     */
    private void startBlinking()
    {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * Rewind the progress bar and current time.
     */
    private void resetProgress()
    {
        // Looks the bar up again if onStop cleared it, then rewinds it and the time text.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void savePlaylistState()
    {
	    if (layoutManager != null)
        {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

        	// position = -1 if no item is completely visible
        	if (position == -1) position = 0;

            // getPreferences is a per-activity file, separate from PREFS_NAME; listIndex is read
            // back by refreshPlaylistView, and commit writes synchronously.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
                {
		            // Save the selected index
		            editor.putInt("listIndex", position);

		            // Save the playlist's state if we have one
		            if (playlist != null)
                    {
			            // Player state is stored by enum name, and currentTrack is -1 when nothing
			            // is selected.
			            editor.putString("playerState", playlist.playerState.name());
			            editor.putInt("currentTrack", playlist.getCurrentIndex());
		            }

		            editor.commit();
                }
            }
        }
    }

    /**
     * Return true if the playlist in this activity is now playing
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // True only when a service is bound, a playlist exists and the service's playlist is the
        // same playlist by isSamePlaylist.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Below Build.VERSION_CODES.M the permission to modify system settings needs no runtime
        // grant, so the result is always true there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this));
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
        return (manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Start the refresh progress indicator, or remember to do so once the menu item exists.
     */
    private void startRefreshSpinner()
    {
        // Expanding the refresh item's action view shows the spinner; without the item the request
        // is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop the refresh progress indicator.
     */
    private void stopRefreshSpinner()
    {
	    if (refreshMenuItem != null)
		    android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // Share is kept as an always-visible action with its icon, or removed when disabled.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure the share item and show it on the action bar with its icon.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set, and a spinner requested
        // before the menu existed starts now.
        if (needRefreshAction)
        {
        	refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /********************************************************************************************************************/

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
	    @Override
	    public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
	        // The binder holds a reference to the service instance, which is cast to AudioService.
	        audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Ensure the slider and title etc. are up to date
            syncPlayerUi();

            // A paused service starts the time blink, so the screen matches the paused state on
            // reconnect.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

	        // Reconciles playlists: an empty or missing service list receives this one; the same
	        // playlist is adopted from the service so both share one object with its current index
	        // and state, and the adapter follows. Any other list in the service is left alone.
	        if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
	                audioService.startPosition = 0;
		            audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(audioPlaylist))
                {
                    playlist = audioPlaylist;

	                audioService.startPosition = 0;
	                audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
	                    adapter.setPlaylist(audioPlaylist);
                }

                // A pending refresh starts track 0 once connected.
                if (pendingPlaylistRefresh)
                {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Synchronize the shuffle/repeat indicator button states.
	        updateShuffleIndicator(getShuffleMode());
	        updateRepeatIndicator(getRepeatMode());
        }

	    @Override
	    public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService is not reset here.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for binding to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
	    @Override
	    public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
	        // Switches the cache service to this screen's own cache file name.
	        audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchCache("Audio233282_cache.dat");
        }

	    @Override
	    public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // Clearing the holder and flag leaves audioCacheService set.
            cacheServiceHolder = null;
        }
    };

    /**
     * Handles the broadcasts from the audio service.
     *
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so playback of other lists does not change this UI.
            String action = intent.getAction();

            // Ignore if the player isn't currently playing this list
            if (isPlayingCurrentPlaylist())
            {
                if ("com.garbevik.acdc.broadcast.STATE_CHANGED".equals(action))
                {
                    // The STATE extra must be a PlaybackState name; valueOf throws on a missing or
                    // unknown name.
                    String stateName = intent.getStringExtra("com.garbevik.acdc.extra.STATE");
                    intent.getIntExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(stateName))
                    {
                    // Preparing shows the service's now-playing text and the pause button, stops
                    // blinking and rewinds the bar.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Show the pause button.
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                        break;
                    // Stopped rewinds, shows play and blanks the title unless it already is the
                    // no_track string.
                    case Stopped:
                    {
                        resetProgress();

                        // Revert the buttons from pause to play
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }
                        break;
                    // Playing resyncs the bar, which restarts the once-a-second updater.
                    case Playing:
                    {
                        syncPlayerUi();

                        // Show the pause button.
                        updatePlayPauseButtons(true);

                        stopBlinking();
                    }
                        break;
                    // Paused shows play and starts the blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                    default:
                        break;
                    }

                    // Rows are redrawn after every state change so they are rebound with the new
                    // player state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position defaults to 0.
                        int position = intent.getIntExtra("com.garbevik.acdc.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT");
                    // Example: an empty text shows the no_track string; a non-empty text while
                    // stopped blanks the title unless the title already is no_track, in which case
                    // the text is shown.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }

                    setTrackTitle(text);
                }
                else if ("com.garbevik.acdc.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.garbevik.acdc.broadcast.ERROR".equals(action))
                {
                    // Display error message
                    String text = intent.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");
                    // A non-null error message replaces the title.
                    if (text != null)
                        setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Handles broadcasts from the Audio cache service.
     *
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.garbevik.acdc.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Load and expand results are read from the manager's static current playlist; a null
            // there changes nothing, except that an expand still stops the spinner.
            if ("com.garbevik.acdc.Audio233282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the audio service is using this activity's playlist
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // isCurrentPlaylist was computed before the field is replaced, so it compares the
                // service with the old list and counts a service without a list as current; the
                // stored modes then override whatever the loaded list carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio233282_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylistToService may move the new list's current index to the track
                    // the service is playing before the adapter shows it.
                    applyPlaylistToService(playlist);

	                refreshPlaylistView();

	                // Sync the indicator button states to the new playlist.
	                updateShuffleIndicator(getShuffleMode());
                	updateRepeatIndicator(getRepeatMode());

	                // Loading is followed by a save through the manager, which receives this list
	                // via setCurrentPlaylist.
	                savePlaylist();

                    // When the service was on the old list or had none, it is handed the new list
                    // with start position 0.
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Do this last, so that the rest of the state has been correctly set
                    syncPlayerUi();

                    // A paused service playing this list gets the blink after syncing.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }

            }
            else if ("com.garbevik.acdc.Audio233282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list: the playlist is expanded from the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.garbevik.acdc.Audio233282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Whether the audio service is using this activity's playlist
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio233282_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same steps as a load except the save, since expandPlaylist already asked the
                    // manager to save after expanding.
                    applyPlaylistToService(playlist);

	                refreshPlaylistView();

	                // Sync the indicator button states to the new playlist.
	                updateShuffleIndicator(getShuffleMode());
                	updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
	                    audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a playlist was returned.
                stopRefreshSpinner();
            }
            else if ("com.garbevik.acdc.Audio233282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.garbevik.acdc.Audio233282.PlaylistManager.broadcast.ERROR".equals(action))
            {
	            // The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING stops the
	            // spinner, other statuses leave it running.
	            String description = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS");
	            if (description != null)
                {
		            PlaylistStatus status = PlaylistStatus.valueOf(description);

		            switch (status)
                    {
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
	 * Synchronizes the cache state of the playlist's items with the audio service.
	 *
	 */
	final class AudioCacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since every step reads the playlist and services through it.
		 */
		Audio233282 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean updated;

            // Nothing happens without a playlist and a bound cache service, and the result is then
            // false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Cache settings are read once per run.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // For another playlist the current item is AudioItem.empty(), and each row's
                    // isCurrentItem is compared against that placeholder.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    updated = false;
                    // The loop checks isCancelled on each item, so a cancel from onStop ends the
                    // walk between items.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSameAs(current);

                            // Update the state of cached items
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag is cleared unless caching is on and the file
                                // is still there. Example: caching off clears it; caching on with
                                // the file deleted clears it; caching on with the file present
                                // keeps it.
                                if (cacheItem.downloaded && !(keepCached && activity.isCachedFilePresent(uri)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued cacheable non-live items are
                                // downloaded; otherwise a PLAYING or STREAMING state on an item
                                // that is not the current one is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.url, false, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                         state == CacheItem.CacheState.STREAMING) &&
                                         (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    // Stop cache items that are no longer being played
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged when stopped.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flags are checked, using the same rule
                    // as above.
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            if (activity.audioCacheService.contains(uri) &&
                                    activity.audioCacheService.getItem(uri).downloaded &&
                                    !(keepCached && activity.isCachedFilePresent(uri)))
                            {
                                activity.audioCacheService.setDownloaded(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
            else
            {
                updated = false;
            }

            // The Boolean result tells onPostExecute whether any cache entry changed.
            return (new Boolean(updated));
        }

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean)result;
			// Rows are redrawn only for an uncancelled run that changed something.
			if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
		}
	}


}
