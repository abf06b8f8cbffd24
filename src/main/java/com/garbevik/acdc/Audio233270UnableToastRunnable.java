/*
 * Runs when an Audio233270 item's track info cannot be obtained: it closes dialog 3 and shows a
 * long toast.
 */
package com.garbevik.acdc;

import android.widget.Toast;

final class Audio233270UnableToastRunnable implements Runnable {
    final Audio233270 owner;

    Audio233270UnableToastRunnable(Audio233270 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only the dialog is touched; trackInfoTask and pendingItem stay as they were.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
