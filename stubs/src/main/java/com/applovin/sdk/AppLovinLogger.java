package com.applovin.sdk;

/** Stand-in for AppLovin's logger: the task pieces keep one but log nothing through it. */
public class AppLovinLogger {
}
