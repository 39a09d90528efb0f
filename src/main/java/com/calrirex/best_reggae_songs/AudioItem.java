package com.calrirex.best_reggae_songs;

import java.io.Serializable;

/**
 * One track of a playlist: its title, description, the URL of its file and its type.
 */

final class AudioItem implements Serializable
{
	/**
	 * Serializable, so any field added must be serializable too.
	 */
	final String title;
	final String description;
	final String url;
	final String type;
	
	AudioItem(final String title, final String description, final String url, final String type)
	{
		this.title = title;
		this.description = description;
		this.url = url;
		this.type = type;
	}
}
