package com.calrirex.best_reggae_songs;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way its host does, with Robolectric standing in for Android: builds and
 * sets up the launcher activity, runs the services it starts, and prints what the screen shows.
 */

@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void start() throws Exception
	{
		AndroidHost.connectAudioCache();
		final Audioplayer_1586929400_ec28abbfe4 activity = Robolectric.setupActivity(Audioplayer_1586929400_ec28abbfe4.class);
		final RecyclerView grid = activity.findViewById(R.id.tracks);
		AndroidHost.waitFor(() -> grid.getChildCount() > 0);
		
		System.out.println(Audioplayer_1586929400_ec28abbfe4.PLAYLIST_TITLE);
		for (int index = 0; index < grid.getChildCount(); index++)
			System.out.println("  " + ((TextView) grid.getChildAt(index)).getText());
	}
}
