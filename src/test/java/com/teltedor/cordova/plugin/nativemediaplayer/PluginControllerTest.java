/*
 * Drives the NativeMediaPlayer plugin through execute, just as the page's calls arrive, on a
 * Robolectric MainActivity whose media player, video view and frame retriever are shadows. Each
 * test builds a config and a two-item playlist and runs actions. It then moves the main looper's
 * fake clock with idle so that posted and delayed work can run. Last, it checks the answers
 * recorded on each Callback and the views added to the content view. Every MediaPlayer created is
 * collected so player() can reach the newest one, and @After closes whatever player a test left
 * open.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.teltedor.philips.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaTestSupport;
import org.apache.cordova.CordovaTestSupport.Callback;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** Runs the NativeMediaPlayer service as a page does, through Cordova's PluginManager. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginControllerTest {
    private static final String[] SRC = {"file:///sdcard/movies/a.mp4", "file:///sdcard/movies/b.mp4"};
    private static final String[] PATH = {"/sdcard/movies/a.mp4", "/sdcard/movies/b.mp4"};
    /**
     * One solid colour per item, painted into that item's fake frame so a test can tell which
     * still an image view shows.
     */
    private static final int[] FRAME = {Color.rgb(120, 100, 80), Color.rgb(60, 200, 40)};

    private MainActivity activity;
    private CordovaPlugin plugin;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Records each player the plugin creates internally so that player() can reach it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        plugin = CordovaTestSupport.plugin(activity, "NativeMediaPlayer");
        for (int i = 0; i < SRC.length; i++) {
            // Each path gets a 5000 ms duration and a 100 ms preparation delay, which is why tests
            // idle 100 ms before prepare answers and 5000 ms to reach the end. The key is the
            // stripped path, since that is what the player is handed.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH[i]), new ShadowMediaPlayer.MediaInfo(5000, 100));
            Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            frame.eraseColor(FRAME[i]);
            // A 4 by 4 frame in the item's colour, registered for the same path so that the
            // ANDROID8 player can take a still of each item.
            ShadowMediaMetadataRetriever.addFrame(activity, Uri.parse(PATH[i]), 100000, frame);
        }
    }

    @After
    public void closePlayer() throws JSONException {
        // Releases any player and its layer; close answers OK even when nothing is open.
        exec("close");
    }

    private Callback exec(String action, Object... args) throws JSONException {
        Callback callback = new Callback();
        plugin.execute(action, CordovaTestSupport.args(args), callback);
        // idle(0) runs only what execute posted with no delay; delayed work waits for a later
        // idle.
        idle(0);
        return callback;
    }

    /** Cordova calls execute off the UI thread, so what an action posts there runs later. */
    private Callback execFromTheBridge(String action, Object... args) throws Exception {
        Callback callback = new Callback();
        Thread bridge = new Thread(() -> {
            try {
                plugin.execute(action, CordovaTestSupport.args(args), callback);
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        // join makes sure execute has returned and posted its work before idle(0) runs that work
        // on the main looper.
        bridge.start();
        bridge.join();
        idle(0);
        return callback;
    }

    private static void idle(long millis) {
        // Advances the main looper's fake clock and runs every task due by then; the media shadows
        // time their callbacks on this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static JSONObject config(String mode, int angle) throws JSONException {
        // A 640 by 360 window at offset 10, 20; the layer sizes asserted below are derived from
        // these.
        return new JSONObject().put("playbackMode", mode)
                .put("windowConfig", new JSONObject().put("width", 640).put("height", 360).put("posX", 10).put("posY", 20))
                .put("rotationConfig", new JSONObject().put("angle", angle));
    }

    private static JSONArray playlist() throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < SRC.length; i++) {
            // The ids item0 and item1 are what the pause and end-of-item answers return.
            items.put(new JSONObject().put("src", SRC[i]).put("id", "item" + i).put("playToLength", true).put("duration", 5));
        }
        return items;
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    private ViewGroup layer() {
        // The player layer is child 0 of the content view, so it is drawn beneath the views
        // Cordova added there.
        return (ViewGroup) content().getChildAt(0);
    }

    private MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    /** What a real screen fires once a single-asset player's surface exists. */
    private void surfaceReady() {
        // A single-asset layer holds one view: a TextureView in the rotated mode and a VideoView
        // in ANDROID4.
        View view = layer().getChildAt(0);
        if (view instanceof TextureView) {
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        } else {
            VideoView video = (VideoView) view;
            // The loop runs over a copy so that a surfaceCreated handler may add or remove holder
            // callbacks.
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(video).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(video.getHolder());
            }
        }
    }

    private Callback init(String mode) throws JSONException {
        Callback init = exec("init", config(mode, 0));
        // ANDROID8 answers init at once, so only the single-asset modes need the surface step.
        if (!mode.equals("ANDROID8_PLAYLIST")) {
            surfaceReady();
        }
        return init;
    }

    /** A single-asset player, initialised and with the playlist prepared. */
    private void prepared(String mode) throws JSONException {
        init(mode);
        exec("prepare", playlist());
        idle(100);
    }

    private static void assertAnswer(PluginResult.Status status, PluginResult result) {
        // getStatus is the status's ordinal; the message is the failure text, so an unexpected
        // error shows its reason.
        assertEquals(result.getMessage(), status.ordinal(), result.getStatus());
    }

    private static void assertId(String id, PluginResult result) throws JSONException {
        assertAnswer(PluginResult.Status.OK, result);
        assertEquals(id, new JSONObject(result.getMessage()).getString("id"));
    }

    private void assertLayerSize(int width, int height) {
        // The layer is placed by its margins and sized to the window plus its offset, so callers
        // pass the expected size and the margins are always 10 and 20.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layer().getLayoutParams();
        assertEquals(width, params.width);
        assertEquals(height, params.height);
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
    }

    @Test
    public void initAndroid4AddsAVideoViewLayerAndAnswersOnceItsSurfaceIsCreated() throws JSONException {
        Callback init = exec("init", config("ANDROID4_SINGLE_ASSET", 0));
        // Nothing is answered until the surface exists.
        assertTrue(init.results.isEmpty());
        // 640 + 10 by 360 + 20.
        assertLayerSize(650, 380);

        surfaceReady();
        assertAnswer(PluginResult.Status.OK, init.last());

        MediaPlayer first = player();
        // A second surfaceCreated builds a new player, and the first one is released into state
        // END.
        surfaceReady();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void initRotatedAddsATurnedTextureViewAndAnswersOnceItsTextureIsAvailable() throws JSONException {
        Callback init = exec("init", config("ROTATED_VIDEO_SINGLE_ASSET", 90));
        assertTrue(init.results.isEmpty());
        TextureView view = (TextureView) layer().getChildAt(0);
        // Turning by 90 swaps the axes, so the view is scaled by 360/640 on Y and by 640/360 on X
        // to fill the same box. The layer becomes 360 + 10 by 640 + 20.
        assertEquals(90f, view.getRotation(), 0f);
        assertEquals(360f / 640f, view.getScaleY(), 1e-6f);
        assertEquals(640f / 360f, view.getScaleX(), 1e-6f);
        assertLayerSize(370, 660);

        surfaceReady();
        assertAnswer(PluginResult.Status.OK, init.last());
    }

    @Test
    public void initAndroid8AddsAVideoViewUnderAnImageViewAndAnswersAtOnce() throws JSONException {
        // At 270 degrees the ANDROID8 layer has the same swapped size as the rotated mode at 90.
        Callback init = exec("init", config("ANDROID8_PLAYLIST", 270));
        assertAnswer(PluginResult.Status.OK, init.last());
        assertTrue(layer().getChildAt(0) instanceof VideoView);
        // The ImageView is child 1 and sits over the VideoView, where the stills appear on pause.
        assertTrue(layer().getChildAt(1) instanceof ImageView);
        assertLayerSize(370, 660);
    }

    @Test
    public void initFailsWhileAPlayerExistsAndForAModeWithNoPlayer() throws JSONException {
        exec("init", config("ANDROID8_PLAYLIST", 0));
        // Only one player may exist, so a second init is refused until close.
        Callback again = exec("init", config("ANDROID8_PLAYLIST", 0));
        assertAnswer(PluginResult.Status.ERROR, again.last());
        assertTrue(again.last().getMessage().contains("already exists"));

        exec("close");
        // ANDROID2_SLIDESHOW is not an enum constant, so it maps to UNKNOWN, and no player is
        // created for that mode.
        Callback unknown = exec("init", config("ANDROID2_SLIDESHOW", 0));
        assertAnswer(PluginResult.Status.ERROR, unknown.last());
        assertEquals("Error instantiating media player for playback mode: UNKNOWN",
                new JSONObject(unknown.last().getMessage()).getString("message"));
    }

    @Test
    public void onTimeUpdateReportsThePositionWhilePlaying() throws Exception {
        // Subscribing before prepare works: the callback stays open and receives every later tick.
        Callback time = exec("onTimeUpdate");
        prepared("ANDROID4_SINGLE_ASSET");
        exec("play");
        idle(1000);

        // The player's Timer ticks on its own thread in real time.
        long end = System.currentTimeMillis() + 5000;
        // The ticks come from real time, so this polls for up to 5 s until one reports the 1000 ms
        // the fake clock advanced; the last tick must equal it and keep the callback open.
        while (time.results.stream().noneMatch(r -> r.getMessage().equals("{\"currentTime\":1000}"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("{\"currentTime\":1000}", time.last().getMessage());
        assertTrue(time.last().getKeepCallback());
    }

    @Test
    public void prepareLoadsItemZeroInSingleAssetPlayersAndAnswers() throws JSONException {
        for (String mode : new String[] {"ANDROID4_SINGLE_ASSET", "ROTATED_VIDEO_SINGLE_ASSET"}) {
            init(mode);
            Callback prepare = exec("prepare", playlist());
            // prepare answers only once the shadow's 100 ms preparation has finished.
            assertTrue(prepare.results.isEmpty());
            idle(100);
            assertAnswer(PluginResult.Status.OK, prepare.last());
            // A single-asset player loads only item 0, by its stripped path.
            assertEquals(DataSource.toDataSource(PATH[0]), shadowOf(player()).getDataSource());
            exec("close");
        }

        init("ANDROID8_PLAYLIST");
        // ANDROID8 answers prepare without waiting.
        assertAnswer(PluginResult.Status.OK, exec("prepare", playlist()).last());
    }

    @Test
    public void prepareFailsWithNoPlayerOrAnEmptyPlaylist() throws Exception {
        // Called from another thread, as Cordova does, prepare with no player still ends in an
        // error answer once the posted work runs.
        assertAnswer(PluginResult.Status.ERROR, execFromTheBridge("prepare", playlist()).last());
        for (String mode : new String[] {"ANDROID4_SINGLE_ASSET", "ANDROID8_PLAYLIST"}) {
            init(mode);
            assertAnswer(PluginResult.Status.ERROR, execFromTheBridge("prepare", new JSONArray()).last());
            exec("close");
        }
    }

    @Test
    public void playStartsPlayback() throws JSONException {
        // play before init fails at once.
        assertAnswer(PluginResult.Status.ERROR, exec("play").last());

        prepared("ANDROID4_SINGLE_ASSET");
        exec("play");
        assertTrue(player().isPlaying());
        exec("close");

        init("ANDROID8_PLAYLIST");
        // ANDROID8 play before prepare fails too, and its error arrives after the 400 ms wait.
        Callback early = exec("play");
        idle(400);
        assertAnswer(PluginResult.Status.ERROR, early.last());
        exec("prepare", playlist());
        exec("play");
        exec("close");
        // Runs out the 400 ms task that play left queued, so nothing from it is pending when the
        // next init runs.
        idle(400);

        init("ANDROID8_PLAYLIST");
        exec("prepare", playlist());
        exec("play");
        VideoView video = (VideoView) layer().getChildAt(0);
        // ANDROID8 starts the video 400 ms after play: at 399 ms no URI is set, and at 400 ms item
        // 0's path is set and playing.
        idle(399);
        assertNull(shadowOf(video).getVideoURIString());
        idle(1);
        assertEquals(PATH[0], shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void pauseAnswersInSingleAssetPlayersAndAndroid8MovesToTheNextFrameAndItem() throws Exception {
        for (String mode : new String[] {"ANDROID4_SINGLE_ASSET", "ROTATED_VIDEO_SINGLE_ASSET"}) {
            prepared(mode);
            exec("play");
            PluginResult paused = exec("pause").last();
            assertAnswer(PluginResult.Status.OK, paused);
            // Single-asset pause answers the string OK, which arrives JSON-encoded with its
            // quotes.
            assertEquals("\"OK\"", paused.getMessage());
            assertFalse(player().isPlaying());
            exec("close");
        }

        init("ANDROID8_PLAYLIST");
        assertAnswer(PluginResult.Status.ERROR, execFromTheBridge("pause").last());
        exec("prepare", playlist());
        VideoView video = (VideoView) layer().getChildAt(0);
        ImageView image = (ImageView) layer().getChildAt(1);
        // Each round plays one item and pauses it. The pause answers that item's id and, 400 ms
        // later, the image view shows the next item's still.
        for (int item : new int[] {0, 1}) {
            exec("play");
            idle(400);
            assertEquals(PATH[item], shadowOf(video).getVideoURIString());
            assertId("item" + item, exec("pause").last());
            idle(400);
            assertEquals(View.VISIBLE, image.getVisibility());
            int shown = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
            int next = FRAME[1 - item];
            // The still is the next item's colour darkened by 20 per channel: pausing item 0 shows
            // FRAME[1], rgb(60, 200, 40), as rgb(40, 180, 20).
            assertEquals(Color.rgb(Color.red(next) - 20, Color.green(next) - 20, Color.blue(next) - 20), shown);
        }
        exec("play");
        idle(400);
        // After the last item, play wraps back to item 0.
        assertEquals(PATH[0], shadowOf(video).getVideoURIString());
    }

    @Test
    public void timeUpdatesStopAtTheEndAfterPlayIsCalledAgain() throws Exception {
        Callback time = exec("onTimeUpdate");
        for (String mode : new String[] {"ANDROID4_SINGLE_ASSET", "ROTATED_VIDEO_SINGLE_ASSET"}) {
            prepared(mode);
            exec("play");
            exec("pause");
            // play after pause restarts the time updates, and those updates must still stop at the
            // end of the item.
            exec("play");
            // idle(5000) plays the item to its 5000 ms end. The real sleeps give the timer thread
            // time to settle, and the count must not grow over the next 600 ms.
            idle(5000);
            Thread.sleep(300);
            int updates = time.results.size();
            Thread.sleep(600);
            assertEquals(updates, time.results.size());
            exec("close");
        }
    }

    @Test
    public void anItemPlayedToItsEndAnswersItsId() throws JSONException {
        prepared("ROTATED_VIDEO_SINGLE_ASSET");
        Callback play = exec("play");
        // Reaching the end answers play's own callback with the finished item's id.
        idle(5000);
        assertId("item0", play.last());
    }

    @Test
    public void closeRemovesTheLayerReleasesThePlayerAndAnswers() throws JSONException {
        int children = content().getChildCount();
        prepared("ANDROID4_SINGLE_ASSET");
        exec("play");

        Callback close = exec("close");
        assertAnswer(PluginResult.Status.OK, close.last());
        // Removing the layer restores the content view's original child count.
        assertEquals(children, content().getChildCount());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
        // A second close still answers OK, and a fresh init succeeds afterwards.
        assertAnswer(PluginResult.Status.OK, exec("close").last());
        assertAnswer(PluginResult.Status.OK, init("ANDROID4_SINGLE_ASSET").last());
    }

    @Test
    public void anUnknownActionIsInvalid() throws JSONException {
        Callback callback = new Callback();
        // Called directly, with no PluginManager in between, execute both returns false and sends
        // INVALID_ACTION itself.
        assertFalse(plugin.execute("rewind", new JSONArray(), callback));
        assertAnswer(PluginResult.Status.INVALID_ACTION, callback.last());
    }
}
