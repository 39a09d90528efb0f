/*
 * Keeps the audio cache index as an insertion-ordered LinkedHashMap of CacheItems keyed by source
 * URI, capped at size entries. Setters create an item on first use through item(), and any
 * insertion past the cap evicts the eldest entry and deletes its file. Readers get a fresh empty
 * CacheItem for unknown keys instead of null. Access is synchronized on the map instance, while
 * setStatus calls statusListener after the lock is released. write and read give the tab-separated
 * text form that the loader, saver and updater use.
 */
package com.calrirex.best_reggae_songs;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index of CacheItems by source URI. It keeps at most its size of items: the
 * oldest goes to make room for a new one, and its file is deleted.
 */

public class AudioCacheMap
{
	interface FileDeleteCallback
	{
		void onFileDeleted(String key, String path, boolean success);
	}
	
	/**
	 * With a cap of 0, each insertion evicts the entry just inserted, so EMPTY keeps no items, and
	 * setters only change a detached item.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	
	volatile AudioCacheApi.StatusListener statusListener;
	volatile FileDeleteCallback deleteCallback;
	private final int size;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>()
	{
		@Override
		protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest)
		{
			// LinkedHashMap calls this after each put. It evicts only when the count exceeds the
			// cap: with a cap of 3, a fourth new key evicts the first-inserted one. Re-putting an
			// existing key keeps that key's position.
			if (size() <= size)
				return(false);
			
			final String path = eldest.getValue().path;
			if (!(path == null))
			{
				final File file = new File(path);
				// A file that is already gone counts as deleted. The entry is evicted whether or
				// not the delete succeeds, and with no callback the file is still deleted.
				final boolean success = (!file.exists()) || file.delete();
				final FileDeleteCallback callback = deleteCallback;
				if (!(callback == null))
					callback.onFileDeleted(eldest.getKey(), path, success);
			}
			return(true);
		}
	};
	
	AudioCacheMap(final int size, final FileDeleteCallback deleteCallback)
	{
		this.size = size;
		this.deleteCallback = deleteCallback;
	}
	
	/**
	 * Gets or creates the item; callers hold the lock. Creating an item may evict the eldest
	 * entry.
	 */
	private CacheItem item(final String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return(item);
	}
	
	/**
	 * Locks this map, then other. putAll stores the same CacheItem objects, replaces entries that
	 * share a key, and can evict older entries one put at a time once the cap is passed.
	 */
	synchronized void mergeFrom(final AudioCacheMap other)
	{
		synchronized (other)
		{
			items.putAll(other.items);
		}
	}
	
	synchronized CacheItem getItem(final String key)
	{
		final CacheItem item = items.get(key);
		// An unknown key gets a new empty item, so callers never see null, but changes to that
		// item are not stored.
		return((item == null) ? CacheItem.empty() : item);
	}
	
	CacheItem.Status getStatus(final String key)
	{
		return(getItem(key).status);
	}
	
	synchronized boolean hasItem(final String key)
	{
		return(items.containsKey(key));
	}
	
	boolean isCached(final String key)
	{
		return(getItem(key).saved);
	}
	
	String getFilePath(final String key)
	{
		final String path = getItem(key).path;
		// A missing path becomes an empty string, so getFileName then returns an empty name.
		return((path == null) ? "" : path);
	}
	
	String getFileName(final String key)
	{
		return(new File(getFilePath(key)).getName());
	}
	
	synchronized void setSaved(final String key, final boolean saved)
	{
		item(key).saved = saved;
	}
	
	void setStatus(final String key, final CacheItem.Status status)
	{
		synchronized (this)
		{
			item(key).status = status;
		}
		// Read once into a local so that a concurrent change of statusListener cannot make it null
		// between the check and the call.
		final AudioCacheApi.StatusListener listener = statusListener;
		if (!(listener == null))
			listener.onStatusChanged(key, status);
	}
	
	synchronized void setSize(final String key, final int size)
	{
		item(key).size = size;
	}
	
	/**
	 * Takes the lock twice, so another thread can see the new size with the old status in between.
	 */
	void setSizeAndStatus(final String key, final int size, final CacheItem.Status status)
	{
		setSize(key, size);
		setStatus(key, status);
	}
	
	synchronized void setPath(final String key, final String path)
	{
		item(key).path = path;
	}
	
	String getDirectory()
	{
		return(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "best_reggae_songs").getPath());
	}
	
	String createFilePath(final String key)
	{
		return(new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + key.substring(key.lastIndexOf('/') + 1)).getPath());
	}
	
	/**
	 * Writes the index as text, an item a line: key, path, size, status and saved, split by tabs.
	 */
	
	synchronized void write(final PrintWriter out)
	{
		for (final Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			final CacheItem item = entry.getValue();
			// A null path is written as an empty field, which read turns back into null.
			out.println(entry.getKey() + "\t" + ((item.path == null) ? "" : item.path) + "\t" + item.size + "\t" + item.status.name() + "\t" + item.saved);
		}
	}
	
	static AudioCacheMap read(final BufferedReader in) throws IOException
	{
		// The new map has the default cap and no delete callback. If the file has more lines than
		// the cap, the older items are evicted while loading and their files deleted.
		final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		String line;
		while (!((line = in.readLine()) == null))
		{
			// The limit of -1 keeps trailing empty fields. A line with fewer than five fields
			// throws ArrayIndexOutOfBoundsException, a bad size throws NumberFormatException, and
			// an unknown status throws IllegalArgumentException. A repeated key overwrites the
			// same item in place.
			final String[] fields = line.split("\t", -1);
			final CacheItem item = cache.item(fields[0]);
			item.path = fields[1].isEmpty() ? null : fields[1];
			item.size = Integer.parseInt(fields[2]);
			item.status = CacheItem.Status.valueOf(fields[3]);
			item.saved = Boolean.parseBoolean(fields[4]);
		}
		return(cache);
	}
}
