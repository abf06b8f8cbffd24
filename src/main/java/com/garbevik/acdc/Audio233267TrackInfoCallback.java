/*
 * PlaylistCallback bound to one Audio233267 and one AudioItem. Loaded TrackInfo2 goes with the
 * item to showTrackInfoDialog, while a failed load changes only the owner's lastBadHtml.
 */
package com.garbevik.acdc;

final class Audio233267TrackInfoCallback
	implements RemoteTrackInfoTask.PlaylistCallback {
    Audio233267TrackInfoCallback(Audio233267 audio, AudioItem item) {
    	owner = audio;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        owner.showTrackInfoDialog(item, trackInfo2);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -1 and -3 keep the url as lastBadHtml; any other error code is ignored.
        switch (code) {
        case -1: 
            // Cases -1 and -3 do the same thing, and a later error overwrites the url kept from an
            // earlier one.
            owner.lastBadHtml = url;
	        break;
        case -3: 
            owner.lastBadHtml = url;
	        break;
        	default:
        		break;
        }
    }
    final Audio233267 owner;
    final AudioItem item;
}
