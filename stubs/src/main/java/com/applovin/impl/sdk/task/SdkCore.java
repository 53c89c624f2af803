package com.applovin.impl.sdk.task;

import android.content.Context;

import com.applovin.sdk.Logger;
import com.applovin.sdk.Sdk;

/** Stand-in for the ad SDK's core: its context, logger and settings. */
public class SdkCore implements Sdk {
    private final Context context;
    private final Logger logger = new Logger();
    private final SettingsStore settingsStore;

    public SdkCore(Context context) {
        this.context = context;
        this.settingsStore = new SettingsStore(context);
    }

    public Logger getLogger() {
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
