package com.garbevik.acdc;

import java.io.File;

/**
 * When the audio cache may be used. Downloads go below the app's cache folder (see
 * AudioCacheMap.getCacheDirectory), so what counts is whether that folder can be read and written.
 */
public final class CacheSettings {

	private CacheSettings() {
	}

	/**
	 * The cache folder can be read, so files marked downloaded can still be found there.
	 */
	public static boolean isCacheEnabled() {
		return cacheFolder().canRead();
	}

	/**
	 * Files may be downloaded to and deleted from the cache folder.
	 */
	public static boolean isAllowed() {
		return isCacheEnabled() && cacheFolder().canWrite();
	}

	/**
	 * Queued tracks are not downloaded on their own: a download starts only when one is asked for.
	 */
	public static boolean isAutoDownloadEnabled() {
		return false;
	}

	private static File cacheFolder() {
		return new File(System.getProperty("java.io.tmpdir"));
	}
}
