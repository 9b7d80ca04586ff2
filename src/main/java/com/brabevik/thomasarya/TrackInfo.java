package com.brabevik.thomasarya;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * A track's info, read from the ID3v1 tag at the end of its file.
 */
class TrackInfo {
    private static final int TAG_SIZE = 128;

    final String artist;
    final String album;
    final String year;

    private TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the file's ID3v1 tag: "TAG", then title, artist and album of 30 bytes each and the
     * year of 4.
     * @return the info, or null when the file has no tag
     */
    static TrackInfo read(File file) throws IOException {
        byte[] tag = new byte[TAG_SIZE];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (in.length() < TAG_SIZE) {
                return null;
            }
            in.seek(in.length() - TAG_SIZE);
            in.readFully(tag);
        }
        if (!"TAG".equals(field(tag, 0, 3))) {
            return null;
        }
        return new TrackInfo(field(tag, 33, 30), field(tag, 63, 30), field(tag, 93, 4));
    }

    private static String field(byte[] tag, int offset, int length) {
        String text = new String(tag, offset, length, StandardCharsets.ISO_8859_1);
        int end = text.indexOf('\0');
        return (end < 0 ? text : text.substring(0, end)).trim();
    }
}
