/*
 * Walks the main activity through each plug-in once, in this order: bsmo id, purchase, permission,
 * device info and push registration. Steps that start another activity are finished by handing
 * that activity's result back to the main activity, as Android would; the rest read their answer
 * directly. Each step's output appears as the messages the Unity side prints, plus the lines
 * printed here.
 */
package com.syvivex.shinchanplugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.syvivex.androidsiminfo.AndroidSimInfo;
import com.syvivex.permission.RuntimePermission;
import com.syvivex.shinchanplugin.gcm.GCMPlugin;
import com.syvivex.shinchanplugin.iab.IABPlugin;
import com.syvivex.shinchanplugin.iab.util.IabHelper;
import com.tallerex.bushimo.sdk.android.api.Bushimo;

import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The start: Android launches the main activity and Unity's C# makes its calls, one or two per
 * plug-in. Run with `mvn -q test -Dtest=UnityHostExample`; the Unity stand-in prints each message.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void start() throws Exception {
        ShinChanPluginActivity main = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();

        System.out.println("-- bsmo id request, with user U-77 signed in on the service");
        // Signing in first lets the helper finish at once, so its result can be handed back
        // straight away.
        Bushimo.getSharedInstance().userSignsIn("U-77");
        ShinChanPluginActivity.CallRequestBushimoId(main);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        BushimoActivity bushimo = Robolectric.buildActivity(BushimoActivity.class, started.intent).setup().get();
        shadowOf(main).receiveResult(started.intent, shadowOf(bushimo).getResultCode(), shadowOf(bushimo).getResultIntent());

        System.out.println("-- in-app billing");
        // The store offers two products, each given as id, name and price.
        IabHelper.openStore("coin100", "100 Coins", "$0.99", "gem5", "5 Gems", "$4.99");
        // A fresh RSA public key, Base64-encoded on one line, which init takes as the key that
        // purchase signatures are checked against.
        String publicKey = Base64.encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        IABPlugin iab = IABPlugin.getInstance();
        // The products to ask about are given as a JSON array of ids.
        iab.init(false, "[\"coin100\",\"gem5\"]", publicKey);
        System.out.println("requestProductList: " + iab.requestProductList());
        iab.execution("coin100", "payload");
        started = shadowOf(main).getNextStartedActivityForResult();
        // The user cancels the purchase screen: RESULT_CANCELED with no data, which IABPluginTest
        // maps to FailedPurchase: 9001.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

        System.out.println("-- runtime permission");
        String permission = Manifest.permission.READ_PHONE_STATE;
        RuntimePermission.getInstance().requestPermission(permission);
        System.out.println("system asked for: " + shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Granted before the result arrives, so the plug-in's own check agrees with the result
        // handed in next.
        shadowOf(main.getApplication()).grantPermissions(permission);
        // Reuses the request code the system request was made with, so the result is matched to
        // it.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[] {permission}, new int[] {PackageManager.PERMISSION_GRANTED});

        System.out.println("-- device info");
        AndroidSimInfo info = AndroidSimInfo.GetInstance(main);
        System.out.println("GetAndroidId: " + info.GetAndroidId());
        System.out.println("GetMacAddress: " + info.GetMacAddress());
        System.out.println("GetICCID: " + info.GetICCID());
        System.out.println("GetIMEI: " + info.GetIMEI());
        System.out.println("GetIMSI: " + info.GetIMSI());
        System.out.println("GetLocale: " + info.GetLocale());
        System.out.println("GetTimeZone: " + info.GetTimeZone());

        System.out.println("-- GCM");
        // Quoted so that an empty registration id is still visible in the output.
        System.out.println("getRegistrationId: \"" + GCMPlugin.getInstance().getRegistrationId() + "\"");
    }
}
