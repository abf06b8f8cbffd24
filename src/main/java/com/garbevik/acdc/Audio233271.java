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

/**
 * Acts as the click listener for the control buttons and as the row click and row context menu
 * listener of the PlaylistAdapter that refreshList creates with this activity.
 */
public class Audio233271 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Request codes for the storage permission, one per sound type. The same value is kept in
	 * pendingType and passed to requestPermissions, so onRequestPermissionsResult can tell which
	 * kind of sound the pending row should become.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_EXTERNAL_STORAGE_ALARM = 3;

	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog; DIALOG_GETTING_INFO
	 * shows progress while a track info task runs, then showTrackInfo replaces it with
	 * DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue
	 * or drop the pending sound request.
	 */
	private static final int MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids. onContextItemSelected chooses the action by group, while the item id
	 * carries the playlist position of the row.
	 */
	private static final int MENU_GROUP_RINGTONE_SET = 1;
	private static final int MENU_GROUP_NOTIFICATION_SET = 2;
	private static final int MENU_GROUP_ALARM_SET = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_CONFIRM_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_GO = 14;
	private static final int MENU_GROUP_GO_ALL = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_POSITION = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Preferences file holding shuffle and repeat mode; it differs from getPreferences(), which
	 * holds the list scroll position, current track and player state.
	 */
	private final static String PREF_NAME = "com.garbevik.acdc.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate so the track info
	 * dialog, refresh state and title survive recreation.
	 */
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
	private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";

	/**
	 * Keys in the activity's own preferences, written by savePreferences; refreshList reads
	 * KEY_LIST_INDEX back to restore the scroll position.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_PLAYER_STATE = "playerState";

	private static boolean sFirstRun = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means not resolved yet; onCreate fills it once and the share actions use it for the
	 * fallback label.
	 */
	int appNameResId = -1;
	/**
	 * Last text given to setTitle; saved in the bundle so onCreate can put the same title back.
	 */
	String statusText;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is recreated for
	 * a configuration change, and cleared again in onPause.
	 */
	private boolean retainingInstance;

	int toolbarColor;
	/**
	 * Tints for controls and indicators; the 0xDF alpha white values hold only until applyColors
	 * replaces them from the theme or the toolbar swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * progressWhenReady remembers a refresh progress request made before the options menu existed;
	 * needRefresh decides whether the refresh item stays in the menu at all.
	 */
	private boolean progressWhenReady;
	private boolean needRefresh;

	/**
	 * Found in onCreate without a null check, so the layout must contain R.id.recycler; many
	 * methods call recyclerView.getAdapter() directly.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * One reusable toast, so a new shuffle or repeat message replaces the text of the previous one
	 * instead of queueing behind it.
	 */
	private Toast toast = null;

	private View trackInfoView; // Created when dialog is first shown.
	/**
	 * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
	 * onCreate uses it to skip the online update check when restoring.
	 */
	boolean showingTrackInfo;
	/**
	 * Running info task, kept so cancelling the progress dialog or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched; non-null between choosing Track info and showTrackInfo,
	 * and saved as a parcelable so the fetch restarts after recreation.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Texts shown in the track info dialog, filled by setTrackInfo and saved across recreation; an
	 * empty or null text hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	// Status page URL that could not be used before.
	volatile String lastBadHtml;

	/**
	 * The playlist shown in the list. It may be swapped for the service's own instance in
	 * onServiceConnected, or for the manager's loaded or expanded playlist in
	 * PlaylistManagerReceiver.
	 */
	private Playlist playlist;

	/**
	 * When true, the first track is started once both the list and the service are ready; onCreate
	 * resets it to false.
	 */
	private boolean pendingRefresh;
	private boolean playlistExpandable;

	/**
	 * Sound request waiting for a permission step: a REQUEST_EXTERNAL_STORAGE_* type and the row
	 * position, both -1 when nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingItemId = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not bind twice
	 * before the connection arrives, and onStop still unbinds when the connection never arrived.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioReceiver;
	private AudioService audioService;

	/**
	 * Switches for the context menu entries; each one is checked both when building the menu and
	 * when handling the chosen item.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on every blink tick; the next tick shows the current time view when it is true and
	 * hides it when it is false.
	 */
	private boolean blinkOn = false;

	/**
	 * Cache service state: cacheBound follows cacheConnection, and audioCacheService is null until
	 * that connection is made, so cache actions fall back to start-service intents.
	 */
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSession cacheHelper;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Created with the activity on the main thread; task callbacks post dialog and toast work
	 * through it so that work runs on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate, -1 when the default display is missing.
	 */
	private int rotation = -1;

	/**
	 * On connect the service state is taken into the UI and the two playlists are reconciled; the
	 * order matters because updatePlaybackUi needs audioService set first.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder, so the service must run in this process.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			isSeekLoggingEnabled();
			// A service that is already paused when the activity binds gets the blinking current
			// time straight away, since no Paused broadcast will follow.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the service already holds a non-empty playlist that is the same playlist, the
			// activity adopts the service's instance so current index and player state match;
			// otherwise the activity's playlist is handed to the service.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Restarts from position 0 on the next play, as every hand-over of a
						// playlist in this class does.
						audioService.startPosition = 0;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist or an empty one, so it takes the activity's.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();
				// Covers the case where the list was ready before the service connected;
				// refreshList handles the opposite order.
				if (pendingRefresh) {
					seekToTrack(0);
					pendingRefresh = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference, and the null checks
			// elsewhere do not react to a disconnect.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast the same way as for the audio service, so the cache service must
			// also run in this process.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Points the cache service at this activity's own cache file before any cache action
			// runs.
			audioCacheService.switchCache("Audio233271_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Clearing cacheHelper here means a later bind starts from no session.
			cacheHelper = null;
			isCacheEnabled();
		}
	};

	// Toggles the current time view while playback is paused.
	private BlinkController blinkHelper = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// The view is looked up lazily by setCurrentTime, so ticks before that do nothing.
			if (currentTimeView != null) {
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
	 * Polls the service position once a second while it plays: it posts itself again only while
	 * isPlaying() is true, so the chain ends when playback stops or onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 is treated as unknown and the time text shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Posting on the seek bar runs the next tick on the UI thread that owns
						// the views.
						seekBar.postDelayed(Audio233271.this.progressUpdater, 1000L);
					}
				} else {
					isSeekLoggingEnabled();
				}
			}
		}
	};

	// ANDROID METHOD OVERRIDES
	// Activity methods
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen: with permission granted the pending sound
		// request moves on to the storage permission step, otherwise it is dropped.
		if (requestCode == MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingItemId != -1) {
					requestStoragePermission(pendingType, pendingItemId);
				}
			} else {
				pendingType = -1;
				pendingItemId = -1;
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
			int id = v.getId();
			// Play hands the activity's playlist to the service and asks it to play the playlist's
			// current index, or index 0 when there is no playlist; for example a current index of
			// 3 sends TRACK_INDEX 3.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							Audio233271.this, audioService.getClass());
					int i = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", i);
					playIntent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Pause and stop only send the action; the UI changes when the service broadcasts
				// its new state.
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							Audio233271.this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							Audio233271.this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only when it plays this playlist;
				// otherwise only the local current index moves and the list is redrawn so the
				// highlighted row follows.
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
							Audio233271.this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio233271.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							Audio233271.this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio233271.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; setShuffleMode stores the new
				// mode and shows the message.
				String message;
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(mode, message);
			} else if (id == R.id.indicator_repeat) {
				String message;
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; any other
				// value leaves the mode unchanged.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					break;
				default:
					return;
				}
				setRepeatMode(mode, message);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The menu item id carries the playlist position (see onCreateContextMenu), and the
		// group id selects the action. An id of -1 means there is no position, so the item goes to
		// the superclass.
		int index = item.getItemId();
		if (index != -1) {
			int group = item.getGroupId();
			handled = true;
			switch (group) {
			// Setting a sound needs the write-settings permission first (API 23 and up) and then
			// the storage permission; the type passed is the matching REQUEST_EXTERNAL_STORAGE_*
			// value, 1 to 3.
			case MENU_GROUP_RINGTONE_SET:
				if (showRingtoneMenu) {
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION_SET:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case MENU_GROUP_ALARM_SET:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			// describeItem returns an empty string when the item has neither a title nor a URL;
			// the share text then falls back to the app label inside the listening_to string.
			case MENU_GROUP_SHARE:
				if (showShareMenu) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String text = describeItem(audioItem);
							String fallbackTitle;
							if (text.length() == 0) {
								fallbackTitle = ColorUtils.getLabel(this, appNameResId);
								text = getString(R.string.listening_to, fallbackTitle);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Only records the item and opens the progress dialog; onPrepareDialog picks and
			// starts the matching info task.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						gettingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				break;
			// Only cacheable items that are not live streams are downloaded. A bound cache service
			// is called directly; without it a DOWNLOAD intent starts the service instead. This
			// group asks for autoplay, MENU_GROUP_CONFIRM_DOWNLOAD does not.
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							AudioCacheService service = audioCacheService;
							String fromUri = audioItem.url;
							service.download(fromUri, false, true);
						} else {
							String fromUri = audioItem.url;
							Intent i = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.garbevik.acdc.extra.FROM_URI", fromUri);
							i.putExtra("com.garbevik.acdc.extra.AUTOPLAY", true);
							startService(i);
						}
						buildEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case MENU_GROUP_CONFIRM_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							AudioCacheService service = audioCacheService;
							String fromUri = audioItem.url;
							service.download(fromUri, false, false);
						} else {
							Intent i = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
							i.putExtra("com.garbevik.acdc.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the item is left alone.
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
				}
				break;
			// Stop and pause act only when the row is the service's current track of this same
			// playlist, and they switch off autoplay first.
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								Audio233271.this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								Audio233271.this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			// For the current track of the playing playlist, the service seeks to 0 and the cached
			// progress is zeroed too; for any other row only the cached progress is zeroed, which
			// needs the cache service. The list is redrawn only when one of these happened.
			case MENU_GROUP_RESET_POSITION:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						changed = true;
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.urlAt(index), 0);
						}
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.urlAt(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file through the bound cache service or, without one, through a
			// DELETE intent.
			case MENU_GROUP_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.url);
						} else {
							String fromUri = audioItem.url;
							Intent i = new Intent("com.garbevik.acdc.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.garbevik.acdc.extra.FROM_URI", fromUri);
							startService(i);
						}
					}
				}
				break;
			// Both go actions start the row's track through seekToTrack.
			case MENU_GROUP_GO:
				seekToTrack(index);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_GROUP_GO_ALL:
				seekToTrack(index);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			// Unknown groups leave handled false so the superclass gets the item.
			default:
				handled = false;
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

		setToolbarTitle(R.string.Audio233271_activity_title);

		// The control bar is inflated from a ViewStub; with NO_ID as the inflated id the inflated
		// view keeps the id from its own layout.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseVisibility swaps them; the
		// other buttons only need this activity as click listener.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that content changes do not change its own size, so
		// it can skip remeasuring on each notify.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = ColorUtils.getAppNameResId(this);
		}
		boolean restoringTrackInfo = false;
		// Restores the state saved in onSaveInstanceState; restoringTrackInfo is true when a track
		// info dialog was open or its info was being fetched.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			restoringTrackInfo = showingTrackInfo || gettingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			// A restored title is shown at once rather than waiting for the first service
			// broadcast.
			if (statusText != null) {
				setTitle(statusText);
			}
			progressWhenReady = savedInstanceState
					.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}

		pendingRefresh = false;
		// While the manager is still loading or expanding, the playlist arrives later through
		// PLAYLIST_LOADED or PLAYLIST_EXPANDED; a fresh start still works out whether the refresh
		// item is needed, and an expansion in progress shows its progress.
		if (Audio233271_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio233271_track_types,
						R.array.Audio233271_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio233271_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio233271_track_types,
					R.array.Audio233271_track_files);
			if (playlistExpandable) {
				// Show the refresh action in the options menu.
				needRefresh = true;
			}
			// An expandable playlist is loaded from its JSON file with a maximum age of one day
			// (86400000 ms), or with 0 when a track info dialog is being restored.
			if (playlistExpandable) {
				boolean checkOnlineForUpdates = !showingTrackInfo && !restoringTrackInfo;
				loadPlaylist(checkOnlineForUpdates ? 86400000L /* one day */: 0L);
			} else {
				// A playlist that cannot be expanded is built straight from the resource arrays,
				// with the saved shuffle and repeat modes, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio233271/playlist_715705_547916_233271";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
						R.array.Audio233271_track_files, R.array.Audio233271_track_titles,
						R.array.Audio233271_track_descriptions,
						R.array.Audio233271_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.owner = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(Audio233271.this, adContentLayout);

        // Reads the display rotation once at creation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyColors for the toolbar theme's text color; onToolbarSwatchReady calls it
        // again with the swatch color.
        applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// trackInfoView is kept after inflation so onPrepareDialog can fill it and
		// onSaveInstanceState can read its scroll position; OK and cancel both clear
		// showingTrackInfo.
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(
					android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
                        public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
                public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case DIALOG_GETTING_INFO:
			{
				// An indeterminate progress dialog; cancelling it stops the running info task and
				// removes the dialog so the next showDialog builds a fresh one.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
                    public void onCancel(DialogInterface dialog) {
						// Does nothing when no task is running, for example while the task is
						// being created.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				break;
			}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is kept and forced into the toolbar when share is on, and removed from
		// the menu otherwise.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept for showRefreshAction; a progress request made before the menu
		// existed is applied now through progressWhenReady.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a running info task so it does not report to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		// The share text prefers the service's now-playing text, skipping the no_track
		// placeholder, with the URL appended when the item shows it; without a track it describes
		// the playlist's current item, and when both give nothing it uses the app label.
		if (id == R.id.share) {
			handled = true;
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String metadata = audioService.getNowPlayingText();
				if (metadata != null && metadata.length() > 0
						&& !metadata.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, metadata);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.showsUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				text = describeItem(audioItem);
			}
			if (text.length() == 0) {
				String fallbackTitle = ColorUtils.getLabel(this, appNameResId);
				text = getString(R.string.listening_to, fallbackTitle);
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						Audio233271.this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
		} else if (id == R.id.refresh) {
			handled = true;
			savePreferences();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			// Repeat options only count as handled when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves scroll position, player state and current track on every pause.
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each optional section (artist, album, year, shoutcast, description) shows its
			// heading, line and text only when its string is non-empty, and hides all three
			// otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading, line;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog is laid out; scrolling
						// earlier would have no content height to scroll in.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_INFO) {
			// Chooses the info task by item kind: live streams fetch their status page, assets are
			// opened through the asset manager, and anything else is read from its URL.
			if (gettingTrackInfoItem != null) {
				final AudioItem item = gettingTrackInfoItem;
				if (item.type.isLiveStream()) {
					// A status page URL that failed before (lastBadHtml) is not fetched again; the
					// dialog shows empty info instead.
					if (isNewStatusHtml(item.url)) {
						gettingTrackInfoItem = item;
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio233271TrackInfoCallback(this, item));
						trackInfoTask = task;
						task.execute(new String[] { item.url });
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					gettingTrackInfoItem = item;
					TrackCallback listener = new Audio233271TrackCallback(this, item);
					// Asset names are relative to the playlist folder, so folder "audio" and url
					// "a.mp3" open "audio/a.mp3"; a null or empty folder leaves the name as it is.
					if (item.isAsset()) {
						try {
							AssetFileDescriptor afd;
							String filename = item.url;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							afd = getAssets().openFd(filename);
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							trackInfoTask = task;
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio233271ShowEmptyInfoRunnable(this, item));
							}
						}
					} else {
						LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.url });
					}
				}
			} else if (handler != null) {
				handler.post(new Audio233271UnableToastRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		SubMenu subMenu; // Use this to check the selected shuffle and repeat mode.
		MenuItem subItem;

		// Find the Shuffle Mode sub-menu item. Adjust the checkbox mark based on the shuffle mode.
		menuItem = menu.findItem(R.id.shuffle_mode);
		// Marks the checked entry of the shuffle sub-menu from the saved mode each time the menu
		// is shown.
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				subItem = subMenu
						.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		// Find the Repeat Mode sub-menu item. Adjust the checkbox mark based on the repeat mode.
		menuItem = menu.findItem(R.id.repeat_mode);
		// Same for the repeat sub-menu; an unknown mode marks "off".
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int subItemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					subItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					subItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subItemId = R.id.repeat_mode_all;
					break;
				default:
					subItemId = R.id.repeat_mode_off;
					break;
				}
				subItem = subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// The request code is the pendingType value used when asking, and it maps to setAsSound
		// types: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4 (alarm). pendingItemId must
		// still hold the row, which is why it is cleared only after this switch.
		switch (requestCode) {
		case REQUEST_EXTERNAL_STORAGE_RINGTONE:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemId, 1);
			}
			break;
		}
		case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemId, 2);
			}
			break;
		}
		case REQUEST_EXTERNAL_STORAGE_ALARM:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemId, 4);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared whatever the result, so a denied permission does not
		// leave a stale row behind.
		pendingType = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After a restart an expandable playlist is refreshed: expanded again if the last status
		// was EXPANDED, or reloaded with a one-day maximum age if it was SAVED.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio233271_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); // one day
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
		View scrollView;
		// The item being fetched is saved only while a fetch is in progress; onCreate reads a
		// missing parcelable back as null.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, gettingTrackInfoItem);
		}
		outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is captured only while the dialog is shown; when the key is absent
		// onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is reread each time the activity becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with BIND_AUTO_CREATE and a START intent; serviceBinding blocks a second bind
		// until onServiceConnected or onStop.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.garbevik.acdc.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Get notified when track changes, when play/pause starts, and when buffering starts.
		if (audioReceiver == null) {
			// Each receiver is registered once per start; onStop unregisters it and sets the field
			// to null so the next onStart registers it again.
			IntentFilter filter = new IntentFilter("com.garbevik.acdc.broadcast.STATE_CHANGED");
			filter.addAction("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garbevik.acdc.broadcast.POSITION_CHANGED");
			filter.addAction("com.garbevik.acdc.broadcast.TRACK_CHANGED");
			filter.addAction("com.garbevik.acdc.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		// Get notified when a ringtone has been set or could not be set.
		if (ringtoneReceiver == null) {
			// Listens for the two results of SetRingtoneService.
			IntentFilter filter = new IntentFilter("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garbevik.acdc.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Get notified when the playlist has been loaded or expanded.
		if (playlistReceiver == null) {
			// Listens for every result of the playlist manager: loaded, not loaded, saved,
			// expanded and error.
			IntentFilter filter = new IntentFilter(
					"com.garbevik.acdc.Audio233271.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garbevik.acdc.Audio233271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garbevik.acdc.Audio233271.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garbevik.acdc.Audio233271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garbevik.acdc.Audio233271.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Brings the seek bar and buttons up to date right away when the service is already bound.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			if (!Audio233271_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even if the connection never arrived, since serviceBinding is then still true.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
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
		// Dropping these views makes the next updatePlaybackUi and setTitle look them up again,
		// and ends any progressUpdater chain at its next tick.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

    @Override
	protected void onToolbarSwatchReady(int vibrantColor, int brightColor) {
		// -1 means the swatch has no vibrant color, and the control bar keeps its background.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		// brightColor may also be -1, in which case applyColors falls back to the toolbar theme's
		// text color.
		applyColors(brightColor);
	}

	@Override
    protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Called by the base class to set this screen's layout.
		setContentView(R.layout.audio_main);
	}

	// AndromoActivity methods
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio233271_activity_title);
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
		// Class names of the possible parent screens, read from a shared resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// PlaylistAdapter listener methods
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; any other position starts that track.
		if (position >= 0) {
			seekToTrack(position);
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry uses the row position as its item id, which is how onContextItemSelected
		// finds the row again. A missing item still gets the sound and share entries, but no track
		// info entry.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices reporting a phone type.
			if (showRingtoneMenu && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE_SET, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(MENU_GROUP_NOTIFICATION_SET, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(MENU_GROUP_ALARM_SET, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Starts playing the track at the given index and binds to the service if it is not bound yet.
	 */
	private void seekToTrack(int index) {
		// Update the playlist
		if (playlist != null) {
			// Moves the playlist's current index first, so the highlighted row and the service
			// agree on the track.
			playlist.setCurrentIndex(index);
		}

		// Nothing is played when there is no adapter, no item at that index or no bound service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			// A track chosen from the list is not auto-played, unlike the play button, which
			// passes isCacheEnabled().
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio233271.this,
					audioService.getClass());
			playIntent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing titleView makes updatePlaybackUi set the title again from the service's
			// now-playing text.
			titleView = null;
			// The play intent doubles as the bind intent when the service is not bound yet;
			// otherwise the UI is refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				this.bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	// Makes the current track and playback state of the given playlist match the service.
	private void syncPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Nothing needs syncing when isEqualTo finds the service's playlist equal to the
				// activity's playlist field, and nothing is synced when the service plays a
				// different playlist altogether.
				if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service playlist's own index is trusted only if its item is the
					// service's current item. Otherwise the current item is searched in the given
					// playlist, first as an item and then by URL; for example a current track with
					// URL u at position 5 gives index 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid, such as -1 when the track is not found, leaves
					// the current index unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service has a playlist, even when the
				// two playlists differ.
				playlist.playerState = audioService.getState();
			}
			// The given playlist is always handed to the service afterwards, even when the service
			// was playing a different playlist.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when the bound service holds this same playlist; most UI updates are gated on
		// it.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean ret;
		// Before API 23 the write-settings permission is granted at install time, so it counts as
		// present.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ret = Settings.System.canWrite(this);
		} else {
			ret = true;
		}
		return ret;
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone, so the ringtone entry is hidden only when
		// the device reports PHONE_TYPE_NONE.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/*
	 * Shows progress on the refresh menu item. If the menu has not been created yet, sets the
	 * progressWhenReady flag to show it later in onCreateOptionsMenu().
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		// Clearing the flag here stops onCreateOptionsMenu from showing the progress again later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private static String buildEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean isPlaybackUiEnabled() {
		return true;
	}

	private static boolean isSeekLoggingEnabled() {
		return false;
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up again on every call because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is usable only while the service plays this playlist; otherwise it is
			// disabled and left as it is.
			boolean isPlayingPlaylist = audioService != null && isPlayingPlaylist();
			if (isPlayingPlaylist) {
				seekBar.setEnabled(true);
				boolean hasTrack = audioService.hasTrack();
				if (hasTrack) {
					// The bar's maximum is the service's duration, so bar progress and
					// getPosition() share the same units.
					seekBar.setMax(audioService.getDuration());
					// The title is set only when titleView is null, which is after onStop or
					// seekToTrack, so broadcast titles are not overwritten on each refresh.
					if (titleView == null) {
						String title = audioService.getNowPlayingText();
						setTitle(title);
					}
					int position = audioService.getPosition();
					// -1 from getPosition or getDuration is shown as "0:00".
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
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						// Starts the once-a-second progressUpdater while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only drags by the user seek the service; changes made by code in
						// setProgress are ignored here, and the time text follows the drag.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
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
				boolean isPlaying = audioService.isPlaying();

				updatePlayPauseVisibility(isPlaying);
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" from the fields that are present, appends the URL when
	 * the item shows it, and wraps the result in listening_to. For example title "Song", artist
	 * "A" and year "1999" give "Song (A, 1999)". With no title the URL alone is used, and with
	 * neither the result is "".
	 */
	private String describeItem(AudioItem item) {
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
		// Non-empty text is wrapped in listening_to; empty text is returned as it is.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	private void requestStoragePermission(int type, int itemId) {
		// The request is stored first because the permission result arrives later, in
		// onRequestPermissionsResult or the rationale dialog.
		pendingType = type;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, the system request is made only after the user
			// accepts the explanation; declining or cancelling drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingItemId = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio233271.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											pendingType);
									break;
								default:
									pendingType = -1;
									pendingItemId = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingItemId = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			}
		} else {
			// Permission already granted: the type maps straight to a sound type (3 becomes 4 for
			// alarm) and the pending request is cleared.
			switch (type) {
			case REQUEST_EXTERNAL_STORAGE_RINGTONE:
				setAsSound(itemId, 1);
				break;
			case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
				setAsSound(itemId, 2);
				break;
			case REQUEST_EXTERNAL_STORAGE_ALARM:
				setAsSound(itemId, 4);
				break;
			default:
				break;
			}
			pendingType = -1;
			pendingItemId = -1;
		}
	}

	private void requestWriteSettings(int type, int itemId) {
		pendingType = type;
		pendingItemId = itemId;
		// Explains the need and, on OK, opens the system write-settings screen for this package;
		// onActivityResult continues from there.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingItemId = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.garbevik.acdc"));
							startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
							break;
						default:
							pendingType = -1;
							pendingItemId = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingItemId = -1;
					}
				});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the which argument; the
		// cancel listener covers dismissing the dialog without a button.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * soundType uses the values of getSoundTypeName: 1 ringtone, 2 notification, 4 alarm. External
	 * storage must be mounted, the row must be valid and not a live stream, and a ringtone also
	 * needs telephony; when all hold, SetRingtoneService gets the item, its folder and the type.
	 */
	private void setAsSound(int itemId, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names the sound type for messages; any value other than 1, 2 or 4 throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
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
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * Asks the manager to load the saved playlist JSON; maxAgeMillis is passed on as the age limit
	 * for the saved file, and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.garbevik.acdc.Audio233271.PlaylistManager.action.LOAD", null,
				this, Audio233271_PlaylistManager.class);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233271_playlist.json");
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.garbevik.acdc.Audio233271.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio233271_PlaylistManager.class);
		// The manager receives an empty playlist with the id, modes and owner that the expanded
		// playlist should carry, plus the resource array ids to expand from.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio233271/playlist_715705_547916_233271";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.owner = getClass().getName();
		Audio233271_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio233271_track_files);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio233271_track_titles);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio233271_track_descriptions);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio233271_track_types);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233271_playlist.json");
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
		// call savePlaylist.
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
		// it.
		showRefreshAction();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.garbevik.acdc.Audio233271.PlaylistManager.action.SAVE", null,
				this, Audio233271_PlaylistManager.class);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233271_playlist.json");
		// The playlist is handed over through the manager's static current playlist before the
		// SAVE intent starts.
		Audio233271_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created once; later calls only swap its playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio233271));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// Restores the scroll position saved by savePreferences, 0 when none was saved.
				int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as stopped, or paused on a different playlist: then the first track is
				// started; pendingRefresh is cleared either way once the service is there.
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					seekToTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	private void savePreferences() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, and position 0 is stored instead.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, firstVisible);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// can be stopped.
					editor.commit();
				}
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (preferences != null) {
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode; the
			// default name is OFF.
			mode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
		}
		// Only reached when no preferences object is returned; then the playlist's mode, the
		// service's mode or OFF is used, in that order.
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (preferences != null) {
			// Same lookup as getRepeatMode, with SEQUENTIAL as the default.
			mode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE,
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

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Setting SHUFFLE also reshuffles the local playlist; SEQUENTIAL only changes the
			// mode.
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
			// The service's playlist is reshuffled only when isEqualTo reports it differs from the
			// local one, so a playlist shared by both is not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.isEqualTo(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Persists the mode so getShuffleMode returns it on the next start.
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service gets the mode through its setter and the local playlist through its field,
		// so both agree before the mode is saved.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE only recolors the current drawable; the other cases also reset it to the
			// plain shuffle icon.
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

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			// ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS uses the plain repeat icon in the
			// active color.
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
	 * Reads both modes back from preferences so the indicators match what was saved.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updatePlayPauseVisibility(boolean playing) {
		// Exactly one of play and pause is visible; pause shows only while playing and the service
		// plays this playlist.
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

	private void applyColors(int color) {
		// -1 takes the text color of the toolbar theme; any other value is used directly as the
		// active color.
		if (color == -1) {
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		} else {
			activeColor = color;
		}
		// The inactive color starts equal to the active one and is derived from it when a toolbar
		// theme exists; shuffle and repeat start inactive until their indicators are updated.
		inactiveColor = activeColor;
		int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, toolbarThemeRes), activeColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(activeColor);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is made once with empty text and then reused, so repeated messages replace
			// each other.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTitle(String text) {
		// statusText is updated even when no title view exists, so the saved title stays current.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void resetProgress() {
		// Looks the seek bar up again if onStop cleared it, then zeroes both the bar and the time
		// text.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	private void stopBlinking() {
		// Stopping also forces the time view visible, so it never stays hidden on an off blink.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCachedFileExisting(String url) {
		// True only when a cache service is bound, the URL is non-empty and the cached file exists
		// on disk.
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getFilePath(url)).exists();
	}

	private boolean isNewStatusHtml(String url) {
		// False for a null URL or the status page URL that failed last time.
		return url != null && !url.equals(lastBadHtml);
	}

	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		// Info is compared by identity with TrackInfo2.empty(), so only the shared empty instance
		// counts as no info.
		if (info != null && info != TrackInfo2.empty()) {
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				// A song title from the stream is put under the item title after a blank line,
				// e.g. "Station", blank line, "Now Song".
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// One line each for online or offline status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(info.online != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blank here, so their sections stay hidden in the
		// dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Clears the fetch state before posting, so cancelling the progress dialog in between no
		// longer cancels the finished task.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			// The dialog swap is posted to the handler so it runs on the main thread, whichever
			// thread the task callback used.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStatusHtml(item.url);
				}
			});
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions.
	 */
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
			// updateService becomes false when there is no service or the service plays another
			// playlist; it is computed against the old playlist before the new one replaces it,
			// and because it is false whenever audioService is null, the later setPlaylist call is
			// never made on a null service.
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.garbevik.acdc.Audio233271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				// The saved modes are read first and applied to the newly loaded playlist, because
				// the manager's copy may carry other modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio233271_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's current track and state are copied into the new playlist
					// before the list is shown, so the right row is highlighted.
					syncPlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// The loaded playlist is saved again straight away.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isPlaybackUiEnabled();
					updatePlaybackUi();
					isSeekLoggingEnabled();
					// Resumes the blinking time when the loaded playlist is the one the service
					// has paused.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCacheEnabled();
				}
			} else if ("com.garbevik.acdc.Audio233271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist could be loaded, so it is expanded from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.garbevik.acdc.Audio233271.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as PLAYLIST_LOADED without saving, since the expansion was started
				// with SAVE_AFTER_EXPANDING.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio233271_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isCacheEnabled();
				}
				hideRefreshAction();
			} else if (!"com.garbevik.acdc.Audio233271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.garbevik.acdc.Audio233271.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status ends the refresh progress; valueOf throws if the
				// extra is not a PlaylistStatus name.
				String statusExtra = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if (isPlayingPlaylist()) {
				if ("com.garbevik.acdc.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.garbevik.acdc.extra.STATE");
					intent.getIntExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
					// Preparing shows the new title, the pause button and zeroed progress. Stopped
					// resets progress and blanks any title other than no_track. Playing does a
					// full UI refresh. Paused shows play and starts the blinking time.
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseVisibility(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitle("");
						}
						break;
					case Playing:
						isPlaybackUiEnabled();
						updatePlaybackUi();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseVisibility(false);
						startBlinking();
						break;
					default:
						break;
					}
					// The list is redrawn after every state change so row states follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position comes with the broadcast, 0 when the extra is missing.
						int position = intent.getIntExtra("com.garbevik.acdc.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						isSeekLoggingEnabled();
					}
				} else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					isNowPlayingEnabled();
					String text = intent.getStringExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string; text arriving while the service is
					// stopped is blanked when the current title is not no_track.
					if (text != null && text.length() != 0) {
						if (audioService != null
								&& audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTitle(text);
				} else if (!"com.garbevik.acdc.broadcast.TRACK_CHANGED".equals(action)
						&& "com.garbevik.acdc.broadcast.ERROR".equals(action)) {
					// Error broadcasts put their message in the title when one is present.
					String message = intent.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");
					if (message != null) {
						setTitle(message);
					}
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		Audio233271 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed;
			// Needs both the playlist and the cache service; otherwise nothing changes. The loop
			// checks isCancelled on each item so onStop's cancel ends it early.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean storageReadable = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// currentItem is AudioItem.empty() when the service plays another playlist, so
					// no item of this playlist matches it.
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A downloaded flag is cleared when the cache is disabled or the
								// file is gone from disk.
								if (cacheItem.downloaded && !(storageReadable && activity.isCachedFileExisting(url))) {
									activity.audioCacheService.setDownloaded(url, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded when auto-download is on and they
								// are cacheable and not live; otherwise a PLAYING or STREAMING
								// state on any item that is not the service's current one is reset
								// to STOPPED.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.url, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state is set from the service: STREAMING or
							// PLAYING while it plays, PAUSED while paused.
							if (playingPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are checked against the files on
					// disk.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.contains(url)
									&& activity.audioCacheService.getItem(url).downloaded
									&& !(storageReadable && activity.isCachedFileExisting(url))) {
								activity.audioCacheService.setDownloaded(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				changed = false;
			}
			// Reports whether any cache state changed, so onPostExecute redraws only when needed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
