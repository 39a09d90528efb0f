/*
 * Runs as a foreground service on its worker thread. It looks up the cache registered under the
 * FILENAME extra in AudioCacheService, writes it to the app-private file of that name, and
 * broadcasts SAVED or ERROR locally with the filename. An unregistered filename is turned into an
 * IOException so it reports ERROR the same way a write failure does. notification() is also used
 * by AudioCacheUpdater for its own foreground start.
 */
package com.calrirex.best_reggae_songs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Writes the audio cache registered under a filename to that file in the app's files.
 */

public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		startForeground(R.id.audio_download_notification, notification(this));
		
		final String filename = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.FILENAME");
		final AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "SAVED";
		try
		{
			// With no cache registered under this name, the save is skipped and the failure is
			// reported as ERROR.
			if (cache == null)
				throw new IOException("No cache " + filename);
			save(this, filename, cache);
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		
		final Intent broadcast = new Intent("com.calrirex.best_reggae_songs.AudioCacheSaver.broadcast." + result);
		broadcast.putExtra("com.calrirex.best_reggae_songs.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
	
	/**
	 * The notification of the cache's services while they run in the foreground.
	 */
	
	static Notification notification(final Context context)
	{
		return(new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_downloading))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}
	
	static void save(final Context context, final String filename, final AudioCacheMap cache) throws IOException
	{
		// MODE_PRIVATE replaces whatever the file held before, so each save is a full rewrite of
		// the index.
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")))
		{
			cache.write(out);
			// PrintWriter does not throw on write failures. checkError flushes and reports them,
			// so a failed write becomes ERROR instead of passing silently.
			if (out.checkError())
				throw new IOException("Unable to write " + filename);
		}
	}
}
