package com.brabevik.thomasarya;

/**
 * Holds nothing: only its class is referred to.
 */
class PlaylistStatusHolder {
}
