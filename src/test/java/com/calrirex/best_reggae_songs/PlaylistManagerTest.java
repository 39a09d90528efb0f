/*
 * Runs the same tests against both playlist manager classes given as parameters, reaching their
 * static methods by name through reflection and their intents through Robolectric's IntentService
 * controller. The constructor reads each manager's action prefix, clears its current playlist and
 * registers a receiver for its five broadcasts, so every test starts with no playlist in memory.
 * handle builds a fresh manager for one intent, handles it and idles the main looper so broadcasts
 * arrive before the asserts read them.
 */
package com.calrirex.best_reggae_songs;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both playlist managers, as Android hands them their intents.
 */

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String EXTRA = "com.calrirex.best_reggae_songs.PlaylistManager.extra.";
	private final Class<? extends IntentService> manager;
	private final String prefix;
	private final Application app = RuntimeEnvironment.getApplication();
	private final TrackServer.Broadcasts broadcasts;
	
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers()
	{
		// The {0} name labels each run with its manager class.
		return(Arrays.asList(new Object[] {Audioplayer_1586928370_4dcaa88f1f_PlaylistManager.class}, new Object[] {Audioplayer_1586929400_ec28abbfe4_PlaylistManager.class}));
	}
	
	public PlaylistManagerTest(final Class<? extends IntentService> manager) throws Exception
	{
		this.manager = manager;
		// Reflection is needed because the field is typed only as an IntentService class; each
		// static method called must be declared by the manager class itself.
		prefix = (String) call("getActionPrefix");
		// The cast to Object passes one null argument instead of a null varargs array.
		call("setCurrentPlaylist", (Object) null);
		broadcasts = new TrackServer.Broadcasts(prefix + "broadcast.ERROR", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_SAVED");
	}
	
	private Object call(final String name, final Object... arguments) throws Exception
	{
		// Takes the first declared method with that name, whatever its parameters, and invokes it
		// statically; overloads are not told apart, and a name the class lacks throws
		// NoSuchMethodException.
		for (final Method method : manager.getDeclaredMethods())
			if (method.getName().equals(name))
				return(method.invoke(null, arguments));
		throw new NoSuchMethodException(name);
	}
	
	private IntentServiceController<? extends IntentService> handle(final Intent intent)
	{
		final IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, intent).create().handleIntent();
		// LocalBroadcastManager delivers to receivers when the main looper runs, so idle must come
		// before any assert.
		shadowOf(Looper.getMainLooper()).idle();
		return(controller);
	}
	
	private Intent intent(final String action, final String filename)
	{
		return(new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename));
	}
	
	private void expand(final String filename)
	{
		// One EXPAND with the four playlist resource arrays and SAVE_AFTER_EXPANDING both fills
		// the current playlist's tracks and writes them to the file.
		handle(intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}
	
	private String status(final String broadcast, final String filename)
	{
		// Throws NullPointerException when no matching broadcast arrived, which fails the test.
		return(broadcasts.last(prefix + "broadcast." + broadcast, EXTRA + "FILENAME", filename).getStringExtra(EXTRA + "STATUS"));
	}
	
	@Test
	public void expandsSavesAndLoadsThePlaylist() throws Exception
	{
		// EXPAND works on the current playlist, so one with id reggae and title Reggae is set
		// first.
		call("setCurrentPlaylist", new Playlist("reggae", "Reggae"));
		expand("saved.playlist");
		
		assertNotNull(broadcasts.last(prefix + "broadcast.PLAYLIST_EXPANDED", EXTRA + "PLAYLIST_ID", "reggae"));
		assertNotNull(broadcasts.last(prefix + "broadcast.PLAYLIST_SAVED", EXTRA + "FILENAME", "saved.playlist"));
		final Playlist expanded = (Playlist) call("getCurrentPlaylist");
		// The expanded playlist must be the very object AudioService.playlist holds.
		assertSame(expanded, AudioService.playlist);
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)), titles(expanded));
		
		// Clearing it before the load ensures the title, URLs, descriptions and types checked
		// below come from the file.
		call("setCurrentPlaylist", (Object) null);
		handle((Intent) call("createLoadIntent", app, "saved.playlist"));
		
		assertNotNull(broadcasts.last(prefix + "broadcast.PLAYLIST_LOADED", EXTRA + "FILENAME", "saved.playlist"));
		final Playlist loaded = (Playlist) call("getCurrentPlaylist");
		assertEquals("Reggae", loaded.title);
		assertEquals(titles(expanded), titles(loaded));
		assertEquals(expanded.tracks.get(2).url, loaded.tracks.get(2).url);
		assertEquals(expanded.tracks.get(2).description, loaded.tracks.get(2).description);
		assertEquals(expanded.tracks.get(2).type, loaded.tracks.get(2).type);
	}
	
	private static List<String> titles(final Playlist playlist)
	{
		return(Arrays.asList(playlist.tracks.stream().map(track -> track.title).toArray(String[]::new)));
	}
	
	@Test
	public void reportsAPlaylistThatIsMissingStaleOrNotNamed() throws Exception
	{
		handle(intent("LOAD", "missing.playlist"));
		assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED", "missing.playlist"));
		
		call("setCurrentPlaylist", new Playlist("reggae", "Reggae"));
		expand("old.playlist");
		final File file = app.getFileStreamPath("old.playlist");
		// Backdates the file by two days, 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, so against a
		// one-day maximum of 86,400,000 ms the load must report STALE.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
		handle(intent("LOAD", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L));
		assertEquals("STALE", status("PLAYLIST_NOT_LOADED", "old.playlist"));
		
		// An empty file name must give ERROR_LOADING on the ERROR broadcast rather than NOT_FOUND.
		handle(intent("LOAD", ""));
		assertEquals("ERROR_LOADING", status("ERROR", ""));
	}
	
	@Test
	public void failsToExpandWithoutAPlaylistAndCancels() throws Exception
	{
		// The constructor left no current playlist, so this expand must fail with ERROR_EXPANDING.
		expand("nothing.playlist");
		assertEquals("ERROR_EXPANDING", status("ERROR", null));
		
		call("setCurrentPlaylist", new Playlist("reggae", "Reggae"));
		expand("cancelled.playlist");
		// create only makes the service; the CANCEL reaches it through onStartCommand before
		// handleIntent handles the LOAD, which must then report CANCELLED_LOADING.
		final IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, intent("LOAD", "cancelled.playlist")).create();
		controller.get().onStartCommand(intent("CANCEL", null), 0, 1);
		controller.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CANCELLED_LOADING", status("ERROR", "cancelled.playlist"));
	}
	
	@Test
	public void readsTheStoredStatus() throws Exception
	{
		// Each stored status maps to the flags isLoading, isExpanding and isSaving in that order:
		// LOADING is loading only, EXPANDING all three, SAVING saving only, SAVED none.
		final String[] statuses = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
		final String[] expected = {"true false false", "true true true", "false false true", "false false false"};
		for (int index = 0; index < statuses.length; index++)
		{
			// The preferences file is named by the prefix without its last character, and commit
			// writes synchronously so the static readers see the new STATUS at once.
			app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", statuses[index]).commit();
			// The status is the assert's message, so a failure names the status whose flags came
			// out wrong.
			assertEquals(statuses[index], expected[index], call("isLoading", (ContextWrapper) app) + " " + call("isExpanding", (ContextWrapper) app) + " " + call("isSaving", (ContextWrapper) app));
		}
	}
}
