/*
 * Hands the outcome of an AudioItemInfoFetcher lookup back to the player: a result goes to
 * applyItemInfo together with the item captured at construction.
 */
package com.calrirex.best_reggae_songs;

final class Audioplayer1586929400Ec28abbfe4ItemInfoListener implements AudioItemInfoFetcher.ResultListener
{
	final Audioplayer_1586929400_ec28abbfe4 audioplayer;
	final AudioItem item;
	
	Audioplayer1586929400Ec28abbfe4ItemInfoListener(final Audioplayer_1586929400_ec28abbfe4 audioplayer, final AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onResult(final AudioItemInfo info)
	{
		audioplayer.applyItemInfo(item, info);
	}
	
	@Override
	public final void onError(final String message, final int category)
	{
		// Only errors of category -3 or -1 are recorded, as the player's lastErrorMessage; other
		// categories change nothing on the player.
		if ((category == -3) || (category == -1))
			audioplayer.lastErrorMessage = message;
		
		// XXX error handling
	}
}
