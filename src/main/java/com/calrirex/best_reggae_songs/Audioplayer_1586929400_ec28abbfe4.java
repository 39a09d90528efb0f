/*
 * Activity that lists the playlist's tracks in a two-column grid and drives the cache and playlist
 * services. onCreate starts and binds AudioCacheService, listens for the playlist manager's
 * broadcasts and asks the manager to load the saved playlist. A PLAYLIST_NOT_LOADED broadcast
 * leads to expanding the playlist from string arrays, and the other broadcasts show the current
 * playlist. A tap fetches the track's HTTP info for the cache, and a long press reads its metadata
 * in the background under a timed fallback. audioCache stays null until the service connects, and
 * each use checks it.
 */
package com.calrirex.best_reggae_songs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player: the playlist's tracks in a grid; a tap caches a track, a long press shows its info.
 */

public class Audioplayer_1586929400_ec28abbfe4 extends Activity
{
	static final String PLAYLIST_ID = "best_reggae_songs";
	static final String PLAYLIST_TITLE = "Best Reggae Songs";
	static final String PLAYLIST_FILENAME = "best_reggae_songs.playlist";
	/**
	 * Delay, in milliseconds, before the fallback runs when the metadata read has not answered.
	 */
	static final long TRACK_INFO_TIMEOUT_MILLIS = 15000L;
	private static final String PLAYLIST_MANAGER = Audioplayer_1586929400_ec28abbfe4_PlaylistManager.getActionPrefix();
	
	String lastErrorMessage;
	/**
	 * Values the viewer shows; fillTrackViewer copies them into the dialog's views.
	 */
	String trackViewerTitle;
	String trackViewerArtist;
	String trackViewerAlbum;
	String trackViewerYear;
	String trackViewerComment;
	String trackViewerDescription;
	boolean trackViewerOpen;
	AudioCacheApi audioCache;
	
	private final Handler handler = new Handler();
	private final List<AudioItem> tracks = new ArrayList<>();
	/**
	 * The fallback of the latest long press; onPostExecute compares against it to tell whether its
	 * own request is still current.
	 */
	private Runnable trackInfoFallback;
	private Dialog trackViewer;
	
	private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>()
	{
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
		{
			return(new RecyclerView.ViewHolder(new TextView(parent.getContext()))
			{
			});
		}
		
		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
		{
			// The item is taken at bind time, and the listeners below capture it for that row.
			final AudioItem item = tracks.get(position);
			final TextView view = (TextView) holder.itemView;
			view.setText(item.title);
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View view)
				{
					// Gets the URL's content type and length off the main thread, then hands them
					// to a listener built from this activity and the item.
					new AudioItemInfoFetcher(new Audioplayer1586929400Ec28abbfe4ItemInfoListener(Audioplayer_1586929400_ec28abbfe4.this, item)).execute(item.url);
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(final View view)
				{
					showTrackInfo(item);
					// Returning true consumes the long press, so no click follows it.
					return(true);
				}
			});
		}
		
		@Override
		public int getItemCount()
		{
			return(tracks.size());
		}
	};
	
	private final ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			// Only a ServiceBinder is accepted, and its service is used as the AudioCacheApi.
			if (binder instanceof ServiceBinder)
				audioCache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
		}
		
		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			// Cleared so that later calls skip the cache until the service reconnects.
			audioCache = null;
		}
	};
	
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Any other registered action, PLAYLIST_LOADED or PLAYLIST_EXPANDED, shows the current
			// playlist.
			if ((PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
				expandPlaylist();
			else
				showPlaylist();
		}
	};
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		
		final RecyclerView grid = findViewById(R.id.tracks);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		grid.setAdapter(adapter);
		
		// The service is started as well as bound, so it keeps running after onDestroy unbinds it.
		startService(new Intent("com.calrirex.best_reggae_songs.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
		
		final IntentFilter filter = new IntentFilter();
		filter.addAction(PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED");
		filter.addAction(PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		
		// The load request is sent after the receiver is registered, so its answer cannot arrive
		// unheard.
		startService(Audioplayer_1586929400_ec28abbfe4_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}
	
	@Override
	protected void onDestroy()
	{
		// Removes a pending fallback so it cannot run after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(audioCacheConnection);
		super.onDestroy();
	}
	
	/**
	 * The playlist is not saved yet: expand it from the app's string arrays and save it.
	 */
	
	private void expandPlaylist()
	{
		// The current playlist is set to an empty one with the fixed id and title before the
		// expand request goes out.
		Audioplayer_1586929400_ec28abbfe4_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, PLAYLIST_TITLE));
		
		final Intent intent = new Intent(PLAYLIST_MANAGER + "action.EXPAND", null, this, Audioplayer_1586929400_ec28abbfe4_PlaylistManager.class);
		intent.putExtra("com.calrirex.best_reggae_songs.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
		intent.putExtra("com.calrirex.best_reggae_songs.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra("com.calrirex.best_reggae_songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra("com.calrirex.best_reggae_songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra("com.calrirex.best_reggae_songs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The expanded playlist is saved to PLAYLIST_FILENAME, the same file onCreate asks the
		// manager to load.
		intent.putExtra("com.calrirex.best_reggae_songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}
	
	private void showPlaylist()
	{
		final Playlist playlist = Audioplayer_1586929400_ec28abbfe4_PlaylistManager.getCurrentPlaylist();
		// A null playlist leaves the grid empty.
		tracks.clear();
		if (!(playlist == null))
			tracks.addAll(playlist.tracks);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Shows the progress dialog while the track's metadata are read off the main thread, from
	 * the cached file when there is one; shows what the item knows when no answer comes in time.
	 */
	
	private void showTrackInfo(final AudioItem item)
	{
		// Id 3 falls through onCreateDialog to the indeterminate progress dialog.
		showDialog(3);
		
		final Runnable fallback = new Audioplayer1586929400Ec28abbfe4TrackInfoFallback(this, item);
		// Only the latest request's fallback stays pending. An older task then finds
		// trackInfoFallback is not its own and drops its result.
		cancelTrackInfoFallback();
		trackInfoFallback = fallback;
		handler.postDelayed(fallback, TRACK_INFO_TIMEOUT_MILLIS);
		
		// Uses the cached file when the service is bound and reports the item as cached; otherwise
		// it reads from the remote URL.
		final String source = ((!(audioCache == null)) && audioCache.isCached(item.url)) ? audioCache.getFilePath(item.url) : item.url;
		new AsyncTask<Void, Void, Object>()
		{
			@Override
			protected Object doInBackground(final Void... nothing)
			{
				try
				{
					return(TrackInfo.read(source));
				}
				catch (Exception e)
				{
					// The exception is returned as a value, so onPostExecute on the main thread
					// can choose between the error and the info path.
					return(e);
				}
			}
			
			@Override
			protected void onPostExecute(final Object result)
			{
				// The result is dropped unless trackInfoFallback is still this request's own,
				// meaning a newer long press or a cancel has not replaced it.
				if (!(trackInfoFallback == fallback))
					return;
				
				cancelTrackInfoFallback();
				if (result instanceof Exception)
					new Audioplayer1586929400Ec28abbfe4TrackInfoError(Audioplayer_1586929400_ec28abbfe4.this).run();
				else
					new Audioplayer1586929400Ec28abbfe4TrackInfoListener(Audioplayer_1586929400_ec28abbfe4.this, item).onTrackInfo((TrackInfo) result);
			}
		}.execute();
	}
	
	/**
	 * Records the size of a tapped track in the cache and starts its download.
	 */
	
	void applyItemInfo(final AudioItem item, final AudioItemInfo info)
	{
		if (!(audioCache == null))
		{
			// The length is cast from long to int: a server that sent no length gives -1, and
			// lengths above Integer.MAX_VALUE do not fit.
			audioCache.setItemSize(item.url, (int) info.length);
			audioCache.download(item.url);
		}
	}
	
	/**
	 * Drops the pending fallback of the track info, once the progress dialog is gone.
	 */
	
	void cancelTrackInfoFallback()
	{
		// Safe to call with nothing pending; it leaves trackInfoFallback null either way.
		if (!(trackInfoFallback == null))
			handler.removeCallbacks(trackInfoFallback);
		trackInfoFallback = null;
	}
	
	/**
	 * Puts the trackViewer fields into the viewer's views, if the viewer is made already.
	 */
	
	void fillTrackViewer()
	{
		// Before onCreateDialog(2) builds the viewer there is nothing to fill, and onCreateDialog
		// fills it once it is made.
		if (!(trackViewer == null))
		{
			((TextView) trackViewer.findViewById(R.id.track_title)).setText(trackViewerTitle);
			((TextView) trackViewer.findViewById(R.id.track_artist)).setText(trackViewerArtist);
			((TextView) trackViewer.findViewById(R.id.track_album)).setText(trackViewerAlbum);
			((TextView) trackViewer.findViewById(R.id.track_year)).setText(trackViewerYear);
			((TextView) trackViewer.findViewById(R.id.track_comment)).setText(trackViewerComment);
			((TextView) trackViewer.findViewById(R.id.track_description)).setText(trackViewerDescription);
		}
	}
	
	/**
	 * Closes a viewer that still shows another track, before the viewer shows.
	 */
	
	void closeTrackViewer()
	{
		if ((!(trackViewer == null)) && trackViewer.isShowing())
			trackViewer.dismiss();
	}
	
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		// Activity creates a managed dialog once per id and reuses it, so later viewer shows rely
		// on fillTrackViewer to refresh its fields. Every id other than 2 gets an indeterminate
		// progress dialog.
		if (id == 2)
		{
			trackViewer = new Dialog(this);
			trackViewer.setContentView(R.layout.track_viewer);
			fillTrackViewer();
			return(trackViewer);
		}
		
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		return(progressDialog);
	}
}
