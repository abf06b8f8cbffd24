package com.garbevik.acdc;

/**
 * Callback that shows fetched track info for the item on the owning screen.
 */
final class Audio233269TrackInfoCallback
	implements RemoteTrackInfoTask.PlaylistCallback {
    Audio233269TrackInfoCallback(Audio233269 audio, AudioItem audioitem) {
    	owner = audio;
    	item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        owner.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -1 and -3 keep the text as lastBadHtml; any other error code is ignored.
        switch (i) {
        case -1: 
            owner.lastBadHtml = s;
	        break;
        case -3: 
            owner.lastBadHtml = s;
	        break;
        	default:
        		break;
        }
    }
    final Audio233269 owner;
    final AudioItem item;
}
