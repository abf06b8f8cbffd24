package com.garbevik.acdc;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file: any of them is null when the file does not have it.
 */
public final class TrackInfo {
	public final String artist;
	public final String album;
	public final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags of the retriever's data source.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		return new TrackInfo(
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}
}
