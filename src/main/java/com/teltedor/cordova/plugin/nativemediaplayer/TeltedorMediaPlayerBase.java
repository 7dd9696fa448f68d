/*
 * Holds state shared by the player classes: the Cordova interface and web view given at
 * construction, and a Callbacks sink through which players report events. Every Callbacks method
 * has an empty default, so an implementer overrides only the events it handles.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class TeltedorMediaPlayerBase {
    protected static final String LOG_TAG = "TeltedorNativeAndroidMediaPlayer";
    protected CordovaWebView cordovaWebView;
    protected CordovaInterface cordova;
    /**
     * Starts as a no-op sink, so events raised before setCallbackHandler are dropped rather than
     * failing.
     */
    protected Callbacks callbacks = new Callbacks() {};

    public TeltedorMediaPlayerBase() {

    }
    public TeltedorMediaPlayerBase(CordovaInterface cordova, CordovaWebView cwv) {
        this.cordovaWebView = cwv;
        this.cordova = cordova;
    }

    public void setCallbackHandler(Callbacks callbacks) {
        this.callbacks = callbacks;
    }


    public interface Callbacks {
        default void OnInitialized() {

        }
        default void OnPrepared() {

        }
        default void OnPlaying() {

        }
        default void OnPaused() {

        }
        default void OnCompleted(String assetId) {

        }
        default void OnClosed() {

        }
        default void OnError(String error) {

        }
        default void OnTimeUpdate(int currentTime) {

        }

    }
}
