package com.applovin.sdk;

import android.content.Context;

/** Stand-in for AppLovin's SDK entry: no ad service here, so initializeSdk sets up nothing. */
public class AppLovinSdk {
    public static void initializeSdk(Context context) {
    }
}
