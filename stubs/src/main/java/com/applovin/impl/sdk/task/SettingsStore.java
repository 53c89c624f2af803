package com.applovin.impl.sdk.task;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the ad SDK's settings store: values kept in shared preferences under the key's
 * name, else the key's default.
 */
public class SettingsStore {
    private final SharedPreferences prefs;

    SettingsStore(Context context) {
        prefs = context.getSharedPreferences("com.applovin.sdk.settings", Context.MODE_PRIVATE);
    }

    public <T> T get(SettingKey<T> key) {
        Object value = prefs.getAll().get(key.getName());
        return value == null ? key.getDefaultValue() : key.castValue(value);
    }
}
