/*
 * Manages a set of named AudioCacheMap instances, one of them current, and drives audio downloads,
 * cache loads and cache saves by starting helper services (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater) and reacting to their local broadcasts. A download request
 * marks the item QUEUED, shows a foreground notification and records the URI as pending;
 * FileDownloaderReceiver then updates the item's status, and each finished, cancelled or failed
 * download that counts as ours lowers the active count until the service saves and leaves the
 * foreground. Results for a cache that is no longer current go to AudioCacheUpdater instead. A
 * static registry lets helper services look caches up by key, while loadingFilename and
 * savingFilename each hold the one load or save in flight. Each item status change is rebroadcast
 * and stamps lastTouchTime, which is compared with lastSaveTime to decide whether a save is
 * needed.
 */
package com.calrirex.best_reggae_songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Obtained in onCreate. Every incoming and outgoing broadcast goes through this local manager,
	 * so no broadcasting method may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is registered in onCreate and unregistered and set to null in onDestroy, so a
	 * null field means it is not registered.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	/**
	 * Created lazily by getNotificationBuilder and reused, so progress updates change the content
	 * of the same notification.
	 */
	private NotificationCompat.Builder downloadNotificationBuilder;

	/**
	 * Installed on every map this service makes current, so file deletions done by a cache become
	 * DELETED broadcasts on success, or ERROR broadcasts with a localized message naming the path
	 * on failure.
	 */
	private AudioCacheMap.FileDeleteCallback fileDeleteListener = new AudioCacheMap.FileDeleteCallback()
	{
		@Override
		public void onFileDeleted(String key, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * onCreate replaces this initial map only if it is null or the shared EMPTY map, and attaches
	 * the status listener there.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);

	/**
	 * Empty means no named cache is selected yet, and switchCurrent then adopts the new key
	 * instead of saving first.
	 */
	private String currentFilename = ""; // key in cachesByKey map

	/**
	 * Key of the single load in flight, or empty. loadCache uses it to drop a repeated request for
	 * the same key, and the loader receiver ignores non-merge results for any other key.
	 */
	private String loadingFilename = "";
	/**
	 * Key of the single save in flight, or empty. startSaver skips a key equal to it, and the
	 * saver receiver ignores results for any other key.
	 */
	private String savingFilename = "";
	/**
	 * Key whose load waits for the running save to end; the saver receiver loads it after SAVED,
	 * CANCELLED or ERROR, and loadCache clears it once that key is loaded.
	 */
	private String queuedFilename = "";

	/**
	 * Optional extra listener, called after the STATUS_CHANGE broadcast; null means none.
	 */
	private AudioCacheApi.StatusListener statusListener;
	/**
	 * Attached to the current map. Each status change stamps lastTouchTime, which makes
	 * hasUnsavedChanges true until a later SAVED result, and is rebroadcast with the status name
	 * and key.
	 */
	private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.Status status)
		{
			lastTouchTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.calrirex.best_reggae_songs.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.calrirex.best_reggae_songs.extra.STATUS", status.name());
			intent.putExtra("com.calrirex.best_reggae_songs.extra.FILE", key);

			broadcastManager.sendBroadcast(intent);

			if (statusListener != null)
			{
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Static, so it lives for the whole process and is shared with any code that calls getCache.
	 * It is created lazily by registerCache, and because ConcurrentHashMap rejects null keys and
	 * values, registerCache filters those out.
	 */
	private static Map<String, AudioCacheMap> cachesByKey;
	/**
	 * Source URIs of downloads this service is waiting on. The field is null while empty:
	 * removePending drops the set and markPending recreates it.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Millisecond timestamps that start at zero, so a fresh service reports no unsaved changes
	 * until its first status change.
	 */
	private long lastTouchTime;
	private long lastSaveTime;

	/**
	 * Number of showForeground calls not yet matched by decrementActiveDownloads; it never goes
	 * below zero.
	 */
	private int activeDownloadCount;

	/**
	 * Capacity given to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Each call counts one more active download and reposts the foreground notification under the
	 * same id, so repeated calls update one notification instead of stacking several. Every call
	 * must be balanced by exactly one decrementActiveDownloads, or the service stays in the
	 * foreground.
	 */
	private void showForeground(Notification notification)
	{
		++activeDownloadCount;

		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Hands a finished download that belongs to a non-current cache to AudioCacheUpdater, which
	 * records it in that cache. It returns without doing anything if any of the three strings is
	 * null or empty. The play intent's extras are copied first so that the autoplay flag and
	 * PendingIntent go along, and then the three keys are written over whatever was copied.
	 */
	private void requestCacheUpdate(String cacheKey, String fromUri, String toPath, Intent playIntent)
	{
		if (cacheKey == null || cacheKey.isEmpty()
				|| fromUri == null || fromUri.isEmpty()
				|| toPath == null || toPath.isEmpty())
		{
			return;
		}

		Intent intent = new Intent("com.calrirex.best_reggae_songs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if (playIntent != null)
		{
			intent.putExtras(playIntent.getExtras());
		}

		intent.putExtra("com.calrirex.best_reggae_songs.extra.AUDIO_CACHE_FILENAME", cacheKey);
		intent.putExtra("com.calrirex.best_reggae_songs.extra.KEY", fromUri);
		intent.putExtra("com.calrirex.best_reggae_songs.extra.PATH", toPath);

		// Started as a foreground service because newer Android versions restrict starting
		// background services from the background.
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Null or empty keys are ignored, and a null cache removes the key. For example,
	 * registerCache("a", null) drops the entry for "a".
	 */
	public static void registerCache(String key, AudioCacheMap cache)
	{
		if (key != null && key.length() > 0)
		{
			if (cachesByKey == null)
			{
				cachesByKey = new ConcurrentHashMap<>();
			}

			if (cachesByKey != null)
			{
				if (cache != null)
				{
					cachesByKey.put(key, cache);
				}
				else
				{
					cachesByKey.remove(key);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty key, and also before any cache has been registered.
	 */
	public static AudioCacheMap getCache(String key)
	{
		return (key != null && key.length() > 0 && cachesByKey != null) ? cachesByKey.get(key) : null;
	}

	/**
	 * Per-key boolean flags named "notfound_<key>" in a private preferences file. They are set
	 * when a merge load finds no file, or after a file has been merged and deleted, and
	 * ensureLoaded reads them to skip those keys.
	 */
	private static final String NOT_FOUND_PREFS_NAME = "AudioCacheService";
	private static final String NOT_FOUND_PREFIX = "notfound_";

	/**
	 * Ignores empty keys; apply() writes the flag asynchronously.
	 */
	private static void markNotFound(Context context, String key)
	{
		if (key == null || key.length() <= 0)
		{
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences(NOT_FOUND_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putBoolean(NOT_FOUND_PREFIX + key, true);
				editor.apply();
			}
		}
	}

	/**
	 * The map is registered before the saver starts because the saver receives only the key and
	 * must find the map through getCache. A key that is already being saved is skipped until the
	 * saver receiver clears savingFilename.
	 */
	private void startSaver(String key, AudioCacheMap cache)
	{
		if (key != null && key.length() > 0 && cache != null && !key.equals(savingFilename))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);

			registerCache(key, cache);

			intent.putExtra("com.calrirex.best_reggae_songs.extra.FILENAME", key);

			savingFilename = key;

			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * When no map is registered for the key, a fresh empty map is created, registered and loaded;
	 * the LOADED handler later calls this again with mergeCurrent true. When a map is registered,
	 * its listeners are pointed at this service, and the current entries are merged into it only
	 * if requested and if it is a different map.
	 */
	private void switchCache(String key, boolean mergeCurrent)
	{
		AudioCacheMap cache = getCache(key);

		if (cache == null)
		{
			currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
			currentCache.statusListener = cacheStatusListener;
			registerCache(key, currentCache);

			loadCache(key);
		}
		else
		{
			cache.deleteCallback = fileDeleteListener;
			cache.statusListener = cacheStatusListener;
			if (mergeCurrent && currentCache != null && cache != currentCache)
			{
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;
		}
		// Set in both branches, so the key becomes current even while its load is still running.
		currentFilename = key;
	}

	/**
	 * Absorbs a cache file that was loaded for merging. The current entries are merged into the
	 * loaded map, which then becomes current under currentFilename. The source file is deleted,
	 * the key is flagged not found, and the key is removed from the registry. Returns false with
	 * no changes when the key is empty, equals currentFilename, or has no registered map.
	 */
	private boolean mergeAndDelete(String key)
	{
		if (key == null || key.length() <= 0 || key.equals(currentFilename))
		{
			return false;
		}

		AudioCacheMap cache = getCache(key);
		if (cache == null)
		{
			return false;
		}

		if (cache != null)
		{
			cache.deleteCallback = fileDeleteListener;
			cache.statusListener = cacheStatusListener;

			if (cache != currentCache && currentCache != null)
			{
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;

			// Re-registers under the current key so the adopted map replaces the old current map
			// in the registry; the merged key's own entry is removed further down.
			registerCache(currentFilename, currentCache);
		}

		// Resolves the key as a file name inside the app's private files directory.
		File file = getFileStreamPath(key);
		String path = file.getAbsolutePath();
		if (file.exists())
		{
			// Deleted on a FileDeleteTask. The result is broadcast with an empty source key
			// because this is a cache file, not a downloaded item.
			new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
			{
				@Override
				public void onDeleteResult(boolean result)
				{
					if (result)
					{
						broadcastDeleted("", path);
					}
					else
					{
						broadcastErrorMessage("",
								getString(R.string.unable_to_delete_file, path));
					}
				}
			}).execute(path);
		}

		// Flagged even when the file was already gone, so ensureLoaded never requests this key
		// again.
		markNotFound(this, key);
		if (key != null && key.length() > 0 && cachesByKey != null)
		{
			cachesByKey.remove(key);
		}
		return true;
	}

	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFilename, currentCache);
		}
	}

	/**
	 * Sent when startDownload finds a cached file that still exists on disk, in place of starting
	 * a new download.
	 */
	private void broadcastAlreadyInCache(String fromUri, String path)
	{
		Intent cacheIntent = new Intent();
		cacheIntent.setAction("com.calrirex.best_reggae_songs.AudioCache.broadcast.ALREADY_IN_CACHE");
		cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cacheIntent.putExtra("com.calrirex.best_reggae_songs.extra.FROM_URI", fromUri);
		cacheIntent.putExtra("com.calrirex.best_reggae_songs.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(cacheIntent);
	}

	private boolean hasUnsavedChanges()
	{
		return lastTouchTime > lastSaveTime;
	}

	/**
	 * The "audio_cache" channel id matches the channel that onCreate creates. The notification is
	 * ongoing, alerts only once and hides its time, so progress updates stay silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (downloadNotificationBuilder == null)
		{
			downloadNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return downloadNotificationBuilder;
	}

	/**
	 * Setting the set to null when it becomes empty lets isPending return false right away and
	 * markPending rebuild it when needed.
	 */
	private void removePending(String fromUri)
	{
		if (pendingDownloads != null)
		{
			pendingDownloads.remove(fromUri);
			if (pendingDownloads.isEmpty())
			{
				pendingDownloads = null;
			}
		}
	}

	/**
	 * When the last active download ends, the count is clamped to zero so an extra call cannot
	 * push it negative, outstanding changes are saved, and the foreground notification is removed.
	 * For example, two downloads raise the count to 2; the first completion lowers it to 1 and the
	 * notification stays; the second lowers it to 0, which saves and stops the foreground.
	 */
	private void decrementActiveDownloads()
	{
		--activeDownloadCount;

		if (activeDownloadCount <= 0)
		{
			activeDownloadCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Uses the last '/' and falls back to the last '\\' only when there is no '/'. For example,
	 * "a/b/c.mp3" gives "c.mp3", a bare "c.mp3" is returned as is, and null gives "".
	 */
	private static String getFileNameFromPath(String path)
	{
		if (path == null)
		{
			return "";
		}

		int index = path.lastIndexOf('/');
		if (index < 0)
		{
			index = path.lastIndexOf('\\');
		}
		if (index >= 0)
		{
			return path.substring(index + 1);
		}

		return path;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returns a new binder wrapping this service for each bind.
		return new ServiceBinder<>(this);
	}

	/**
	 * Saves the current map under the given key. startSaver registers it under that key first,
	 * which replaces any other map registered there.
	 */
	private void startSaverFor(String key)
	{
		startSaver(key, currentCache);
	}

	/**
	 * Each receiver is registered only when its field is null, and each listens only for its
	 * helper's broadcasts in the default category.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Create the audio manager notification channel, if none already.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel("audio_cache", name,
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer normally supplies a map; this covers null or the shared EMPTY map.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
		{
			currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
		}
		currentCache.statusListener = cacheStatusListener;

		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.calrirex.best_reggae_songs.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.calrirex.best_reggae_songs.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.calrirex.best_reggae_songs.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.calrirex.best_reggae_songs.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.calrirex.best_reggae_songs.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.calrirex.best_reggae_songs.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.calrirex.best_reggae_songs.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.calrirex.best_reggae_songs.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Resets the in-flight save marker, since this newly registered receiver has not
				// yet seen any saver result.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.calrirex.best_reggae_songs.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.calrirex.best_reggae_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.calrirex.best_reggae_songs.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.calrirex.best_reggae_songs.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// Resets the in-flight load marker for the same reason.
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.calrirex.best_reggae_songs.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.calrirex.best_reggae_songs.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.calrirex.best_reggae_songs.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered first so that no helper broadcast reaches a service that is
	 * shutting down. savingFilename is cleared before saveIfChanged so that startSaver's repeat
	 * guard cannot skip the final save, whose result this instance will no longer receive.
	 * Afterwards the map's listeners are removed because the map may remain in the static
	 * registry.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.deleteCallback = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	/**
	 * Dispatches on the action. START and SET_ITEM do nothing beyond keeping the service started.
	 * SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no file name is given; if both
	 * are empty, startSaver or loadCache ignores the request. With ONLY_IF_CHANGED set, a save
	 * runs only when hasUnsavedChanges is true.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals("com.calrirex.best_reggae_songs.AudioCache.action.START"))
		{
			// Nothing to do.
		}
		else if (action.equals("com.calrirex.best_reggae_songs.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}

			boolean onlyIfChanged = intent.getBooleanExtra("com.calrirex.best_reggae_songs.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges())
			{
				startSaverFor(filename);
			}
		}
		else if (action.equals("com.calrirex.best_reggae_songs.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}

			loadCache(filename);
		}
		else if (action.equals("com.calrirex.best_reggae_songs.AudioCache.action.SET_ITEM"))
		{
			// Nothing to do.
		}
		else if (action.equals("com.calrirex.best_reggae_songs.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.calrirex.best_reggae_songs.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.calrirex.best_reggae_songs.extra.AUTOPLAY", false);
			// The PendingIntent that the downloader receiver fires to start playback once the file
			// has arrived.
			PendingIntent playIntent = intent.getParcelableExtra("com.calrirex.best_reggae_songs.extra.AUTOPLAY_INTENT");

			startDownload(fromUri, overwrite, autoplay, playIntent);
		}
		else if (action.equals("com.calrirex.best_reggae_songs.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.FROM_URI");

			deleteCachedFile(fromUri);
		}

		// Don't recreate the service if it is killed.
		return START_NOT_STICKY;
	}

	/**
	 * Starts AudioCacheLoader with a plain startService. A repeated request for the key already
	 * loading is dropped, and a matching queued key is cleared because its load is now running.
	 * The loader's LOADED, CANCELLED or ERROR broadcast later clears loadingFilename.
	 */
	final void loadCache(String key)
	{
		if (key != null && key.length() > 0 && !key.equals(loadingFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.calrirex.best_reggae_songs.extra.FILENAME", key);

			loadingFilename = key;

			startService(intent);
			if (key.equals(queuedFilename))
			{
				queuedFilename = "";
			}
		}
	}

	/**
	 * This setter and the ones that follow delegate to the current map and do nothing once
	 * onDestroy has set it to null; any status change they cause reaches cacheStatusListener.
	 */
	@Override
	public final void setItemSize(String key, int size)
	{
		if (currentCache != null)
		{
			currentCache.setSize(key, size);
		}
	}

	@Override
	public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status)
	{
		if (currentCache != null)
		{
			currentCache.setSizeAndStatus(key, size, status);
		}
	}

	@Override
	public final void setItemStatus(String key, CacheItem.Status status)
	{
		if (currentCache != null)
		{
			currentCache.setStatus(key, status);
		}
	}

	/**
	 * Sent when a download for the current map, or one recorded through AudioCacheUpdater,
	 * finishes.
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.calrirex.best_reggae_songs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calrirex.best_reggae_songs.extra.FROM_URI", fromUri);
		intent.putExtra("com.calrirex.best_reggae_songs.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public final void setItemSaved(String key, boolean saved)
	{
		if (currentCache != null)
		{
			currentCache.setSaved(key, saved);
		}
	}

	/**
	 * Returns true when the URI is already pending (no new notification), when a cached file still
	 * exists, or after FileDownloader is started. Returns false for a null or empty URI, a missing
	 * map, or no connectivity. showForeground runs before these checks, so every early exit calls
	 * decrementActiveDownloads to keep the count balanced.
	 */
	@Override
	public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, final PendingIntent playIntent)
	{
		if (isPending(fromUri))
		{
			return true;
		}

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		showForeground(notification);

		if (currentCache == null || fromUri == null || fromUri.length() <= 0)
		{
			decrementActiveDownloads();
			return false;
		}

		// A cached entry whose file has disappeared falls through and is downloaded again.
		if (!overwrite && currentCache.isCached(fromUri))
		{
			String toPath = currentCache.getFilePath(fromUri);
			File file = new File(toPath);
			if (file.exists())
			{
				currentCache.setStatus(fromUri, CacheItem.Status.READY);
				broadcastAlreadyInCache(fromUri, toPath);
				decrementActiveDownloads();
				return true;
			}
		}

		if (!ConnectivityUtils.isAvailable())
		{
			decrementActiveDownloads();
			return false;
		}

		// Marked QUEUED before the downloader starts, which lets cancelDownload act on it right
		// away.
		currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

		// Make sure the cache directory exists.
		File cacheDir = new File(currentCache.getDirectory());
		cacheDir.mkdirs();

		// The path is created and stored in the map, and TO_PATH below reads it back from the map.
		String toPath = currentCache.createFilePath(fromUri);
		currentCache.setPath(fromUri, toPath);

		// Download the file.
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.calrirex.best_reggae_songs.extra.FROM_URI", fromUri);
		intent.putExtra("com.calrirex.best_reggae_songs.extra.TO_PATH", currentCache.getFilePath(fromUri));
		intent.putExtra("com.calrirex.best_reggae_songs.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.calrirex.best_reggae_songs.extra.AUTOPLAY", autoplay);
		// Tags the request with the key of the cache that is current now. When the result arrives,
		// the receiver compares the tag with currentFilename to decide whether to update the
		// current map or forward the result to AudioCacheUpdater.
		intent.putExtra("com.calrirex.best_reggae_songs.extra.AUDIO_CACHE_FILENAME", currentFilename);
		intent.putExtra("com.calrirex.best_reggae_songs.extra.TIMESTAMP", System.currentTimeMillis());
		if (playIntent != null)
		{
			intent.putExtra("com.calrirex.best_reggae_songs.extra.AUTOPLAY_INTENT", playIntent);
		}
		// The overwrite argument affects only the cached-file check above; the downloader is
		// always sent false.
		intent.putExtra("com.calrirex.best_reggae_songs.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.calrirex.best_reggae_songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

		startService(intent);

		// Recorded after the downloader starts, so a repeated request returns early at isPending;
		// the DOWNLOADING broadcast marks it again, which is harmless because sets ignore
		// duplicates.
		markPending(fromUri);

		return true;
	}

	@Override
	public final String getCacheDirectory()
	{
		// Empty once onDestroy has set the map to null.
		return currentCache != null ? currentCache.getDirectory() : "";
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.calrirex.best_reggae_songs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calrirex.best_reggae_songs.extra.FROM_URI", fromUri);
		intent.putExtra("com.calrirex.best_reggae_songs.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A generic error with an empty FILE extra and no message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.calrirex.best_reggae_songs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calrirex.best_reggae_songs.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Asks the loader to merge another cache file into the current one, unless preferences flag
	 * the key as not found or the key is already current. It does not set loadingFilename; results
	 * carry MERGE_AND_DELETE and are handled separately by the loader receiver.
	 */
	@Override
	public final void ensureLoaded(String key)
	{
		if (key.length() > 0)
		{
			boolean notFound = false;
			if (key.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences(NOT_FOUND_PREFS_NAME, Context.MODE_PRIVATE);

				if (prefs != null)
				{
					notFound = prefs.getBoolean(NOT_FOUND_PREFIX + key, false);
				}
			}

			if (!notFound && !key.equals(currentFilename))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.calrirex.best_reggae_songs.extra.FILENAME", key);
				intent.putExtra("com.calrirex.best_reggae_songs.extra.MERGE_AND_DELETE", true);

				startService(intent);
			}
		}
	}

	final void broadcastErrorMessage(String file, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.calrirex.best_reggae_songs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calrirex.best_reggae_songs.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.calrirex.best_reggae_songs.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same key: nothing happens. No current name: the key is adopted and the current entries are
	 * merged into its map. Otherwise the current map is registered and saved under the old name,
	 * then the service switches without merging. If the current map is null, the save is skipped
	 * and the service only switches.
	 */
	@Override
	public final void switchCurrent(String key)
	{
		if (key.length() > 0)
		{
			if (currentCache != null)
			{
				if (key.equals(currentFilename))
				{
					return;
				}

				if (currentFilename == null || currentFilename.length() <= 0)
				{
					switchCache(key, true);
					return;
				}

				// Save the current cache before switching.
				registerCache(currentFilename, currentCache);

				startSaverFor(currentFilename);
			}

			switchCache(key, false);
		}
	}

	/**
	 * False for a null URI or when nothing is pending.
	 */
	final boolean isPending(String fromUri)
	{
		return (pendingDownloads != null
				&& fromUri != null
				&& pendingDownloads.contains(fromUri));
	}

	@Override
	public final boolean download(String fromUri)
	{
		// Plain download: no overwrite, no autoplay and no play intent.
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Creates the set on first use; ArraySet stays compact for the few downloads usually pending,
	 * and adding a URI twice has no effect.
	 */
	private void markPending(String fromUri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(fromUri);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The status change arrives later through the
	 * downloader's CANCELLED broadcast, not here.
	 */
	@Override
	public final void cancelDownload(String fromUri)
	{
		if (currentCache != null && fromUri != null && fromUri.length() > 0)
		{
			CacheItem.Status state = currentCache.getStatus(fromUri);
			if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING)
			{
				Intent intent = new Intent("com.calrirex.best_reggae_songs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.calrirex.best_reggae_songs.extra.FROM_URI", fromUri);
				intent.putExtra("com.calrirex.best_reggae_songs.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.calrirex.best_reggae_songs.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true once a delete has been started or the entry has been reset, before the
	 * asynchronous result is known, and false when the URI is not cached. In both success paths
	 * the entry stays in the map, marked unsaved and READY. An empty stored path returns true with
	 * no change.
	 */
	@Override
	public final boolean deleteCachedFile(final String fromUri)
	{
		if (currentCache == null || fromUri == null || fromUri.length() <= 0)
		{
			return false;
		}

		if (!currentCache.isCached(fromUri))
		{
			return false;
		}

		final String path = currentCache.getFilePath(fromUri);

		if (path != null && path.length() > 0)
		{
			File file = new File(path);
			if (file.exists())
			{
				new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
				{
					@Override
					public void onDeleteResult(boolean result)
					{
						if (result)
						{
							currentCache.setSaved(fromUri, false);
							currentCache.setStatus(fromUri, CacheItem.Status.READY);
							broadcastDeleted(fromUri, path);
						}
						else
						{
							broadcastErrorMessage(fromUri,
									getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
			}
			else
			{
				currentCache.setSaved(fromUri, false);
				currentCache.setStatus(fromUri, CacheItem.Status.READY);
			}
		}

		return true;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks Android to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override
	public final CacheItem getItem(String fromUri)
	{
		// Returns CacheItem.empty() instead of null when no map is present.
		return (currentCache != null) ? currentCache.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String fromUri)
	{
		return (currentCache != null) ? currentCache.hasItem(fromUri) : false;
	}

	@Override
	public final boolean isCached(String fromUri)
	{
		return (currentCache != null) ? currentCache.isCached(fromUri) : false;
	}

	@Override
	public final String getFilePath(String fromUri)
	{
		return (currentCache != null) ? currentCache.getFilePath(fromUri) : "";
	}

	@Override
	public final String getFileName(String fromUri)
	{
		return (currentCache != null) ? currentCache.getFileName(fromUri) : "";
	}

	final void broadcastLoaded(String key)
	{
		Intent intent = new Intent();
		intent.setAction("com.calrirex.best_reggae_songs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calrirex.best_reggae_songs.extra.FILENAME", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String key)
	{
		Intent intent = new Intent();
		intent.setAction("com.calrirex.best_reggae_songs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calrirex.best_reggae_songs.extra.FILENAME", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles the downloader's broadcasts. An event is accepted when its cache tag matches
	 * currentFilename, or when the current map also holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Whether the broadcast concerns the current cache.
			String cacheKey = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = cacheKey != null && cacheKey.equals(currentFilename);

			if ("com.calrirex.best_reggae_songs.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isCurrent || currentCache.hasItem(fromUri)))
				{
					String path = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.TO_PATH");
					currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

					// Records as pending a download that was started under another cache tag but
					// is also held by the current map.
					markPending(fromUri);

					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.calrirex.best_reggae_songs.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.calrirex.best_reggae_songs.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.calrirex.best_reggae_songs.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			// Uses a separate if rather than else-if, but a DOWNLOADING action can never match
			// here.
			if ("com.calrirex.best_reggae_songs.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || currentCache.hasItem(fromUri))
					{
						String path = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.TO_PATH");
						currentCache.setSaved(fromUri, true);
						currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						// Start playback if requested.
						boolean autoplay = intent.getBooleanExtra("com.calrirex.best_reggae_songs.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.calrirex.best_reggae_songs.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								// A cancelled PendingIntent only skips playback; the exception is
								// ignored.
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{

								}
							}
						}

						// Only count it against the active downloads if it is ours.
						boolean decrement = isCurrent || isPending(fromUri);

						removePending(fromUri);
						broadcastDownloaded(fromUri, path);

						if (decrement)
						{
							decrementActiveDownloads();
						}
					}

					// A download tagged with another cache is also recorded in that cache through
					// AudioCacheUpdater, even when the current map held it too.
					if (!isCurrent)
					{
						String path = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.TO_PATH");
						requestCacheUpdate(cacheKey, fromUri, path, intent);
					}
				}
			}
			else if ("com.calrirex.best_reggae_songs.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& (isCurrent || currentCache.hasItem(fromUri)))
				{
					long downloaded = intent.getLongExtra("com.calrirex.best_reggae_songs.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.calrirex.best_reggae_songs.extra.TOTAL_BYTES", 0);

					String path = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.TO_PATH");
					if (path != null)
					{
						// Only the file name is shown in the notification text.
						path = getFileNameFromPath(path);
					} else
					{
						path = "";
					}

					Notification notification = getNotificationBuilder()
							.setContentText(path)
							.setProgress((int) total, (int) downloaded, false)
							.build();

					// Posted under the foreground notification's id, so it updates that
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.calrirex.best_reggae_songs.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || currentCache.hasItem(fromUri))
					{
						currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);

						// The count is lowered only for downloads this service counted.
						if (isCurrent || isPending(fromUri))
						{
							removePending(fromUri);
							decrementActiveDownloads();
						}
					}
				}
			}
			else if ("com.calrirex.best_reggae_songs.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || currentCache.hasItem(fromUri))
					{
						currentCache.setStatus(fromUri, CacheItem.Status.ERROR);

						String errorMessage = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.ERROR_MESSAGE");
						// A broadcast without a message falls back to broadcastError, with an
						// empty FILE extra.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.calrirex.best_reggae_songs.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.calrirex.best_reggae_songs.extra.ERROR_MESSAGE", errorMessage);
							broadcastManager.sendBroadcast(errorIntent);
						}
						else
						{
							broadcastError();
						}

						if (isCurrent || isPending(fromUri))
						{
							removePending(fromUri);
							decrementActiveDownloads();
						}
					}
				}
			}
		}
	}

	/**
	 * Ignores results for any key other than savingFilename. Each outcome clears that marker and
	 * then starts a queued load, if there is one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.calrirex.best_reggae_songs.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String cacheKey = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.FILENAME");
				if (cacheKey != null && cacheKey.equals(savingFilename))
				{
					// Stamping the save time makes hasUnsavedChanges false until the next status
					// change. CANCELLED and ERROR leave it unchanged, so those changes are still
					// saved the next time the download count reaches zero or the service is
					// destroyed.
					lastSaveTime = System.currentTimeMillis();

					Intent savedIntent = new Intent();
					savedIntent.setAction("com.calrirex.best_reggae_songs.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.calrirex.best_reggae_songs.extra.FILENAME", cacheKey);
					broadcastManager.sendBroadcast(savedIntent);

					savingFilename = "";

					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.calrirex.best_reggae_songs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String cacheKey = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.FILENAME");
				if (cacheKey != null && cacheKey.equals(savingFilename))
				{
					broadcastCancelled(cacheKey);
					savingFilename = "";

					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.calrirex.best_reggae_songs.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String cacheKey = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.FILENAME");
				if (cacheKey != null && cacheKey.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";

					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. Results with MERGE_AND_DELETE come from ensureLoaded and never touch
	 * loadingFilename; other results concern the load tracked by loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.calrirex.best_reggae_songs.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String key = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.FILENAME");
				if (key != null && key.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.calrirex.best_reggae_songs.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						// Only a merge that succeeds counts as a change and is broadcast as
						// loaded.
						if (mergeAndDelete(key))
						{
							lastTouchTime = System.currentTimeMillis();
							broadcastLoaded(key);
						}
					}
					else if (key.equals(currentFilename))
					{
						switchCache(key, true);
						if (key.equals(queuedFilename))
						{
							queuedFilename = "";
						}
						lastTouchTime = System.currentTimeMillis();
						broadcastLoaded(key);
						loadingFilename = "";
					}
				}
			}
			else if ("com.calrirex.best_reggae_songs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String playlistFilename = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.FILENAME");
				if (playlistFilename != null && playlistFilename.equals(loadingFilename))
				{
					broadcastCancelled(playlistFilename);
					loadingFilename = "";
				}
			}
			else if ("com.calrirex.best_reggae_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String key = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.calrirex.best_reggae_songs.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					// A missing merge source is flagged so that ensureLoaded stops requesting it.
					markNotFound(AudioCacheService.this, key);
				}
				else if (key != null && key.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.calrirex.best_reggae_songs.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.calrirex.best_reggae_songs.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are ignored and set no flag, so a later ensureLoaded
				// tries again.
				if (!mergeAndDelete)
				{
					if (key != null && key.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results; the KEY extra carries the source URI set in
	 * requestCacheUpdate.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.calrirex.best_reggae_songs.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.PATH");

					// Start playback if requested.
					boolean autoplay = intent.getBooleanExtra("com.calrirex.best_reggae_songs.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.calrirex.best_reggae_songs.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{

							}
						}
					}

					// The DOWNLOADED handler already removed the URI when it was counted there, so
					// a download is counted down here only if it is still pending.
					if (isPending(key))
					{
						removePending(key);
						broadcastDownloaded(key, path);
						decrementActiveDownloads();
					}
					else
					{
						// Not one of ours, but still report it as downloaded.
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.calrirex.best_reggae_songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key))
				{
					removePending(key);
					decrementActiveDownloads();
				}
			}
			else if ("com.calrirex.best_reggae_songs.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.calrirex.best_reggae_songs.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key))
				{
					removePending(key);
					decrementActiveDownloads();
				}
			}
		}
	}
}
