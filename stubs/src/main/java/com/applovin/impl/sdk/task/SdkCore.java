package com.applovin.impl.sdk.task;

import android.content.Context;

import com.applovin.sdk.AppLovinLogger;
import com.applovin.sdk.AppLovinSdk;

/** Stand-in for the ad SDK's core: its context, logger and settings. */
public class SdkCore extends AppLovinSdk {
    private final Context context;
    private final AppLovinLogger logger = new AppLovinLogger();
    private final SettingsStore settingsStore;

    public SdkCore(Context context) {
        this.context = context;
        this.settingsStore = new SettingsStore(context);
    }

    public AppLovinLogger getLogger() {
        return logger;
    }

    public Context getContext() {
        return context;
    }

    public SettingsStore getSettingsStore() {
        return settingsStore;
    }

    public <T> T get(SettingKey<T> key) {
        return settingsStore.get(key);
    }
}
