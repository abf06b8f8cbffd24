/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous and next buttons, a seek
 * bar, shuffle and repeat indicators, and a long-press menu on each track. Playback runs in
 * AudioService: the activity binds to it in onStart and unbinds in onStop, reads its state through
 * the bound reference, and gets live updates through AudioServiceReceiver. Loading, expanding and
 * saving the playlist are handed to Audio233267_PlaylistManager by startService intents. The
 * playlist travels through that class's static current-playlist slot, and PlaylistManagerReceiver
 * swaps the result in and passes it to the service. Setting a track as a ringtone, notification or
 * alarm sound goes through a write-settings step and then a storage-permission step, with the
 * choice kept in pendingRequestCode and pendingRequestArg across both. Track info is fetched by
 * background tasks behind a progress dialog and shown in a managed dialog whose text is kept in
 * fields that survive recreation.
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

import com.garbevik.acdc.AudioService.PlaybackState;
import com.garbevik.acdc.CacheItem.CacheState;
import com.garbevik.acdc.Playlist.AdvanceReason;
import com.garbevik.acdc.Playlist.ExpandMode;
import com.garbevik.acdc.Playlist.RepeatMode;
import com.garbevik.acdc.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the transport and indicator buttons, and the adapter's
 * item-click and context-menu listener, so taps and long presses on rows come back to onItemClick
 * and onCreateContextMenu here.
 */
public class Audio233267 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sFirstRun = true;

	/**
	 * A single helper shared by every instance of this activity; isParentReachable asks it, with
	 * the key "material", whether a parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it once from
	 * ColorUtils, and the share actions use it for the fallback text when no track text is
	 * available.
	 */
	int appNameResId = -1;

	/**
	 * Each receiver field is null exactly while its receiver is unregistered: onStart creates and
	 * registers only when the field is null, and onStop unregisters and nulls it, so the null
	 * check acts as the registration flag.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	// Code for the request for permission to modify System settings
	private static final int MODIFY_PERMISSION_SETTINGS = 50;
	// Code for the request for permission to write to external storage (for ringtone, notification sound, etc.)
	private static final int WRITE_PERMISSION_RINGTONE = 1;
	/**
	 * These request codes also go to requestPermissions, so onRequestPermissionsResult can tell
	 * which save was asked for; they map to sound types 1 (ringtone), 2 (notification) and 4
	 * (alarm) when setTrackAsSound is called.
	 */
	private static final int WRITE_PERMISSION_NOTIFICATION = 2;
	private static final int WRITE_PERMISSION_ALARM = 3;

	// Keeps track of which option the user selected from the context menu
	// in case we need to get permissions
	private int pendingRequestCode = -1;
	/**
	 * pendingRequestArg holds the row index of the chosen track. Both fields are -1 when nothing
	 * is pending, and they carry the choice across the trip to the system settings screen and the
	 * permission prompt.
	 */
	private int pendingRequestArg = -1;

	/**
	 * First step for devices that cannot yet write system settings: it records the pending save
	 * and shows an explanation. OK opens the system screen for granting this package the
	 * write-settings permission, and onActivityResult continues with the storage step. Cancel or
	 * dismissal drops the pending save.
	 */
	private void requestWriteSettingsAndSave(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRequestArg = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// showPermissionDialog passes this one listener to both buttons, so the switch on
				// which separates OK from Cancel.
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package URI limits the settings screen to this app; the result comes
						// back to onActivityResult under MODIFY_PERMISSION_SETTINGS.
						intent.setData(Uri.parse("package:com.garbevik.acdc"));
						Audio233267.this.startActivityForResult(intent, MODIFY_PERMISSION_SETTINGS);
						break;
					}
					// Reached by the negative button, which shares this listener.
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
				}
			}
		};
		// Covers dismissal without a button, such as a back press or a tap outside the dialog.
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancel the pending action
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};

		showPermissionDialog(message, okListener, cancelListener);
	}

	/**
	 * Second step of a save. If WRITE_EXTERNAL_STORAGE is already granted, it saves at once and
	 * clears the pending fields. If not, it asks for the permission, first showing an explanation
	 * when the system reports that the user refused before. The answer arrives in
	 * onRequestPermissionsResult, which reads the track index from pendingRequestArg.
	 */
	private void requestStoragePermissionAndSave(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRequestArg = trackIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			// The system returns true here after an earlier refusal without "don't ask again"; in
			// that case the explanation dialog runs before the prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);

				// Show dialog box explaining why we need this permission
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The click runs later, so the request code is read from the field
								// rather than from the parameter; the two match unless another
								// request has replaced the field in between.
								ActivityCompat.requestPermissions(Audio233267.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel the pending action
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				};

				showPermissionDialog(message, okListener, cancelListener);

			} else {
				// Request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}

		} else {

			// Permission is already held, so no asynchronous answer follows. The request code maps
			// to the sound type with the same numbers that onRequestPermissionsResult and
			// getSoundTypeLabel use, and an unknown code saves nothing.
			switch (requestCode) {
				case WRITE_PERMISSION_RINGTONE:
					setTrackAsSound(trackIndex, 1);
					break;
				case WRITE_PERMISSION_NOTIFICATION:
					setTrackAsSound(trackIndex, 2);
					break;
				case WRITE_PERMISSION_ALARM:
					setTrackAsSound(trackIndex, 4);
					break;
				default:
					break;
			}

			// Cancel the pending action
			pendingRequestCode = -1;
			// The pending fields are cleared here because the save has already been started
			// synchronously.
			pendingRequestArg = -1;
		}
	}

	/**
	 * On API 23 and later this asks Settings.System.canWrite. Earlier versions grant the
	 * write-settings permission at install time, so they always report true.
	 */
	private boolean canWriteSettings() {

		boolean canWriteSettings;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);

		} else {

			// Not necessary in OS < Marshmallow
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	/**
	 * Both buttons get okListener, so that listener must check which button was pressed.
	 * cancelListener handles dismissal without a button.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener okListener,
									  DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The last swatch color applied to the controls background; it changes only when
	 * onToolbarSwatchReady receives a value other than -1.
	 */
	private int toolbarColor;

	/**
	 * True when Playlist.isExpandable reports that the track arrays must be expanded by the
	 * playlist manager. It gates loading, saving and refreshing, and is kept in the instance
	 * state.
	 */
	private boolean playlistExpandable;

	/**
	 * Phase of the paused-time blink; each run of the blink Runnable reads it and then flips it.
	 */
	private boolean blinkOn = false;

	/**
	 * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
	 * starts the progress indicator, and the flag is saved so a recreated activity can resume it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the Refresh menu item is kept. onCreate sets it only for expandable playlists, and
	 * it is restored from the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, the next setupList or service connection with both a playlist and a service
	 * starts track 0 and then clears the flag. onCreate always starts it at false.
	 */
	private boolean refreshPending;

	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * The playlist shown in the list. It is null until built or loaded, and it is replaced by the
	 * service's own instance when both hold the same playlist, or by the playlist manager's
	 * result.
	 */
	private Playlist playlist;
	private CacheSession cacheLoader;
	/**
	 * Cancelled and dropped in onStop so its background loop stops between items.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;

	/**
	 * True from the bindService call until onStop unbinds. It keeps onStart from binding a second
	 * time while the first connection is still pending.
	 */
	private boolean bindRequested = false;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Obtained from the binder in onServiceConnected and cleared in onDestroy; every user checks
	 * it for null.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * On connect it stores the service, refreshes the seek bar, resumes the blink if playback is
	 * paused, and reconciles playlists. If the service already holds this same playlist, its
	 * instance is adopted so the current track and state carry over. If the service holds no
	 * tracks, it is given this activity's playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {

			// The binder exposes the service through serviceReference, and the cast assumes the
			// bound service is an AudioService.
			Audio233267.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			Audio233267.this.serviceBound = true;

			// audioService is set only just above, so this is the first point where the seek bar
			// can be enabled and filled.
			Audio233267.this.updateSeekBar();
			if (Audio233267.this.audioService.getState() == PlaybackState.Paused) {
				if (null != Audio233267.this.blinkTask) {
					Audio233267.this.blinkTask.start();
				}
			}

			if (null != Audio233267.this.playlist && null != Audio233267.this.audioService) {
				Playlist servicePlaylist = Audio233267.this.audioService.getPlaylist();
				if (null != servicePlaylist && 0 != servicePlaylist.size()) {
					// The service plays this same playlist, so its instance replaces the local one
					// and the adapter is pointed at it. A different, non-empty service playlist is
					// left as it is, and the local one stays on screen.
					if (Audio233267.this.playlist.isSamePlaylist(servicePlaylist)) {
						// Same, so preserve the playing state and track
						Audio233267.this.playlist = servicePlaylist;
						// This start-position and auto-play pair is set after each handoff of a
						// playlist to the service in this class.
						Audio233267.this.audioService.startPosition = 0;
						Audio233267.this.audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) Audio233267.this.recyclerView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist yet, so give it ours
					Audio233267.this.audioService.setPlaylist(Audio233267.this.playlist);
					Audio233267.this.audioService.startPosition = 0;
					Audio233267.this.audioService.setAutoPlay(false);
				}

				// A refresh that finished before the service connected is completed here by
				// starting the first track.
				if (Audio233267.this.refreshPending) {
					Audio233267.this.playTrackAt(0);
					Audio233267.this.refreshPending = false;
				}
			}

			// The icons are refreshed after connecting because the mode getters can fall back to
			// the service's modes.
			Audio233267.this.updateShuffleIcon(Audio233267.this.getShuffleMode());
			Audio233267.this.updateRepeatIcon(Audio233267.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes here; audioService keeps its last value until onDestroy clears
			// it.
			Audio233267.this.serviceBound = false;
		}
	};

	/**
	 * Created when the activity is constructed on the main thread; track-info callbacks post to it
	 * so dialog work runs on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Content view of the track info dialog. onCreateDialog inflates it, onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * True from showTrackInfoDialog until OK or cancel. It is saved across recreation and, in
	 * onCreate, turns off the one-day refresh so a reload does not disturb the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the dialog's scroll view, restored after the description text is set; it is
	 * reset to 0 for each new dialog.
	 */
	int trackInfoScrollY;
	/**
	 * These text fields hold the dialog contents so the dialog can be rebuilt after recreation. An
	 * empty or null value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null means a fetch is running. It is saved as a
	 * parcelable so onCreate can tell that a fetch was in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A live stream whose URL equals this value is shown with empty info instead of being fetched
	 * again. The value is kept under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * The last text passed to setTrackTitle. It is saved and restored so the label shows before
	 * the service reconnects.
	 */
	private String statusText;

	/**
	 * Views are found lazily. seekBar and titleView are cleared in onStop, so the next use looks
	 * them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {

			// The binder's service reference is cast the same way as for the player connection.
			Audio233267.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			Audio233267.this.cacheBound = true;

			// Points the cache service at this activity's own cache file.
			Audio233267.this.audioCacheService.switchCache("Audio233267_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio233267.this.cacheBound = false;

			Audio233267.this.cacheLoader = null;
		}
	};

	// Toggles the current time text on and off while playback is paused
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (null != currentTimeView) {
				// Shows the time when blinkOn is true and hides it when it is false, then flips
				// the flag, so successive runs alternate; BlinkController decides when runs
				// happen.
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
	 * Both colors are replaced by applyThemeColors in onCreate. themeColor paints active controls,
	 * and tintColor paints inactive shuffle and repeat indicators.
	 */
	private int tintColor = -536870913;
	private int themeColor = -536870913;

	// Set to false if desired
	private boolean ringtoneEnabled = true;
	/**
	 * The menu builder and onContextItemSelected both check these flags, so a disabled action is
	 * neither offered nor carried out. shareMenuVisible controls the share item in the toolbar.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * The order matters. The controls stub is inflated before the buttons are looked up, the
	 * RecyclerView gets its layout manager before any adapter is set, and saved state is restored
	 * before the playlist decision, because that decision reads showingTrackInfo and the restored
	 * pending item.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio233267_activity_title);

		// The stub is replaced by the music controls layout. setInflatedId(NO_ID) lets the
		// inflated view keep the id from its own layout. If nothing is inflated, the stub is
		// hidden.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (null != controls) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(ViewStub.NO_ID);
			View controlsView = controls.inflate();
			if (null == controlsView) {
				controls.setVisibility(View.GONE);
			}
		}

		// A button is reused if it is already set. findViewById returns null when the layout lacks
		// the id, so each one is checked before use.
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (null != prevButton) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (null != nextButton) {
			nextButton.setOnClickListener(this);
		}

		ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != indicatorButton) {
			indicatorButton.setOnClickListener(this);
		}

		indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (null != indicatorButton) {
			indicatorButton.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that changes to the items do not change its own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (-1 == appNameResId) {
			appNameResId = ColorUtils.getAppNameResId(this);
		}

		// True when the restored state shows a track info dialog or a fetch in progress. Either
		// case turns off the age-based refresh below.
		boolean gettingTrackInfo;

		if (savedInstanceState != null) {

			// These keys must match the ones written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = null != pendingTrackItem || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText) {
				// Restoring the title here lets the label show before the service reconnects.
				Audio233267.this.setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else {

			gettingTrackInfo = false;

		}

		// A refresh never carries over a recreation, so it always starts as not pending.
		refreshPending = false;

		// If the manager is already loading, a new request is not sent; the activity waits for its
		// broadcast instead.
		if (!Audio233267_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio233267_track_types,
					R.array.Audio233267_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Refresh if over 1 day old, unless track info is being shown
				long lastRefreshTime = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;

				// The age limit is 86,400,000 ms (24 × 60 × 60 × 1000, one day), or 0 while track
				// info is showing or being fetched. It goes to the manager as the MAX_AGE extra,
				// and the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylist(lastRefreshTime);

			} else {
				// A non-expandable playlist is built at once from the resource arrays, with the
				// same id string that expandPlaylist uses. No broadcast will follow, so setupList
				// is called directly.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio233267/playlist_715705_547916_233267";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
						R.array.Audio233267_track_files,
						R.array.Audio233267_track_titles,
						R.array.Audio233267_track_descriptions,
						R.array.Audio233267_track_types);
				// The modes come from the saved preferences, and the owner is this activity's
				// class name.
				resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.owner = getClass().getName();
				playlist = resourceBuilder.build();

				setupList();
			}

		} else {

			if (null == savedInstanceState) {
				// On a fresh start while the manager is busy, expandability is worked out here.
				// After recreation, the saved value is kept.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio233267_track_types,
						R.array.Audio233267_track_files);

				needRefreshAction = playlistExpandable;
			}

			// Show progress if service is currently expanding playlist
			if (Audio233267_PlaylistManager.isExpanding(this)) {
				// Shows the progress indicator right away, or defers it until the menu exists.
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Attach Ad banner to layout
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current rotation is recorded; the field keeps -1 if no display is returned.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (null != display) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take its colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		// The item is written only when present, so onCreate reads null when no fetch was running.
		if (null != pendingTrackItem) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows. Otherwise the
		// key is not written, and onCreate falls back to 0.
		if (showingTrackInfo && null != trackInfoView) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Returns "audio_event". Each caller in this class discards the result.
	 */
	private static String getEventKey() {

		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Set when the activity is being kept across a configuration change. It stays true until
		// the next onPause.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();

		// The list position and player state are saved every time the activity leaves the
		// foreground, so setupList can scroll back to the same row.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react. A status of EXPANDED starts a new expansion, a status
		// of SAVED reloads with a one-day age limit, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio233267_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				// 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int and widens to long for
				// loadPlaylist.
				long lastRefreshTime = 24 * 60 * 60 * 1000; // 1 day
				loadPlaylist(lastRefreshTime);
			}
		}
	}

	@Override
	protected void onStart() {

		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Both flags are checked so a bind already under way is not repeated.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			// The START intent with PLAYER_TYPE 0 is used for binding. BIND_AUTO_CREATE creates
			// the service if it is not running, and the result arrives in playerConnection.
			Intent serviceIntent = new Intent("com.garbevik.acdc.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);

			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (null == audioServiceReceiver) {
			// Service state, position, now-playing text, track change and error broadcasts are all
			// handled by AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.garbevik.acdc.broadcast.STATE_CHANGED");
			filter.addAction("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garbevik.acdc.broadcast.POSITION_CHANGED");
			filter.addAction("com.garbevik.acdc.broadcast.TRACK_CHANGED");

			filter.addAction("com.garbevik.acdc.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (null == setRingtoneReceiver) {
			// Success and error broadcasts from SetRingtoneService.
			IntentFilter filter = new IntentFilter("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garbevik.acdc.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (null == playlistManagerReceiver) {
			// Results of the LOAD, EXPAND and SAVE requests sent to the playlist manager.
			IntentFilter filter = new IntentFilter("com.garbevik.acdc.Audio233267.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garbevik.acdc.Audio233267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

			filter.addAction("com.garbevik.acdc.Audio233267.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garbevik.acdc.Audio233267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("com.garbevik.acdc.Audio233267.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Covers the case where the service is already bound when the activity becomes visible.
		updateSeekBar();

	}

	@Override
	protected void onStop() {

		super.onStop();

		// An expandable playlist is saved when the activity stops, unless the manager is already
		// saving.
		if (playlistExpandable && !Audio233267_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds a completed or still pending connection. bindRequested is reset with it so the
		// next onStart() binds again.
		if (serviceBound || bindRequested) {
			// Unbinds a completed or still-pending connection. bindRequested is reset with it so
			// the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (null != audioServiceReceiver) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != setRingtoneReceiver) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (null != playlistManagerReceiver) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// updateSeekBar sets the title from the service only when titleView is null, so clearing
		// it here makes the next refresh pick up the current title.
		titleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so a stopped activity does not restart the indicator
		// from this flag.
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Stops a running track-info fetch so it cannot post a dialog after the activity is gone.
		if (null != pendingTask) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrackItem = null;

		audioService = null;
	}

	/**
	 * The view is looked up only once and kept. If the layout lacks it, the text is dropped
	 * without error.
	 */
	private void setCurrentTimeText(String text) {
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {

		if (null == totalTimeView) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String trackTitle) {

		// The text is stored even when the view is absent, so it is still saved and restored.
		statusText = trackTitle;

		if (null == titleView) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != titleView) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * The seek bar is looked up on every call. It is disabled when there is no service or the
	 * service plays another playlist. Otherwise the maximum is set to the duration, a position or
	 * duration of -1 shows as "0:00", the one-second ticker starts while playing, the user-seek
	 * listener is installed, and play or pause is shown.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null != seekBar) {
			if (null == audioService || !isServiceOnCurrentPlaylist()) {

				seekBar.setEnabled(false);

			} else {

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (null == titleView) {
						// The title is set only when no title view is cached, which happens after
						// onStop or playTrackAt.
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (-1 != position) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (-1 != duration) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Start the ticker if needed
					if (audioService.isPlaying()) {
						// progressUpdater then reposts itself every 1000 ms for as long as the
						// service reports playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {

					// Reset the seekbar
					seekBar.setProgress(0);
				}

				// The listener is installed again on each call, replacing the earlier one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						// Only seek when the user moved the bar, not when the
						// progress was set from code
						if (fromUser && null != audioService) {
							// The service is sought only while it plays this playlist, but the
							// time text follows the thumb in every case.
							if (isServiceOnCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Set the button to show play or pause
				updatePlayPauseVisibility(audioService.isPlaying());
			}
		}
	}

	/**
	 * Shows exactly one of the two buttons: pause when the service is playing this playlist, play
	 * otherwise, including when the service plays another playlist.
	 */
	private void updatePlayPauseVisibility(boolean playing) {

		// Only show pause or play button, not both
		boolean shouldDisplay = playing && isServiceOnCurrentPlaylist();

		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			if (shouldDisplay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (shouldDisplay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reads the service position once a second and reposts itself only while the service is
	 * playing, so it stops by itself on pause or stop. It also stops after onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int position;
			if (null != Audio233267.this.audioService) {
				if (null != seekBar) {
					position = Audio233267.this.audioService.getPosition();
					if (-1 != position) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (Audio233267.this.audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}

	};

	/**
	 * A single Toast is reused, so a quick run of messages replaces the one on screen instead of
	 * queuing more.
	 */
	private Toast toast = null;

	private void showToast(String message) {

		// Null or empty messages show nothing.
		if (null != message && message.length() > 0) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
	 */
	private boolean isNewBadHtml(String url) {

		return null != url && !url.equals(lastBadHtml);
	}

	/**
	 * Needs a connected cache service and a non-empty URL, then checks that the file at the cache
	 * service's path for that URL exists on disk.
	 */
	private boolean cachedFileExists(String url) {

		return null != audioCacheService && null != url && url.length() > 0
				&& new File(audioCacheService.getFilePath(url)).exists();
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
	 * Checks run in this order: external storage mounted, a playlist present, a valid index, the
	 * item not a live stream, and a phone radio for ringtones (type 1). Each failure shows a long
	 * toast. If all pass, SetRingtoneService is started with the item, the playlist folder and the
	 * type.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (null != playlist) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (null != item) {

					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();

					} else if (!hasPhone() && ringtoneType == 1) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();

					} else {

						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

						setRingtoneIntent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

						setRingtoneIntent.putExtra("com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(setRingtoneIntent);
					}

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	// True unless the device is known to have no phone radio
	private boolean hasPhone() {

		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return null == telephony || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Maps type 1 to the ringtone label, 2 to the notification label and 4 to the alarm label; any
	 * other value throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int ringtoneType) {

		String soundType;

		switch (ringtoneType) {
			case 1:
				soundType = getString(R.string.ringtone);
				break;
			case 2:
				soundType = getString(R.string.notification_sound);
				break;
			case 4:
				soundType = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return soundType;
	}

	private void expandPlaylist() {

		// The intent targets the manager through the application context.
		Intent playlistManagerIntent = new Intent("com.garbevik.acdc.Audio233267.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio233267_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio233267/playlist_715705_547916_233267";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.owner = getClass().getName();
		// An empty playlist with the fixed id and the current modes is handed over through the
		// manager's static slot before the intent is sent. The expanded result is read back from
		// the same slot in PlaylistManagerReceiver.
		Audio233267_PlaylistManager.setCurrentPlaylist(builder.build());

		// The manager gets resource ids for the four track arrays, not their contents.
		playlistManagerIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio233267_track_files);
		playlistManagerIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio233267_track_titles);
		playlistManagerIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio233267_track_descriptions);
		playlistManagerIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio233267_track_types);
		playlistManagerIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233267_playlist.json");
		// The manager is also asked to save the expanded playlist to the same JSON file that
		// loadPlaylist and savePlaylist use.
		playlistManagerIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistManagerIntent);

		// The indicator stays up until a PLAYLIST_EXPANDED broadcast, or an ERROR with status
		// ERROR_EXPANDING, hides it.
		showRefreshAction();
	}

	private void loadPlaylist(long refreshTimeIfLoadedMillis) {

		// Try to load the last saved playlist
		Intent playlistManagerIntent = new Intent("com.garbevik.acdc.Audio233267.PlaylistManager.action.LOAD",
				null, this, Audio233267_PlaylistManager.class);

		playlistManagerIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233267_playlist.json");

		// The age limit for the saved playlist, in milliseconds. A PLAYLIST_NOT_LOADED reply leads
		// PlaylistManagerReceiver to call expandPlaylist.
		playlistManagerIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshTimeIfLoadedMillis);

		startService(playlistManagerIntent);
	}

	private void savePlaylist() {

		Intent playlistManagerIntent = new Intent("com.garbevik.acdc.Audio233267.PlaylistManager.action.SAVE",
				null, this, Audio233267_PlaylistManager.class);

		playlistManagerIntent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233267_playlist.json");

		// The playlist is handed over through the manager's static slot, so it must be set before
		// the SAVE intent is sent.
		Audio233267_PlaylistManager.setCurrentPlaylist(playlist);

		startService(playlistManagerIntent);
	}

	private void playTrackAt(int trackIndex) {

		if (null != playlist) {
			// The index is recorded even when the service or adapter is unavailable, so the play
			// button later starts from this row.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (null != adapter) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}

		if (null != item && null != audioService) {

			// The service gets this playlist before the play intent, so TRACK_INDEX refers to a
			// position in it.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			// Start or re-start service
			Intent playItemIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			playItemIntent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", trackIndex);

			startService(playItemIntent);

			// Cleared so the following updateSeekBar refreshes the title from the service.
			titleView = null;

			// Connect to the service so we can update seek bar
			if (!serviceBound) {
				// The same intent is used to bind, so the seek bar can follow playback once
				// connected.
				bindRequested = true;
				bindService(playItemIntent, playerConnection, Context.BIND_AUTO_CREATE);

			} else {
				updateSeekBar();
			}
		}
	}

	private ShuffleMode getShuffleMode() {

		ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", MODE_PRIVATE);
		if (null != prefs) {
			// The lookup supplies SEQUENTIAL as its default, so mode is always set when prefs is
			// not null. valueOf throws IllegalArgumentException if the stored name is not a
			// ShuffleMode constant.
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		// These fallbacks run only when no preferences object is returned.
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.shuffleMode;

			} else if (null != audioService) {
				mode = audioService.getShuffleMode();

			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Applies the mode in this order: the local playlist (shuffled when turning shuffle on), the
	 * service's playlist, the indicator, the stored preference, and then the toast if any text is
	 * given.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastText) {

		if (null != playlist) {
			playlist.shuffleMode = mode;
			if (ShuffleMode.SHUFFLE == mode) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (null != audioService) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (null != servicePlaylist) {
			servicePlaylist.shuffleMode = mode;

			if (ShuffleMode.SHUFFLE == mode) {
				// The service's copy is shuffled only if it is not this very playlist or there is
				// no local list.
				if (null == playlist || !servicePlaylist.isEqualTo(playlist)) {
					// The service's playlist is shuffled a second time only when it is not equal
					// to the local one, so a shared playlist is not shuffled twice.
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so later calls to getShuffleMode read the new
				// value; its success result is not checked.
				editor.commit();
			}
		}

		if (null != toastText && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateShuffleIcon(ShuffleMode mode) {

		ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != indicatorButton) {

			// SHUFFLE only changes the tint to themeColor and keeps the current drawable.
			// SEQUENTIAL and any other mode reset the drawable and use the dim tintColor.
			switch (mode) {
				case SEQUENTIAL:
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicatorButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private RepeatMode getRepeatMode() {

		RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", MODE_PRIVATE);
		if (null != prefs) {
			// The same rule as getShuffleMode, with OFF as the default; an unknown stored name
			// makes valueOf throw.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (null == mode) {

			if (null != playlist) {
				mode = playlist.repeatMode;

			} else if (null != audioService) {
				mode = audioService.getRepeatMode();

			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	private void setRepeatMode(RepeatMode mode, String toastText) {

		if (null != audioService) {
			// The service is updated first, then the local playlist, the icon and the stored
			// preference.
			audioService.setRepeatMode(mode);
		}

		if (null != playlist) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (null != toastText && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateRepeatIcon(RepeatMode mode) {

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != repeatIcon) {
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// This colorPrimary filter is replaced at once by the next call, so themeColor
					// is the color shown for ALL_TRACKS.
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (MODIFY_PERMISSION_SETTINGS == requestCode) {

			// resultCode is not used. The permission is checked again, because it is the actual
			// grant state that matters.
			if (canWriteSettings()) {

				// Settings permission granted by user
				if (-1 != pendingRequestCode && -1 != pendingRequestArg) {

					// With settings access granted, the save moves on to the storage-permission
					// step, using the same request code and track index.
					requestStoragePermissionAndSave(pendingRequestCode, pendingRequestArg);
				}

			} else {

				// Settings permission refused by user
				pendingRequestCode = -1;
				// Refused, so the pending save is dropped.
				pendingRequestArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {

			case WRITE_PERMISSION_RINGTONE:
				// An empty grantResults array, which happens when the prompt is interrupted,
				// counts as a refusal.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The track index comes from pendingRequestArg, since the permission callback
					// does not carry it.
					setTrackAsSound(pendingRequestArg, 1);
				}
				break;

			case WRITE_PERMISSION_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestArg, 2);
				}
				break;

			case WRITE_PERMISSION_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRequestArg, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cancel the pending action
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Every broadcast is ignored while the service plays a different playlist, so another
			// screen's playback does not change these controls.
			if (isServiceOnCurrentPlaylist()) {
				if ("com.garbevik.acdc.broadcast.STATE_CHANGED".equals(action)) {

					// The state arrives as an enum name and is turned back into a PlaybackState
					// with valueOf.
					String stateStr = intent.getStringExtra("com.garbevik.acdc.extra.STATE");
					intent.getIntExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);

					PlaybackState state = PlaybackState.valueOf(stateStr);

					switch (state) {
						case Preparing:

							if (null != audioService) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							// The pause button shows while preparing, since playback is about to
							// start.
							updatePlayPauseVisibility(true);

							// No blinking while preparing
							if (null != blinkTask && null != currentTimeView) {
								// The blink is stopped and the time forced visible, because the
								// blink may have left it hidden.
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (null != seekBar) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");

							break;

						case Playing:

							// updateSeekBar reads the new duration and restarts the one-second
							// ticker.
							updateSeekBar();

							updatePlayPauseVisibility(true);

							// Not blinking when playing
							if (null != blinkTask && null != currentTimeView) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:

							updatePlayPauseVisibility(false);

							// Blink time text while paused
							if (null != blinkTask) {
								// Paused is the only state that starts the blink.
								blinkTask.start();
							}

							break;

						case Stopped:

							if (null == seekBar) {
								// The seek bar may have been cleared in onStop, so it is looked up
								// again.
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (null != seekBar) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");

							updatePlayPauseVisibility(false);

							if (null != blinkTask && null != currentTimeView) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// If the track was stopped, clear the status label
							if (null != statusText
									&& !statusText.equals(getString(R.string.no_track))) {
								// The title is cleared on stop unless it already shows the "no
								// track" text, so that text stays on screen.
								setTrackTitle("");
							}

							break;

						default:
							break;
					}

					// Rows are redrawn after each state change so their indicators follow
					// playback.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED".equals(action)) {

					if (null != seekBar) {
						// The position defaults to 0 when the extra is absent.
						int position = intent.getIntExtra("com.garbevik.acdc.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}

				} else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

					// This local variable hides the statusText field; Audio233267.this.statusText
					// is the field. Empty text becomes the "no track" string. A real title is
					// blanked if the service has stopped and the label currently shows something
					// other than "no track".
					String statusText = intent.getStringExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT");
					if (null == statusText || 0 == statusText.length()) {
						statusText = getString(R.string.no_track);
					} else {

						if (null != audioService && audioService.getState() == PlaybackState.Stopped
								&& null != Audio233267.this.statusText
								&& !Audio233267.this.statusText.equals(getString(R.string.no_track))) {
							// Playback has stopped, so show no title in UI
							statusText = "";
						}
					}

					Audio233267.this.setTrackTitle(statusText);

				} else if ("com.garbevik.acdc.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.garbevik.acdc.broadcast.ERROR".equals(action)) {

					String message = intent.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");
					if (null != message) {
						// Error messages are shown in the title label; a null message leaves the
						// label unchanged.
						Audio233267.this.setTrackTitle(message);
					}
				}
			}
		}
	}

	private boolean isServiceOnCurrentPlaylist() {

		// False when either the service or the playlist is missing; otherwise
		// Playlist.isSamePlaylist decides.
		return null != audioService && null != playlist
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void savePlaybackState() {

		if (null != layoutManager) {
			// -1 means no row is completely visible, and it is stored as 0 so setupList scrolls to
			// the top.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (-1 == listIndex) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putInt(PREFS_LIST_INDEX, listIndex);

					// Player state and current index are stored only when a playlist exists; the
					// list index is stored in every case.
					if (null != playlist) {
						editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void setupList() {

		if (null != recyclerView) {
			if (null == recyclerView.getAdapter()) {
				// The first call creates the adapter with this activity as both row listeners.
				// Later calls only swap the playlist, so the adapter keeps its views.
				recyclerView.setAdapter(new PlaylistAdapter(this,
						this, this,
						playlist, R.layout.audio_list_row_audio233267));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (null != adapter) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (null != prefs) {
				// Defaults to the top if no position was ever saved.
				int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
				if (null != layoutManager) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (refreshPending && null != playlist && null != audioService) {
				// Play the first track of the refreshed playlist if the service
				// is stopped, or paused on another playlist
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this means "stopped, or paused on a different
				// playlist". A service paused on this same playlist is left alone.
				if (audioService.isStopped()
						|| audioService.isPaused() && !isSame) {

					playTrackAt(0);
				}

				refreshPending = false;
			}
		}
	}

	// Applies the loaded playlist to the service, keeping the current track
	private void resetPlaylist(Playlist newPlaylist) {

		// Hands newPlaylist to the service while keeping its current track. Callers assign
		// this.playlist = newPlaylist first, so the isEqualTo check compares against the new list.
		// If the service's list is neither equal to it nor the same playlist, the method returns
		// without touching the service. A service with no playlist simply receives the new one.
		if (null != audioService && null != newPlaylist) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only if it still points at the item the
					// service is playing. Otherwise the item is searched in the new list by
					// identity, then by URL. For example, if the service is at index 3 but the
					// item there has changed, the playing item's new position is used.
					if (-1 == index || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (null != current) {
							index = newPlaylist.indexOf(current);
							if (-1 == index) {
								index = newPlaylist.indexOfUrl(current.url);
							}
						} else {
							index = -1;
						}
					}

					// An index that was not found (-1) or is out of range leaves the new list's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service state is copied so savePlaybackState stores the real player state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Keys in this activity's private preferences, written by savePlaybackState and read by
	 * setupList.
	 */
	private static final String PREFS_LIST_INDEX = "listIndex";
	private static final String PREFS_PLAYER_STATE = "playerState";
	private static final String PREFS_CURRENT_TRACK = "currentTrack";

	/**
	 * Holds a value from Display.getRotation, or -1 if none was read.
	 */
	private int displayRotation = -1; // Surface.ROTATION_0, etc.

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// A visible share item is forced into the toolbar with the share icon; otherwise it is
		// removed from the menu.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (null != item) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (null != item) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// A reference to the refresh item is kept so showRefreshAction and hideRefreshAction
			// can expand and collapse its action view.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Show progress if we had to re-create activity while
			// playlist is refreshing
			if (startProgressWhenReady) {
				// Starts an indicator that was requested before the menu existed, for example
				// during recreation while the playlist was refreshing.
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Show the Refresh action as a progress indicator
	private void showRefreshAction() {

		// Expanding the refresh item's action view shows the progress indicator. Without a menu
		// item yet, only the flag is set.
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;

		} else {
			// Picked up in onCreateOptionsMenu() once the menu exists
			startProgressWhenReady = true;
		}
	}

	// Hide the Refresh action progress indicator
	private void hideRefreshAction() {

		if (null != refreshMenuItem) {
			// The flag is cleared in both cases so onCreateOptionsMenu will not start the
			// indicator again.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;

		switch (item.getItemId()) {

			case R.id.share: {
				// This local variable hides the field. The service's now-playing text becomes
				// "listening to …" unless it is the "no track" string, and the item URL is
				// appended when the item shows it. Without a service track, the playlist's current
				// item is described instead.
				String statusText = "";

				if (null != audioService && audioService.hasTrack()) {
					String status = audioService.getNowPlayingText();
					if (null != status && status.length() > 0
							&& !status.equals(getString(R.string.no_track))) {
						statusText = getString(R.string.listening_to, status);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (null != currentItem && currentItem.showsUrl()) {
						if (statusText.length() > 0) {
							statusText += " ";
						}
						statusText += currentItem.url;
					}

				} else if (null != playlist && -1 != playlist.getCurrentIndex()) {
					statusText = describeTrack(playlist.getCurrentItem());
				}

				// Empty text falls back to "listening to" plus the app name.
				String shareText = 0 == statusText.length()
						? getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId))
						: statusText;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.stop:
				if (null != audioService) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.refresh:

				// The list position is saved before the expansion starts, so setupList can restore
				// it when the new playlist arrives.
				savePlaybackState();

				expandPlaylist();

				// The analytics helpers are called here, and their return values are not used.
				getEventKey();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				// Shuffle items return false, so the base class also sees them. Repeat items count
				// as handled only when a playlist exists.
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (null != playlist) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (null != playlist) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_all:
				if (null != playlist) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		// Anything not handled here is passed to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (null != shuffleItem) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (null != subMenu) {
				ShuffleMode mode = getShuffleMode();

				// Any shuffle mode other than SEQUENTIAL checks the "on" item.
				MenuItem subItem = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (null != subItem) {
					subItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (null != repeatItem) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (null != subMenu) {
				RepeatMode mode = getRepeatMode();

				// Despite its name, offId holds the id of whichever repeat item matches the
				// current mode.
				int offId;
				switch (mode) {
					case OFF:
						offId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						offId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						offId = R.id.repeat_mode_all;
						break;
					default:
						offId = R.id.repeat_mode_off;
						break;
				}
				MenuItem subItem = subMenu.findItem(offId);
				if (null != subItem) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View view) {

		if (null != view) {
			int vId = view.getId();

			if (vId == R.id.play) {
				if (null != audioService) {
					// The service gets this playlist and starts at the playlist's current index; 0
					// is used only when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playItemIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (null != playlist) {
						trackIndex = playlist.getCurrentIndex();
					}
					playItemIntent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", trackIndex);
					// Same player type as the bind intent in onStart.
					playItemIntent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
					startService(playItemIntent);

					getEventKey();
					getActivityTitleForAnalytics();
				}

			} else if (vId == R.id.pause) {
				if (null != audioService) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (vId == R.id.stop) {
				if (null != audioService) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (vId == R.id.prev) {
				// When the service plays this playlist, it is told to step back. Otherwise only
				// the local selection moves, and the rows are redrawn so the highlight follows.
				if (isServiceOnCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// If service is playing a different playlist than this
					// one, just change the item in the playlist instead
					if (null != playlist) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}

			} else if (vId == R.id.next) {
				if (isServiceOnCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// If service is playing a different playlist than this
					// one, just change the item in the playlist instead
					if (null != playlist) {
						// A MANUAL advance moves the local selection the same way a user skip
						// would.
						playlist.advance(AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}

					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (vId == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode = getShuffleMode();
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast for each change.
				if (ShuffleMode.SEQUENTIAL == shuffleMode) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (vId == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();

				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
				switch (repeatMode) {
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
	public void onItemClick(int trackIndex) {

		// Negative row indexes are ignored.
		if (trackIndex >= 0) {
			// User selected an item, so start playing
			playTrackAt(trackIndex);

			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	// This gets called when user holds down on a row
	@Override
	public void onCreateContextMenu(ContextMenu menu, int listIndex) {

		// The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
		// info) and the item id carries the row index. onContextItemSelected decodes both.
		if (null != playlist && playlist.isValidIndex(listIndex)) {
			AudioItem item = playlist.getItem(listIndex);
			if (null != item) {
				menu.setHeaderTitle(item.title);

				// The track-info entry is offered only when the row has an item.
				menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Don't set as ringtone if there's no phone service
			if (ringtoneEnabled && hasPhone()) {
				// The ringtone entry is left out on devices without a phone radio.
				menu.add(1, listIndex, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, listIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, listIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, listIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled;

		int location = item.getItemId();
		// The item id is the row index set when the menu was built; -1 goes straight to the base
		// class.
		if (-1 != location) {

			switch (item.getGroupId()) {

				case 1:
					if (ringtoneEnabled) {
						// If settings are writable, the save goes straight to the storage step;
						// otherwise it asks for write-settings access first. Groups 2 and 3 follow
						// the same pattern.
						if (canWriteSettings()) {
							requestStoragePermissionAndSave(WRITE_PERMISSION_RINGTONE, location);
						} else {
							requestWriteSettingsAndSave(WRITE_PERMISSION_RINGTONE, location);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSave(WRITE_PERMISSION_NOTIFICATION, location);
						} else {
							requestWriteSettingsAndSave(WRITE_PERMISSION_NOTIFICATION, location);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSave(WRITE_PERMISSION_ALARM, location);
						} else {
							requestWriteSettingsAndSave(WRITE_PERMISSION_ALARM, location);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent intent;
						if (null != playlist) {
							AudioItem listItem = playlist.getItem(location);
							if (null != listItem) {
								// Built from describeTrack like the toolbar share, with the same
								// app-name fallback when the text is empty.
								String statusText = describeTrack(listItem);
								String shareText = 0 == statusText.length()
										? getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId))
										: statusText;

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
							intent = null;
						}

						if (null != intent) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					// Get track info for the selected item
					if (null != playlist) {
						// Only the item is recorded and the progress dialog shown; the fetch
						// itself starts in onPrepareDialog, which runs each time the dialog is
						// shown.
						AudioItem gettingTrackItem = playlist.getItem(location);

						if (null != gettingTrackItem) {
							gettingTrackItem.type.isLiveStream();

							pendingTrackItem = gettingTrackItem;
							Audio233267.this.showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case 11:
					// Download the selected item and play it
					if (null != playlist) {
						// Only cacheable, non-live items are downloaded. A connected cache service
						// is called directly; otherwise the request goes as a DOWNLOAD intent with
						// AUTOPLAY true.
						AudioItem downloadItem = playlist.getItem(location);
						if (null != downloadItem && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
							if (null != audioCacheService) {
								// The third argument differs from group 12 in the same way as the
								// AUTOPLAY extra does.
								audioCacheService.download(downloadItem.url, false, true);

							} else {
								Intent intent = new Intent(
										"com.garbevik.acdc.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.garbevik.acdc.extra.FROM_URI", downloadItem.url);
								intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventKey();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12:
					// Download the selected item
					if (null != playlist) {
						AudioItem downloadItem = playlist.getItem(location);
						if (null != downloadItem && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
							if (null != audioCacheService) {
								// The same path as group 11, but with AUTOPLAY false.
								audioCacheService.download(downloadItem.url, false, false);

							} else {
								Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								intent.putExtra("com.garbevik.acdc.extra.FROM_URI", downloadItem.url);
								intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:
					// Stop downloading the selected item
					if (null != playlist && null != audioCacheService) {
						// Cancelling needs a connected cache service; without one, nothing
						// happens.
						AudioItem cancelItem = playlist.getItem(location);
						if (null != cancelItem) {
							audioCacheService.cancelDownload(cancelItem.url);
						}
					}
					break;

				// Groups 14 and 15 both play the row through playTrackAt.
				case 14:
					// Play the selected item
					playTrackAt(location);
					getEventKey();
					getActivityTitleForAnalytics();
					break;

				case 15:
					// Play the selected item
					playTrackAt(location);
					getEventKey();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// Pause the selected item
					if (null != audioService && null != playlist
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(location)) {
						// Pause acts only when the row is the service's current track on this same
						// playlist.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17:
					// Stop the selected item
					if (null != audioService && null != playlist
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(location)) {
						// Stop is limited to the service's current track on this playlist, the
						// same as pause.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case 18:
					// Rewind the selected item
					if (null != audioService && null != playlist) {
						// For the playing row, the service seeks to 0 and the stored progress is
						// reset; for any other row, only the stored progress is reset. Rows are
						// redrawn only if something changed.
						boolean rewound;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(location)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							audioService.seekTo(0);

							if (null != audioCacheService) {
								audioCacheService.setProgress(playlist.urlAt(location), 0);
							}

							rewound = true;
						} else if (null != audioCacheService) {
							audioCacheService.setProgress(playlist.urlAt(location), 0);
							rewound = true;
						} else {
							rewound = false;
						}

						if (rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (null != adapter) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					// Delete the selected item
					if (null != playlist) {
						AudioItem deleteItem = playlist.getItem(location);
						if (null != deleteItem) {

							if (null != audioCacheService) {
								// Removes the cached file through the connected service, or with a
								// DELETE intent when it is not connected.
								audioCacheService.deleteCachedFile(deleteItem.url);

							} else {
								Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);

								intent.putExtra("com.garbevik.acdc.extra.FROM_URI",
										deleteItem.url);

								startService(intent);
							}
						}
					}
					break;

				default:
					// Unknown groups return the base class's answer directly instead of reporting
					// the item as handled.
					return super.onContextItemSelected(item);
			}

			handled = true;

		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	private String describeTrack(AudioItem item) {

		String ret;

		if (null != item) {
			ret = item.title;
			if (null != ret && ret.length() > 0) {

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = null != artist && artist.length() > 0;
				boolean haveAlbum = null != album && album.length() > 0;
				boolean haveYear = null != year && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear) {
					// Details follow the title in parentheses, in the order artist, album, year,
					// skipping empty ones. For example, title "Song", artist "A", no album and
					// year "1999" give "Song (A, 1999)".
					String details = ret + " (";

					if (haveArtist) {
						details += artist;
						if (haveAlbum) {
							details += ", " + album;
						}
						if (haveYear) {
							details += ", " + year;
						}

					} else if (haveAlbum) {
						details += album;
						if (haveYear) {
							details += ", " + year;
						}

					} else if (haveYear) {
						details += year;
					}

					ret = details + ")";
				}

				// The URL is appended after a space when the item shows its URL.
				if (item.showsUrl()) {
					if (ret.length() > 0) {
						ret += " ";
					}
					ret += item.url;
				}
			} else {
				// Without a title, the URL alone is used, or nothing at all.
				String url = item.url;
				if (null != url && url.length() > 0) {
					ret = item.url;
				} else {
					ret = "";
				}
			}
		} else {
			ret = "";
		}

		// Non-empty text is wrapped in the "listening to" string; otherwise "" is returned so
		// callers can use their fallback.
		return ret.length() > 0 ? getString(R.string.listening_to, ret) : "";
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch (id) {

			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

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
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next showDialog builds
				// a fresh one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						if (null != pendingTask) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							Audio233267.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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

		// Runs on every showDialog call, so the DIALOG_GETTING_TRACK_INFO case starts a new fetch
		// each time the progress dialog is shown.
		switch (id) {

			case DIALOG_TRACK_INFO:

				// Each optional field (artist, album, year, stream status, description) shows or
				// hides its heading, divider line and text together. An empty or null value hides
				// all three.
				if (showingTrackInfo && null != trackInfoView) {

					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (null != textView) {

						// An empty title shows the "track has no title" text instead of hiding the
						// title.
						if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);

						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
						if (null != artistHeadingView) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (null != artistLineView) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (null != textView) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != artistHeadingView) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (null != artistLineView) {
							artistLineView.setVisibility(View.GONE);
						}
						if (null != textView) {
							textView.setVisibility(View.GONE);
						}
					}


					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
						if (null != albumHeadingView) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (null != albumLineView) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (null != textView) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != albumHeadingView) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (null != albumLineView) {
							albumLineView.setVisibility(View.GONE);
						}
						if (null != textView) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (null != trackInfoYear && trackInfoYear.length() > 0) {
						if (null != yearHeadingView) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (null != yearLineView) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (null != textView) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != yearHeadingView) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (null != yearLineView) {
							yearLineView.setVisibility(View.GONE);
						}
						if (null != textView) {
							textView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
						if (null != shoutcastHeadingView) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (null != shoutcastLineView) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (null != textView) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != shoutcastHeadingView) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (null != shoutcastLineView) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (null != textView) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (null != trackInfoDescription && trackInfoDescription.length() > 0) {

						if (null != descriptionHeadingView) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (null != descriptionLineView) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (null != textView) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (null != scrollView) {
								// The scroll is posted so it runs after the new description has
								// been laid out; scrolling before layout could not reach the saved
								// offset.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}

						}
					} else {
						if (null != descriptionHeadingView) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (null != descriptionLineView) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (null != textView) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				break;

			case DIALOG_GETTING_TRACK_INFO:

				final AudioItem trackItem = pendingTrackItem;
				if (null != trackItem) {
					// Live streams are fetched remotely unless their URL equals lastBadHtml, in
					// which case empty info is shown at once.
					if (trackItem.type.isLiveStream()) {
						if (isNewBadHtml(trackItem.url)) {
							pendingTrackItem = trackItem;
							RemoteTrackInfoTask getTrackInfoTask = new RemoteTrackInfoTask(new Audio233267TrackInfoCallback(this, trackItem));
							// The task is stored so cancelling the dialog and onDestroy can stop
							// it.
							pendingTask = getTrackInfoTask;
							getTrackInfoTask.execute(new String[]{trackItem.url});

						} else {
							showTrackInfoDialog(trackItem, TrackInfo2.empty());
						}

					} else {
						pendingTrackItem = trackItem;
						TrackCallback callback = new Audio233267TrackCallback(this, trackItem);

						// Asset tracks are opened through AssetManager.openFd, because the asset
						// task takes a file descriptor.
						if (trackItem.isAsset()) {
							AssetTrackInfoTask getTrackInfoTask = new AssetTrackInfoTask(callback);
							pendingTask = getTrackInfoTask;

							try {

								String filename = trackItem.url;
								String folder = playlist != null ? playlist.folder : null;
								// The playlist folder, when non-empty, prefixes the file name; for
								// example, folder "audio" and URL "a.mp3" give "audio/a.mp3".
								String path = null != folder && !"".equals(folder) ? folder + "/" + filename : filename;

								getTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

							} catch (IOException e) {
								// If the asset cannot be opened, the pending fields are cleared
								// and empty info is shown, so the progress dialog does not stay
								// up.
								e.printStackTrace();

								pendingTask = null;
								pendingTrackItem = null;
								if (null != handler) {
									handler.post(new Audio233267ShowEmptyInfoRunnable(this, trackItem));
								}
							}

						} else {

							// Non-asset, non-live tracks are read from their URL by the local
							// task.
							LocalTrackInfoTask getTrackInfoTask = new LocalTrackInfoTask(callback);
							pendingTask = getTrackInfoTask;
							getTrackInfoTask.execute(new String[]{trackItem.url});
						}
					}

				} else {

					// With no pending item, for example after recreation without one, a toast
					// runnable is posted instead of a fetch.
					if (null != handler) {
						handler.post(new Audio233267UnableToastRunnable(this));
					}
				}
				break;

			default:
		}
	}

	void showTrackInfoDialog(final AudioItem task, final TrackInfo2 info) {

		// The pending fields are cleared at once, so a later cancel or onDestroy has nothing left
		// to stop.
		pendingTask = null;
		pendingTrackItem = null;

		// The dialog work is posted to the main-thread handler, so it runs on that thread even
		// when a task thread calls this method.
		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					Audio233267.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Info counts as empty when it is null or the same object that
					// TrackInfo2.empty() returns; only non-empty info adds the song title and
					// stream statistics.
					if (null != info && info != TrackInfo2.empty()) {
						String crlf = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							// A non-empty song title goes after a blank line: item title "Radio X"
							// and song "Tune" give "Radio X", an empty line, then "Tune".
							trackInfoTitle = task.title + crlf + crlf + info.getSongTitle();
						} else {
							trackInfoTitle = task.title;
						}

						// Five lines joined by the system line separator: online or offline
						// status, current and unique listeners, peak listeners, maximum listeners,
						// and bitrate.
						trackInfoShoutcast = (info.online != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline))
								+ crlf
								+ getString(R.string.metadata_current_listeners,
										Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
								+ crlf
								+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
								+ crlf
								+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
								+ crlf
								+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

					} else {
						trackInfoTitle = task.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Artist, album and year are always cleared, so those sections stay hidden.
					// The description comes from the item, and the scroll starts at the top.
					trackInfoDescription = task.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					Audio233267.this.showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(task.url);
				}
			});
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {

		// -1 means no swatch color. The controls background then keeps its current color.
		if (-1 != swatchColor) {
			// -1 means no swatch color, so the controls background keeps its current color.
			toolbarColor = swatchColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (null != controlsLayout) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	private void applyThemeColors(int color) {

		// A color of -1 takes themeColor from the text color of the toolbar theme, when that
		// attribute resolves. Any other value is used as given.
		if (-1 == color) {
			int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (0 != style) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
			}
		} else {
			themeColor = color;
		}

		// tintColor is derived from themeColor as the theme's inactive variant; without a toolbar
		// theme it equals themeColor.
		tintColor = themeColor;
		int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (0 != style) {
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, style), themeColor);
		}

		ImageView btn = (ImageView) findViewById(R.id.play);
		if (null != btn) {
			btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		btn = (ImageView) findViewById(R.id.pause);
		if (null != btn) {
			btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(themeColor);
		}

		btn = (ImageView) findViewById(R.id.prev);
		if (null != btn) {
			btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView) findViewById(R.id.next);
		if (null != btn) {
			btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Both indicators start dim. updateShuffleIcon and updateRepeatIcon switch them to
		// themeColor when a mode is active.
		ImageView iconView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != iconView) {
			iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != iconView) {
			iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (null != textView) {
			textView.setTextColor(themeColor);
		}
	}

	@Override
	protected void setContentView() {

		// Every view id looked up in this class must exist in this layout or in the controls
		// layout inflated into it.
		setContentView(R.layout.audio_main);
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
	protected boolean isParentReachable() {

		// Reachability of the parent screen is checked by the shared static helper.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Audio233267_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}


	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.garbevik.acdc.Audio233267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before this.playlist is replaced. It is true when the service has no
				// playlist, or holds the same playlist as the old local one.
				boolean isSame = null != Audio233267.this.audioService
						&& (null == Audio233267.this.audioService.getPlaylist()
						|| Audio233267.this.audioService.getPlaylist().isSamePlaylist(Audio233267.this.playlist));

				// Playlist was loaded, so set adapter to fill list
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist comes from the manager's static slot and gets the user's
				// stored repeat and shuffle modes before being passed on to the service.
				Playlist playlist = Audio233267_PlaylistManager.getCurrentPlaylist();
				if (null != playlist) {
					Audio233267.this.playlist = playlist;
					Audio233267.this.playlist.repeatMode = repeatMode;
					Audio233267.this.playlist.shuffleMode = shuffleMode;
					resetPlaylist(Audio233267.this.playlist);

					Audio233267.this.setupList();

					Audio233267.this.updateShuffleIcon(getShuffleMode());
					Audio233267.this.updateRepeatIcon(getRepeatMode());

					// The loaded list is written straight back through the manager's SAVE action.
					Audio233267.this.savePlaylist();

					// In that case the service is moved onto the new instance so it follows the
					// reloaded playlist.
					if (isSame) {
						// Keep the service on the new version of the playlist
						Audio233267.this.audioService.setPlaylist(Audio233267.this.playlist);
						Audio233267.this.audioService.startPosition = 0;
					}
					Audio233267.this.updateSeekBar();

					// Blink if the service is paused on this playlist
					if (null != Audio233267.this.audioService
							&& Audio233267.this.isServiceOnCurrentPlaylist()
							&& Audio233267.this.audioService.getState() == PlaybackState.Paused) {
						// The blink is restarted if the service is paused on this playlist, since
						// the new list replaced the one the blink started with.
						if (null != Audio233267.this.blinkTask) {
							Audio233267.this.blinkTask.start();
						}
					}
				}

			} else if ("com.garbevik.acdc.Audio233267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// The playlist could not be loaded, so expand it again
				expandPlaylist();

			} else if ("com.garbevik.acdc.Audio233267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same handoff as after a load, but without saving or refreshing the seek bar;
				// the manager was asked to save when the expansion was requested.
				boolean isSame = null != Audio233267.this.audioService
						&& (null == Audio233267.this.audioService.getPlaylist()
						|| Audio233267.this.audioService.getPlaylist().isSamePlaylist(Audio233267.this.playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio233267_PlaylistManager.getCurrentPlaylist();
				if (null != playlist) {
					Audio233267.this.playlist = playlist;
					Audio233267.this.playlist.repeatMode = repeatMode;
					Audio233267.this.playlist.shuffleMode = shuffleMode;
					resetPlaylist(Audio233267.this.playlist);

					Audio233267.this.setupList();

					Audio233267.this.updateShuffleIcon(getShuffleMode());
					Audio233267.this.updateRepeatIcon(getRepeatMode());

					if (isSame) {
						// Keep the service on the new version of the playlist
						Audio233267.this.audioService.setPlaylist(Audio233267.this.playlist);
						Audio233267.this.audioService.startPosition = 0;
					}
				}

				// Disable progress bar
				hideRefreshAction();
			} else if (!"com.garbevik.acdc.Audio233267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.garbevik.acdc.Audio233267.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The outer condition reduces to the action being ERROR. Only the ERROR_EXPANDING
				// status hides the indicator, and valueOf throws on a status name that is not a
				// PlaylistStatus constant.
				String statusStr = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS");
				if (null != statusStr) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							// Disable progress bar
							hideRefreshAction();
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
	 * Background pass that brings cache records in line with the playlist and the service. It
	 * returns TRUE if any record changed, and onPostExecute then redraws the rows. activity must
	 * be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Its playlist, service and cache-service fields are read from the background thread.
		 */
		Audio233267 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			boolean cacheUpdated;

			if (null != activity.playlist && null != activity.audioCacheService) {

				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (null != activity.audioService) {

					// isRight means the service plays this playlist. When it does not, an empty
					// item is compared, and isActive is only used together with isRight anyway.
					boolean isRight = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem playingItem = isRight ? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					// Fix the cache state of every item in the playlist
					int count = activity.playlist.size();
					cacheUpdated = false;
					// isCancelled is checked before each item, so a cancel from onStop ends the
					// loop between items.
					for (int i = 0; i < count && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);
						if (null != item) {

							String key = item.url;

							boolean isActive = item.isSameAs(playingItem);

							if (activity.audioCacheService.contains(key)) {

								CacheItem itemInfo = activity.audioCacheService.getItem(key);

								// Not downloaded any more if the file is missing
								if (itemInfo.downloaded && !(cacheEnabled && activity.cachedFileExists(key))) {
									// The downloaded flag is cleared when the cache is disabled or
									// the file no longer exists; with the cache enabled and the
									// file present, it is kept.
									activity.audioCacheService.setDownloaded(key, false);
									cacheUpdated = true;
								}

								CacheState itemState = itemInfo.state;

								// Auto-download starts queued items that are cacheable and not
								// live.
								if (autoDownload && itemState == CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.url, false, false);
									}

								} else if ((itemState == CacheState.PLAYING || itemState == CacheState.STREAMING)
										&& (!isRight || !isActive)) {
									// Rows still marked playing or streaming are stopped unless
									// they are the item the service is playing now.
									activity.audioCacheService.setStatus(key, CacheState.STOPPED);
									cacheUpdated = true;
								}
							}

							// The active item gets STREAMING or PLAYING while playing, and PAUSED
							// while paused; any other service state leaves the record as it is.
							if (isRight && isActive) {

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(key, CacheState.STREAMING);
										cacheUpdated = true;
									} else {
										activity.audioCacheService.setStatus(key, CacheState.PLAYING);
										cacheUpdated = true;
									}

								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(key, CacheState.PAUSED);
									cacheUpdated = true;
								}
							}
						}
					}

				} else {

					// Without a service, only the downloaded flags are checked.
					int count = activity.playlist.size();
					cacheUpdated = false;
					for (int i = 0; i < count && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							String key = item.url;

							if (activity.audioCacheService.contains(key)
									&& activity.audioCacheService.getItem(key).downloaded
									&& !(cacheEnabled && activity.cachedFileExists(key))) {
								activity.audioCacheService.setDownloaded(key, false);
								cacheUpdated = true;
							}
						}
					}
				}

			} else {
				cacheUpdated = false;
			}

			// The result is boxed, because an untyped AsyncTask passes Object to onPostExecute.
			return new Boolean(cacheUpdated);
		}

		@Override
		protected final void onPostExecute(Object result) {

			Boolean cacheUpdated = (Boolean) result;

			// The rows are redrawn only when the task was not cancelled and at least one record
			// changed.
			if (!isCancelled() && cacheUpdated && null != activity.recyclerView) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

}
