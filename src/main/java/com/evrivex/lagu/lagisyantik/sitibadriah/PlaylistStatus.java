/*
 * Named stages of loading, expanding and saving a playlist, each followed by its possible
 * outcomes.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

/**
 * What a playlist manager last did. Stored and broadcast by name, and read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
