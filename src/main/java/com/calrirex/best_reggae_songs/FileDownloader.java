/*
 * Downloads one URI to one path per request, in queue order, on the IntentService's single worker
 * thread. onStartCommand notes cancel requests at once on the main thread in a concurrent set. The
 * worker checks that set before starting a download and before each buffer read, and the queued
 * cancel intent later removes any mark that no download used. Every broadcast copies the request's
 * extras and names its event in the action: DOWNLOADING, PROGRESS, ERROR, CANCELLED or DOWNLOADED.
 */
package com.calrirex.best_reggae_songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file from a URI to a path, one at a time, and tells how it goes by local broadcasts
 * that carry the extras of its request.
 */

public class FileDownloader extends IntentService
{
	/**
	 * Concurrent because onStartCommand on the main thread and the worker both change it.
	 */
	private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private LocalBroadcastManager broadcastManager;
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Marking the cancel here, before it is queued, lets it reach a download that is already
		// running, which the queue would only reach afterwards.
		if (!(intent == null))
			if ("com.calrirex.best_reggae_songs.FileDownloader.action.CANCEL".equals(intent.getAction()))
				cancelledUris.add(intent.getStringExtra("com.calrirex.best_reggae_songs.extra.FROM_URI"));
		
		// super queues the intent, the cancel included, for onHandleIntent.
		return(super.onStartCommand(intent, flags, startId));
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
			return;
		if ("com.calrirex.best_reggae_songs.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// every download queued before this cancel has been handled: a cancel that none of them took is dropped
			cancelledUris.remove(intent.getStringExtra("com.calrirex.best_reggae_songs.extra.FROM_URI"));
			return;
		}
		
		final String fromUri = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.FROM_URI");
		final File file = new File(intent.getStringExtra("com.calrirex.best_reggae_songs.extra.TO_PATH"));
		// remove both tests and consumes a mark left by an earlier cancel. A download cancelled
		// before it starts is skipped and still broadcasts CANCELLED.
		boolean cancelled = cancelledUris.remove(fromUri);
		
		// An existing file is not fetched again without OVERWRITE, and the request reports
		// DOWNLOADED.
		if ((!cancelled) && ((!file.exists()) || intent.getBooleanExtra("com.calrirex.best_reggae_songs.extra.OVERWRITE", false)))
		{
			broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADING"));
			
			HttpURLConnection connection = null;
			try
			{
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				final String accept = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.ACCEPT_HEADER");
				if (!(accept == null))
					connection.setRequestProperty("Accept", accept);
				
				final int code = connection.getResponseCode();
				// A 4xx or 5xx response becomes an IOException, which takes the ERROR path below.
				if (code >= HttpURLConnection.HTTP_BAD_REQUEST)
					throw new IOException(code + " " + connection.getResponseMessage());
				
				// For example, "audio/mpeg; charset=x" gives audio/mpeg, and a missing content
				// type gives the string "null".
				final String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
				final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.calrirex.best_reggae_songs.extra.UNACCEPTABLE_MIME_TYPES");
				if ((!(unacceptableTypes == null)) && unacceptableTypes.contains(type))
					throw new IOException("Unacceptable content type " + type);
				
				// This is -1 when the server sends no length, and it is passed on as is in
				// TOTAL_BYTES.
				final long total = connection.getContentLengthLong();
				long done = 0L;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
				{
					final byte[] buffer = new byte[65536];
					int count;
					// The cancel check comes before each read and consumes the mark. A cancel ends
					// the loop with cancelled true and a partial file, while end of stream ends it
					// with cancelled false.
					while ((!(cancelled = cancelledUris.remove(fromUri))) && ((count = in.read(buffer)) >= 0))
					{
						out.write(buffer, 0, count);
						done += count;
						
						// One PROGRESS broadcast per read of up to 65536 bytes, carrying the
						// running total and the expected length.
						final Intent progress = broadcast(intent, "PROGRESS");
						progress.putExtra("com.calrirex.best_reggae_songs.extra.PROGRESS_BYTES", done);
						progress.putExtra("com.calrirex.best_reggae_songs.extra.TOTAL_BYTES", total);
						broadcastManager.sendBroadcast(progress);
					}
				}
			}
			catch (IOException | RuntimeException e)
			{
				// The partial file is removed, and the return skips the final broadcast, so ERROR
				// is the last event of this request.
				file.delete();
				final Intent error = broadcast(intent, "ERROR");
				error.putExtra("com.calrirex.best_reggae_songs.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
				broadcastManager.sendBroadcast(error);
				return;
			}
			finally
			{
				if (!(connection == null))
					connection.disconnect();
			}
			
			// Runs after try-with-resources has closed the streams, so the partial file of a
			// cancelled download can be removed.
			if (cancelled)
				file.delete();
		}
		
		// Also reached when the download was skipped for an existing file or an early cancel.
		broadcastManager.sendBroadcast(broadcast(intent, cancelled ? "CANCELLED" : "DOWNLOADED"));
	}
	
	private static Intent broadcast(final Intent request, final String name)
	{
		final Intent broadcast = new Intent("com.calrirex.best_reggae_songs.FileDownloader.broadcast." + name);
		broadcast.putExtras(request);
		return(broadcast);
	}
}
