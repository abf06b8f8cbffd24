package com.garbevik.acdc;

import android.widget.Toast;

final class Audio233271UnableToastRunnable
implements Runnable {
    final Audio233271 this$0;

    Audio233271UnableToastRunnable(Audio233271 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast in place of dialog 2.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
