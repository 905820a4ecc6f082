/*
 * Runs a background service that keeps a map from audio URLs to cache entries and hands downloads,
 * saves, loads and updates to separate worker services. Clients call methods such as selectCache,
 * queueDownload, cancelDownload and deleteCache on the bound service, or send action intents to
 * onStartCommand, and each request starts FileDownloader, AudioCacheSaver, AudioCacheLoader or
 * AudioCacheUpdater with string extras. The four inner receivers registered in onCreate take those
 * workers' replies, update the active AudioCacheMap, rebroadcast the outcome, and drop the
 * foreground notification once ongoingCount reaches zero. A static registry holds maps by cache
 * file name: the service registers a map before starting a save with only the name, and reads the
 * registry when a load is reported. lastChangeTime and lastSaveTime decide whether a save is still
 * owed, and onCreate must run before any broadcast helper because it sets broadcastManager.
 */
package com.m.arrafifrajendra.kumpulanlagupopminang;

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

public class AudioCacheService extends Service implements AudioCacheInterface {
    /**
     * Capacity given to every AudioCacheMap this service creates, both at field setup and in
     * switchCache and onCreate; getCacheSize exposes the same value to package code.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Static registry of maps by cache file name, created on the first valid register call and
     * shared by every instance of the service in the process. ConcurrentHashMap rejects null keys
     * and values, which is why registerCacheMap turns a null map into a removal and ignores null
     * names.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    static int getCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * A null or empty name is ignored and does not even create the registry. A null map removes
     * the entry for that name instead of storing it. Example: registerCacheMap("a", m) followed by
     * registerCacheMap("a", null) leaves no entry for "a", and a later getCacheMap("a") returns
     * null.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }
    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry. switchCache reads null as "make a fresh map and load it from disk", and the
     * loader receiver reads it as "drop this merge reply".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }
    /**
     * Writes a flag keyed "notfound_" plus the name into the private "AudioCacheService"
     * preferences, which mergeCache reads so that a file already merged or reported missing is not
     * loaded again. apply updates the in-memory preferences at once and writes to disk in the
     * background, so a mergeCache call right after sees the flag.
     */
    private static void markNotFound(Context context, String path) {
        if (path != null && path.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + path, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Name of the cache file behind cacheMap. It is empty until the first selectCache, and it is
     * sent with each download and cancel request so that FileDownloaderReceiver can tell whether a
     * reply belongs to the active map.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or empty. startSaver skips a second request for the same name,
     * and saver replies for any other name are ignored.
     */
    private String currentSaveFileName;
    /**
     * Name of the load in flight, or empty. loadCache skips a repeat request for it, and cancel or
     * error replies are acted on only when they name this file.
     */
    private String currentLoadFileName;
    /**
     * File to load once the running save ends. Each saver reply loads it and then clears it, and
     * loadCache clears it when it starts that same file itself.
     */
    private String queuedFileName = "";
    /**
     * Compared with lastChangeTime in isCacheChanged, and the comparison is strict. Example: a
     * change at 1000 followed by a confirmed save at 1200 gives false; a later change at 1300
     * gives true; a change and a save in the same millisecond count as saved.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * One receiver for each worker service. Each is created and registered in onCreate only while
     * null, and unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Process-local broadcast bus set in onCreate. Every broadcast helper and every receiver
     * registration goes through it, so none of them works before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Optional second listener. statusListenerImpl calls it after sending its own broadcast, and
     * only when it is non-null.
     */
    private AudioCacheInterface.StatusListener externalListener;

    /**
     * Delete callback given to every map this service makes active. A successful delete becomes a
     * DELETED broadcast with key and path; a failure becomes an ERROR broadcast whose message
     * names the path.
     */
    private AudioCacheMap.DeleteCallback cacheCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The active map for currentFileName. switchCache and a merge-load replace it, and onDestroy
     * sets it to null, which is why every public accessor checks it for null first.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheCallback);

    /**
     * Attached to each map that becomes active. Stamping lastChangeTime here is what makes
     * isCacheChanged true, so after any status change the next saveCacheIfChanged writes the file.
     */
    private AudioCacheInterface.StatusListener statusListenerImpl = new AudioCacheInterface.StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(file, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(file, status);
            }
        }
    };

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download requests sent that have not yet reported done, cancelled or failed. Each
     * finish path decrements it. When it falls to zero or below it is clamped to 0, the cache is
     * saved if changed, and the service leaves the foreground and removes the notification.
     */
    private int ongoingCount = 0;

    /**
     * URLs with a request in flight. The set is created lazily and set back to null when it
     * empties. queueDownload returns early for a URL still in it, so a repeated request does not
     * start a second download.
     */
    private Set<String> pendingUrls;

    /**
     * Each call raises ongoingCount, and every call uses the same notification id, so several
     * downloads share one foreground notification that is updated in place.
     */
    private void startForegroundNotification(Notification notification) {
        ongoingCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The map is registered under the file name before AudioCacheSaver starts, because the intent
     * carries only the name and the map has to be found under it. The saver runs as a foreground
     * service. A request with no name, with no map, or for the name already being saved is
     * dropped.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(currentSaveFileName)) {
            Intent svcIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            svcIntent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.FILENAME", filename);
            currentSaveFileName = filename;
            ContextCompat.startForegroundService(this, svcIntent);
        }
    }

    /**
     * Starts AudioCacheLoader unless the same file is already loading. The reply reaches
     * AudioCacheLoaderReceiver, which adopts the result only while the name still equals
     * currentFileName. Starting the queued file here also clears queuedFileName, so the next saver
     * reply does not load it a second time.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (!filename.equals(currentLoadFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.FILENAME", filename);
            currentLoadFileName = filename;
            startService(loaderIntent);
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * If a map is registered under file, it becomes active with its callbacks rewired to this
     * service. With merge set, the previous active map is first passed to its merge. If nothing is
     * registered, a fresh empty map becomes active, is registered, and a load from disk starts.
     * The LOADED reply for that file then calls this method again with merge set and takes up
     * whatever map is registered under the name by then.
     */
    private void switchCache(String file, boolean merge) {
        AudioCacheMap map = getCacheMap(file);
        if (map != null) {
            map.deleteCallback = cacheCallback;
            map.statusListener = statusListenerImpl;
            // The identity check stops a map from being merged with itself when the registered map
            // is already the active one.
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        } else {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheCallback);
            cacheMap.statusListener = statusListenerImpl;
            registerCacheMap(file, cacheMap);
            loadCache(file);
        }
        currentFileName = file;
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Saves under currentFileName only when a status change came after the last confirmed save.
     */
    private void saveCacheIfChanged() {
        if (isCacheChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Every broadcast helper sends on the local bus with CATEGORY_DEFAULT added. A listener's
     * IntentFilter has to include that category too, because filter matching requires every
     * category of the intent.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.m.sampledev.kumpulanlagupopminang.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, for cases where neither a key nor a
     * message is at hand.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.m.sampledev.kumpulanlagupopminang.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastErrorFile(String file) {
        Intent intent = new Intent();
        intent.setAction("com.m.sampledev.kumpulanlagupopminang.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this one carries both the key and a readable message.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.m.sampledev.kumpulanlagupopminang.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.m.sampledev.kumpulanlagupopminang.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.m.sampledev.kumpulanlagupopminang.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.m.sampledev.kumpulanlagupopminang.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.FROM_URI", url);
        intent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.m.sampledev.kumpulanlagupopminang.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.FROM_URI", url);
        intent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when queueDownload finds the file already on disk, so listeners
     * can tell that no transfer took place.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.m.sampledev.kumpulanlagupopminang.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.FROM_URI", url);
        intent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.m.sampledev.kumpulanlagupopminang.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.FROM_URI", url);
        intent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum constant name, so listeners have to map it back with valueOf,
     * and renaming a constant changes what is broadcast.
     */
    private void broadcastStatusChanged(String file, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.m.sampledev.kumpulanlagupopminang.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.STATUS", status.name());
        intent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean isCacheChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is made once and reused, so content text and progress set for one download stay
     * on it until overwritten; queueDownload resets the text to empty before posting. The channel
     * id "audio_cache" must match the channel created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a URL that is already present changes nothing, since it is a set. The DOWNLOADING
     * reply calls this again for the same URL, which also tracks downloads this instance did not
     * queue itself.
     */
    private void trackPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }


    /**
     * Callers must pass a non-null name, because length() is called on it directly; an empty name
     * is ignored. The same name as the current file does nothing. On the first selection, with no
     * current name, the current map is merged into the new file's map, so downloads made before
     * any file was chosen are kept. Otherwise the current map is registered and saved under its
     * old name, and then the switch happens without merge. Example: current "a", select "b": "a"
     * is saved, then "b" becomes active or starts loading.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                registerCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            switchCache(filename, false);
        }
    }

    // Loads another cache file to merge it into the current one, unless it is known to be missing.
    public final void mergeCache(String filename) {
        // The not-found flag is set after a file has been merged and deleted, or after the loader
        // reported it missing, so such a file is not loaded again. The active file itself is never
        // merged into itself. The loader runs with MERGE_AND_DELETE, and its reply is handled in
        // AudioCacheLoaderReceiver.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.FILENAME", filename);
                loaderIntent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * With no active map, as after onDestroy, this returns CacheItem.empty() instead of null, just
     * as the other accessors fall back to false or an empty string.
     */
    public final CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String url) {
        if (cacheMap != null) {
            return cacheMap.contains(url);
        }
        return false;
    }

    public final boolean isDownloaded(String url) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(url);
        }
        return false;
    }

    /**
     * Returns an empty string with no active map. deleteCache takes an empty path as "nothing on
     * disk to delete".
     */
    public final String getPath(String url) {
        if (cacheMap != null) {
            return cacheMap.getPath(url);
        }
        return "";
    }

    public final String getFileName(String url) {
        if (cacheMap != null) {
            return cacheMap.getFileName(url);
        }
        return "";
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * The setters forward to the active map and do nothing without one. Status changes made
     * through them reach statusListenerImpl, which stamps lastChangeTime and broadcasts.
     */
    public final void setCount(String url, int count) {
        if (cacheMap != null) {
            cacheMap.setCount(url, count);
        }
    }

    public final void setDownloaded(String url, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(url, flag);
        }
    }

    public final void setStatus(String url, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    public final void setCountAndStatus(String url, int count, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setCountAndStatus(url, count, status);
        }
    }

    /**
     * Plain download with no overwrite and no autoplay; it returns queueDownload's result.
     */
    public final boolean downloadFile(String url) {
        return queueDownload(url,false,false,null);
    }

    /**
     * Returns true when a request for the URL is already pending, when the file is marked
     * downloaded and still exists (status set to READY and ALREADY_IN_CACHE sent), or after a new
     * request has been sent. Returns false with no active map, an empty URL, or no network.
     * Example: a URL marked downloaded whose file was removed from disk falls through and is
     * downloaded again even without overwrite.
     */
    public final boolean queueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before anything else, so a repeated request returns true without touching the
        // item's status.
        if (isPending(url)) return true;

        if (cacheMap == null || url == null || url.length() <= 0) return false;
        if (!overwrite && cacheMap.isDownloaded(url)) {
            String path = cacheMap.getPath(url);
            File file = new File(path);
            if (file.exists()) {
                cacheMap.setStatus(url, CacheItem.Status.READY);
                broadcastAlreadyInCache(url, path);
                return true;
            }
        }
        // The network check comes after the cache lookup, so files already on disk are still
        // served offline.
        if (!NetworkChecker.isConnected()) {
            return false;
        }

        // QUEUED is set before the request is sent, so cancelDownload, which only acts on QUEUED
        // or DOWNLOADING, can cancel right away.
        cacheMap.setStatus(url, CacheItem.Status.QUEUED);
        // The directory is created and a fresh file name is assigned before getPath is read, so
        // TO_PATH points at the newly assigned name.
        File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();
        cacheMap.setFileName(url, cacheMap.createFileName(url));

        Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.FROM_URI", url);
        downloaderIntent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.TO_PATH", cacheMap.getPath(url));
        // The downloader is asked to accept audio and to reject HTML replies.
        downloaderIntent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.AUTOPLAY", autoplay);
        // Each reply echoes this name back, and FileDownloaderReceiver compares it with
        // currentFileName to decide which map the reply updates.
        downloaderIntent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloaderIntent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.TIMESTAMP", System.currentTimeMillis());
        // The pending intent is passed along and fired by FileDownloaderReceiver or
        // AudioCacheUpdaterReceiver when the finishing reply has AUTOPLAY set.
        if (autoplayIntent != null) {
            downloaderIntent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloaderIntent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.OVERWRITE", false);
        ArrayList<String> list = new ArrayList<>();
        list.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.m.sampledev.kumpulanlagupopminang.extra.UNACCEPTABLE_MIME_TYPES", list);
        // The foreground notification is posted and ongoingCount raised only once a request is
        // sent, so that the reply for this URL brings the count back down.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);
        startService(downloaderIntent);
        // The URL is tracked after the worker starts, and isPending stays true from here until a
        // finish reply removes it.
        trackPendingUrl(url);
        return true;
    }


    /**
     * Only QUEUED or DOWNLOADING items are cancelled; other states return at once. The state
     * change comes later through FileDownloader's CANCELLED reply, which sets CANCELLED and
     * releases the foreground count.
     */
    public final void cancelDownload(String url) {
        if (cacheMap == null || url == null || url.length() <= 0) return;
        CacheItem.Status status = cacheMap.getStatus(url);
        if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING) {
            return;
        }

        // The explicit CANCEL action with FileDownloader as the component sends the request
        // straight to the downloader, carrying the URL, a time stamp and the current file name.
        Intent intent = new Intent("com.m.sampledev.kumpulanlagupopminang.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.FROM_URI", url);
        intent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
    }

    /**
     * Returns false with no map, no URL, no network, or when the item is not marked downloaded;
     * otherwise returns true before the deletion has finished. An empty path counts as done, with
     * nothing changed. If the file is already gone, the entry is reset at once without a DELETED
     * broadcast. Otherwise FileDeleter runs on the path, and its callback resets the entry and
     * broadcasts.
     */
    public final boolean deleteCache(String url) {
        if (cacheMap == null || url == null || url.length() <= 0) {
            return false;
        }
        if (!NetworkChecker.isConnected()) return false;
        if (!cacheMap.isDownloaded(url)) return false;
        final String path = cacheMap.getPath(url);
        if (path == null || path.length() <= 0) return true;

        File file = new File(path);
        if (file.exists()) {
            // The callback runs when FileDeleter reports, so it goes through setDownloaded and
            // setStatus, which check cacheMap for null, instead of using the map directly.
            FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public final void onComplete(boolean deleted) {
                    if (deleted) {
                        setDownloaded(url, false);
                        setStatus(url, CacheItem.Status.READY);
                        broadcastDeleted(url, path);
                    } else {
                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            task.execute(path);
        } else {
            cacheMap.setDownloaded(url, false);
            cacheMap.setStatus(url, CacheItem.Status.READY);
        }
        return true;
    }


    /**
     * Each bind returns a new AudioCacheBinder wrapping this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioCacheBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the local bus, the notification channel, the active map's listener, and the four
     * receivers. Each receiver is registered only while still null, and the save and load names
     * are reset together with it, so no stale in-flight name blocks a new save or load.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, with no badge, lights or vibration, and its id matches the one the builder
        // uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map made at field setup is kept. A new one is made only if the field is null or
        // holds the shared EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheCallback);
        }
        cacheMap.statusListener = statusListenerImpl;

        if (downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.m.sampledev.kumpulanlagupopminang.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.m.sampledev.kumpulanlagupopminang.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.m.sampledev.kumpulanlagupopminang.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.m.sampledev.kumpulanlagupopminang.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.m.sampledev.kumpulanlagupopminang.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            intentFilter = new IntentFilter("com.m.sampledev.kumpulanlagupopminang.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.m.sampledev.kumpulanlagupopminang.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.m.sampledev.kumpulanlagupopminang.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            currentSaveFileName = "";
        }
        if (loaderReceiver == null) {
            intentFilter = new IntentFilter("com.m.sampledev.kumpulanlagupopminang.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.m.sampledev.kumpulanlagupopminang.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.m.sampledev.kumpulanlagupopminang.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.m.sampledev.kumpulanlagupopminang.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            currentLoadFileName = "";
        }
        if (updaterReceiver == null) {
            intentFilter = new IntentFilter("com.m.sampledev.kumpulanlagupopminang.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.m.sampledev.kumpulanlagupopminang.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.m.sampledev.kumpulanlagupopminang.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }


    /**
     * Dispatches on the intent's action, so the intent and its action must be non-null. START and
     * SET_ITEM do nothing beyond keeping the service started. LOAD_CACHE and SAVE_CACHE fall back
     * to currentFileName when the FILENAME extra is missing or empty; if both are empty, loadCache
     * and startSaver ignore the call. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.m.sampledev.kumpulanlagupopminang.AudioCache.action.START")) {
        } else if (action.equals("com.m.sampledev.kumpulanlagupopminang.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.m.sampledev.kumpulanlagupopminang.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save happens only when a status change is newer than
            // the last confirmed save; without it, the save always starts.
            boolean onlyIfChanged = intent.getBooleanExtra("com.m.sampledev.kumpulanlagupopminang.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isCacheChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.m.sampledev.kumpulanlagupopminang.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.m.sampledev.kumpulanlagupopminang.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.m.sampledev.kumpulanlagupopminang.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.m.sampledev.kumpulanlagupopminang.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.m.sampledev.kumpulanlagupopminang.extra.AUTOPLAY_INTENT");
            // The extras map one to one onto queueDownload's arguments, and its result is not
            // reported back to the sender.
            queueDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.m.sampledev.kumpulanlagupopminang.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.FROM_URI");
            deleteCache(url);
        }

        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered before saveCacheIfChanged, so the reply of the save started here
     * never reaches this instance. The listener and callback are detached because the map may
     * still sit in the static registry, and this way it keeps no reference to the destroyed
     * service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            currentSaveFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            currentLoadFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCacheIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Handles the downloader's replies. A reply updates the active map when its file name equals
     * currentFileName or when the map already holds the URL. Each finish reply (DOWNLOADED,
     * CANCELLED or ERROR) for a pending or current-file URL removes it from pendingUrls and
     * decrements ongoingCount; the last one saves if changed and stops the foreground state.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.AUDIO_CACHE_FILENAME");
            // False for downloads started under another cache file, or for replies without a file
            // name; cacheMap.contains still lets those through when the URL is in the active map.
            boolean isCurrent = filename != null && filename.equals(currentFileName);
            if ("com.m.sampledev.kumpulanlagupopminang.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.contains(url)) {
                        String path = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.TO_PATH");
                        // Re-tracking the URL covers downloads this instance did not queue, so the
                        // later finish reply is matched by isPending.
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                        trackPendingUrl(url);
                        broadcastDownloading(url, path);
                    }
                }
            } else if ("com.m.sampledev.kumpulanlagupopminang.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                } else {
                    if (isCurrent || cacheMap.contains(url)) {
                        String pathname = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.TO_PATH");
                        // The downloaded flag is set before the DOWNLOADED status, so anything
                        // reacting to the status change finds the item already marked downloaded.
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.m.sampledev.kumpulanlagupopminang.extra.AUTOPLAY", false);
                        // A cancelled pending intent is ignored, and the download result stands
                        // either way.
                        if (autoplay) {
                            PendingIntent fileReady = intent.getParcelableExtra("com.m.sampledev.kumpulanlagupopminang.extra.AUTOPLAY_INTENT");
                            if (fileReady != null) {
                                try {
                                    fileReady.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Must be computed before the URL is removed from pendingUrls, since
                        // removing it makes isPending false. Example: with one pending download,
                        // the reply moves the count from 1 to 0, the cache is saved if changed,
                        // and stopForeground(true) removes the notification.
                        boolean decrementOngoing = isCurrent || isPending(url);
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, pathname);
                        if (decrementOngoing) {
                            ongoingCount--;
                            if (ongoingCount <= 0) {
                                ongoingCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A reply for another cache file is also forwarded to AudioCacheUpdater with
                    // that file's name, the key and the path, so the file's own record can be
                    // marked downloaded. This happens even when the active map already handled the
                    // URL above. Replies missing the file name, URL or path are not forwarded.
                    if (!isCurrent) {
                        String pathname = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.TO_PATH");
                        if (filename == null || filename.isEmpty() ||
                                url == null || url.isEmpty() ||
                                pathname == null || pathname.isEmpty()) {
                        } else {
                            Intent updaterIntent = new Intent(
                                    "com.m.sampledev.kumpulanlagupopminang.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            // Copies every reply extra, including AUTOPLAY and AUTOPLAY_INTENT,
                            // into the updater request before the explicit name, key and path are
                            // set.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.KEY", url);
                            updaterIntent.putExtra("com.m.sampledev.kumpulanlagupopminang.extra.PATH", pathname);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            } else if ("com.m.sampledev.kumpulanlagupopminang.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the shared notification in place by its id without touching
                // ongoingCount. Missing byte extras default to 0.
                String url = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.contains(url)) {
                        long bytesProgress = intent.getLongExtra("com.m.sampledev.kumpulanlagupopminang.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.m.sampledev.kumpulanlagupopminang.extra.TOTAL_BYTES", 0);
                        String text = "";
                        String path = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.TO_PATH");
                        if (path != null) {
                            // The text is the part after the last '/', or after the last '\\' when
                            // there is no slash, or the whole path when there is neither. Example:
                            // "/data/cache/abc.mp3" shows "abc.mp3".
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                text = path.substring(pos + 1);
                            } else {
                                text = path;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) totalBytes, (int) bytesProgress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.m.sampledev.kumpulanlagupopminang.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Sets CANCELLED and, for a pending or current-file URL, releases it the same way
                // a finished download does. No CANCELLED broadcast is sent from this branch.
                String url = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                } else {
                    if (isCurrent || cacheMap.contains(url)) {
                        cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                        boolean decrementOngoing = isCurrent || isPending(url);
                        if (decrementOngoing) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            ongoingCount--;
                            if (ongoingCount <= 0) {
                                ongoingCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.m.sampledev.kumpulanlagupopminang.FileDownloader.broadcast.ERROR".equals(action)) {
                // With a non-empty message from the downloader, ERROR carries the URL and that
                // message; otherwise the generic ERROR with an empty file is sent.
                String url = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                } else {
                    if (isCurrent || cacheMap.contains(url)) {
                        cacheMap.setStatus(url, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(url, message);
                        } else {
                            broadcastError();
                        }
                        boolean decrementOngoing = isCurrent || isPending(url);
                        if (decrementOngoing) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            ongoingCount--;
                            if (ongoingCount <= 0) {
                                ongoingCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies for the save in flight. SAVED stamps lastSaveTime, which clears
     * isCacheChanged. All three outcomes clear currentSaveFileName so another save can start, and
     * then start any queued load, so a queued load waits for the running save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.m.sampledev.kumpulanlagupopminang.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.FILENAME");
                if (filename != null && filename.equals(currentSaveFileName)) {
                    // Stamped when the reply arrives, not when the save was requested.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    currentSaveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.m.sampledev.kumpulanlagupopminang.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.FILENAME");
                if (filename != null && filename.equals(currentSaveFileName)) {
                    broadcastCancelled(filename);
                    currentSaveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.m.sampledev.kumpulanlagupopminang.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.FILENAME");
                if (filename != null && filename.equals(currentSaveFileName)) {
                    broadcastError();
                    currentSaveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes. With MERGE_AND_DELETE, the loaded map is merged with
     * the active one and becomes active under currentFileName, and the source file is deleted and
     * marked not found. Without it, a loaded file is adopted only while it is still
     * currentFileName, so late replies for a file the user has switched away from change nothing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.m.sampledev.kumpulanlagupopminang.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.m.sampledev.kumpulanlagupopminang.extra.MERGE_AND_DELETE", false);
                    boolean proceed = false;
                    if (mergeAndDelete) {
                        if (!filename.equals(currentFileName)) {
                            // Reads the map the loader left in the registry under filename. With
                            // no entry, the reply is dropped without a LOADED broadcast.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                proceed = true;
                                map.deleteCallback = cacheCallback;
                                map.statusListener = statusListenerImpl;
                                // The loaded map takes over as active but is registered under
                                // currentFileName, so the merged entries go into the current file
                                // on its next save; lastChangeTime is stamped below to make that
                                // save due.
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                registerCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion result is not used.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Setting the not-found flag and removing the registry entry keep
                                // mergeCache and getCacheMap from finding the merged file again.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        if (proceed) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (!filename.equals(currentFileName)) {
                        } else {
                            proceed = true;
                            // If the loader registered a new map under this name, switchCache's
                            // merge path hands it the placeholder map made when loading began, so
                            // entries added while the load ran are kept.
                            switchCache(filename, true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                        }
                        if (proceed) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            currentLoadFileName = "";
                        }
                    }
                }
            } else if ("com.m.sampledev.kumpulanlagupopminang.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.FILENAME");
                // Only a cancel for the load in flight is reported; it clears currentLoadFileName
                // so the same file can be requested again.
                if (filename != null && filename.equals(currentLoadFileName)) {
                    broadcastCancelled(filename);
                    currentLoadFileName = "";
                }
            } else if ("com.m.sampledev.kumpulanlagupopminang.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.m.sampledev.kumpulanlagupopminang.extra.MERGE_AND_DELETE",false);
                // For a merge, a missing file is just flagged so mergeCache skips it from then on.
                // For a normal load it is an error only when it is the load in flight. The active
                // map does not change either way, so the empty placeholder from switchCache stays
                // active.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this,filename);
                } else {
                    if (filename != null && filename.equals(currentLoadFileName)) {
                        broadcastError();
                        currentLoadFileName = "";
                    }
                }
            } else if ("com.m.sampledev.kumpulanlagupopminang.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.m.sampledev.kumpulanlagupopminang.extra.MERGE_AND_DELETE", false);
                // Merge failures are dropped without setting the not-found flag, so a later
                // mergeCache tries that file again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(currentLoadFileName)) {
                        broadcastError();
                        currentLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished under another cache file. They
     * are matched by KEY alone through isPending and never touch the active map. SAVED fires
     * autoplay and sends DOWNLOADED whether or not the key was pending, while CANCELLED and ERROR
     * only release the pending count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.m.sampledev.kumpulanlagupopminang.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.KEY");
                if (key == null || key.length() <= 0) {
                } else {
                    String path = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.m.sampledev.kumpulanlagupopminang.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent intentFileReady = intent.getParcelableExtra("com.m.sampledev.kumpulanlagupopminang.extra.AUTOPLAY_INTENT");
                        if (intentFileReady != null) {
                            try {
                                intentFileReady.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // In the pending branch, DOWNLOADED is broadcast before the count is
                    // decremented, so listeners hear about the file before any save or
                    // stopForeground that the last release triggers.
                    boolean decrementOngoing = isPending(key);
                    if (decrementOngoing) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key,path);
                        ongoingCount--;
                        if (ongoingCount <= 0) {
                            ongoingCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key,path);
                    }
                }
            } else if ("com.m.sampledev.kumpulanlagupopminang.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.KEY");
                if (key == null || key.length() <= 0) {
                } else {
                    // Only a key this instance still tracks decrements ongoingCount, so a reply
                    // for a request it never queued leaves the count untouched.
                    boolean decrementOngoing = isPending(key);
                    if (decrementOngoing) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        ongoingCount--;
                        if (ongoingCount <= 0) {
                            ongoingCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.m.sampledev.kumpulanlagupopminang.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.KEY");
                if (key == null || key.length() <= 0) {
                } else {
                    boolean decrementOngoing = isPending(key);
                    if (decrementOngoing) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        ongoingCount--;
                        if (ongoingCount <= 0) {
                            ongoingCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
