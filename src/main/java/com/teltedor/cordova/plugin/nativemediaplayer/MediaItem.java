/*
 * Holds one playlist entry read from a JSON object and can render a darkened still of its video
 * near the start. The constructor copies src, playToLength, duration and id with the opt getters,
 * so missing keys become an empty string, false or 0. It also keeps the Cordova objects that
 * generateFirstFrameBitmap later needs to resolve and open the source.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class MediaItem {

    private final static String LOG_TAG = "TeltedorNativeAndroidMediaPlayer";

    private String src;
    private Boolean playToLength;
    private int duration;
    private String id;

    private Bitmap firstFrame;

    // kept so the first frame can be generated without passing these objects around
    private CordovaInterface cordova;
    private CordovaWebView webView;

    public MediaItem(){

    }
    public MediaItem(JSONObject jsonMediaItem, CordovaInterface cordova, CordovaWebView webView) {
        this.src = jsonMediaItem.optString("src");
        this.playToLength = jsonMediaItem.optBoolean("playToLength");
        this.duration = jsonMediaItem.optInt("duration");
        this.id = jsonMediaItem.optString("id");
        this.cordova = cordova;
        this.webView = webView;
    }

    public String getId() {
        return id;
    }

    public String getSrc(){
        // Only the returned value has the file protocol stripped; the stored src, which
        // generateFirstFrameBitmap reads, keeps it.
        return Utils.stripFileProtocolFromUri(this.src);
    }

    public Boolean getPlayToLength() {
        return playToLength;
    }

    public int getDuration() {
        return duration;
    }

    public Bitmap getFirstFrameBitmap(){
        return this.firstFrame;
    }

    public void generateFirstFrameBitmap(){
        try {
            Log.d(LOG_TAG, "generateFirstFrameBitmap, ID: " + id);

            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            Uri fileUri = Uri.parse(src);

            Log.d(LOG_TAG, "generateFirstFrameBitmap: Src:" + fileUri);
            // The source is opened through Cordova's remapping of src; the Uri logged just above
            // is the raw src.
            fileUri = Uri.parse(Utils.getRemappedSrcUriForCordova(this.src, webView.getResourceApi()));
            metaRetriever.setDataSource(cordova.getActivity(), fileUri);
            metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            // getFrameAtTime takes microseconds, so this asks for the frame closest to 0.1 s into
            // the video.
            this.firstFrame = metaRetriever.getFrameAtTime(100000, MediaMetadataRetriever.OPTION_CLOSEST);

            // The frame is then passed through Utils.changeBitmapContrastBrightness with contrast
            // 1 and brightness -20, which is why the stored still is darkened.
            this.firstFrame = Utils.changeBitmapContrastBrightness(this.firstFrame, 1f, -20);

            metaRetriever.release();
        }
        catch (Exception e)
        {
            // On any failure firstFrame keeps its earlier value, which is null if it was never
            // set.
            Log.e(LOG_TAG, "PluginController.execute(): Error: " + e.getMessage());
        }
    }
}
