/*
 * Receives the result of a track-info lookup for one AudioItem and shows it in the player's track
 * viewer. It dismisses dialog 3 and calls cancelTrackInfoFallback. It then copies artist, album
 * and year from the TrackInfo, takes title and description from the item, refills the viewer and
 * shows dialog 2.
 */
package com.calrirex.best_reggae_songs;

final class Audioplayer1586929400Ec28abbfe4TrackInfoListener implements TrackInfoListener
{
	final Audioplayer_1586929400_ec28abbfe4 audioplayer;
	final AudioItem item;
	
	Audioplayer1586929400Ec28abbfe4TrackInfoListener(final Audioplayer_1586929400_ec28abbfe4 audioplayer, final AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		audioplayer.removeDialog(3);
		audioplayer.cancelTrackInfoFallback();
		
		audioplayer.trackViewerTitle = item.title;
		// A null TrackInfo is treated as a lookup with no tags: artist, album and year become
		// empty strings instead of null.
		if (!(trackInfo == null))
		{
			audioplayer.trackViewerArtist = trackInfo.artist;
			audioplayer.trackViewerAlbum = trackInfo.album;
			audioplayer.trackViewerYear = trackInfo.year;
		}
		else
		{
			audioplayer.trackViewerArtist = "";
			audioplayer.trackViewerAlbum = "";
			audioplayer.trackViewerYear = "";
		}
		audioplayer.trackViewerComment = "";
		audioplayer.trackViewerDescription = item.description;
		
		audioplayer.fillTrackViewer();
		
		audioplayer.trackViewerOpen = true;
		
		audioplayer.closeTrackViewer();
		audioplayer.showDialog(2);
		
		// XXX error handling (!!!)
	}
}
