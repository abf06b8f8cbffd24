/*
 * Passes a lookup result for one item to the owner's showTrackInfo, and records the url of certain
 * failures in lastBadHtml.
 */
package com.garbevik.acdc;

final class Audio233282TrackInfoCallback implements RemoteTrackInfoTask.PlaylistCallback {
    final Audio233282 owner;
    final AudioItem item;

    Audio233282TrackInfoCallback(Audio233282 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Any code other than -3 or -1 falls out of the switch and leaves lastBadHtml as it was.
        switch (code) {
            // only these codes keep the url
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
        }
    }
}
