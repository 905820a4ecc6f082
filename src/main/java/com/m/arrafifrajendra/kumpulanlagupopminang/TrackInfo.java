package com.m.arrafifrajendra.kumpulanlagupopminang;

/** The tags read from a track's file. */
public class TrackInfo {
    /**
     * All fields are final, so a TrackInfo never changes once built.
     */
    final String title;
    final String artist;
    final String album;

    TrackInfo(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }
}
