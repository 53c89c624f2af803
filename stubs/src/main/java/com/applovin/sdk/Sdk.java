package com.applovin.sdk;

/** Stand-in for AppLovin's public SDK type; its one kind here is impl.sdk.task.SdkCore. */
public interface Sdk {
}
