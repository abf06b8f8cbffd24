package com.garbevik.acdc;

/**
 * Only response statuses -1 and -3 keep the url in lastBadHtml; any other status is ignored.
 */
final class Audio233276TrackInfoCallback implements RemoteTrackInfoTask.PlaylistCallback {
	final Audio233276 this$0;

	final AudioItem val$item;

	Audio233276TrackInfoCallback(Audio233276 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}
	@Override
	public final void onError(String url, int code) {
		switch (code) {
			case -1:
			case -3: {
				this$0.lastBadHtml = url;
			}
		}
	}
	@Override
	public final void onTrackInfo(TrackInfo2 track) {
		this$0.showTrackInfo(val$item, track);
	}
}
