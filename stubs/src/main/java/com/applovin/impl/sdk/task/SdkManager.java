package com.applovin.impl.sdk.task;

/** Stand-in for the ad SDK's manager: holds the sdk core. */
class SdkManager {
    final SdkCore sdk;

    SdkManager(SdkCore sdk) {
        this.sdk = sdk;
    }
}
