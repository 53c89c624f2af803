package com.priverix.realtimetalk.inapp;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the billing helper's purchase: read from the store's purchase JSON. */
public class Purchase {
    private final String json;
    private final JSONObject o;

    public Purchase(String json) throws JSONException {
        this.json = json;
        this.o = new JSONObject(json);
    }

    public String getOriginalJson() {
        return json;
    }

    public String getSku() {
        return o.optString("productId");
    }

    public String getOrderId() {
        return o.optString("orderId");
    }

    public long getPurchaseTime() {
        return o.optLong("purchaseTime");
    }

    public String getToken() {
        return o.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return o.optInt("purchaseState");
    }

    public String getDeveloperPayload() {
        return o.optString("developerPayload");
    }
}
