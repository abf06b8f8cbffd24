/*
 * PlaylistCallback for one AudioItem of an Audio233270. Loaded TrackInfo2 goes with the item to
 * showTrackInfo, and a failed load only updates lastHtml.
 */
package com.garbevik.acdc;

final class Audio233270TrackInfoCallback implements RemoteTrackInfoTask.PlaylistCallback {
    final Audio233270 owner;
    final AudioItem item;

    Audio233270TrackInfoCallback(Audio233270 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -1 and -3 store the url in lastHtml; every other code is ignored.
        switch (code) {
            default:
                break;
            case -1:
            case -3:
                // The url of the latest -1 or -3 error replaces any earlier one, and no dialog or
                // message follows.
                this.owner.lastHtml = url;
                break;
        }
    }
}
