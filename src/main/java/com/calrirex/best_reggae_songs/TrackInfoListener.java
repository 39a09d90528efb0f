/*
 * Callback through which a caller is handed a TrackInfo it asked for.
 */
package com.calrirex.best_reggae_songs;

interface TrackInfoListener
{
	void onTrackInfo(TrackInfo trackInfo);
}
