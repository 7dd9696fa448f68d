/*
 * A plain Cordova activity that loads the launch page into its web view once it is created.
 */
package com.teltedor.philips;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is read from the content tag of res/xml/config.xml
        loadUrl(launchUrl);
    }
}
