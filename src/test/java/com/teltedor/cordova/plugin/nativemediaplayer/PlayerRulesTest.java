/*
 * Checks the rules beneath the player without driving one: how init's config falls back on missing
 * or ill-typed keys, which playlist entries MediaItems keeps, and how Utils turns a page's source
 * URI into a path. Robolectric supplies a real activity so the last test can use Cordova's
 * resource API.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import static org.junit.Assert.assertEquals;

import com.teltedor.philips.MainActivity;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaTestSupport;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the player's jobs rest on: reading the config and the playlist, and mapping sources. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    @Test
    public void configurationDefaultsMissingKeysAndUnknownModes() throws JSONException {
        // With no mode and no window or rotation objects, every number is 0 and the mode is
        // UNKNOWN.
        Configuration empty = new Configuration(new JSONObject());
        assertEquals(PlaybackMode.UNKNOWN, empty.getPlaybackMode());
        assertEquals(0, empty.getWindowConfig().getWidth());
        assertEquals(0, empty.getRotationConfig().getAngle());

        Configuration partial = new Configuration(new JSONObject()
                .put("playbackMode", "android8_playlist")
                .put("windowConfig", new JSONObject().put("width", 1920))
                .put("rotationConfig", new JSONObject().put("angle", "90")));
        // The lower-case mode falls to UNKNOWN, while the string angle "90" is still read as the
        // number 90.
        assertEquals(PlaybackMode.UNKNOWN, partial.getPlaybackMode());
        assertEquals(1920, partial.getWindowConfig().getWidth());
        // A key missing inside a present object still reads as 0.
        assertEquals(0, partial.getWindowConfig().getPosY());
        assertEquals(90, partial.getRotationConfig().getAngle());
    }

    @Test
    public void mediaItemsSkipEntriesThatAreNotObjects() throws JSONException {
        JSONArray playlist = new JSONArray()
                .put(new JSONObject().put("id", "first").put("src", "file:///sdcard/a.mp4"))
                .put("file:///sdcard/b.mp4")
                .put(7)
                .put(new JSONObject().put("id", "last"));
        // Of the four entries, the bare string and the number are skipped. The object with no src
        // keeps its id and gets an empty source, so two items remain.
        MediaItems items = new MediaItems(playlist, null, null);

        assertEquals(2, items.getArrayList().size());
        assertEquals("/sdcard/a.mp4", items.getArrayList().get(0).getSrc());
        assertEquals("last", items.getArrayList().get(1).getId());
        assertEquals("", items.getArrayList().get(1).getSrc());
    }

    @Test
    public void sourcesLoseFileProtocolAndAreRemappedByCordova() {
        CordovaPlugin plugin = CordovaTestSupport.plugin(
                Robolectric.buildActivity(MainActivity.class).setup().get(), "NativeMediaPlayer");

        // Stripping also percent-decodes, so %20 becomes a space; a non-file URI comes back
        // unchanged.
        assertEquals("/sdcard/a b.mp4", Utils.stripFileProtocolFromUri("file:///sdcard/a%20b.mp4"));
        assertEquals("http://host/a.mp4", Utils.stripFileProtocolFromUri("http://host/a.mp4"));
        // Remapping gives the same plain path for a file URI and for a path that is already plain,
        // and leaves http sources alone.
        assertEquals("/sdcard/a.mp4", Utils.getRemappedSrcUriForCordova("file:///sdcard/a.mp4", plugin.webView.getResourceApi()));
        assertEquals("/sdcard/a.mp4", Utils.getRemappedSrcUriForCordova("/sdcard/a.mp4", plugin.webView.getResourceApi()));
        assertEquals("http://host/a.mp4", Utils.getRemappedSrcUriForCordova("http://host/a.mp4", plugin.webView.getResourceApi()));
    }
}
