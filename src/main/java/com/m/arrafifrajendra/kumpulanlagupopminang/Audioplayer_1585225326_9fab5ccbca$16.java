package com.m.arrafifrajendra.kumpulanlagupopminang;

/** Listener for the result of preparing a player for a track. */
final class Audioplayer_1585225326_9fab5ccbca$16 implements TrackPlayerLoader.Listener
{
    /**
     * Holds the track for the callback because the listener is called after the call that created
     * it has returned.
     */
    Audioplayer_1585225326_9fab5ccbca$16(Audioplayer_1585225326_9fab5ccbca outer, AudioItem item) {
        this.owner = outer;
        this.item = item;
    }
    final Audioplayer_1585225326_9fab5ccbca owner;
    /** Track to play. */
    final AudioItem item;
    
    @Override
    public final void onLoaded(TrackPlayer player) {
        owner.handleAudioFocusGained(item, player);
    }

    @Override
    public final void onError(String id, int errorType) {
        // Only error types -3 and -1 record the failing id.
        if (errorType == -3 || errorType == -1) {
            owner.failedTrackId = id;
        }
    }
}
