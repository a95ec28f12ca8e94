/*
 * Checks that setting up the main activity creates the billing and push plug-ins, with purchases
 * allowed before any init, and that pausing, stopping and destroying it clears both singletons
 * again.
 */
package com.syvivex.shinchanplugin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvivex.shinchanplugin.gcm.GCMPlugin;
import com.syvivex.shinchanplugin.iab.IABPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShinChanPluginActivityTest {
    @Test
    public void startCreatesPluginsAndDestroyTearsThemDown() {
        ActivityController<ShinChanPluginActivity> controller =
                Robolectric.buildActivity(ShinChanPluginActivity.class).setup();
        assertNotNull(IABPlugin.getInstance());
        assertNotNull(GCMPlugin.getInstance());
        // No purchase is pending yet, so the billing plug-in accepts purchases straight after
        // start.
        assertTrue(IABPlugin.getInstance().canMakePurchase());
        // Steps through the lifecycle in the same order Android would before destroy runs.
        controller.pause().stop().destroy();
        assertNull(IABPlugin.getInstance());
        assertNull(GCMPlugin.getInstance());
    }
}
