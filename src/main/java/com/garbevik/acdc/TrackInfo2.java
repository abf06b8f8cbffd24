package com.garbevik.acdc;

/**
 * The status of a live stream as its Shoutcast server reports it on the 7.html page: one line of
 * seven comma separated values, currentlisteners,streamstatus,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle.
 */
public final class TrackInfo2 {
	private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero when the stream is online. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	TrackInfo2(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The result of a lookup that found nothing. The screens compare with it by reference.
	 */
	public static TrackInfo2 empty() {
		return EMPTY;
	}

	/**
	 * Never null.
	 */
	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads the line inside the page's body. Returns null when the page holds no such line. The song
	 * title is the rest of the line, so it may contain commas.
	 */
	static TrackInfo2 parse(String page) {
		String text = page;
		String lower = page.toLowerCase(java.util.Locale.US);
		int body = lower.indexOf("<body>");
		if (body >= 0) {
			int end = lower.indexOf("</body>", body);
			text = page.substring(body + "<body>".length(), (end >= 0) ? end : page.length());
		}
		String[] values = text.trim().split(",", 7);
		if (values.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(values[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new TrackInfo2(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
				values[6]);
	}
}
