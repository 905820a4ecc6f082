package com.m.arrafifrajendra.kumpulanlagupopminang;

/** Hears the tags read from a track, on the main thread. */
public interface TrackInfoListener {
    /**
     * Runs on the main thread, so it may touch views directly.
     */
    void onTrackInfo(TrackInfo info);
}
