package com.brabevik.thomasarya;

/**
 * One entry of the audio cache.
 */
class CacheItem {
    enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    CacheStatus status = CacheStatus.READY;
    int size;
    /** Whether the entry's file is downloaded. */
    boolean saved;
    /** The file a download is written to before it is complete. */
    String tempPath = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
