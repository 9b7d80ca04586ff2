package com.brabevik.thomasarya;

import android.media.AudioTrack;

/**
 * A loaded track: its AudioTrack, and what the screen shows of it.
 */
class AudioTrackInfo {
    final AudioTrack track;
    final int sampleRate;
    final long durationMillis;

    AudioTrackInfo(AudioTrack track, int sampleRate, long durationMillis) {
        this.track = track;
        this.sampleRate = sampleRate;
        this.durationMillis = durationMillis;
    }
}
