/*
 * Reports the user's presence and current-tab state to the server. Like the other managers, one
 * shared instance holds the last Context passed to getInstance. setUserStatus posts a status while
 * logged in and, after a reply with a payload, stores it under userStatusKey. updateUserStatus
 * reads that value back and reposts it unless it is the offline value "0", which is also the
 * default. setOnline and setOffline post "1" or "0" to a separate endpoint without storing
 * anything, and setCurrentTab maps tab indexes to negative codes sent through setUserStatus.
 */
package com.priverix.realtimetalk.data;

import android.content.Context;
import android.util.Log;

import com.priverix.realtimetalk.service.ApiClient;
import com.priverix.realtimetalk.service.ResultListener;

import org.json.JSONObject;

public class UserStatusManager {

    /**
     * Used as-is as the preference key for the last status the server accepted.
     */
    public final String userStatusKey = "QXBwLlJvb20uSWQ=";
    final String statusOffline = "0";
    final String statusOnline = "1";

    private final String checkUserStatusKey = "Check.User.Status";
    private static final Object lock = new Object();
    private static UserStatusManager instance = null;
    private Context context;

    private UserStatusManager() {
    }

    /**
     * Replaces the Context on every call, so the reply handlers below use whichever Context was
     * set last.
     */
    public static UserStatusManager getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new UserStatusManager();
            }
            instance.context = context;
            return instance;
        }
    }

    /**
     * Posts only while logged in. The reply is only logged and nothing is stored, so
     * updateUserStatus never resends online or offline.
     */
    private void postUserStatus(final String status) {
        if (AppConfig.debugEnabled)
            Log.i(UserStatusManager.class.getSimpleName(),
                    "setAgentType(), status: " + status);

        UserTokenStore tokenStore = UserTokenStore
                .getInstance(context);
        if (tokenStore.isLoggedIn()) {
            String query = String.format("%s&state=%s", tokenStore
                            .buildUserTokenQuery(), status);

            ApiClient client = ApiClient.getInstance();
            client.post("aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL3VzZXJfZGlzY29ubmVjdGlvbi5waHA=",
                    query, new ResultListener() {

                        @Override
                        public void onPayload(JSONObject result) {
                            if (AppConfig.debugEnabled)
                                Log.i(UserStatusManager.class.getSimpleName(),
                                        "user_disconnection.php, onSuccess: "
                                                + result.toString());
                        }

                        @Override
                        public void onCode(int error) {
                            if (AppConfig.debugEnabled)
                                Log.i(UserStatusManager.class.getSimpleName(),
                                        "user_disconnection.php, onError: "
                                                + error);
                        }
                    });
        }
    }

    /**
     * Returns "0" when there is no context, nothing is saved, or the read throws, for example when
     * a non-string value sits under the key.
     */
    private String loadStoredStatus() {

        try {
            if (context != null) {
                return PrefsHelper.getPrefs(context).getString(
                        userStatusKey, statusOffline);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return statusOffline;
    }

    /**
     * commit writes the flag before this method returns.
     */
    public void pinUserStatus() {
        if (AppConfig.debugEnabled)
            Log.i(UserStatusManager.class.getSimpleName(), "pinUserStatus()");

        PrefsHelper.getPrefs(context).edit()
                .putBoolean(checkUserStatusKey, true).commit();
    }

    /**
     * For example, tab 2 sends "-5" and tab 3 sends "-3"; indexes outside 0 to 4 send nothing.
     */
    public void setCurrentTab(int tabIndex) {
        if (AppConfig.debugEnabled)
            Log.i(UserStatusManager.class.getSimpleName(),
                    "setCurrentTab(), tabIndex: " + tabIndex);

        switch (tabIndex) {
        case 0:
            setUserStatus("-1");
            break;

        case 1:
            setUserStatus("-2");
            break;

        case 2:
            setUserStatus("-5");
            break;

        case 3:
            setUserStatus("-3");
            break;

        case 4:
            setUserStatus("-4");
            break;
        }

    }

    /**
     * The status is stored only after a payload reply, so a failed post keeps the older stored
     * value, and that older value is what updateUserStatus would resend.
     */
    public void setUserStatus(final String status) {
        if (AppConfig.debugEnabled)
            Log.i(UserStatusManager.class.getSimpleName(),
                    "setUserStatus(), status: " + status);

        UserTokenStore tokenStore = UserTokenStore
                .getInstance(context);
        if (tokenStore.isLoggedIn()) {

            String queryString = String.format("%s&state=%s", tokenStore
                            .buildUserTokenQuery(), status);

            ApiClient client = ApiClient.getInstance();
            client.post("aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL3N0YXRlX3VzZXIucGhw",
                    queryString, new ResultListener() {

                        @Override
                        public void onPayload(JSONObject result) {
                            if (AppConfig.debugEnabled)
                                Log.i(UserStatusManager.class.getSimpleName(),
                                        "state_user.php, onSuccess: "
                                                + result.toString());

                            // Checked here because this runs when the reply arrives, using
                            // whatever context the instance holds at that point.
                            if (context != null) {
                                // Update status to storage...
                                PrefsHelper.getPrefs(context).edit()
                                        .remove(userStatusKey)
                                        .putString(userStatusKey, status)
                                        .commit();
                            }
                        }

                        @Override
                        public void onCode(int error) {
                            if (AppConfig.debugEnabled)
                                Log.i(UserStatusManager.class.getSimpleName(),
                                        "state_user.php, onError: " + error);
                        }
                    });
        }

    }

    public void updateUserStatus() {
        String status = loadStoredStatus();
        if (AppConfig.debugEnabled)
            Log.i(UserStatusManager.class.getSimpleName(),
                    "updateUserStatus(), status: " + status);

        // compareTo is 0 only for an equal string. A stored "-2" (tab 1) is reposted, while a
        // stored "0" or nothing is skipped.
        if (status.compareTo(statusOffline) != 0) {
            setUserStatus(status);
        }
    }

    public void setOffline() {
        postUserStatus(statusOffline);
    }

    public void setOnline() {
        postUserStatus(statusOnline);
    }

}
