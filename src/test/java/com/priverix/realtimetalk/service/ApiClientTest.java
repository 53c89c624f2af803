/*
 * Checks the failure codes that ApiClient reports to its ResultListener. A malformed url gives
 * 5003 at once. A refused connection gives 5001, with the pre and post RefreshListeners called
 * around the request. Every callback appends to the shared events list, so the tests assert on the
 * order of the calls.
 */
package com.priverix.realtimetalk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final List<String> events = new ArrayList<>();
    private final RefreshListener pre = () -> events.add("pre");
    private final RefreshListener post = () -> events.add("post");
    private final ResultListener result = new ResultListener() {
        @Override
        public void onCode(int code) {
            events.add("code " + code);
        }

        @Override
        public void onPayload(JSONObject payload) {
            events.add("payload");
        }
    };

    /** Waits (bounded) for the request task to hand its result to the main looper. */
    private void awaitResult() throws InterruptedException {
        // Polls at most 1000 times at 10 ms each, about 10 s in all, and stops as soon as "post"
        // is seen, since post is the last callback.
        for (int i = 0; i < 1000 && !events.contains("post"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static File photo() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    @Test
    public void urlThatIsNotOneGives5003() throws Exception {
        ApiClient client = ApiClient.getInstance();
        client.post("not a url", "a=1", pre, post, result);
        // The failure is reported during the call itself, with no idling and no pre or post: the
        // list holds only that one code.
        assertEquals(List.of("code 5003"), events);

        events.clear();
        // This overload takes no pre or post listeners.
        client.postMultipart("not a url", Collections.singletonMap("a", "1"), photo(), "image/jpeg", result);
        assertEquals(List.of("code 5003"), events);
    }

    @Test
    public void requestThatCannotBeMadeGives5001() throws Exception {
        int port;
        // Binding to port 0 picks a free port, and closing the socket leaves nothing listening
        // there, so the later connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        String url = "https://127.0.0.1:" + port + "/api";
        ApiClient client = ApiClient.getInstance();

        client.post(url, "a=1", pre, post, result);
        awaitResult();
        // Only the first entry and the last two are checked: pre must come first, and the failure
        // code must come just before post.
        assertTrue(events.get(0).equals("pre"));
        assertEquals(List.of("code 5001", "post"), events.subList(events.size() - 2, events.size()));

        events.clear();
        client.postMultipart(url, Collections.singletonMap("a", "1"), photo(), "image/jpeg", pre, post, result);
        awaitResult();
        assertTrue(events.get(0).equals("pre"));
        assertEquals(List.of("code 5001", "post"), events.subList(events.size() - 2, events.size()));
    }
}
