package com.garbevik.acdc;

/**
 * Forwards remote track info for item to the activity.
 */
final class Audio233270TrackInfoCallback implements RemoteTrackInfoTask.PlaylistCallback {
    final Audio233270 this$0;
    final AudioItem val$item;

    Audio233270TrackInfoCallback(Audio233270 paramAudio233270, AudioItem paramAudioItem) {
        this.this$0 = paramAudio233270;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo) {
        this.this$0.showTrackInfo(this.val$item, trackinfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -1 and -3 store the url in lastHtml; every other code is ignored.
        switch (code) {
            default:
                break;
            case -1:
            case -3:
                this.this$0.lastHtml = url;
                break;
        }
    }
}
