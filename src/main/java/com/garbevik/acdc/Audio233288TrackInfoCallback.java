/*
 * Receives a TrackInfo result for one item and publishes it to the owner. It removes dialog 3,
 * clears the task reference, takes title and description from the item, blanks shoutcast, resets
 * scroll, clears the pending item, and finally opens dialog 2 once every field is set.
 */
package com.garbevik.acdc;

final class Audio233288TrackInfoCallback implements TrackCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }

    Audio233288TrackInfoCallback(Audio233288 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    private final Audio233288 owner;
    private final AudioItem item;
}
