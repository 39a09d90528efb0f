/*
 * Drives the audio cache service through its start intents and direct calls while a local HTTP
 * server at TrackServer.URL serves the tracks, then checks the broadcasts, cache items and files
 * that result. Each test gets a fresh server and AndroidHost's service instance in startServer.
 * Most steps go through command, which delivers one intent and then runs every service start it
 * causes before anything is asserted. The Broadcasts receiver collects the cache's local
 * broadcasts for the whole test, so broadcast finds the latest one that matches.
 */
package com.calrirex.best_reggae_songs;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache service's jobs, started as Android starts it, against the tracks' web server.
 */

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * CACHE prefixes the cache's action and broadcast names and EXTRA every extra key, so a
	 * download is the action CACHE + "action.DOWNLOAD" with its URL under EXTRA + "FROM_URI".
	 */
	private static final String CACHE = "com.calrirex.best_reggae_songs.AudioCache.";
	private static final String EXTRA = "com.calrirex.best_reggae_songs.extra.";
	private static final String ONE = TrackServer.URL + "one.mp3";
	private static final String TWO = TrackServer.URL + "two.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Registered when JUnit builds the test instance, before startServer runs, so it hears
	 * broadcasts from the first command on; it listens only for these six actions.
	 */
	private final TrackServer.Broadcasts broadcasts = new TrackServer.Broadcasts(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED", CACHE + "broadcast.LOADED", CACHE + "broadcast.SAVED");
	private HttpServer server;
	private AudioCacheService service;
	
	@Before
	public void startServer() throws Exception
	{
		server = TrackServer.start();
		// AndroidHost keeps one instance per service class for the running application, so starts
		// that the app itself records later reach this same object.
		service = AndroidHost.service(AudioCacheService.class);
	}
	
	@After
	public void stopServer()
	{
		server.stop(0);
	}
	
	/**
	 * Calls onStartCommand directly, as Android would for a start, then delivers the service
	 * starts it recorded, and those they cause, until none remain; without runStartedServices the
	 * queued work would never run and no broadcast would arrive.
	 */
	private void command(final AudioCacheService service, final String action, final String extra, final String value) throws Exception
	{
		service.onStartCommand(new Intent(CACHE + "action." + action, null, app, AudioCacheService.class).putExtra(EXTRA + extra, value), 0, 1);
		AndroidHost.runStartedServices();
	}
	
	/**
	 * Null when no received broadcast of that name carries the value; a null value matches the
	 * name whatever the extra holds.
	 */
	private Intent broadcast(final String name, final String extra, final String value)
	{
		return(broadcasts.last(CACHE + "broadcast." + name, EXTRA + extra, value));
	}
	
	@Test
	public void downloadsTracksForABoundClientAndPlays() throws Exception
	{
		final AudioCacheApi[] api = new AudioCacheApi[1];
		// Routes the bind below to the same service instance, so onServiceConnected receives its
		// binder.
		AndroidHost.connectAudioCache();
		app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection()
		{
			@Override
			public void onServiceConnected(final ComponentName name, final IBinder binder)
			{
				// The binder is a ServiceBinder, and the service it hands out is used through the
				// AudioCacheApi interface.
				api[0] = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
			}
			
			@Override
			public void onServiceDisconnected(final ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);
		
		final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		// The first download asks to autoplay with a pending intent; the assert at the end expects
		// that intent's test.PLAY action as the first broadcast the application recorded.
		service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", ONE).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
		// command's runStartedServices delivers both queued downloads, the first one included.
		command(service, "DOWNLOAD", "FROM_URI", TWO);
		
		for (final String url : new String[] {ONE, TWO})
		{
			// The TO_PATH extra must equal the path the API reports, and that file must hold
			// exactly the server's body, for ONE the bytes of "audio of /tracks/one.mp3".
			assertEquals(api[0].getFilePath(url), broadcast("DOWNLOADED", "FROM_URI", url).getStringExtra(EXTRA + "TO_PATH"));
			assertTrue(api[0].isCached(url));
			assertEquals(CacheItem.Status.DOWNLOADED, api[0].getItem(url).status);
			assertArrayEquals(TrackServer.body(url), Files.readAllBytes(new File(api[0].getFilePath(url)).toPath()));
		}
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}
	
	@Test
	public void doesNotDownloadACachedTrackAgain() throws Exception
	{
		command(service, "DOWNLOAD", "FROM_URI", ONE);
		// The second request finds ONE cached: it must broadcast ALREADY_IN_CACHE, start no
		// further service and leave the foreground state.
		command(service, "DOWNLOAD", "FROM_URI", ONE);
		
		assertNotNull(broadcast("ALREADY_IN_CACHE", "FROM_URI", ONE));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
	
	@Test
	public void reportsAMissingTrackAndAPage() throws Exception
	{
		// The server answers missing.mp3 with 404 and page.html with 200 and an HTML content type;
		// both must end as an ERROR item that is not cached.
		for (final String url : new String[] {TrackServer.URL + "missing.mp3", TrackServer.URL + "page.html"})
		{
			// Clears the first URL's broadcasts so the second pass cannot succeed on the earlier
			// ERROR.
			broadcasts.received.clear();
			command(service, "DOWNLOAD", "FROM_URI", url);
			// The null value lets any ERROR broadcast match, whatever its FILE extra holds.
			assertNotNull(broadcast("ERROR", "FILE", null));
			assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
			assertFalse(service.isCached(url));
		}
	}
	
	@Test
	public void cancelsAQueuedDownload() throws Exception
	{
		// Both calls only record service starts; nothing runs until the two intents are handed to
		// the downloader below, download first.
		service.download(ONE);
		service.cancelDownload(ONE);
		final Intent download = shadowOf(app).getNextStartedService();
		final Intent cancel = shadowOf(app).getNextStartedService();
		final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		// the downloader's worker waits while both requests are queued, as the user's cancel comes before the download begins
		final ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper"));
		// With the worker paused, both onStartCommand calls only queue their intents; idle then
		// handles them in order, so the cancel is already known when the download is reached.
		worker.pause();
		downloader.onStartCommand(download, 0, 1);
		downloader.onStartCommand(cancel, 0, 2);
		worker.idle();
		// Delivers any service starts recorded while the downloader handled the intents, before
		// the item's status is read.
		AndroidHost.runStartedServices();
		
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(ONE).status);
		assertFalse(new File(service.getFilePath(ONE)).exists());
	}
	
	@Test
	public void deletesACachedTrack() throws Exception
	{
		command(service, "DOWNLOAD", "FROM_URI", ONE);
		final File file = new File(service.getFilePath(ONE));
		// Inside this block every static method of ConnectivityUtils returns Mockito's default
		// answer, such as false for a boolean, so the delete runs against those answers.
		try (MockedStatic<ConnectivityUtils> offline = Mockito.mockStatic(ConnectivityUtils.class))
		{
			command(service, "DELETE", "FROM_URI", ONE);
		}
		
		// The deletion may finish after command returns, so waitFor keeps running the looper and
		// the started services, for up to 1000 rounds, until the DELETED broadcast appears.
		assertTrue(AndroidHost.waitFor(() -> !(broadcast("DELETED", "FROM_URI", ONE) == null)));
		assertFalse(file.exists());
		assertFalse(service.isCached(ONE));
	}
	
	@Test
	public void savesTheCacheAndLoadsItInANewService() throws Exception
	{
		command(service, "DOWNLOAD", "FROM_URI", ONE);
		command(service, "SAVE_CACHE", "FILENAME", "saved.cache");
		assertNotNull(broadcast("SAVED", "FILENAME", "saved.cache"));
		
		// A second instance, built apart from AndroidHost's shared one, must be switched to the
		// registered file before LOAD_CACHE; it must then report ONE cached under the same path
		// the first service used.
		AudioCacheService.registerCache("saved.cache", null);
		final AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		next.switchCurrent("saved.cache");
		command(next, "LOAD_CACHE", "FILENAME", "saved.cache");
		assertNotNull(broadcast("LOADED", "FILENAME", "saved.cache"));
		assertTrue(next.isCached(ONE));
		assertEquals(service.getFilePath(ONE), next.getFilePath(ONE));
		
		// A file that was never saved must yield an ERROR broadcast with an empty FILE extra.
		command(next, "LOAD_CACHE", "FILENAME", "none.cache");
		assertNotNull(broadcast("ERROR", "FILE", ""));
		// AndroidHost does not track this instance, so the test ends it itself.
		next.onDestroy();
	}
	
	@Test
	public void mergesAnOlderCacheAndDeletesItsFile() throws Exception
	{
		final AudioCacheMap older = new AudioCacheMap(16, null);
		// An index saved straight to older.cache that holds TWO as already saved at two.mp3.
		older.setPath(TWO, "two.mp3");
		older.setSaved(TWO, true);
		AudioCacheSaver.save(app, "older.cache", older);
		// ONE goes into the current index, so the asserts can show that merging keeps existing
		// items as well as adding TWO.
		service.setItemStatus(ONE, CacheItem.Status.READY);
		
		service.ensureLoaded("older.cache");
		AndroidHost.runStartedServices();
		
		// The merge is expected to delete older.cache, which may happen only after started
		// services run, hence waitFor.
		assertTrue(AndroidHost.waitFor(() -> !app.getFileStreamPath("older.cache").exists()));
		assertTrue(service.isCached(TWO));
		assertTrue(service.hasItem(ONE));
	}
	
	@Test
	public void recordsADownloadForACacheThatIsNotCurrent() throws Exception
	{
		service.switchCurrent("first.cache");
		AndroidHost.runStartedServices();
		service.download(ONE);
		// The switch comes before the download is delivered: DOWNLOADED still arrives, but the
		// item must land in first.cache's saved index and not in the index now current.
		service.switchCurrent("second.cache");
		AndroidHost.runStartedServices();
		
		assertNotNull(broadcast("DOWNLOADED", "FROM_URI", ONE));
		assertFalse(service.hasItem(ONE));
		assertTrue(AudioCacheLoader.load(app, "first.cache").isCached(ONE));
	}
	
	@Test
	public void deletesTheOldestFileOfAFullIndex() throws Exception
	{
		command(service, "DOWNLOAD", "FROM_URI", ONE);
		final File file = new File(service.getFilePath(ONE));
		// Adds defaultCacheSize READY items under URLs such as TrackServer.URL + "0"; with ONE
		// already there that is one item more than the default size, and once the main looper
		// idles, ONE, the oldest, must be gone with its file.
		for (int index = 0; index < AudioCacheService.defaultCacheSize(); index++)
			service.setItemStatus(TrackServer.URL + index, CacheItem.Status.READY);
		shadowOf(Looper.getMainLooper()).idle();
		
		assertNotNull(broadcast("DELETED", "FROM_URI", ONE));
		assertFalse(file.exists());
		assertFalse(service.hasItem(ONE));
	}
}
