/*
 * Adapts a JSON-returning HTTP request to a ResponseListener, passing each failure code, and each
 * successful response with its code, straight through.
 */
package com.applovin.impl.sdk.task;

import org.json.JSONObject;

class PostRequest extends HttpRequest<JSONObject> {
	/**
	 * The retrying task that built this request.
	 */
	final RetryingPostTask task;
	final ResponseListener listener;

	PostRequest( RetryingPostTask task, String method, final JSONObject response, final String executor, final SdkCore sdk, ResponseListener listener ) {
		// Every constructor argument except task and listener goes to the superclass unchanged.
		super( method, response, executor, sdk );
		this.task = task;
		this.listener = listener;
	}

	@Override
	public void onFailure( int responseCode ) {
		listener.onFailure( responseCode );
	}

	@Override
	public void onSuccess( JSONObject response, int responseCode ) {
		listener.onSuccess( response, responseCode );
	}
}
