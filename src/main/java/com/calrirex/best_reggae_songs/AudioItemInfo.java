package com.calrirex.best_reggae_songs;

/**
 * What the server tells of a track's file: its content type and length in bytes.
 */

final class AudioItemInfo
{
	final String contentType;
	/**
	 * -1 when the server sends no length.
	 */
	final long length;
	
	AudioItemInfo(final String contentType, final long length)
	{
		this.contentType = contentType;
		this.length = length;
	}
}
