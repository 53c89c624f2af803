/*
 * Callback pair delivering either an integer code or a JSON object payload to its implementer.
 */
package com.priverix.realtimetalk.service;

import org.json.JSONObject;

public interface ResultListener {
    void onCode(int code);
    void onPayload(JSONObject payload);
}
