// Stand-in for the in-app billing helper and store: one purchase, as the store's JSON and its signature.
package com.syvivex.shinchanplugin.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String itemType;
    private final String sku;
    private final String originalJson;
    private final String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        // getString throws when productId is missing. The sample's Purchase uses optString, which
        // gives an empty sku.
        this.sku = new JSONObject(jsonPurchaseInfo).getString("productId");
        this.signature = signature;
    }

    String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
