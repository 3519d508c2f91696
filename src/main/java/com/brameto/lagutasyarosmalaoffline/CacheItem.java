/*
 * Holds one track's download state: a status, the local file path and a progress value. empty()
 * returns the same shared instance every time, so its fields are shared by every caller.
 */
package com.brameto.lagutasyarosmalaoffline;

/**
 * A track of the download cache: its status and where its file is.
 */
final class CacheItem {

    enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    Status status = Status.NONE;
    /**
     * The file is downloaded and belongs to the cache.
     */
    boolean merged;
    String path;
    int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
