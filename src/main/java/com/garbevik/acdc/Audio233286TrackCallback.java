package com.garbevik.acdc;

/**
 * A callback which responds to getting track info
 */
final class Audio233286TrackCallback implements TrackCallback {
    final Audio233286 activity;
    final AudioItem item;

    Audio233286TrackCallback(Audio233286 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * @param trackInfo The track info found, or null
     */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingTask = null;
        // The title and description always come from the item; only artist, album and year come
        // from trackInfo.
        activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        // All track info fields are set before dialog 2 is shown.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
