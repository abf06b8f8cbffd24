/*
 * Shows an audio playlist with transport controls and drives a separately running AudioService
 * that does the playback: buttons and menu items become service intents, while a binding gives
 * direct access to state, position and the shared Playlist object. The playlist is either built at
 * once from resource arrays or produced by a playlist manager service that loads, expands and
 * saves a JSON file and answers with broadcasts. onStart binds the player and registers three
 * receivers, and onStop saves, unbinds and unregisters them. Between those calls the receivers
 * keep seek bar, title and list in step with the player. Shuffle and repeat modes persist in
 * shared preferences.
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
 * Rows of the list report taps and long-press menus back here by list position, through the two
 * adapter listener interfaces, so every position below is an index into mPlaylist as the adapter
 * shows it.
 */
public class Audio233284 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean mFirstLaunch = true;
	/**
	 * Static, so one helper instance is shared by every instance of this activity;
	 * isParentReachable is its only user here.
	 */
	private static AndromoActivity.ActivityHelper mParentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Only set by onToolbarSwatchReady, and only when the swatch reports a real colour rather than
	 * -1.
	 */
	private int mToolbarColor;
	/**
	 * Last text put in the track title view; saved with the instance state and compared with the
	 * no_track string by the service receiver to decide whether to blank the title.
	 */
	private String statusText;
	private AudioService mAudioService;
	/**
	 * The three receivers are created and registered in onStart only while null, and unregistered
	 * and nulled in onStop, so each is registered at most once per start.
	 */
	private AudioServiceReceiver mAudioServiceReceiver;
	/**
	 * Tracks the cache connection below; mCacheService is only usable while this is true, and
	 * isCachedFile and the context menu fall back to service intents when it is null.
	 */
	private boolean mCacheServiceBound;
	private AudioCacheService mCacheService;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop so a background pass never reports into a stopped screen.
	 */
	private CacheSyncTask mCacheSyncTask;
	private View mTrackInfoView;
	/**
	 * The mTrackInfo* strings are filled by fillTrackInfo, read by onPrepareDialog for dialog 2,
	 * and round-trip through the instance state so the dialog shows the same text after
	 * recreation.
	 */
	int mTrackInfoScrollY;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;

	/**
	 * The item whose details are being fetched: set when "Track info" is chosen, read by
	 * onPrepareDialog for dialog 3, and cleared by showTrackInfo, by a failed asset open or when
	 * the progress dialog is cancelled. It is saved as a parcelable so a fetch can be restarted
	 * after recreation.
	 */
	AudioItem mGettingTrackInfo;

	/**
	 * The running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it
	 * with interruption.
	 */
	TrackInfoTask mTrackInfoTask;
	/**
	 * Compared with a stream URL by isNewBadHtml to decide whether a remote fetch is worth
	 * starting; volatile so a value stored by another thread is seen by the UI thread.
	 */
	volatile String mLastBadHtml;

	/**
	 * True when the playlist comes from the playlist manager rather than from the static resource
	 * arrays; gates saving in onStop and reloading in onRestart.
	 */
	private boolean mPlaylistExpandable;
	/**
	 * When true, the first track is started as soon as both the adapter and the bound service are
	 * ready, then the flag is cleared; onCreate always resets it to false.
	 */
	private boolean mRefreshPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean mConfigChanging;

	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;
	private MenuItem mRefreshMenuItem;
	/**
	 * Remembers a refresh animation that was requested before the options menu existed, so
	 * onCreateOptionsMenu can start it once mRefreshMenuItem is found.
	 */
	private boolean mActionReady;
	/**
	 * Decides whether the options menu keeps its refresh item; true only for an expandable
	 * playlist.
	 */
	private boolean mNeedRefreshAction;

	/**
	 * True while the track-info dialog is on screen; cleared by its OK button or cancel, saved
	 * across recreation.
	 */
	boolean mShowingTrackInfo;

	/**
	 * This screen's playlist. After onServiceConnected it can be the very object the service
	 * plays, so index or mode changes made here are then seen by the player too.
	 */
	private Playlist mPlaylist;
	private CacheSession mExpandTask;

	private SeekBar mSeekBar;
	private TextView mCurrentTime;
	private TextView mTotalTime;
	private TextView mTrackTitle;
	private ImageButton mPlay;
	private ImageButton mPause;
	/**
	 * -1 means not chosen yet. onCreate sets the app name's resource id.
	 */
	int mAppNameResId = -1;

	/**
	 * Both are -1 when no set-as-sound request is pending. They are stored before any dialog or
	 * system prompt because the answer arrives later in a callback that reads them back, and every
	 * path resets them once the request is done or refused.
	 */
	private int mPermissionRequestCode = -1;
	private int mPendingPosition = -1;

	/**
	 * Refreshed from the podcast preferences in onStart.
	 */
	private PlayerType mPlayerType = PlayerType.STREAM;
	/**
	 * One toast instance is reused, so a quick run of messages replaces the text on screen instead
	 * of queueing several toasts.
	 */
	private Toast mToastInstance = null;
	/**
	 * Default tint until applyColors replaces it from the toolbar theme or swatch; the accent
	 * starts equal to it and becomes the dimmer "inactive" tint in applyColors.
	 */
	private int mTextColor = 0xdfffffff;
	private int mAccentColor = mTextColor;
	/**
	 * Bound is set by the connection callback, binding as soon as bindService is issued; onStop
	 * unbinds when either is set and clears both, and onStart checks both so it never issues a
	 * second bind while one is pending.
	 */
	private boolean mMediaPlayerServiceBound = false;
	private boolean mMediaPlayerServiceBinding = false;

	/**
	 * These switches are all on here; they gate the matching context-menu entries and, for the
	 * share action, whether the toolbar keeps its share item.
	 */
	private boolean mRingtoneMenuEnabled = true;
	private boolean mNotificationMenuEnabled = true;
	private boolean mAlarmMenuEnabled = true;
	private boolean mShareMenuEnabled = true;
	private boolean mShareActionEnabled = true;

	/**
	 * Flipped by each blink tick; the tick shows the time when it is true and hides it when false.
	 */
	private boolean mBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from fetch callbacks run
	 * on the UI thread where views and dialogs may be touched.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int mRotation = -1;

	/**
	 * Connection to the player service. On connect it adopts the service, restores the seek bar,
	 * and reconciles playlists: if the service already plays a non-empty playlist that is the same
	 * as ours, this screen switches to the service's object; if the service has none or an empty
	 * one, ours is handed over. A different non-empty playlist in the service is left alone.
	 */
	private ServiceConnection mPlayerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder wraps a reference to the service itself, so methods and fields such as
			// startPosition are reached directly.
			mAudioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			mMediaPlayerServiceBound = true;
			updateSeekBar();
			if (mAudioService.getState() == AudioService.PlaybackState.Paused)
			{
				// the player is paused, so blink the current time:
				startBlinking(Audio233284.this);
			}
			if (mPlaylist != null && mAudioService != null)
			{
				Playlist playerPlaylist = mAudioService.getPlaylist();
				if (playerPlaylist != null &&
						playerPlaylist.size() != 0)
				{
					if (mPlaylist.isSamePlaylist(playerPlaylist))
					{
						// the player is already playing this resource's playlist:
						mPlaylist = playerPlaylist;
						// Resetting startPosition and turning auto-play off stops the hand-over
						// from starting playback on its own; playback only starts from playTrackAt
						// or the play button.
						mAudioService.startPosition = 0;
						mAudioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playerPlaylist);
					}
				}
				else
				{
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.startPosition = 0; // reset the index after setting the new playlist
					mAudioService.setAutoPlay(false);
				}

				// A pending refresh waits for the service, so the first track is started here when
				// the connection arrives after the playlist.
				if (mRefreshPending)
				{
					playTrackAt(0);
					mRefreshPending = false;
				}
			}
			// Indicators are redrawn from the stored preferences, which take priority over the
			// playlist's own modes in getShuffleMode and getRepeatMode.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; mAudioService keeps its last reference until onDestroy.
			mMediaPlayerServiceBound = false;
		}
	};

	/**
	 * Connection to the cache service. On connect it selects this screen's own cache file by name,
	 * so cache lookups and downloads made through mCacheService refer to this playlist's entries.
	 */
	private ServiceConnection mCacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			mCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			mCacheServiceBound = true;
			mCacheService.switchCache("Audio233284_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			mCacheServiceBound = false;
			// The expand task is tied to the cache service, so it is forgotten with it.
			mExpandTask = null;
		}
	};

	/**
	 * Each tick shows the current-time text if mBlinkVisible was true and hides it otherwise, then
	 * flips the flag, so the time alternates visible and hidden while the player is paused.
	 */
	private BlinkController mBlinkController = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (mCurrentTime != null)
			{
				if (mBlinkVisible)
					mCurrentTime.setVisibility(View.VISIBLE);
				else
					mCurrentTime.setVisibility(View.INVISIBLE);
				mBlinkVisible = !mBlinkVisible;
			}
		}
	});

	/** Functor for progress update */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (mAudioService != null)
			{
				if (mSeekBar != null)
				{
					int position = mAudioService.getPosition();
					if (position != -1)
					{
						mSeekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						mSeekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// keep updating while the playback goes on:
					if (mAudioService.isPlaying())
						mSeekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/** check whether the parent activity is reachable */
	@Override
	protected boolean isParentReachable()
	{
		return mParentChecker.isReachable(this, "material");
	}

	/**
	 * The parent class names come from a string array resource rather than code.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio233284_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * For example, title "Song", album "A", artist "B" and year "1990" give "Song (A, B, 1990)".
	 * With only artist and year the result is "Song (B, 1990)". Without a title the URI is used. A
	 * null item gives empty text, which is returned without the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Starts empty, so a null item, or an item with neither title nor URL, ends as "" and the
		// caller's fallback text is used.
		String text = "";
		if (item != null && item.title != null && item.title.length() > 0)
		{
			text = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			// Only the parts present are listed, comma-separated, in album, artist, year order;
			// with none present no parentheses are added, so title "Song" alone stays "Song".
			if (hasAlbum || hasArtist || hasYear)
			{
				text += " (";
				if (hasAlbum)
				{
					text += album;
					if (hasArtist)
					{
						text += ", " + artist;
					}
					if (hasYear)
					{
						text += ", " + year;
					}
				}
				else if (hasArtist)
				{
					text += artist;
					if (hasYear)
					{
						text += ", " + year;
					}
				}
				else if (hasYear)
				{
					text += year;
				}
				text += ")";
			}
			// Items that show their URL get it appended after a space, as in "Song (B, 1990) u"
			// for URL "u", so a shared message carries a link.
			if (item.showsUrl())
			{
				// add URI of current item for when the user decides to share:
				if (text.length() > 0)
				{
					text += " ";
				}
				text += item.url;
			}
		}
		else if (item != null && item.url != null && item.url.length() > 0)
		{
			text = item.url;
		}
		// Only non-empty text is wrapped in the listening_to string; returning "" lets both share
		// paths substitute the app label instead.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Second step of the set-as-sound flow, after write-settings access is known. Without storage
	 * permission it either explains first, when the platform asks for a rationale, or requests
	 * directly; the answer lands in onRequestPermissionsResult with the same code. With permission
	 * already granted, codes 1, 2 and 3 set a ringtone, notification or alarm sound at once; any
	 * other code does nothing, and the pending fields are cleared either way.
	 */
	private void checkPermissionAndSet(int requestId, int position)
	{
		mPermissionRequestCode = requestId;
		mPendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read back from the field, which
										// still holds requestId, so the result is routed to the
										// same case in onRequestPermissionsResult.
										ActivityCompat.requestPermissions(
												Audio233284.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												mPermissionRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									// Cancel, or any other button, abandons the request so no
									// stale position is applied later.
									default:
										mPermissionRequestCode = -1;
										mPendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								mPermissionRequestCode = -1;
								mPendingPosition = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestId);
			}
		}
		else
		{
			// permission was already granted:
			switch (requestId)
			{
				case 1:
				{
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;

				case 2:
				{
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

				case 3:
				{
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			mPermissionRequestCode = -1;
			mPendingPosition = -1;
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing how old it may be
	 * in milliseconds; onCreate and onRestart pass 24 * 60 * 60 * 1000 = 86,400,000, that is one
	 * day. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent i = new Intent("com.garbevik.acdc.Audio233284.PlaylistManager.action.LOAD", null,
				this, Audio233284_PlaylistManager.class);
		i.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233284_playlist.json");
		i.putExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		// Tell the PlaylistManager to load the saved playlist if needed.
		startService(i);
	}

	/**
	 * Static and given the activity explicitly, it fills the strings dialog 2 displays. A null
	 * info or the shared empty info (compared by identity) gives just the item title and no stream
	 * status. Otherwise the current song title is added under two line separators, and a five-line
	 * status block lists online state, current and unique listeners, peak, maximum and bitrate.
	 */
	private static void fillTrackInfo(Audio233284 activity, AudioItem item, TrackInfo2 trackInfo)
	{
		if (trackInfo == null || trackInfo == TrackInfo2.empty())
		{
			activity.mTrackInfoTitle = item.title;
			activity.mTrackInfoShoutcast = "";
		}
		else
		{
			String newline = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0)
			{
				// For example item title "Radio" and song "Tune" give "Radio", a blank line, then
				// "Tune".
				activity.mTrackInfoTitle = item.title + newline +
						newline + trackInfo.getSongTitle();
			}
			else
			{
				activity.mTrackInfoTitle = item.title;
			}
			activity.mTrackInfoShoutcast = (
					(trackInfo.online != 0 ?
							activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + newline +
					activity.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
					activity.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
					activity.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
					activity.getString(R.string.metadata_bitrate, trackInfo.bitrate));
		}
		// Artist, album and year are always blanked here, so onPrepareDialog hides those three
		// rows; only title, stream status and description can appear.
		activity.mTrackInfoArtist = "";
		activity.mTrackInfoAlbum = "";
		activity.mTrackInfoYear = "";
		activity.mTrackInfoDescription = item.description;
	}

	/**
	 * Finishes a fetch. The task and pending item are cleared at once, before the UI work, so a
	 * later cancel or state save no longer sees a fetch in flight. The rest is posted to the main
	 * handler because this can be reached from a task callback: the progress dialog is discarded,
	 * the strings are filled, scroll is reset to the top and dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		mTrackInfoTask = null;
		mGettingTrackInfo = null;
		if (mHandler != null)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(Audio233284.this, item, trackInfo);
					mTrackInfoScrollY = 0;
					mShowingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Builds "Audio" + "_event" and lower-cases it, giving "audio_event".
	 */
	private static String getEventName()
	{
		String eventName = "Audio";
		eventName += "_event";
		return eventName.toLowerCase();
	}

	/**
	 * True only when the cache service is connected, the URI is non-empty and a file exists at the
	 * path the service maps that URI to.
	 */
	private static boolean isCachedFile(Audio233284 activity, String uri)
	{
		return activity.mCacheService != null && uri != null && uri.length() > 0 &&
				new File(activity.mCacheService.getFilePath(uri)).exists();
	}

	private static void startBlinking(Audio233284 activity)
	{
		if (activity.mBlinkController != null)
			activity.mBlinkController.start();
	}

	/**
	 * After stopping the blinking, the time is forced visible so it cannot stay hidden if the last
	 * tick hid it; nothing happens while the time view has not been looked up.
	 */
	private static void stopBlinking(Audio233284 activity)
	{
		if (activity.mBlinkController != null && activity.mCurrentTime != null)
		{
			activity.mBlinkController.stop();
			activity.mCurrentTime.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up again when needed because onStop nulls the cached reference.
	 */
	private static void resetSeekBar(Audio233284 activity)
	{
		if (activity.mSeekBar == null)
			activity.mSeekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		if (activity.mSeekBar != null)
			activity.mSeekBar.setProgress(0);
		activity.setCurrentTimeText("0:00");
	}

	/**
	 * Background pass that brings the cache service's per-track records in line with the playlist
	 * and the player, returning Boolean.TRUE when any record changed so onPostExecute can redraw
	 * the list. The activity field must be set before execute, since doInBackground dereferences
	 * it; each loop stops early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio233284 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean contentChanged = false;
			if (activity.mPlaylist != null && activity.mCacheService != null)
			{
				// The cache setting decides whether a downloaded file is required to exist; the
				// auto-download setting decides whether queued downloads are restarted.
				boolean removeUnused = CacheSettings.isCacheEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.mAudioService != null)
				{
					boolean samePlaylist = activity.mPlaylist.isSamePlaylist(activity.mAudioService.getPlaylist());
					// For a foreign playlist the empty item is used, so isSameAs matches nothing
					// and no row is treated as the current track.
					AudioItem currentItem = samePlaylist ?
							activity.mAudioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, count = activity.mPlaylist.size(); i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.mPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							boolean sameCacheSent = item.isSameAs(currentItem);
							if (activity.mCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.mCacheService.getItem(uri);
								// The downloaded flag is cleared whenever caching is off, or when
								// caching is on but the file at the cache path is gone.
								if (cacheItem.downloaded &&
										!(removeUnused && isCachedFile(activity, uri)))
								{
									// clear the "downloaded" flag if the cached file is gone:
									activity.mCacheService.setDownloaded(uri, false);
									contentChanged = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads restart only for cacheable, non-live items;
								// live streams have no file to fetch.
								if (resumeQueued && status == CacheItem.CacheState.QUEUED)
								{
									// resume queued downloads:
									if (item.isCacheable() &&
											!item.type.isLiveStream())
									{
										activity.mCacheService.download(item.url, false, false);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark survives only on the current
									// track of the playlist the service is playing; any other row
									// with that mark is set back to STOPPED.
									if (!samePlaylist || !sameCacheSent)
									{
										activity.mCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										contentChanged = true;
									}
								}
							}

							// The current track takes its state from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped player writes
							// nothing.
							if (samePlaylist && sameCacheSent)
							{
								if (activity.mAudioService.isPlaying())
								{
									if (activity.mAudioService.isStreaming())
									{
										activity.mCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										contentChanged = true;
									}
									else
									{
										activity.mCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										contentChanged = true;
									}
								}
								else if (activity.mAudioService.isPaused())
								{
									activity.mCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									contentChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player only the downloaded flags can be checked, using the
					// same rule as above.
					for (int i = 0, count = activity.mPlaylist.size(); i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.mPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							if (activity.mCacheService.contains(uri) &&
									activity.mCacheService.getItem(uri).downloaded &&
									!(removeUnused && isCachedFile(activity, uri)))
							{
								activity.mCacheService.setDownloaded(uri, false);
								contentChanged = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(contentChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread; a cancelled task makes no change, and the adapter is only
		 * refreshed when the pass reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean contentChanged = (Boolean) result;
			if (!isCancelled())
			{
				// re-sync the UI if the user is still around:
				if (contentChanged && activity.mRecyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * SEQUENTIAL and any unknown mode reset the shuffle icon and tint it with the dimmer accent
	 * colour; SHUFFLE keeps the icon and tints it with the full text colour, so an active mode
	 * stands out.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				case SHUFFLE:
				{
					indicator.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
				}
				break;

				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * Applies the mode to both playlists, reshuffling on SHUFFLE, then redraws the indicator and
	 * persists the enum name under PLAYLIST_MODE. The service's playlist is reshuffled only when
	 * it is not equal to ours, so a shared or equal playlist that was just shuffled is not
	 * shuffled twice. Menu items pass a null toast, the indicator button passes its message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
	{
		if (mPlaylist != null)
		{
			mPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				mPlaylist.shuffle();
			}
		}
		Playlist playerPlaylist = mAudioService != null ? mAudioService.getPlaylist() : null;
		if (playerPlaylist != null)
		{
			playerPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(mPlaylist != null ? !playerPlaylist.isEqualTo(mPlaylist) : true))
			{
				// only reshuffle the current player's playlist if it's like a new one:
				playerPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences sp = getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode called right afterwards reads the
				// new value.
				ed.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and OFF the plain repeat icon in the dimmer accent; the
	 * chosen icon mirrors the mode getRepeatMode returns.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Pushes the mode to the service and to this playlist, redraws the indicator and stores the
	 * enum name under REPEAT_MODE, committed synchronously so the next getRepeatMode sees it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		if (mAudioService != null)
			mAudioService.setRepeatMode(repeatMode);
		if (mPlaylist != null)
			mPlaylist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences sp = getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the button code; dismissing
		// with back or outside goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Playing only counts when the service is on this screen's playlist, so another screen's
		// playback shows the play button here. Exactly one of the two buttons is visible
		// afterwards.
		playing = playing && isPlayingCurrentPlaylist();

		if (mPlay == null)
			mPlay = (ImageButton) findViewById(R.id.play);
		if (mPlay != null)
		{
			if (playing)
				mPlay.setVisibility(View.GONE);
			else mPlay.setVisibility(View.VISIBLE);
		}
		if (mPause == null)
			mPause = (ImageButton) findViewById(R.id.pause);
		if (mPause != null)
		{
			if (playing)
				mPause.setVisibility(View.VISIBLE);
			else mPause.setVisibility(View.GONE);
		}
	}

	/**
	 * True for a non-null URL that differs from the last remembered one; null is never new, and an
	 * equal URL means the remote fetch is skipped.
	 */
	private boolean isNewBadHtml(String url)
	{
		return url != null && !url.equals(mLastBadHtml);
	}

	private void setTrackTitle(String text)
	{
		// statusText is stored even when the view is missing, so it is still saved and compared by
		// the receiver.
		statusText = text;
		if (mTrackTitle == null)
			mTrackTitle = (TextView) findViewById(R.id.track_title);
		if (mTrackTitle != null)
			mTrackTitle.setText(text);
	}

	/**
	 * First step of the set-as-sound flow when the app may not change system settings. OK opens
	 * the system write-settings screen for this package with request code 50; onActivityResult
	 * then resumes with the stored code and position. Any other choice, or dismissing, abandons
	 * the request.
	 */
	private void requestWriteSettingsPermission(int requestId, int position)
	{
		mPermissionRequestCode = requestId;
		mPendingPosition = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								permissionIntent.setData(Uri.parse("package:com.garbevik.acdc"));
								startActivityForResult(permissionIntent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								mPermissionRequestCode = -1;
								mPendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						mPermissionRequestCode = -1;
						mPendingPosition = -1;
					}
				});
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping the track it is on.
	 * Callers assign mPlaylist first, so the isEqualTo test compares against the new playlist:
	 * when equal, no index is copied. When the service holds a different playlist the method
	 * returns without handing anything over.
	 */
	private static void syncPlaylist(Audio233284 activity, Playlist playlist)
	{
		if (activity.mAudioService != null && playlist != null)
		{
			Playlist playerPlaylist = activity.mAudioService.getPlaylist();

			// synchronize the current track on the new playlist with
			// the current track on the audio service's playlist:
			if (playerPlaylist != null)
			{
				Playlist.prepare();
				if (!playerPlaylist.isEqualTo(activity.mPlaylist))
				{
					if (!playerPlaylist.isSamePlaylist(playlist))
						return;
					// The service playlist's index is reused only if it still points at the
					// service's current item; otherwise the item is looked up in the new playlist,
					// first as an item and then by URL. For example, index -1 with the current
					// item's URL at position 2 of the new list selects 2.
					int currentIndex = playerPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(currentIndex),
							activity.mAudioService.getCurrentItem()))
					{
						AudioItem currentAudioItem = activity.mAudioService.getCurrentItem();
						if (currentAudioItem != null)
						{
							currentIndex = playlist.indexOf(currentAudioItem);
							if (currentIndex == -1)
							{
								// fall back to looking the track up by its URI:
								currentIndex = playlist.indexOfUrl(currentAudioItem.url);
							}
						}
						else currentIndex = -1;
					}

					// An index of -1 or one past the end leaves the new playlist's own current
					// index untouched.
					if (playlist.isValidIndex(currentIndex))
					{
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied so the list can mark the current row as the player
				// shows it.
				playlist.playerState = activity.mAudioService.getState();
			}
			activity.mAudioService.setPlaylist(playlist);
			activity.mAudioService.startPosition = 0; // reset the index after setting the new playlist
		}
	}

	/**
	 * Empty or null text shows nothing; otherwise the single reused toast is updated and shown.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (mToastInstance == null)
				mToastInstance = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (mToastInstance != null)
			{
				mToastInstance.setText(text);
				mToastInstance.show();
			}
		}
	}

	/**
	 * -1 means "take the text colour from the toolbar theme", any other value is used as given.
	 * The accent is then recomputed as the theme's inactive variant of that colour, or stays equal
	 * to it without a toolbar theme, and tints the shuffle and repeat indicators while the other
	 * controls use the text colour. onCreate calls this with -1 and onToolbarSwatchReady with the
	 * swatch's text colour.
	 */
	private void applyColors(int newTextColor)
	{
		if (newTextColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				mTextColor = ThemeUtils.getTextColor(themedContext);
			}
		}
		else mTextColor = newTextColor;
		mAccentColor = mTextColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
			mAccentColor = ThemeUtils.getInactiveColor(themedContext, mTextColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(mTextColor);
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(mTextColor);
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(mTextColor);
	}

	/**
	 * Checks, in order: mounted external storage, a playlist, an item at the position, not a live
	 * stream, and telephony when the type is a ringtone; each failure shows its own long toast.
	 * Only when all pass is the item, its folder and the type sent to SetRingtoneService, which
	 * reports back with RINGTONE_SET or ERROR broadcasts.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (mPlaylist != null)
			{
				AudioItem audioItem = null;
				if (mPlaylist.isValidIndex(position))
				{
					audioItem = mPlaylist.getItem(position);
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
						serviceIntent.putExtra("com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Both time setters look their view up lazily and only when the cached field is null.
	 */
	private void setCurrentTimeText(String time)
	{
		if (mCurrentTime == null)
			mCurrentTime = (TextView) findViewById(R.id.time_current);
		if (mCurrentTime != null)
			mCurrentTime.setText(time);
	}

	private void setTotalTimeText(String time)
	{
		if (mTotalTime == null)
			mTotalTime = (TextView) findViewById(R.id.time_total);
		if (mTotalTime != null)
			mTotalTime.setText(time);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row no longer in the list, are ignored.
		if (position >= 0)
		{
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Starts the track at an index: the index is marked current on this playlist, the playlist is
	 * handed to the service and the play action is sent with the index as an extra. startService
	 * keeps playback going after this screen unbinds, and the same intent is used to bind when not
	 * yet bound, otherwise the seek bar is refreshed at once.
	 */
	private void playTrackAt(int index)
	{
		if (mPlaylist != null)
		{
			mPlaylist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
		// The item is read through the adapter, so the index is in the list's order; nothing is
		// sent when the adapter has no item there or the service is not yet connected.
		AudioItem audioItem = adapter != null ?
				(AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && mAudioService != null)
		{
			mAudioService.setPlaylist(mPlaylist);
			mAudioService.startPosition = 0; // reset the index after setting the new playlist
			mAudioService.setAutoPlay(false);
			Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
			intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes updateSeekBar set the new now-playing text,
			// since it only sets the title while this field is null.
			mTrackTitle = null;
			if (!mMediaPlayerServiceBound)
			{
				mMediaPlayerServiceBinding = true;
				bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
			}
			else updateSeekBar();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, which setAsRingtone's error toasts would propagate.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName = "";
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	private void expandPlaylist()
	{
		// Tell the PlaylistManager to expand the playlist:
		Intent i = new Intent("com.garbevik.acdc.Audio233284.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio233284_PlaylistManager.class);

		// A skeleton playlist carrying the id, modes and owner is handed to the manager through a
		// static setter before the intent is sent, so it is in place when the service handles
		// EXPAND. The id matches the one the static playlist gets in onCreate.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio233284/playlist_715705_547916_233284";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.owner = this.getClass().getName();
		Audio233284_PlaylistManager.setPlaylist(builder.build());
		i.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233284_track_files);
		i.putExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233284_track_titles);
		i.putExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233284_track_descriptions);
		i.putExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233284_track_types);
		i.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233284_playlist.json");
		// The manager saves the expanded playlist to the same JSON file that loadPlaylist reads,
		// so the next load can reuse it; the result arrives as PLAYLIST_EXPANDED or an ERROR
		// broadcast.
		i.putExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved under "listIndex" (0 when none). A pending refresh starts the first track only
	 * when the service is stopped, or paused on a different playlist.
	 */
	private void setupAdapter()
	{
		if (mRecyclerView != null)
		{
			if (mRecyclerView.getAdapter() == null)
				mRecyclerView.setAdapter(new PlaylistAdapter(
						this, this, this, mPlaylist, R.layout.audio_list_row_audio233284));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(mPlaylist);
			}

			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null)
			{
				int listIndex = sp.getInt("listIndex", 0);
				if (mLayoutManager != null)
					mLayoutManager.scrollToPosition(listIndex);
			}

			if (mRefreshPending && mPlaylist != null && mAudioService != null)
			{
				boolean sameCache = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				// start the first track if the service isn't busy with this playlist:
				if (mAudioService.isStopped() ||
						(mAudioService.isPaused() && !sameCache))
				{
					playTrackAt(0);
				}
				mRefreshPending = false;
			}
		}
	}

	/**
	 * The stored preference wins: the default name OFF is used when the key is absent, and valueOf
	 * throws IllegalArgumentException if an unknown name was stored. The playlist, the service and
	 * finally OFF are consulted only when no mode came from preferences.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sp = getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null)
			repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (mPlaylist != null)
				repeatMode = mPlaylist.repeatMode;
			else if (mAudioService != null)
				repeatMode = mAudioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode under the PLAYLIST_MODE key, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sp = getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
		{
			if (mPlaylist != null)
				shuffleMode = mPlaylist.shuffleMode;
			else if (mAudioService != null)
				shuffleMode = mAudioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void savePlaylistPosition()
	{
		if (mLayoutManager != null)
		{
			// NO_POSITION (-1) means no row is fully visible, for example with an empty list, and
			// is stored as 0.
			int firstVisibleItem = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
				firstVisibleItem = 0;

			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null)
			{
				SharedPreferences.Editor ed = sp.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", firstVisibleItem);
					// Player state and current index are stored beside the scroll row, in this
					// activity's private preferences, only when a playlist exists.
					if (mPlaylist != null)
					{
						ed.putString("playerState", mPlaylist.playerState.name());
						ed.putInt("currentTrack", mPlaylist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * True when the service's playlist is the same as this screen's, whether or not it is actually
	 * playing; callers check isPlaying separately where it matters.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return mAudioService != null && mPlaylist != null &&
				mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
	}

	/**
	 * Before API 23 the settings permission is granted at install, so this is true; from API 23
	 * the system is asked each time.
	 */
	private boolean canWriteSettings()
	{
		boolean writeSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			writeSettings = Settings.System.canWrite(this);
		}
		return writeSettings;
	}

	/**
	 * Assumes telephony when no TelephonyManager is returned; false only for PHONE_TYPE_NONE,
	 * which hides the ringtone entry and blocks ringtone setting.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
			hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}

	/**
	 * Without a menu item yet, mActionReady records the request so onCreateOptionsMenu starts the
	 * animation later; with one, the item's action view is expanded now.
	 */
	private void startRefreshAnimation()
	{
		if (mRefreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(mRefreshMenuItem);
			mActionReady = false;
		}
		else mActionReady = true;
	}

	/**
	 * Clears the pending flag as well, so a menu created later does not restart a finished
	 * animation.
	 */
	private void stopRefreshAnimation()
	{
		if (mRefreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(mRefreshMenuItem);
		}
		mActionReady = false;
	}

	/**
	 * Re-finds the seek bar on every call, since onStop nulls the field. The bar is enabled only
	 * while the service is on this playlist: max becomes the duration, a position or duration of
	 * -1 shows "0:00", and the 1000 ms updater starts while playing. For any other playlist it is
	 * simply disabled.
	 */
	private void updateSeekBar()
	{
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (mSeekBar != null)
		{
			if (mAudioService != null && isPlayingCurrentPlaylist())
			{
				mSeekBar.setEnabled(true);
				if (mAudioService.hasTrack())
				{
					mSeekBar.setMax(mAudioService.getDuration());
					if (mTrackTitle == null)
						setTrackTitle(mAudioService.getNowPlayingText());
					int currentTime = mAudioService.getPosition();
					if (currentTime != -1)
					{
						mSeekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					}
					else
					{
						mSeekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = mAudioService.getDuration();
					if (totalTime != -1)
						setTotalTimeText(TimeFormatter.format(totalTime));
					else setTotalTimeText("0:00");

					if (mAudioService.isPlaying())
					{
						// start progress updates for seekbar:
						mSeekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					mSeekBar.setProgress(0);
				}
				mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user count; the service seeks only when it is on this
						// playlist, but the time text follows the drag either way.
						if (fromUser && mAudioService != null)
						{
							if (isPlayingCurrentPlaylist())
								mAudioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(mAudioService.isPlaying());
			}
			else
			{
				mSeekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent is sent, so the
	 * service finds it when it handles the intent.
	 */
	private void savePlaylist()
	{
		// Tell the PlaylistManager to save the playlist:
		Intent i = new Intent("com.garbevik.acdc.Audio233284.PlaylistManager.action.SAVE", null,
				this, Audio233284_PlaylistManager.class);
		i.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233284_playlist.json");
		Audio233284_PlaylistManager.setPlaylist(mPlaylist);
		startService(i);
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Group ids act as action codes and the item id carries the row position;
		// onContextItemSelected decodes both. The track-info entry appears only for a real item
		// and the ringtone entry only on devices with telephony.
		if (mPlaylist != null && mPlaylist.isValidIndex(position))
		{
			AudioItem audioItem = mPlaylist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (mRingtoneMenuEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (mNotificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (mAlarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (mShareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play hands this playlist to the service and starts its current index, or index 0
				// without a playlist.
				if (mAudioService != null)
				{
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.startPosition = 0;
					Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
					intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (mAudioService != null)
					startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (mAudioService != null)
					startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// Previous and next go to the service when it is on this playlist; otherwise only
				// this playlist's cursor moves and the list is redrawn so the highlighted row
				// follows.
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
				}
				else if (mPlaylist != null)
				{
					mPlaylist.previous();
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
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
					startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
				}
				else if (mPlaylist != null)
				{
					mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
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
				// The shuffle button toggles between the two modes, showing the matching toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateContextMenu; -1 is left to the
		// superclass.
		int position = item.getItemId();
		if (position != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				case 1: // ringtone
				case 2: // notification sound
				case 3: // alarm sound
				{
					if (groupId == 1 ?
							mRingtoneMenuEnabled : groupId == 2 ?
							mNotificationMenuEnabled : mAlarmMenuEnabled)
					{
						// Setting a sound needs write-settings access first and storage permission
						// second; without the first, that request runs and its result resumes the
						// chain.
						if (canWriteSettings())
						{
							checkPermissionAndSet(groupId, position);
						}
						else
						{
							requestWriteSettingsPermission(groupId, position);
						}
					}
				}
				break;

				case 4: // share
				{
					if (mShareMenuEnabled)
					{
						Intent sendIntent = null;
						if (mPlaylist != null)
						{
							AudioItem audioItem = mPlaylist.getItem(position);
							if (audioItem != null)
							{
								String nowPlayingText = buildNowPlayingText(audioItem);
								String shareText = nowPlayingText;
								// When the item yields no text, the share message falls back to
								// the app's label, so the share never carries an empty string.
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to,
											ColorUtils.getLabel(this, mAppNameResId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
						{
							startActivity(sendIntent);
						}
					}
				}
				break;

				case 6: // track info
				{
					if (mPlaylist != null)
					{
						AudioItem audioItem = mPlaylist.getItem(position);
						if (audioItem != null)
						{
							// Dialog 3 is only the progress spinner; its onPrepareDialog step
							// reads mGettingTrackInfo and starts the fetch that later shows dialog
							// 2.
							audioItem.type.isLiveStream();
							mGettingTrackInfo = audioItem;
							showDialog(3);
						}
					}
				}
				break;

				case 11: // download to cache and play
				{
					if (mPlaylist != null)
					{
						AudioItem audioItem = mPlaylist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() &&
								!audioItem.type.isLiveStream())
						{
							// With the cache service connected the download is started directly,
							// with the last flag asking it to play when done; otherwise the same
							// request goes out as an intent with the AUTOPLAY extra.
							if (mCacheService != null)
							{
								mCacheService.download(audioItem.url, false, true);
							}
							else
							{
								Intent i = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
								i.putExtra("com.garbevik.acdc.extra.AUTOPLAY", true);
								startService(i);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;

				case 12: // download to file
				{
					if (mPlaylist != null)
					{
						AudioItem audioItem = mPlaylist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() &&
								!audioItem.type.isLiveStream())
						{
							// Same two routes as the download-and-play case, but without
							// auto-play.
							if (mCacheService != null)
							{
								mCacheService.download(audioItem.url, false, false);
							}
							else
							{
								Intent i = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
								i.putExtra("com.garbevik.acdc.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
				}
				break;

				case 13: // cancel download
				{
					if (mPlaylist != null && mCacheService != null)
					{
						AudioItem audioItem = mPlaylist.getItem(position);
						if (audioItem != null)
						{
							mCacheService.cancelDownload(audioItem.url);
						}
					}
				}
				break;

				case 14:
				case 15: // play
				{
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

				case 16: // pause if it's the current track
				{
					// Pause and stop only act when the row is the current track of the playlist
					// the service is playing; other rows are ignored silently.
					if (mAudioService != null && mPlaylist != null &&
							mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
							mPlaylist.isCurrentIndex(position))
					{
						mAudioService.startPosition = 0;
						mAudioService.setAutoPlay(false);
						Intent intent = new Intent(mAudioService.getPauseAction(),
								null, this, mAudioService.getClass());
						startService(intent);
					}
				}
				break;

				case 17: // stop if it's the current track
				{
					if (mAudioService != null && mPlaylist != null &&
							mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
							mPlaylist.isCurrentIndex(position))
					{
						mAudioService.startPosition = 0;
						mAudioService.setAutoPlay(false);
						Intent intent = new Intent(mAudioService.getStopAction(),
								null, this, mAudioService.getClass());
						startService(intent);
					}
				}
				break;

				case 18: // reset progress
				{
					if (mAudioService != null && mPlaylist != null)
					{
						boolean updated;
						// For the current track the player also seeks to 0; in every case the
						// stored progress for the row's URL is reset when the cache service is
						// connected, and the list is redrawn only if something was updated.
						if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
								mPlaylist.isCurrentIndex(position))
						{
							mAudioService.startPosition = 0;
							mAudioService.setAutoPlay(false);
							mAudioService.seekTo(0);
							if (mCacheService != null)
								mCacheService.setProgress(mPlaylist.urlAt(position), 0);
							updated = true;
						}
						else if (mCacheService != null)
						{
							mCacheService.setProgress(mPlaylist.urlAt(position), 0);
							updated = true;
						}
						else updated = false;
						if (updated)
						{
							RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;

				case 19: // delete download
				{
					if (mPlaylist != null)
					{
						AudioItem audioItem = mPlaylist.getItem(position);
						if (audioItem != null)
						{
							if (mCacheService != null)
							{
								mCacheService.deleteCachedFile(audioItem.url);
							}
							else
							{
								Intent i = new Intent("com.garbevik.acdc.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.garbevik.acdc.extra.FROM_URI", audioItem.url);
								startService(i);
							}
						}
					}
				}
				break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If access is now granted and a request is pending, the storage step continues; otherwise
		// the pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (mPermissionRequestCode != -1 && mPendingPosition != -1)
					checkPermissionAndSet(mPermissionRequestCode, mPendingPosition);
			}
			else
			{
				mPermissionRequestCode = -1;
				mPendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio233284_activity_title);

		// The control bar is inflated from its stub with NO_ID, so the inflated layout keeps its
		// own root id, which onToolbarSwatchReady looks up as music_controls.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(ViewStub.NO_ID);
			View controlView = controlStub.inflate();
			if (controlView == null)
				controlStub.setVisibility(View.GONE);
		}

		if (mPlay == null)
			mPlay = (ImageButton) findViewById(R.id.play);
		if (mPlay != null)
		{
			mPlay.setOnClickListener(this);
		}
		if (mPause == null)
			mPause = (ImageButton) findViewById(R.id.pause);
		if (mPause != null)
		{
			mPause.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		// -1 marks the app name as not looked up yet; it is later used for the share fallback
		// text.
		if (mAppNameResId == -1)
		{
			mAppNameResId = ColorUtils.getAppNameResId(this);
		}
		boolean needTrackInfo = false;
		// These keys mirror onSaveInstanceState, including the "LastBad7Html" spelling; renaming
		// one side loses that value on recreation.
		if (savedInstanceState != null)
		{
			mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mLastBadHtml = savedInstanceState.getString("LastBad7Html");
			mGettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch or an open info dialog makes the later playlist load use a max age
			// of 0 instead of one day.
			needTrackInfo = mGettingTrackInfo != null || mShowingTrackInfo;
			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			mActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		mRefreshPending = false;
		// When the manager is idle, the playlist is either loaded by it (expandable) or built
		// right here from the four resource arrays; when it is busy, this screen waits for its
		// broadcast and only restores the refresh flags and animation.
		if (!Audio233284_PlaylistManager.isLoadingOrExpanding(this))
		{
			mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio233284_track_types, R.array.Audio233284_track_files);
			if (mPlaylistExpandable)
			{
				mNeedRefreshAction = true;
				loadPlaylist((!mShowingTrackInfo && !needTrackInfo) ? 24 * 60 * 60 * 1000L : 0L);
			}
			else // static playlist:
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio233284/playlist_715705_547916_233284";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio233284_track_files,
						R.array.Audio233284_track_titles, R.array.Audio233284_track_descriptions,
						R.array.Audio233284_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.owner = this.getClass().getName();
				mPlaylist = tracksBuilder.build();

				setupAdapter();
			}
		}
		else // the PlaylistManager is loading or expanding it:
		{
			if (savedInstanceState == null)
			{
				// On a fresh start nothing was restored, so the flags are recomputed from the
				// resource arrays, and both get the same value.
				mNeedRefreshAction = mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio233284_track_types,
						R.array.Audio233284_track_files);
			}
			if (Audio233284_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			mRotation = display.getRotation();

		applyColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int currentColor, int textColor)
	{
		// -1 means the swatch has no background colour, in which case only the text colours are
		// applied.
		if (currentColor != -1)
		{
			mToolbarColor = currentColor;
			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null)
			{
				controlBar.setBackgroundColor(mToolbarColor);
			}
		}
		applyColors(textColor);
	}

	/**
	 * Dialog 2 is the track-info view, dialog 3 the indeterminate progress shown while details are
	 * fetched; any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2: // track info
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(mTrackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int buttonId)
							{
								mShowingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								mShowingTrackInfo = false;
							}
						})
						.create();
			}
			break;

			case 3: // getting track info
			{
				ProgressDialog prgDialog = new ProgressDialog(this);
				dialog = prgDialog;
				prgDialog.setMessage(getString(R.string.getting_track_info));
				prgDialog.setIndeterminate(true);
				prgDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the spinner cancels the fetch with interruption and discards
						// the managed dialog, so a late result finds no task or pending item.
						if (mTrackInfoTask != null)
						{
							mTrackInfoTask.cancel(true);
							mTrackInfoTask = null;
							mGettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Dialog 2 is refilled on every showing. Title falls back to track_has_no_title, and each of
	 * the other five sections shows its heading, divider and text only when its string is
	 * non-empty, otherwise all three are GONE. Dialog 3 starts the fetch for mGettingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (mShowingTrackInfo && mTrackInfoView != null)
			{
				TextView textView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0)
						textView.setText(mTrackInfoTitle);
					else textView.setText(getString(R.string.track_has_no_title));
				}
				View heading = mTrackInfoView.findViewById(R.id.artist_heading);
				View line = mTrackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
				if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(mTrackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = mTrackInfoView.findViewById(R.id.album_heading);
				line = mTrackInfoView.findViewById(R.id.album_line);
				textView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
				if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(mTrackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = mTrackInfoView.findViewById(R.id.year_heading);
				line = mTrackInfoView.findViewById(R.id.year_line);
				textView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
				if (mTrackInfoYear != null && mTrackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(mTrackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				line = mTrackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
				if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(mTrackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = mTrackInfoView.findViewById(R.id.description_heading);
				line = mTrackInfoView.findViewById(R.id.description_line);
				textView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
				if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(mTrackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// restore the scroll position once the view has been laid out:
						final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posting the scroll waits until the view has been laid out, so the
							// restored offset is not clamped against an unmeasured view.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, mTrackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem audioItem = mGettingTrackInfo;
			if (audioItem != null)
			{
				// Live streams use the remote task unless the URL is the remembered one, in which
				// case empty info is shown at once without a network call.
				if (audioItem.type.isLiveStream())
				{
					if (isNewBadHtml(audioItem.url))
					{
						mGettingTrackInfo = audioItem;
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio233284TrackInfoCallback(this, audioItem));
						mTrackInfoTask = remoteTask;
						remoteTask.execute(new String[]{audioItem.url});
					}
					else showTrackInfo(audioItem, TrackInfo2.empty()); // we know it has no info
				}
				else
				{
					mGettingTrackInfo = audioItem;
					TrackCallback trackInfoCallback = new Audio233284TrackCallback(this, audioItem);
					if (audioItem.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoCallback);
						mTrackInfoTask = assetTask;
						try
						{
							String assetName = audioItem.url;
							String folder = mPlaylist != null ? mPlaylist.folder : null;
							// Assets live under the playlist's folder when one is set, so URL
							// "a.mp3" in folder "f" opens "f/a.mp3".
							if (folder != null && !"".equals(folder))
							{
								assetName = folder + "/" + assetName;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						}
						catch (IOException ex)
						{
							ex.printStackTrace();

							mTrackInfoTask = null;
							mGettingTrackInfo = null;

							if (mHandler != null)
							{
								mHandler.post(new Audio233284ShowEmptyInfoRunnable(this, audioItem));
							}
						}
					}
					else
					{
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(trackInfoCallback);
						mTrackInfoTask = localTask;
						localTask.execute(new String[]{audioItem.url});
					}
				}
			}
			else // could not recover the track to be fetched
			{
				// With no item to fetch, for example when none was restored after recreation, a
				// toast is posted instead.
				if (mHandler != null)
				{
					mHandler.post(new Audio233284UnableToastRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced onto the toolbar with its icon when enabled, and removed
		// otherwise.
		if (mShareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists; a request that came before the
		// menu existed is started now.
		if (mNeedRefreshAction)
		{
			mRefreshMenuItem = menu.findItem(R.id.refresh);
			if (mActionReady)
				startRefreshAnimation();
		}
		else
		{
			mRefreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancelling here stops a fetch from reaching a destroyed activity; the service reference
		// is dropped too.
		if (mTrackInfoTask != null)
		{
			mTrackInfoTask.cancel(true);
			mTrackInfoTask = null;
		}
		mGettingTrackInfo = null;
		mAudioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				String nowPlayingText = "";
				// When the service has a track, its now-playing text is used unless it equals the
				// no_track string, with the URL appended for items that show it; otherwise the
				// playlist's current item is described; the app label is the last fallback.
				if (mAudioService != null &&
						mAudioService.hasTrack())
				{
					String trackTitle = mAudioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = mAudioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.url;
					}
				}
				else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1)
				{
					nowPlayingText = buildNowPlayingText(mPlaylist.getCurrentItem());
				}
				String shareText = nowPlayingText;
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to,
							ColorUtils.getLabel(this, mAppNameResId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
			}
			break;

			case R.id.stop:
			{
				// Tell the media player service to stop:
				if (mAudioService != null)
				{
					Intent intent = new Intent(mAudioService.getStopAction(), null,
							this, mAudioService.getClass());
					startService(intent);
				}
				handled = true;
			}
			break;

			case R.id.refresh:
			{
				// The scroll position is saved before expanding so setupAdapter can restore it
				// when the expanded list arrives.
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;

			// The shuffle entries leave handled false, so after the mode is applied the superclass
			// still sees the selection.
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;

			// The repeat entries count as handled only when a playlist exists, but the mode is
			// also only applied then.
			case R.id.repeat_mode_off:
			{
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_all:
			{
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;

			case R.id.goto_current_track:
			{
				// This entry always reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position is saved on every pause so setupAdapter can restore it after a reload.
		savePlaylistPosition();
		mConfigChanging = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry matching each stored mode; an unknown repeat mode checks "off".
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId;
				switch (repeatMode)
				{
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;

					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// Codes 1, 2 and 3 match the ones sent by checkPermissionAndSet; a grant applies that
			// sound type to the pending position.
			case 1:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(mPendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(mPendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(mPendingPosition, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The pending request is cleared after every result, granted or not, including codes
		// passed to the superclass.
		mPermissionRequestCode = -1;
		mPendingPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return: an EXPANDED status re-runs the
		// expansion, a SAVED one reloads with a one-day max age, and any other status does
		// nothing.
		if (mPlaylistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio233284_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		mConfigChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (mGettingTrackInfo != null)
			savedInstanceState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
		savedInstanceState.putString("LastBad7Html", mLastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		// The live scroll offset is read only while the dialog is open and its view exists;
		// otherwise the last stored value is not written.
		if (mShowingTrackInfo && mTrackInfoView != null)
		{
			View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				mTrackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", mTrackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", mTrackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", mTrackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", mTrackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", mActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type preference is re-read on every start.
		mPlayerType = PodcastPreferences.getPlayerType(this);
		// Binding with the START action and player type 0 creates the service if needed; the
		// binding flag stops a second bind before the connection arrives.
		if (!mMediaPlayerServiceBound && !mMediaPlayerServiceBinding)
		{
			mMediaPlayerServiceBinding = true;
			// bind to Service to get status
			Intent bindIntent = new Intent("com.garbevik.acdc.audio.action.START",
					null, this, AudioService.class);
			bindIntent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, mPlayerConnection, Context.BIND_AUTO_CREATE);
		}
		if (mAudioServiceReceiver == null)
		{
			// The three receivers are registered here and unregistered in onStop, so broadcasts
			// are only handled while the screen is started.
			IntentFilter iFilter = new IntentFilter("com.garbevik.acdc.broadcast.STATE_CHANGED");
			iFilter.addAction("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.garbevik.acdc.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.garbevik.acdc.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.garbevik.acdc.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null)
				registerReceiver(mAudioServiceReceiver, iFilter);
		}
		if (mSetRingtoneReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.garbevik.acdc.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if (mSetRingtoneReceiver != null)
				registerReceiver(mSetRingtoneReceiver, iFilter);
		}
		if (mPlaylistManagerReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.garbevik.acdc.Audio233284.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.garbevik.acdc.Audio233284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.garbevik.acdc.Audio233284.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.garbevik.acdc.Audio233284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.garbevik.acdc.Audio233284.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null)
				registerReceiver(mPlaylistManagerReceiver, iFilter);
		}
		// The service may not be connected yet, in which case the bar is disabled until
		// onServiceConnected calls this again.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved only when the manager is not already saving or expanding
		// it.
		if (mPlaylistExpandable && !Audio233284_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (mCacheSyncTask != null)
		{
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}
		// Unbinding happens whenever a bind was issued, even one still pending; both flags are
		// cleared so onStart binds afresh.
		if (mMediaPlayerServiceBound || mMediaPlayerServiceBinding)
		{
			unbindService(mPlayerConnection);
			mMediaPlayerServiceBound = false;
			mMediaPlayerServiceBinding = false;
		}

		if (mAudioServiceReceiver != null)
		{
			unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}
		if (mSetRingtoneReceiver != null)
		{
			unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}
		if (mPlaylistManagerReceiver != null)
		{
			unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		mTrackTitle = null;
		mSeekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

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
	 * Ignores every broadcast unless the service is on this screen's playlist, so another screen's
	 * playback never changes these controls.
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
					String state = intent.getStringExtra("com.garbevik.acdc.extra.STATE");
					intent.getIntExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);

					// The state name is parsed with valueOf, which throws for a null or unknown
					// name.
					AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
					switch (playerState)
					{
						// Preparing shows the new title and the pause button and resets the time;
						// Stopped resets the bar, shows play and blanks the title unless it
						// already says no_track; Playing refreshes everything through
						// updateSeekBar; Paused shows play and starts blinking.
						case Preparing:
						{
							if (mAudioService != null)
								setTrackTitle(mAudioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlinking(Audio233284.this);
							// reset the progress time while the track is loaded:
							if (mSeekBar != null)
								mSeekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
						break;

						case Stopped:
						{
							resetSeekBar(Audio233284.this);
							// show the play button:
							updatePlayPauseButtons(false);
							stopBlinking(Audio233284.this);
							if (statusText != null)
								if (!statusText.equals(getString(R.string.no_track)))
									setTrackTitle("");
						}
						break;

						case Playing:
						{
							updateSeekBar(); // update the title, playing/paused buttons and start the seekBar
							updatePlayPauseButtons(true);
							stopBlinking(Audio233284.this);
						}
						break;

						case Paused:
						{
							updatePlayPauseButtons(false);
							startBlinking(Audio233284.this);
						}
						break;

						default:
							break;
					}

					// Each state change redraws the list so the row of the current track shows its
					// new state.
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED".equals(action))
				{
					if (mSeekBar != null)
					{
						int position = intent.getIntExtra("com.garbevik.acdc.extra.SEEK_POSITION", 0);
						mSeekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT");

					// An empty text becomes no_track; with a stopped player a real text is blanked
					// unless the title already reads no_track.
					if (nowPlaying == null || nowPlaying.length() == 0)
					{
						nowPlaying = getString(R.string.no_track);
					}
					else if (mAudioService != null && (mAudioService.getState() == AudioService.PlaybackState.Stopped))
					{
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								nowPlaying = "";
							}
						}
					}
					setTrackTitle(nowPlaying);
				}
				else if ("com.garbevik.acdc.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.garbevik.acdc.broadcast.ERROR".equals(action))
				{
					String error = intent.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");
					if (error != null)
					{
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED both decide whether to hand the list
	 * to the service before mPlaylist is replaced, because the check compares the service's
	 * playlist with the old one. Both then impose the stored modes, sync, rebuild the adapter and
	 * indicators. NOT_LOADED falls back to an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garbevik.acdc.Audio233284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// only hand the playlist to the service if it has none or the same one:
				boolean syncMediaService = false;
				if (mAudioService != null)
				{
					Playlist playerPlaylist = mAudioService.getPlaylist();
					syncMediaService = playerPlaylist == null || playerPlaylist.isSamePlaylist(mPlaylist);
				}

				// Stored preferences override the modes saved inside the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio233284_PlaylistManager.getPlaylist();
				if (playlist != null)
				{
					mPlaylist = playlist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					syncPlaylist(Audio233284.this, mPlaylist);

					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is saved again, with its new modes, straight after
					// loading.
					savePlaylist();

					if (syncMediaService)
					{
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startPosition = 0; // reset the index after setting the new playlist
					}

					updateSeekBar();
					// A paused player on this playlist resumes the blinking time after the reload.
					if (mAudioService != null && isPlayingCurrentPlaylist() &&
							mAudioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking(Audio233284.this);
					}
				}
			}
			else if ("com.garbevik.acdc.Audio233284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.garbevik.acdc.Audio233284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean syncMediaService = false;
				if (mAudioService != null)
				{
					Playlist playerPlaylist = mAudioService.getPlaylist();
					syncMediaService = playerPlaylist == null || playerPlaylist.isSamePlaylist(mPlaylist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio233284_PlaylistManager.getPlaylist();
				if (playlist != null)
				{
					mPlaylist = playlist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					syncPlaylist(Audio233284.this, mPlaylist);

					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (syncMediaService)
					{
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startPosition = 0; // reset the index after setting the new playlist
					}
				}
				// The refresh animation stops even when no playlist came back.
				stopRefreshAnimation();
			}
			else if ("com.garbevik.acdc.Audio233284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.garbevik.acdc.Audio233284.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status name is parsed with valueOf, which throws for an unknown name;
					// only ERROR_EXPANDING has an effect, stopping the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
						}
						break;

						default:
							break;
					}
				}
			}
		}
	}
}
