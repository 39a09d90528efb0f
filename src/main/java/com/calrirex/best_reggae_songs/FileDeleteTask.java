package com.calrirex.best_reggae_songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the result to its listener on the main thread.
 */

final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface DeleteResultListener
	{
		void onDeleteResult(boolean result);
	}
	
	private final DeleteResultListener listener;
	
	FileDeleteTask(final DeleteResultListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	protected Boolean doInBackground(final String... paths)
	{
		// false when the delete fails and also when there is no file.
		return(new File(paths[0]).delete());
	}
	
	@Override
	protected void onPostExecute(final Boolean result)
	{
		// The listener runs on the main thread.
		listener.onDeleteResult(result);
	}
}
