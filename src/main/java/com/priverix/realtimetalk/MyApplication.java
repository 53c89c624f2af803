/*
 * Registers the app's notification channels at each process start, but only on API 26 and later
 * where channels exist, and then logs the SDK level.
 */
package com.priverix.realtimetalk;

import android.app.Application;
import android.os.Build;
import android.util.Log;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.createNotificationChannels(this);
        }

        Log.d("REALTIME", "onCreate: " + Build.VERSION.SDK_INT);
    }
}
