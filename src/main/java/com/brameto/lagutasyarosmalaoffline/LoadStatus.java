/*
 * Covers three operations, loading, expanding and saving, each with a running state, a finished
 * state, and failure or cancel states.
 */
package com.brameto.lagutasyarosmalaoffline;

/**
 * Status of the playlist manager's last operation, as it stores and broadcasts it.
 */
enum LoadStatus {
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
