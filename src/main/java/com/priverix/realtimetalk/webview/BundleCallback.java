package com.priverix.realtimetalk.webview;

import android.os.Bundle;

/**
 * For passing bundle between inner components.
 *
 */
public interface BundleCallback {

    public void deliver(Bundle args);
}
