// Stand-in for the in-app billing helper and store: the store's catalog and owned purchases live here, and its
// purchase screen is an activity result that the host gives; only a correctly signed answer makes a purchase paid.
package com.syvivex.shinchanplugin.iab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class IabHelper {
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final Map<String, SkuDetails> catalog = new HashMap<String, SkuDetails>();
    private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

    private final String signatureBase64;
    private boolean debugLog;
    private int requestCode = -1;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Stand-in only: opens the store with this catalog (sku, title, price, ...) and no purchases owned. */
    public static void openStore(String... skuTitlePrice) {
        catalog.clear();
        owned.clear();
        for (int i = 0; i + 2 < skuTitlePrice.length; i += 3) {
            catalog.put(skuTitlePrice[i], new SkuDetails(skuTitlePrice[i + 1], skuTitlePrice[i + 2]));
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * Answers success at once on the calling thread. The Play billing sample's IabHelper binds to
     * the store service and answers asynchronously.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void dispose() {
        purchaseListener = null;
        requestCode = -1;
    }

    /**
     * Calls the listener before returning, where the sample's helper queries on a background
     * thread. Details come only for given skus found in the catalog.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Inventory inv = new Inventory();
        inv.purchaseMap.putAll(owned);
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                if (catalog.containsKey(sku)) {
                    inv.skuMap.put(sku, catalog.get(sku));
                }
            }
        }
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv);
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        this.requestCode = requestCode;
        this.purchaseListener = listener;
        Intent intent = new Intent(ACTION_PURCHASE);
        intent.putExtra("sku", sku);
        intent.putExtra("developerPayload", extraData);
        act.startActivityForResult(intent, requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        this.requestCode = -1;
        IabResult result;
        Purchase purchase = null;
        int response = data == null ? 0 : data.getIntExtra(RESPONSE_CODE, 0);
        // A null data intent counts as a user cancel here. The sample's helper reports a
        // bad-response error for null data instead.
        if (data == null || resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (response != 0) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            try {
                if (!verify(purchaseData, signature)) {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                } else {
                    purchase = new Purchase("inapp", purchaseData, signature);
                    owned.put(purchase.getSku(), purchase);
                    result = new IabResult(0, "Success");
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Failed to parse purchase data.");
            }
        }
        if (debugLog) {
            System.out.println("IabHelper: " + result);
        }
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
        return true;
    }

    /**
     * Only drops the sku from the static owned map, synchronously. There is no setup check, unlike
     * the sample's helper, which throws if setup has not finished.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        IabResult result;
        if (owned.remove(purchase.getSku()) != null) {
            result = new IabResult(0, "Successful consume of sku " + purchase.getSku());
        } else {
            result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
        }
        listener.onConsumeFinished(purchase, result);
    }

    private boolean verify(String signedData, String signature) {
        if (signedData == null || signature == null) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
