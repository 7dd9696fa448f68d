/*
 * Drives the PhilipsActions plugin through execute on a Robolectric MainActivity and checks the
 * side effects each action leaves behind. These are broadcasts with their actions and extras,
 * app-op state read back, and the settings screen started. exec never idles the main looper, so
 * each action must send its answer before execute returns.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;

import com.teltedor.philips.MainActivity;

import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaTestSupport;
import org.apache.cordova.CordovaTestSupport.Callback;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Runs the PhilipsActions service as a page does, through Cordova's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class PhilipsActionsTest {
    private MainActivity activity;
    private CordovaPlugin plugin;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        plugin = CordovaTestSupport.plugin(activity, "PhilipsActions");
    }

    private PluginResult exec(String action, Object... args) throws JSONException {
        Callback callback = new Callback();
        assertTrue(plugin.execute(action, CordovaTestSupport.args(args), callback));
        // last throws when nothing was sent, so every action tested here must answer
        // synchronously.
        return callback.last();
    }

    /** The last broadcast sent to the display's firmware. */
    private static Intent broadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        // Every broadcast checked here must have the 0x01000000 flag bit set.
        assertEquals(0x01000000, intent.getFlags() & 0x01000000);
        return intent;
    }

    @Test
    public void updateApplicationBroadcastsTheApkToInstall() throws JSONException {
        // The path, package name and activity name each end up in their own extra.
        PluginResult result = exec("updateApplication", "/sdcard/app.apk", "com.teltedor.philips", "com.teltedor.philips.MainActivity");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        Intent intent = broadcast();
        assertEquals("php.intent.action.UPDATE_APK", intent.getAction());
        assertEquals("/sdcard/app.apk", intent.getStringExtra("filePath"));
        // The lookup's default is true, so reading false shows that the plugin set keep
        // explicitly.
        assertFalse(intent.getBooleanExtra("keep", true));
        assertEquals("com.teltedor.philips", intent.getStringExtra("packageName"));
        assertEquals("com.teltedor.philips.MainActivity", intent.getStringExtra("activityName"));

        // Leaving out the third argument makes execute throw JSONException.
        assertThrows(JSONException.class, () -> plugin.execute("updateApplication", CordovaTestSupport.args("/sdcard/app.apk", "com.teltedor.philips"), new Callback()));
    }

    @Test
    public void rebootScreenshotAndFirmwareAreBroadcast() throws JSONException {
        assertEquals(PluginResult.Status.OK.ordinal(), exec("reboot").getStatus());
        assertEquals("php.intent.action.REBOOT", broadcast().getAction());

        assertEquals(PluginResult.Status.OK.ordinal(), exec("takeScreenshot", "/sdcard/shot.png").getStatus());
        assertEquals("php.intent.action.TAKE_SCREENSHOT", broadcast().getAction());
        // broadcast() reads the same last intent again, so the action and the extra are checked on
        // one broadcast.
        assertEquals("/sdcard/shot.png", broadcast().getStringExtra("filePath"));

        // Unlike the status-only checks above, updateFirmware answers the message 1.
        assertEquals("1", exec("updateFirmware", "/sdcard/fw.zip").getMessage());
        assertEquals("php.intent.action.UPDATE_FW", broadcast().getAction());
        assertEquals("/sdcard/fw.zip", broadcast().getStringExtra("filePath"));
    }

    @Test
    public void storageManagerStateIsAnsweredBothWays() throws JSONException {
        ShadowEnvironment.addExternalDir("sdcard");
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        int uid = activity.getApplicationInfo().uid;
        // With the app-op at MODE_DEFAULT, access is not granted: the permission is reported as
        // required (1) and the app as not a storage manager (0).
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, activity.getPackageName(), AppOpsManager.MODE_DEFAULT);
        assertEquals("1", exec("requiresManageAllStoragePermission").getMessage());
        assertEquals("0", exec("isExternalStorageManager").getMessage());

        // what the settings screen's switch does
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // MODE_ALLOWED flips both answers.
        assertEquals("0", exec("requiresManageAllStoragePermission").getMessage());
        assertEquals("1", exec("isExternalStorageManager").getMessage());
    }

    @Test
    public void requestManageAllStoragePermissionOpensTheSettingsScreen() throws JSONException {
        assertEquals("1", exec("requestManageAllStoragePermission").getMessage());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", opened.getAction());
        // The settings screen opens for this app's own package through a package: URI.
        assertEquals("package:com.teltedor.philips", opened.getDataString());

        // An unknown action returns false and starts no further activity.
        assertFalse(plugin.execute("formatStorage", new JSONArray(), new Callback()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
