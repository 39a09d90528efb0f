/*
 * Reads the cache file named by the FILENAME extra on the IntentService worker thread, parses it
 * into an AudioCacheMap and registers it with AudioCacheService. It then reports the outcome as a
 * local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast echoes the
 * filename and the MERGE_AND_DELETE flag of the request, with false when the request had none.
 */
package com.calrirex.best_reggae_songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads an audio cache from its file in the app's files and registers it under the filename.
 */

public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final String filename = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.FILENAME");
		String result = "LOADED";
		try
		{
			AudioCacheService.registerCache(filename, load(this, filename));
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | RuntimeException e)
		{
			result = "ERROR";
		}
		
		final Intent broadcast = new Intent("com.calrirex.best_reggae_songs.AudioCacheLoader.broadcast." + result);
		broadcast.putExtra("com.calrirex.best_reggae_songs.extra.FILENAME", filename);
		broadcast.putExtra("com.calrirex.best_reggae_songs.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.calrirex.best_reggae_songs.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
	
	/**
	 * Also called directly by AudioCacheUpdater. The try-with-resources closes the file whether or
	 * not parsing throws.
	 */
	static AudioCacheMap load(final Context context, final String filename) throws IOException
	{
		try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8")))
		{
			return(AudioCacheMap.read(in));
		}
	}
}
