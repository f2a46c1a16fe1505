package com.nordeto.taramusicalbum;

/**
 * The status of a playlist manager's latest step, as it keeps it in SharedPreferences and sends it in its
 * broadcasts. The names are stored, so they must not change.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
