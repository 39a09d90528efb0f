package com.calrirex.best_reggae_songs;

/**
 * The player service's hooks for the playlist managers: it keeps the playlist it is handed.
 */

final class AudioService
{
	/**
	 * volatile so other threads see the last playlist handed in; each hook replaces the playlist.
	 */
	static volatile Playlist playlist;
	
	static void onPlaylistLoaded(final Playlist loadedPlaylist)
	{
		playlist = loadedPlaylist;
	}
	
	static void onPlaylistExpanded(final Playlist expandedPlaylist)
	{
		playlist = expandedPlaylist;
	}
}
