package com.garbevik.acdc;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * Kind of a track, named by the tokens of the AudioNNNNNN_track_types arrays.
	 */
	public enum TrackType {
		/** A file in the app's assets, relative to the playlist folder. */
		ASSET,
		/** An audio file on the network, which the cache can download. */
		FILE,
		/** A live stream; its status page gives the track info. */
		STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	public final String title;
	public final String description;
	public final String url;
	public final String artist;
	public final String album;
	public final String year;
	public final TrackType type;

	AudioItem(String title, String description, String url, TrackType type) {
		this(title, description, url, type, null, null, null);
	}

	AudioItem(String title, String description, String url, TrackType type,
			String artist, String album, String year) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.type = type;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Placeholder that matches no list item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Null-safe: false when either item is null.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return null != a && a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other) {
		return this == other || (null != other && type == other.type
				&& TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title));
	}

	public boolean isAsset() {
		return TrackType.ASSET == type;
	}

	/**
	 * A remote file, which the cache may download.
	 */
	public boolean isCacheable() {
		return TrackType.FILE == type;
	}

	/**
	 * The url is a network address, worth appending to a shared text.
	 */
	public boolean showsUrl() {
		return TrackType.ASSET != type && !TextUtils.isEmpty(url);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(url);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
