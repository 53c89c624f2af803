package com.priverix.realtimetalk.data;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

/**
 * Device params for the join page.
 */
public class DeviceInfo {
    private static final DeviceInfo instance = new DeviceInfo();

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        return instance;
    }

    /** Device model and OS version, url-encoded. */
    public String buildQueryString(Context context) {
        // The context is not used. Uri.encode keeps spaces or ampersands in the model name or
        // version from breaking the query.
        return String.format("device_model=%s&os_version=%s",
                Uri.encode(Build.MODEL), Uri.encode(Build.VERSION.RELEASE));
    }
}
