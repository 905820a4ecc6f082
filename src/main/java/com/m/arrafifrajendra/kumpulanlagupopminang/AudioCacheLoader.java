package com.m.arrafifrajendra.kumpulanlagupopminang;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files folder, registers the map with
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The saver reads the same extra to name the file it writes.
     */
    static final String EXTRA_FILENAME = "com.m.sampledev.kumpulanlagupopminang.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // When reading throws, nothing is registered, so any map already registered under this
            // name stays.
            AudioCacheService.registerCacheMap(filename,
                    AudioCacheMap.read(getFileStreamPath(filename), AudioCacheService.getCacheSize()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Every outcome answers, so a waiting client always hears back; the result ends the action
        // name.
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(
                "com.m.sampledev.kumpulanlagupopminang.AudioCacheLoader.broadcast." + result, intent));
    }
}
