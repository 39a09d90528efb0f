/*
 * IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Load and save go through a Playlist.PlaylistFile, while
 * expansion builds a new Playlist from string-array resources with Playlist.PlaylistExpander. A
 * successful load or expand becomes the static currentPlaylist, which later expand and save
 * requests read. Every status change goes through setStatus, which writes both the volatile field
 * and a SharedPreferences entry that readStatus and the is* helpers poll. Cancel requests are
 * handled in onStartCommand on the main thread and flag the service, the file and the expander.
 */
package com.calrirex.best_reggae_songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586928370_4dcaa88f1f_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public static final String ACTION_PREFIX = "com.calrirex.best_reggae_songs.Audioplayer_1586928370_4dcaa88f1f.PlaylistManager.";
	public static final String EXTRA_PREFIX = "com.calrirex.best_reggae_songs.PlaylistManager.";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * readStatus reads this same key from the same preferences file, so the status is visible
	 * outside this service instance.
	 */
	public static final String PREF_STATUS = "STATUS";
	public static final String PREFS = "com.calrirex.best_reggae_songs.Audioplayer_1586928370_4dcaa88f1f.PlaylistManager";
	/**
	 * Static, so a loaded or expanded playlist outlives this service instance and is reachable
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by ACTION_CANCEL and never reset, so once it is set every later load or expand
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The file and expander in use are kept in fields so that cancel handling and onDestroy, both
	 * on the main thread, can reach them while the worker uses them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audioplayer_1586928370_4dcaa88f1f_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audioplayer_1586928370_4dcaa88f1f_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1586928370_4dcaa88f1f_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the staleness check, so a cached playlist is always accepted
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(result);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Only a read or write still in progress is marked cancelled, and never while status is
		// SAVING, so a save in progress is left unmarked.
		if ((status != PlaylistStatus.SAVING) && (!(playlistFile == null)))
			if (playlistFile.isReading() || playlistFile.isWriting())
				playlistFile.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
		
		if (!(playlistExpander == null))
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (!(intent == null))
		{
			final String action = intent.getAction();
			// Cancel is acted on here because onHandleIntent handles intents one at a time and
			// would see it only after the running load or expand finished.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (!(playlistFile == null))
					playlistFile.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;
				
				if (!(playlistExpander == null))
					playlistExpander.cancel();
				
				// The cancel intent is still passed to super below and queued; onHandleIntent
				// treats ACTION_CANCEL as a no-op.
				stopSelf();
			}
		}
		
		return(super.onStartCommand(intent, flags, startId));
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!(intent == null))
		{
			Playlist playlist;
			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day count as stale; createLoadIntent
				// passes 0, which turns that check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// broadcastError adds the filename extra only when it is non-null, so an empty
				// name is still sent as "" but a missing name is not sent.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked after the load returns and wins over any result. It
					// can come from the service flag, the file's mode, or an expander that is left
					// over from an earlier expand on this instance.
					if (cancelled || ((!(playlistFile == null)) && playlistFile.isCancelled()) || ((!(playlistExpander == null)) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// The broadcast carries the status loadPlaylist left behind, such as
						// STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the file
						// reported failure.
						if (playlist == null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
						else
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful, uncancelled load replaces the shared playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				playlist = null;
				// This local copy shadows the static field, so the whole expansion works on one
				// snapshot even if setCurrentPlaylist is called meanwhile.
				final Playlist currentPlaylist = getCurrentPlaylist();
				
				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = currentPlaylist.id;
					
					// All four array ids must be supplied: an absent extra yields 0, which names
					// no resource for getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With a null filename, !"".equals(null) is true, so the boolean extra alone
					// decides; savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// This flag is checked once, before building; a cancel that comes later
					// reaches the expander through onStartCommand instead.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if (currentPlaylist != null)
					{
						final Resources resources = getResources();
						
						if (resources != null)
						{
							// Stored in the field before building so that a cancel or onDestroy
							// can call cancel() on it while addTracks runs.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							
							if (playlistExpander != null)
							{
								final String[] playlistFiles = resources.getStringArray(filesResId);
								final String[] trackTitles = resources.getStringArray(titlesResId);
								final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Creator, info, annotation and image carry over from the current
								// playlist; the tracks come only from the resource arrays.
								playlistExpander.creator = currentPlaylist.creator;
								playlistExpander.info = currentPlaylist.info;
								playlistExpander.annotation = currentPlaylist.annotation;
								playlistExpander.image = currentPlaylist.image;
								
								playlist = playlistExpander.addTracks(playlistFiles, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked before the null result, so a cancelled build is
					// reported as CANCELLED_EXPANDING even if it produced a playlist.
					if ((!(playlistExpander == null)) && (playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told about the expanded playlist before the broadcast
						// and before any save.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1586928370_4dcaa88f1f_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// The save uses the expanded playlist directly and moves status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current when the request is handled, not when it was sent; if
				// there is none, savePlaylist reports ERROR_SAVING.
				final Playlist playlistToBeSaved = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToBeSaved, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				;
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcast = new Intent();
		
		broadcast.setAction(BROADCAST_ERROR);
		
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status name tells receivers which stage failed or was cancelled.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent broadcast = new Intent();
		
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Returns the parsed playlist only when the file opens without cancel or failure and is fresh
	 * enough. Every other path returns null with STALE, NOT_FOUND or ERROR_LOADING set, or with
	 * LOADING left in place when the file reports cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long expiryInterval)
	{
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		
		if (!(playlistFile == null))
		{
			try
			{
				// The clock is read before open, so time spent opening is not counted in the
				// file's age.
				final long currentTime = System.currentTimeMillis();
				
				playlistFile.open(this, filename);
				
				if (!(playlistFile.isCancelled() || playlistFile.isFailed()))
				{
					final long age = (currentTime - playlistFile.lastModified);
					
					// With the one-day default of 86,400,000 ms, a file modified 25 hours ago has
					// an age of 90,000,000 ms and is STALE. A lastModified later than now gives a
					// negative age, which is also stale. A non-positive expiry skips both checks.
					if ((expiryInterval > 0L) && ((age < 0L) || (age > expiryInterval)))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						// This runs before onHandleIntent checks cancellation, so AudioService
						// gets the playlist even if the load is then reported as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// playlist isn't cached on disk or was deleted --> we cannot load it
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return(playlist);
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistFile points later cancel requests at this writer, although
			// onDestroy leaves it alone while status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
				return;
			
			try
			{
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Each change is written straight through to preferences, so readStatus sees it from any
	 * component.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus(PREF_STATUS, newStatus);
	}
	
	private void putStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (!(prefs == null))
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (!(editor == null))
			{
				editor.putString(key, status.name());
				// commit is synchronous, so the stored status is written before the worker
				// continues; the wait happens on the worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN if no status was ever stored. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (!(prefs == null))
			if (prefs.contains(PREF_STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return(result);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, so during an expansion
		// isLoading, isExpanding and isSaving all return true.
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	public static String getActionPrefix()
	{
		return(ACTION_PREFIX);
	}
}
