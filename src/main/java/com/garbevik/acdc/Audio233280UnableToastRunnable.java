/*
 * Closes dialog 3 on the owner, then shows a long toast telling the user the track info could not
 * be fetched.
 */
package com.garbevik.acdc;

import android.widget.Toast;

final class Audio233280UnableToastRunnable implements Runnable {
	
    final Audio233280 owner;
    
    Audio233280UnableToastRunnable(Audio233280 audio)
    {
        owner = audio;        
    }

	@Override
	public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
