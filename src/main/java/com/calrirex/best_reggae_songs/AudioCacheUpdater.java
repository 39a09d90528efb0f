/*
 * Records a finished download in the cache named by the AUDIO_CACHE_FILENAME extra. It uses the
 * map registered in AudioCacheService, else loads it from its file, else starts an empty one. It
 * then sets the item under KEY to the given PATH, saved and DOWNLOADED, and writes the whole cache
 * back. The SAVED or ERROR broadcast carries every extra of the request.
 */
package com.calrirex.best_reggae_songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache that is not the current one, and writes that
 * cache to its file.
 */

public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
		
		final String filename = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.KEY");
		String result = "SAVED";
		try
		{
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null)
			{
				try
				{
					cache = AudioCacheLoader.load(this, filename);
				}
				catch (FileNotFoundException e)
				{
					// A missing file is not an error: the cache starts fresh with the default cap.
					cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// Path and saved are set before the status, so a status listener on a registered map
			// finds them already in place.
			cache.setPath(key, intent.getStringExtra("com.calrirex.best_reggae_songs.extra.PATH"));
			cache.setSaved(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.save(this, filename, cache);
		}
		catch (IOException | RuntimeException e)
		{
			result = "ERROR";
		}
		
		final Intent broadcast = new Intent("com.calrirex.best_reggae_songs.AudioCacheUpdater.broadcast." + result);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
