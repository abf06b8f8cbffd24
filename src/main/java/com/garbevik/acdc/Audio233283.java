/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip, seek, shuffle and repeat commands to a bound AudioService by
 * starting it with action intents. Loading and expanding run in Audio233283_PlaylistManager, whose
 * broadcasts PlaylistManagerReceiver turns into a new playlist field and an adapter refresh, while
 * AudioServiceReceiver copies playback state into the seek bar, time labels and title. The
 * activity's playlist and the service's playlist are kept in step through isSamePlaylist checks,
 * and prev, next, seeking and the receiver's updates reach the service only while
 * isPlayingPlaylist holds. Shuffle and repeat modes are stored in a shared preferences file and
 * read back by getPlaylistMode and getRepeatMode. onStart binds the service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so these steps come in
 * pairs across the visible lifecycle.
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

public class Audio233283 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static helper shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	private static boolean initialized = true;

	/**
	 * Set in onCreate from R.id.recycler. Many handlers call recyclerView.getAdapter() without a
	 * null check, so they rely on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Lowercases a fixed word and appends a suffix, so "Audio" gives "audio_event".
	 */
	private static String getEventName()
	{
		String song = "Audio";
		return song.toLowerCase() + "_event";
	}

	/**
	 * Dispatches taps on the music controls by view id. Play hands the activity playlist to the
	 * service and sends a play action for the playlist's current index. Prev and next go to the
	 * service only while it plays this playlist; otherwise they move the local index and redraw
	 * the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int itemId = view.getId();

			if (itemId == R.id.play)
			{
				if (audioService != null)
				{
					// The playlist is handed over before the play intent is sent, so the service
					// already holds this list when the intent with its TRACK_INDEX extra arrives.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// A null playlist sends index 0.
					intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (itemId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (itemId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (itemId == R.id.prev)
			{
				// When the service plays another playlist, or none, the press only moves the local
				// current index without starting playback; with no playlist at all a toast reports
				// it.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Every row is redrawn so the row marked current follows the new index.
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (itemId == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (itemId == R.id.indicator_shuffle)
			{
				// Toggles between the two modes: SEQUENTIAL goes to SHUFFLE, and any other mode
				// goes back to SEQUENTIAL. setShuffleMode saves the choice and shows the message.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (itemId == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step is saved and
				// announced by setRepeatMode.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					}
					break;

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					}
					break;

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					}
					break;
				}
			}
		}
	}

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_RETRIEVE_TRACK_INFO = 3;

	/**
	 * Context menu group ids. The group picks the action in onContextItemSelected and the item id
	 * carries the playlist position. The three sound groups are also used as permission request
	 * codes, so onRequestPermissionsResult can route the result back to the right sound type.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE_TRACK = 4;

	private static final int GROUP_SHOW_TRACK_INFO = 6;

	/**
	 * Playback group ids handled in onContextItemSelected; the item id of such an entry is the
	 * playlist position it acts on.
	 */
	private static final int GROUP_PLAY_NOW_TRACK = 14;
	private static final int GROUP_PLAY_NEXT_TRACK = 15;
	private static final int GROUP_PAUSE_TRACK = 16;
	private static final int GROUP_STOP_TRACK = 17;
	private static final int GROUP_RESTART_TRACK = 18;

	/**
	 * Cache group ids handled in onContextItemSelected; each acts on the url of the track at the
	 * item's position.
	 */
	private static final int GROUP_PRELOAD_TRACK = 11;
	private static final int GROUP_STREAM_TRACK = 12;
	private static final int GROUP_CANCEL_TRACK = 13;
	private static final int GROUP_DELETE_CACHE_FILE = 19;

	/**
	 * Preference key for the first fully visible row, written by savePreferences and read by
	 * refreshPlaylistAdapter to restore the scroll position.
	 */
	private static final String LIST_INDEX = "listIndex";

	/**
	 * The list this screen shows. onServiceConnected may replace it with the service's own
	 * instance and PlaylistManagerReceiver with the manager's, so any reference kept to an older
	 * instance can fall out of step.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * bindRequested keeps onStart and playTrackAt from binding again while a bind is pending.
	 * onStop unbinds when either flag is set and then clears both.
	 */
	private boolean playerBound = false;
	private boolean bindRequested = false;
	/**
	 * True when the resource arrays allow the playlist to be expanded. It decides whether onStop
	 * saves and onRestart reloads, and it survives rotation through the saved state.
	 */
	private boolean playlistExpandable;

	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared by onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Gate the context menu entries and their handlers, and the share action in the options menu.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Ringtone request carried through the permission flow: the group id used as the request code,
	 * and the playlist position, despite its name. Both are -1 when nothing is pending and are
	 * reset to -1 when the flow ends or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	private int toolbarColor;
	/**
	 * Default ARGB tints until applyThemeColors replaces them; the active tint marks enabled modes
	 * and the controls, the inactive tint marks disabled modes.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;

	/**
	 * Remembers a request to show the refresh indicator made before the options menu exists;
	 * onCreateOptionsMenu shows it once refreshMenuItem is found. Saved across rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; when false onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * Cached by onCreateOptionsMenu so the refresh indicator can be expanded and collapsed later;
	 * null when the menu has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * When set, onServiceConnected and refreshPlaylistAdapter start the first track and clear it.
	 * onCreate resets it to false.
	 */
	private boolean refreshPending;

	/**
	 * Reused by showToast, which changes its text and shows it again, so a new message replaces
	 * the one on screen.
	 */
	private Toast toast = null;

	/**
	 * Toggled by the blinker on each tick to flip the current time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that created the activity
	 * and can touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and current time label from the service once, then reposts itself
	 * every 1000 ms while the service reports playing; after a pause or stop it ends by itself. A
	 * position of -1 shows the label as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				SeekBar progressBar = seekBar;
				if (progressBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						progressBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						progressBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Get the text describing the track to send in a share.
	 * @param audioItem the current AudioItem; can be null.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		String title = "";

		// Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)", with the uri
		// added after a space when it is shareable. Without a title the uri alone is used, and a
		// null item gives "".
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0)
		{
			title = audioItem.title;

			String subtitle1 = audioItem.artist;
			String subtitle2 = audioItem.album;
			String subtitle3 = audioItem.year;
			boolean hasSubtitle1 = subtitle1 != null && subtitle1.length() > 0;
			boolean hasSubtitle2 = subtitle2 != null && subtitle2.length() > 0;
			boolean hasSubtitle3 = subtitle3 != null && subtitle3.length() > 0;
			if (hasSubtitle1 || hasSubtitle2 || hasSubtitle3)
			{
				title += " (";

				if (hasSubtitle1)
				{
					title += subtitle1;
					if (hasSubtitle2)
						title += ", " + subtitle2;
					if (hasSubtitle3)
						title += ", " + subtitle3;
				}
				else
				{
					// Without an artist the album leads; for example album "B" with year "2001"
					// gives "(B, 2001)", and the year alone gives "(2001)".
					if (hasSubtitle2)
					{
						title += subtitle2;
						if (hasSubtitle3)
							title += ", " + subtitle3;
					}
					else if (hasSubtitle3)
					{
						title += subtitle3;
					}
				}

				title += ")";
			}

			// Append the track address if it is meant to be shared
			if (audioItem.showsUrl())
			{
				if (title.length() > 0)
					title += " ";
				title += audioItem.url;
			}
		}
		else if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0)
		{
			title = audioItem.url;
		}

		// listening_to wraps the text. An empty result lets callers fall back to sharing the app
		// name.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * Stores the request, then asks for storage write permission, behind a confirm dialog when the
	 * platform wants a rationale first. If the permission is already granted the sound is set at
	 * once. A later grant arrives in onRequestPermissionsResult, which reads pendingRingtoneType
	 * for the position.
	 */
	private void requestSetSoundPermission(int requestCode, int mediaId)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = mediaId;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog answers asynchronously, so its listener reads the stored
			// pending values instead of the arguments.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't
				// block this thread waiting for the user's response! After the
				// user sees the explanation, try again to request the
				// permission.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The stored code goes out as the request code so the
										// result is routed back to the same sound group.
										ActivityCompat.requestPermissions(Audio233283.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									// Cancel, or any other button, drops the pending request.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission previously granted
			switch (requestCode)
			{
				case GROUP_RINGTONE:
				{
					setRingtone(mediaId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

				case GROUP_NOTIFICATION_SOUND:
				{
					setRingtone(mediaId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

				case GROUP_ALARM_SOUND:
				{
					setRingtone(mediaId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			// No permission callback follows this direct path, so the pending state is cleared
			// here after acting.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the stored JSON playlist, passing maxAgeMillis as
	 * its max age extra. onCreate passes 0 when an info dialog must be restored, otherwise
	 * 86400000 ms, one day. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.garbevik.acdc.Audio233283.PlaylistManager.action.LOAD", null,
				this, Audio233283_PlaylistManager.class);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233283_playlist.json");
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the fields onPrepareDialog shows; audioItem must not be null, since its title and
	 * description are read without a check.
	 */
	private void fillTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo)
	{
		String eol = System.getProperty("line.separator");

		// With real remote info the title gets the stream's current song after a blank line, and
		// the status block lists online state, current and unique listeners, peak, max and
		// bitrate, one per line. With null or the empty info only the item title is kept and the
		// block is empty.
		if (trackInfo != null && trackInfo != TrackInfo2.empty())
		{
			if (trackInfo.getSongTitle().length() > 0)
				trackInfoTitle = audioItem.title + eol + eol + trackInfo.getSongTitle();
			else
				trackInfoTitle = audioItem.title;

			trackInfoShoutcast = (trackInfo.online != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)) + eol
					+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol
					+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol
					+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol
					+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are cleared for every item, so onPrepareDialog hides those three
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Info dialog state saved by onSaveInstanceState and restored in onCreate, so the dialog shows
	 * the same text and scroll after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; set while the retrieve dialog runs and saved as
	 * GettingTrackInfo, so a rebuilt activity can start the fetch again.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running fetch; cancelled from the progress dialog and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Saved and restored under the LastBad7Html key; isNewHtml compares an item url with it.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the info dialog is meant to show. onPrepareDialog fills the dialog only then, and
	 * its OK button or cancel clears the flag.
	 */
	boolean showingTrackInfo;

	/**
	 * Root of the inflated info layout, kept so onPrepareDialog and onSaveInstanceState can find
	 * its views.
	 */
	private View trackInfoView;

	/**
	 * Resolved once in onCreate; -1 means it has not been looked up yet.
	 */
	int appNameResId = -1;

	/**
	 * The dialog work is posted to handler, so it runs on the activity's thread after the caller
	 * returns. It drops the progress dialog, fills the fields, resets the scroll to the top and
	 * shows the info dialog.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
	{
		// Clearing the task and item ends the retrieve state, so onSaveInstanceState no longer
		// stores GettingTrackInfo.
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_RETRIEVE_TRACK_INFO);

					fillTrackInfo(audioItem, trackInfo);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.url);
				}
			});
		}
	}

	/**
	 * Finds the shuffle button each call and does nothing if the layout lacks it.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// Set shuffle indicator in UI
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				}
				break;

				// SHUFFLE keeps whatever icon is set and only applies the active tint; the other
				// modes reset the icon and dim it.
				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				}
				break;

				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * Applies the mode to both the activity playlist and the service's playlist, reshuffling each
	 * when shuffle turns on, then updates the icon, saves the mode name under PLAYLIST_MODE and
	 * shows the message if there is one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Change shuffle mode in loaded playlist and shuffle order
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// Change mode in playlist and shuffle order in service
		Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
		// Here playlist is the local holding the service's list; this.playlist below is the
		// activity's list.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// A service list equal to the activity's list is not shuffled again here; with no
				// activity list the service list is always shuffled.
				if (this.playlist != null ? !playlist.isEqualTo(this.playlist) : true)
					playlist.shuffle();
			}
		}

		// Update indicator
		updateShuffleIndicator(shuffleMode);

		// Save setting
		SharedPreferences audioPrefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", MODE_PRIVATE);
		if (audioPrefs != null)
		{
			SharedPreferences.Editor editor = audioPrefs.edit();
			if (editor != null)
			{
				// commit writes before returning; getPlaylistMode reads this key back on every
				// call.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show message if any
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Finds the repeat indicator each call and does nothing if the layout lacks it.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// Set repeat indicator in UI
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				}
				break;

				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				}
				break;

				// ALL_TRACKS uses the plain repeat icon with the active tint, so only the tint
				// tells it apart from OFF; ONE_TRACK has its own icon.
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				}
				break;

				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * Unlike shuffle, the service gets the mode through its setRepeatMode rather than by editing
	 * its playlist. The mode name is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Change repeat mode in service
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		// Change repeat mode in loaded playlist
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Update indicator
		updateRepeatIndicator(repeatMode);

		// Save setting
		SharedPreferences audioPrefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", MODE_PRIVATE);
		if (audioPrefs != null)
		{
			SharedPreferences.Editor editor = audioPrefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show message if any
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both buttons share clickListener, which tells them apart by its which argument; back or a
	 * touch outside the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);

		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Shows pause and hides play only when playing is true and the service holds this playlist;
	 * otherwise play shows. For example a true argument while another playlist plays still shows
	 * play. The buttons are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean paused = playing && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (paused)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (paused)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A null url is never new. A url equal to lastBadHtml returns false, and onPrepareDialog then
	 * shows empty info without starting a task.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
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

	/**
	 * Explains the need first, then opens the system write-settings screen for this package with
	 * request code 50. onActivityResult picks up from there with the stored pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int mediaId)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = mediaId;

		// Show an explanation to the user before opening the system settings
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The screen is opened for this package's own uri so the user
								// lands on its switch.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.garbevik.acdc"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}
		);
	}

	/**
	 * Background pass over the activity playlist that matches cache records with files on disk and
	 * with the service's playback, then redraws the list if any record changed. onCancelled does
	 * nothing; onPostExecute checks isCancelled again before touching views.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground reads it without a null check.
		 */
		Audio233283 activity;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs off the main thread and stops early at the next item once cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Set whenever a cache record changes, so onPostExecute knows to redraw.
			boolean changedItemUI = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// The service's current item counts only when the service plays this same
					// playlist; otherwise an empty item is used for the comparisons below.
					boolean playServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentAudioItem = playServicePlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();

					int totalItems = activity.playlist.size();
					for (int i = 0; i < totalItems; i++)
					{
						if (isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String fromUri = audioItem.url;
							boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);

							// Remove if no longer cached and not keeping cached files
							if (activity.cacheService.contains(fromUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.downloaded)
								{
									// A downloaded record stays only if caching is on and its file
									// exists; for example with caching off every downloaded record
									// in the list is reset to not downloaded.
									boolean fileExists = keepCached && activity.cacheService != null &&
											fromUri != null && fromUri.length() > 0 &&
											new File(activity.cacheService.getFilePath(fromUri)).exists();
									if (!fileExists)
									{
										// Delete cache info from preferences
										activity.cacheService.setDownloaded(fromUri, false);
										changedItemUI = true;
									}
								}

								// Queue all cacheable tracks if enabled
								CacheItem.CacheState cacheState = cacheItem.state;
								// Only QUEUED items are started, and only cacheable, non-live
								// ones, using the same flags as the stream entry of the context
								// menu. A PLAYING or STREAMING mark on any item other than the
								// service's current one becomes STOPPED.
								if (autoQueue && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
									{
										// Pre-load the music
										activity.cacheService.download(audioItem.url, false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// Stop any playing track that is not the current track of the service playlist
									if (!playServicePlaylist || !isCurrentAudioItem)
									{
										// Stop the cache download
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										changedItemUI = true;
									}
								}
							}

							// Set the cache status of the current item
							if (playServicePlaylist && isCurrentAudioItem)
							{
								// The current item's record follows the service: STREAMING or
								// PLAYING while playing, PAUSED when paused. A stopped service
								// leaves it unchanged.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										changedItemUI = true;
									}
									else
									{
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										changedItemUI = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									changedItemUI = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the player service only stale download records are cleared.
					int totalItems = activity.playlist.size();
					for (int i = 0; i < totalItems; i++)
					{
						if (isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String fromUri = audioItem.url;
							if (activity.cacheService.contains(fromUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.downloaded)
								{
									boolean fileExists = keepCached && activity.cacheService != null &&
											fromUri != null && fromUri.length() > 0 &&
											new File(activity.cacheService.getFilePath(fromUri)).exists();
									if (!fileExists)
									{
										// Delete cache info from preferences
										activity.cacheService.setDownloaded(fromUri, false);
										changedItemUI = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changedItemUI);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changedItemUI = (Boolean) result;

			// No redraw after cancellation, since onStop has already let go of the task.
			if (!isCancelled() && changedItemUI && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The running cache pass; onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession cacheStatus;

	/**
	 * Registered in onStart and unregistered in onStop; non-null exactly while registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Reacts to player broadcasts only while the service holds this activity's playlist, so events
	 * from another playlist leave the controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isPlayingPlaylist = isPlayingPlaylist();

			if (isPlayingPlaylist)
			{
				if ("com.garbevik.acdc.broadcast.STATE_CHANGED".equals(action))
				{
					String eventName = intent.getStringExtra("com.garbevik.acdc.extra.STATE");
					intent.getIntExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);

					// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
					switch (AudioService.PlaybackState.valueOf(eventName))
					{
						case Playing:
						{
							updatePlayerControls();
							updatePlayPauseButtons(true);

							// Be sure to un-hide the time
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

						case Paused:
						{
							// Paused keeps the position shown but blinks the time label until
							// Playing, Preparing or Stopped stops the blinker.
							updatePlayPauseButtons(false);

							// Blink the time while paused
							if (blinker != null)
								blinker.start();
						}
						break;

						case Stopped:
						{
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);

							// Be sure to un-hide the time
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is cleared unless it already shows no_track.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						}
						break;

						case Preparing:
						{
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);

							// Be sure to un-hide the time
							if (blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
						break;
					}

					// Update the cache status
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// Every state change redraws the list so the rows' cache status is updated.
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED".equals(action))
				{
					// Update the progress bar position
					if (seekBar != null)
					{
						int progress = intent.getIntExtra("com.garbevik.acdc.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
				else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Update the now playing text
					String nowPlayingText = intent.getStringExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. While the service is stopped, a text
					// arriving when the title does not show no_track is blanked instead.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
						nowPlayingText = getString(R.string.no_track);
					else if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}

					setTrackTitle(nowPlayingText);
				}
				else if ("com.garbevik.acdc.broadcast.TRACK_CHANGED".equals(action))
				{
					// NOP
				}
				else if ("com.garbevik.acdc.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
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

	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED install the manager's current
	 * playlist with the saved modes, merge it with the service's state and refresh the list;
	 * NOT_LOADED falls back to expanding from resources; an expand error only hides the refresh
	 * indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.garbevik.acdc.Audio233283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced. True when the service has no playlist or
				// holds the same one as the old field; false with no service or when the service
				// plays another playlist, which is then left as it is.
				boolean isReplacingPlaylist = !(audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager hands the result over through a static slot rather than the intent.
				Playlist loadedPlaylist = Audio233283_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode; // Apply the saved repeat mode
					playlist.shuffleMode = shuffleMode; // Apply the saved shuffle mode
					applyPlaylist(playlist);
					refreshPlaylistAdapter();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the load path saves at once; the expand request already asks the
					// manager to save after expanding.
					savePlaylist();

					if (isReplacingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerControls();

					// Restart the blink when the service is paused on this playlist, as
					// onServiceConnected does.
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.garbevik.acdc.Audio233283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing stored to load, so the playlist is built again from the resource arrays.
				expandPlaylist();
			}
			else if ("com.garbevik.acdc.Audio233283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isReplacingPlaylist = !(audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Audio233283_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode; // Apply the saved repeat mode
					playlist.shuffleMode = shuffleMode; // Apply the saved shuffle mode
					applyPlaylist(playlist);
					refreshPlaylistAdapter();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (isReplacingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The indicator is hidden even if no playlist came back.
				hideRefreshIndicator();
			}
			else if ("com.garbevik.acdc.Audio233283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// NOP
			}
			else if ("com.garbevik.acdc.Audio233283.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatusText = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS");
				if (playlistStatusText != null)
				{
					// valueOf throws on an unknown status name; only ERROR_EXPANDING is acted on.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshIndicator();
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's result actions; both actions are received
	 * and ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// NOP
			}
			else if ("com.garbevik.acdc.SetRingtoneService.ERROR".equals(action))
			{
				// NOP
			}
		}
	}

	/**
	 * Connects the activity to AudioService. The binder must be a ServiceBinder holding the
	 * service, or the cast fails.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			playerBound = true;

			updatePlayerControls();

			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			// Take over the service playlist if it is the same, else hand ours to the service
			Playlist servicePlaylist;

			// If the service already holds the same non-empty playlist the activity adopts that
			// instance, so both share one current index. An empty or missing service list gets the
			// activity's list instead, and a service on a different playlist is left alone.
			if (playlist != null && audioService != null)
			{
				servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.startPosition = 0;

						audioService.setAutoPlay(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);

					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A refresh requested before the bind completed starts the first track now.
				if (refreshPending)
				{
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Apply playlist modes
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			playerBound = false;
		}
	};

	/**
	 * Connects the activity to AudioCacheService and switches it to this screen's own cache file
	 * on each connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			cacheService.switchCache("Audio233283_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// cacheStatus is cleared too; cacheService keeps its reference.
			cacheBound = false;
			cacheStatus = null;
		}
	};

	/**
	 * True only with a service, a loaded playlist, and isSamePlaylist matching the service's list.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The group picks the action and the item id is the playlist position, as added in
	 * onCreateContextMenu. Sound groups first make sure the app may write system settings, then
	 * ask for storage permission; the other groups act on the cache service, the player service or
	 * the share sheet.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;

		int position = item.getItemId();

		// An item id of -1 carries no position and goes to the superclass.
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case GROUP_RINGTONE:
				{
					if (showRingtoneOption)
					{
						// Write-settings access comes first: requestWriteSettingsPermission
						// returns through onActivityResult, which then calls
						// requestSetSoundPermission with the stored values.
						if (!canWriteSettings())
							requestWriteSettingsPermission(GROUP_RINGTONE, position);
						else
							requestSetSoundPermission(GROUP_RINGTONE, position);
					}
				}
				break;

				case GROUP_NOTIFICATION_SOUND:
				{
					if (showNotificationOption)
					{
						if (!canWriteSettings())
							requestWriteSettingsPermission(GROUP_NOTIFICATION_SOUND, position);
						else
							requestSetSoundPermission(GROUP_NOTIFICATION_SOUND, position);
					}
				}
				break;

				case GROUP_ALARM_SOUND:
				{
					if (showAlarmOption)
					{
						if (!canWriteSettings())
							requestWriteSettingsPermission(GROUP_ALARM_SOUND, position);
						else
							requestSetSoundPermission(GROUP_ALARM_SOUND, position);
					}
				}
				break;

				case GROUP_SHARE_TRACK:
				{
					if (showShareOption)
					{
						Intent sendIntent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String sendText = getNowPlayingText(audioItem);
								// An item with neither title nor url gives empty text, so the app
								// name is shared instead.
								if (sendText.length() == 0)
									sendText = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId));

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (sendIntent != null)
							startActivity(sendIntent);
					}
				}
				break;

				case GROUP_SHOW_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							// The retrieve dialog starts the fetch in onPrepareDialog, reading
							// gettingTrackItem.
							gettingTrackItem = audioItem;
							showDialog(DIALOG_RETRIEVE_TRACK_INFO);
						}
					}
				}
				break;

				case GROUP_PRELOAD_TRACK:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable())
						{
							if (!audioItem.type.isLiveStream())
							{
								// With the cache service bound it downloads directly; otherwise
								// the same request goes out as a DOWNLOAD intent to
								// AudioCacheService. Preload sends AUTOPLAY true in that intent,
								// stream sends false.
								if (cacheService != null)
								{
									cacheService.download(audioItem.url, false, true);
								}
								else
								{
									Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", true);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
				}
				break;

				case GROUP_STREAM_TRACK:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable())
						{
							if (!audioItem.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(audioItem.url, false, false);
								}
								else
								{
									Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				break;

				case GROUP_CANCEL_TRACK:
				{
					if (playlist != null)
					{
						if (cacheService != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
								cacheService.cancelDownload(audioItem.url);
						}
					}
				}
				break;

				case GROUP_PLAY_NOW_TRACK:
				{
					playTrackAt(position);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

				case GROUP_PLAY_NEXT_TRACK:
				{
					playTrackAt(position);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

				// Pause and stop act only if the service plays this playlist and the position is
				// its current track; for example pausing a row that is not current does nothing.
				case GROUP_PAUSE_TRACK:
				{
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

				case GROUP_STOP_TRACK:
				{
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

				case GROUP_RESTART_TRACK:
				{
					if (audioService != null && playlist != null)
					{
						boolean needUpdateIndicators = false;

						// For the current track the service also seeks to 0. For any other row
						// only the saved cache progress is reset, which needs the cache service;
						// with neither case nothing is redrawn.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							audioService.seekTo(0);

							if (cacheService != null)
								cacheService.setProgress(playlist.urlAt(position), 0);

							needUpdateIndicators = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.urlAt(position), 0);

							needUpdateIndicators = true;
						}

						if (needUpdateIndicators)
						{
							// Update the cache status
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;

				case GROUP_DELETE_CACHE_FILE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.url);
							}
							else
							{
								Intent intent = new Intent("com.garbevik.acdc.AudioCache.action.DELETE", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
				}
				break;

				default:
				{
					// Unknown groups go to the superclass, whose answer is returned.
					result = super.onContextItemSelected(item);
				}
				break;
			}
		}
		else
			result = super.onContextItemSelected(item);

		return result;
	}

	/**
	 * Each managed dialog is built once and reused, so content that changes per show is set in
	 * onPrepareDialog; removeDialog forces a rebuild next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated without a parent because the dialog supplies its own frame.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialogInterface, int i)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						});

				return builder.create();
			}

			case DIALOG_RETRIEVE_TRACK_INFO:
			{
				ProgressDialog getInfoProgressDialog = new ProgressDialog(this);
				getInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
				getInfoProgressDialog.setIndeterminate(true);
				getInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					// Cancelling the progress dialog cancels the fetch and clears its state;
					// removeDialog runs only when a task was running.
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);

							trackInfoTask = null;
							gettingTrackItem = null;

							removeDialog(DIALOG_RETRIEVE_TRACK_INFO);
						}
					}
				});
				return getInfoProgressDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * For the info dialog, each section's heading, divider and text are hidden together when its
	 * field is empty. For the retrieve dialog it starts the fitting fetch: remote metadata for
	 * live streams, an asset task for bundled tracks, or a local file task otherwise, each with a
	 * callback built from this activity and the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Skipped once the dialog has been dismissed, since the fields may no longer
				// belong to it.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleView.setText(trackInfoTitle);
						else
							titleView.setText(getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Null and empty both hide the section; the same rule repeats for album, year,
					// status and description.
					if (trackInfoArtist == null || trackInfoArtist.length() == 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistDivider != null)
							artistDivider.setVisibility(View.GONE);
						if (artistView != null)
							artistView.setVisibility(View.GONE);
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistDivider != null)
							artistDivider.setVisibility(View.VISIBLE);
						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumDivider != null)
							albumDivider.setVisibility(View.GONE);
						if (albumView != null)
							albumView.setVisibility(View.GONE);
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumDivider != null)
							albumDivider.setVisibility(View.VISIBLE);
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearDivider = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearDivider != null)
							yearDivider.setVisibility(View.GONE);
						if (yearView != null)
							yearView.setVisibility(View.GONE);
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearDivider != null)
							yearDivider.setVisibility(View.VISIBLE);
						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastDivider != null)
							shoutcastDivider.setVisibility(View.GONE);
						if (shoutcastView != null)
							shoutcastView.setVisibility(View.GONE);
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastDivider != null)
							shoutcastDivider.setVisibility(View.VISIBLE);
						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionDivider != null)
							descriptionDivider.setVisibility(View.GONE);
						if (descriptionView != null)
							descriptionView.setVisibility(View.GONE);
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionDivider != null)
							descriptionDivider.setVisibility(View.VISIBLE);
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);

							descriptionView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the content
							// height is known; it restores the position saved across rotation, and
							// only when a description is shown.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
			}
			break;

			case DIALOG_RETRIEVE_TRACK_INFO:
			{
				AudioItem item = gettingTrackItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A url that isNewHtml rejects shows empty info straight away without
						// starting a task.
						if (!isNewHtml(item.url))
							showTrackInfo(item, TrackInfo2.empty());
						else
						{
							// Start the Icecast/Shoutcast metadata task
							final AudioItem audioItem = item;
							gettingTrackItem = audioItem;
							// The task is kept so the progress dialog's cancel and onDestroy can
							// stop it.
							RemoteTrackInfoTask.PlaylistCallback callback = new Audio233283TrackInfoCallback(this, audioItem);

							RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { audioItem.url });
						}
					}
					else
					{
						final AudioItem audioItem = item;
						gettingTrackItem = audioItem;
						TrackCallback callback = new Audio233283TrackCallback(this, audioItem);

						// Start the track metadata task
						if (audioItem.isAsset())
						{
							AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
							trackInfoTask = task;
							try
							{
								String assetName = audioItem.url;
								String audioFolder = playlist != null ? playlist.folder : null;
								// An asset uri is relative to the playlist's audio folder when one
								// is set. For example, folder "music" and uri "a.mp3" open
								// "music/a.mp3". Without a playlist no folder is applied.
								if (audioFolder != null && !"".equals(audioFolder))
									assetName = audioFolder + "/" + assetName;
								// openFd throws for a missing asset or one stored compressed; the
								// catch then posts empty info instead.
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
							}
							catch (IOException e)
							{
								e.printStackTrace();

								trackInfoTask = null;
								gettingTrackItem = null;

								if (handler != null)
								{
									handler.post(new Audio233283ShowEmptyInfoRunnable(this, audioItem));
								}
							}
						}
						else
						{
							LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { audioItem.url });
						}
					}
				}
				else
				{
					// With no item to fetch, a runnable built with this activity is posted instead
					// of starting a task.
					if (handler != null)
					{
						handler.post(new Audio233283UnableToastRunnable(this));
					}
				}
			}
			break;
		}
	}

	/**
	 * Positions outside the playlist get no menu. Each entry uses the position as its item id so
	 * onContextItemSelected can find the track.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry appears only on devices reporting a phone radio.
			if (showRingtoneOption && hasCellularRadio())
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

			if (showNotificationOption)
				menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

			if (showAlarmOption)
				menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

			if (showShareOption)
				menu.add(GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		// Play the selected track
		if (position >= 0)
		{
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Moves the local current index, copies the playlist to the service and sends a play intent
	 * for that index. The item comes from the adapter, so a position the adapter lacks plays
	 * nothing, and nothing is sent without a service.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null && audioService != null)
		{
			// Copy current playlist into service
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			// Start the selected track
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", position);
			startService(intent);

			// Forgetting the title view makes updatePlayerControls set the title from the service
			// again.
			trackTitleView = null;

			// If the service is not bound yet, the same play intent is used to bind, and the
			// controls update once it connects.
			if (!playerBound)
			{
				bindRequested = true;
				// Bind the activity to the player service
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlayerControls();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels.
	 */
	private String getTypeLabel(int type)
	{
		String typeLabel;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeLabel = getString(R.string.ringtone);
			}
			break;

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeLabel = getString(R.string.notification_sound);
			}
			break;

			case RingtoneManager.TYPE_ALARM:
			{
				typeLabel = getString(R.string.alarm_sound);
			}
			break;

			// Any other type throws IllegalArgumentException.
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeLabel;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * a phone radio for ringtones. The first failed check shows a toast. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type, and its result
	 * actions go to SetRingtoneReceiver.
	 */
	private void setRingtone(int position, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						String typeLabel = getTypeLabel(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
					}
					else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The folder goes along because item urls may be relative to it, as for
						// assets in onPrepareDialog.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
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
		}
		else
		{
			String typeLabel = getTypeLabel(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Handles the storage permission result for the three sound groups; an empty or denied result
	 * does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case GROUP_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case GROUP_NOTIFICATION_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case GROUP_ALARM_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}

		// Cleared after every result, including codes handled by the superclass.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Request code 50 is the one requestWriteSettingsPermission uses to open the system screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check if WRITE_SETTINGS permission was granted or not
		if (requestCode == 50)
		{
			// Check if it's now enabled or not.
			if (canWriteSettings())
			{
				// Request set sound permission
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					requestSetSoundPermission(pendingRequestCode, pendingRingtoneType);
			}
			else
			{
				// Reset pending settings
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Inflates the controls, wires the buttons, restores dialog and title state from the bundle,
	 * then gets a playlist one of three ways: wait for a busy manager's broadcast, ask the manager
	 * to load the stored expandable playlist, or build a fixed one from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set the toolbar title
		setToolbarTitle(R.string.Audio233283_activity_title);

		// The controls live in a ViewStub; NO_ID keeps the id set in the music_controls layout on
		// the inflated view, which onToolbarSwatchReady later looks up.
		ViewStub controlContainer = (ViewStub) findViewById(R.id.music_controls);
		if (controlContainer != null)
		{
			controlContainer.setLayoutResource(R.layout.music_controls);
			controlContainer.setInflatedId(View.NO_ID);
			View controlsView = controlContainer.inflate();
			if (controlsView == null)
			{
				controlContainer.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used without a null check, so the layout must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = ColorUtils.getAppNameResId(this);

		boolean justDeserializedPlaylist = false;
		// One day in milliseconds.
		long maxAgeMillis = 86400000L;
		if (savedInstanceState != null)
		{
			// Keys must match those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			AudioItem audioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (audioItem != null)
			{
				gettingTrackItem = audioItem;
				// An info fetch pending at rotation needs the playlist soon, so the load below is
				// asked with max age 0.
				justDeserializedPlaylist = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The title is shown again at once, before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Each creation starts with no pending refresh.
		refreshPending = false;

		// While the manager is busy, its broadcast will deliver the playlist, so no load or build
		// is started here; the flags are computed only on a fresh start and otherwise come from
		// the bundle.
		if (Audio233283_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The playlist manager is busy; its broadcast delivers the playlist

			if (savedInstanceState == null)
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
						R.array.Audio233283_track_types, R.array.Audio233283_track_files);

			// Only an expansion shows the refresh progress; a plain load does not.
			if (Audio233283_PlaylistManager.isExpanding(this))
			{
				showRefreshIndicator();
			}
		}
		else
		{
			// If our playlist is expandable, then the action can always be refreshed

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio233283_track_types, R.array.Audio233283_track_files);

			if (playlistExpandable)
			{
				// Load the stored playlist, at once if track info is being shown
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || justDeserializedPlaylist ? 0 : maxAgeMillis);
			}
			else
			{
				// Initialize the playlist from resource array
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Audio233283/playlist_715705_547916_233283";

				Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(
						this,
						R.array.Audio233283_track_files,
						R.array.Audio233283_track_titles,
						R.array.Audio233283_track_descriptions,
						R.array.Audio233283_track_types
				);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.owner = getClass().getName();

				// The built list goes straight to the adapter; the service receives it when it
				// connects.
				playlist = trackBuilder.build();

				// Refresh the playlist adapter view
				refreshPlaylistAdapter();
			}
		}

		// Volume keys control volume of music even if nothing is playing
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Stored in displayRotation, which starts at -1.
		if (display != null)
			displayRotation = display.getRotation();

		// Apply default Android theme colors until we have a Palette swatch
		applyThemeColors(-1);
	}

	private int displayRotation = -1;

	/**
	 * Cancels any info fetch and drops the service reference; unbinding has already happened in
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
		gettingTrackItem = null;

		audioService = null;
	}

	/**
	 * Returns true for handled items. The shuffle entries act and then return false, so the
	 * superclass still sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed;
		String message;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				processed = true;

				// Share text prefers the service's now-playing text plus the url, then the local
				// current item, then the app name.
				String sendText = "";

				// Return now playing or selected text
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					// The no_track text is not shared.
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track)))
					{
						sendText = getString(R.string.listening_to, nowPlayingText);
					}

					// Append the track address if it is meant to be shared
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUrl())
					{
						if (sendText.length() > 0)
							sendText += " ";
						sendText += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// A current index other than -1 means the local playlist has a current item.
					AudioItem audioItem = playlist.getCurrentItem();
					sendText = getNowPlayingText(audioItem);
				}

				if (sendText.length() == 0)
					sendText = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
				startActivity(sendIntent);
			}
			break;

			case R.id.stop:
			{
				processed = true;

				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			case R.id.refresh:
			{
				// Expand the playlist with children
				savePreferences();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				processed = true;
			}
			break;

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
			}
			break;

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
			}
			break;

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				else
					processed = false;
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				else
					processed = false;
			}
			break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				else
					processed = false;
			}
			break;

			case R.id.goto_current_track:
			{
				processed = true;

				message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
			break;

			default:
				processed = false;
				break;
		}

		// Unhandled items fall through to the superclass.
		return processed || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu is
	 * prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;
		SubMenu subMenu;

		// Set the proper shuffle mode item
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		// Set the proper repeat mode item
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
					{
						itemId = R.id.repeat_mode_off;
					}
					break;

					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
					}
					break;

					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
					}
					break;

					default:
						itemId = R.id.repeat_mode_off;
						break;
				}

				menuItem = subMenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Inflates the menu and keeps or removes the share and refresh items by their flags.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean processed = false;

		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareActionMenuItem = menu.findItem(R.id.share);
			if (shareActionMenuItem != null)
			{
				shareActionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareActionMenuItem != null)
				{
					shareActionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is cached for the indicator, and a progress request made before the
		// menu existed is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshIndicator();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass gets the inflater and menu to finish its own items.
		processed = super.onCreateOptionsMenu(menuInflater, menu, false);

		return processed;
	}

	/**
	 * Saves the scroll position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePreferences();

		// Reset here so a later retain call sets it afresh.
		retainingInstance = false;
	}

	/**
	 * Writes to the activity's own preferences, not the shared file that holds the modes; only
	 * when a layout manager exists.
	 */
	private void savePreferences()
	{
		// Save the playlist view position and the player state
		if (layoutManager != null)
		{
			// With no fully visible row, row 0 is saved.
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == RecyclerView.NO_POSITION)
				currentIndex = 0;
			SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
			if (audioPrefs != null)
			{
				SharedPreferences.Editor editor = audioPrefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX, currentIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Below API level 23 no runtime check exists for writing system settings, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasCellularRadio()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshIndicator()
	{
		// Show the progress indicator, or remember to once the menu item exists
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * The deferred request is cleared even when no menu item exists.
	 */
	private void hideRefreshIndicator()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Set in onServiceConnected and cleared in onDestroy.
	 */
	private AudioService audioService;

	/**
	 * Set while the cache service is connected.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * Finds the seek bar again on each call and enables it only while the service plays this
	 * playlist. It sets max and position from the service, shows the times, starts progressUpdater
	 * when playing and installs a new seek listener.
	 */
	private void updatePlayerControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// Max is the track duration, so progress values are in the same units as
					// getPosition.
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);

						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);

						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// User drags seek the service only while this playlist plays; the time label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingPlaylist())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * The manager reads the playlist from its static current slot, so the slot is set before the
	 * SAVE intent goes out.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.garbevik.acdc.Audio233283.PlaylistManager.action.SAVE", null,
				this, Audio233283_PlaylistManager.class);

		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233283_playlist.json");

		// Save the current playlist in the manager
		Audio233283_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Merges the service's playback into a freshly installed list, then hands the list to the
	 * service. When the service holds the same playlist as another instance, the current index
	 * moves to the service's current item and the player state is copied over.
	 */
	private void applyPlaylist(Playlist appPlaylist)
	{
		if (audioService != null && appPlaylist != null)
		{
			// Get the service playlist and apply app settings if playlist is the same
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// isEqualTo is checked against the field playlist, which every caller has already
				// set to appPlaylist. A service list that neither matches nor is the same playlist
				// makes the method return before setPlaylist, so the service keeps what it is
				// playing.
				if (!servicePlaylist.isEqualTo((Object) playlist))
				{
					if (!servicePlaylist.isSamePlaylist(appPlaylist))
						return;

					// Retain service track index if track index and uri match
					int index = servicePlaylist.getCurrentIndex();
					// The service list's own index is kept when its item still matches the
					// service's current item; otherwise the new list is searched by item and then
					// by url. For example a current item found at 5 in the new list makes 5
					// current.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null)
						{
							index = appPlaylist.indexOf(currentAudioItem);
							if (index == -1)
								index = appPlaylist.indexOfUrl(currentAudioItem.url);
						}
						else
							index = -1;
					}

					if (appPlaylist.isValidIndex(index))
					{
						appPlaylist.setCurrentIndex(index);
					}
				}

				// Copied so the list records whether the service is playing, paused or stopped.
				appPlaylist.playerState = audioService.getState();
			}

			// Save app playlist in service
			audioService.setPlaylist(appPlaylist);

			audioService.startPosition = 0;
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Binds the player service once per start and registers three receivers, each behind a null
	 * check that pairs it with the unregister in onStop; it then refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Skipped when already bound or when a bind is pending.
		if (!playerBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.garbevik.acdc.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);

			// Bind our service
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Create the broadcast receiver for the player service
		if (audioServiceReceiver == null)
		{
			// Create and register the intent filters for the player service
			IntentFilter intentFilter = new IntentFilter("com.garbevik.acdc.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garbevik.acdc.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garbevik.acdc.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garbevik.acdc.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Create the broadcast receiver for the ringtone service
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.garbevik.acdc.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}

		// Create the broadcast receiver for the playlist manager service
		if (playlistReceiver == null)
		{
			// Create and register the intent filters for the playlist manager
			IntentFilter intentFilter = new IntentFilter("com.garbevik.acdc.Audio233283.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.garbevik.acdc.Audio233283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.garbevik.acdc.Audio233283.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.garbevik.acdc.Audio233283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.garbevik.acdc.Audio233283.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}

		updatePlayerControls();
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the cache
	 * pass, unbinds, unregisters, and drops cached views so the next start finds them again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio233283_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding when only bindRequested is set also covers a bind that had not connected yet.
		if (playerBound || bindRequested)
		{
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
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

		// Cleared so updatePlayerControls sets the title from the service after the next start.
		trackTitleView = null;

		seekBar = null;

		hideRefreshIndicator();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	/**
	 * Each tick flips the current time label between visible and invisible. The Playing, Preparing
	 * and Stopped broadcasts stop it and force the label visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Last title text set, saved across rotation; the player receiver compares it with no_track to
	 * decide whether to blank the title.
	 */
	private String statusText;

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * The text is recorded even when the view is missing, so it can be saved and shown again.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * For expandable playlists, follows the manager's stored status: EXPANDED expands again and
	 * SAVED reloads the stored copy with a one-day max age; any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus savedStatus = Audio233283_PlaylistManager.readStatus(this);
			if (savedStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (savedStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Supplies the layout used by the base class.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Creates the adapter on first use and later swaps its playlist, then scrolls to the saved
	 * row.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, this,
						this, playlist, R.layout.audio_list_row_audio233283);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Scroll to last position
			SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
			if (audioPrefs != null)
			{
				int index = audioPrefs.getInt(LIST_INDEX, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}

			if (refreshPending && playlist != null && audioService != null)
			{
				boolean isReplacingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// With a pending refresh, track 0 starts when the service is stopped, or when it
				// is paused on another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isReplacingPlaylist)
				{
					playTrackAt(0);
				}

				refreshPending = false;
			}
		}
	}

	/**
	 * The preference wins. Its default is OFF and valueOf returns a value or throws, so the
	 * fallbacks below run only if the preferences object is null. An unknown stored name throws.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences audioPrefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", MODE_PRIVATE);
		if (audioPrefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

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
	 * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences audioPrefs = getSharedPreferences("com.garbevik.acdc.AudioActivity", MODE_PRIVATE);
		if (audioPrefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Puts a playlist holding only the id, modes and owner into the manager's slot, then asks the
	 * manager to expand it from the resource arrays and save afterwards. PLAYLIST_EXPANDED or
	 * ERROR arrives at PlaylistManagerReceiver, which hides the indicator shown here.
	 */
	private void expandPlaylist()
	{
		// Start the playlist manager
		Intent intent = new Intent("com.garbevik.acdc.Audio233283.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio233283_PlaylistManager.class);

		// Uses the same id as the resource-built playlist in onCreate.
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio233283/playlist_715705_547916_233283";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.owner = getClass().getName();

		Audio233283_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233283_track_files);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233283_track_titles);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233283_track_descriptions);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233283_track_types);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233283_playlist.json");
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshIndicator();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio233283_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		String type = "Audio";
		return type;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Asks the shared helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Opaque white is skipped as a background, so the controls keep their color; the text color is
	 * applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// Set the toolbar background Palette color
		if (backgroundColor != 0xFFFFFFFF)
		{
			toolbarColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		// Set the control and text colors
		applyThemeColors(textColor);
	}

	/**
	 * Apply theme colors to the music controls
	 * @param textColor the Palette title Text color, or -1 if unknown
	 */
	private void applyThemeColors(int textColor)
	{
		// -1 falls back to the toolbar theme's text color; if the theme attribute is missing the
		// previous tint stays.
		if (textColor == -1)
		{
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
				activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
		}
		else
		{
			activeTint = textColor;
		}

		// The inactive tint is derived from the active one only when a toolbar theme exists;
		// otherwise both are equal.
		inactiveTint = activeTint;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeTint);

		ImageView  imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeTint);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeTint);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start inactive; updateShuffleIndicator and updateRepeatIndicator
		// later tint them by mode.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeTint);
	}

	/**
	 * Flags a configuration-change restart; the next onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores everything onCreate reads back: the pending info fetch, the info dialog fields and
	 * scroll, the refresh flags and the title. The key strings must match those read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the dialog shows; otherwise
		// TrackInfoScrollY is not written and onCreate falls back to 0.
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

}
