/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.garbevik.acdc;

import android.widget.Toast;

final class Audio233266UnableToastRunnable implements Runnable {
	private final Audio233266 owner;
	
	Audio233266UnableToastRunnable(final Audio233266 parent) {
		owner = parent;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
