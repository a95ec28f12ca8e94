/*
 * Checks that AndroidSimInfo reads each device value from what the test puts into settings, the
 * Wi-Fi manager and the telephony shadow, and that reading the IMEI fails with a SecurityException
 * once phone-state access is switched off.
 */
package com.syvivex.androidsiminfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.syvivex.shinchanplugin.ShinChanPluginActivity;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class AndroidSimInfoTest {
    @Test
    public void returnsDeviceValuesAndNeedsPhoneState() {
        Activity a = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
        // GetAndroidId is expected to read this value back from the secure settings.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "aid");
        WifiInfo w = ShadowWifiInfo.newInstance();
        shadowOf(w).setMacAddress("02:11:22:33:44:55");
        // Set on the application context's WifiManager, which is where GetMacAddress is expected
        // to look.
        shadowOf(a.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(w);
        ShadowTelephonyManager t = shadowOf(a.getSystemService(TelephonyManager.class));
        t.setSimSerialNumber("iccid");
        t.setDeviceId("imei");
        t.setSubscriberId("imsi");
        AndroidSimInfo s = AndroidSimInfo.GetInstance(a);
        // Locale and time zone aren't set by the test, so the expected values come from the JVM
        // defaults.
        assertEquals(Arrays.asList("aid", "02:11:22:33:44:55", "iccid", "imei", "imsi",
                Locale.getDefault().toString(), TimeZone.getDefault().getID()),
                Arrays.asList(s.GetAndroidId(), s.GetMacAddress(), s.GetICCID(), s.GetIMEI(),
                        s.GetIMSI(), s.GetLocale(), s.GetTimeZone()));
        // Robolectric enforces READ_PHONE_STATE only through this switch, not granted permissions.
        t.setReadPhoneStatePermission(false);
        // The same instance now throws, so GetIMEI asks the telephony service on each call rather
        // than keeping the first answer; the method reference lets assertThrows make the call
        // itself.
        assertThrows(SecurityException.class, s::GetIMEI);
    }
}
