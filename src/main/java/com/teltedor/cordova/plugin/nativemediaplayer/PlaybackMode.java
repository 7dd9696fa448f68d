/*
 * Names the playback modes init accepts; the page's string must match a constant name exactly.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

/**
 * The playback modes a page can ask for in its init config. UNKNOWN stands for a missing or
 * unrecognised mode and has no player.
 */
public enum PlaybackMode {
    ANDROID8_PLAYLIST,
    ROTATED_VIDEO_SINGLE_ASSET,
    ANDROID4_SINGLE_ASSET,
    UNKNOWN
}
