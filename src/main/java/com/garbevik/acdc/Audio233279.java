/*
 * Shows one fixed playlist of audio tracks in a RecyclerView and plays it through a bound
 * AudioService, with play, pause, seek, previous, next, shuffle and repeat controls. onStart binds
 * the service and registers receivers, and onStop undoes both. The playlist is either built
 * directly from resource arrays in onCreate or requested from Audio233279_PlaylistManager, whose
 * LOAD and EXPAND results come back as broadcasts to PlaylistManagerReceiver. Controls send action
 * intents to the service, and its STATE_CHANGED, POSITION_CHANGED and other broadcasts drive the
 * seek bar, times, title and list rows. Shuffle and repeat modes are stored in SharedPreferences
 * and copied onto both the screen's playlist and the service's. Context-menu actions set a track
 * as ringtone, notification or alarm sound after permission prompts, share it, manage its cache
 * entry, or show a track-info dialog filled by background tasks.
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
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

import com.garbevik.acdc.AudioService.PlaybackState;
import com.garbevik.acdc.CacheItem.CacheState;
import com.garbevik.acdc.Playlist.RepeatMode;
import com.garbevik.acdc.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener for the control buttons and as the item-click and
 * context-menu listener of the PlaylistAdapter rows.
 */
public class Audio233279 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * One helper is shared by every instance; isParentReachable uses it.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	
	/**
	 * These receivers are created and registered in onStart and unregistered and set back to null
	 * in onStop, so null means "not registered" and guards against registering twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Set when audioConnection connects and cleared only in onDestroy, so most callers check it
	 * for null before use.
	 */
	private AudioService audioService;
	/**
	 * Filled by cacheConnection. Several context-menu actions fall back to sending intents to
	 * AudioCacheService while this is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheUpdateTask cacheUpdateTask;
	
	private View trackInfoView;
	/**
	 * Compared against track URLs by isNewHtml and kept across recreation under the "LastBad7Html"
	 * key. Being volatile makes a write on one thread visible to reads on another.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Holds the last text given to setTrackTitle, even when no title view existed. It is saved in
	 * the instance state and checked against the no_track string when playback stops.
	 */
	private String statusText;
	
	/**
	 * playlistExpandable means the list comes from the playlist manager rather than straight from
	 * resources. needRefreshAction keeps the refresh menu item. startProgressWhenReady records a
	 * refresh animation requested before that item existed.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	/**
	 * When true, onServiceConnected or refreshList starts track 0 and then clears it.
	 */
	private boolean refreshPending;
	/**
	 * Set in onCreateOptionsMenu. It is null before the menu exists or when the refresh item has
	 * been removed.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * -1 means not resolved yet. onCreate fills it once from ColorUtils for the share fallback
	 * text.
	 */
	int appNameResId = -1;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean configRetained;
	
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	
	/**
	 * A request in flight for the ringtone, notification or alarm action: the code is the
	 * context-menu group (1, 2 or 3), and pendingSoundType holds the playlist index passed from
	 * onContextItemSelected. -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;
	/**
	 * State of the track-info dialog. It is written to the instance state and read back in
	 * onCreate, so the dialog and its scroll position come back after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The track whose info is being fetched. If it is still set when the state is saved, onCreate
	 * treats the fetch as started.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession cacheSession;
	
	/**
	 * Created once and reused by showToast, so a new message replaces the text of the one on
	 * screen instead of queueing another toast.
	 */
	private Toast toast = null;
	
	/**
	 * Views are found lazily and cached. onStop drops seekBar and trackTitleView so they are
	 * looked up again after the activity comes back.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Only an initial value: applyColorTheme replaces both colours in onCreate and again when the
	 * toolbar swatch arrives.
	 */
	private int accentColor = -1 ^ (1 << 29);
	private int dimColor = accentColor;
	/**
	 * Toolbar swatch colour, also used as the background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * serviceBound is set by the connection callback. serviceStarted is set as soon as bindService
	 * is called, so onStart does not bind again before the callback runs. onStop unbinds if either
	 * flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private Playlist playlist;
	
	/**
	 * Gate the context-menu entries and their handlers; each starts enabled here.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Decides in onCreateOptionsMenu whether the share item stays and is shown as an action.
	 */
	private boolean shareOptionEnabled = true;
	
	/**
	 * Drives the blinking of the current time while paused. Each run toggles the visibility of
	 * currentTimeView: from false it hides the view and becomes true, and the next run shows it
	 * again. Paused starts the blinker. Preparing, Playing and Stopped stop it and force the view
	 * visible, so it never stays hidden.
	 */
	private boolean blinkOn = false;
	private final BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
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
	 * Built with no arguments during construction, so it is tied to the main thread's looper.
	 * Runnables posted from task callbacks therefore touch the views on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	
	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Unwraps the service instance held by the local ServiceBinder; only an in-process
			// binder of that type works here.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			
			serviceBound = true;
			
			// Fills the seek bar and times first, because the service may already be playing this
			// list when the screen binds.
			updatePlaybackUi();
			
			// A paused state that existed before binding gets the same blinking time as the Paused
			// broadcast would give it.
			if (audioService.getState() == PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				final Playlist serviceList = audioService.getPlaylist();
				
				// An empty service takes this screen's list, with start position 0 and auto-play
				// off, so binding does not start playback by itself.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(serviceList)) {
					playlist = serviceList;
					
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			
			// Icons follow the stored modes, which the service list may have changed.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			
			cacheBound = true;
			
			// Each screen keeps its own cache index file, selected as soon as the service
			// connects.
			cacheService.switchCache("Audio233279_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			
			cacheSession = null;
		}
	};

	/**
	 * Polls the service once a second while it plays: it copies the position to the seek bar and
	 * current-time text and posts itself again on seekBar. When isPlaying turns false the chain
	 * stops until updatePlaybackUi posts it again. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int pos = audioService.getPosition();
					
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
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
	 * Builds the share text for a track. With a title the form is "title (album, artist, year)",
	 * leaving out empty parts: title "Hey", no album, artist "Bo", year "1999" gives "Hey (Bo,
	 * 1999)". If showsUrl is true, the URL is appended after a space. Without a title the URL
	 * alone is used.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String npText = "";
		
		if (track != null) {
			String trackTitle = track.title;
			
			if (trackTitle != null && trackTitle.length() > 0) {
				final String album = track.album;
				final String artist = track.artist;
				final String year = track.year;
				
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				
				npText = trackTitle;
				
				if (hasAlbum || hasArtist || hasYear) {				
					npText += " (";
					
					if (hasAlbum) {
						npText += album;
						
						if (hasArtist) {
							npText += ", " + artist;
						}
						
						if (hasYear) {
							npText += ", " + year;
						}
					} else if (hasArtist) {
						npText += artist;
						
						if (hasYear) {
							npText += ", " + year;
						}
					} else if (hasYear) {
						npText += year;
					}
					
					npText += ")";
				}
				
				if (track.showsUrl()) {
					if (npText.length() > 0) {
						npText += " ";
					}
					
					npText += track.url;
				}
			} else {
				final String url = track.url;
				
				if (url != null && url.length() > 0) {
					npText = track.url;
				}
			}
		}
		
		// An empty result stays empty instead of becoming an empty listening_to message, so
		// callers can fall back to the app label.
		return npText.length() > 0 ? getString(R.string.listening_to, npText) : "";
	}
	
	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist. Another
	 * screen's playback therefore leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if (isPlayingCurrentPlaylist()) {
				if ("com.garbevik.acdc.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent.getStringExtra("com.garbevik.acdc.extra.STATE");
					intent.getIntExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
					// The STATE extra must be the name of a PlaybackState constant; valueOf throws
					// on null or an unknown name.
					final PlaybackState state = PlaybackState.valueOf(stateName);
					
					switch (state) {
						// A new track is loading: pause shows, blinking stops, and position and
						// time reset to zero before the Playing broadcast brings duration and
						// progress.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							
							updatePlayPauseButtons(true);
							
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							
							setCurrentTimeText("0:00");
							
							break;
							
						// updatePlaybackUi reads the duration and restarts the once-a-second
						// progress polling.
						case Playing:
							updatePlaybackUi();
							
							updatePlayPauseButtons(true);
							
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							break;
							
						case Paused:
							updatePlayPauseButtons(false);
							
							if (blinker != null) {
								blinker.start();
							}
							
							break;
							
						// onStop may have dropped seekBar, so it is looked up again before the
						// reset.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							
							setCurrentTimeText("0:00");
							
							updatePlayPauseButtons(false);
							
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							// Blanks the title on stop unless it already shows the no-track
							// message.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							
							break;
							
						default:
							break;						
					}
					
					// Every state change redraws all rows so they can show which track is current
					// and its state.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.garbevik.acdc.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int pos = intent.getIntExtra("com.garbevik.acdc.extra.SEEK_POSITION", 0);
						
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
				} else if ("com.garbevik.acdc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String val = intent.getStringExtra("com.garbevik.acdc.extra.NOW_PLAYING_TEXT");
					
					// An empty text becomes the no-track message. While stopped, any other text is
					// blanked instead, matching what the Stopped case shows.
					if (val == null || val.length() == 0) {
						val = getString(R.string.no_track);
					} else if (audioService != null &&
							   audioService.getState() == PlaybackState.Stopped &&
							   statusText != null &&
							   !statusText.equals(getString(R.string.no_track))) {
						val = "";
					}

					setTrackTitle(val);
				} else if (!"com.garbevik.acdc.broadcast.TRACK_CHANGED".equals(action)
						&& "com.garbevik.acdc.broadcast.ERROR".equals(action)) {
					// Only the ERROR action reaches here; its message replaces the title when
					// present.
					final String msg = intent.getStringExtra("com.garbevik.acdc.extra.ERROR_MESSAGE");
					
					if (msg != null) {
						setTrackTitle(msg);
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
	 * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.garbevik.acdc.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}
	
	/**
	 * Receives the results of LOAD, EXPAND and SAVE requests that this screen sent to
	 * Audio233279_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.garbevik.acdc.Audio233279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Must be computed before playlist is replaced, because isSamePlaylist compares against
				// the list the service had been given for this screen. A null service playlist
				// counts as playing, so the new list is handed over.
				boolean playing = audioService == null ?
									false :
									(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				// The stored modes are read before the list is swapped, so the loaded list takes
				// the user's current shuffle and repeat settings instead of those it was saved
				// with.
				final RepeatMode playlistRepeatMode = getRepeatMode();
				final ShuffleMode playlistShuffleMode = getShuffleMode();
				// The manager hands the list over through a static slot, not through the intent.
				final Playlist newPlaylist = Audio233279_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;
					
					// The service is synced before the list is redrawn, so the current track the
					// service keeps is already marked when the adapter gets the new list.
					syncServicePlaylist(playlist);
					
					refreshList();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					savePlaylist();
					
					// playing was computed against the previous list, so the service moves to the
					// new instance only if it was on this screen's list or had none.
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updatePlaybackUi();
					
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.garbevik.acdc.Audio233279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.garbevik.acdc.Audio233279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService == null ?
									false :
									(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				final RepeatMode playlistRepeatMode = getRepeatMode();
				final ShuffleMode playlistShuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio233279_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				stopRefreshAnimation();
			} else if (!"com.garbevik.acdc.Audio233279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.garbevik.acdc.Audio233279.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.garbevik.acdc.PlaylistManager.extra.STATUS");
				
				if (statusString != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					
					switch (playlistStatus) {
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
	
	// Hands the new playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing while no service is bound or no list is given.
		if (audioService != null && newPlaylist != null) {
			final Playlist audioServicePlaylist = audioService.getPlaylist();
			
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				
				// The current index is recovered only when the service list differs from the
				// screen's field by isEqualTo but isSamePlaylist matches the new list. A service
				// list for another playlist returns early and is not replaced.
				if (!audioServicePlaylist.isEqualTo(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					int audioServicePos = audioServicePlaylist.getCurrentIndex();
					
					// The service's own index is used unless it is -1 or no longer names the item
					// playing. In that case the item is looked up in the new list, first with
					// indexOf and then by URL. Example: the service is at 3 but plays the item now
					// at 5 in the new list, so 5 is chosen.
					if (audioServicePos == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(audioServicePos), audioService.getCurrentItem())) {
						final AudioItem currentAudioServiceItem = audioService.getCurrentItem();
						
						if (currentAudioServiceItem != null) {
							audioServicePos = newPlaylist.indexOf(currentAudioServiceItem);
							
							if (audioServicePos == -1) {
								audioServicePos = newPlaylist.indexOfUrl(currentAudioServiceItem.url);
							}
						} else {
							audioServicePos = -1;
						}
					}
					
					// A -1 or out-of-range result leaves the new list's index as it was.
					if (newPlaylist.isValidIndex(audioServicePos)) {
						newPlaylist.setCurrentIndex(audioServicePos);
					}
				}
				
				// The service's playback state goes onto the new list, so saveListPosition stores
				// it under "playerState".
				newPlaylist.playerState = audioService.getState();
			}
			
			// Also reached when the service had no playlist, which then receives this one.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Background pass over the playlist that brings each cache record into line with the files on
	 * disk and with what the service plays. It returns whether any record changed, so
	 * onPostExecute redraws the list only then. activity must be assigned before execute, since
	 * doInBackground uses it without a check.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio233279 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheUpdated = false;
			
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean autoDelete = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					final boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is compared instead of a
					// real current item.
					final AudioItem currentAudioItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int itemCount = activity.playlist.size();
					
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						
						if (audioItem != null) {
							final String audioItemUrl = audioItem.url;
							final boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);
							
							if (activity.cacheService.contains(audioItemUrl)) {
								final CacheItem cacheItem = activity.cacheService.getItem(audioItemUrl);
								final boolean isFullyCached = cacheItem.downloaded;
								
								// A record marked downloaded keeps the mark only when
								// isCacheEnabled is on and the file at getFilePath exists.
								// Otherwise the mark is cleared and the pass counts as a change.
								// Example: the setting is on and the file is gone, so the mark is
								// cleared.
								if (isFullyCached) {
									boolean deleteNeeded = false;
									
									if (autoDelete) {
										if (activity.cacheService != null && audioItemUrl != null && audioItemUrl.length() > 0
												&& new File(activity.cacheService.getFilePath(audioItemUrl)).exists()) {
											deleteNeeded = false;
										} else {
											deleteNeeded = true;
										}
									} else {
										deleteNeeded = true;
									}
									
									if (deleteNeeded) {
										activity.cacheService.setDownloaded(audioItemUrl, false);
										
										cacheUpdated = true;
									}
								}
								
								final CacheState cacheState = cacheItem.state;
								
								// With auto-download on, a QUEUED record starts a download if the
								// item is cacheable and not a live stream. Otherwise a PLAYING or
								// STREAMING record on any item other than the current one of this
								// list is reset to STOPPED.
								if (autoDownload && cacheState == CacheState.QUEUED) {
									if (audioItem.isCacheable()) {
										if (!audioItem.type.isLiveStream()) {
											activity.cacheService.download(audioItem.url, false, false);
										}
									}
								} else {
									if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
										if (!isPlayingCurrentPlaylist || !isCurrentAudioItem) {
											activity.cacheService.setStatus(audioItemUrl, CacheState.STOPPED);
											
											cacheUpdated = true;
										}
									}
								}
							}
							
							// The current item then takes STREAMING, PLAYING or PAUSED from the
							// live service state. A stopped service leaves its record unchanged.
							if (isPlayingCurrentPlaylist && isCurrentAudioItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(audioItemUrl, CacheState.STREAMING);
										
										cacheUpdated = true;
									} else {
										activity.cacheService.setStatus(audioItemUrl, CacheState.PLAYING);
										
										cacheUpdated = true;
									}
								} else if (activity.audioService.isPaused()) {									
									activity.cacheService.setStatus(audioItemUrl, CacheState.PAUSED);
									
									cacheUpdated = true;
								}
							}
						}
					}
				} else {
					final int itemCount = activity.playlist.size();
					
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						
						if (audioItem != null) {
							final String audioItemUrl = audioItem.url;
							
							if (activity.cacheService.contains(audioItemUrl)) {
								final CacheItem cacheItem = activity.cacheService.getItem(audioItemUrl);
								final boolean isFullyCached = cacheItem.downloaded;
								
								if (isFullyCached) {
									boolean deleteNeeded = false;
									
									if (autoDelete) {
										if (activity.cacheService != null && audioItemUrl != null && audioItemUrl.length() > 0
												&& new File(activity.cacheService.getFilePath(audioItemUrl)).exists()) {
											deleteNeeded = false;
										} else {
											deleteNeeded = true;
										}
									} else {
										deleteNeeded = true;
									}
									
									if (deleteNeeded) {
										activity.cacheService.setDownloaded(audioItemUrl, false);
										
										cacheUpdated = true;
									}
								}
							}
						}
					}
				}
			}
			
			return new Boolean(cacheUpdated);
		}
		
		@Override
		protected final void onCancelled() {
			
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			final Boolean cacheUpdated = (Boolean) result;
			
			// onStop cancels the task, so a late result after that leaves the list alone.
			if (!isCancelled() && cacheUpdated) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Second step of the ringtone, notification and alarm actions. requestCode 1, 2 or 3 selects
	 * the sound kind, and soundType carries the playlist index. Without storage permission, a
	 * rationale dialog or the system prompt follows, and onRequestPermissionsResult finishes the
	 * job with the pending values. With permission the track is set at once and the pending values
	 * are cleared.
	 */
	private void requestStoragePermission(final int requestCode, final int soundType) {
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	    	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	    		showConfirmDialog(getString(R.string.file_save_permission_request),
	    						  new DialogInterface.OnClickListener() {
	    			@Override
	    			public final void onClick(DialogInterface dialog, int which) {
	    		    	switch (which) {
	    		    		case DialogInterface.BUTTON_POSITIVE:
	    		    			// pendingRequestCode is read when the button is pressed, so it
	    		    			// must still hold the value stored above.
	    		    			ActivityCompat.requestPermissions(Audio233279.this,
	    		                		  							  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
	    		                		  							  pendingRequestCode);
	    		    			
	    		    			break;
	    		    			
	    		    		case DialogInterface.BUTTON_NEGATIVE:
	    		    			// Any choice other than OK drops the pending request.
	    		    			pendingRequestCode = -1;
	    		    			pendingSoundType = -1;
	    		    			
	    		    			break;
	    		    			
	    		    		default:
	    		    			pendingRequestCode = -1;
	    		    			pendingSoundType = -1;
	    		    			
	    		    			break;
	    		    	}
	    		    }
	    		},
	    		new DialogInterface.OnCancelListener() {
	    			@Override
	    			public final void onCancel(DialogInterface dialog) {
	    				pendingRequestCode = -1;
	    				pendingSoundType = -1;
	    			}
	    		});
	    	} else {
	    		ActivityCompat.requestPermissions(this,
	    		                  				  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
	    		                  				  requestCode);
	    	}
	    } else {
	    	switch (requestCode) {
	    		case 1:
	    			setTrackAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
	    			break;
	    			
	    		case 2:
	    			setTrackAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
	    			break;
	    			
	    		case 3:
	    			setTrackAsSound(soundType, RingtoneManager.TYPE_ALARM);
	    			break;
	    			
	    		default:
	    			break;
	    	}
	    	
	    	pendingRequestCode = -1;
			pendingSoundType = -1;
	    }
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
				
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
				
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				
				break;
		}
		
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}
	
	/**
	 * First step when the app cannot write system settings. After the user confirms, the system
	 * write-settings screen for this package opens with request code 50. onActivityResult then
	 * checks the permission again and continues into requestStoragePermission.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int soundType) {
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
						  new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
		    	switch (which) {
		    		case DialogInterface.BUTTON_POSITIVE:
		    			final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		    			
		    		    intent.setData(Uri.parse("package:com.garbevik.acdc"));
		    		    startActivityForResult(intent, 50);
		    			
		    			break;
		    			
		    		case DialogInterface.BUTTON_NEGATIVE:
		    			pendingRequestCode = -1;
		    			pendingSoundType = -1;
		    			
		    			break;
		    			
		    		default:
		    			pendingRequestCode = -1;
		    			pendingSoundType = -1;
		    			
		    			break;
		    	}
		    }
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		});
	}
	
	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and only applies the accent colour. SEQUENTIAL and any
	 * other value reset the shuffle drawable and dim it.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (indicatorShuffle != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(dimColor, Mode.SRC_IN);
					
					break;
					
				case SHUFFLE:
					indicatorShuffle.setColorFilter(accentColor, Mode.SRC_IN);
					
					break;
					
				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(dimColor, Mode.SRC_IN);
					
					break;
			}
		}
	}
	
	/**
	 * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in accent colour, and
	 * ALL_TRACKS the plain icon in accent colour.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (indicatorRepeat != null) {
			switch (mode) {
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(dimColor, Mode.SRC_IN);
					
					break;
					
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(accentColor, Mode.SRC_IN);
					
					break;
					
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(accentColor, Mode.SRC_IN);
					
					break;
					
				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(dimColor, Mode.SRC_IN);
					
					break;				
			}
		}
	}
	
	/**
	 * Applies the mode to the screen's list and to the service's list and reshuffles on SHUFFLE.
	 * The service list is shuffled separately only when isEqualTo says it differs from the
	 * screen's list, which was just shuffled above. The mode is then stored and an optional toast
	 * is shown.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		final Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioPlaylist.isEqualTo(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(mode);
		
		// persist setting
		final SharedPreferences settings = getSharedPreferences("com.garbevik.acdc.AudioActivity", MODE_PRIVATE);
		
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				// getShuffleMode reads this key back, and commit writes it synchronously.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}
	
	/**
	 * The service takes the mode through its setter, while the screen's list is set directly. The
	 * value is stored under REPEAT_MODE, which getRepeatMode reads.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);
		
		// persist setting
		final SharedPreferences settings = getSharedPreferences("com.garbevik.acdc.AudioActivity", MODE_PRIVATE);
		
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelHandler) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// OK and Cancel share one listener, so callbacks switch on `which`. Back or an outside tap
		// reaches cancelHandler instead.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelHandler).create().show();
	}
	
	private void updatePlayPauseButtons(boolean showPause) {
		// Pause shows only when requested and this screen's list is the one playing. The two
		// buttons always end up with one VISIBLE and the other GONE.
		if (showPause && isPlayingCurrentPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}
		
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
	
	/**
	 * False for null. Otherwise true when the URL differs from lastBadHtml: "a" against "b" gives
	 * true, "a" against "a" gives false.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) ? (!html.equals(lastBadHtml)) : false;
	}
	
	/**
	 * True only when the service is bound and isSamePlaylist matches its list with this screen's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Looks up the seek bar every time. It is enabled and filled only when the service plays this
	 * list; otherwise it is disabled and the rest is skipped. The listener seeks the service only
	 * on user drags, so programmatic progress updates never loop back into seekTo.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					// The title is set only while no title view is cached; playTrackAt clears the
					// cache to make this happen after a track change.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					final int pos = audioService.getPosition();
					
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					final int duration = audioService.getDuration();
					
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					
					// Starts the once-a-second progress polling; progressUpdater stops it itself.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}
					
					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Called when a track-info fetch finishes. The task and pending track are cleared at once, so
	 * a later onSaveInstanceState does not record a fetch in progress. The dialog work is posted
	 * to uiHandler, so it runs on the main thread whatever thread calls this.
	 */
	void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingTrack = null;
		
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed, not just dismissed, so it is built fresh on
					// the next request.
					removeDialog(Audio233279.DIALOG_TRACK_INFO_GETTING);
					
					// Without fetched info only the title is shown. Otherwise the fetched song
					// title goes under it after a blank line, and the stream statistics form the
					// status block, where a non-zero online value reads as online.
					if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					} else {
						final String newline = System.getProperty("line.separator");
						
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = track.title + newline + newline + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = track.title;
						}
						
						trackInfoShoutcast  = ((trackInfo.online != 0) ?
											   getString(R.string.metadata_status_online) :
											   getString(R.string.metadata_status_offline))+ newline +
											   getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
											   getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
											   getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
											   getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					
					// Artist, album and year are blanked, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					
					// New info starts at the top of the scroll view.
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					
					showDialog(DIALOG_TRACK_INFO);
					
					isNewHtml(track.url);
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the write-settings screen. If the permission
		// was granted and a request is pending, the storage step follows. Otherwise the pending
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingSoundType != -1) {
					requestStoragePermission(pendingRequestCode, pendingSoundType);
				}
			} else {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public final void onItemClick(int pos) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (pos >= 0) {
			playTrackAt(pos);
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int pos) {
		if (playlist != null) {
			if (playlist.isValidIndex(pos)) {
				final AudioItem track = playlist.getItem(pos);
				
				if (track != null) {
					menu.setHeaderTitle(track.title);
					
					menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				if (ringtoneMenuEnabled) {
					if (hasTelephony()) {
						menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
					}
				}
				
				if (notificationMenuEnabled) {
					menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
				}
				
				if (alarmMenuEnabled) {
					menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
				}
				
				if (shareMenuEnabled) {
					menu.add(4, pos, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio233279_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return DETAIL_ACTIVITY;
	}
	
	/**
	 * Uses the shared static helper with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return TOOLBAR_ENABLED;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			if (v.getId() == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					
					intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
					
					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (v.getId() == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (v.getId() == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (v.getId() == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (v.getId() == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (v.getId() == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast.
				final ShuffleMode newShuffleMode = getShuffleMode();
				
				if (newShuffleMode == ShuffleMode.SEQUENTIAL) {					
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (v.getId() == R.id.indicator_repeat) {
				// Cycles the stored mode OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				final RepeatMode repeatMode = getRepeatMode();
				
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
	public boolean onContextItemSelected(final MenuItem item) {
		boolean result;
		
		final int index = item.getItemId();
		
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneMenuEnabled) {
						// Setting a sound needs two permissions: the write-settings check comes
						// first, then storage.
						if (canWriteSettings()) {
							requestStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					
					break;
					
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					
					break;
					
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					
					break;
					
				// Shares the track's text, or the app label when buildNowPlayingText returns
				// nothing. A missing playlist or item shows an error toast instead.
				case 4: {
					if (shareMenuEnabled) {
						Intent intent = null;
						
						if (playlist != null) {
							final AudioItem track = playlist.getItem(index);
							
							if (track != null) {
								String msg = buildNowPlayingText(track);
								
								if (msg.length() == 0) {
									msg = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId));
								}
								
								intent = new Intent(android.content.Intent.ACTION_SEND);
								
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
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
				}
					
				// Only stores the track and shows the progress dialog; onPrepareDialog starts the
				// actual fetch.
				case 6: {
					if (playlist != null) {
						final AudioItem track = playlist.getItem(index);
						
						if (track != null) {
							track.type.isLiveStream();
							
							pendingTrack = track;
							
							showDialog(DIALOG_TRACK_INFO_GETTING);
						}
					}
					
					break;
				}
					
				case 11: {
					if (playlist != null) {
						final AudioItem track = playlist.getItem(index);
						
						if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
							// Without a bound cache service the same request goes out as a
							// DOWNLOAD intent with AUTOPLAY true.
							if (cacheService != null) {
								cacheService.download(track.url, false, true);
							} else {
								final Intent downloadIntent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								
								downloadIntent.putExtra("com.garbevik.acdc.extra.FROM_URI", track.url);
								downloadIntent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", true);
								
								startService(downloadIntent);
							}
							
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					
					break;
				}
					
				case 12: {
					if (playlist != null) {
						final AudioItem track = playlist.getItem(index);
						
						if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(track.url, false, false);
							} else {
								final Intent downloadIntent = new Intent("com.garbevik.acdc.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								
								downloadIntent.putExtra("com.garbevik.acdc.extra.FROM_URI", track.url);
								downloadIntent.putExtra("com.garbevik.acdc.extra.AUTOPLAY", false);
								
								startService(downloadIntent);
							}
						}
					}
					
					break;
				}
					
				case 13: {
					if (playlist != null && cacheService != null) {
						final AudioItem track = playlist.getItem(index);
						
						if (track != null) {
							cacheService.cancelDownload(track.url);
						}
					}
					
					break;
				}
					
				case 14:
					playTrackAt(index);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					
					break;
					
				case 15:
					playTrackAt(index);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					
					break;
					
				// Pause and stop act only on the row that is the current track of the list the
				// service plays.
				case 16:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					
					break;
					
				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					
					break;
					
				// Rewind seeks the current track to 0 and resets its stored cache progress. For
				// another row only the stored progress resets, and only when the cache service is
				// bound.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean listViewInvalid = false;
						
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							
							audioService.seekTo(0);
							
							if (cacheService != null) {
								cacheService.setProgress(playlist.urlAt(index), 0);
							}
							
							listViewInvalid = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.urlAt(index), 0);
								
								listViewInvalid = true;
							}
						}
						
						if (listViewInvalid) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					
					break;
				}
					
				case 19: {
					if (playlist != null) {
						final AudioItem track = playlist.getItem(index);
						
						if (track != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(track.url);
							} else {
								final Intent deleteIntent = new Intent("com.garbevik.acdc.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								
								deleteIntent.putExtra("com.garbevik.acdc.extra.FROM_URI", track.url);
								
								startService(deleteIntent);
							}
						}
					}
					
					break;
				}
					
				default:
					return super.onContextItemSelected(item);
			}
			
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio233279_activity_title);
		
		final ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated view keeps the id from its own layout.
			musicControlStub.setInflatedId(-1);
			
			final View musicControlsView = musicControlStub.inflate();
			
			if (musicControlsView == null) {
				musicControlStub.setVisibility(View.GONE);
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
		
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Assumes the layout contains the recycler; later code uses it without null checks.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameResId == -1) {
			appNameResId = ColorUtils.getAppNameResId(this);
		}
		
		boolean startedGettingTrackInfo = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			// A pending track in the saved state means a fetch was running, which sets the load
			// age below to 0.
			if (pendingTrack != null) {
				startedGettingTrackInfo = true;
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
		
		refreshPending = false;
		
		// While the manager is still busy, its result arrives through PlaylistManagerReceiver.
		// playlistExpandable is computed only on a fresh start, because a recreated activity
		// restored it above.
		if (Audio233279_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio233279_track_types, R.array.Audio233279_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio233279_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio233279_track_types, R.array.Audio233279_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// 1000 * 60 * 60 * 24 = 86,400,000 ms. The value drops to 0 while the track-info
				// dialog is showing or being fetched.
				final long maxAgeMillis = (!showingTrackInfo && !startedGettingTrackInfo) ? (1000 * 60 * 60 * 24) : 0; // 24 hours
				
				loadPlaylist(maxAgeMillis);
			} else {
				// A list that is not expandable is built straight from the four resource arrays
				// with the same id, modes and owner that expandPlaylist uses.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				
				builder.id = "Audio233279/playlist_715705_547916_233279";
				
				final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio233279_track_files, R.array.Audio233279_track_titles, R.array.Audio233279_track_descriptions, R.array.Audio233279_track_types);
				
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.owner = getClass().getName();
				
				playlist = trackBuilder.build();
				
				refreshList();
			}
		}
		
		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 tells applyColorTheme to take the accent from the toolbar theme, since no swatch text
		// colour exists yet.
		applyColorTheme(-1);
	}
	
	/**
	 * Rotation seen at creation time.
	 */
	private int lastRotation = -1;
	
	private void setCurrentTimeText(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}
	
	private void setTrackTitle(String title) {
		// statusText is stored even when the view is missing, so the title survives in the
		// instance state.
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		
		switch (id) {
			case DIALOG_TRACK_INFO_GETTING:
				final ProgressDialog pd = new ProgressDialog(Audio233279.this);
				
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							
							trackInfoTask = null;
							pendingTrack = null;
							
							removeDialog(DIALOG_TRACK_INFO_GETTING);
						}
					}
				});
				
				dialog = pd;
				
				break;
				
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				
				break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareOptionEnabled) {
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
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrack = null;
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
			case R.id.share:
				String msg = "";
				
				if (audioService != null && audioService.hasTrack()) {
					final String trackTitle = audioService.getNowPlayingText();
					
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, trackTitle);
					}
					
					final AudioItem track = audioService.getCurrentItem();
					
					if (track != null && track.showsUrl()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						
						msg += track.url;
					}
				} else if (playlist != null) {
					final int trackIndex = playlist.getCurrentIndex();
					
					if (trackIndex != -1) {
						final AudioItem track = playlist.getCurrentItem();
						
						msg = buildNowPlayingText(track);
					}
				}
				
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId));
				}
				
				final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				
				startActivity(intent);
				
				result = true;
				
				break;
				
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				
				result = true;
				
				break;
				
			case R.id.refresh:
				saveListPosition();
				
				expandPlaylist();
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				
				result = true;
				
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					
					result = true;
				}
				
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					
					result = true;
				}
				
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					
					result = true;
				}
				
				break;
				
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				result = true;
				
				break;
				
			default:
				break;
		}
		
		result = result || super.onOptionsItemSelected(item);
		
		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		saveListPosition();
		
		configRetained = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				
				if (titleText != null) {
					// An empty title shows the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);	
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				
				final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				final View albumLineView = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				
				final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				final View yearLineView = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				
				final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				
				final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null) {
							// Posted, so the saved offset is applied after the view has been laid
							// out.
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
					
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_GETTING) {
			final AudioItem track = pendingTrack;
			
			if (track != null) {
				final boolean isLiveStream = track.type.isLiveStream();
				
				if (isLiveStream) {
					if (isNewHtml(track.url)) {
						pendingTrack = track;
						
						final RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio233279TrackInfoCallback(this, track));
						
						trackInfoTask = task;
						
						task.execute(track.url);
					} else {
						showTrackInfo(track, TrackInfo2.empty());
					}
				} else {
					pendingTrack = track;
					
					final TrackCallback callback = new Audio233279TrackCallback(this, track);
					
					final boolean localFile = track.isAsset();
					
					if (localFile) {
						final AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						
						trackInfoTask = task;
						
						try {
							final String audioUrl = track.url;
							final String playlistFolder = playlist != null ? playlist.folder : null;
							
							String fudioFileName = "";
							
							// The asset path is the playlist folder joined to the URL: folder
							// "music" and URL "a.mp3" give "music/a.mp3"; with no folder the URL
							// is used alone.
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								fudioFileName = playlistFolder + "/" + audioUrl;
							} else {
								fudioFileName = audioUrl;
							}
							
							final AssetFileDescriptor fudio = getAssets().openFd(fudioFileName);
							
							task.execute(fudio);
						} catch (IOException ioe) {
							ioe.printStackTrace();
							
							trackInfoTask = null;
							pendingTrack = null;
							
							if (uiHandler != null) {
								uiHandler.post(new Audio233279ShowEmptyInfoRunnable(this, track));
							}
						}
					} else {
						final LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
						
						trackInfoTask = task;
						
						task.execute(track.url);
					}
				}
			} else {
				if (uiHandler != null) {
					uiHandler.post(new Audio233279UnableToastRunnable(this));
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		
		if (shuffleModeItem != null) {
			final SubMenu submenu = shuffleModeItem.getSubMenu();
			
			if (submenu != null) {
				final ShuffleMode shuffleMode = getShuffleMode();
				final MenuItem modeItem = submenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		
		if (repeatModeItem != null) {
			final SubMenu submenu = repeatModeItem.getSubMenu();
			
			if (submenu != null) {
				final RepeatMode repeatMode = getRepeatMode();
				
				int menuItemResId = R.id.repeat_mode_off;
				
				switch (repeatMode) {
					case OFF:
						menuItemResId = R.id.repeat_mode_off;
						
						break;
						
					case ONE_TRACK:
						menuItemResId = R.id.repeat_mode_single;
						
						break;
						
					case ALL_TRACKS:
						menuItemResId = R.id.repeat_mode_all;
						
						break;
						
					default:
						menuItemResId = R.id.repeat_mode_off;
						
						break;
				}
				
				final MenuItem modeItem = submenu.findItem(menuItemResId);
				
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Puts an empty playlist carrying the id, modes and owner into the manager's slot, then sends
	 * EXPAND with the resource ids and file name and asks for a save afterwards. The result
	 * returns as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.garbevik.acdc.Audio233279.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233279_PlaylistManager.class);
		
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		
		builder.id = "Audio233279/playlist_715705_547916_233279";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.owner = getClass().getName();
		
		Audio233279_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233279_track_files);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233279_track_titles);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233279_track_descriptions);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233279_track_types);
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233279_playlist.json");
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Before the menu exists the request is only recorded; onCreateOptionsMenu starts it later.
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
	 * Asks the manager to load the saved JSON list no older than the given age; PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED reports back.
	 */
	private void loadPlaylist(final long maxAgeInMillisecs) {
		final Intent intent = new Intent("com.garbevik.acdc.Audio233279.PlaylistManager.action.LOAD", null, this, Audio233279_PlaylistManager.class);
		
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233279_playlist.json");
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
		
		startService(intent);
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * The position must be an adapter position, because the item is read from the adapter. Nothing
	 * plays without a bound service or an item. The title view cache is cleared so
	 * updatePlaybackUi sets the new title, and an unbound service is bound with the play intent.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				intent.putExtra("com.garbevik.acdc.extra.TRACK_INDEX", position);
				
				startService(intent);
				
				trackTitleView = null;
				
				if (!serviceBound) {
					serviceStarted = true;
					
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}
	
	/**
	 * NO_POSITION becomes 0, so refreshList always has an index under "listIndex" to scroll back
	 * to.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			
			if (settings != null) {
				final SharedPreferences.Editor editor = settings.edit();
				
				if (editor != null) {
					editor.putInt("listIndex", index);
					
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.refresh();
			
			final PlaylistStatus playlistStatus = Audio233279_PlaylistManager.getStatus(this);
		
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		configRetained = true;
		
		return super.onRetainCustomNonConfigurationInstance();		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
		
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			
			final Intent intent = new Intent("com.garbevik.acdc.audio.action.START", null, this, AudioService.class);
			
			intent.putExtra("com.garbevik.acdc.extra.PLAYER_TYPE", 0);
			
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.garbevik.acdc.broadcast.STATE_CHANGED");
			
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
			final IntentFilter filter = new IntentFilter("com.garbevik.acdc.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("com.garbevik.acdc.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.garbevik.acdc.Audio233279.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.garbevik.acdc.Audio233279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garbevik.acdc.Audio233279.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garbevik.acdc.Audio233279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garbevik.acdc.Audio233279.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		updatePlaybackUi();
	}
	
	private void savePlaylist() {
		// The playlist goes into the manager's shared slot before the SAVE intent is sent.
		final Intent intent = new Intent("com.garbevik.acdc.Audio233279.PlaylistManager.action.SAVE", null, this, Audio233279_PlaylistManager.class);
		
		intent.putExtra("com.garbevik.acdc.PlaylistManager.extra.FILENAME", "Audio233279_playlist.json");
		
		Audio233279_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Audio233279_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		
		if (serviceBound || serviceStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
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
		
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			
			final LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
			
			if (controlsBar != null) {
				controlsBar.setBackgroundColor(toolbarColor);
			}
		}
		
		applyColorTheme(textColor);
	}
	
	/**
	 * With -1 the accent comes from the toolbar theme's text colour; otherwise the given colour is
	 * used. The dim colour is derived from the accent by getInactiveColor and stays equal to the
	 * accent when no toolbar theme resolves. Shuffle and repeat start dimmed until their update
	 * methods recolour them.
	 */
	private void applyColorTheme(int textColor) {
		if (textColor == -1) {
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = textColor;
		}
		
		dimColor = accentColor;
		
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		
		if (toolbarTheme != 0) {
			dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		
		final ImageView playImageView = (ImageView) findViewById(R.id.play);
		
		if (playImageView != null) {
			playImageView.setColorFilter(accentColor, Mode.SRC_IN);
		}
		
		final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(accentColor, Mode.SRC_IN);
		}
		
		final TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(accentColor);
		}
		
		final TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
		
		if (timeCurrentTextView != null) {
			timeCurrentTextView.setTextColor(accentColor);
		}
		
		final ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		
		if (prevImageView != null) {
			prevImageView.setColorFilter(accentColor, Mode.SRC_IN);
		}
		
		final ImageView nextImageView = (ImageView) findViewById(R.id.next);
		
		if (nextImageView != null) {
			nextImageView.setColorFilter(accentColor, Mode.SRC_IN);
		}
		
		final ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(dimColor, Mode.SRC_IN);
		}
		
		final ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(dimColor, Mode.SRC_IN);
		}

		final TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
		
		if (timeTotalTextView != null) {
			timeTotalTextView.setTextColor(accentColor);
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
		
	}
	
	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName = "";
				
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
					
				break;
					
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
					
				break;
					
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
					
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return soundTypeName;
	}
	
	/**
	 * Reports telephony unless the manager reports PHONE_TYPE_NONE; a missing manager counts as
	 * present.
	 */
	private boolean hasTelephony() {
	    boolean hasTelephony = true;
	    final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    
	    if (telephonyManager != null) {
	        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
	            hasTelephony = false;
	        }
	    }
	    
	    return hasTelephony;
	}
	
	/**
	 * Below API 23 (M) there is no runtime write-settings check, so this reports true.
	 */
	private boolean canWriteSettings() {
		boolean can = true;
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				can = false;
			}
		}
		
		return can;
	}
	
	/**
	 * index is a playlist position and soundType a RingtoneManager type. External storage must be
	 * mounted, the index valid, and the track not a live stream, and a ringtone needs telephony.
	 * The work then goes to SetRingtoneService, whose result is broadcast back.
	 */
	private void setTrackAsSound(int index, int soundType) {
		final boolean externalStorageAvailable = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
		
		if (externalStorageAvailable) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(index) ?
										   playlist.getItem(index) :
										   null;
				
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							final Intent setIntent = new Intent(this, SetRingtoneService.class);
							
							setIntent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM", item);
							setIntent.putExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setIntent.putExtra("com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE", soundType);
							
							startService(setIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private void setTotalTimeText(String timeStr) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}
	
	/**
	 * The saved scroll index is applied after the adapter has the list. With refreshPending, track
	 * 0 starts only when the service is stopped, or paused on a different list, so an ongoing
	 * playback is not interrupted.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			// if there is no adapter then create one and it will set the playlist,
			// otherwise hand the current playlist to the existing adapter.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233279));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			
			if (settings != null) {
				final int index = settings.getInt("listIndex", 0);
				
	            if (layoutManager != null) {
	                layoutManager.scrollToPosition(index);
	            }
			}
			
			if (refreshPending && playlist != null && audioService != null) {
				final boolean changingPlaylists = !playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && changingPlaylists)) {
					playTrackAt(0);
				}
				
				refreshPending = false;
			}
		}
	}
	
	/**
	 * The stored text must name a RepeatMode constant, since valueOf throws otherwise and never
	 * returns null. The playlist, service and OFF fallbacks apply only when no preferences object
	 * comes back.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		
		final SharedPreferences settings = getSharedPreferences("com.garbevik.acdc.AudioActivity", MODE_PRIVATE);
		
		if (settings != null) {
			final String repeatModeStr = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
			
			repeatMode = RepeatMode.valueOf(repeatModeStr);
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		
		final SharedPreferences settings = getSharedPreferences("com.garbevik.acdc.AudioActivity", MODE_PRIVATE);
		
		if (settings != null) {
			final String shuffleModeStr = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			
			shuffleMode = ShuffleMode.valueOf(shuffleModeStr);
		}
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	protected static final String ANALYTICS_EVENT_PREFIX = "Audio";
	/**
	 * Ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_GETTING = 3;
	private static final boolean DETAIL_ACTIVITY = false;
	private static final boolean TOOLBAR_ENABLED = true;
	
	private static boolean firstRun = true;
	
	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return ANALYTICS_EVENT_PREFIX.toLowerCase() + "_event";
	}
}
