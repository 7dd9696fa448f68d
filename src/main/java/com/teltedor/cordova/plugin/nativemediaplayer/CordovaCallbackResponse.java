/*
 * Wraps a CallbackContext so that callers answer the page with a status and an optional JSON
 * message in one call.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * Sends one PluginResult through a CallbackContext. keepCallback true leaves the callback open
 * on the page for further results.
 */
public class CordovaCallbackResponse {

    private final CallbackContext callbackContext;

    public CordovaCallbackResponse(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    public void send(PluginResult.Status status, boolean keepCallback) {
        send(new PluginResult(status), keepCallback);
    }

    public void send(PluginResult.Status status, JSONObject message, boolean keepCallback) {
        send(new PluginResult(status, message), keepCallback);
    }

    private void send(PluginResult result, boolean keepCallback) {
        // keepCallback has to be set before sendPluginResult, because Cordova reads it as the
        // result goes out to decide whether the page's callback stays open.
        result.setKeepCallback(keepCallback);
        this.callbackContext.sendPluginResult(result);
    }
}
