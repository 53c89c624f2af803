/*
 * Robolectric tests for a POST task with a backup url, a size-bounded response cache, a lifecycle
 * listener that forwards to a tracker, and setting keys with typed reads. Each test writes its
 * inputs into the preferences file the SDK reads its settings from. It then builds the object
 * under test over one SdkCore and checks the recorded requests or callbacks.
 */
package com.applovin.impl.sdk.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Values are committed here before each object under test is built, so those objects read the
     * seeded settings.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.applovin.sdk.settings", Context.MODE_PRIVATE);
    private final SdkCore sdk = new SdkCore(app);
    private final List<String> seen = new ArrayList<>();

    /**
     * The empty run is enough because the tests only call the inherited submitPost.
     */
    private static class Task extends RetryingPostTask {
        Task(String name, SdkCore sdk) {
            super(name, sdk);
        }

        @Override
        public void run() {
        }
    }

    /**
     * Records every outcome as text in seen: a success as its code and body, a failure as its
     * code.
     */
    private final ResponseListener listener = new ResponseListener() {
        @Override
        public void onSuccess(JSONObject response, int responseCode) {
            seen.add(responseCode + " " + response);
        }

        @Override
        public void onFailure(int responseCode) {
            seen.add("failure " + responseCode);
        }
    };

    @Test
    public void submitPostTriesMainThenBackupUrlAsTheSettingsSay() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // urls.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        List<String> requests = new CopyOnWriteArrayList<>();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            // Only backup paths ending in ok answer 200. Every main path and /backup/down answer
            // 500, so the first post succeeds on the backup and the second fails on both.
            boolean up = path.startsWith("/backup") && path.endsWith("ok");
            exchange.sendResponseHeaders(up ? 200 : 500, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // baseUrl and backupBaseUrl point at the two path prefixes the handler tells apart. m and
        // q are set with them before the task is built.
        prefs.edit().putString("baseUrl", base + "/main").putString("backupBaseUrl", base + "/backup")
                .putInt("m", 2000).putInt("q", 10).commit();
        try {
            new Task("post", sdk).submitPost("/ok", new JSONObject("{\"a\":1}"), listener);
            // The post goes to main, gets 500, and is then sent once to backup with the same body,
            // which answers 200.
            assertEquals(List.of("POST /main/ok {\"a\":1}", "POST /backup/ok {\"a\":1}"), requests);
            assertEquals(List.of("200 {\"ok\":true}"), seen);

            requests.clear();
            // With j at 2, the expected requests are one main post and two backup posts, followed
            // by a failure carrying the last code, 500.
            prefs.edit().putInt("j", 2).commit();
            new Task("post", sdk).submitPost("/down", new JSONObject(), listener);
            assertEquals(List.of("POST /main/down {}", "POST /backup/down {}", "POST /backup/down {}"), requests);
            // Index 1, because the first post's success is still at index 0.
            assertEquals("failure 500", seen.get(1));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void responseCacheDropsTheEldestPastItsSize() {
        // With dQ at 2, putting a, b and c drops a, the eldest; keySet keeps insertion order,
        // giving b then c.
        prefs.edit().putInt("dQ", 2).commit();
        ResponseCache cache = new ResponseCache(new SdkManager(sdk));
        for (String key : new String[]{"a", "b", "c"}) cache.put(key, new CacheEntry());
        assertEquals(List.of("b", "c"), new ArrayList<>(cache.keySet()));
    }

    @Test
    public void lifecycleListenerForwardsEachCallbackToItsTracker() {
        List<String> calls = new ArrayList<>();
        // Each tracker method appends a tag, so the list shows which handler each callback
        // reached; create and destroy share one handler.
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleListener(new ActivityTracker() {
            public void handleCreateOrDestroy() { calls.add("createOrDestroy"); }
            public void handlePause() { calls.add("pause"); }
            public void handleResume() { calls.add("resume"); }
            public void handleSaveInstanceState() { calls.add("save"); }
            public void handleStart() { calls.add("start"); }
            public void handleStop() { calls.add("stop"); }
        }));
        // setup runs create, start and resume; the chain then pauses, stops, saves state and
        // destroys, which gives the seven expected calls.
        Robolectric.buildActivity(Activity.class).setup().pause().stop()
                .saveInstanceState(new Bundle()).destroy();
        assertEquals(List.of("createOrDestroy", "start", "resume", "pause", "stop", "save",
                "createOrDestroy"), calls);
    }

    @Test
    public void settingKeysAndTypedReads() {
        SettingKey<Integer> first = new SettingKey<>("b", 1);
        SettingKey<Boolean> second = new SettingKey<>("a", false);
        // Ids grow by one per key created, while compareTo orders by name. So a sorts before b,
        // and two keys named b compare equal even with different defaults.
        assertEquals(first.getId() + 1, second.getId());
        assertTrue(second.compareTo(first) < 0);
        assertEquals(0, first.compareTo(new SettingKey<>("b", "other")));
        // A null name, a null default and a null SDK are each rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new SettingKey<>(null, 1));
        assertThrows(IllegalArgumentException.class, () -> new SettingKey<Integer>("c", null));
        assertThrows(IllegalArgumentException.class, () -> new Task("t", null));

        prefs.edit().putString("bW", "text").putInt("ca", 5).putLong("cu", 7L)
                .putBoolean("ci", true).putLong("cb", 3L).commit();
        // Built after the commit above, so the typed getters see these values.
        SdkSettings settings = new SdkSettings((com.applovin.sdk.AppLovinSdk) sdk);
        assertEquals("text", settings.getStringBW());
        assertEquals(5, settings.getIntCA());
        assertEquals(7L, settings.getLongCU());
        assertTrue(settings.getBooleanCI());
        assertEquals(false, settings.getBooleanBW()); // bw is not bW
        assertEquals(0, settings.getIntCJ()); // unset: the key's default
        // cb holds a Long, so reading it through an Integer getter throws ClassCastException
        // instead of converting.
        assertThrows(ClassCastException.class, settings::getIntCB); // a Long under an Integer key
    }
}
