package com.garbevik.acdc;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one URL to a file per intent, on the IntentService worker thread, and reports
 * DOWNLOADING, DOWNLOADED, CANCELLED or ERROR as broadcasts that carry the FROM_URI it was given.
 * The file is written beside its target as ".part" and renamed when complete, so no partial file
 * is left under the target name.
 */
public class FileDownloader extends IntentService {

	private static final int MAX_REDIRECTS = 5;

	/**
	 * URIs whose downloads are to stop. onStartCommand adds them on the main thread, so a CANCEL
	 * reaches the download running in onHandleIntent and any request for that URI queued before it.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent && "com.garbevik.acdc.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("com.garbevik.acdc.extra.FROM_URI");
			if (null != fromUri) {
				cancelled.add(fromUri);
			}
		}
		// CANCEL is still queued. When onHandleIntent reaches it, every request sent before it is
		// done, so the URI is taken off the list there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		String fromUri = intent.getStringExtra("com.garbevik.acdc.extra.FROM_URI");
		if ("com.garbevik.acdc.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelled.remove(fromUri);
			return;
		}
		if (cancelled.contains(fromUri)) {
			broadcastCancelled(fromUri);
		} else {
			download(fromUri, intent.getStringExtra("com.garbevik.acdc.extra.TO_PATH"),
					intent.getStringExtra("com.garbevik.acdc.extra.ACCEPT_HEADER"),
					intent.getStringArrayListExtra("com.garbevik.acdc.extra.UNACCEPTABLE_MIME_TYPES"),
					intent.getBooleanExtra("com.garbevik.acdc.extra.AUTOPLAY", false));
		}
	}

	private void download(String fromUri, String toPath, String accept,
			ArrayList<String> unacceptableMimeTypes, boolean autoplay) {
		File file = new File(toPath);
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			URL url = new URL(fromUri);
			// Redirects are followed here, because HttpURLConnection does not follow one from http
			// to https by itself.
			for (int redirects = 0; ; redirects++) {
				URLConnection opened = url.openConnection();
				if (!(opened instanceof HttpURLConnection)) {
					broadcastError(fromUri, "Not an http address: " + fromUri);
					return;
				}
				connection = (HttpURLConnection) opened;
				connection.setInstanceFollowRedirects(false);
				if (null != accept) {
					connection.setRequestProperty("Accept", accept);
				}
				int code = connection.getResponseCode();
				String location = connection.getHeaderField("Location");
				if (code < 300 || code >= 400 || null == location || redirects == MAX_REDIRECTS) {
					break;
				}
				connection.disconnect();
				url = new URL(url, location);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(fromUri, code + " " + connection.getResponseMessage());
				return;
			}
			String mimeType = connection.getContentType();
			if (null != mimeType && null != unacceptableMimeTypes) {
				mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
				for (String unacceptable : unacceptableMimeTypes) {
					if (mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
						broadcastError(fromUri, "Unacceptable content type " + mimeType);
						return;
					}
				}
			}
			File folder = file.getParentFile();
			if (null != folder) {
				folder.mkdirs();
			}
			broadcastDownloading(fromUri, toPath);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (cancelled.contains(fromUri)) {
						break;
					}
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled.contains(fromUri)) {
				part.delete();
				broadcastCancelled(fromUri);
			} else if (part.renameTo(file)) {
				broadcastDownloaded(fromUri, toPath, autoplay);
			} else {
				part.delete();
				broadcastError(fromUri, "Unable to write " + toPath);
			}
		} catch (IOException e) {
			part.delete();
			broadcastError(fromUri, e.toString());
		} finally {
			if (null != connection) {
				connection.disconnect();
			}
		}
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent broadcast = new Intent("com.garbevik.acdc.FileDownloader.broadcast.DOWNLOADING");
		broadcast.putExtra("com.garbevik.acdc.extra.TO_PATH", toPath);
		send(broadcast, fromUri);
	}

	private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent broadcast = new Intent("com.garbevik.acdc.FileDownloader.broadcast.DOWNLOADED");
		broadcast.putExtra("com.garbevik.acdc.extra.TO_PATH", toPath);
		broadcast.putExtra("com.garbevik.acdc.extra.AUTOPLAY", autoplay);
		send(broadcast, fromUri);
	}

	private void broadcastCancelled(String fromUri) {
		send(new Intent("com.garbevik.acdc.FileDownloader.broadcast.CANCELLED"), fromUri);
	}

	private void broadcastError(String fromUri, String message) {
		Intent broadcast = new Intent("com.garbevik.acdc.FileDownloader.broadcast.ERROR");
		broadcast.putExtra("com.garbevik.acdc.extra.ERROR_MESSAGE", message);
		send(broadcast, fromUri);
	}

	private void send(Intent broadcast, String fromUri) {
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("com.garbevik.acdc.extra.FROM_URI", fromUri);
		sendBroadcast(broadcast);
	}
}
