/*
 * Holds the login credentials, a user id and a token id, in the shared preferences file and builds
 * request parameters from them. Every getInstance call reloads the preferences and the app_loc and
 * app_lang resource strings from the given Context, so it must run before the other methods. When
 * AppConfig.loggingEnabled is set, isLoggedIn reports true and placeholder credentials replace the
 * stored ones. Otherwise, isLoggedIn, buildUserTokenQuery and getUserTokenMap treat the user as
 * logged in only when both keys are present.
 */
package com.priverix.realtimetalk.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.priverix.realtimetalk.R;

import java.util.HashMap;
import java.util.Map;

public class UserTokenStore {
    private static final Object lock = new Object();
    private static UserTokenStore instance = null;
    /**
     * These key names are stored literally as preference keys.
     */
    public final String userIdKey = "dXNlcl9pZA==";
    public final String tokenIdKey = "dG9rZW5faWQ=";

    private String loc, lang;
    private SharedPreferences prefs;

    private UserTokenStore() {
    }

    /**
     * Every call reassigns prefs, loc and lang from the given context, even when the instance
     * already exists.
     */
    public synchronized static UserTokenStore getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new UserTokenStore();
            }
            instance.prefs = PrefsHelper.getPrefs(context);

            Resources res = context.getResources();
            instance.loc = res.getString(R.string.app_loc);
            instance.lang = res.getString(R.string.app_lang);
            return instance;
        }
    }

    /**
     * With loc "x" and lang "y" this gives "app_loc=x&app_lang=y"; neither value is escaped.
     */
    public String getAppLocParams() {
        return String.format("app_loc=%s&app_lang=%s", loc, lang);
    }

    /**
     * Both values are written in one commit, and the result is commit's success flag.
     */
    public boolean saveUserToken(String userId, String tokenId) {
        if (AppConfig.debugEnabled)
            Log.i(UserTokenStore.class.getSimpleName(),
                    "saveUserToken(), user: " + userId);

        return prefs
                .edit()
                .putString(userIdKey, userId)
                .putString(tokenIdKey, tokenId)
                .commit();
    }

    /**
     * The && binds tighter than ?:, so outside logging mode both keys must exist; one key alone
     * counts as logged out.
     */
    public boolean isLoggedIn() {
        if (AppConfig.debugEnabled)
            Log.i(UserTokenStore.class.getSimpleName(), "requestDelayed()");

        // If logging, always return true
        return AppConfig.loggingEnabled ? true : prefs.contains(userIdKey)
                && prefs.contains(tokenIdKey);
    }

    /**
     * Returns null when logging is off and either key is missing.
     */
    public String buildUserTokenQuery() {
        if (AppConfig.debugEnabled)
            Log.i(UserTokenStore.class.getSimpleName(),
                    "toKeyUserToken()");

        String format;
        Object[] args;

        if (AppConfig.loggingEnabled) {
            format = StringDecoder.decode("");

            // Use these set of credentials for logging...
            args = new Object[]{"YOUR_USER_ID", "YOUR_TOKEN_ID"};
        } else if (prefs.contains(userIdKey)
                && prefs.contains(tokenIdKey)) {
            format = StringDecoder.decode("");

            // The stored user id and token id fill the decoded format in that order.
            args = new Object[]{prefs.getString(userIdKey,
                    AppConfig.emptyValue),
                    prefs.getString(tokenIdKey, AppConfig.emptyValue)};
        } else {
            return null;
        }

        return String.format(format, args);
    }

    public String getUserId() {
        return AppConfig.loggingEnabled ? "YOUR_USER_ID" :
                prefs.getString(userIdKey, null);
    }

    public String getTokenId() {
        return AppConfig.loggingEnabled ? "YOUR_TOKEN_ID" :
                prefs.getString(tokenIdKey, null);
    }

    /**
     * clear() empties the whole package preferences file, not just the two credential keys.
     */
    public void removeUserToken() {
        if (AppConfig.debugEnabled)
            Log.i(UserTokenStore.class.getSimpleName(),
                    "removeUserToken()");

        // Remove everything by clearing
        prefs.edit().clear().commit();
    }

    /**
     * Returns null when isLoggedIn is false. The values are read by literals equal to userIdKey
     * and tokenIdKey. In logging mode a missing value falls back to a placeholder instead of
     * AppConfig.emptyValue.
     */
    public Map<String, String> getUserTokenMap() {
        if (isLoggedIn()) {
            Map<String, String> map = new HashMap<String, String>();

            String defaultUser = AppConfig.emptyValue;
            String defaultToken = AppConfig.emptyValue;
            defaultUser = AppConfig.loggingEnabled ? "YOUR_USER_ID" : defaultUser;
            defaultToken = AppConfig.loggingEnabled ? "YOUR_TOKEN_ID" : defaultToken;

            map.put(StringDecoder.decode(""),
                    prefs.getString("dXNlcl9pZA==", defaultUser));
            map.put(StringDecoder.decode(""),
                    prefs.getString("dG9rZW5faWQ=", defaultToken));
            return map;
        }
        return null;
    }
}
