/*
 * Declares what bound clients can ask of the audio cache service. Clients can set an item's size,
 * status and saved flag by key, start, run, cancel and delete downloads by source URI, and query
 * items, cached state, file paths and file names. StatusListener receives a key together with its
 * new CacheItem.Status.
 */
package com.calrirex.best_reggae_songs;

import android.app.PendingIntent;

/**
 * What the audio cache service offers to the clients bound to it.
 */

public interface AudioCacheApi
{
	interface StatusListener
	{
		/**
		 * Called with the key whose status was just set and the status it now has.
		 */
		void onStatusChanged(String key, CacheItem.Status status);
	}
	
	void setItemSize(String key, int size);
	
	void setItemSizeAndStatus(String key, int size, CacheItem.Status status);
	
	void setItemStatus(String key, CacheItem.Status status);
	
	void setItemSaved(String key, boolean saved);
	
	boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent);
	
	boolean download(String fromUri);
	
	void cancelDownload(String fromUri);
	
	boolean deleteCachedFile(String fromUri);
	
	String getCacheDirectory();
	
	void ensureLoaded(String key);
	
	void switchCurrent(String key);
	
	CacheItem getItem(String fromUri);
	
	boolean hasItem(String fromUri);
	
	boolean isCached(String fromUri);
	
	String getFilePath(String fromUri);
	
	String getFileName(String fromUri);
}
