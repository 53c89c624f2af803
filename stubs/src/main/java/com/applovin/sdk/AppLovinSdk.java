package com.applovin.sdk;

import android.content.Context;

/**
 * Stand-in for AppLovin's SDK: no ad service here, so initializeSdk sets up nothing; its one kind
 * here is impl.sdk.task.SdkCore.
 */
public abstract class AppLovinSdk {
    public static void initializeSdk(Context context) {
    }
}
