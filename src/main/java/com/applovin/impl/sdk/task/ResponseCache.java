package com.applovin.impl.sdk.task;

import java.util.LinkedHashMap;
import java.util.Map;

class ResponseCache extends LinkedHashMap<String, CacheEntry> {
	final SdkManager owner;

	ResponseCache( SdkManager owner ) {
		this.owner = owner;
	}

	// Drops the oldest entry once the configured size limit is exceeded
	@Override
	protected boolean removeEldestEntry( final Map.Entry<String, CacheEntry> eldest ) {
		// The map is insertion-ordered, so the first-inserted key is evicted; the limit is reread
		// on every put.
		return size() > owner.sdk.get( SettingKeys.responseCacheSize );
	}
}
