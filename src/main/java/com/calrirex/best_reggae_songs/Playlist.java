/*
 * A serializable playlist of metadata strings and AudioItem tracks, with two nested helpers.
 * PlaylistFile opens, reads and writes a playlist file in app-private storage with Java
 * serialization. It tracks its phase in a volatile mode that becomes FAILED on error and returns
 * to IDLE on success only if nothing else changed it meanwhile. PlaylistExpander is itself a
 * Playlist that gathers tracks from parallel arrays and builds a plain Playlist from them. Its
 * volatile state lets cancel stop the adding or make build return null.
 */
package com.calrirex.best_reggae_songs;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, metadata and tracks.
 */

class Playlist implements Serializable
{
	String id;
	String title;
	String creator;
	String info;
	String annotation;
	String image;
	String created;
	String modified;
	String description;
	String catalog;
	/**
	 * Serialized along with the playlist; each AudioItem in it is Serializable too.
	 */
	final List<AudioItem> tracks = new ArrayList<>();
	
	Playlist(final String id, final String title)
	{
		this.id = id;
		this.title = title;
	}
	
	/**
	 * The file of a playlist in the app's private storage.
	 */
	
	static final class PlaylistFile
	{
		enum PlaylistFileMode
		{
			IDLE,
			OPENING,
			READING,
			WRITING,
			CANCELLED,
			FAILED
		}
		
		/**
		 * Volatile, so a mode set on one thread is seen by the is* checks on another.
		 */
		volatile PlaylistFileMode mode = PlaylistFileMode.IDLE;
		long lastModified;
		private Playlist playlist;
		private String filename;
		
		PlaylistFile()
		{
		}
		
		PlaylistFile(final Playlist playlist)
		{
			this.playlist = playlist;
		}
		
		/**
		 * open must come before read, which uses the filename set here. A missing or non-regular
		 * file sets FAILED and throws before the filename changes.
		 */
		void open(final Context context, final String filename) throws FileNotFoundException
		{
			mode = PlaylistFileMode.OPENING;
			final File file = context.getFileStreamPath(filename);
			if (!file.isFile())
			{
				mode = PlaylistFileMode.FAILED;
				throw new FileNotFoundException(file.getPath());
			}
			this.filename = filename;
			lastModified = file.lastModified();
			finish(PlaylistFileMode.OPENING);
		}
		
		Playlist read(final Context context) throws IOException
		{
			mode = PlaylistFileMode.READING;
			// A file holding some other type fails the cast; that failure is wrapped as an
			// IOException and leaves the mode FAILED.
			try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename)))
			{
				playlist = (Playlist) in.readObject();
			}
			catch (ClassNotFoundException | ClassCastException e)
			{
				mode = PlaylistFileMode.FAILED;
				throw new IOException(e);
			}
			catch (IOException e)
			{
				mode = PlaylistFileMode.FAILED;
				throw e;
			}
			// finish runs only after a successful read, and the read playlist also becomes the one
			// write will save.
			finish(PlaylistFileMode.READING);
			return(playlist);
		}
		
		/**
		 * Writes the playlist given to the constructor or last read. A PlaylistFile made with no
		 * playlist writes null.
		 */
		void write(final Context context, final String filename) throws IOException
		{
			mode = PlaylistFileMode.WRITING;
			try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))
			{
				out.writeObject(playlist);
			}
			catch (IOException e)
			{
				mode = PlaylistFileMode.FAILED;
				throw e;
			}
			finish(PlaylistFileMode.WRITING);
		}
		
		/**
		 * Returns to IDLE only if the mode is still the phase that began; a mode someone else set
		 * meanwhile, such as CANCELLED, stays.
		 */
		private void finish(final PlaylistFileMode running)
		{
			if (mode == running)
				mode = PlaylistFileMode.IDLE;
		}
		
		boolean isOpening()
		{
			return(mode == PlaylistFileMode.OPENING);
		}
		
		boolean isReading()
		{
			return(mode == PlaylistFileMode.READING);
		}
		
		boolean isWriting()
		{
			return(mode == PlaylistFileMode.WRITING);
		}
		
		boolean isCancelled()
		{
			return(mode == PlaylistFileMode.CANCELLED);
		}
		
		boolean isFailed()
		{
			return(mode == PlaylistFileMode.FAILED);
		}
	}
	
	/**
	 * Builds a new playlist from a playlist's id, title and metadata and the tracks added to it.
	 */
	
	static final class PlaylistExpander extends Playlist
	{
		enum State
		{
			PENDING,
			ADDING,
			BUILDING,
			DONE,
			CANCELLED
		}
		
		private volatile State state = State.PENDING;
		
		PlaylistExpander(final String id, final String title)
		{
			super(id, title);
		}
		
		/**
		 * The arrays are parallel: titles, descriptions and types need at least files.length
		 * entries, or the call throws ArrayIndexOutOfBoundsException. Adding starts from PENDING
		 * or continues while ADDING, a cancel stops the loop at the next index, and after build
		 * nothing is added.
		 */
		PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types)
		{
			if (state == State.PENDING)
				state = State.ADDING;
			for (int index = 0; (index < files.length) && isAdding(); index++)
				tracks.add(new AudioItem(titles[index], descriptions[index], files[index], types[index]));
			return(this);
		}
		
		Playlist build()
		{
			if (isCancelled())
				return(null);
			// BUILDING is set from any state but CANCELLED, including PENDING and DONE.
			state = State.BUILDING;
			final Playlist playlist = new Playlist(id, title);
			playlist.creator = creator;
			playlist.info = info;
			playlist.annotation = annotation;
			playlist.image = image;
			playlist.created = created;
			playlist.modified = modified;
			playlist.description = description;
			playlist.catalog = catalog;
			// The track list is copied into a new list, but the AudioItem objects are shared.
			playlist.tracks.addAll(tracks);
			// A cancel that comes during the copy keeps DONE from being set, and build then
			// returns null.
			if (isBuilding())
				state = State.DONE;
			return(isCancelled() ? null : playlist);
		}
		
		void cancel()
		{
			state = State.CANCELLED;
		}
		
		boolean isCancelled()
		{
			return(state == State.CANCELLED);
		}
		
		boolean isPending()
		{
			return(state == State.PENDING);
		}
		
		/**
		 * PENDING, DONE and CANCELLED all count as not running.
		 */
		boolean isRunning()
		{
			return(isAdding() || isBuilding());
		}
		
		boolean isAdding()
		{
			return(state == State.ADDING);
		}
		
		boolean isBuilding()
		{
			return(state == State.BUILDING);
		}
	}
}
