/*
 * Receives actions from the Cordova JavaScript side and drives a single TeltedorMediaPlayer picked
 * by the playback mode in the init configuration. init must come first: it parses the
 * Configuration, creates the player, registers callbacks and starts the player's own init on the
 * UI thread. prepare, play, pause and close then forward to that player. Most replies come not
 * from execute but from the player's callbacks, which answer on callbackContext, the context of
 * the latest action other than onTimeUpdate. Time updates go to a separate response kept from
 * onTimeUpdate, and OnClosed clears the player and configuration so init can run again.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import android.os.Handler;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginController extends CordovaPlugin {

    private final static String LOG_TAG = "TeltedorNativeAndroidMediaPlayer";

    /**
     * Set by init and cleared by resetController; while it is null, play reaches
     * config.getPlaybackMode() and the resulting exception is reported by execute's catch.
     */
    private Configuration config;
    /**
     * Set by each onTimeUpdate action, replacing the previous one, and not cleared by
     * resetController, so it outlives a close.
     */
    private CordovaCallbackResponse timeUpdateCallbackResponse;

    private TeltedorMediaPlayer teltedorMediaPlayer;
    /**
     * Overwritten by every action except onTimeUpdate; if a second action arrives before a
     * callback fires, the callback answers the newer call.
     */
    private CallbackContext callbackContext;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Any exception below, for example pause before init while there is no player, is sent
        // back as ERROR with its message, and false is returned.
        try {

            switch (action) {
                case "init":
                    this.callbackContext = callbackContext;
                    Log.i(LOG_TAG, "PluginController.execute(): Action: Init");
                    return init(args.optJSONObject(0));

                case "onTimeUpdate":
                    Log.i(LOG_TAG, "PluginController.execute(): Action: onTimeUpdate");
                    // Leaves callbackContext untouched, so a pending init or prepare reply still
                    // reaches its own caller.
                    timeUpdateCallbackResponse = new CordovaCallbackResponse(callbackContext);
                    return true;

                case "prepare":
                    this.callbackContext = callbackContext;
                    Log.i(LOG_TAG, "PluginController.execute(): Action: Prepare");
                    return prepare(args.optJSONArray(0));

                case "play":
                    this.callbackContext = callbackContext;
                    Log.i(LOG_TAG, "PluginController.execute(): Action: Play");

                    switch (config.getPlaybackMode()) {
                        case ANDROID8_PLAYLIST:
                            // Playback starts 400 ms later. true is returned before play() runs,
                            // so failures from it arrive only through OnError. A close in between
                            // leaves no player, and nothing is played.
                            new Handler().postDelayed(() -> { if (teltedorMediaPlayer != null) teltedorMediaPlayer.play(); }, 400);
                            break;

                        default:
                            // Other modes start playback at once; any result comes from the
                            // player's callbacks.
                            teltedorMediaPlayer.play();
                            break;
                    }
                    return true;

                case "pause":
                    this.callbackContext = callbackContext;
                    Log.i(LOG_TAG, "PluginController.execute(): Action: Pause");
                    teltedorMediaPlayer.pause();
                    return true;

                case "close":
                    this.callbackContext = callbackContext;
                    Log.i(LOG_TAG, "PluginController.execute(): Action: Close");

                    if (teltedorMediaPlayer == null) {
                        Log.i(LOG_TAG, "Player is already closed");
                        // A close with no player answers OK right away, so closing twice does not
                        // fail.
                        new CordovaCallbackResponse(callbackContext).send(PluginResult.Status.OK, false);
                        return true;
                    }

                    // The reply is sent from OnClosed, not here.
                    teltedorMediaPlayer.close();
                    return true;

                default:
                    this.callbackContext = callbackContext;
                    Log.e(LOG_TAG, "PluginController.execute(): Invalid Action: " + action);
                    new CordovaCallbackResponse(callbackContext).send(PluginResult.Status.INVALID_ACTION, false);
                    // Besides the INVALID_ACTION result, returning false tells Cordova the action
                    // was not handled.
                    return false;
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "PluginController.execute(): Error: " + e.getMessage());
            new CordovaCallbackResponse(callbackContext).send(PluginResult.Status.ERROR, Utils.createJSONErrorObject(e.getMessage()), false);
            return false;
        }
    }

    /**
     * Initializes the media player
     *
     * @param jsonConfig The configuration needed to set up the media player
     * @return Returns true if initialization of the media player was successful
     */
    private Boolean init(JSONObject jsonConfig) {
        Log.d(LOG_TAG, "PluginController.initMediaPlayer(): ");

        // Only one player may exist; a second init fails until close has led to OnClosed and the
        // field has been cleared.
        if (this.teltedorMediaPlayer != null) {
            String message = "Error instantiating media player. Media player already exists and we can only have one instance.";
            Log.e(LOG_TAG, message);

            new CordovaCallbackResponse(this.callbackContext).send(PluginResult.Status.ERROR, Utils.createJSONErrorObject(message), false);
            return false;
        }

        config = new Configuration(jsonConfig);
        // For a playback mode with no case in instantiateMediaPlayer, this leaves the player null,
        // which the next check reports.
        instantiateMediaPlayer();

        if (this.teltedorMediaPlayer == null) {
            String message = "Error instantiating media player for playback mode: " + config.getPlaybackMode().toString();
            Log.e(LOG_TAG, message);

            new CordovaCallbackResponse(this.callbackContext).send(PluginResult.Status.ERROR, Utils.createJSONErrorObject(message), false);
            return false;
        }

        // Callbacks are set before the player's init is scheduled, so OnInitialized or OnError
        // raised by that init has a handler.
        registerMediaPlayerCallbacks();
        // The player's init runs later on the UI thread, since it adds views to the activity; true
        // only means it was scheduled, and success is reported through OnInitialized.
        cordova.getActivity().runOnUiThread(() -> this.teltedorMediaPlayer.init(config, cordova.getActivity()));
        return true;
    }

    /**
     * Prepares items to be played on the player
     *
     * @param jsonPlaylist The video or image sources loaded in the media player
     * @return Returns true once preparation has been scheduled
     */
    private Boolean prepare(JSONArray jsonPlaylist) {
        // Before init or after close there is no player; this is checked on the calling thread so
        // that execute's catch reports it.
        if (this.teltedorMediaPlayer == null) {
            throw new IllegalStateException("mediaPlayer is not instantiated");
        }

        // Entries that fail to parse as JSON objects are skipped, so the list can be shorter than
        // the playlist, or empty.
        final MediaItems mediaItems = new MediaItems(jsonPlaylist,cordova, webView);
        // The result is sent later by OnPrepared or OnError from the player.
        cordova.getActivity().runOnUiThread(() -> this.teltedorMediaPlayer.prepare(mediaItems));
        return true;
    }

    /**
     * Registers callbacks that will be listening to changes on the media player.
     */
    private void registerMediaPlayerCallbacks() {
        Log.d(LOG_TAG, "PluginController.registerMediaPlayerCallbacks(): ");

        this.teltedorMediaPlayer.setCallbackHandler(new TeltedorMediaPlayerBase.Callbacks () {

            @Override
            public void OnInitialized() {
                Log.d(LOG_TAG, "OnInitialized Callback: Teltedor media player initialized");
                // Replies to whichever action last stored callbackContext, normally init.
                new CordovaCallbackResponse(callbackContext).send(PluginResult.Status.OK, false);
            }

            @Override
            public void OnPrepared() {
                Log.d(LOG_TAG, "OnPrepared Callback: Teltedor media player prepared");
                new CordovaCallbackResponse(callbackContext).send(PluginResult.Status.OK, false);
            }

            @Override
            public void OnPlaying() {
                // Only logs; no result is sent from here.
                Log.d(LOG_TAG, "OnPlaying Callback: Teltedor media player playing item");
            }

            @Override
            public void OnTimeUpdate(int time) {
                Log.d(LOG_TAG, "OnTimeUpdate: " + Integer.toString(time));

                // Null until the JavaScript side calls onTimeUpdate, so positions reported before
                // that are dropped.
                if (timeUpdateCallbackResponse != null) {
                    timeUpdateCallbackResponse.send(PluginResult.Status.OK, Utils.createJSONTimeUpdateObject(time), true);
                }
            }

            @Override
            public void OnCompleted(String assetId) {
                Log.d(LOG_TAG, "OnCompleted Callback: Asset Id: " + assetId + " has finished playing");
                new CordovaCallbackResponse(callbackContext).send(PluginResult.Status.OK, Utils.createJSONCompleteResultObject(assetId), false);
            }

            @Override
            public void OnPaused() {
                Log.d(LOG_TAG, "OnPaused Callback: media playback paused");
                new CordovaCallbackResponse(callbackContext).send(PluginResult.Status.OK, false);
            }

            @Override
            public void OnClosed() {
                // keep the close caller's context, resetController() clears the field
                CallbackContext closeCallbackContext = callbackContext;

                // config is null once the controller has been reset, so a repeated OnClosed skips
                // the reset but still replies.
                if (config != null) {
                    Log.d(LOG_TAG, "OnClosed Callback: Media player closed. Media player must be reinitialized by calling init()");
                    resetController();
                }

                new CordovaCallbackResponse(closeCallbackContext).send(PluginResult.Status.OK, false);
            }

            @Override
            public void OnError(String errorMessage) {
                Log.e(LOG_TAG, "OnError Callback: Error Message: " + errorMessage);
                // Errors go to the latest callbackContext, so a failure of a delayed
                // ANDROID8_PLAYLIST play reaches the play caller unless another action came in
                // between.
                new CordovaCallbackResponse(callbackContext).send(PluginResult.Status.ERROR, Utils.createJSONErrorObject(errorMessage), false);
            }
        });
    }

    /**
     * Creates the media player instance depending on the playback mode defined in the plugin configuration
     */
    private void instantiateMediaPlayer() {
        Log.d(LOG_TAG, "PluginController.instantiateMediaPlayer(): " + config.getPlaybackMode().toString());

        // Each known mode maps to one player class; any other value leaves the player null for
        // init to report.
        switch (config.getPlaybackMode()) {
            case ANDROID8_PLAYLIST:
                    teltedorMediaPlayer = new TeltedorAndroid8MediaPlayer(cordova, webView);
                    break;

                case ROTATED_VIDEO_SINGLE_ASSET:
                    teltedorMediaPlayer = new TeltedorAndroidRotatedMediaPlayer(cordova, webView);
                    break;

                case ANDROID4_SINGLE_ASSET:
                    teltedorMediaPlayer = new TeltedorAndroid4MediaPlayer(cordova, webView);
                    break;

                default:
                    teltedorMediaPlayer = null;
                    break;
            }
    }

    /**
     * Finalizes the plugin instance
     */
    private void resetController() {
        // timeUpdateCallbackResponse is left in place, so updates from a player created by a later
        // init still reach it.
        teltedorMediaPlayer = null;
        config = null;
        callbackContext = null;
    }
}
