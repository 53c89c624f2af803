package com.priverix.realtimetalk.fragments.controller;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Shows and closes the refresh spinner (the layout may be null) and calls the listener's
 * onDelayedRequest after a delay, on the main thread.
 */
public class SwipeRefreshHandler {
    /**
     * Shared by closeSwipeRefreshDefault and requestDefault.
     */
    public final long defaultDelayMs = 300;

    /**
     * Bound to the main looper, so the delayed runnables run on the UI thread whichever thread
     * posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SwipeRefreshLayout layout;
    private RefreshListener listener;

    public SwipeRefreshHandler(SwipeRefreshLayout layout) {
        this.layout = layout;
    }

    public void setListener(RefreshListener listener) {
        this.listener = listener;
    }

    public void showSwipeRefresh() {
        // Showing happens at once; closing always goes through the handler's delay.
        if (layout != null) layout.setRefreshing(true);
    }

    public void closeSwipeRefreshDefault() {
        closeSwipeRefreshDelayed(defaultDelayMs);
    }

    public void closeSwipeRefreshDelayed(long delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The layout is final, so this null check gives the same answer at fire time as at
                // construction.
                if (layout != null) layout.setRefreshing(false);
            }
        }, delayMs);
    }

    public void requestDefault() {
        requestDelayed(defaultDelayMs);
    }

    public void requestDelayed(long delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the runnable fires, so a later setListener decides who
                // is called; null skips the call.
                if (listener != null) listener.onDelayedRequest(null);
            }
        }, delayMs);
    }

    /**
     * List tabs can be pulled to refresh.
     */
    public void onListTabSelected() {
        if (layout != null) layout.setEnabled(true);
    }

    /**
     * Settings tabs hold forms, so pulling is off there.
     */
    public void onSettingsTabSelected() {
        if (layout != null) layout.setEnabled(false);
    }

    /**
     * Drops every pending close and request.
     */
    public void close() {
        // Without this, runnables still pending keep firing and calling the listener after its
        // owner is gone.
        handler.removeCallbacksAndMessages(null);
    }
}
