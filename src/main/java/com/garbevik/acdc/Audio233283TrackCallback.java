package com.garbevik.acdc;

/**
 * Shows the track dialog using the received track info.
 */
final class Audio233283TrackCallback implements TrackCallback {
    final AudioItem val$a;
    final Audio233283 this$0;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first so it is not left open under dialog 2.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$a.title;
        // A null trackInfo leaves artist, album and year empty rather than null.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        // Every dialog field is filled before showDialog(2) is called.
        this$0.showingTrackInfo = true;
        this$0.gettingTrackItem = null;
        this$0.showDialog(2);
    }

    Audio233283TrackCallback(Audio233283 audio233283, AudioItem audioitem) {
        this$0 = audio233283;
        val$a = audioitem;
    }
}
