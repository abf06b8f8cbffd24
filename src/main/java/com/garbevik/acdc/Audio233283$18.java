package com.garbevik.acdc;

/**
 * Shows the track dialog without any extra track info.
 */
final class Audio233283$18 implements Runnable {
    final AudioItem val$a;
    final Audio233283 this$0;

    /**
     * Opens the same dialog 2 as the track-info listener, but only the item's name and path are
     * filled; the info fields stay empty.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio233283.access$5100(this$0);
        Audio233283.access$5300(this$0);
        this$0.dialogName = val$a.name;
        this$0.dialogHeading = "";
        this$0.dialogSubheading = "";
        this$0.dialogDetails = "";
        this$0.dialogNote = "";
        this$0.dialogPath = val$a.path;
        Audio233283.access$4900(this$0);
        this$0.dialogPending = true;
        this$0.showDialog(2);
    }

    Audio233283$18(Audio233283 audio233283, AudioItem audioitem) {
        this$0 = audio233283;
        val$a = audioitem;
    }
}
