/*
 * Base for tasks that POST a JSON body and report through a ResponseListener. submitPost sets
 * primary and backup URLs for the endpoint plus retry settings from the SDK, then calls run
 * directly on the calling thread.
 */
package com.applovin.impl.sdk.task;

import org.json.JSONObject;

abstract class RetryingPostTask extends BaseTask {
	protected RetryingPostTask( String message, SdkCore sdk ) {
		super( message, sdk );
	}

	protected void submitPost( String endpoint, JSONObject body, ResponseListener listener ) {
		HttpRequest<JSONObject> request = new PostRequest( this, "POST", new JSONObject(), "Repeat" + name, sdk, listener );
		request.setUrl( UrlHelper.buildUrl( endpoint, null, sdk ) );
		request.setBackupUrl( UrlHelper.buildBackupUrl( endpoint, null, sdk ) );
		request.setBody( body );
		// The attempt count is read now, while timeout and delay are handed over as keys for the
		// request to look up.
		request.setRetryAttempts( sdk.get( SettingKeys.retryAttempts ) );
		request.setTimeoutKey( SettingKeys.timeoutMillis );
		request.setRetryDelayKey( SettingKeys.retryDelayMillis );
		request.run();
	}
}
