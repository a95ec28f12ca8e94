/*
 * Tests push messaging through the plug-in and the intent service. When the Google services
 * package is installed, getting the plug-in starts one registration intent and keeps the id the
 * service then receives, and a later activity reuses it without registering again; without that
 * package only a log line appears. A received message shows a single notification that opens the
 * main activity.
 */
package com.syvivex.shinchanplugin.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.syvivex.shinchanplugin.ShinChanPluginActivity;
import com.tallerex.CrayonShinchan.global.GCMIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GCMPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action prefix shared by the register, registration and receive intents.
     */
    private static final String C2DM = "com.google.android.c2dm.intent.";

    private void deliver(Intent intent) {
        // Runs the service with the intent, then idles every looper so work it posted elsewhere
        // also finishes before the assertions.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
        for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
    }

    private int id(String name, String type) {
        // Looks up a resource id of the app by name; 0 when there is none.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    @Test
    public void registersOnceAndKeepsRegistrationId() {
        Robolectric.buildActivity(ShinChanPluginActivity.class).setup();
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        // Installing this package is the only difference from the test without Google services,
        // and it is what lets registration start.
        shadowOf(app.getPackageManager()).installPackage(gsf);
        GCMPlugin plugin = GCMPlugin.getInstance();
        Intent r = shadowOf(app).getNextStartedService();
        assertEquals(C2DM + "REGISTER", r.getAction());
        assertEquals("com.google.android.gsf", r.getPackage());
        assertEquals("YOUR_GCM_SENDER_ID", r.getStringExtra("sender"));
        assertTrue(r.getParcelableExtra("app") instanceof PendingIntent);
        // The service receives the registration id, which the plug-in instance got above then
        // returns.
        deliver(new Intent(C2DM + "REGISTRATION").putExtra("registration_id", "REG-1"));
        assertEquals("REG-1", plugin.getRegistrationId());
        Robolectric.buildActivity(ShinChanPluginActivity.class).setup();
        assertEquals("REG-1", GCMPlugin.getInstance().getRegistrationId());
        // The second activity reuses the stored id and starts no second registration.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withoutGoogleServicesRegistersNothing() {
        Robolectric.buildActivity(ShinChanPluginActivity.class).setup();
        GCMPlugin.getInstance();
        // The only trace of skipping registration is this log line under the tag "Unity".
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> "unsupport gcm".equals(l.msg)));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void messageShowsOneNotificationOpeningMainActivity() {
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        deliver(new Intent(C2DM + "RECEIVE").putExtra("message", "Hello"));
        assertEquals("Hello", nm.getAllNotifications().get(0).tickerText);
        deliver(new Intent(C2DM + "RECEIVE").putExtra("message", "Bye"));
        // The second message replaces the first, since both use the app_name string's id as the
        // notification id.
        assertEquals(1, nm.size());
        Notification n = nm.getNotification(id("app_name", "string"));
        assertEquals("Bye", n.tickerText);
        assertEquals("Bye", n.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(id("app_icon", "drawable"), n.getSmallIcon().getResId());
        // Masks only these two flags, so any other flags on the notification don't affect the
        // check.
        int f = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        assertEquals(f, n.flags & f);
        // Tapping the notification opens the main activity.
        assertEquals(ShinChanPluginActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
