/*
 * Callback through which a cache item's URI and new status are reported.
 */
package com.brameto.lagutasyarosmalaoffline;

/**
 * Told of each status change of a cache item.
 */
interface StatusCallback {
    void onStatusChanged(String uri, CacheItem.Status status);
}
