package com.m.arrafifrajendra.kumpulanlagupopminang;

/** The audio cache as its clients see it. */
public interface AudioCacheInterface {

    /** Hears every change of an entry's download status. */
    interface StatusListener {
        /**
         * The file argument carries the entry's URL; it is called only when the status really
         * changes.
         */
        void onStatusChanged(String file, CacheItem.Status status);
    }
}
