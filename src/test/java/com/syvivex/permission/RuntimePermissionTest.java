/*
 * Drives RuntimePermission against a Robolectric activity and reads what it sends to Unity. A
 * direct request goes to the system with code 905001, and each result for the activity is reported
 * as a JSON message; a permission already granted is reported at once instead. A request with a
 * title and message first shows a dialog, and confirming or cancelling it both lead to the system
 * request. The last step checks the intent that opens the app's settings page.
 */
package com.syvivex.permission;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.syvivex.shinchanplugin.ShinChanPluginActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionTest {
    private static final String CAM = "android.permission.CAMERA", MIC = "android.permission.RECORD_AUDIO";
    private final RuntimePermission rp = RuntimePermission.getInstance();
    private ShinChanPluginActivity a;

    @Before
    public void setUp() throws Exception {
        // RuntimePermission caches its first activity; give each test its own.
        Field f = RuntimePermission.class.getDeclaredField("currentActivity");
        f.setAccessible(true);
        f.set(null, null);
        a = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
        // Cleared so each test's assertions see only the messages it caused.
        UnityPlayer.messages.clear();
    }

    private void assertAsked(String p) {
        // Holds the request code and permissions of the most recent system permission request made
        // by the activity.
        var r = shadowOf(a).getLastRequestedPermission();
        assertEquals(905001, r.requestCode);
        assertArrayEquals(new String[] {p}, r.requestedPermissions);
    }

    @Test
    public void requestReportsGrantOrSystemResult() {
        assertFalse(rp.isPermissionGranted(CAM));
        rp.requestPermission(CAM);
        assertAsked(CAM);
        String[] ps = {CAM};
        // Per the expected list below, a grant reports 0, a denial -1, a grant under another
        // request code still -1, and empty arrays -1 with an empty permission.
        a.onRequestPermissionsResult(905001, ps, new int[] {0});
        a.onRequestPermissionsResult(905001, ps, new int[] {-1});
        a.onRequestPermissionsResult(7, ps, new int[] {0});
        a.onRequestPermissionsResult(905001, new String[0], new int[0]);
        // Once the permission is granted, the next request sends PermissionGranted instead of a
        // PermissionResult.
        shadowOf(a.getApplication()).grantPermissions(CAM);
        assertTrue(rp.isPermissionGranted(CAM));
        rp.requestPermission(CAM);
        String r = "PermissionController__.PermissionResult: {\"result\":\"";
        assertEquals(Arrays.asList(r + "0\",\"permission\":\"" + CAM + "\"}", r + "-1\",\"permission\":\"" + CAM + "\"}",
                r + "-1\",\"permission\":\"" + CAM + "\"}", r + "-1\",\"permission\":\"\"}",
                "PermissionController__.PermissionGranted: " + CAM), UnityPlayer.messages);
    }

    @Test
    public void explanationDialogThenSystemRequestAndSettings() {
        rp.requestPermission(CAM, "Title", "Body");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(d).getTitle());
        assertEquals("Body", shadowOf(d).getMessage());
        // While the dialog is showing, nothing has been asked of the system yet.
        assertNull(shadowOf(a).getLastRequestedPermission());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper by the button click, after which the system
        // request exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertAsked(CAM);
        rp.requestPermission(MIC, "T", "B");
        // Cancelling the dialog leads to the system request just as confirming does.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertAsked(MIC);
        rp.openSettingDetail();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        // The settings intent's data is "package:" followed by the app's package name.
        assertEquals("package:com.tallerex.CrayonShinchan.global", i.getDataString());
    }
}
