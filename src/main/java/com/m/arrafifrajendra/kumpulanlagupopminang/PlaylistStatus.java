package com.m.arrafifrajendra.kumpulanlagupopminang;

/** Where loading, expanding or saving a playlist stands; kept by name in preferences. */
public enum PlaylistStatus {
    /**
     * Kept by name, so renaming a constant loses stored values.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
