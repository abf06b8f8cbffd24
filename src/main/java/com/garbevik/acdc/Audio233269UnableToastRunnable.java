/*
 * Runs when an Audio233269 item's track info cannot be obtained: it closes dialog 3 and shows a
 * long toast.
 */
package com.garbevik.acdc;

import android.widget.Toast;

final class Audio233269UnableToastRunnable
	implements Runnable {
    Audio233269UnableToastRunnable(Audio233269 audio) {
    	owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Closes dialog 3; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
    /**
     * Unlike the other runnables, it leaves the pending task and item fields as they were.
     */
    final Audio233269 owner;
}
