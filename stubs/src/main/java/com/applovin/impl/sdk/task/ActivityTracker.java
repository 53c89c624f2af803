package com.applovin.impl.sdk.task;

/** Stand-in for the ad SDK's activity tracker: told of activity lifecycle events. */
interface ActivityTracker {
    void handleCreateOrDestroy();

    void handlePause();

    void handleResume();

    void handleSaveInstanceState();

    void handleStart();

    void handleStop();
}
