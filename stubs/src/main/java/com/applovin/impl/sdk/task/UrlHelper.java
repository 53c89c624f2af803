package com.applovin.impl.sdk.task;

import android.net.Uri;

import java.util.Map;

/**
 * Stand-in for the ad SDK's url builder: the base (or backup base) from the settings, then the
 * endpoint and the query. Both bases are blank by default, so the endpoint is then the url.
 */
class UrlHelper {
    static String buildUrl(String endpoint, Map<String, String> params, SdkCore sdk) {
        return build(sdk.get(SettingKeys.baseUrl) + endpoint, params);
    }

    static String buildBackupUrl(String endpoint, Map<String, String> params, SdkCore sdk) {
        return build(sdk.get(SettingKeys.backupBaseUrl) + endpoint, params);
    }

    private static String build(String url, Map<String, String> params) {
        if (params == null) return url;
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.appendQueryParameter(e.getKey(), e.getValue());
        }
        return builder.build().toString();
    }
}
