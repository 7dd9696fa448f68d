/*
 * Exposes device queries and controls to the Cordova web layer: execute matches an action string
 * and answers through the CallbackContext, mostly with an integer or a string. Audio levels come
 * from the system stream of AudioManager, time zones from java.util.TimeZone and AlarmManager, and
 * screen size from the real display metrics. Screen on/off is emulated per window: turnScreenOff,
 * turnScreenOn and appStart change the brightness override and keep-screen-on flag on the UI
 * thread, and getScreenOnOffStatus reads that brightness back. Restarts either recreate the
 * activity or schedule a launch intent and end the process.
 */
package cordova.plugin.teltedor.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds no fields; every call reads its state afresh from the host activity or a system service.
 */
public class TeltedorUtils extends CordovaPlugin {
    
    /**
     * Returning true claims the action, while false for an unknown name lets Cordova report the
     * call as unsupported; replies are sent inside execute even where the real work is only queued
     * to the UI thread.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getAudioVolume")) {
            this.getAudioVolume(callbackContext);
            return true;
        } else if (action.equals("getMaxVolume")) {
            this.getMaxVolume(callbackContext);
            return true;
        } else if (action.equals("isMuted")) {
            this.isMuted(callbackContext);
            return true;
        } else if (action.equals("getAvailableTimeZones")) {
            this.getAvailableTimeZones(callbackContext);
            return true;
        } else if (action.equals("getCurrentTimeZone")) {
            this.getCurrentTimeZone(callbackContext);
            return true;
        } else if (action.equals("setCurrentTimeZone")) {
            // getString throws JSONException when no first argument is given, and that exception
            // propagates out of execute through its throws clause.
            this.setCurrentTimeZone(args.getString(0),callbackContext);
            return true;
        } else if (action.equals("getCurrentFirmwareVersion")) {
            this.getCurrentFirmwareVersion(callbackContext);
            return true;
        } else if (action.equals("turnScreenOff")) {
            this.turnScreenOff(callbackContext);
            return true;
        } else if (action.equals("turnScreenOn")) {
            this.turnScreenOn(callbackContext);
            return true;
        } else if (action.equals("getScreenOnOffStatus")) {
            this.getScreenOnOffStatus(callbackContext);
            return true;
        } else if (action.equals("updateApplication")) {
            callbackContext.success(1);
            return true;
        } else if (action.equals("reboot")) {
            callbackContext.success(1);
            return true;
        } else if (action.equals("takeScreenshot")) {
            callbackContext.success(1);
            return true;
        } else if (action.equals("updateFirmware")) {
            callbackContext.success(1);
            return true;
        } else if (action.equals("getMaxCPUSpeed")) {
            this.getMaxCPUSpeed(callbackContext);
            return true;
        } else if (action.equals("appStart")) {
            this.appStart(callbackContext);
            return true;
        } else if (action.equals("warmRestart")) {
            this.doWarmRestart();
            // The reply is sent as soon as the recreate task is queued, not after it runs.
            callbackContext.success(1);
            return true;
        } else if (action.equals("coldRestart")) {
            this.doColdRestart();
            // This line is reached only if doColdRestart returned early without calling
            // System.exit.
            callbackContext.success(1);
            return true;
        } else if (action.equals("getScreenWidth")) {
            // Screen Resolution
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // getRealMetrics reports the full physical display in pixels, including the area under
            // system bars, which getMetrics would leave out.
            cordova.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            callbackContext.success(displayMetrics.widthPixels);
            return true;
        } else if (action.equals("getScreenHeight")) {
            // Screen Resolution
            DisplayMetrics displayMetrics = new DisplayMetrics();
            cordova.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            callbackContext.success(displayMetrics.heightPixels);
            return true;
        } else {
            return false;
        }
    }

    private void getAudioVolume(CallbackContext callbackContext) {
        AudioManager audioManager = (AudioManager) cordova.getActivity().getSystemService(cordova.getActivity().AUDIO_SERVICE);
        // Current index of STREAM_SYSTEM on the scale 0 to getMaxVolume; all three audio helpers
        // use the same stream, so their results can be compared.
        callbackContext.success(audioManager.getStreamVolume(audioManager.STREAM_SYSTEM));
    }

    private void getMaxVolume(CallbackContext callbackContext) {
        AudioManager audioManager = (AudioManager) cordova.getActivity().getSystemService(cordova.getActivity().AUDIO_SERVICE);
        callbackContext.success(audioManager.getStreamMaxVolume(audioManager.STREAM_SYSTEM));
    }

    private void isMuted(CallbackContext callbackContext) {
        AudioManager audioManager = (AudioManager) cordova.getActivity().getSystemService(cordova.getActivity().AUDIO_SERVICE);
        // The boolean is mapped to 1 or 0 because the callback is given an int here.
        callbackContext.success(audioManager.isStreamMute(audioManager.STREAM_SYSTEM)?1:0);   
    }

    private void getAvailableTimeZones(CallbackContext callbackContext) {
        try {
            // Zone IDs such as "Europe/Berlin" are sent in the order TimeZone returns them; a
            // JSONException is turned into an error reply with its message.
            callbackContext.success(new JSONArray(TimeZone.getAvailableIDs()));
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void getCurrentTimeZone(CallbackContext callbackContext) {
        callbackContext.success(TimeZone.getDefault().getID());
    }

    private void setCurrentTimeZone(String newTzId, CallbackContext callbackContext) {
        AlarmManager alarmManager = (AlarmManager) cordova.getActivity().getSystemService(cordova.getActivity().ALARM_SERVICE);
        // Changes the system-wide zone, which requires the app to hold the SET_TIME_ZONE
        // permission.
        alarmManager.setTimeZone(newTzId);
        // The reply is the process default zone read right after the change, not newTzId echoed
        // back.
        callbackContext.success(TimeZone.getDefault().getID());
    }

    private void getCurrentFirmwareVersion(CallbackContext callbackContext) {
        // The build's incremental version string is reported as the firmware version.
        callbackContext.success(Build.VERSION.INCREMENTAL);
    }

    private void turnScreenOff(CallbackContext callbackContext) {
        final Window window = cordova.getActivity().getWindow();
        // Window attributes are changed on the UI thread, which owns the view hierarchy.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // Keep-screen-on stops the system timeout, so the app keeps running with the
                // display dark instead of sleeping.
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                // This is the exact value getScreenOnOffStatus tests to report "off".
                layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
                window.setAttributes(layoutParams);
            }
        });
        // Replies 0 at once, before the queued runnable has applied the change; turnScreenOn
        // replies 1.
        callbackContext.success(0);
    }

    private void turnScreenOn(CallbackContext callbackContext) {
        final Window window = cordova.getActivity().getWindow();
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // BRIGHTNESS_OVERRIDE_NONE (-1) drops the window override and returns to the system
                // brightness, which also makes getScreenOnOffStatus report "on".
                layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                window.setAttributes(layoutParams);
                // addFlags sets the same keep-screen-on bit that turnScreenOff sets by hand,
                // applied after the brightness update.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        callbackContext.success(1);
    }
    
    private void appStart(CallbackContext callbackContext) {
        final Window window = cordova.getActivity().getWindow();
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // Only the keep-screen-on flag is set; the brightness override is left as it was.
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                window.setAttributes(layoutParams);
            }
        });
        callbackContext.success(1);
    }

    private void getScreenOnOffStatus(CallbackContext callbackContext) {
        WindowManager.LayoutParams layoutParams = cordova.getActivity().getWindow().getAttributes();
        // Exact float comparison works because the constant is stored unchanged; any other value,
        // even a dim 0.1, reports "on".
        if (layoutParams.screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF) {
            callbackContext.success("off");
        } else {
            callbackContext.success("on");
        }
    }

    private void getMaxCPUSpeed(CallbackContext callbackContext) {
        int maxCpuSpeed;
        ProcessBuilder cmd;
        String result="";
        InputStream in = null;
        try{
            // cat runs as a separate process; the file holds the highest frequency of the first
            // core in kHz.
            String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            in = process.getInputStream();
            byte[] re = new byte[1024];
            while(in.read(re) != -1){
                // new String(re) decodes all 1024 bytes, so unused zero bytes become NUL chars;
                // trim later strips them since it removes every char up to U+0020.
                result = result + new String(re);
            }
            in.close();
        } catch(IOException ex){
            // An IOException from starting the process or reading its output makes the result 0.
            result = "0";
        }
        if (result.trim().isEmpty()) {
            // cat writes nothing to standard output when the file is missing or unreadable.
            result = "0";
        }
        // Converts kHz to MHz by integer division: "1800000\n" trims to 1800000 and gives 1800,
        // and 1512500 truncates to 1512.
        maxCpuSpeed = Integer.parseInt(result.trim()) / 1000;
        callbackContext.success(maxCpuSpeed);
    }

    protected void doWarmRestart() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Destroys and rebuilds the activity inside the same process; any exception is
                    // swallowed, leaving the current activity as it was.
                    cordova.getActivity().recreate();
                }
                catch (Exception e) {
                }
            }
        });
    }

    // Schedules a relaunch of the app shortly after killing the current process
    protected void doColdRestart() {
        try {
            // Each null check returns with nothing scheduled, and execute still replies 1 in that
            // case.
            Context contextApp = cordova.getActivity().getApplicationContext();
            if (contextApp == null) {
                return;
            }
            PackageManager pm = contextApp.getPackageManager();
            if (pm == null) {
                return;
            }
            // The launcher intent of this package starts the app the same way the home screen
            // does.
            Intent mStartActivity = pm.getLaunchIntentForPackage(contextApp.getPackageName());
            if (mStartActivity == null) {
                return;
            }
            int mPendingIntentId = 223344;
            // FLAG_CANCEL_CURRENT cancels any pending intent with the same request code before
            // making this one, so a repeated call cannot reuse an earlier one.
            PendingIntent mPendingIntent = PendingIntent.getActivity(contextApp, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager)contextApp.getSystemService(Context.ALARM_SERVICE);
            // The alarm is held by the system alarm service outside this process, so it fires 100
            // ms later even after the exit; RTC uses wall-clock time and does not wake a sleeping
            // device.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            // Ends the process at once, so the success call after doColdRestart in execute is
            // never reached on this path.
            System.exit(0);
        }
        catch (Exception e) {
        }
    }
    
}
