/*
 * Removes dialog 3 and shows a toast that track info could not be got.
 */
package com.garbevik.acdc;

import android.widget.Toast;

final class Audio233282UnableToastRunnable implements Runnable {
    final Audio233282 owner;

    Audio233282UnableToastRunnable(Audio233282 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
