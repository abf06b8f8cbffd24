/*
 * Runs one set of tests per screen activity listed in screens(). setUp makes Robolectric's media
 * player give every source a length of TRACK_MS and name asset descriptors "asset@<offset>". It
 * then builds one AudioService and registers its binder for any bind to that component. Each test
 * opens a screen through the launcher, acts through clicks, menus and context menus, and calls
 * pump after each act. pump idles the main looper and hands each started intent to a service until
 * none are left. Results are read from views, the latest dialog, toasts and the intents the screen
 * started.
 */
package com.garbevik.acdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of a playlist screen, run on each screen listed in screens(). Every screen is opened from
 * the launcher as a user would, bound to a real AudioService; the intents it starts are handed to
 * the real services (pump), and the screen is read through its views, dialogs and broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each entry is one run, named after its class. The launcher row to tap comes from
		// position(), not from this order.
		return Arrays.asList(new Object[][] {
				{ Audio233264.class },
				{ Audio233265.class },
				{ Audio233266.class },
				{ Audio233280.class },
				{ Audio233281.class },
				{ Audio233282.class },
				{ Audio233283.class },

				{ Audio233284.class },
				{ Audio233285.class },
				{ Audio233286.class },
				{ Audio233273.class },
				{ Audio233274.class },
				{ Audio233275.class },
				{ Audio233276.class },
				{ Audio233279.class },
				{ Audio233267.class },
				{ Audio233269.class },
				{ Audio233270.class },
				{ Audio233271.class },
				{ Audio233272.class },
				{ Audio233287.class },
				{ Audio233288.class },
				{ Audio233277.class },

		});
	}

	/** Port of the stream_url setting (res/values/tracks.xml). */
	private static final int STREAM_PORT = 8000;
	/**
	 * Every source is TRACK_MS long, which is why the total time reads "0:05" and the seek bar's
	 * maximum is 5000.
	 */
	private static final int TRACK_MS = 5000;

	private final Class<? extends Activity> screen;
	private Application app;
	private AudioService service;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public ScreenTest(Class<? extends Activity> screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// the host: every data source plays for TRACK_MS; asset descriptors are known by their offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		// Every bind to AudioService receives this binder, so the screens and the test share this
		// one service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), service.onBind(null));
	}

	@After
	public void tearDown() {
		// Sends the service a stop after every test.
		service.onStartCommand(new Intent(service.getStopAction()), 0, 1);
	}

	// 1
	@Test
	public void opensWithTheTracksAndTheTitle() throws Exception {
		open();
		assertEquals(app.getString(titleRes()), toolbar().getTitle().toString());
		assertEquals(Arrays.asList(app.getResources().getStringArray(tracksRes("titles"))), titles());
	}

	// 2
	@Test
	public void playPauseAndStopDriveTheService() throws Exception {
		open();
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(titles().get(0), text(R.id.track_title));
		// 5000 ms, shown as minutes and seconds.
		assertEquals("0:05", text(R.id.time_total));
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals("0:00", text(R.id.time_current));
	}

	// 3
	@Test
	public void nextAndPreviousMoveTheServiceOrTheLocalCursor() throws Exception {
		open();
		click(R.id.play);
		click(R.id.next);
		assertEquals(titles().get(1), service.getCurrentItem().title);
		assertEquals(titles().get(1), text(R.id.track_title));
		click(R.id.prev);
		assertEquals(titles().get(0), service.getCurrentItem().title);

		// the service plays another list: only this screen's cursor moves
		Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(app);
		other.id = "another list";
		service.setPlaylist(other.build());
		click(R.id.next);
		assertEquals(titles().get(0), service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertTrue(isBold(1));
		assertFalse(isBold(0));
		click(R.id.prev);
		assertTrue(isBold(0));
	}

	// 4
	@Test
	public void theSeekBarMovesPlayback() throws Exception {
		open();
		click(R.id.play);
		click(R.id.pause);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(TRACK_MS, seekBar.getMax());
		// Setting the maximum to 5000 gives a key step of 5000 / 20 = 250. Eight DPAD_RIGHT
		// presses therefore reach 2000, which reads "0:02".
		for (int i = 0; i < 8; i++) {
			seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		}
		// pump delivers the seek intents, after which the service's position must equal the bar's
		// progress.
		pump();
		assertEquals(seekBar.getProgress(), service.getPosition());
		assertTrue(seekBar.getProgress() >= 2000);
		assertEquals("0:02", text(R.id.time_current));
	}

	// 5
	@Test
	public void shuffleAndRepeatSurviveARestart() throws Exception {
		open();
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// Starting from the default mode, the second tap on the repeat indicator reaches
		// ALL_TRACKS.
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

		// Destroys the screen and opens a new one from the launcher; its menu must show the modes
		// chosen before.
		controller.pause().stop().destroy();
		open();
		assertTrue(checked(R.id.shuffle_mode_on));
		assertTrue(checked(R.id.repeat_mode_single));
		menu(R.id.shuffle_mode_off);
		assertTrue(checked(R.id.shuffle_mode_off));
	}

	// 6
	@Test
	public void aTapOnATrackPlaysIt() throws Exception {
		open();
		row(2).performClick();
		pump();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(titles().get(2), text(R.id.track_title));
		assertTrue(isBold(2));
	}

	// 7
	@Test
	public void soundsAreSetThroughThePermissionFlow() throws Exception {
		// External storage is mounted, but the write-settings operation is refused, so setting a
		// sound must start with the write-settings grant.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open();

		contextMenu(0, R.string.audio_context_menu_ringtone);
		// first the write-settings grant ...
		button(AlertDialog.BUTTON_POSITIVE);
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The operation is allowed first, and then RESULT_OK comes back to the screen for the
		// settings request it started.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		// ... then the storage permission
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
		shadowOf(app).grantPermissions(asked);
		// The permission result is delivered by hand with the request code of the last request.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertSoundSet(RingtoneManager.TYPE_RINGTONE, 0);

		// Both grants are now held, so the next entries go straight to SetRingtoneService.
		contextMenu(1, R.string.audio_context_menu_notification_sound);
		assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, 1);
		contextMenu(2, R.string.audio_context_menu_alarm_sound);
		assertSoundSet(RingtoneManager.TYPE_ALARM, 2);
	}

	// 8
	@Test
	public void shareSendsTheTrack() throws Exception {
		open();
		// Shares row 1 from its context menu, then shares the playing row 2 from the toolbar.
		contextMenu(1, R.string.audio_context_menu_share);
		assertShared(titles().get(1));
		row(2).performClick();
		pump();
		menu(R.id.share);
		assertShared(titles().get(2));
	}

	// 9
	@Test
	public void trackInfoShowsTagsAndStreamStatus() throws Exception {
		// The first track's asset is opened only to learn its start offset. That offset names the
		// data source that receives the artist tag.
		try (AssetFileDescriptor asset = app.getAssets().openFd(Playlist.ASSET_FOLDER + "/" + app.getResources().getStringArray(tracksRes("files"))[0])) {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + asset.getStartOffset()),
					MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		}
		open();
		assertEquals("The Artist", trackInfo(0, R.id.artist_text));
		assertEquals(titles().get(0), infoText(R.id.title_text));

		AtomicInteger fetches = new AtomicInteger();
		// A one-element array, so the handler reads page[0] on every request and the test can swap
		// the page text mid-test. The assertions take 128 as the bitrate and the last field as the
		// song title.
		String[] page = { "<html><body>5,1,9,100,4,128,Song Title</body></html>" };
		HttpServer server = serve(fetches, page);
		try {
			// The stream is the last row.
			int stream = titles().size() - 1;
			assertTrue(trackInfo(stream, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
			assertTrue(infoText(R.id.title_text).endsWith("Song Title"));

			// the server is no stream server: the dialog has no status, and the url is not asked again
			page[0] = "<html><body>not a stream</body></html>";
			assertEquals(titles().get(stream), trackInfo(stream, R.id.title_text));
			assertEquals(View.GONE, infoView(R.id.shoutcast_text).getVisibility());
			trackInfo(stream, R.id.title_text);
			// Two fetches: one for each of the first two stream lookups. The third lookup, made
			// after the non-stream answer, does not ask the server again.
			assertEquals(2, fetches.get());
		} finally {
			server.stop(0);
		}
	}

	// 10
	@Test
	public void refreshExpandsThePlaylistAgain() throws Exception {
		open();
		MenuItem refresh = toolbar().getMenu().findItem(R.id.refresh);
		assertNotNull(refresh);
		toolbar().getMenu().performIdentifierAction(R.id.refresh, 0);
		// The refresh item's action view stays expanded while EXPAND is pending. It collapses once
		// pump has run the manager.
		assertTrue(refresh.isActionViewExpanded());
		// peek leaves the intent queued, so pump still runs it.
		assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith(".PlaylistManager.action.EXPAND"));
		pump();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(Arrays.asList(app.getResources().getStringArray(tracksRes("titles"))), titles());
	}

	// 11
	@Test
	public void theInfoDialogAndTheStatusSurviveARotation() throws Exception {
		open();
		// the track cannot be played: the status shows the service's error, not a track title
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		click(R.id.play);
		String status = text(R.id.track_title);
		assertFalse(status.isEmpty());
		contextMenu(1, R.string.audio_context_menu_track_info);
		waitForInfo(R.id.title_text);
		// recreate stands in for a rotation, and controller.get then returns the new activity.
		controller.recreate();
		activity = controller.get();
		pump();
		assertEquals(titles().get(1), infoText(R.id.title_text));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(status, text(R.id.track_title));
	}

	// 11, a lookup still pending when the screen turns, before the new screen has its playlist back
	@Test
	public void aPendingLookupSurvivesARotationBeforeThePlaylistIsBack() throws Exception {
		open();
		java.util.List<Runnable> lookups = new java.util.ArrayList<>();
		// Robolectric's AsyncTask executor now only collects the tasks, so the lookup is still
		// pending when the screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		contextMenu(0, R.string.audio_context_menu_track_info);
		controller.recreate();
		activity = controller.get();
		// Android restores the waiting dialog (3) of the screen it recreates; Robolectric does not
		activity.showDialog(3);
		// Skips the first task collected and runs only the ones queued after it.
		for (Runnable lookup : lookups.subList(1, lookups.size())) {
			lookup.run();
		}
		pump();
		assertEquals(titles().get(0), waitForInfo(R.id.title_text));
	}

	// 12
	@Test
	public void upReturnsToTheLauncher() throws Exception {
		open();
		// The home item is Up: it must start HomeActivity and finish the screen.
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	// left before the service has answered: the binding is let go all the same
	@Test
	public void aScreenStoppedBeforeTheServiceAnswersUnbinds() throws Exception {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((ListView) home.findViewById(android.R.id.list)).performItemClick(null, position(), position());
		// Stopped without idling the looper, so the binding has not answered yet. Exactly one
		// connection must still be unbound.
		Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).create().start().stop();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	// a harmless mistake: next before the playlist has arrived
	@Test
	public void nextWithoutAPlaylistSaysSo() throws Exception {
		// launch without pump, so the manager has not yet delivered the playlist.
		launch();
		click(R.id.next);
		assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	// ---- the user's side

	/** Starts the screen from the launcher and lets its playlist manager load the list. */
	private void open() throws Exception {
		launch();
		pump();
	}

	private void launch() {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((ListView) home.findViewById(android.R.id.list)).performItemClick(null, position(), position());
		controller = Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup();
		activity = controller.get();
	}

	/** The screen's row in the launcher. */
	private int position() {
		// binarySearch needs HomeActivity.SCREENS sorted ascending. For example, Audio233277
		// becomes 233277, and the search yields its row.
		return Arrays.binarySearch(HomeActivity.SCREENS, Integer.parseInt(screen.getSimpleName().substring("Audio".length())));
	}

	private void click(int id) throws Exception {
		// performClick returns true only when the view has a click listener, so a view that
		// ignores taps fails here.
		assertTrue(activity.findViewById(id).performClick());
		pump();
	}

	private void menu(int id) throws Exception {
		toolbar().getMenu().performIdentifierAction(id, 0);
		pump();
	}

	private boolean checked(int id) {
		Menu menu = toolbar().getMenu();
		// onPrepareOptionsMenu is called by hand so the check marks reflect the current modes
		// before they are read.
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isChecked();
	}

	private void contextMenu(int position, int title) throws Exception {
		// The long click opens the row's context menu, which is read from the latest AlertDialog's
		// list of MenuItems; idling lets it appear.
		assertTrue(row(position).performLongClick());
		idle();
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (app.getString(title).equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
				items.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no context menu entry " + app.getString(title));
	}

	private void button(int which) throws Exception {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		pump();
	}

	// ---- what the screen shows

	private Toolbar toolbar() {
		return (Toolbar) activity.findViewById(R.id.toolbar);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// A fixed 480 by 2000 measure and layout makes the RecyclerView create its row views;
		// without a layout, findViewByPosition returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.getLayoutManager().findViewByPosition(position);
	}

	private java.util.List<String> titles() {
		java.util.List<String> titles = new java.util.ArrayList<>();
		for (int i = 0; i < ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
			titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	private boolean isBold(int position) {
		Typeface typeface = ((TextView) row(position).findViewById(R.id.row_title)).getTypeface();
		// A bold row title marks the screen's current track.
		return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
	}

	private View infoView(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	private String infoText(int id) {
		return ((TextView) infoView(id)).getText().toString();
	}

	/**
	 * Asks for the track info of a row, in a fresh instance of the screen: Robolectric prepares a
	 * managed dialog only when it creates it, so a dialog shown before would keep its old text.
	 */
	private String trackInfo(int position, int id) throws Exception {
		if (ShadowDialog.getLatestDialog() != null) {
			// Any dialog already open is closed with its positive button, and the screen is
			// recreated before the new request.
			button(AlertDialog.BUTTON_POSITIVE);
			controller.recreate();
			activity = controller.get();
			pump();
		}
		contextMenu(position, R.string.audio_context_menu_track_info);
		return waitForInfo(id);
	}

	/** Waits for the lookup (an AsyncTask) to open the info dialog, and returns the text of id. */
	private String waitForInfo(int id) throws Exception {
		// Up to 500 rounds of 10 ms, about five seconds. Each round pumps so that started services
		// and posted results run. Only a showing support AlertDialog counts as the info dialog.
		for (int i = 0; i < 500; i++) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
				return infoText(id);
			}
			Thread.sleep(10);
			pump();
		}
		throw new AssertionError("no track info dialog");
	}

	private void assertSoundSet(int type, int position) throws Exception {
		// peek, so the following pump still runs SetRingtoneService.
		Intent request = shadowOf(app).peekNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
		assertEquals(type, request.getIntExtra("com.garbevik.acdc.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals(titles().get(position), ((AudioItem) request.getParcelableExtra("com.garbevik.acdc.SetRingtoneService.AUDIO_ITEM")).title);
		pump();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
	}

	private void assertShared(String title) {
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(title));
	}

	// ---- the host's side

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs every service the app started, as Android would, until none is left. */
	@SuppressWarnings("unchecked")
	private void pump() throws Exception {
		pump(app, service);
	}

	/** Hands every intent the app has started to the real service (also used by AppStart). */
	static void pump(Application app, AudioService service) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Idles after each service so its broadcasts are handled. Any services those start join
		// the queue, and the loop ends only when the queue is empty.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class) {
				service.onStartCommand(intent, 0, 1);
			} else {
				// Every other started service is treated as an IntentService: a fresh instance per
				// intent, with its protected onHandleIntent made accessible and called on this
				// thread.
				Service started = Robolectric.buildService((Class<? extends Service>) type, intent).create().get();
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(started, intent);
			}
		}
	}

	private int titleRes() {
		// For example, Audio233264 gives "Audio233264_activity_title".
		return app.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", app.getPackageName());
	}

	private int tracksRes(String kind) {
		// For example, tracksRes("titles") gives "Audio233264_track_titles".
		return app.getResources().getIdentifier(screen.getSimpleName() + "_track_" + kind, "array", app.getPackageName());
	}

	/** The stream server at the stream_url setting; other test runs may hold the port for a moment. */
	private static HttpServer serve(AtomicInteger fetches, String[] page) throws Exception {
		// Attempts 0 through 100, 300 ms apart, about 30 s in all, before the last BindException
		// is rethrown.
		for (int attempt = 0; ; attempt++) {
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", STREAM_PORT), 0);
				// Only /7.html is served. Each request adds one to fetches and returns the current
				// page[0].
				server.createContext("/7.html", exchange -> {
					fetches.incrementAndGet();
					byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
					exchange.sendResponseHeaders(200, body.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				});
				server.start();
				return server;
			} catch (BindException e) {
				if (attempt == 100) {
					throw e;
				}
				Thread.sleep(300);
			}
		}
	}
}
