/*
 * Runnable that closes dialog 3 of an Audio233271 and shows the unable_to_get_track_info string as
 * a toast.
 */
package com.garbevik.acdc;

import android.widget.Toast;

final class Audio233271UnableToastRunnable
implements Runnable {
    final Audio233271 owner;

    Audio233271UnableToastRunnable(Audio233271 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
