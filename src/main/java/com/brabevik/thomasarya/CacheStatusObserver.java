package com.brabevik.thomasarya;

/**
 * Something that follows the status of the audio cache's entries.
 */
interface CacheStatusObserver {
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
