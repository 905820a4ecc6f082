package com.m.arrafifrajendra.kumpulanlagupopminang;

import android.os.Binder;

/** Local binder that hands the bound service itself to the client. */
public class AudioCacheBinder<T> extends Binder {
    private final T service;

    /**
     * Clients cast the binder back to this class, so they must bind within this process.
     */
    public AudioCacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
