/*
 * Drives the TeltedorUtils plugin through execute on a Robolectric MainActivity. Each test first
 * sets up the shadow audio, display, build or alarm service, then reads back the answer in the
 * form the page sees. exec requires every action to be handled, runs what the action posts to the
 * UI thread, and unwraps the answer to plain text. The tests cover audio, time zones, firmware
 * version, screen state and size, CPU speed, restarts and the display actions this plugin also
 * answers.
 */
package cordova.plugin.teltedor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.WindowManager;

import com.teltedor.philips.MainActivity;

import java.security.Permission;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaTestSupport;
import org.apache.cordova.CordovaTestSupport.Callback;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;

/** Runs the TeltedorUtils service as a page does, through Cordova's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class TeltedorUtilsTest {
    /**
     * Kept so that warmRestart can be seen replacing the activity the controller holds.
     */
    private ActivityController<MainActivity> controller;
    private CordovaPlugin plugin;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        plugin = CordovaTestSupport.plugin(controller.get(), "TeltedorUtils");
    }

    /** Runs the action and what it posts to the UI thread, and gives the answer as the page reads it. */
    private String exec(String action, Object... args) throws JSONException {
        Callback callback = new Callback();
        assertTrue(plugin.execute(action, CordovaTestSupport.args(args), callback));
        shadowOf(Looper.getMainLooper()).idle();
        // Wrapping the message in brackets lets JSONArray parse any JSON value, so the JSON string
        // "on" comes back as on and a number as its digits.
        return new JSONArray("[" + callback.last().getMessage() + "]").get(0).toString();
    }

    private WindowManager.LayoutParams window() {
        return controller.get().getWindow().getAttributes();
    }

    @Test
    public void audioAnswersTheSystemStreamsVolumeMaximumAndMute() throws JSONException {
        AudioManager audio = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setStreamMaxVolume(11);
        // The system and music streams get different volumes, which shows that getAudioVolume
        // reads STREAM_SYSTEM: 4, not 9.
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 4, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        assertEquals("4", exec("getAudioVolume"));
        assertEquals("11", exec("getMaxVolume"));
        // isMuted answers 0 or 1 and follows the mute state of the system stream.
        assertEquals("0", exec("isMuted"));
        shadowOf(audio).setIsStreamMute(AudioManager.STREAM_SYSTEM, true);
        assertEquals("1", exec("isMuted"));
    }

    @Test
    public void timeZonesAreListedSetAndRead() throws JSONException {
        JSONArray zones = new JSONArray(exec("getAvailableTimeZones"));
        assertEquals(java.util.TimeZone.getAvailableIDs().length, zones.length());
        // JSON escapes the slash, so the listed zone appears as Asia\/Tokyo in the text.
        assertTrue(zones.toString().contains("\"Asia\\/Tokyo\""));

        assertEquals("Asia/Tokyo", exec("setCurrentTimeZone", "Asia/Tokyo"));
        assertEquals("Asia/Tokyo", exec("getCurrentTimeZone"));
        // With no argument, the JSONException escapes from execute instead of becoming an error
        // answer.
        assertThrows(JSONException.class, () -> plugin.execute("setCurrentTimeZone", new JSONArray(), new Callback()));
    }

    @Test
    public void firmwareVersionIsTheIncrementalBuild() throws JSONException {
        ShadowBuild.setVersionIncremental("fw-2026.12");
        assertEquals("fw-2026.12", exec("getCurrentFirmwareVersion"));
    }

    @Test
    public void screenTurnsOffAndOnAndAppStartKeepsItOn() throws JSONException {
        assertEquals(0, window().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // appStart sets FLAG_KEEP_SCREEN_ON on the window and answers 1.
        assertEquals("1", exec("appStart"));
        assertTrue((window().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("on", exec("getScreenOnOffStatus"));

        // Turning the screen off sets the window brightness to 0 and answers 0.
        assertEquals("0", exec("turnScreenOff"));
        assertEquals(0f, window().screenBrightness, 0f);
        assertEquals("off", exec("getScreenOnOffStatus"));

        assertEquals("1", exec("turnScreenOn"));
        // -1 is BRIGHTNESS_OVERRIDE_NONE, which hands brightness back to the system; the keep-on
        // flag stays set.
        assertEquals(-1f, window().screenBrightness, 0f);
        assertTrue((window().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("on", exec("getScreenOnOffStatus"));
    }

    @Test
    public void screenSizeIsTheDisplaysRealSize() throws JSONException {
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // The answer comes from the display's real size, so these shadow values are what come
        // back.
        display.setRealWidth(3840);
        display.setRealHeight(2160);
        assertEquals("3840", exec("getScreenWidth"));
        assertEquals("2160", exec("getScreenHeight"));
    }

    @Test
    public void maxCpuSpeedIsZeroWithoutTheDevicesCat() throws JSONException {
        // Under Robolectric this action answers 0.
        assertEquals("0", exec("getMaxCPUSpeed"));
    }

    @Test
    public void warmRestartRecreatesTheActivity() throws JSONException {
        MainActivity before = controller.get();
        assertEquals("1", exec("warmRestart"));
        // The controller now holds a new activity instance.
        assertNotSame(before, controller.get());
    }

    @Test
    public void coldRestartSchedulesTheLaunchIntentAndExits() throws JSONException {
        int[] exitStatus = {-1};
        // Allows every permission and turns System.exit into an exception, recording its status so
        // that the test keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit trapped by the test");
            }
        });
        long now = System.currentTimeMillis();
        try {
            exec("coldRestart");
        } finally {
            // Removed in finally so that later tests run without it.
            System.setSecurityManager(null);
        }

        assertEquals(0, exitStatus[0]);
        AlarmManager alarms = (AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // Expects an RTC alarm between 100 and 1100 ms after now, whose pending intent starts
        // MainActivity again.
        assertTrue(alarm.triggerAtTime - now >= 100 && alarm.triggerAtTime - now < 1100);
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void philipsActionsAnswerOneHereAndUnknownActionsAreRefused() throws JSONException {
        // This plugin also answers these action names with 1.
        for (String action : new String[] {"updateApplication", "reboot", "takeScreenshot", "updateFirmware"}) {
            assertEquals("1", exec(action));
        }
        // An unknown action makes execute return false.
        assertFalse(plugin.execute("selfDestruct", new JSONArray(), new Callback()));
    }
}
