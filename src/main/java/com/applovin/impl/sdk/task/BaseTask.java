/*
 * Base for runnable SDK tasks: it requires an SDK core and keeps the core's logger and context,
 * captured once at construction.
 */
package com.applovin.impl.sdk.task;

import android.content.Context;

import com.applovin.sdk.AppLovinLogger;

public abstract class BaseTask implements Runnable {
	protected final SdkCore sdk;
	final String name;
	final AppLovinLogger logger;
	final Context context;
	protected boolean started;

	BaseTask( String name, SdkCore sdk ) {
		if ( sdk == null ) {
			throw new IllegalArgumentException( "No sdk specified" );
		}

		this.sdk = sdk;
		// A null name falls back to the simple name of the concrete subclass.
		this.name = name == null ? getClass().getSimpleName() : name;
		this.logger = sdk.getLogger();
		this.context = sdk.getContext();
	}

	String getName() {
		return name;
	}
}
