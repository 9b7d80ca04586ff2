/*
 * Parses a RIFF/WAVE file held fully in memory, synchronously on the calling thread. load checks
 * the header, then walks the chunks for the fmt fields and the data chunk. It accepts only PCM
 * mono or stereo at 8 or 16 bits and copies the samples into a static AudioTrack sized to the
 * data. It then reports either the track with its duration or an error code to the listener.
 */
package com.brabevik.thomasarya;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Loads a PCM WAV file into an AudioTrack.
 */
final class AudioTrackLoader {
    interface Listener {
        void onLoaded(AudioTrackInfo audioTrack);

        /**
         * @param code AudioTrack.ERROR when the file can't be read, ERROR_BAD_VALUE for a format
         * it can't play, or the negative code of AudioTrack.write
         */
        void onError(String message, int code);
    }

    private AudioTrackLoader() {
    }

    /**
     * Reads the file's header and samples into a static AudioTrack and reports to the listener.
     */
    static void load(File file, Listener listener) {
        byte[] bytes;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            // Anything shorter than the 12-byte RIFF header, or without the RIFF and WAVE ids, is
            // reported with AudioTrack.ERROR like a read failure.
            if (bytes.length < 12 || !"RIFF".equals(chunkId(bytes, 0)) || !"WAVE".equals(chunkId(bytes, 8))) {
                throw new IOException("not a WAV file");
            }
        } catch (IOException e) {
            listener.onError("Unable to read " + file.getName() + ": " + e.getMessage(), AudioTrack.ERROR);
            return;
        }
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int format = 0;
        int channels = 0;
        int sampleRate = 0;
        int bits = 0;
        int dataOffset = -1;
        int dataLength = 0;
        // Chunks follow the 12-byte RIFF header, each an id, a size and a body padded to even.
        for (int position = 12; position + 8 <= bytes.length && dataOffset < 0; ) {
            int size = wav.getInt(position + 4);
            int body = position + 8;
            if ("fmt ".equals(chunkId(bytes, position))) {
                format = wav.getShort(body);
                channels = wav.getShort(body + 2);
                sampleRate = wav.getInt(body + 4);
                // Offsets in the fmt body: format tag at 0, channel count at 2, sample rate at 4,
                // bits per sample at 14.
                bits = wav.getShort(body + 14);
            } else if ("data".equals(chunkId(bytes, position))) {
                dataOffset = body;
                // Clamped so that a data chunk whose declared size runs past the end of a
                // truncated file uses only the bytes present.
                dataLength = Math.min(size, bytes.length - body);
            }
            // Odd sizes skip one pad byte: a 5-byte chunk at 12 has its body at 20 and the next
            // chunk at 26.
            position = body + size + (size & 1);
        }
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO
                : channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : 0;
        int encoding = bits == 8 ? AudioFormat.ENCODING_PCM_8BIT
                : bits == 16 ? AudioFormat.ENCODING_PCM_16BIT : 0;
        // Format tag 1 is uncompressed PCM. A missing fmt or data chunk leaves these values zero
        // or negative, so the file fails here.
        if (format != 1 || channelConfig == 0 || encoding == 0 || dataLength <= 0 || sampleRate <= 0) {
            listener.onError("Unsupported WAV format in " + file.getName(), AudioTrack.ERROR_BAD_VALUE);
            return;
        }
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding,
                dataLength, AudioTrack.MODE_STATIC);
        int written = track.write(bytes, dataOffset, dataLength);
        if (written < 0) {
            track.release();
            listener.onError("Unable to load " + file.getName(), written);
            return;
        }
        // Bytes per frame is channels times bytes per sample. 16-bit stereo uses 4, so 176400 data
        // bytes are 44100 frames, which at 44100 Hz is 1000 ms.
        long frames = dataLength / (channels * bits / 8);
        listener.onLoaded(new AudioTrackInfo(track, sampleRate, frames * 1000 / sampleRate));
    }

    private static String chunkId(byte[] bytes, int offset) {
        return new String(bytes, offset, 4, StandardCharsets.US_ASCII);
    }
}
