/*
 * Turns one lookup result for an item into Audio233267's dialog 2. The item supplies the title and
 * description, and the TrackInfo supplies artist, album and year when it is not null.
 */
package com.garbevik.acdc;

final class Audio233267TrackCallback
	implements TrackCallback {
    Audio233267TrackCallback(Audio233267 audio, AudioItem item) {
    	owner = audio;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 first, then fills the info fields, and shows dialog 2 only after
        // the scroll offset is reset.
        owner.removeDialog(3);
        // The finished task is dropped first; pendingTrackItem is cleared only just before the
        // dialog opens.
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year to empty strings, so neither null nor an
        // earlier track's values show.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is blanked for every result, since a TrackInfo carries none.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
    final Audio233267 owner;
    final AudioItem item;
}
