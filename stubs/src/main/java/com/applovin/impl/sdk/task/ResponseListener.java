package com.applovin.impl.sdk.task;

import org.json.JSONObject;

/** Stand-in for the ad SDK's response callback. */
interface ResponseListener {
    void onSuccess(JSONObject response, int responseCode);

    void onFailure(int responseCode);
}
