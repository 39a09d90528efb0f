package com.calrirex.best_reggae_songs;

/**
 * One track in the audio cache, keyed by its source URI: its file, size, status and whether
 * its file is saved.
 */

public final class CacheItem
{
	public enum Status
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}
	
	String path;
	int size;
	/**
	 * A new item starts READY, with no path, size 0 and not saved.
	 */
	Status status = Status.READY;
	boolean saved;
	
	/**
	 * A fresh object on every call, so changing it touches nothing else.
	 */
	static CacheItem empty()
	{
		return(new CacheItem());
	}
}
