/*
 * Holds the rotation angle read from init's rotationConfig object.
 */
package com.teltedor.cordova.plugin.nativemediaplayer;

import org.json.JSONObject;

/**
 * Rotation of the player layer in degrees. A missing object or key reads as 0.
 */
public class RotationConfiguration {

    private int angle;

    public RotationConfiguration(JSONObject jsonRotationConfig) {
        if (jsonRotationConfig != null) {
            // optInt also converts a numeric string, so "90" reads as 90; anything else unreadable
            // reads as 0.
            this.angle = jsonRotationConfig.optInt("angle");
        }
    }

    public int getAngle() {
        return angle;
    }
}
