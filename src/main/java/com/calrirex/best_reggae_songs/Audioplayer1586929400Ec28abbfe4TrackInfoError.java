/*
 * Runnable that dismisses the player's dialog 3 and shows a long toast, with the player as
 * context, saying track info could not be obtained.
 */
package com.calrirex.best_reggae_songs;

import android.widget.Toast;

final class Audioplayer1586929400Ec28abbfe4TrackInfoError implements Runnable
{
	final Audioplayer_1586929400_ec28abbfe4 audioplayer;
	
	Audioplayer1586929400Ec28abbfe4TrackInfoError(final Audioplayer_1586929400_ec28abbfe4 audioplayer)
	{
		this.audioplayer = audioplayer;
	}
	
	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
