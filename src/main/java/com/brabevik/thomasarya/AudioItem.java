package com.brabevik.thomasarya;

/**
 * One track of a playlist.
 */
class AudioItem {
    /** The track's base file name, looked up in the app's files directory. */
    final String path;
    final String title;
    final String description;
    final String type;

    AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
