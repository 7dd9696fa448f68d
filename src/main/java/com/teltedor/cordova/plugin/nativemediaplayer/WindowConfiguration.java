/*
 * Holds the player layer's size and offset, read from init's windowConfig object.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import org.json.JSONObject;

/**
 * Size and offset of the player layer in pixels. A missing object or key reads as 0.
 */
public class WindowConfiguration {

    private int width;
    private int height;
    private int posX;
    private int posY;

    /**
     * PluginControllerTest shows how these are used: a 640 by 360 window at 10, 20 gives margins
     * of 10 and 20 and a layer of 650 by 380, the size plus the offset.
     */
    public WindowConfiguration(JSONObject jsonWindowConfig) {
        if (jsonWindowConfig != null) {
            this.width = jsonWindowConfig.optInt("width");
            this.height = jsonWindowConfig.optInt("height");
            this.posX = jsonWindowConfig.optInt("posX");
            this.posY = jsonWindowConfig.optInt("posY");
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }
}
