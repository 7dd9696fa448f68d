/*
 * Lets tests look a plugin up by its service name, build execute's argument array from plain
 * values, and capture answers in a Callback instead of a web view.
 */
package org.apache.cordova;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

/**
 * Test support in Cordova's package, so that it can reach CordovaActivity's protected appView
 * the way the page's exec calls reach the plugins.
 */
public class CordovaTestSupport {

    public static CordovaPlugin plugin(CordovaActivity activity, String service) {
        return activity.appView.getPluginManager().getPlugin(service);
    }

    /**
     * Records what a plugin sends, as the page's callbacks would receive it: like Cordova, it
     * drops what comes after a result that does not keep the callback.
     */
    public static class Callback extends CallbackContext {
        /**
         * Copy-on-write, so timer and bridge threads can add results while the test thread reads
         * them.
         */
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();
        private boolean finished;

        public Callback() {
            // No web view is given, and sendPluginResult is overridden, so results never reach
            // one.
            super("test", null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult pluginResult) {
            if (!finished) {
                // The result that closes the callback is still recorded; every later one is
                // dropped.
                finished = !pluginResult.getKeepCallback();
                results.add(pluginResult);
            }
        }

        public PluginResult last() {
            // Throws if nothing has been sent yet.
            return results.get(results.size() - 1);
        }
    }

    public static JSONArray args(Object... values) {
        return new JSONArray(java.util.Arrays.asList(values));
    }
}
