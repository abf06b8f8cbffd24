package com.garbevik.acdc;

/**
 * One entry of the audio cache, kept by AudioCacheMap under the track's URI. The screens read
 * downloaded and state directly.
 */
public class CacheItem {

	/**
	 * The names are sent as text in the STATUS extra of AudioCacheService's broadcasts.
	 */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STOPPED, PLAYING, STREAMING, PAUSED
	}

	/**
	 * A downloaded file exists for this entry.
	 */
	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	/**
	 * The stored playback position of the track.
	 */
	public int progress;
	/**
	 * The local file the track is downloaded to, "" when none is set.
	 */
	public String filePath = "";

	/**
	 * The item given for a URI the cache has no entry for. Each call returns a new one.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
