// Stand-in for com.android.billingclient.api.Purchase (Play Billing Library 1.x): a purchase as the store's
// JSON describes it. The billing stand-in never makes one (it answers unpaid).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }
}
