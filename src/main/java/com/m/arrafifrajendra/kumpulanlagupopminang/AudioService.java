package com.m.arrafifrajendra.kumpulanlagupopminang;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Bound playback service: plays one track at a time and keeps the playlist it is told about. */
public class AudioService extends Service {
    /** The playlist last loaded or expanded by a playlist manager. */
    static volatile Playlist playlist;

    /**
     * The service owns the player it plays and releases it when replaced or destroyed.
     */
    private TrackPlayer player;

    /**
     * Both calls replace the same field; volatile lets other threads see the latest playlist.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /** Starts the prepared player, releasing the one that played before. */
    void play(TrackPlayer next) {
        // Passing the current player again restarts it without releasing it.
        if (player != null && player != next) {
            player.release();
        }
        player = next;
        player.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioCacheBinder<>(this);
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
