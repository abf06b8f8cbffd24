package com.garbevik.acdc;

/**
 * How the tracks are played. STREAM stays first: the screens send the player type as int 0.
 */
public enum PlayerType {
	STREAM
}
