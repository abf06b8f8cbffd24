package com.garbevik.acdc;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries, by track URI. It travels in intents to AudioCacheSaver and back from
 * AudioCacheLoader, so it is Parcelable; it must not also be Serializable, or
 * Intent.putExtra(String, AudioCacheMap) is ambiguous. The listener is neither parcelled nor saved.
 */
public class AudioCacheMap implements CacheSession, Parcelable {

	/**
	 * Shared instance, compared by reference. Its setters do nothing, so it stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private static final int FILE_VERSION = 1;

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheSession.CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * The entry to change, created when there is none; null for EMPTY.
	 */
	private CacheItem edit(String uri) {
		if (this == EMPTY) {
			return null;
		}
		CacheItem item = items.get(uri);
		if (null == item) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return null != item ? item : CacheItem.empty();
	}

	/**
	 * Android sets java.io.tmpdir to the app's cache folder (Context.getCacheDir()) when the
	 * process starts, so the map finds that folder without a Context.
	 */
	@Override
	public String getCacheDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "acdc").getAbsolutePath();
	}

	@Override
	public synchronized void setListener(CacheSession.CacheListener listener) {
		if (this != EMPTY) {
			this.listener = listener;
		}
	}

	@Override
	public synchronized void setProgress(String uri, int progress) {
		CacheItem item = edit(uri);
		if (null != item) {
			item.progress = progress;
		}
	}

	@Override
	public synchronized void setItemState(String uri, int progress, CacheItem.CacheState status) {
		CacheItem item = edit(uri);
		if (null != item) {
			item.progress = progress;
			item.state = status;
			if (null != listener) {
				listener.onStatusChanged(uri, status);
			}
		}
	}

	@Override
	public synchronized void setStatus(String uri, CacheItem.CacheState status) {
		CacheItem item = edit(uri);
		if (null != item) {
			item.state = status;
			if (null != listener) {
				listener.onStatusChanged(uri, status);
			}
		}
	}

	@Override
	public synchronized void setFilePath(String uri, String filePath) {
		CacheItem item = edit(uri);
		if (null != item) {
			item.filePath = null != filePath ? filePath : "";
		}
	}

	@Override
	public synchronized void setDownloaded(String uri, boolean downloaded) {
		CacheItem item = edit(uri);
		if (null != item) {
			item.downloaded = downloaded;
		}
	}

	@Override
	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return null != item && item.downloaded;
	}

	@Override
	public synchronized CacheItem.CacheState getStatus(String fromUri) {
		return getItem(fromUri).state;
	}

	@Override
	public synchronized String getFilePath(String fromUri) {
		return getItem(fromUri).filePath;
	}

	@Override
	public synchronized String getFileName(String fromUri) {
		String path = getFilePath(fromUri);
		return new File(path.length() > 0 ? path : generateFilePath(fromUri)).getName();
	}

	/**
	 * The URI's last path segment, without query, made safe as a file name. The prefix from the
	 * URI's hash keeps tracks with the same name at different addresses apart.
	 */
	@Override
	public String generateFilePath(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		if (null == name || name.length() == 0) {
			name = "audio";
		}
		name = Integer.toHexString(fromUri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		return getCacheDirectory() + File.separator + name;
	}

	/**
	 * For AudioCacheSaver: a version number, the count, then uri, path, state name, downloaded
	 * flag and progress of each entry.
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(FILE_VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filePath);
			out.writeUTF(item.state.name());
			out.writeBoolean(item.downloaded);
			out.writeInt(item.progress);
		}
	}

	/**
	 * For AudioCacheLoader: reads what write wrote. Another version or an unknown state name
	 * throws.
	 */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		if (in.readInt() != FILE_VERSION) {
			throw new IOException("Unknown cache file version");
		}
		AudioCacheMap cache = new AudioCacheMap();
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = cache.edit(in.readUTF());
			item.filePath = in.readUTF();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.downloaded = in.readBoolean();
			item.progress = in.readInt();
		}
		return cache;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.filePath);
			dest.writeString(item.state.name());
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap cache = new AudioCacheMap();
			for (int count = source.readInt(); count > 0; count--) {
				CacheItem item = cache.edit(source.readString());
				item.filePath = source.readString();
				item.state = CacheItem.CacheState.valueOf(source.readString());
				item.downloaded = source.readInt() != 0;
				item.progress = source.readInt();
			}
			return cache;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
