/*
 * Checks that ChatConnection starts a connection attempt on activity restart only for a logged-in
 * user, and that the attempt thread ends without an uncaught exception. It also checks that
 * disconnect works with no socket and with a real loopback socket. The private fields
 * connectionThread, connected, socket and output are read or set by reflection. setUp installs a
 * default uncaught-exception handler that collects throwables from background threads, and
 * tearDown puts the old handler back.
 */
package com.priverix.realtimetalk.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.priverix.realtimetalk.RealtimeTalkActivity;
import com.priverix.realtimetalk.data.UserTokenStore;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatConnectionTest {
    private final List<Throwable> uncaught = new ArrayList<>();
    private Thread.UncaughtExceptionHandler saved;
    private ActivityController<RealtimeTalkActivity> controller;

    @Before
    public void setUp() {
        saved = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on a background thread does not fail the test by itself, so it is collected
        // here and the list is asserted empty.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        controller = Robolectric.buildActivity(RealtimeTalkActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = ChatConnection.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Runs the action and waits (bounded) for the threads it starts. */
    private static void joinNewThreads(Runnable action) throws InterruptedException {
        // Snapshots the live threads, then waits up to 5 s each for the new ones whose names start
        // with the default "Thread-" prefix; other new threads are ignored.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(5000);
        }
    }

    @Test
    public void connectsOnlyWhenLoggedInAndTheAttemptEndsCleanly() throws Exception {
        RealtimeTalkActivity activity = controller.get();
        ChatConnection cc = ChatConnection.getInstance(activity);
        Object before = field(cc, "connectionThread");
        // onStop disconnects, onRestart connects: logged out, no attempt starts
        joinNewThreads(() -> controller.pause().stop().restart().start().resume());
        // Seeing the same reference means no new attempt thread was created while logged out.
        assertSame(before, field(cc, "connectionThread"));

        UserTokenStore.getInstance(activity).saveUserToken("7", "token");
        joinNewThreads(() -> controller.pause().stop().restart().start().resume());
        Thread attempt = (Thread) field(cc, "connectionThread");
        assertNotSame(before, attempt);
        attempt.join(5000);
        // the hidden chat host stops the attempt: it ends through its own error path
        assertFalse(attempt.isAlive());
        // After the failed attempt the connection must not be marked as connected.
        assertEquals(false, field(cc, "connected"));
        assertEquals(new ArrayList<>(), uncaught);
    }

    @Test
    public void disconnectIsSafeWithAndWithoutSocket() throws Exception {
        ChatConnection cc = ChatConnection.getInstance(controller.get());
        // With no socket set, disconnect must complete without any thread throwing.
        joinNewThreads(cc::disconnect);
        assertEquals(new ArrayList<>(), uncaught);

        // A loopback pair: ChatConnection writes through the client end, and the peer end reads
        // what it sent.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket peer = server.accept()) {
            // The timeout makes readFully fail after 5 s instead of hanging if nothing is written.
            peer.setSoTimeout(5000);
            Field socket = ChatConnection.class.getDeclaredField("socket");
            socket.setAccessible(true);
            socket.set(cc, client);
            Field output = ChatConnection.class.getDeclaredField("output");
            output.setAccessible(true);
            output.set(cc, client.getOutputStream());
            joinNewThreads(cc::disconnect);
            byte[] frame = new byte[4];
            new DataInputStream(peer.getInputStream()).readFully(frame);
            // framed command: 0x00, the (blank) disconnect command between 0x01 marks, 0xFF
            assertArrayEquals(new byte[]{0, 1, 1, (byte) 0xFF}, frame);
            // Drops the socket from the shared instance before try-with-resources closes it.
            socket.set(cc, null);
        }
        assertEquals(new ArrayList<>(), uncaught);
    }
}
