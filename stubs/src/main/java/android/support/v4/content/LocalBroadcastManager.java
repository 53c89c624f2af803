/** Stand-in for the support library's LocalBroadcastManager: in-app broadcasts, delivered on the main looper to the receivers whose filter matches. */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    /** The manager of the context's application. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // A second registration of the same receiver replaces its filter here, while the library
        // keeps every filter the receiver was registered with.
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    /** Sends the intent to the receivers registered when it is delivered. */
    public void sendBroadcast(final Intent intent) {
        // Receivers are matched when the broadcast is delivered, not when it is sent as in the
        // library, which also returns whether any receiver matched.
        main.post(() -> {
            Map<BroadcastReceiver, IntentFilter> now;
            synchronized (this) {
                now = new LinkedHashMap<>(receivers);
            }
            for (Map.Entry<BroadcastReceiver, IntentFilter> e : now.entrySet()) {
                if (e.getValue().match(context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                    e.getKey().onReceive(context, intent);
                }
            }
        });
    }
}
