/*
 * Handles load, expand, save and cancel requests one at a time on the service's worker thread, and
 * reports each outcome as a local broadcast. Every change of state goes through setStatus, which
 * also writes the status to shared preferences, so the static isLoading, isExpanding and isSaving
 * checks can read it from other components. The playlist that was loaded or expanded is kept in a
 * static field, and the expand and save actions read it from there, so they depend on an earlier
 * successful load or a call to setLoadedPlaylist. Cancel intents are caught in onStartCommand on
 * the main thread, which raises flags and signals any live loader or expander; onHandleIntent
 * checks those signals after each long step.
 */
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
 * Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts.
 */
public class Audioplayer_1585225326_9fab5ccbca_PlaylistManager extends IntentService {

  /**
   * Request actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
   * instead.
   */
  public static final String ACTION_LOAD_PLAYLIST = "com.m.sampledev.kumpulanlagupopminang.Audioplayer_1585225326_9fab5ccbca.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND_PLAYLIST = "com.m.sampledev.kumpulanlagupopminang.Audioplayer_1585225326_9fab5ccbca.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE_PLAYLIST = "com.m.sampledev.kumpulanlagupopminang.Audioplayer_1585225326_9fab5ccbca.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.m.sampledev.kumpulanlagupopminang.Audioplayer_1585225326_9fab5ccbca.PlaylistManager.action.CANCEL";

  public static final String EXTRA_FILENAME = "com.m.sampledev.kumpulanlagupopminang.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.m.sampledev.kumpulanlagupopminang.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.m.sampledev.kumpulanlagupopminang.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.m.sampledev.kumpulanlagupopminang.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.m.sampledev.kumpulanlagupopminang.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.m.sampledev.kumpulanlagupopminang.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.m.sampledev.kumpulanlagupopminang.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID = "com.m.sampledev.kumpulanlagupopminang.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Broadcast actions sent back through LocalBroadcastManager; ACTION_ERROR and
   * ACTION_PLAYLIST_NOT_LOADED carry the current status name in EXTRA_STATUS.
   */
  public static final String ACTION_PLAYLIST_SAVED = "com.m.sampledev.kumpulanlagupopminang.Audioplayer_1585225326_9fab5ccbca.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String ACTION_PLAYLIST_EXPANDED = "com.m.sampledev.kumpulanlagupopminang.Audioplayer_1585225326_9fab5ccbca.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_PLAYLIST_LOADED = "com.m.sampledev.kumpulanlagupopminang.Audioplayer_1585225326_9fab5ccbca.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED = "com.m.sampledev.kumpulanlagupopminang.Audioplayer_1585225326_9fab5ccbca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_ERROR = "com.m.sampledev.kumpulanlagupopminang.Audioplayer_1585225326_9fab5ccbca.PlaylistManager.broadcast.ERROR";
  public static final String EXTRA_STATUS = "com.m.sampledev.kumpulanlagupopminang.PlaylistManager.extra.STATUS";
  /**
   * Name of the preferences file that holds the persisted status under the key "STATUS".
   */
  private static final String PREFS_NAME = "com.m.sampledev.kumpulanlagupopminang.Audioplayer_1585225326_9fab5ccbca.PlaylistManager";
  /**
   * Static so the last loaded or expanded playlist outlives each service instance, which may be
   * destroyed between intents, and can be read by getLoadedPlaylist within the same process.
   */
  private static Playlist loadedPlaylist = null;
  /**
   * Volatile because the worker thread writes these fields while onStartCommand and onDestroy read
   * them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set on the main thread by a cancel intent and read by the worker thread between steps.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;

  public Audioplayer_1585225326_9fab5ccbca_PlaylistManager() {
    super("Audioplayer_1585225326_9fab5ccbca_PlaylistManager");
  }

  /**
   * Builds an intent that makes this service load the playlist from the given
   * file, with no limit on the playlist's age.
   *
   * @see IntentService
   */
  static Intent createLoadIntent(Context context, final String filename) {
    // A max age of 0 turns off the staleness check in loadPlaylist, because expiry requires
    // maxAgeMillisecs > 0; without this extra, onHandleIntent would fall back to one day.
    Intent intent = new Intent(context, Audioplayer_1585225326_9fab5ccbca_PlaylistManager.class);
    intent.setAction(ACTION_LOAD_PLAYLIST);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * The new loader is stored in the field before loading starts, so a cancel arriving during
   * load() can reach it through onStartCommand or onDestroy.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.PlaylistLoader();
    try {
      // Taken before load() so the age is measured from when the request started.
      long now = System.currentTimeMillis();
      this.playlistLoader.load(this, filename);
      // A cancelled load leaves the status as the caller set it, an interrupted one reports
      // ERROR_LOADING; both return null.
      if (this.playlistLoader.isCancelled() || this.playlistLoader.isInterrupted()) {
        // Loading was cancelled or interrupted - don't build the playlist
        if (this.playlistLoader.isInterrupted()) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } else {
        // Example: with the timestamp 90000 ms before now and a max age of 60000, age is 90000 >
        // 60000, so the status becomes STALE and null is returned; a timestamp in the future gives
        // a negative age, which also counts as expired.
        long age = now - playlistLoader.timestamp;
        boolean expired = (maxAgeMillisecs > 0)
                && ((age < 0L) || (age > maxAgeMillisecs));
        if (expired) {
          // The loaded playlist is too old - don't use it
          this.setStatus(PlaylistStatus.STALE);
        } else {
          // Only a fresh playlist is built, marked FRESH and handed to AudioService.
          playlist = playlistLoader.getPlaylist(this);
          this.setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      }
    }
    catch (FileNotFoundException fex) {
      this.setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException iex) {
      iex.printStackTrace();
      this.setStatus(PlaylistStatus.ERROR_LOADING);
    }
    // Returns the playlist if it was loaded successfully, or null if not.
    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
   * stored string does not match an enum name.
   */
  static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
    PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sPref =
            contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sPref != null) {
      if (sPref.contains("STATUS")) {
        pStatus = PlaylistStatus.valueOf(sPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return pStatus;
  }

  /**
   * Shared prefix of the ACTION_ constants above, though not of the EXTRA_ keys.
   */
  public static String getActionPrefix() {
    return "com.m.sampledev.kumpulanlagupopminang.Audioplayer_1585225326_9fab5ccbca.PlaylistManager.";
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
   * plus an error broadcast; a successful save returns early so that error path is not reached.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // The playlist is wrapped in a new loader kept in the field, so a cancel can reach it;
      // onDestroy does not cancel it while the status is SAVING.
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException ioex) {
        ioex.printStackTrace();
        // Fall through to set the status to ERROR_SAVING...
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Each change is also committed to preferences, so the static status checks see it at once.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    saveStatusPref("STATUS", this.status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * commit() writes synchronously, which is acceptable here because callers run on the worker
   * thread.
   */
  private void saveStatusPref(String key, PlaylistStatus newStatus) {
    SharedPreferences sPref =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sPref != null) {
      SharedPreferences.Editor editor = sPref.edit();
      if (editor != null) {
        editor.putString(key, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Either identifier is added only when non-null: load failures pass a filename, and expand
   * failures pass a playlist ID or nothing.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is *ALWAYS* added
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      // The filename may be null
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      // The playlist ID may be null
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Reads the persisted status, so it reflects this service's progress even when called from
   * another component.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    boolean result = false;
    if (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
      result = true;
    }
    return result;
  }

  /**
   * EXPANDING counts as loading as well.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    boolean result = false;
    PlaylistStatus status = loadStatus(contextWrapper);
    if ((status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING)
            ) {
      result = true;
    }
    return result;
  }

  /**
   * EXPANDING also counts as saving, since an expand request may end with a save.
   */
  static boolean isSaving(ContextWrapper contextWrapper) {
    boolean result = false;
    PlaylistStatus status = loadStatus(contextWrapper);
    if ((status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING)
            ) {
      result = true;
    }
    return result;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Must be set here, before any intent is handled, because every broadcast helper uses it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is left alone while the status is SAVING, so the write can finish;
    // in any other state a loading or saving loader gets the cancel signal.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null) {
        if ((playlistLoader.isLoading())
                || (playlistLoader.isSaving())
                ) {
          // Send a cancel signal to the PlaylistLoader
          playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
      }
    }
    // A pending or running expander is always cancelled when the service goes away.
    if (playlistExpander != null) {
      if ((playlistExpander.isPending()) || (playlistExpander.isRunning())) {
        // Send a cancel signal to the PlaylistExpander
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        // Record that loading has started
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to one day when the extra is missing; createLoadIntent passes 0 instead,
        // which means no limit.
        final long maxAgeMillisecs =
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
        if ((filename != null) && (!"".equals(filename))) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation wins over the result: even a successfully built playlist is dropped and
          // CANCELLED_LOADING is reported.
          if (cancelled
                  // ...or the PlaylistLoader was cancelled
                  || ((playlistLoader != null) && (playlistLoader.isCancelled()))
                  // ...or the PlaylistExpander was cancelled
                  || ((playlistExpander != null) && (playlistExpander.isCancelled()))
                  ) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          // We'll accept the playlist only if it was built successfully.
          boolean isLoaded = (playlist != null);
          if (isLoaded) {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast is sent, so receivers that call getLoadedPlaylist
            // already see the new playlist.
            loadedPlaylist = playlist;
            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(playlistLoadedIntent);
          }
          if (!isLoaded) {
            Intent playlistNotLoadedIntent = new Intent();
            playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status explains the failure, for example STALE, NOT_FOUND or ERROR_LOADING, as
            // set by loadPlaylist.
            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
          }
        } else {
          // Reached when the filename extra is null or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        // Record that expanding has started
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist already held in the static field; without one, it fails
        // at once with ERROR_EXPANDING.
        Playlist playlistToExpand = getLoadedPlaylist();
        if (playlistToExpand == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlistToExpand.id;
        // All four IDs must name string array resources; the default of 0 is not a valid resource
        // ID, and getStringArray throws Resources.NotFoundException for it.
        final int filesResId =
                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId =
                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId =
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId =
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final boolean save;
        Playlist expandedPlaylist = null;
        boolean isExpanded = false;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test, because "".equals(null) is false, and then
        // savePlaylist reports ERROR_SAVING once expansion succeeds.
        save = (!("".equals(filename)))
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                false);
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistToExpand.id);
          return;
        } else {
          // Check for access to resources
          Resources resources = getResources();
          if (resources != null) {
            // The expander starts with the current playlist's ID and title, and the remaining
            // metadata is copied over before expand() combines the four parallel arrays and
            // build() produces the new playlist.
            playlistExpander =
                    new Playlist.PlaylistExpander(getLoadedPlaylist().id,
                            playlistToExpand.title);
            String[] filePathComponentsArray =
                    resources.getStringArray(filesResId);
            String[] titlesArray =
                    resources.getStringArray(titlesResId);
            String[] descriptionsArray =
                    resources.getStringArray(descriptionsResId);
            String[] trackTypesArray =
                    resources.getStringArray(trackTypesResId);
            playlistExpander.description = playlistToExpand.description;
            playlistExpander.author = playlistToExpand.author;
            playlistExpander.category = playlistToExpand.category;
            playlistExpander.artwork = playlistToExpand.artwork;
            expandedPlaylist = playlistExpander
                    .expand(filePathComponentsArray,
                            titlesArray,
                            descriptionsArray,
                            trackTypesArray)
                    .build();
          }
        }
        // A cancel signalled during expansion discards the result, even if build() returned a
        // playlist.
        if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // When resources is null, expandedPlaylist stays null and this is reported as
        // ERROR_EXPANDING.
        isExpanded = (expandedPlaylist != null);
        if (isExpanded) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          Intent playlistExpandedIntent = new Intent();
          playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
          playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The expanded playlist replaces the loaded one before the broadcast, so later expand or
          // save requests work on it.
          loadedPlaylist = expandedPlaylist;
          playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          localBroadcastManager.sendBroadcast(playlistExpandedIntent);
          // Saving afterwards moves the status on to SAVING and then SAVED or ERROR_SAVING, so
          // EXPANDED is not the final status in that case.
          if (save) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        // Saves whatever playlist is held in the static field; when it is null, savePlaylist
        // reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getLoadedPlaylist(),
                intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as soon as the intent arrives, while the worker may still be busy
    // with an earlier intent, so the flags and signals set here reach that running work. stopSelf
    // leads to onDestroy, and the super call still queues the cancel intent, which onHandleIntent
    // ignores.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      // Tell the onHandleIntent() code that the work was cancelled
      cancelled = true;
      // If a PlaylistLoader instance is "live"
      if (this.playlistLoader != null) {
        // ...send the cancel signal
        playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
