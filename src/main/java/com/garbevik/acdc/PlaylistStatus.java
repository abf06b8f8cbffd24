package com.garbevik.acdc;

/**
 * Progress of a playlist manager's LOAD, EXPAND and SAVE jobs. Stored in the manager's shared
 * preferences and broadcast by name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
