/*
 * Builds the real MainActivity under Robolectric and checks that Cordova's plugin manager maps
 * each of the three service names to its plugin class.
 */
package com.teltedor.philips;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.CordovaTestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheThreePluginsOfConfigXml() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Each service name must resolve to exactly this class, so each check pins one mapping.
        assertEquals(com.teltedor.cordova.plugin.nativemediaplayer.PluginController.class,
                CordovaTestSupport.plugin(activity, "NativeMediaPlayer").getClass());
        assertEquals(cordova.plugin.teltedor.utils.TeltedorUtils.class,
                CordovaTestSupport.plugin(activity, "TeltedorUtils").getClass());
        assertEquals(org.apache.cordova.plugin.PhilipsActions.class,
                CordovaTestSupport.plugin(activity, "PhilipsActions").getClass());
    }
}
