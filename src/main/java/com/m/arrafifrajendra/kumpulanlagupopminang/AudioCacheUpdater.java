package com.m.arrafifrajendra.kumpulanlagupopminang;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: action SET_DOWNLOADED
 * marks entry KEY of file AUDIO_CACHE_FILENAME downloaded to PATH, writes the file and answers
 * SAVED or ERROR with the request's extras. It stays in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.KEY");
        String path = intent.getStringExtra("com.m.sampledev.kumpulanlagupopminang.extra.PATH");
        String result = "ERROR";
        try {
            // Any IOException, from reading the old file or writing the new one, answers ERROR.
            File file = getFileStreamPath(filename);
            // The map of a file that was in use is still registered; a file never saved yet
            // starts empty.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.read(file, AudioCacheService.getCacheSize())
                        : new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            }
            // Only the name is stored; getPath rebuilds it against the cache folder, not the
            // folder of PATH.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // A map read or created here has no status listener, so only a registered map reports
            // the change.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is written, so a registered map's other changes are saved too.
            map.write(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(
                "com.m.sampledev.kumpulanlagupopminang.AudioCacheUpdater.broadcast." + result, intent));
    }
}
