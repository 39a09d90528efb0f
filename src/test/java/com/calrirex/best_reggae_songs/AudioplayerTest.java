/*
 * Starts the player activity under Robolectric and checks what it shows and does: a grid built
 * from the playlist resources, its column count when the grid widens, the long-press track viewer
 * and its time limit, and a tap that caches a track through the audio cache service. start clears
 * the current playlist, routes the cache binding and waits until the grid has one child per title.
 * Every activity it starts is destroyed after the test, in destroy.
 */
package com.calrirex.best_reggae_songs;

import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player activity as Robolectric starts it, with the services it starts run as Android would.
 */

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * files and titles are read from the playlist resources index for index, and the tests take
	 * files[i] as the track behind the grid's child i.
	 */
	private final String[] files = app.getResources().getStringArray(R.array.playlist_files);
	private final List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
	private final List<ActivityController<Audioplayer_1586929400_ec28abbfe4>> started = new ArrayList<>();
	private Audioplayer_1586929400_ec28abbfe4 activity;
	
	private RecyclerView start() throws Exception
	{
		// Clearing the static current playlist keeps a start from reusing a playlist left in
		// memory by an earlier start.
		Audioplayer_1586929400_ec28abbfe4_PlaylistManager.setCurrentPlaylist(null);
		AndroidHost.connectAudioCache();
		started.add(Robolectric.buildActivity(Audioplayer_1586929400_ec28abbfe4.class).setup());
		activity = started.get(started.size() - 1).get();
		final RecyclerView grid = activity.findViewById(R.id.tracks);
		// waitFor keeps running the looper, frames and started services until every title has a
		// view, or gives up, which fails the assert.
		assertTrue(AndroidHost.waitFor(() -> grid.getChildCount() == titles.size()));
		return(grid);
	}
	
	@After
	public void destroy()
	{
		for (final ActivityController<Audioplayer_1586929400_ec28abbfe4> controller : started)
			controller.destroy();
	}
	
	private static List<String> texts(final ViewGroup views)
	{
		final List<String> texts = new ArrayList<>();
		for (int index = 0; index < views.getChildCount(); index++)
			texts.add(((TextView) views.getChildAt(index)).getText().toString());
		return(texts);
	}
	
	@Test
	public void showsThePlaylistAndLoadsItsFileOnTheNextStart() throws Exception
	{
		// The first start must write the playlist file; the second, with the playlist cleared
		// again, must show the same titles and leave FRESH as the manager's stored status.
		assertEquals(titles, texts(start()));
		assertTrue(app.getFileStreamPath(Audioplayer_1586929400_ec28abbfe4.PLAYLIST_FILENAME).exists());
		
		assertEquals(titles, texts(start()));
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1586929400_ec28abbfe4_PlaylistManager.readStatus(app));
	}
	
	/**
	 * Checks the grid starts at 2 columns, lays it out at three times its width while detached
	 * from its parent, reattaches it and returns the span count that results.
	 */
	private int spanCountOfAWiderGrid() throws Exception
	{
		final RecyclerView grid = start();
		assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
		final ViewGroup parent = (ViewGroup) grid.getParent();
		parent.removeView(grid);
		grid.layout(0, 0, 3 * grid.getWidth(), grid.getHeight());
		parent.addView(grid);
		return(((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
	}
	
	@Test
	public void fitsTheColumnsToTheGridsWidthInPortrait() throws Exception
	{
		// In portrait the columns follow the width: 2 columns at the starting width become 6 at
		// three times that width.
		assertEquals(6, spanCountOfAWiderGrid());
	}
	
	@Test
	@Config(qualifiers = "land")
	public void keepsTheDefaultColumnsInLandscape() throws Exception
	{
		// Under the land qualifier the same widening must leave the count at its starting 2.
		assertEquals(2, spanCountOfAWiderGrid());
	}
	
	@Test
	public void showsTrackInfoOrAToastOrTheItemAfterTheTimeLimit() throws Exception
	{
		// Gives the first track artist, album and year metadata and makes reading the second track
		// throw, so the three long presses below meet three outcomes: a viewer with info, a toast,
		// and a viewer without info once the time limit passes.
		ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bob Marley");
		ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Exodus");
		ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_YEAR, "1977");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[1]), new IllegalArgumentException("unreadable"));
		final RecyclerView grid = start();
		
		grid.getChildAt(0).performLongClick();
		assertTrue(AndroidHost.waitFor(() -> activity.trackViewerOpen));
		final Dialog viewer = ShadowDialog.getLatestDialog();
		// The viewer's text views in order: title, artist, album, year, an empty view and the
		// description.
		assertEquals(Arrays.asList("One Love", "Bob Marley", "Exodus", "1977", "", "Roots reggae classic"), texts((ViewGroup) viewer.findViewById(R.id.track_title).getParent()));
		
		// Reset by the test, so the next checks can tell whether the failed read opens the viewer.
		activity.trackViewerOpen = false;
		grid.getChildAt(1).performLongClick();
		assertTrue(AndroidHost.waitFor(() -> !(ShadowToast.getLatestToast() == null)));
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// After the unreadable track's toast, letting the whole time limit pass must still leave
		// the viewer closed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1586929400_ec28abbfe4.TRACK_INFO_TIMEOUT_MILLIS));
		assertFalse(activity.trackViewerOpen);
		
		// From here async tasks are dropped, so the third track's metadata read never finishes;
		// once the limit passes the viewer must open anyway.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		grid.getChildAt(2).performLongClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1586929400_ec28abbfe4.TRACK_INFO_TIMEOUT_MILLIS));
		assertTrue(activity.trackViewerOpen);
		// The same dialog as the first press, now with blank metadata fields between title and
		// description.
		assertEquals(Arrays.asList("Israelites", "", "", "", "", "Early reggae hit"), texts((ViewGroup) viewer.findViewById(R.id.track_title).getParent()));
	}
	
	@Test
	public void tapCachesTheTrackOrKeepsTheServersError() throws Exception
	{
		// A tap downloads through this server; the third track is expected to get a 404 from it.
		final HttpServer server = TrackServer.start();
		try
		{
			final RecyclerView grid = start();
			final AudioCacheService service = AndroidHost.service(AudioCacheService.class);
			
			grid.getChildAt(0).performClick();
			assertTrue(AndroidHost.waitFor(() -> service.isCached(files[0])));
			// The item's size must equal the byte count of the server's body, so the whole body
			// was stored.
			assertEquals(TrackServer.body(files[0]).length, service.getItem(files[0]).size);
			
			grid.getChildAt(2).performClick();
			assertTrue(AndroidHost.waitFor(() -> !(activity.lastErrorMessage == null)));
			// The message itself is the assert's text, so a failure shows what actually arrived.
			assertTrue(activity.lastErrorMessage, activity.lastErrorMessage.startsWith("404"));
		}
		finally
		{
			server.stop(0);
		}
	}
}
