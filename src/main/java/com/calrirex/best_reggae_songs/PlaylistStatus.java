package com.calrirex.best_reggae_songs;

/**
 * What a playlist manager is doing or has last done; stored in its preferences.
 */

enum PlaylistStatus
{
	/**
	 * Stored statuses are read by constant name, so renaming a constant changes what a stored
	 * value means.
	 */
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
