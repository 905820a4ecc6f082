package com.m.arrafifrajendra.kumpulanlagupopminang;

/**
 * One URL's entry in the audio cache: how often it was asked for, its download status, whether its
 * file is on disk and the name of that file in the cache folder.
 */
public class CacheItem {

    /**
     * Constants are written by name and read back with valueOf, so renaming one makes saved cache
     * files fail to load.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public int count;
    public Status status = Status.READY;
    public boolean downloaded;
    /**
     * Empty means no file; eviction and getPath skip such entries.
     */
    public String fileName = "";

    /** A fresh entry, as returned for a URL the cache does not hold. */
    public static CacheItem empty() {
        // A new object on every call, so changing it never reaches any map.
        return new CacheItem();
    }
}
