package com.teltedor.cordova.plugin.nativemediaplayer;

import java.util.ArrayList;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Represents a list of MediaItem instances from a playlist that we want to play
 */
public class MediaItems {

    /**
     * Represents an ArrayList that contains the currently loaded playlist items as MediaItem model objects.
     */
    private ArrayList<MediaItem> mediaItems = new ArrayList<>();

    /**
     * Entries that are not JSON objects make getJSONObject throw and are skipped. The list can
     * therefore be shorter than the array, and its indexes need not match the array's.
     */
    public MediaItems(JSONArray jsonMediaItems, CordovaInterface cordova, CordovaWebView webView) {
        for (int i = 0; i < jsonMediaItems.length(); ++i) {
            try {
                mediaItems.add(new MediaItem(jsonMediaItems.getJSONObject(i),cordova, webView));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves the list empty; the arguments are not stored.
     */
    public MediaItems(CordovaInterface cordova, CordovaWebView webView) {

    }

    /**
     * Returns the live list held by this instance, so changes made by callers show up here.
     */
    public ArrayList<MediaItem> getArrayList() {
        return this.mediaItems;
    }
}
