package com.garbevik.acdc;

/**
 * Only response statuses -1 and -3 keep the url in lastBadHtml; any other status is ignored.
 */
final class Audio233276TrackInfoCallback implements RemoteTrackInfoTask.PlaylistCallback {
	final Audio233276 owner;

	final AudioItem item;

	Audio233276TrackInfoCallback(Audio233276 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	@Override
	public final void onError(String url, int code) {
		switch (code) {
			case -1:
			case -3: {
				owner.lastBadHtml = url;
			}
		}
	}
	@Override
	public final void onTrackInfo(TrackInfo2 track) {
		owner.showTrackInfo(item, track);
	}
}
