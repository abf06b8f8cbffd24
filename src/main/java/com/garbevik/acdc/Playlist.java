package com.garbevik.acdc;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a play order for shuffle and a repeat mode.
 * PlaylistBuilder makes one from a screen's four resource arrays, PlaylistLoader keeps one in a
 * private JSON file. Screens, the playback service and the playlist managers share instances, so
 * the item methods are synchronized.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * Why the list moves on: a user's request, or the end of the track.
	 */
	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	/**
	 * Bundled tracks are assets in this folder: an asset url "a.wav" opens as "audio/a.wav".
	 */
	static final String ASSET_FOLDER = "audio";

	/**
	 * Metadata the playlist managers carry from the shell playlist into the expanded one. The
	 * builder and the playlist have a String field of each name, and the file keeps them.
	 */
	private static final String[] METADATA = {
			"description", "author", "link", "image", "autoPlay", "metaTitle", "metaAuthor",
			"metaDisplay", "metaDescription", "creator", "info", "annotation", "version",
			"createdAt", "genre", "artwork", "album", "artist", "maxAge", "type", "extras",
			"metadata", "settings", "options", "properties", "tags", "category", "subtitle",
			"created", "modified" };

	public String id;
	public String title;
	public String folder;
	public ExpandMode expandMode;
	public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public volatile RepeatMode repeatMode = RepeatMode.OFF;
	/** The service's playback state, mirrored by the screens. */
	public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/** The current index, -1 when no track is selected. */
	private int currentIndex = -1;
	public String description, author, link, image, autoPlay, metaTitle, metaAuthor, metaDisplay,
			metaDescription, creator, info, annotation, version, createdAt, genre, artwork, album,
			artist, maxAge, type, extras, metadata, settings, options, properties, tags, category,
			subtitle, created, modified;

	private final List<AudioItem> items;
	/** Shuffled play order: the track index at each position. Null until shuffle() runs. */
	private int[] order;
	private final Random random = new Random();

	private Playlist(List<AudioItem> items) {
		this.items = items;
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	public synchronized void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public synchronized AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Null for an index out of range.
	 */
	public synchronized AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public synchronized boolean isValidIndex(int index) {
		return 0 <= index && index < items.size();
	}

	public synchronized boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public synchronized String urlAt(int index) {
		AudioItem item = getItem(index);
		return null == item ? null : item.url;
	}

	/**
	 * The index of this very item, else of the first item that is the same track; -1 if none.
	 */
	public synchronized int indexOf(AudioItem item) {
		int index = items.indexOf(item);
		for (int i = 0; -1 == index && i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				index = i;
			}
		}
		return index;
	}

	public synchronized int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(url, items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A new random play order. The current track leads it, so every other track plays before it
	 * comes round again. The visible order of the items does not change.
	 */
	public synchronized void shuffle() {
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			int j = random.nextInt(i + 1);
			order[i] = order[j];
			order[j] = i;
		}
		int position = -1;
		for (int i = 0; i < order.length; i++) {
			if (currentIndex == order[i]) {
				position = i;
			}
		}
		if (0 < position) {
			order[position] = order[0];
			order[0] = currentIndex;
		}
	}

	/**
	 * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it. Past the
	 * last track ALL_TRACKS wraps to the first; otherwise the index stays and false is returned.
	 */
	public synchronized boolean advance(AdvanceReason reason) {
		if (AdvanceReason.COMPLETED == reason && RepeatMode.ONE_TRACK == repeatMode
				&& isValidIndex(currentIndex)) {
			return true;
		}
		return moveTo(positionOf(currentIndex) + 1);
	}

	/**
	 * Moves to the previous track in play order; before the first, ALL_TRACKS wraps to the last.
	 * Without a current track it selects the first.
	 */
	public synchronized boolean previous() {
		int position = positionOf(currentIndex);
		return moveTo(-1 == position ? 0 : position - 1);
	}

	private boolean moveTo(int position) {
		int count = items.size();
		if (0 == count || ((position < 0 || position >= count) && RepeatMode.ALL_TRACKS != repeatMode)) {
			return false;
		}
		position = (position + count) % count;
		currentIndex = ShuffleMode.SHUFFLE == shuffleMode ? playOrder()[position] : position;
		return true;
	}

	private int positionOf(int index) {
		if (ShuffleMode.SHUFFLE != shuffleMode || !isValidIndex(index)) {
			return isValidIndex(index) ? index : -1;
		}
		int[] playOrder = playOrder();
		for (int position = 0; position < playOrder.length; position++) {
			if (index == playOrder[position]) {
				return position;
			}
		}
		return -1;
	}

	private int[] playOrder() {
		if (null == order || order.length != items.size()) {
			shuffle();
		}
		return order;
	}

	/**
	 * The same logical playlist: this instance, or a list with the same id.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return null != other && (this == other || TextUtils.equals(id, other.id));
	}

	/**
	 * This very instance.
	 */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/**
	 * Called by the screens before they compare their list with the service's. The comparisons
	 * read the lists as they are, so there is nothing to prepare.
	 */
	public static void prepare() {
	}

	/**
	 * Whether a screen's resource playlist has entries on the network (remote files or live
	 * streams). Such a list goes through the screen's playlist manager, which expands it into a file
	 * kept for a day and expands it again on Refresh. A list of bundled tracks only is built at once.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (!TextUtils.isEmpty(files[i]) && AudioItem.TrackType.ASSET != AudioItem.TrackType.valueOf(types[i])) {
				return true;
			}
		}
		return false;
	}

	private static void copyMetadata(Object from, Object to) {
		try {
			for (String name : METADATA) {
				to.getClass().getField(name).set(to, from.getClass().getField(name).get(from));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Builds a playlist from the four parallel resource arrays (files, titles, descriptions, track
	 * types). Screens build on the main thread; the managers build on their worker thread and may
	 * cancel from the main thread.
	 */
	public static class PlaylistBuilder {
		public String id;
		public String title;
		/** Class name of the activity that builds the list. */
		public String owner;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		/** Initial current index, used when valid. */
		public int currentIndex = -1;
		public String description, author, link, image, autoPlay, metaTitle, metaAuthor, metaDisplay,
				metaDescription, creator, info, annotation, version, createdAt, genre, artwork, album,
				artist, maxAge, type, extras, metadata, settings, options, properties, tags, category,
				subtitle, created, modified;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes,
				int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/**
		 * One item per entry; the types are TrackType names. Stops adding once cancelled.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			started = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				items.add(new AudioItem(titles[i], descriptions[i], files[i],
						AudioItem.TrackType.valueOf(types[i])));
			}
			return this;
		}

		/**
		 * Works with no tracks too (the screens' shell playlist).
		 */
		public Playlist build() {
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = id;
			playlist.title = title;
			playlist.folder = ASSET_FOLDER;
			playlist.expandMode = expandMode;
			if (null != shuffleMode) {
				playlist.shuffleMode = shuffleMode;
			}
			if (null != repeatMode) {
				playlist.repeatMode = repeatMode;
			}
			if (playlist.isValidIndex(currentIndex)) {
				playlist.currentIndex = currentIndex;
			}
			copyMetadata(this, playlist);
			finished = true;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !started && !finished && !cancelled;
		}

		public boolean isRunning() {
			return started && !finished && !cancelled;
		}
	}

	/**
	 * Saves a playlist to, or loads one from, a JSON file in the app's private storage. The file
	 * keeps the time it was saved, so the managers can tell a stale list.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/** The managers set CANCELLED from the main thread; nothing here overwrites it. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in ms since the epoch. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject loaded;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		private synchronized void setState(LoaderState next) {
			if (LoaderState.CANCELLED != state) {
				state = next;
			}
		}

		/**
		 * Reads the file; a missing file throws FileNotFoundException. Content that is not a saved
		 * playlist leaves the loader FAILED.
		 */
		public void load(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				for (int n; -1 != (n = in.read(buffer)) && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			if (isCancelled()) {
				return;
			}
			try {
				loaded = new JSONObject(bytes.toString("UTF-8"));
				timestamp = loaded.getLong("timestamp");
				setState(LoaderState.FINISHED);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
			}
		}

		/**
		 * The playlist of the loaded file, null before a successful load.
		 */
		public Playlist getPlaylist(Context context) {
			if (null == loaded) {
				return null;
			}
			List<AudioItem> items = new ArrayList<AudioItem>();
			JSONArray array = loaded.optJSONArray("items");
			for (int i = 0; null != array && i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				items.add(new AudioItem(item.optString("title", null), item.optString("description", null),
						item.optString("url", null), AudioItem.TrackType.valueOf(item.optString("type")),
						item.optString("artist", null), item.optString("album", null), item.optString("year", null)));
			}
			Playlist result = new Playlist(items);
			result.id = loaded.optString("id", null);
			result.title = loaded.optString("title", null);
			result.folder = loaded.optString("folder", null);
			if (loaded.has("expandMode")) {
				result.expandMode = ExpandMode.valueOf(loaded.optString("expandMode"));
			}
			result.shuffleMode = ShuffleMode.valueOf(loaded.optString("shuffleMode"));
			result.repeatMode = RepeatMode.valueOf(loaded.optString("repeatMode"));
			result.currentIndex = loaded.optInt("currentIndex", -1);
			JSONObject meta = loaded.optJSONObject("metadata");
			try {
				for (String name : METADATA) {
					Playlist.class.getField(name).set(result, meta.optString(name, null));
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			return result;
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void save(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			timestamp = System.currentTimeMillis();
			String text;
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("folder", playlist.folder);
				json.put("expandMode", null == playlist.expandMode ? null : playlist.expandMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("currentIndex", playlist.getCurrentIndex());
				JSONObject meta = new JSONObject();
				for (String name : METADATA) {
					meta.put(name, Playlist.class.getField(name).get(playlist));
				}
				json.put("metadata", meta);
				JSONArray array = new JSONArray();
				for (int i = 0; i < playlist.size(); i++) {
					AudioItem item = playlist.getItem(i);
					array.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("url", item.url).put("type", item.type.name()).put("artist", item.artist)
							.put("album", item.album).put("year", item.year));
				}
				json.put("items", array);
				text = json.toString();
			} catch (JSONException | ReflectiveOperationException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			}
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			setState(LoaderState.FINISHED);
		}

		public boolean isCancelled() {
			return LoaderState.CANCELLED == state;
		}

		public boolean hasFailed() {
			return LoaderState.FAILED == state;
		}

		public boolean isPending() {
			return LoaderState.PENDING == state;
		}

		public boolean isRunning() {
			return LoaderState.RUNNING == state;
		}
	}
}
