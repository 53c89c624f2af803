/*
 * Keeps the device's push token registered with the server and turns incoming push data into
 * bundles for a callback. One shared instance holds whatever Context was last passed to
 * getInstance, and every later call uses it for preferences and the user store. refreshToken marks
 * an upload as pending in shared preferences and calls sendTokenToServer. That method posts only
 * while the user is logged in and the mark is present. A reply with a payload clears the mark,
 * while an error code schedules another attempt on a Handler thirty seconds later. close cancels
 * queued attempts and drops the instance and its Context.
 */
package com.priverix.realtimetalk.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.priverix.realtimetalk.service.ApiClient;
import com.priverix.realtimetalk.service.ResultListener;
import com.priverix.realtimetalk.webview.BundleCallback;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

public class FcmTokenManager {

    /**
     * Only the presence of this key matters: sendTokenToServer checks contains(), and the boolean
     * stored under it is never read.
     */
    private final String tokenKey = "Update.Fcm.Token";
    private static final Object lock = new Object();
    private static FcmTokenManager instance = null;
    private Context context;
    private Handler handler;

    private FcmTokenManager() {
    }

    /**
     * Creates the instance on the first call and replaces its Context on every call, so the latest
     * caller's Context is used by all later work, including retries already queued.
     */
    public static FcmTokenManager getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new FcmTokenManager();
            }
            instance.context = context;
            return instance;
        }
    }

    /**
     * Nothing is scheduled once close has set instance to null. new Handler() binds to the looper
     * of the calling thread, so the first retry must come from a thread that has one.
     */
    private void retryToSendToken(int delayed) {
        if (AppConfig.debugEnabled)
            Log.i(FcmTokenManager.class.getSimpleName(),
                    "retryToSendToken(), delayed: " + delayed);

        if (instance != null) {
            if (handler == null) {
                handler = new Handler();
            }

            // The Runnable calls sendTokenToServer again, so the login state, the pending mark and
            // the token are all read afresh when it runs.
            handler.postDelayed(new Runnable() {

                public void run() {
                    sendTokenToServer();
                }
            }, delayed);

        }

    }

    public void close() {
        if (AppConfig.debugEnabled)
            Log.i(FcmTokenManager.class.getSimpleName(), "close()");

        // a queued retry would run without a context
        if (handler != null) {
            // Passing null removes every pending Runnable and message on this handler, not just
            // one retry.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        // After this, the next getInstance builds a fresh manager, and any code still holding this
        // object sees a null context.
        instance = null;
        context = null;
    }

    /**
     * Each message type is packed into a bundle keyed by "bundle.what". Type 1 sends 2005 with
     * converted room data, type 2 sends 2002 with the FcmData itself, and type 3 sends 2002 with
     * the int 2. Each of those returns right after delivery. A null argument or any other type
     * falls through to resending the stored user status.
     */
    public void dispatchFcmData(BundleCallback callback, FcmData fcmData) {
        if (AppConfig.debugEnabled)
            Log.i(FcmTokenManager.class.getSimpleName(), "runBackground()");

        if (fcmData != null && callback != null) {
            switch (fcmData.getMessageType()) {
                case 1: {
                    EnterRoomData roomData = fcmData.toEnterRoomData();
                    Bundle bundle = new Bundle();
                    bundle.putInt("bundle.what", 2005);
                    bundle.putParcelable("bundle.data", roomData);
                    callback.deliver(bundle);
                }
                return;

                case 2: {
                    Bundle bundle = new Bundle();
                    bundle.putInt("bundle.what", 2002);
                    bundle.putParcelable("bundle.fcm", fcmData);
                    callback.deliver(bundle);
                }
                return;

                case 3: {
                    Bundle bundle = new Bundle();
                    bundle.putInt("bundle.what", 2002);
                    bundle.putInt("bundle.data", 2);
                    callback.deliver(bundle);
                }
                return;
            }

        }

        // Nothing was delivered, re-send the stored user status
        UserStatusManager.getInstance(context).updateUserStatus();
    }

    /**
     * The pending mark is set only for a non-empty token; the send is tried right away in either
     * case. With an empty token, any earlier mark stays as it was and the send skips the post.
     */
    public void refreshToken() {
        if (AppConfig.debugEnabled)
            Log.i(FcmTokenManager.class.getSimpleName(), "refreshToken()");

        // We will send GCM token to server when refreshed
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        if (refreshedToken.length() > 0) {
            PrefsHelper.getPrefs(context).edit()
                    .putBoolean(tokenKey, true).commit();
        }

        sendTokenToServer();
    }

    /**
     * Types 1 and 3 are mapped the same way as in dispatchFcmData. Type 2, unknown types and null
     * arguments deliver nothing, and no path resends the user status.
     */
    public void dispatchFcmDataAlt(BundleCallback callback, FcmData fcmData) {
        if (AppConfig.debugEnabled)
            Log.i(FcmTokenManager.class.getSimpleName(), "runBackground()");

        if (fcmData != null && callback != null) {
            Bundle bundle;
            switch (fcmData.getMessageType()) {
            case 1:
                EnterRoomData roomData = fcmData.toEnterRoomData();
                bundle = new Bundle();
                bundle.putInt("bundle.what", 2005);
                bundle.putParcelable("bundle.data", roomData);
                callback.deliver(bundle);
                break;

            case 3:
                bundle = new Bundle();
                bundle.putInt("bundle.what", 2002);
                bundle.putInt("bundle.data", 2);
                callback.deliver(bundle);
                break;
            }

        }
    }

    /**
     * Posts only when the user store reports a login and the pending mark exists; otherwise it
     * returns without scheduling anything.
     */
    public void sendTokenToServer() {
        if (AppConfig.debugEnabled)
            Log.i(FcmTokenManager.class.getSimpleName(),
                    "sendTokenToServer(), FCM Token: "
                            + FirebaseInstanceId.getInstance().getToken());

        final SharedPreferences prefs = PrefsHelper.getPrefs(context);
        UserTokenStore tokenStore = UserTokenStore.getInstance(context);
        if (tokenStore.isLoggedIn()
                && prefs.contains(tokenKey)) {
            final String fcmToken = FirebaseInstanceId.getInstance().getToken();
            if (!fcmToken.equals("")) {
                if (AppConfig.debugEnabled)
                    Log.i(FcmTokenManager.class.getSimpleName(),
                            "sendTokenToServer(), send to ready: " + fcmToken);

                // The format comes from StringDecoder and is filled with the user-token query
                // first, then the token.
                String queryString = String.format(StringDecoder
                        .decode("JXMmZ2NtX3Rva2VuPSVz"), tokenStore
                        .buildUserTokenQuery(), fcmToken);
                ApiClient client = ApiClient.getInstance();

                client.post("aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL2djbV9pbnNlcnQucGhw",
                        queryString, new ResultListener() {

                            @Override
                            public void onPayload(JSONObject result) {
                                if (AppConfig.debugEnabled)
                                    Log.i(FcmTokenManager.class.getSimpleName(),
                                            "sendTokenToServer(), onSuccesss(), jsonObj: "
                                                    + result.toString());

                                // The mark is removed only after a server payload, so an error or
                                // a process death before this point keeps the upload pending for
                                // the next refresh or retry.
                                prefs.edit().remove(tokenKey).commit();

                            }

                            @Override
                            public void onCode(int error) {
                                if (AppConfig.debugEnabled)
                                    Log.i(FcmTokenManager.class.getSimpleName(),
                                            "sendTokenToServer(), onError(), errorCode: "
                                                    + error);

                                // 1000 * 30 = 30,000 ms. Each error schedules another attempt, so
                                // attempts continue until one succeeds, the login or mark
                                // disappears, or close runs.
                                retryToSendToken(1000 * 30);
                            }
                        });
            }

        }
    }
}
