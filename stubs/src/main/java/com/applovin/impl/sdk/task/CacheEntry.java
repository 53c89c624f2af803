package com.applovin.impl.sdk.task;

/** Stand-in for the ad SDK's cached response; the cache only counts and evicts entries. */
class CacheEntry {
}
