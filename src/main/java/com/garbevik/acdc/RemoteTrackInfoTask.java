package com.garbevik.acdc;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up the status of a live stream. execute takes the stream's url; the task fetches the 7.html
 * page at the root of the stream's Shoutcast server. The callback always gets onTrackInfo, with
 * TrackInfo2.empty() when the lookup failed, so the screen's waiting dialog closes. A failure is
 * first reported through onError with the url given to execute.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<TrackInfo2> {
	private static final String TAG = "RemoteTrackInfoTask";

	/** The page could not be fetched: no connection, or an answer other than 200 OK. */
	public static final int ERROR_FETCH = -1;
	/** The page holds no status line, so the server is not a Shoutcast server. */
	public static final int ERROR_PARSE = -3;

	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * Receives the result on the main thread.
	 */
	public interface PlaylistCallback {
		void onTrackInfo(TrackInfo2 info);

		void onError(String url, int code);
	}

	private final PlaylistCallback callback;
	private String url;
	private int error;

	public RemoteTrackInfoTask(PlaylistCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo2 doInBackground(Object... params) {
		url = (String) params[0];
		String page;
		try {
			page = fetch(new URL(new URL(url), "/7.html"));
		} catch (IOException e) {
			Log.w(TAG, "Cannot fetch the status of " + url, e);
			error = ERROR_FETCH;
			return TrackInfo2.empty();
		}
		TrackInfo2 info = TrackInfo2.parse(page);
		if (info == null) {
			error = ERROR_PARSE;
			return TrackInfo2.empty();
		}
		return info;
	}

	private static String fetch(URL page) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast servers send the page only to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(TrackInfo2 result) {
		if (error != 0) {
			callback.onError(url, error);
		}
		callback.onTrackInfo(result);
	}
}
