package com.brabevik.thomasarya;

/**
 * Gets a track's info once it is read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
