package com.calrirex.best_reggae_songs;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * A stand-in for Android, the app's host, under Robolectric: it runs the services that the app
 * starts, as Android would (one running instance of a plain service, an IntentService's intent
 * handled by a new one), connects binds to the audio cache service, and waits for the app's
 * background work while the main looper runs.
 */

final class AndroidHost
{
	private static final Map<Class<?>, Service> services = new HashMap<>();
	private static Application application;
	
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(final Class<T> serviceClass)
	{
		if (!(application == RuntimeEnvironment.getApplication()))
		{
			// a new run of the app: the last run's services end
			for (final Service service : services.values())
				service.onDestroy();
			services.clear();
			application = RuntimeEnvironment.getApplication();
		}
		if (!services.containsKey(serviceClass))
			services.put(serviceClass, Robolectric.buildService(serviceClass).create().get());
		return((T) services.get(serviceClass));
	}
	
	static void connectAudioCache()
	{
		final AudioCacheService service = service(AudioCacheService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, AudioCacheService.class), service.onBind(null));
	}
	
	/**
	 * Delivers every start of a service recorded so far, and those that they cause, until none is left.
	 */
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	static void runStartedServices() throws ClassNotFoundException
	{
		Intent intent;
		shadowOf(Looper.getMainLooper()).idle();
		while (!((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) == null))
		{
			final Class serviceClass = Class.forName(intent.getComponent().getClassName());
			if (intent.filterEquals(new Intent(application, AudioCacheService.class)))
				// a bind, which Robolectric records among the starts: Android starts nothing for it
				continue;
			// An IntentService's intent is handled on this thread, unlike Android, which uses the
			// service's worker thread. A plain service gets startId 1 every time, unlike Android,
			// which numbers each start anew.
			if (IntentService.class.isAssignableFrom(serviceClass))
				Robolectric.buildIntentService(serviceClass, intent).create().handleIntent().destroy();
			else
				service(serviceClass).onStartCommand(intent, 0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
	
	/**
	 * Runs the main looper, its frames and the started services until the condition holds, 10 seconds at most.
	 */
	
	static boolean waitFor(final BooleanSupplier condition) throws Exception
	{
		for (int tries = 0; (tries < 1000) && !condition.getAsBoolean(); tries++)
		{
			Thread.sleep(10L);
			runStartedServices();
			// lets a frame pass, for layout
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20L));
		}
		return(condition.getAsBoolean());
	}
}
