package com.brabevik.thomasarya;

/**
 * The player's side of the playlist managers: the playlist handed to it is the one the player
 * plays.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist list) {
        playlist = list;
    }

    static void onPlaylistExpanded(Playlist list) {
        playlist = list;
    }
}
