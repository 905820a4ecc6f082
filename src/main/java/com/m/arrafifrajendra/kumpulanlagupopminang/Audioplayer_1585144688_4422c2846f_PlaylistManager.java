package com.m.arrafifrajendra.kumpulanlagupopminang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. The status is kept both in a field and in
 * shared preferences so other components can read it.
 */
public class Audioplayer_1585144688_4422c2846f_PlaylistManager extends IntentService
{
    private static final String BROADCAST_PREFIX = "com.m.sampledev.kumpulanlagupopminang.Audioplayer_1585144688_4422c2846f.PlaylistManager.broadcast.";
    private static final String EXTRA_PREFIX = "com.m.sampledev.kumpulanlagupopminang.PlaylistManager.extra.";
    /**
     * Set on the main thread by a cancel intent while the worker thread may be busy, so it must
     * stay volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance and can be read through
     * getCurrentPlaylist() after the service stops.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status;
    private static final String ACTION_LOAD = "com.m.sampledev.kumpulanlagupopminang.Audioplayer_1585144688_4422c2846f.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.m.sampledev.kumpulanlagupopminang.Audioplayer_1585144688_4422c2846f.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.m.sampledev.kumpulanlagupopminang.Audioplayer_1585144688_4422c2846f.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.m.sampledev.kumpulanlagupopminang.Audioplayer_1585144688_4422c2846f.PlaylistManager.action.CANCEL";
    static final String PREFS_NAME = "com.m.sampledev.kumpulanlagupopminang.Audioplayer_1585144688_4422c2846f.PlaylistManager";
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585144688_4422c2846f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero turns the staleness check off in loadPlaylist, so a playlist loaded
        // this way is never reported as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* Extras for the intents handled and broadcast by this service. */

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; // The filename to load the playlist from,
                                                           // or save the playlist to.
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; // The current playlist status.
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; // The playlist ID.

    /*
     * Extras posted via the intent which calls onHandleIntent(Intent).
     * See createLoadIntent(Context, String).
     */

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // The maximum permitted age of a playlist
    // file, in milliseconds.
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; // The resource ID for the
                                                                           // files.
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; // The resource ID for the
                                                                             // titles.
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
                                                                           // The resource ID for the
                                                                           // descriptions.
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; // The resource ID for the
                                                                                   // track types.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
                                                             // True to save the playlist after it has
                                                             // been expanded, false to not save it.

    /*
     * Local broadcast receiver action strings.
     */

    /** Broadcast action: loading a playlist has ended. */
    static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX +
        "PLAYLIST_LOADED";
    
    /**
     * Broadcast action: loading a playlist has ended and was
     * unsuccessful.
     */
    static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
        "PLAYLIST_NOT_LOADED";
    
    /** Broadcast action: expansion of a playlist has ended. */
    static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
        "PLAYLIST_EXPANDED";
    
    /**
     * Broadcast action: a playlist has been successfully saved to disk.
     */
    static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX +
        "PLAYLIST_SAVED";
    
    /** Broadcast action: error loading, expanding or saving a playlist. */
    static final String ACTION_PLAYLIST_ERROR = BROADCAST_PREFIX +
        "ERROR";

    private static final String PREF_STATUS = "STATUS";

    /** Creates an IntentService instance. */
    public Audioplayer_1585144688_4422c2846f_PlaylistManager() {
        // The status starts as UNKNOWN in memory only; the value in shared preferences is left as
        // it was until setStatus is called.
        super("Audioplayer_1585144688_4422c2846f_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Sets the current playlist for the service.
     * 
     * @param playlist The playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Retrieves the current playlist status, from shared preferences.
     * 
     * @param context The current context.
     * @return The current status of the playlist.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant, so renaming a constant breaks reading a status saved earlier.
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Indicates whether the current playlist is expanding.
     * 
     * @param context The current context.
     * @return True if the current playlist is expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the current playlist is loading or expanding.
     * 
     * @param context The current context.
     * @return True if the current playlist is loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the current playlist is saving or expanding.
     * 
     * @param context The current context.
     * @return True if the current playlist is saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled here, so a save still running when the
        // service is destroyed is allowed to finish.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING instead.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result is used, so a cancelled load
                    // reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistAvailable(playlist, ACTION_PLAYLIST_LOADED,
                                    filename);
                        } else {
                            broadcastPlaylistUnavailable(
                                    ACTION_PLAYLIST_NOT_LOADED, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String filename;
                boolean saveAfterExpanding;
                Playlist playlist = null;
                // The static field is read once into a local, so a concurrent setCurrentPlaylist
                // call cannot swap the playlist partway through this expansion.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String playlistId = originalPlaylist.id;

                // A missing resource ID defaults to 0, and getStringArray(0) throws
                // Resources.NotFoundException, so every ID extra must be supplied with the expand
                // intent.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                        0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs both the flag and a filename that is not empty; a
                // null filename still passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                } else {
                    final Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(
                                originalPlaylist.id,
                                originalPlaylist.name);
                        final String[] files = res
                                .getStringArray(filesResId);
                        final String[] titles = res
                                .getStringArray(titlesResId);
                        final String[] descriptions = res
                                .getStringArray(descriptionsResId);
                        final String[] trackTypes = res
                                .getStringArray(trackTypesResId);
                        expander.title = originalPlaylist.title;
                        expander.description = originalPlaylist.description;
                        expander.author = originalPlaylist.author;
                        expander.version = originalPlaylist.version;
                        playlist = expander
                                .expand(files, titles, descriptions,
                                        trackTypes).build();
                    }
                }
                // The expander may have been cancelled from onStartCommand while expand() was
                // running, so it is checked again after the work returns.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // This call also replaces currentPlaylist with the expanded playlist,
                        // which must happen before the save below.
                        broadcastPlaylistAvailable(playlist, ACTION_PLAYLIST_EXPANDED,
                                null);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; a null playlist or filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing; cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
         * Handle cancellation requests as soon as they arrive: stop the loader and the
         * expander, then stop the service.
         */
        if (intent != null) {
            String action = intent.getAction();
            // Cancel intents are handled here on the main thread because onHandleIntent runs
            // queued intents one after another, so a cancel handled there would only arrive after
            // the work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf ends the service after the current intent, and onDestroy then cancels
                // the loader and expander again.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still handed on so that it is queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Attempts to load the specified playlist and creates an object from it.
     * 
     * @param filename The playlist filename.
     * @param maxAge The maximum age of the saved playlist, in milliseconds, or
     *            zero to ignore.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before loading, so the measured age does not include the time
            // the load takes.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long age = now - loader.timestamp;
                // A timestamp in the future gives a negative age and is also treated as stale,
                // so a clock change cannot make an old file look fresh. For example, with the
                // one-day default of 86400000 ms, a file saved 25 hours ago is stale.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // A fresh playlist is only returned here; it becomes currentPlaylist when
                    // broadcastPlaylistAvailable runs.
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field, so a cancel or onDestroy during a save acts on this saving
        // loader.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before any broadcast is
                // sent and receivers calling getStatus see the new value.
                editor.commit();
            }
        }
    }

    /**
     * Creates and sends an intent, indicating that a playlist has been successfully loaded or
     * expanded and is available for use.
     * 
     * @param playlist Playlist that was loaded or expanded.
     * @param action The action for the intent filter to allow receivers to identify it.
     * @param filename Filename the playlist was loaded from, or null if the playlist was not
     *            loaded.
     */
    private void broadcastPlaylistAvailable(Playlist playlist, String action,
            String filename) {
        if (playlist == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sets the shared current playlist before broadcasting, so receivers calling
        // getCurrentPlaylist get this playlist.
        currentPlaylist = playlist;
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates and sends an intent, indicating that a playlist could not be
     * loaded.
     * 
     * @param action The action for the intent filter to allow receivers to identify it.
     * @param filename Filename the playlist was loaded from.
     */
    private void broadcastPlaylistUnavailable(String action, String filename) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Includes the status set during loading, such as STALE or NOT_FOUND, so receivers can
        // tell why no playlist came back.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates and sends an intent, indicating that a playlist has been saved.
     * 
     * @param filename Filename the playlist was saved to.
     */
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates and sends an intent, indicating that an error occurred or the work was cancelled
     * while loading, expanding or saving a playlist.
     * 
     * @param filename Name of the file being loaded/saved, or null if the playlist was
     *            being expanded.
     * @param expandingId ID of the playlist being expanded, or null.
     */
    private void sendErrorBroadcast(String filename, String expandingId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell a cancellation from a failure by the STATUS extra, since both use the
        // same action.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandingId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, expandingId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        // The start of ACTION_LOAD, the other action constants and BROADCAST_PREFIX.
        return "com.m.sampledev.kumpulanlagupopminang.Audioplayer_1585144688_4422c2846f.PlaylistManager.";
    }
}
