/*
 * The player lifecycle: init, prepare a playlist, play and pause, then close. Every answer reaches
 * the page through the callbacks set with setCallbackHandler.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import android.app.Activity;

/**
 * The actions that PluginController calls on a player. Each playback mode has its own
 * implementation; results come back through the callback handler.
 */
public interface TeltedorMediaPlayer {
    void init(Configuration config, Activity context);

    void prepare(MediaItems mediaItems);

    void play();

    void pause();

    void close();

    void setCallbackHandler(TeltedorMediaPlayerBase.Callbacks callbacks);
}
