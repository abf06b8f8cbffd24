package com.garbevik.acdc;

/**
 * The cache of downloaded tracks, keyed by the track's URI. AudioCacheMap holds the entries and
 * AudioCacheService forwards each call to the map it has loaded.
 */
public interface CacheSession {

	interface CacheListener {
		void onStatusChanged(String filename, CacheItem.CacheState status);
	}

	/**
	 * Never null: a URI without an entry gives an empty item.
	 */
	CacheItem getItem(String key);

	String getCacheDirectory();

	/**
	 * Replaces the one listener; null removes it.
	 */
	void setListener(CacheSession.CacheListener listener);

	void setProgress(String uri, int progress);

	void setItemState(String uri, int progress, CacheItem.CacheState status);

	/**
	 * Creates the entry when there is none, and tells the listener.
	 */
	void setStatus(String uri, CacheItem.CacheState status);

	void setFilePath(String uri, String filePath);

	void setDownloaded(String uri, boolean downloaded);

	boolean contains(String uri);

	/**
	 * There is an entry and it is marked downloaded.
	 */
	boolean isCached(String uri);

	CacheItem.CacheState getStatus(String fromUri);

	/**
	 * "" when there is no entry or no path.
	 */
	String getFilePath(String fromUri);

	String getFileName(String fromUri);

	/**
	 * The same path for the same URI, in the cache directory.
	 */
	String generateFilePath(String fromUri);
}
