/*
 * Runs playlist loading, expansion and saving as queued background jobs. Each job is started by an
 * intent with one of the action names below and reports back through local broadcasts. Every
 * status change goes through setStatus, which also writes it to SharedPreferences so the static
 * isLoading, isSaving and isExpanding checks can read it from any context. The static current
 * playlist links the jobs: a load or expand publishes it, and an expand or save reads it, so an
 * expand only works after a playlist has been loaded or set. A cancel intent is handled in
 * onStartCommand on the main thread, where it raises flags that the worker checks.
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

/**
 * As an IntentService it handles one intent at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread. This is why the fields shared between them
 * are volatile.
 */
public class Audioplayer_1586929400_ec28abbfe4_PlaylistManager extends IntentService
{
        /**
         * Created in onCreate, which runs before any intent is handled, and used by every
         * broadcast this service sends.
         */
        private LocalBroadcastManager broadcaster;
        /**
         * In-memory copy of the persisted status. onDestroy reads it on the main thread to decide
         * whether a running file operation may be cancelled.
         */
        private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
        /**
         * The file operation of the current load or save, replaced for each one. onStartCommand
         * and onDestroy flag it as cancelled by setting its mode.
         */
        private volatile Playlist.PlaylistFile _store;
        /**
         * Created for each expansion that gets as far as building, and kept afterwards, so the
         * cancellation checks may see the expander of an earlier job.
         */
        private volatile Playlist.PlaylistExpander _expander;
        /**
         * Raised only by a cancel intent. It is checked after a load finishes and before an
         * expansion starts.
         */
        private volatile boolean _cancelled;

        private static final String PACKAGE = "com.calrirex.best_reggae_songs";

        /**
         * Prefix for action and broadcast names. It is exposed through getActionPrefix so
         * receivers can build matching intent filters.
         */
        private static final String ACTION_PREFIX = PACKAGE + ".Audioplayer_1586929400_ec28abbfe4.PlaylistManager.";

        public static String getActionPrefix()
        {
                return ACTION_PREFIX;
        }

        private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

        /**
         * Sets the maximum age to 0, which loadPlaylist treats as no age limit. The file is
         * therefore read however old it is, unlike an intent without the extra, which defaults to
         * one day.
         */
        static Intent createLoadIntent(final Context context, final String fileName)
        {
                final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586929400_ec28abbfe4_PlaylistManager.class);

                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

                return intent;
        }

        private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

        private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

        private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

        /**
         * Used only to build the extra keys. It differs from ACTION_PREFIX, so extras are not read
         * under the action prefix.
         */
        private static final String BROADCAST_PREFIX = PACKAGE + ".PlaylistManager.";

        private static final String EXTRA_FILENAME = BROADCAST_PREFIX + "extra.FILENAME";
        private static final String EXTRA_MAX_AGE_MILLISECS = BROADCAST_PREFIX + "extra.MAX_AGE_MILLISECS";
        private static final String EXTRA_STATUS = BROADCAST_PREFIX + "extra.STATUS";
        private static final String EXTRA_PLAYLIST_ID = BROADCAST_PREFIX + "extra.PLAYLIST_ID";
        private static final String EXTRA_FILES_RES_ID = BROADCAST_PREFIX + "extra.FILES_RES_ID";
        private static final String EXTRA_TITLES_RES_ID = BROADCAST_PREFIX + "extra.TITLES_RES_ID";
        private static final String EXTRA_DESCRIPTIONS_RES_ID = BROADCAST_PREFIX + "extra.DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TRACK_TYPES_RES_ID = BROADCAST_PREFIX + "extra.TRACK_TYPES_RES_ID";
        private static final String EXTRA_SAVE_AFTER_EXPANDING =  BROADCAST_PREFIX + "extra.SAVE_AFTER_EXPANDING";

        /**
         * Sent by onHandleIntent and savePlaylist with the extras named above. NOT_LOADED and
         * ERROR both carry the status name, so receivers can tell why the job failed.
         */
        private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
        private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

        private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

        // ***** SHAREDPREFERENCES *****

        private static final String PREFERENCES_PLAYLISTMANAGER = PACKAGE + ".Audioplayer_1586929400_ec28abbfe4.PlaylistManager";
        /**
         * Key of the single persisted status entry. The value is always written as the enum
         * constant's name by saveStatus.
         */
        private static final String PREFERENCES_STATUS = "STATUS";

        /**
         * Static, so it outlives one service instance and can be set by callers through
         * setCurrentPlaylist before an expand or save intent is sent.
         */
        private static Playlist _currentPlaylist;

        static Playlist getCurrentPlaylist()
        {
                return (_currentPlaylist);
        }

        static void setCurrentPlaylist(final Playlist playlist)
        {
                _currentPlaylist = playlist;
        }

        public Audioplayer_1586929400_ec28abbfe4_PlaylistManager()
        {
                super(Audioplayer_1586929400_ec28abbfe4_PlaylistManager.class.getSimpleName());
        }

        /**
         * Static so that UI code can ask about progress without the service instance. It returns
         * UNKNOWN when no status has been written yet.
         */
        static PlaylistStatus readStatus(final ContextWrapper context)
        {
                PlaylistStatus status = PlaylistStatus.UNKNOWN;

                SharedPreferences preferences;

                if (
                                ((preferences = context.getSharedPreferences(PREFERENCES_PLAYLISTMANAGER, Context.MODE_PRIVATE)) != null)
                                        && (preferences.contains(PREFERENCES_STATUS))
                )
                    // PRECONDITION: All the intended PlaylistStatus enum constants and only those
                    //               constants are found in the preferences
                    status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));

                return (status);
        }

        /**
         * commit() writes synchronously, so a readStatus issued after this returns already sees
         * the new value.
         */
        private void saveStatus(final String key, final PlaylistStatus playlistStatus)
        {
                SharedPreferences preferences;

                if ((preferences = getSharedPreferences(PREFERENCES_PLAYLISTMANAGER, Context.MODE_PRIVATE)) != null)
                {
                        SharedPreferences.Editor editor = preferences.edit();

                        if (editor != null)
                        {
                                editor.putString(key, playlistStatus.name());
                                editor.commit();
                        }
                }
        }

        /**
         * Keeps the in-memory and persisted status in step. broadcastError reads _status, so
         * callers set the status before broadcasting.
         */
        private void setStatus(final PlaylistStatus status)
        {
                _status = status;
                saveStatus(PREFERENCES_STATUS, status);
        }

        /**
         * The status name in the broadcast is whatever setStatus last stored, which tells
         * receivers which job failed and how. The filename and playlist id are added only when
         * known.
         */
        private void broadcastError(final String filename, final String playlistId)
        {
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_ERROR);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra(EXTRA_STATUS, _status.name());

                if (filename != null)
                    intent.putExtra(EXTRA_FILENAME, filename);

                if (playlistId != null)
                    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

                broadcaster.sendBroadcast(intent);
        }

        static boolean isExpanding(final ContextWrapper context)
        {
                return ((readStatus(context) == PlaylistStatus.EXPANDING));
        }

        /**
         * EXPANDING counts as both loading and saving, because an expand may end in a save.
         */
        static boolean isLoading(final ContextWrapper context)
        {
                final PlaylistStatus status = readStatus(context);

                return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
        }

        static boolean isSaving(final ContextWrapper context)
        {
                final PlaylistStatus status = readStatus(context);

                return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
        }

        /**
         * Returns the playlist only when the file opened and was fresh enough. Otherwise it
         * returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING. If the store
         * reports cancelled or failed, it returns null and the status stays LOADING. With
         * maxAgeMillis = 86,400,000 (one day), a file modified two hours ago has age 7,200,000 and
         * is read and marked FRESH; one modified two days ago is marked STALE.
         */
        private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
        {
                Playlist playlist = null;

                _store = new Playlist.PlaylistFile();

                if (_store != null)
                {
                        try
                        {
                             // The age is measured against the time before open, so the time that
                             // open takes is not added to it.
                             final long now = System.currentTimeMillis();

                                _store.open(this, filename);

                                 if (!_store.isCancelled() && !_store.isFailed())
                                 {
                                        final long age = (now - _store.lastModified);

                                        // A non-positive limit accepts any age. Otherwise a
                                        // negative age, meaning a modification time in the future,
                                        // is treated as stale.
                                        if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
                                        {
                                                playlist = _store.read(this);

                                                setStatus(PlaylistStatus.FRESH);

                                                // AudioService hears of the playlist here, before
                                                // onHandleIntent decides whether to publish it or
                                                // report a cancellation.
                                                AudioService.onPlaylistLoaded(playlist);
                                         }
                                         else
                                        {
                                                setStatus(PlaylistStatus.STALE);
                                        }
                                 }
                         }
                        catch (FileNotFoundException exception)
                         {
                                setStatus(PlaylistStatus.NOT_FOUND);
                         }
                        catch (IOException exception)
                        {
                                exception.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                }

                return (playlist);
        }

        /**
         * On success it sets SAVED, broadcasts the saved filename and returns early. A null
         * playlist, a null or empty filename, or a failed write all fall through to ERROR_SAVING
         * and an error broadcast.
         */
        private void savePlaylist(final Playlist playlist, final String filename)
        {
                if ((playlist !=null) && (filename != null) && !("".equals(filename)))
                {
                        setStatus(PlaylistStatus.SAVING);

                        _store = new Playlist.PlaylistFile(playlist);

                        if (_store == null)
                                return;

                        try
                        {
                                _store.write(this, filename);

                                setStatus(PlaylistStatus.SAVED);
                                broadcastSaved(filename);

                                return;
                        }
                        catch (IOException exception)
                        {
                                exception.printStackTrace();
                        }
                }

                // Reached only when the input was rejected or the write threw.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename,null);
        }

        private void broadcastSaved(final String filename)
        {
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(intent);
        }

        @Override
        public void onCreate()
        {
                super.onCreate();

                broadcaster =  LocalBroadcastManager.getInstance(this);
        }

        /**
         * Dispatches on the action string. Each branch sets an in-progress status first, so the
         * static checks report work as soon as it starts, and ends with a broadcast.
         */
        @Override
        protected void onHandleIntent(final Intent intent)
        {
                if (intent != null)
                {
                        final String action = intent.getAction();

                        if (ACTION_LOAD.equals(action))
                        {
                                setStatus(PlaylistStatus.LOADING);

                                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                                // One day is used only when the intent lacks the extra.
                                // createLoadIntent always sets it to 0.
                                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                                // An empty or missing filename is rejected before any file is
                                // touched. The error broadcast then carries no filename.
                                if ((filename == null) || ("".equals(filename)))
                                {
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                        broadcastError(filename,null);

                                        return;
                                }

                                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                                // Any cancellation flag wins over a result. A playlist that was
                                // read is then neither published as current nor announced as
                                // loaded.
                                if (
                                             ((_cancelled) || ((_store != null) && (_store.isCancelled())))
                                                || ((_expander != null) && (_expander.isCancelled()))
                                )
                                {
                                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                                        broadcastError(filename, null);
                                }
                                else if (playlist != null)
                                {
                                        if (playlist != null)
                                        {
                                                final Intent info = new Intent();
                                                info.setAction(BROADCAST_PLAYLIST_LOADED);
                                                info.addCategory(Intent.CATEGORY_DEFAULT);

                                                // Published before the broadcast, so a receiver
                                                // calling getCurrentPlaylist already sees the new
                                                // playlist.
                                                _currentPlaylist = playlist;

                                                info.putExtra(EXTRA_FILENAME, filename);
                                                info.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                                broadcaster.sendBroadcast(info);
                                        }
                                }
                                else
                                {
                                        final Intent errorIntent = new Intent();
                                        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                        // The status here is STALE, NOT_FOUND, ERROR_LOADING, or
                                        // still LOADING when the store failed without throwing.
                                        errorIntent.putExtra(EXTRA_STATUS, _status.name());
                                        errorIntent.putExtra(EXTRA_FILENAME, filename);

                                        broadcaster.sendBroadcast(errorIntent);
                                }
                         }
                         else if (ACTION_EXPAND.equals(action))
                         {
                                setStatus(PlaylistStatus.EXPANDING);

                                // Expansion works on the current playlist, so a load or
                                // setCurrentPlaylist must come first. Otherwise the job fails with
                                // ERROR_EXPANDING.
                                final Playlist playlist = _currentPlaylist;

                                if (playlist == null)
                                {
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, null);

                                        return;
                                }

                                // Captured before any change to the current playlist, so the error
                                // broadcasts below still name the playlist the expansion started
                                // from.
                                final String saveToId = playlist.id;

                                // The four resource ids name string arrays of files, titles,
                                // descriptions and track types, which are read only when expansion
                                // goes ahead.
                                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                                // An empty filename disables saving. A null filename does not, so
                                // the requested save then reaches savePlaylist and ends in
                                // ERROR_SAVING.
                                final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                                Playlist expandedPlaylist = null;

                                if (_cancelled)
                                {
                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError(null, playlist.id);

                                        expandedPlaylist = null;
                                }
                                else if (playlist != null)
                                {
                                        final Resources resources = getResources();

                                        if (resources != null)
                                        {
                                                // The expander starts from the playlist's id and
                                                // title; its dates, description and catalog are
                                                // copied across before the tracks are added.
                                                _expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                                                if (_expander != null)
                                                {
                                                        final String[] trackFiles = resources.getStringArray(filesResourceId);
                                                        final String[] trackTitles = resources.getStringArray(titlesResourceId);
                                                        final String[] trackDescriptions = resources.getStringArray(descriptionsResourceId);
                                                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                                        final Playlist.PlaylistExpander expander = _expander;

                                                        expander.created = playlist.created;
                                                        expander.modified = playlist.modified;
                                                        expander.description = playlist.description;
                                                        expander.catalog = playlist.catalog;

                                                        // Adds the tracks from the four arrays and builds
                                                        // the result in one chain. Both steps can be cut
                                                        // short by a cancel through _expander.
                                                        expandedPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                                                }
                                        }
                                }

                                // A cancelled expander turns the result into CANCELLED_EXPANDING,
                                // even if build returned a playlist.
                                if ((_expander == null) || (!_expander.isCancelled()))
                                {
                                        if (expandedPlaylist != null)
                                        {
                                                // The order is status, then AudioService, then the
                                                // new current playlist and broadcast, and only then
                                                // the optional save. The save moves the status on to
                                                // SAVING and then SAVED or ERROR_SAVING.
                                                setStatus(PlaylistStatus.EXPANDED);

                                                AudioService.onPlaylistExpanded(expandedPlaylist);

                                                if (expandedPlaylist != null)
                                                {
                                                        final Intent info = new Intent();
                                                        info.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                                        info.addCategory(Intent.CATEGORY_DEFAULT);

                                                        _currentPlaylist = expandedPlaylist;

                                                        info.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                                        broadcaster.sendBroadcast(info);
                                                }

                                                if (saveAfterExpanding)
                                                        savePlaylist(expandedPlaylist, filename);
                                        }
                                        else
                                        {
                                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                                broadcastError(null, saveToId);
                                        }
                                }
                                else
                                {
                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError(null, saveToId);
                                }
                        }
                        else if (ACTION_SAVE.equals(action))
                        {
                                // savePlaylist sets SAVING again itself. With no current playlist
                                // or no filename it ends in ERROR_SAVING.
                                setStatus(PlaylistStatus.SAVING);
                                savePlaylist(_currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                        }
                        else if (ACTION_CANCEL.equals(action))
                        {
                                // DO NOTHING: cancellation is handled in onStartCommand()
                       }
                }
        }

        /**
         * This runs on the main thread as soon as an intent arrives, even while the worker is
         * busy, which is how a cancel can reach a running load or expansion. Every intent,
         * including cancel, still goes to super, which queues it for onHandleIntent, where cancel
         * does nothing.
         */
        @Override
        public int onStartCommand(final Intent intent, final int flags, final int startId)
        {
                if (intent != null)
                {
                        final String action = intent.getAction();

                        if (ACTION_CANCEL.equals(action))
                        {
                                // The flag, the store mode and the expander's cancel each signal a
                                // different running step, so all three are set.
                                _cancelled = true;

                                if (_store != null)
                                        _store.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;

                                if (_expander != null)
                                        _expander.cancel();

                                stopSelf();
                        }
                 }

                 return (super.onStartCommand(intent, flags, startId));
        }

        @Override
        public void onDestroy()
        {
                // Stop any file or expansion work that is still running, unless a save is in progress

                    if ((_status != PlaylistStatus.SAVING) && (_store != null) && ((_store.isOpening()) || (_store.isReading())))
                        _store.mode = Playlist.PlaylistFile.PlaylistFileMode.CANCELLED;

                    // Unlike the file operation above, the expander is cancelled whatever the
                    // current status is.
                    if ((_expander != null) && ((_expander.isAdding()) || (_expander.isBuilding())))
                        _expander.cancel();

                super.onDestroy();
        }
}
