/*
 * The states that a playlist manager's load, save and expand jobs pass through. Because the status
 * is stored by name, the constant names, not their order, must stay stable.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

/**
 * The last status of a playlist manager's job, kept by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
