package com.calrirex.best_reggae_songs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's artist, album and year, as its file's metadata tell them.
 */

final class TrackInfo
{
	final String artist;
	final String album;
	final String year;
	
	private TrackInfo(final String artist, final String album, final String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
	
	/**
	 * Reads the metadata of a file or of a URL; null when it has none.
	 */
	
	static TrackInfo read(final String source) throws IOException
	{
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Sources containing "://" are treated as URLs and given empty request headers; all
			// others are opened as paths.
			if (source.contains("://"))
				retriever.setDataSource(source, new HashMap<String, String>());
			else
				retriever.setDataSource(source);
			
			final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			
			// Null only when all three are missing; a partly filled info keeps its missing fields
			// as null.
			return(((artist == null) && (album == null) && (year == null)) ? null : new TrackInfo(artist, album, year));
		}
		finally
		{
			// Released even when setDataSource throws; its IllegalArgumentException for an
			// unreadable source is not caught here.
			retriever.release();
		}
	}
}
