package com.applovin.sdk;

/** Stand-in for AppLovin's ad size. */
public class AppLovinAdSize {
    public static final AppLovinAdSize BANNER = new AppLovinAdSize();

    private AppLovinAdSize() {
    }
}
