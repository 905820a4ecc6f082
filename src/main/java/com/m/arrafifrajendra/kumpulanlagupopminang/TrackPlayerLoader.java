package com.m.arrafifrajendra.kumpulanlagupopminang;

import android.media.MediaPlayer;

import java.io.IOException;

/** Prepares a TrackPlayer for a track and reports it, or the error, to its listener. */
final class TrackPlayerLoader {
    /** The track's file could not be opened. */
    static final int ERROR_OPEN = -1;
    /** The track's file could not be prepared for playing. */
    static final int ERROR_PREPARE = -3;

    interface Listener {
        void onLoaded(TrackPlayer player);

        void onError(String id, int errorType);
    }

    private TrackPlayerLoader() {
    }

    /** Reports on the calling thread's looper; the id of a failing track is its path. */
    static void load(final AudioItem item, final Listener listener) {
        final TrackPlayer player = new TrackPlayer();
        try {
            // A failed open releases the player and reports ERROR_OPEN before load returns.
            player.setDataSource(item.path);
        } catch (IOException | RuntimeException e) {
            player.release();
            listener.onError(item.path, ERROR_OPEN);
            return;
        }
        // Listeners are set before prepareAsync so no callback is missed.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // From here the listener owns the player and must release it.
                listener.onLoaded(player);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Released before reporting; returning true marks the error handled, so no
                // completion callback follows.
                player.release();
                listener.onError(item.path, ERROR_PREPARE);
                return true;
            }
        });
        player.prepareAsync();
    }
}
