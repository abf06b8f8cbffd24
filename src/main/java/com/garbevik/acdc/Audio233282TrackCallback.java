/*
 * Handles a track lookup result for one item. It removes the owner's dialog 3, clears infoTask and
 * fills the track-info fields before dialog 2 opens. Artist, album and year come from trackInfo,
 * or become empty strings when it is null.
 */
package com.garbevik.acdc;

final class Audio233282TrackCallback implements TrackCallback {
    final Audio233282 owner;
    final AudioItem item;

    Audio233282TrackCallback(Audio233282 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is blanked on every result, so a value from an earlier display does
        // not remain.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position is reset before showingTrackInfo is set and the item cleared.
        // Dialog 2 opens only after both steps.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
