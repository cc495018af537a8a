package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

/**
 * What a playlist manager is doing or last did. The managers persist name() in their preferences
 * and broadcast it; readers turn it back with valueOf.
 */
public enum PlaylistStatus {
    /**
     * Renaming or removing a constant makes valueOf fail on a name already stored in preferences.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
