/*
 * Static helpers that turn a Cordova source URI into the path or URI handed to the players, adjust
 * bitmap contrast and brightness, and build the small JSON objects sent back for errors, time
 * updates and completion.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;

import org.apache.cordova.CordovaResourceApi;
import org.json.JSONObject;

public class Utils {
    private static final String LOG_TAG = "TeltedorNativeAndroidMediaPlayer";

    public static String stripFileProtocolFromUri(String source) {
        if (source.startsWith("file://"))
            return Uri.parse(source).getPath();
        else
            return source;
    }

    /**
     * If parsing or remapping throws IllegalArgumentException the original string is kept; either
     * way the result then goes through stripFileProtocolFromUri.
     */
    public static String getRemappedSrcUriForCordova(String uri, CordovaResourceApi resourceApi) {
        String newUri;
        try {
            Uri urlUri = Uri.parse(uri);
            newUri = resourceApi.remapUri(urlUri).toString();
        } catch (IllegalArgumentException e) {
            newUri = uri;
        }
        String finalUri = stripFileProtocolFromUri(newUri);
        Log.v(LOG_TAG, finalUri);
        return finalUri;
    }

    public static Bitmap changeBitmapContrastBrightness(Bitmap bmp, float contrast, float brightness) {
        // Each colour channel is multiplied by contrast and shifted by brightness on a 0 to 255
        // scale, with alpha untouched: contrast 1.2 and brightness 10 turn a channel of 100 into
        // 130, and results are clamped to 0 to 255.
        ColorMatrix cmColorBrightness = new  ColorMatrix(new float[]
                {
                        contrast, 0, 0, 0, brightness,
                        0, contrast, 0, 0, brightness,
                        0, 0, contrast, 0, brightness,
                        0, 0, 0, 1, 0
                });
        // Draws into a new bitmap of the same size and config, leaving bmp unchanged.
        Bitmap ret = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());

        Canvas canvas = new Canvas(ret);

        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cmColorBrightness));
        canvas.drawBitmap(bmp, 0, 0, paint);
        
        return ret;
    }

    public static JSONObject createJSONErrorObject(String error) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("message", error);
        } catch(Exception ex) {
            Log.e(LOG_TAG ,"Utils: createJSONErrroObject: " + ex.getMessage());
        } finally {
            // Returning from finally hands back obj even when put failed, so callers always get an
            // object, possibly without its key; the two builders below follow the same pattern.
            return obj;
        }
    }

    public static JSONObject createJSONTimeUpdateObject(int currentMillis) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("currentTime", currentMillis);
        } catch(Exception ex) {
            Log.e(LOG_TAG ,"Utils: createJSONTimeUpdateObject: " + ex.getMessage());
        } finally {
            return obj;
        }
    }

    public static JSONObject createJSONCompleteResultObject(String id) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
        } catch(Exception ex) {
            Log.e(LOG_TAG ,"Utils: createJSONCompleteResultObject: " + ex.getMessage());
        } finally {
            return obj;
        }
    }
}
