/*
 * Runs a screen that plays one playlist through a bound AudioService, and shows the tracks in a
 * RecyclerView. The playlist is built straight from resource arrays, or loaded and expanded by
 * Audio233274_PlaylistManager, which reports back through broadcasts. Play, pause, skip, seek,
 * shuffle and repeat reach the service as start intents or direct calls. Service broadcasts,
 * picked up by inner receivers that live from onStart to onStop, keep the seek bar, buttons, title
 * and rows up to date. Shuffle and repeat modes are stored in a shared preferences file and
 * applied to both the local and the service playlist. A long press offers track info, sharing, and
 * setting a track as ringtone, notification or alarm sound, which first passes through
 * write-settings and storage permission checks.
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
 * Passes itself to PlaylistAdapter as the item click and context menu listener, so row taps and
 * long presses come back to onItemClick and onCreateContextMenu.
 */
public class Audio233274 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Texts for the track info dialog. showTrackInfo writes them, onPrepareDialog reads them, and
	 * instance state saves and restores them. An empty or null value hides that section of the
	 * dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True from showTrackInfo until the info dialog is confirmed or cancelled. It is saved in
	 * state, so that after recreation onPrepareDialog fills the dialog again and onCreate requests
	 * the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated once in onCreateDialog. onPrepareDialog and onSaveInstanceState look up its child
	 * views, so it is null until the info dialog has been created.
	 */
	private View trackInfoView;

	/**
	 * The item whose info is being fetched. It is set before the progress dialog is shown and
	 * cleared by showTrackInfo, by cancel, by a failed asset open and by onDestroy. It is
	 * parcelled into saved state, so a lookup that was in progress restarts after recreation.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * isDifferentFromLastHtml compares a live stream URL with this value, and an equal URL skips
	 * the remote lookup. Being volatile, a write made on another thread is seen here.
	 */
	volatile String lastBadHtml;

	/**
	 * Shared by every instance of this class. Only isParentReachable uses it.
	 */
	private static ActivityHelper navigationHelper = new ActivityHelper();

	private static boolean initialized = true;

	/**
	 * Builds the event name by lowercasing "Audio" and adding a suffix, which gives "audio_event".
	 */
	private static String analyticsEventName() {
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * These request codes also act as the pending ringtone kind kept in pendingPermissionRequest.
	 * They are separate from the RingtoneManager TYPE_ constants, and
	 * checkPermissionAndSetRingtone and onRequestPermissionsResult translate between the two.
	 */
	private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int SET_NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	private static final int SET_ALARM_PERMISSION_REQUEST_CODE = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * 86,400,000 ms is 24 hours. It is passed as the maximum age of the saved playlist file when
	 * loading on creation or restart.
	 */
	private static final long REFRESH_WAIT_MILLISECS = 86400000L;

	/**
	 * Dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Context menu group ids. Each entry also carries the playlist position as its item id, and
	 * onContextItemSelected switches on the group.
	 */
	private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_GROUP = 2;
	private static final int CONTEXT_MENU_ALARM_GROUP = 3;
	private static final int CONTEXT_MENU_SHARE_GROUP = 4;
	private static final int CONTEXT_MENU_GET_INFO_GROUP = 6;

	/**
	 * pendingPermissionRequest holds one of the three request codes, and
	 * pendingPermissionRequestCode holds the playlist position. A value of -1 in both means
	 * nothing is pending. They carry the request across the write-settings screen and the storage
	 * permission prompt, and are cleared when the chain ends or is refused.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionRequestCode = -1;

	private Playlist playlist;
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Toast toast = null;

	/**
	 * primaryColor tints active controls and secondaryColor tints inactive shuffle and repeat
	 * indicators. applyTheme recomputes both.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * serviceBinding is true from bindService until onStop, and serviceBound becomes true in
	 * onServiceConnected. onStart binds only when both are false, which avoids a second bind.
	 * onStop unbinds when either is true, so a bind still in flight is released as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;

	/**
	 * These flags gate the context menu entries and the share action. They are checked both when
	 * the menu is built and again when a choice is handled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheSession pendingCacheConnection;

	int appNameResId = -1;

	/**
	 * The refresh options item. Its action view is expanded to show progress. It is null before
	 * the options menu exists or when the refresh item is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress should show but the menu is not built yet. onCreateOptionsMenu then
	 * expands the refresh item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, refreshPlaylistAdapter or the service connection starts track 0 and then clears
	 * the flag. onCreate always resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * True when the track arrays need expanding by the playlist manager rather than a direct
	 * build. It gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	/**
	 * The last text passed to setTrackTitle. It is kept even when the title view is missing, and
	 * is compared with the no_track string to decide whether to blank the title on stop.
	 */
	private String statusText;

	/**
	 * Each tick of the controller flips blinkVisible, so the current time text alternates between
	 * visible and invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private BlinkController blinkController = new BlinkController(new Runnable() {

		@Override
		public void run() {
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
	 * Read from the default display in onCreate.
	 */
	private int displayRotation = -1;
	private int toolbarColor;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Records the ringtone kind and the position as pending before anything else, because the
	 * permission result arrives later in onRequestPermissionsResult. Without storage permission it
	 * either shows a rationale dialog first or requests the permission directly, using the kind as
	 * the request code. With permission it sets the sound at once. Example: kind 3 at position 5
	 * with permission granted calls setRingtoneFromItem(5, TYPE_ALARM), then clears both pending
	 * fields.
	 */
	private void checkPermissionAndSetRingtone(int type, int position) {
		pendingPermissionRequest = type;
		pendingPermissionRequestCode = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads the pending field when the button is clicked. That value is
							// the request code onRequestPermissionsResult switches on.
							ActivityCompat.requestPermissions(Audio233274.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionRequest);
							break;
						// The negative button, and any other button value, drop the pending
						// request.
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionRequestCode = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionRequestCode = -1;
					}
				});
			} else {
				// The pending fields stay set here until onRequestPermissionsResult clears them.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			switch (type) {
			case SET_ALARM_PERMISSION_REQUEST_CODE:
				setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
				break;
			case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
				setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_RINGTONE_PERMISSION_REQUEST_CODE:
				setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;
			default:
				break;
			}
			// Cleared only on the granted path. The request paths above leave the fields for the
			// permission callback.
			pendingPermissionRequest = -1;
			pendingPermissionRequestCode = -1;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio233274_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The outcome comes back to
	 * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The max age is 24 hours
	 * normally, and 0 when onCreate finds track info showing or being restored.
	 */
	private void loadPlaylistIfStale(long maxAgeMillisecs) {
		Intent intent = new Intent("com.garbevik.acdc.Audio233274.PlaylistManager.action.LOAD", null, this, Audio233274_PlaylistManager.class);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233274_playlist.json");
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Clears the task and the item at once, then does the UI work through the handler, which was
	 * created on the activity's thread. It removes the progress dialog, fills the dialog text
	 * fields and shows the info dialog. Artist, album and year are always blanked here, so those
	 * sections stay hidden for items shown by this method. The scroll offset is reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String lineSeparator = System.getProperty("line.separator");
					// Tests the reference against what TrackInfo2.empty() returns. With real info,
					// a non-empty song title is appended after a blank line, for example "Station"
					// then an empty line then "Current Song".
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero online value picks the online string. Current and unique
						// listeners, peak, maximum and bitrate follow, each on its own line using
						// the platform line separator.
						trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastHtml(item.url);
				}
			});
		}
	}

	/**
	 * The running background lookup for the info dialog. It is cancelled by the progress dialog's
	 * cancel and by onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Adds nothing when the position is not valid in the playlist. A null item gets the generic
	 * title and no info entry. The ringtone entry needs isNotGsmPhone to be true, which fails only
	 * on devices with no phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GET_INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isNotGsmPhone()) {
				menu.add(CONTEXT_MENU_RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_ALARM_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_MENU_SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from the preferences file that setRepeatMode writes, with OFF as the
	 * default. If that yields null, it falls back to the playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	/**
	 * Reads PLAYLIST_MODE from the same preferences file that setPlaylistMode writes, with
	 * SEQUENTIAL as the default. The null fallback order is the same as for repeat mode.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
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

	/**
	 * If the options menu isn't built yet, it only sets the flag, and onCreateOptionsMenu expands
	 * the item later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred flag, so a later menu build does not show progress again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Almost every UI update from playback is gated on this check, so playback of another playlist
	 * in the service never moves this screen's controls.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Reposts itself every 1000 ms while the service reports playing, and stops on its own when
	 * playback stops or the service or seek bar is gone. A position of -1 is passed straight to
	 * the seek bar, which clamps it to its minimum, and the time reads 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Looks the seek bar up again on each call, because onStop sets it to null. When this playlist
	 * is the service's, it sets the max to the service's duration, syncs position and time texts,
	 * starts the updater when playing, and installs a drag listener. Otherwise the bar is
	 * disabled.
	 */
	private void updateSeekBar() {
		seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only when the view reference was dropped, as after
					// onStop or playTrackAt.
					if (trackTitleText == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags act. They seek only while this playlist is the
						// service's, but the time text always follows the thumb.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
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
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Shows pause only when playing is true and this playlist is the service's. Otherwise it shows
	 * play. The button references are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean isCurrentPlaylistPlaying = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Needs a bound cache service, a non-empty uri and an existing file at the path the service
	 * maps the uri to.
	 */
	private boolean cachedFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Returns true for a non-null value unequal to lastBadHtml. For example, with lastBadHtml
	 * null, any non-null URL gives true.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		boolean result = (html != null && !html.equals(lastBadHtml));
		return result;
	}

	/**
	 * Below API 23 the permission is granted at install, so the result is true. From M on, it asks
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(Audio233274.this);
		}
		return result;
	}

	/**
	 * Stores the pending kind and position. On OK it opens the system write-settings screen for
	 * this package. The return lands in onActivityResult with code 50, which carries on with the
	 * storage check. Cancel or the negative button clear the pending pair.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingPermissionRequest = type;
		pendingPermissionRequestCode = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.garbevik.acdc"));
					startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionRequestCode = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionRequestCode = -1;
			}
		});
	}

	/**
	 * The same click listener serves both buttons, so each listener passed here must switch on
	 * which.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Reuses a single Toast, so quick repeated toggles replace its text instead of queueing
	 * toasts. Null or empty messages are ignored.
	 */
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
	 * Before giving newPlaylist to the service, it carries over the service's playing track and
	 * state. The playlist field is compared here, and callers in this file have already set it to
	 * newPlaylist. If the service holds another list that isSamePlaylist rejects, it returns
	 * without touching the service. Example: the service plays item "b" at index 1 of the old
	 * list, and the reloaded list has "b" at index 3, so index 3 becomes current.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceCurrentPlaylist = audioService.getPlaylist();
			if (serviceCurrentPlaylist != null) {
				Playlist.prepare();

				if (!serviceCurrentPlaylist.isEqualTo((Object) playlist)) {
					if (!serviceCurrentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int serviceCurrentTrackIndex = serviceCurrentPlaylist.getCurrentIndex();
					// The service's index is trusted only if the item there is the service's
					// current item. Otherwise the item is found again in the new list, first as an
					// item and then by URL.
					if (serviceCurrentTrackIndex == -1
							|| !AudioItem.areSame(serviceCurrentPlaylist.getItem(serviceCurrentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceCurrentTrackIndex = newPlaylist.indexOf(currentItem);
							if (serviceCurrentTrackIndex == -1) {
								serviceCurrentTrackIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							serviceCurrentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceCurrentTrackIndex)) {
						newPlaylist.setCurrentIndex(serviceCurrentTrackIndex);
					}
				}
				// Reached whenever the service already has a playlist, including the branch that
				// skipped the index search.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Forces the text visible after stopping, so a pause that ends mid-blink doesn't leave the
	 * time hidden. It does nothing while the time view has not been looked up.
	 */
	private void stopBlinking() {
		if (blinkController != null && currentTimeText != null) {
			blinkController.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ignores every broadcast unless this playlist is the one the service holds. A state change
	 * updates buttons, blink, seek bar and title, then redraws all rows so their play state icons
	 * follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying()) {
				if ("com.garbevik.acdc.broadcast.STATE_CHANGED".equals(action)) {
					String eventName = intent.getStringExtra("com.garbevik.acdc.extra.STATE");
					intent.getIntExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
					// The state travels as an enum constant name and is turned back into
					// AudioService.PlaybackState here.
					switch (AudioService.PlaybackState.valueOf(eventName)) {
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = ((SeekBar) findViewById(R.id.seekbar));
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// On stop, the title is blanked only when it shows something other than
						// the no_track text, so a "no track" message stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					default:
						break;
					}
					// recyclerView is set in onCreate and is used here without a null check.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int currentPosition = intent.getIntExtra("com.garbevik.acdc.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
				} else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackTitle = intent.getStringExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT");
					// An empty title becomes the no_track text. While stopped, any other status
					// clears the title, as the Stopped case does.
					if (trackTitle == null || trackTitle.length() == 0) {
						trackTitle = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
					setTrackTitle(trackTitle);
				} else if ("com.garbevik.acdc.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the set-ringtone service's result and error actions.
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Checks, in order: external storage mounted, playlist present, item at the position, not a
	 * live stream, and phone capability for the ringtone kind. Each failure shows its own long
	 * toast. On success SetRingtoneService receives the parcelled item, the playlist folder and
	 * the RingtoneManager type.
	 */
	private void setRingtoneFromItem(int position, int type) {
		String extState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (isNotGsmPhone() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for anything other than the three RingtoneManager kinds. Callers in this file pass
	 * only those.
	 */
	private String getTypeLabel(int type) {
		String typeLabel;
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeLabel = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeLabel;
	}

	/**
	 * Returns false only for PHONE_TYPE_NONE. Any other phone type, or no TelephonyManager, gives
	 * true.
	 */
	private boolean isNotGsmPhone() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Receives playlist manager results. LOADED and EXPANDED adopt the manager's current playlist,
	 * apply the stored modes, sync it into the service and redraw. NOT_LOADED falls back to
	 * expanding from resources. Only an ERROR_EXPANDING error hides the progress indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.garbevik.acdc.Audio233274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so it compares the service
				// with the previous playlist. It is true when the service has no playlist or holds
				// the same one.
				boolean randomChecked = false;
				if (audioService != null) {
					Playlist serviceCurrentPlaylist = audioService.getPlaylist();
					if (serviceCurrentPlaylist == null || serviceCurrentPlaylist.isSamePlaylist(playlist)) {
						randomChecked = true;
					}
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist currentPlaylist = Audio233274_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Only the LOADED path writes the playlist back to file. EXPANDED relies on
					// the manager's save-after-expanding extra.
					savePlaylist();

					// audioService is non-null here, because randomChecked can only become true
					// when it was set.
					if (randomChecked) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.garbevik.acdc.Audio233274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved was usable, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.garbevik.acdc.Audio233274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean randomChecked = false;
				if (audioService != null) {
					Playlist serviceCurrentPlaylist = audioService.getPlaylist();
					if (serviceCurrentPlaylist == null || serviceCurrentPlaylist.isSamePlaylist(playlist)) {
						randomChecked = true;
					}
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist currentPlaylist = Audio233274_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (randomChecked) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs even when the manager has no current playlist, so progress always ends on
				// this broadcast.
				hideRefreshAction();
			} else if ("com.garbevik.acdc.Audio233274.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// The status arrives as a PlaylistStatus constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	/**
	 * Registers an empty playlist with the id, modes and owner as the manager's current one. It
	 * then asks the manager to fill it from four parallel resource arrays and save it to the JSON
	 * file, and shows progress until EXPANDED or ERROR arrives. The local variable shadows the
	 * field, which changes only when the EXPANDED broadcast is handled.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.garbevik.acdc.Audio233274.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio233274_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio233274/playlist_715705_547916_233274";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.owner = getClass().getName();

		Playlist playlist = builder.build();
		Audio233274_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233274_track_files);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233274_track_titles);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233274_track_descriptions);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233274_track_types);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233274_playlist.json");
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use, with this activity as all three listeners. Later calls
	 * only swap the playlist. It restores the scroll position saved as listIndex by
	 * savePreferences. When a refresh is pending, it starts track 0 if the service is stopped, or
	 * paused on a different playlist.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233274));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean canSetCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !canSetCurrentPlaylist)) {
					playTrackAt(0);
				}
				// Cleared only when both playlist and service exist. Otherwise the service
				// connection can still act on it.
				pendingRefresh = false;
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so onSaveInstanceState still keeps the
	 * text.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleText == null) {
			trackTitleText = ((TextView) findViewById(R.id.track_title));
		}
		if (trackTitleText != null) {
			trackTitleText.setText(trackTitle);
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeString);
		}
	}

	/**
	 * With -1, the primary colour is the text colour of the toolbar theme, and stays at its
	 * current value if the theme attribute is missing. The secondary colour is the theme's
	 * inactive variant of the primary, or equal to it with no toolbar theme. Playback buttons and
	 * texts get the primary colour. The shuffle and repeat indicators get the secondary colour,
	 * and their update methods may tint them again.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". A remote item adds a
	 * space and its uri. An empty title yields only the uri. A non-empty result is wrapped in the
	 * listening_to string.
	 */
	private String describeItem(AudioItem audioItem) {
		String trackName;
		if (audioItem != null) {
			trackName = audioItem.title;
			if (trackName != null && trackName.length() > 0) {
				String artistName = audioItem.artist;
				String albumName = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artistName != null && artistName.length() > 0);
				boolean hasAlbum = (albumName != null && albumName.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {

					trackName += " (";
					if (hasArtist) {
						trackName += artistName;
						if (hasAlbum) {
							trackName += ", " + albumName;
						}
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasAlbum) {
						trackName += albumName;
						if (hasYear) {
							trackName += ", " + year;
						}
					} else if (hasYear) {
						trackName += year;
					}
					trackName += ")";
				}
				if (audioItem.showsUrl()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += audioItem.url;

				}
			} else {
				String audioItemUri = audioItem.url;
				if (audioItemUri != null && audioItemUri.length() > 0) {
					trackName = audioItem.url;
				} else {
					// An empty result skips the listening_to wrapping below, and the share
					// handlers then fall back to the app label.
					trackName = "";
				}
			}
		} else {
			trackName = "";
		}
		if (trackName.length() > 0) {
			trackName = getString(R.string.listening_to, trackName);
		}
		return trackName;
	}

	/**
	 * Only the write-settings round trip is handled. If the permission is now granted and a kind
	 * and position are pending, it carries on with the storage check, which can prompt once more.
	 * Otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionRequestCode != -1) {
					checkPermissionAndSetRingtone(pendingPermissionRequest, pendingPermissionRequestCode);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionRequestCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Shuffle toggles against the stored mode. Previous and next go to the service while it plays
	 * this playlist, and otherwise only move the local selection and redraw rows. Repeat cycles
	 * OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Play hands this playlist to the service and
	 * starts at its current index, or at 0 with no playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.indicator_shuffle:
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.prev:
				if (isCurrentPlaylistPlaying()) {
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
				break;
			case R.id.next:
				if (isCurrentPlaylistPlaying()) {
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
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				default:
					break;
				}
				break;
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Marks the position current, takes the item from the adapter, and needs both the item and a
	 * service to go on. The play intent carries the index and turns auto-play off. Dropping
	 * trackTitleText lets the next updateSeekBar take the title from the service. If the service
	 * is not bound, the same intent is used to bind again, and onServiceConnected then refreshes
	 * the UI.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) (adapter.getItem(position));
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", position);

			startService(intent);
			trackTitleText = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		// The context menu stores the playlist position as the item id and the action as the group
		// id. See onCreateContextMenu.
		int position = item.getItemId();
		// Groups 1 to 3 check write-settings permission first and then storage permission. Share
		// builds text from describeItem, falling back to the app label. Info stores the item and
		// shows the progress dialog, and onPrepareDialog starts the lookup. The numbered groups
		// from 11 on download, cancel, play, pause, stop, reset progress or delete cache files for
		// the item at the position.
		if (position != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
			case CONTEXT_MENU_RINGTONE_GROUP:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(SET_RINGTONE_PERMISSION_REQUEST_CODE, position);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, position);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_GROUP:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, position);
					} else {
						requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, position);
					}
				}
				break;
			case CONTEXT_MENU_ALARM_GROUP:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(SET_ALARM_PERMISSION_REQUEST_CODE, position);
					} else {
						requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST_CODE, position);
					}
				}
				break;
			case CONTEXT_MENU_SHARE_GROUP:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String theTrack = describeItem(audioItem);
							if (theTrack.length() == 0) {
								theTrack = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, theTrack);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			case CONTEXT_MENU_GET_INFO_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						gettingTrackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							// With the cache service bound, it downloads directly. Otherwise a
							// DOWNLOAD intent starts the service with the uri and the autoplay
							// flag. Group 11 asks for autoplay and group 12 does not. Both skip
							// live streams and items that are not cacheable.
							audioCacheService.download(audioItem.url, false, true);
						} else {
							Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", true);
							startService(intent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url, false, false);
						} else {
							Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop in groups 16 and 17 act only when the position is the current
				// track of the service's playlist.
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
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed;
					// For the current track of the service's playlist, it seeks to 0 and zeroes
					// the stored cache progress. For any other track it only zeroes the cache
					// progress, which needs the cache service. The rows are redrawn only when
					// something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.urlAt(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.urlAt(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.url);
						} else {
							Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Inflates the music controls, wires the buttons, sets up the list, restores saved fields,
	 * then picks where the playlist comes from. With the manager idle, an expandable playlist is
	 * loaded from file, and any other is built straight from the resource arrays. With the manager
	 * busy, it waits for the broadcasts and shows progress if expanding. Finally it routes the
	 * volume keys to the music stream and applies theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio233274_activity_title);

		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated view keep the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Later code uses recyclerView without null checks, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = ColorUtils.getAppNameResId(this);
		}

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// These keys must match the ones written in onSaveInstanceState, including
			// LastBad7Html.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = (gettingTrackInfoItem != null || showingTrackInfo);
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
		pendingRefresh = false;

		if (!Audio233274_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio233274_track_types, R.array.Audio233274_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 is passed when the info dialog is showing or being restored, and
				// 24 hours otherwise.
				loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? REFRESH_WAIT_MILLISECS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio233274/playlist_715705_547916_233274";

				builder = builder.addTracks(this, R.array.Audio233274_track_files, R.array.Audio233274_track_titles,
						R.array.Audio233274_track_descriptions, R.array.Audio233274_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.owner = getClass().getName();

				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// On a restore, expandability was already read from the bundle, so it is only
				// computed again on a fresh start.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio233274_track_types, R.array.Audio233274_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio233274_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentLayout);

		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the colour from the toolbar theme
		applyTheme(-1);
	}

	/**
	 * Runs on every showDialog call. The progress dialog starts a lookup: a remote task for live
	 * streams whose URL differs from lastBadHtml, an asset task for bundled files, or a local task
	 * for other paths. The info dialog shows each of five sections only when its text is
	 * non-empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case GETTING_TRACK_INFO_DIALOG:
			AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastHtml(item.url)) {
						gettingTrackInfoItem = item;
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio233274TrackInfoCallback(this, item));
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.url });
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					gettingTrackInfoItem = item;

					TrackCallback audioItemTrackInfoCallback = new Audio233274TrackCallback(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(audioItemTrackInfoCallback);
						trackInfoTask = assetTask;
						try {
							String audioItemUri = item.url;
							String audioFolder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is put in front of the asset path. For
							// example, folder "audio" and url "a.mp3" open "audio/a.mp3".
							if (audioFolder != null && !"".equals(audioFolder)) {
								audioItemUri = audioFolder + "/" + audioItemUri;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(audioItemUri) });
						} catch (IOException e) {
							// When the asset cannot be opened, the lookup state is cleared and
							// empty info is posted, so the progress dialog still gives way to the
							// info dialog.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio233274ShowEmptyInfoRunnable(this, item));
							}
						}
					} else {
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(audioItemTrackInfoCallback);
						trackInfoTask = localTask;
						localTask.execute(new String[] { item.url });
					}
				}
			} else {
				// With no item to look up, as after a restore without one, the progress dialog is
				// removed on the next loop pass and a toast reports the failure.
				if (handler != null) {
					handler.post(new Audio233274UnableToastRunnable(this));
				}
			}
			break;
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A null or empty title falls back to the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Deferred with post so the scroll happens after the text is laid out,
							// which restores the saved offset once the content height is known.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			break;
		}
	}

	/**
	 * Called once per id until removeDialog. Cancelling the progress dialog cancels the task and
	 * removes the dialog, so the next request builds a fresh one. The info view is inflated here
	 * and kept for onPrepareDialog. Both ways of closing the info dialog clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case GETTING_TRACK_INFO_DIALOG:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}

			});
			result = progressDialog;
			break;
		case TRACK_INFO_DIALOG:
			final LayoutInflater layoutInflater = LayoutInflater.from(this);
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
			result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	/**
	 * Keeps the share item as an always-visible action when enabled. It keeps the refresh item
	 * only when needRefreshAction is set, and shows deferred progress on it. Removing refresh also
	 * drops refreshMenuItem, so show and hide become flag-only.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareButtonEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		final boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);
		return result;
	}

	/**
	 * Cancels any lookup and drops the item and service references after the base teardown.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Share prefers the service's now-playing text and adds the item URL when showsUrl allows.
	 * Without a track, it describes the playlist's current item. With nothing at all, it uses the
	 * app label. Shuffle choices, and repeat choices with no playlist, return false so the base
	 * handler also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.share:
			String theTrack = "";
			if (audioService != null && audioService.hasTrack()) {
				String serviceTrackName = audioService.getNowPlayingText();
				if (serviceTrackName != null && serviceTrackName.length() > 0 && !serviceTrackName.equals(getString(R.string.no_track))) {
					theTrack = getString(R.string.listening_to, serviceTrackName);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.showsUrl()) {
					if (theTrack.length() > 0) {
						theTrack += " ";
					}
					theTrack += currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				theTrack = describeItem(audioItem);
			}
			if (theTrack.length() == 0) {
				theTrack = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, theTrack);
			startActivity(intent);
			break;
		case R.id.refresh:
			// Saves the scroll position and playback state before the playlist is rebuilt.
			savePreferences();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				result = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			result = false;
			break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Stores the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores it.
	 * commit writes synchronously, so the next loadRepeatMode already reads the new value. Menu
	 * callers pass a null toast to stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK are tinted with the primary colour and use the plain and
	 * single-repeat icons. OFF and any other mode use the plain icon in the secondary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it with the primary colour. Other modes
	 * reset the icon and tint it with the secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on the local playlist, and shuffles it when turning shuffle on. The service's
	 * playlist gets the same mode, but is shuffled only when it is not equal to the local one, so
	 * a shared playlist isn't shuffled twice. The mode is stored with commit, and a toast is shown
	 * only for a non-empty message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast) {
		boolean playlistIsCurrent = false;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlistIsCurrent = (playlist != null ? servicePlaylist.isEqualTo(playlist) : false);
				if (!playlistIsCurrent) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Ticks the submenu items that match the stored shuffle and repeat modes each time the menu is
	 * about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int id = (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				}
				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		final boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Maps the request code back to the RingtoneManager kind and uses the pending position. A
	 * denial does nothing. The pending pair is cleared after every result, including codes passed
	 * to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case SET_ALARM_PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionRequestCode, RingtoneManager.TYPE_ALARM);
			}
			break;
		case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionRequestCode, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SET_RINGTONE_PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionRequestCode, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionRequestCode = -1;
	}

	/**
	 * Only expandable playlists act here. A playlist left in EXPANDED status is expanded again,
	 * and a SAVED one is reloaded if older than 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio233274_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(REFRESH_WAIT_MILLISECS);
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

	/**
	 * Marks that a configuration change is retaining this instance. onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys mirror those read in onCreate. The scroll offset is read from the live dialog only
	 * while it is showing, and otherwise the last stored offset is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

	/**
	 * Binds AudioService with a START intent unless a binding exists or is in progress. It
	 * registers the three receivers only when their fields are null, which onStop restores, so
	 * none is registered twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.garbevik.acdc.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);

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
			IntentFilter filter = new IntentFilter("com.garbevik.acdc.Audio233274.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garbevik.acdc.Audio233274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garbevik.acdc.Audio233274.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garbevik.acdc.Audio233274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garbevik.acdc.Audio233274.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Until onServiceConnected sets audioService, this call disables the seek bar.
		updateSeekBar();
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding. It then cancels the
	 * cache sync, releases the service binding and every receiver, and drops cached view
	 * references so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio233274_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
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
		trackTitleText = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A colour of -1 leaves the controls' background alone. The text colour goes to applyTheme,
	 * where -1 again means the toolbar theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, to the activity's own
	 * preferences. This file is separate from the shared file that holds the modes. The playlist's
	 * state name and current index go into the same file.
	 */
	private void savePreferences() {

		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * The playlist must be registered with the manager first, because the SAVE intent carries only
	 * the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.garbevik.acdc.Audio233274.PlaylistManager.action.SAVE", null, this, Audio233274_PlaylistManager.class);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233274_playlist.json");
		Audio233274_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On connect it takes the service from the binder's reference, refreshes the seek bar and
	 * starts blinking if paused. If the service holds a non-empty playlist that is the same as
	 * this one, that instance is adopted so both sides share one object. An empty or missing
	 * service playlist is replaced with this one. A different non-empty playlist is left
	 * untouched.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {

			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Handles a refresh that was still pending when refreshPlaylistAdapter ran before
				// the service was bound.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it points the cache service at this screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.switchCache("Audio233274_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			pendingCacheConnection = null;
		}
	};

	// Brings the cache states of the playlist's items in line with the player and the files on disk
	final class CacheSyncTask extends AsyncTask {

		/**
		 * With the player bound, each item the cache knows about is checked. It loses its
		 * downloaded flag when caching is off or the file is missing. Queued items are downloaded
		 * when auto-download is allowed, and a PLAYING or STREAMING state on an item that is not
		 * current becomes STOPPED. The current item then takes STREAMING, PLAYING or PAUSED from
		 * the player. Without the player only the downloaded flag is checked. The loop stops early
		 * once cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (playlist != null && audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// For another playlist, AudioItem.empty() stands in for the current item in
					// the isSameAs checks.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.downloaded && !(storageAvailable && cachedFileExists(uri))) {
									audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										audioCacheService.download(item.url, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// A status set here counts as a change even if the item already had
							// that state, so the rows are redrawn.
							if (isCurrentPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).downloaded
									&& !(storageAvailable && cachedFileExists(uri))) {
								audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Rows are redrawn only for an uncancelled run that reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
