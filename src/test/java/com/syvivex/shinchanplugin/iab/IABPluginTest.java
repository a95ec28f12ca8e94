/*
 * Drives IABPlugin through the purchase flow IabHelper provides in tests: openStore sets what the
 * store sells, purchases are signed with a fresh RSA key whose public half init receives, and each
 * outcome is read from the one message sent to Unity. After a signed purchase succeeds it is
 * stored as a receipt, and further purchases are refused until a grant result is reported. The
 * last test pins each failure response code to the error code the plug-in reports.
 */
package com.syvivex.shinchanplugin.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.syvivex.shinchanplugin.ShinChanPluginActivity;
import com.syvivex.shinchanplugin.iab.util.IabHelper;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IABPluginTest {
    /**
     * Purchase data for coin100 with the payload that buy passes; sign produces its signature.
     */
    static final String D = "{\"productId\":\"coin100\",\"developerPayload\":\"payload\"}";
    ShinChanPluginActivity a;
    IABPlugin p;
    KeyPair k;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.messages.clear();
        IabHelper.openStore("coin100", "Coins", "$1", "extra", "X", "$2");
        a = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
        p = IABPlugin.getInstance();
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        k = g.generateKeyPair();
    }

    void init() {
        // Asks for coin100 and gem5, while the store sells coin100 and extra, so only coin100
        // appears in the product list.
        p.init(false, "[\"coin100\",\"gem5\"]", Base64.getEncoder().encodeToString(k.getPublic().getEncoded()));
    }

    String sign(String s) throws Exception {
        // SHA1withRSA over the UTF-8 bytes of the text; the plug-in must verify the same way for
        // the signed purchase to pass.
        Signature g = Signature.getInstance("SHA1withRSA");
        g.initSign(k.getPrivate());
        g.update(s.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(g.sign());
    }

    Intent answer(int code, String sig) {
        return new Intent().putExtra("RESPONSE_CODE", code).putExtra("INAPP_PURCHASE_DATA", D)
                .putExtra("INAPP_DATA_SIGNATURE", sig);
    }

    /**
     * Starts a coin100 purchase, checks the sku extra of the started screen, then returns the
     * given result to the activity.
     */
    void buy(int resultCode, Intent data) {
        p.execution("coin100", "payload");
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("coin100", i.getStringExtra("sku"));
        shadowOf(a).receiveResult(i, resultCode, data);
    }

    /**
     * Expects exactly one message, then clears the list for the next step.
     */
    void sent(String m) {
        assertEquals(List.of("PurchaseController__." + m), UnityPlayer.messages);
        UnityPlayer.messages.clear();
    }

    @Test
    public void productListHoldsRequestedProductsTheStoreSells() {
        // Before init there is nothing to ask for, so the call returns false.
        assertFalse(p.requestProductList());
        init();
        assertTrue(p.requestProductList());
        sent("ReceiveProductList: {\"coin100\":{\"name\":\"Coins\",\"price\":\"$1\"}}");
    }

    @Test
    public void signedPurchaseIsStoredResumedAndConsumed() throws Exception {
        init();
        buy(Activity.RESULT_CANCELED, null);
        sent("FailedPurchase: 9001");
        // The signature is valid but over other text, so verification fails with 9003.
        buy(Activity.RESULT_OK, answer(0, sign("other")));
        sent("FailedPurchase: 9003");
        String s = sign(D);
        String ok = "SucceedPurchase: " + new JSONObject().put("purchaseInfo", D).put("signature", s);
        buy(Activity.RESULT_OK, answer(0, s));
        sent(ok);
        // The raw purchase data is kept in the default shared preferences as a JSON array under
        // RawReceiptData.
        assertEquals(new JSONArray().put(D).toString(),
                PreferenceManager.getDefaultSharedPreferences(a).getString("RawReceiptData", null));
        // The unfinished grant blocks purchases: execution fails with 9002 and starts no purchase
        // screen.
        assertFalse(p.canMakePurchase());
        p.execution("coin100", "payload");
        sent("FailedPurchase: 9002");
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // resumeGrant sends the stored purchase's success message again.
        p.resumeGrant();
        sent(ok);
        p.onSucceedGrant();
        // Both onSucceedGrant and onFailedGrant release the block on purchases.
        assertTrue(p.canMakePurchase());
        buy(Activity.RESULT_OK, answer(0, s));
        sent(ok);
        p.onFailedGrant();
        assertTrue(p.canMakePurchase());
    }

    @Test
    public void failedPurchasesMapResponseCodes() {
        // Without init, execution fails at once with 9003.
        p.execution("coin100", "payload");
        sent("FailedPurchase: 9003");
        init();
        // Paired by index: response code 1 gives 9001, 3 gives 8001, and so on to 8, which gives
        // 8004; 6 shares 9003 with a bad signature and 7 shares 9002 with a blocked purchase.
        int[] rc = {1, 3, 4, 5, 6, 7, 8};
        String[] ec = {"9001", "8001", "8002", "8003", "9003", "9002", "8004"};
        for (int i = 0; i < rc.length; i++) {
            buy(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", rc[i]));
            sent("FailedPurchase: " + ec[i]);
        }
    }
}
