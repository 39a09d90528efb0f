package com.calrirex.best_reggae_songs;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets the AudioItemInfo of a URL with an HTTP HEAD request off the main thread, and hands it, or
 * the error, to its listener on the main thread.
 */

final class AudioItemInfoFetcher extends AsyncTask<String, Void, AudioItemInfo>
{
	interface ResultListener
	{
		void onResult(AudioItemInfo info);
		
		/**
		 * @param category -1: the connection failed; -3: the server answered an HTTP error status
		 */
		
		void onError(String message, int category);
	}
	
	private final ResultListener listener;
	/**
	 * Set in doInBackground and read in onPostExecute; AsyncTask makes those writes visible on the
	 * main thread.
	 */
	private String message;
	private int category;
	
	AudioItemInfoFetcher(final ResultListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	protected AudioItemInfo doInBackground(final String... urls)
	{
		try
		{
			// Only the first URL is used.
			final HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			try
			{
				connection.setRequestMethod("HEAD");
				final int code = connection.getResponseCode();
				// Any status below 400 counts as an answer.
				if (code < HttpURLConnection.HTTP_BAD_REQUEST)
					return(new AudioItemInfo(connection.getContentType(), connection.getContentLengthLong()));
				
				message = code + " " + connection.getResponseMessage();
				category = -3;
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			// A null exception message becomes "null".
			message = String.valueOf(e.getMessage());
			category = -1;
		}
		return(null);
	}
	
	@Override
	protected void onPostExecute(final AudioItemInfo info)
	{
		// null means an error, since a result is returned only for a status below 400.
		if (info == null)
			listener.onError(message, category);
		else
			listener.onResult(info);
	}
}
