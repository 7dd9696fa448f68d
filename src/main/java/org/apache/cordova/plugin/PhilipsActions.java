/*
 * Bridges JavaScript calls from a Cordova app to Android by turning each named action into a
 * system broadcast or a storage-permission query. The single execute method picks a branch by
 * action string, reads any positional string arguments from the JSON array, and answers through
 * the callback. The four broadcast actions are fire-and-forget: each builds an intent, sends it
 * from the application context, and reports success at once. The three storage actions check or
 * request all-files access, with behaviour split at Android 11 (API 30).
 */
package org.apache.cordova.plugin;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PhilipsActions extends CordovaPlugin
{
    /**
     * Log tag used only by the three storage-permission actions.
     */
    private static final String TAG = "com.teltedor.philips";

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException
    {
        // Expects arguments in the order filePath, packageName, activityName; getString throws
        // JSONException if any is missing, so no broadcast is sent in that case.
        if (action.equals("updateApplication"))
        {
            String filePath = data.getString(0);
            String packageName = data.getString(1);
            String activityName = data.getString(2);

            Intent intent = new Intent();
            intent.setAction("php.intent.action.UPDATE_APK");
            intent.putExtra("filePath", filePath);
            // Always false here, so callers have no way to set this extra.
            intent.putExtra("keep", false);
            intent.putExtra("packageName", packageName);
            intent.putExtra("activityName", activityName);            

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            {
                // also deliver the broadcast to receivers in the background
                intent.addFlags(0x01000000);
            }

            // Success only means the broadcast was sent, not that any receiver acted on it.
            cordova.getActivity().getApplicationContext().sendBroadcast(intent);
            
            callbackContext.success();
            return true;
        }
        else if (action.equals("reboot"))
        {
            // Takes no arguments; the data array is never read in this branch.
            Intent intent = new Intent();
            intent.setAction("php.intent.action.REBOOT");
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            {
                intent.addFlags(0x01000000);
            }
            
            cordova.getActivity().getApplicationContext().sendBroadcast(intent);
            
            callbackContext.success();
            return true;
        }
        else if (action.equals("takeScreenshot"))
        {
            Intent intent = new Intent();
            // Only the first argument is read; extra array entries are ignored.
            String filePath = data.getString(0);            
            intent.setAction("php.intent.action.TAKE_SCREENSHOT");
            intent.putExtra("filePath", filePath);
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            {
                intent.addFlags(0x01000000);
            }
            
            cordova.getActivity().getApplicationContext().sendBroadcast(intent);
            
            callbackContext.success();
            return true;
        }
        else if (action.equals("updateFirmware"))
        {
            String filePath = data.getString(0);

            Intent intent = new Intent();
            intent.setAction("php.intent.action.UPDATE_FW");
            intent.putExtra("filePath", filePath);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            {
                intent.addFlags(0x01000000);
            }

            cordova.getActivity().getApplicationContext().sendBroadcast(intent);

            // Unlike the other broadcast actions, which call success() with no payload, this one
            // reports the number 1.
            callbackContext.success(1);
            return true;
        }
        else if (action.equals("requiresManageAllStoragePermission"))
        {
            Log.d(TAG, "requiresManageAllStoragePermission");
            // Environment.isExternalStorageManager() only exists from Android 11 (API 30)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                callbackContext.success(0);
                return true;
            } else {
                // Reports 1 exactly when access is not yet granted, the inverse of
                // isExternalStorageManager on API 30 and above; for example, granted gives 0 here
                // and 1 there.
                if (!Environment.isExternalStorageManager()) {
                    callbackContext.success(1);
                } else {
                    callbackContext.success(0);
                }

            }
            return true;
        }
        else if (action.equals("isExternalStorageManager"))
        {
            Log.d(TAG, "isExternalStorageManager");
            // Also 0 below API 30, so a 0 from this action does not tell an older Android from a
            // refused permission.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                callbackContext.success(0);
                return true;
            } else {
                if (Environment.isExternalStorageManager()) {
                    callbackContext.success(1);
                } else {
                    callbackContext.success(0);
                }
            }
            return true;
        }
        else if (action.equals("requestManageAllStoragePermission"))
        {
            try {
                Log.d(TAG, "requestManageAllStoragePermission");
                // The "package:" URI points the settings screen at this app's own package.
                Uri uri = Uri.parse("package:" + cordova.getActivity().getPackageName());
                Log.d(TAG, uri.toString());

                String settingsAction = "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION";
                
                Log.d(TAG, settingsAction);
                Intent intent = new Intent(settingsAction, uri);             
                // Result 1 only means the settings screen was opened; the user's choice is not
                // returned, so callers must ask isExternalStorageManager afterwards.
                cordova.getActivity().startActivity(intent);
                callbackContext.success(1);
                return true;
            } catch (Exception e) {
                // Any exception, such as no activity handling the settings action, is sent back as
                // an error message, and true is still returned because the action was recognised.
                e.printStackTrace();
                callbackContext.error(e.getMessage());
                return true;
            }
        }
        // False tells Cordova the action name matched none of the branches above.
        return false;
    }
}
