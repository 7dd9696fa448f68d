/*
 * Turns the JSON object a page passes to init into a playback mode plus window and rotation
 * settings, read once in the constructor and then only handed out through getters.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import org.json.JSONObject;

/**
 * The player configuration passed to init. Missing keys fall back to the org.json defaults, and a
 * missing or unknown playback mode becomes PlaybackMode.UNKNOWN.
 */
public class Configuration {

    private PlaybackMode playbackMode;
    private WindowConfiguration windowConfig;
    private RotationConfiguration rotationConfig;

    public Configuration(JSONObject jsonConfig) {
        try {
            // valueOf needs the exact constant name, so a missing key or a name in the wrong case,
            // such as android8_playlist, throws and lands on UNKNOWN.
            this.playbackMode = PlaybackMode.valueOf(jsonConfig.optString("playbackMode"));
        } catch (IllegalArgumentException e) {
            this.playbackMode = PlaybackMode.UNKNOWN;
        }
        // optJSONObject gives null for a missing or non-object value, and the nested constructors
        // then leave every field at 0.
        this.windowConfig = new WindowConfiguration(jsonConfig.optJSONObject("windowConfig"));
        this.rotationConfig = new RotationConfiguration(jsonConfig.optJSONObject("rotationConfig"));
    }

    public PlaybackMode getPlaybackMode() {
        return playbackMode;
    }

    public WindowConfiguration getWindowConfig() {
        return windowConfig;
    }

    public RotationConfiguration getRotationConfig() {
        return rotationConfig;
    }
}
