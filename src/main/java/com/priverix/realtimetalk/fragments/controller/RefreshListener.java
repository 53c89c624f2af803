package com.priverix.realtimetalk.fragments.controller;

import android.os.Bundle;

/**
 * Called by SwipeRefreshHandler when a delayed request is due.
 */
public interface RefreshListener {
    /**
     * SwipeRefreshHandler always passes null here, so implementations must not rely on the bundle.
     */
    void onDelayedRequest(Bundle bundle);
}
