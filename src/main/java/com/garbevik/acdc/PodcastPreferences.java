package com.garbevik.acdc;

import android.content.Context;

/**
 * Player settings, kept with the screens' shuffle and repeat modes.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * @return the stored player type, STREAM when none is stored
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences("com.garbevik.acdc.AudioActivity", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
