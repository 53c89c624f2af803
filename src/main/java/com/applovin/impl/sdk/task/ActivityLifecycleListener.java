/*
 * Forwards each Android activity lifecycle callback to the matching handler on an ActivityTracker.
 * The activity and bundle arguments are dropped, so the tracker learns only which kind of event
 * happened. Creation and destruction share one handler.
 */
package com.applovin.impl.sdk.task;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
	final ActivityTracker listener;

	ActivityLifecycleListener( ActivityTracker listener ) {
		this.listener = listener;
	}

	@Override
	public void onActivityCreated( Activity activity, Bundle savedInstanceState ) {
		// Creation and destruction both call the same argument-free handler, so the tracker cannot
		// tell them apart.
		listener.handleCreateOrDestroy();
	}

	@Override
	public void onActivityDestroyed( Activity activity ) {
		listener.handleCreateOrDestroy();
	}

	@Override
	public void onActivityPaused( Activity activity ) {
		listener.handlePause();
	}

	@Override
	public void onActivityResumed( Activity activity ) {
		listener.handleResume();
	}

	@Override
	public void onActivitySaveInstanceState( Activity activity, Bundle outState ) {
		listener.handleSaveInstanceState();
	}

	@Override
	public void onActivityStarted( Activity activity ) {
		listener.handleStart();
	}

	@Override
	public void onActivityStopped( Activity activity ) {
		listener.handleStop();
	}
}
