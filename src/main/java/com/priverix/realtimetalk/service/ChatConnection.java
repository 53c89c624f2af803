/*
 * Keeps one shared chat connection for the process: connect starts a background thread that opens
 * a TCP socket, sends a session command and reads frames that start with a 0x00 byte and end with
 * a 0xFF byte. Each complete frame is split into a three-character command and a query-string
 * payload, which becomes a Bundle sent as a local broadcast or, for the status command, a form
 * posted to an HTTP endpoint. The endpoint's reply either hands the pending Bundle to the caller's
 * listener or ends the app's activities. While connected, a Handler sends a heartbeat command 150
 * seconds after each scheduling. getInstance must be called before connect, because connect and
 * the reader thread take the activity from the weak reference it stores, and the reader thread
 * compares itself with connectionThread to tell whether a newer connect has replaced it.
 */
package com.priverix.realtimetalk.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.data.AppException;
import com.priverix.realtimetalk.data.PrefsHelper;
import com.priverix.realtimetalk.data.StringDecoder;
import com.priverix.realtimetalk.data.UserTokenStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatConnection {

    /**
     * Taken only by getInstance, to create the instance and swap its activity reference;
     * sendCommand locks on the instance instead.
     */
    private static final Object LOCK = new Object();
    private static ChatConnection instance;
    /**
     * Set true by connect before the reader thread starts, and false by disconnect and
     * resetConnection; the read loop and the heartbeat both stop once it is false.
     */
    private boolean connected = false;
    /**
     * Latest reader thread started by connect; ConnectionTask.isCurrent compares the running
     * thread with it.
     */
    private Thread connectionThread;
    /**
     * Replaced by each ConnectionTask.run; disconnect captures the value at call time and closes
     * that socket on its own thread.
     */
    private Socket socket;
    private InputStream input;
    private OutputStream output;

    /**
     * Session command value
     */
    private final String sessionCommand = StringDecoder.decode("");
    /**
     * Heartbeat command value
     */
    private final String heartbeatCommand = StringDecoder.decode("");
    /**
     * Disconnect command value
     */
    private final String disconnectCommand = StringDecoder.decode("");
    /**
     * Web chat command value
     */
    private final String statusCommand = StringDecoder.decode("");
    /**
     * These command values are compared, ignoring case, with characters 2 to 4 of each incoming
     * frame in decodeMessage.
     */
    private final String roomJoinCommand = StringDecoder.decode("");
    private final String roomLeaveCommand = StringDecoder.decode("");
    private final String userJoinCommand = StringDecoder.decode("");
    private final String inviteAcceptCommand = StringDecoder.decode("");
    private final String inviteRefuseCommand = StringDecoder.decode("");
    private final String inviteCancelCommand = StringDecoder.decode("");
    private final String userLeaveCommand = StringDecoder.decode("");
    private final String messageCommand = StringDecoder.decode("");
    /**
     * Handed to listener once the web-chat call succeeds, then cleared; it stays null if
     * setPendingBundle was never called.
     */
    private Bundle pendingBundle;
    /**
     * One-shot: it is called at most once per connect and then set to null.
     */
    private BundleListener listener;
    private HeartbeatHandler heartbeatHandler;
    /**
     * Weak, so the process-wide instance does not keep a finished activity alive.
     */
    private WeakReference<Activity> activityRef;

    private ChatConnection() {
    }

    /**
     * Every call swaps in the given activity, so an instance first obtained from activity A and
     * then from B uses B for later login checks, session data and broadcasts.
     */
    public static ChatConnection getInstance(Activity activity) {
        synchronized (ChatConnection.LOCK) {
            if (instance == null) {
                instance = new ChatConnection();
            }
            if (instance.activityRef != null) {
                instance.activityRef.clear();
            }
            instance.activityRef = new WeakReference<>(activity);
            return instance;
        }
    }

    /**
     * Frames the command as 0x00, the bytes from String.getBytes in the platform default charset,
     * then 0xFF; a five-character ASCII command becomes seven bytes. It is synchronized on the
     * instance so that frames written by the heartbeat, the reader thread and the disconnect
     * thread do not interleave. A null socket or any write failure reaches the caller as
     * AppException code 5001.
     */
    private synchronized void sendCommand(String cmd) throws AppException {
        if (AppConfig.debugEnabled) {
            Log.i(ChatConnection.class.getSimpleName(), "sendDataToNetwork(), cmd length: " + cmd.length());
        }
        try {
            if (socket.isClosed()) throw new AppException(5002);
            byte[] data = cmd.getBytes();
            ByteBuffer buffer = ByteBuffer.allocate(data.length + 2);
            buffer.put((byte) 0x00);
            buffer.put(data);
            buffer.put((byte) 0xFF);
            output.write(buffer.array());
            output.flush();
            buffer.clear();
        } catch (Exception e) {
            e.printStackTrace();
            throw new AppException(5001);
        }
    }

    private void sendDisconnectCommand() {
        if (AppConfig.debugEnabled) {
            Log.i(ChatConnection.class.getSimpleName(), "snedDisconnectCode()");
        }
        try {
            // Outgoing commands are laid out as char 1, the command, char 1, and an optional
            // payload, the same layout decodeMessage reads.
            sendCommand((char) 1 + disconnectCommand + (char) 1);
        } catch (AppException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the flag and stops the heartbeat but leaves the socket open; the reader loop then
     * exits the next time a read returns and it sees connected is false.
     */
    private void resetConnection() {
        if (AppConfig.debugEnabled) {
            Log.i(ConnectionTask.class.getSimpleName(), "hasError()");
        }
        connected = false;
        if (heartbeatHandler != null) {
            heartbeatHandler.cancelHeartbeat();
            heartbeatHandler = null;
        }
    }

    /**
     * The flag and heartbeat are stopped at once on the calling thread, while the disconnect
     * command and the close run on a new thread. Closing the captured socket makes a blocked read
     * in the old reader thread fail, which ends it, and a socket that a later connect stores in
     * the field is not touched.
     */
    public void disconnect() {
        if (AppConfig.debugEnabled) {
            Log.i(ChatConnection.class.getSimpleName(), "disconnectChatServer()");
        }
        connected = false;
        if (heartbeatHandler != null) {
            heartbeatHandler.cancelHeartbeat();
            heartbeatHandler = null;
        }
        final Socket closing = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendDisconnectCommand();
                PrefsHelper.getInstance().closeQuietly(closing);
            }
        }).start();
    }

    public void setPendingBundle(Bundle bundle) {
        pendingBundle = bundle;
    }

    /**
     * Does nothing unless the activity is still alive and the user is logged in. Otherwise it
     * first tears down any current connection, then stores the one-shot listener and starts a new
     * reader thread.
     */
    public void connect(BundleListener bundleHandler) {
        if (AppConfig.debugEnabled) {
            Log.i(ChatConnection.class.getSimpleName(), "connectChatServer(), checking UserId && TokenId");
        }
        if (activityRef != null) {
            Activity activity = activityRef.get();
            if (activity != null && UserTokenStore.getInstance(activity).isLoggedIn()) {
                // disconnect sets heartbeatHandler to null, so the check below always builds a new
                // handler here, bound to the looper of the thread calling connect.
                disconnect();
                this.listener = bundleHandler;
                if (heartbeatHandler == null) {
                    heartbeatHandler = new HeartbeatHandler();
                }
                // Must be set before the thread starts, or the read loop would exit on its first
                // pass.
                connected = true;
                // Replacing connectionThread makes isCurrent false for any older task, so that
                // task stops touching the shared socket, streams and flag.
                connectionThread = new Thread(new ConnectionTask());
                connectionThread.start();
                return;
            }
        }
        if (AppConfig.debugEnabled) {
            Log.i(ChatConnection.class.getSimpleName(), "connectChatServer(), UserId && TokenId are empty");
        }
    }

    /**
     * Built with the no-argument Handler constructor, so its messages run on the looper of the
     * thread that called connect, and each heartbeat write happens there.
     */
    private class HeartbeatHandler extends Handler {
        /**
         * 150000 ms is 150 seconds between the time a heartbeat is scheduled and the time it is
         * sent.
         */
        public final long timeoutMillis = 150000L;
        public final int heartbeatWhat = 100;

        public HeartbeatHandler() {
        }

        public void scheduleHeartbeat() {
            // Removing any queued heartbeat first keeps at most one pending at a time.
            cancelHeartbeat();
            sendMessageDelayed(obtainMessage(heartbeatWhat), timeoutMillis);
        }

        public void cancelHeartbeat() {
            removeMessages(heartbeatWhat);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            // Once connected is false the heartbeat is not rescheduled, which ends the cycle.
            if (what == heartbeatWhat && connected) {
                try {
                    sendCommand((char) 1 + heartbeatCommand + (char) 1);
                } catch (AppException e) {
                    e.printStackTrace();
                }
                scheduleHeartbeat();
            }
            super.handleMessage(msg);
        }
    }

    private class ConnectionTask implements Runnable {

        final String host = "Y3Jvc3N0b29uLmNvbQ==";
        final String port = "OTcyMA==";
        public final String encodedKey = "cm9vbV9pZA==";
        public final String secondEncodedKey = "dXNlcl9pZA==";
        /**
         * Set in run after the socket connects and cleared in its finally block; broadcast drops
         * Bundles while it is null.
         */
        private android.support.v4.content.LocalBroadcastManager broadcaster;

        private ConnectionTask() {
        }

        /**
         * Returns AppConfig.emptyValue when the key is absent, so callers never receive a
         * missing-key result from the map.
         */
        private String getParam(Map<String, String> data, String key) {
            String val = AppConfig.emptyValue;
            if (data.containsKey(key)) {
                val = data.get(key);
            }
            return val;
        }

        /**
         * Sends the session command followed by the user-token query string; if the activity is
         * gone it returns without sending anything.
         */
        private void setSession() throws AppException {
            if (AppConfig.debugEnabled) {
                Log.i(ConnectionTask.class.getSimpleName(), "setSession()");
            }
            Activity activity = activityRef.get();
            if (activity == null) return;
            String uid = UserTokenStore.getInstance(activity).buildUserTokenQuery();
            sendCommand((char) 1 + sessionCommand + (char) 1 + uid);
        }

        /**
         * Receivers must register with LocalBroadcastManager for the action "intent.python.code"
         * to get these Bundles.
         */
        private void broadcast(Bundle bundle) {
            if (AppConfig.debugEnabled) {
                Log.i(ConnectionTask.class.getSimpleName(), "sendBroadcast()");
            }
            if (broadcaster != null) {
                Intent intent = new Intent("intent.python.code");
                intent.putExtras(bundle);
                broadcaster.sendBroadcast(intent);
            }
        }

        /**
         * Reads three values from the status payload and appends them to the token query as
         * key=value pairs. With token query T, the result is T&k1=v1&k2=v2&k3=v3, where a missing
         * key gives AppConfig.emptyValue. The string is then posted to the endpoint.
         */
        private void connectWebChat(String data) throws AppException {
            if (AppConfig.debugEnabled) {
                Log.i(ConnectionTask.class.getSimpleName(), "connectWebChat(), data_string: " + data);
            }
            String firstKey = StringDecoder.decode("");
            String secondKey = StringDecoder.decode("");
            String thirdKey = StringDecoder.decode("");
            Map<String, String> parsed = parseQuery(data);
            String firstValue = getParam(parsed, firstKey);
            String secondValue = getParam(parsed, secondKey);
            String thirdValue = getParam(parsed, thirdKey);
            Activity activity = activityRef.get();
            // run catches this exception and resets the connection.
            if (activity == null) throw new AppException(5002);
            String uid = String.format("%s&%s=%s&%s=%s&%s=%s", UserTokenStore.getInstance(activity).buildUserTokenQuery(), firstKey, firstValue, secondKey, secondValue, thirdKey, thirdValue);
            ApiClient.getInstance().post("aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL3VzZXJfY29ubmVjdGlvbi5waHA=", uid, new ResultListener() {
                @Override
                public void onCode(int errorCode) {
                    if (AppConfig.debugEnabled) {
                        Log.i(ConnectionTask.class.getSimpleName(), "connectWebChat(), onError(), errorCode: " + errorCode);
                    }
                    resetConnection();
                }

                @Override
                public void onPayload(JSONObject jsonObj) {
                    if (AppConfig.debugEnabled) {
                        Log.i(ConnectionTask.class.getSimpleName(), "connectWebChat(), onSuccesss(), jsonObj: " + jsonObj.toString());
                    }
                    String terminateKey = StringDecoder.decode("");
                    try {
                        // When the flag is set, drop the connection and close the app's activities
                        if (jsonObj.has(terminateKey) && jsonObj.getBoolean(terminateKey)) {
                            disconnect();
                            Activity activity = activityRef.get();
                            if (activity == null) return;
                            activity.finishAffinity();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resetConnection();
                        return;
                    }
                    if (listener != null) {
                        listener.accept(pendingBundle);
                        listener = null;
                        pendingBundle = null;
                    }
                }
            });
        }

        /**
         * A frame still holds its leading 0x00 and trailing 0xFF. The bytes 00 01 'a' 'b' 'c' 01
         * 'x' '=' '1' FF give command "abc" and data "x=1", and seven bytes is the smallest frame,
         * which gives empty data. A frame whose command matches none of the values is dropped
         * without notice.
         */
        private void decodeMessage(byte[] frame) throws AppException {
            if (AppConfig.debugEnabled) {
                Log.i(ConnectionTask.class.getSimpleName(), "decodeMessage(), values: " + frame.length + ", " + new String(frame));
            }
            // Frames shorter than seven bytes cannot hold the markers and command, so they are
            // ignored.
            if (frame == null || frame.length <= 0 || frame.length < 7) return;
            String message = new String(frame);
            String command = message.substring(2, 5);
            String data = message.substring(6, message.length() - 1);
            if (command.equalsIgnoreCase(statusCommand)) {
                connectWebChat(data);
            } else if (command.equalsIgnoreCase(roomJoinCommand)) {
                String value = getParam(parseQuery(data), StringDecoder.decode(""));
                Bundle bundle = new Bundle();
                // Each command maps to a fixed bundle.what code from 3001 to 3008 that receivers
                // switch on.
                bundle.putInt("bundle.what", 3006);
                bundle.putString("bundle.data", value);
                broadcast(bundle);
            } else if (command.equalsIgnoreCase(roomLeaveCommand)) {
                String value = getParam(parseQuery(data), StringDecoder.decode(""));
                Bundle bundle = new Bundle();
                bundle.putInt("bundle.what", 3007);
                bundle.putString("bundle.data", value);
                broadcast(bundle);
            } else if (command.equalsIgnoreCase(userJoinCommand)) {
                String value = getParam(parseQuery(data), StringDecoder.decode(""));
                Bundle bundle = new Bundle();
                bundle.putInt("bundle.what", 3001);
                bundle.putString("bundle.data", value);
                broadcast(bundle);
                // Intent.putExtras copies the Bundle, so clearing and reusing it for a second
                // broadcast does not change the first. Here the 3008 broadcast carries int 1,
                // while the message command sends 3008 with int 2, and receivers tell them apart
                // by bundle.data.
                bundle.clear();
                bundle.putInt("bundle.what", 3008);
                bundle.putInt("bundle.data", 1);
                bundle.putString("bundle.data2", value);
                broadcast(bundle);
            } else if (command.equalsIgnoreCase(userLeaveCommand)) {
                String value = getParam(parseQuery(data), StringDecoder.decode(""));
                Bundle bundle = new Bundle();
                bundle.putInt("bundle.what", 3003);
                bundle.putString("bundle.data", value);
                broadcast(bundle);
            } else if (command.equalsIgnoreCase(inviteRefuseCommand)) {
                Map<String, String> parsed = parseQuery(data);
                String value = getParam(parsed, StringDecoder.decode(""));
                String value2 = getParam(parsed, StringDecoder.decode(""));
                String value3 = getParam(parsed, StringDecoder.decode(""));
                Bundle bundle = new Bundle();
                bundle.putInt("bundle.what", 3002);
                bundle.putString("bundle.data", value);
                bundle.putString("bundle.data2", value2);
                bundle.putString("bundle.data3", value3);
                broadcast(bundle);
            } else if (command.equalsIgnoreCase(inviteAcceptCommand)) {
                Map<String, String> parsed = parseQuery(data);
                String value = getParam(parsed, StringDecoder.decode(""));
                String value2 = getParam(parsed, StringDecoder.decode(""));
                String value3 = getParam(parsed, StringDecoder.decode(""));
                Bundle bundle = new Bundle();
                bundle.putInt("bundle.what", 3004);
                bundle.putString("bundle.data", value);
                bundle.putString("bundle.data2", value2);
                bundle.putString("bundle.data3", value3);
                broadcast(bundle);
            } else if (command.equalsIgnoreCase(inviteCancelCommand)) {
                Map<String, String> parsed = parseQuery(data);
                String value = getParam(parsed, StringDecoder.decode(""));
                String value2 = getParam(parsed, StringDecoder.decode(""));
                String value3 = getParam(parsed, StringDecoder.decode(""));
                Bundle bundle = new Bundle();
                bundle.putInt("bundle.what", 3005);
                bundle.putString("bundle.data", value);
                bundle.putString("bundle.data2", value2);
                bundle.putString("bundle.data3", value3);
                broadcast(bundle);
            } else if (command.equalsIgnoreCase(messageCommand)) {
                String value = getParam(parseQuery(data), StringDecoder.decode(""));
                Bundle bundle = new Bundle();
                bundle.putInt("bundle.what", 3008);
                bundle.putInt("bundle.data", 2);
                bundle.putString("bundle.data2", value);
                broadcast(bundle);
            }
        }

        /**
         * Uses the text between the first and second '?' if one exists, otherwise the whole
         * string, then splits it on '&' and '='. For "p?a=1&b&c=%20&a=2" the result is {a:"2", c:"
         * "}: "b" has no '=' and is skipped, a later duplicate key wins, and in "k=v=w" only "v"
         * is kept. Keys and values are URL-decoded with AppConfig.charset.
         */
        private Map<String, String> parseQuery(String query) throws AppException {
            Map<String, String> parsed = new HashMap<>();
            String url;
            String[] url_splits = query.split("\\?");
            if (url_splits.length >= 2) {
                url = url_splits[1];
            } else {
                url = query;
            }
            try {
                String[] pairs = url.split("&");
                for (String pair : pairs) {
                    String[] keyval = pair.split("=");
                    String key = AppConfig.emptyValue;
                    String val = AppConfig.emptyValue;
                    if (keyval.length >= 2) {
                        key = URLDecoder.decode(keyval[0], AppConfig.charset);
                        val = URLDecoder.decode(keyval[1], AppConfig.charset);
                    }
                    if (key.length() >= 1) {
                        parsed.put(key, val);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // An unsupported AppConfig.charset surfaces as code 5007, which run catches.
                throw new AppException(e, 5007);
            }
            return parsed;
        }

        /**
         * False once connect has started a newer connection thread.
         */
        private boolean isCurrent() {
            return Thread.currentThread() == connectionThread;
        }

        @Override
        public void run() {
            if (AppConfig.debugEnabled) {
                Log.i(ConnectionTask.class.getSimpleName(), "run()");
            }
            String chat_host = StringDecoder.decode("");
            String chat_port = StringDecoder.decode("");
            // The connection attempt gives up after 7 seconds with an IOException, which resets
            // the connection.
            int timeoutConnection = 7000;
            // this task's own socket; a newer connection replaces the shared one and its thread
            final Socket own = socket = new Socket();
            try {
                InetSocketAddress address = new InetSocketAddress(chat_host, Integer.parseInt(chat_port));
                own.connect(address, timeoutConnection);
                // If connect was called again while this socket was connecting, this task does no
                // more work, and its finally block closes only its own socket.
                if (own.isConnected() && isCurrent()) {
                    if (activityRef == null) {
                        resetConnection();
                        return;
                    }
                    Activity activity = activityRef.get();
                    if (activity == null) {
                        resetConnection();
                        return;
                    }
                    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(activity);
                    // The loop reads from the local copy, so a newer task overwriting the input
                    // field does not redirect this thread's reads.
                    final InputStream ownInput = input = own.getInputStream();
                    output = own.getOutputStream();
                    // The session command goes out before the heartbeat is scheduled and before
                    // any frame is read.
                    setSession();
                    if (heartbeatHandler != null) {
                        heartbeatHandler.scheduleHeartbeat();
                    }
                    byte[] buffer = new byte[4096];
                    int buffer_len = 0;
                    // a frame runs from 0x00 to 0xFF; a read may hold several frames or part of one
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    // A read blocks until data arrives, so the flag and isCurrent checks run only
                    // after a read returns; closing the socket is what wakes a blocked read.
                    while ((buffer_len = ownInput.read(buffer, 0, buffer.length)) != -1) {
                        if (!connected || !isCurrent()) break;
                        for (int i = 0; i < buffer_len; i++) {
                            frame.write(buffer[i]);
                            // A read holding "… FF 00 01 ab" decodes the frame up to FF and keeps
                            // "00 01 ab" in the buffer for the next read; bytes after an FF and
                            // before the next 00 become part of the next frame.
                            if (buffer[i] == (byte) 0xFF) {
                                decodeMessage(frame.toByteArray());
                                frame.reset();
                            }
                        }
                    }
                }
            } catch (AppException e) {
                e.printStackTrace();
                if (isCurrent()) resetConnection();
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                if (isCurrent()) resetConnection();
            } finally {
                broadcaster = null;
                // a newer connection's socket and streams stay open
                if (isCurrent()) {
                    PrefsHelper.getInstance().closeQuietly(input);
                    PrefsHelper.getInstance().closeQuietly(output);
                    socket = null;
                }
                try {
                    // This task's socket is closed in every case, whether or not a newer
                    // connection has replaced the shared field.
                    own.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (AppConfig.debugEnabled) {
                    Log.i(ConnectionTask.class.getSimpleName(), "run(), End");
                }
            }
        }
    }
}
