package com.garbevik.acdc;

/**
 * Shows the track dialog using the received track info.
 */
final class Audio233283$17 implements TrackInfoListener {
    final AudioItem val$a;
    final Audio233283 this$0;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first so it is not left open under dialog 2.
        this$0.removeDialog(3);
        Audio233283.access$5100(this$0);
        this$0.dialogName = val$a.name;
        // A null trackInfo leaves heading, subheading and details empty rather than null.
        if (trackInfo != null) {
            this$0.dialogHeading = trackInfo.heading;
            this$0.dialogSubheading = trackInfo.subheading;
            this$0.dialogDetails = trackInfo.details;
        }
        else {
            this$0.dialogHeading = "";
            this$0.dialogSubheading = "";
            this$0.dialogDetails = "";
        }
        this$0.dialogNote = "";
        this$0.dialogPath = val$a.path;
        Audio233283.access$4900(this$0);
        // Every dialog field is filled before showDialog(2) is called.
        this$0.dialogPending = true;
        Audio233283.access$5300(this$0);
        this$0.showDialog(2);
    }

    Audio233283$17(Audio233283 audio233283, AudioItem audioitem) {
        this$0 = audio233283;
        val$a = audioitem;
    }
}
