/*
 * Responds to Firebase instance ID token refreshes by asking the app's FcmTokenManager singleton,
 * built from this service's context, to refresh the token.
 */
package com.priverix.realtimetalk.service;

import com.priverix.realtimetalk.data.FcmTokenManager;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class RealtimeFirebaseInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        FcmTokenManager.getInstance(RealtimeFirebaseInstanceIdService.this).refreshToken();
    }
}
