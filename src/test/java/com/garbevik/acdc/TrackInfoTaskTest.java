/*
 * Tests three background lookups that report track details through callbacks: RemoteTrackInfoTask
 * fetching a stream server's status page over HTTP, AssetTrackInfoTask reading tags from an asset,
 * and LocalTrackInfoTask reading from a file path. Both callbacks append to the shared results
 * list, which run clears, fills by executing the task and waiting, and returns. A local HttpServer
 * on a free port answers from the page field on each request, so one test can change the reply
 * between runs. ShadowMediaMetadataRetriever supplies the tags or exceptions the file tasks see.
 */
package com.garbevik.acdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/** What the task delivered, in order. */
	private final List<Object> results = new ArrayList<Object>();
	/**
	 * The server's handler thread reads this while the test thread changes it between runs.
	 */
	private volatile String page;

	/**
	 * Errors are stored as "url code" strings so a test can compare them with one assertEquals.
	 */
	private final RemoteTrackInfoTask.PlaylistCallback streamCallback = new RemoteTrackInfoTask.PlaylistCallback() {
		@Override
		public void onTrackInfo(TrackInfo2 info) {
			results.add(info);
		}

		@Override
		public void onError(String url, int code) {
			results.add(url + " " + code);
		}
	};

	private final TrackCallback fileCallback = new TrackCallback() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			results.add(info);
		}
	};

	/** Runs the task as a screen does, waits for the background work, then delivers on the main looper. */
	private List<Object> run(TrackInfoTask<?> task, Object param) throws Exception {
		results.clear();
		task.execute(param);
		// get waits up to 10 seconds for the background work and throws on timeout; idling the
		// main looper then delivers the callbacks posted there.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return results;
	}

	/** A server on 127.0.0.1 whose /7.html answers with page, or 404 when page is null. */
	private HttpServer startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back later through getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			String body = page;
			if (body == null) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] bytes = body.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void streamStatusIsReadFromTheServersStatusLine() throws Exception {
		HttpServer server = startServer();
		try {
			// The expected fields follow the comma-separated order current listeners, online,
			// peak, max, unique and bitrate, and the title keeps everything after the sixth comma,
			// so "Band - Song, live" keeps its own comma.
			page = "<html><head></head><body>3,1,12,100,2,128,Band - Song, live</body></html>";
			// The server answers only under /7.html, so success requires the task to fetch that
			// page on the stream's host and port rather than the stream path.
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
			List<Object> got = run(new RemoteTrackInfoTask(streamCallback), url);
			assertEquals(1, got.size());
			TrackInfo2 info = (TrackInfo2) got.get(0);
			assertEquals(3, info.currentListeners);
			assertEquals(1, info.online);
			assertEquals(12, info.peakListeners);
			assertEquals(100, info.maxListeners);
			assertEquals(2, info.uniqueListeners);
			assertEquals(128, info.bitrate);
			assertEquals("Band - Song, live", info.getSongTitle());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void failedStreamLookupsReportTheUrlThenEndEmpty() throws Exception {
		HttpServer server = startServer();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			// A page without the status numbers is a parse error, while a 404 is a fetch error.
			page = "<html><body>It works!</body></html>";
			assertStreamError(url, RemoteTrackInfoTask.ERROR_PARSE);
			page = null;
			assertStreamError(url, RemoteTrackInfoTask.ERROR_FETCH);
		} finally {
			server.stop(0);
		}
		// Nothing listens on the port any more: the connection is refused.
		assertStreamError(url, RemoteTrackInfoTask.ERROR_FETCH);
	}

	private void assertStreamError(String url, int code) throws Exception {
		List<Object> got = run(new RemoteTrackInfoTask(streamCallback), url);
		// A failed lookup delivers two results: the error first, then the shared empty TrackInfo2
		// instance, checked by identity.
		assertEquals(2, got.size());
		assertEquals(url + " " + code, got.get(0));
		assertSame(TrackInfo2.empty(), got.get(1));
	}

	@Test
	public void fileTagsAreReadAndUnreadableFilesGiveNull() throws Exception {
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		AssetFileDescriptor tagged = assets.openFd("audio/tone_a.wav");
		// The descriptor, offset and length must match the data source the task hands the
		// retriever for these tags to be found.
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		TrackInfo info = (TrackInfo) run(new AssetTrackInfoTask(fileCallback), tagged).get(0);
		assertEquals("Artist", info.artist);
		assertEquals("Album", info.album);
		assertEquals("1999", info.year);

		// A file the retriever rejects still answers, with null, so the waiting dialog closes.
		String path = "/sdcard/missing.mp3";
		// The shadow retriever throws for this path, standing for a file it cannot read.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
		List<Object> got = run(new LocalTrackInfoTask(fileCallback), path);
		assertEquals(1, got.size());
		assertNull(got.get(0));
	}
}
