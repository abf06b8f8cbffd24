/*
 * Tests AudioCacheService against a local HTTP server that serves a 3000-byte body: downloads,
 * cancelling, deleting and switching cache files. setUp starts the service, gives Robolectric its
 * binder and binds to it, so cache points at the live service. send delivers further commands, and
 * runStartedService runs, on the test thread, the worker service that the cache last started. The
 * tests then check the state the cache holds for a uri, its broadcasts and the files in the cache
 * folder. Work that runs on real threads is waited for by polling in awaitStatus.
 */
package com.garbevik.acdc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String DOWNLOAD = "com.garbevik.acdc.AudioCache.action.DOWNLOAD";
	/**
	 * The bytes follow i * 7 modulo 256 (byte 40 holds 280 - 256 = 24), so a file with bytes lost
	 * or out of order fails assertArrayEquals.
	 */
	private static final byte[] AUDIO = new byte[3000];

	static {
		for (int i = 0; i < AUDIO.length; i++) {
			AUDIO[i] = (byte) (i * 7);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;
	private String tmpdir;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		// Android points java.io.tmpdir at the app's cache folder when the process starts.
		tmpdir = System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
		// Port 0 lets the system pick a free port, which base then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /page.mp3 serves the same bytes labelled as HTML. /slow.mp3 streams 500 copies,
		// 1,500,000 bytes over about 10 s. Paths with no context, such as /missing.mp3, get a 404
		// from HttpServer.
		server.createContext("/track.mp3", exchange -> reply(exchange, "audio/mpeg", 1));
		server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", 1));
		server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", 500));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		Intent start = new Intent(app, AudioCacheService.class).setAction("com.garbevik.acdc.AudioCache.action.START");
		// The service is created and then given the START intent as startId 1.
		controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), controller.get().onBind(start));
		app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The weak reference still resolves, because the controller keeps a strong
				// reference to the service.
				cache = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Running the queued main-thread work delivers onServiceConnected, so cache is set before
		// any test runs.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).clearStartedServices(); // the bind is recorded as a start
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	/** Sends the body `times` times, 20 ms apart, until the client goes away. */
	private static void reply(HttpExchange exchange, String type, int times) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// A length of 0 makes HttpServer send a chunked body of unknown length, which the 500-copy
		// stream needs.
		exchange.sendResponseHeaders(200, times == 1 ? AUDIO.length : 0);
		try (OutputStream body = exchange.getResponseBody()) {
			for (int i = 0; i < times; i++) {
				body.write(AUDIO);
				body.flush();
				Thread.sleep(times == 1 ? 0 : 20);
			}
		} catch (IOException | InterruptedException e) {
			// the download was cancelled
		}
	}

	private void send(String action, String uri) {
		// Each later command goes in as startId 2, with the uri in the FROM_URI extra.
		controller.withIntent(new Intent(action).putExtra("com.garbevik.acdc.extra.FROM_URI", uri)).startCommand(0, 2);
	}

	/** Runs the service AudioCacheService started, with the intent parcelled as Android delivers it. */
	private void runStartedService() {
		Parcel parcel = Parcel.obtain();
		// getNextStartedService takes the intent off Robolectric's queue, so each call runs the
		// next start, and it fails when nothing is queued.
		shadowOf(app).getNextStartedService().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// After the round trip the extras are read back from a parcel, and unparcelling the app's
		// own Parcelable types needs the app's class loader.
		intent.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
		String name = intent.getComponent().getClassName();
		if (name.equals(FileDownloader.class.getName())) {
			// Calling onHandleIntent directly runs the work on the test thread, so it has finished
			// when the call returns.
			Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
		} else if (name.equals(AudioCacheSaver.class.getName())) {
			Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
		} else {
			// Any class other than the two named above is run as an AudioCacheLoader.
			Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
		}
		// This delivers the broadcasts the worker sent, which is how the cache's state for the uri
		// gets updated.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The list is scanned from its end, so the newest matching broadcast is returned.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		throw new AssertionError("no broadcast " + action);
	}

	/** For work on other threads: waits until its broadcasts have set the state. */
	private void awaitStatus(String uri, CacheItem.CacheState state) throws InterruptedException {
		// The wait is at most 500 rounds of 10 ms, about 5 s, before the assertion reports the
		// last state.
		for (int i = 0; i < 500 && cache.getStatus(uri) != state; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(state, cache.getStatus(uri));
	}

	@Test
	public void downloadStoresTheServedFileInTheCacheFolder() throws IOException {
		String uri = base + "/track.mp3";
		send(DOWNLOAD, uri);
		// QUEUED is set by the command itself, before any worker has run.
		assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(uri));
		runStartedService();

		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
		String path = lastBroadcast("com.garbevik.acdc.AudioCache.broadcast.DOWNLOADED")
				.getStringExtra("com.garbevik.acdc.extra.TO_PATH");
		assertTrue(path.startsWith(app.getCacheDir().getPath()));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void aMissingFileOrAnHtmlPageEndsInErrorWithoutAFile() {
		// The missing file gets a 404 and the page has an HTML content type. Both must end in
		// ERROR with neither the file nor its .part copy left behind.
		for (String uri : new String[] {base + "/missing.mp3", base + "/page.mp3"}) {
			// Clearing first makes lastBroadcast find this round's ERROR rather than the one from
			// the previous round.
			shadowOf(app).clearBroadcastIntents();
			send(DOWNLOAD, uri);
			runStartedService();
			assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
			lastBroadcast("com.garbevik.acdc.AudioCache.broadcast.ERROR");
			assertFalse(new File(cache.getFilePath(uri)).exists());
			assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
		}
	}

	@Test
	public void cancellingARunningDownloadLeavesNoFile() throws InterruptedException {
		String uri = base + "/slow.mp3";
		send(DOWNLOAD, uri);
		// Started for real: the download runs on the service's worker thread.
		ServiceController<FileDownloader> downloader = Robolectric
				.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		awaitStatus(uri, CacheItem.CacheState.DOWNLOADING);
		// cancelDownload starts a service command of its own, and that command is handed to the
		// running downloader as startId 2.
		cache.cancelDownload(uri);
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		awaitStatus(uri, CacheItem.CacheState.CANCELLED);

		assertFalse(new File(cache.getFilePath(uri)).exists());
		assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws InterruptedException {
		String uri = base + "/track.mp3";
		send(DOWNLOAD, uri);
		runStartedService();
		File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());

		send("com.garbevik.acdc.AudioCache.action.DELETE", uri);
		// The delete finishes off the test thread, so its end is awaited; a deleted item is back
		// in READY.
		awaitStatus(uri, CacheItem.CacheState.READY);
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
		assertEquals(uri, lastBroadcast("com.garbevik.acdc.AudioCache.broadcast.DELETED")
				.getStringExtra("com.garbevik.acdc.extra.FROM_URI"));
	}

	@Test
	public void aDeleteThatEndsAfterTheServiceIsGoneStillRemovesTheFile() throws InterruptedException {
		String uri = base + "/track.mp3";
		send(DOWNLOAD, uri);
		runStartedService();
		File file = new File(cache.getFilePath(uri));

		send("com.garbevik.acdc.AudioCache.action.DELETE", uri);
		// The service is destroyed while the delete may still be running. The loop waits up to
		// about 5 s for a DELETED broadcast.
		controller.destroy();
		for (int i = 0; i < 500 && shadowOf(app).getBroadcastIntents().stream()
				.noneMatch(sent -> sent.getAction().endsWith(".DELETED")); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(file.exists());
		assertEquals(uri, lastBroadcast("com.garbevik.acdc.AudioCache.broadcast.DELETED")
				.getStringExtra("com.garbevik.acdc.extra.FROM_URI"));
	}

	@Test
	public void switchingBackAfterASaveRestoresTheItems() {
		String uri = base + "/track.mp3";
		cache.switchCache("Audio233264_cache.dat");
		runStartedService(); // no file yet: loads an empty map
		// The state and progress are set directly, without a download, so that only the save and
		// load are tested.
		cache.setStatus(uri, CacheItem.CacheState.QUEUED);
		cache.setProgress(uri, 1234);

		cache.switchCache("Audio233265_cache.dat");
		runStartedService(); // saves Audio233264_cache.dat
		runStartedService(); // then loads Audio233265_cache.dat
		assertFalse(cache.contains(uri));

		cache.switchCache("Audio233264_cache.dat");
		// As in the switch above, first the current file, Audio233265_cache.dat, is saved and then
		// Audio233264_cache.dat is loaded.
		runStartedService();
		runStartedService();
		assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(uri));
		// The progress as well as the state comes back from the saved file.
		assertEquals(1234, cache.getItem(uri).progress);
	}
}
