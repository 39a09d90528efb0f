/*
 * Runnable that opens the track viewer using only what the AudioItem holds. After dismissing
 * dialog 3 and calling cancelTrackInfoFallback, it closes the viewer, takes title and description
 * from the item, blanks the other fields, refills the viewer and shows dialog 2.
 */
package com.calrirex.best_reggae_songs;

final class Audioplayer1586929400Ec28abbfe4TrackInfoFallback implements Runnable
{
	final Audioplayer_1586929400_ec28abbfe4 audioplayer;
	final AudioItem item;
	
	Audioplayer1586929400Ec28abbfe4TrackInfoFallback(final Audioplayer_1586929400_ec28abbfe4 audioplayer, final AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		audioplayer.cancelTrackInfoFallback();
		
		audioplayer.closeTrackViewer();
		
		audioplayer.trackViewerTitle = item.title;
		// On this path these fields hold empty strings, never null.
		audioplayer.trackViewerArtist = "";
		audioplayer.trackViewerAlbum = "";
		audioplayer.trackViewerYear = "";
		audioplayer.trackViewerComment = "";
		audioplayer.trackViewerDescription = item.description;
		
		audioplayer.fillTrackViewer();
		
		audioplayer.trackViewerOpen = true;
		audioplayer.showDialog(2);
	}
}
