/*
 * Checks that RealtimeFirebaseMessagingService turns data messages into notifications and badge
 * broadcasts. It also checks that RealtimeFirebaseInstanceIdService stores a refresh flag and
 * sends the token to the server. Notifications are read by id from the shadow NotificationManager
 * and badge updates through a LocalBroadcastManager receiver. Token posts are counted from
 * ApiClient log lines, which need AppConfig.debugEnabled. The token test steps the main looper's
 * clock to see the retry timer fire, and then to see close drop it.
 */
package com.priverix.realtimetalk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.priverix.realtimetalk.RealtimeTalkActivity;
import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.data.FcmData;
import com.priverix.realtimetalk.data.FcmTokenManager;
import com.priverix.realtimetalk.data.PrefsHelper;
import com.priverix.realtimetalk.data.UserTokenStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {
    private final List<Intent> badges = new ArrayList<>();

    @After
    public void tearDown() {
        AppConfig.debugEnabled = false;
    }

    private static RemoteMessage message(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage("sender", data, "body");
    }

    private static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    @Test
    public void messagesPostNotificationsAndBadges() {
        RealtimeFirebaseMessagingService service = Robolectric.setupService(RealtimeFirebaseMessagingService.class);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                badges.add(intent);
            }
        }, new IntentFilter("intent.python.code"));
        ShadowNotificationManager notifications = shadowOf(service.getSystemService(NotificationManager.class));

        service.onMessageReceived(message("type", "1", "person_id", "p7", "name", "Ann",
                "room_id", "r5", "title", "Hi", "msg", "Hello"));
        // In this test each notification's id equals its message type, 1, 2 and 3.
        Notification chat = notifications.getNotification(1);
        assertEquals("message", chat.getChannelId());
        assertEquals("Hi", text(chat, Notification.EXTRA_TITLE));
        assertEquals("Hello", text(chat, Notification.EXTRA_TEXT));
        // Before any settings are saved, the default notification sound and vibrate are both on.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, chat.sound);
        assertTrue((chat.defaults & Notification.DEFAULT_VIBRATE) != 0);

        // Fallback title and text; sound and vibrate switched off in the settings.
        PrefsHelper.getInstance().saveSoundVibrate(service, "false", "false");
        // An empty title falls back to "Message from " plus the name, and a missing text falls
        // back to a fixed line.
        service.onMessageReceived(message("type", "2", "name", "Bob", "title", ""));
        Notification request = notifications.getNotification(2);
        assertEquals("Message from Bob", text(request, Notification.EXTRA_TITLE));
        assertEquals("You have a new message.", text(request, Notification.EXTRA_TEXT));
        assertNull(request.sound);
        assertEquals(0, request.defaults & Notification.DEFAULT_VIBRATE);

        service.onMessageReceived(message("type", "3", "name", "Cy"));
        // Each tap carries its own notification's payload.
        Intent tap = shadowOf(chat.contentIntent).getSavedIntent();
        assertEquals(RealtimeTalkActivity.class.getName(), tap.getComponent().getClassName());
        FcmData payload = tap.getParcelableExtra("bundle.fcm");
        assertEquals(1, payload.getMessageType());
        assertEquals("r5", payload.toEnterRoomData().getRoomId());
        assertEquals("p7", payload.toEnterRoomData().getRoomTitle());
        assertEquals(2, ((FcmData) shadowOf(request.contentIntent).getSavedIntent()
                .getParcelableExtra("bundle.fcm")).getMessageType());
        assertEquals("message", notifications.getNotification(3).getChannelId());
        assertEquals(3, notifications.size());

        shadowOf(Looper.getMainLooper()).idle();
        // The broadcasts are delivered through the main looper; three notifications give only two
        // badges, with "bundle.data" counting 1 then 2.
        assertEquals(2, badges.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(3008, badges.get(i).getIntExtra("bundle.what", 0));
            assertEquals(i + 1, badges.get(i).getIntExtra("bundle.data", 0));
        }

        // Type 100, an unknown type and no type post nothing.
        service.onMessageReceived(message("type", "100"));
        service.onMessageReceived(message("type", "7"));
        service.onMessageReceived(message("name", "Dee"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, notifications.size());
        assertEquals(2, badges.size());
    }

    private static int tokenPosts() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ApiClient")) {
            // Only INFO entries for the token url are counted, so other log levels for the same
            // request are not counted twice.
            if (item.type == Log.INFO && item.msg.contains("aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL2djbV9pbnNlcnQucGhw")) count++;
        }
        return count;
    }

    @Test
    public void tokenRefreshSavesFlagSendsWhenLoggedInAndRetries() {
        AppConfig.debugEnabled = true;
        RealtimeFirebaseInstanceIdService service = Robolectric.setupService(RealtimeFirebaseInstanceIdService.class);

        // With no login the refresh only sets the "Update.Fcm.Token" flag and posts nothing.
        service.onTokenRefresh();
        assertTrue(PrefsHelper.getPrefs(service).getBoolean("Update.Fcm.Token", false));
        assertEquals(0, tokenPosts());

        UserTokenStore.getInstance(service).saveUserToken("u1", "t1");
        service.onTokenRefresh();
        // The hidden server url ends the post in onCode(5003); the manager retries after 30 s.
        assertEquals(1, tokenPosts());
        // Nothing is retried after 29 s; one more second reaches the 30 s delay and the second
        // post is logged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(1, tokenPosts());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, tokenPosts());
        // closed with a retry queued, as the activity's onDestroy does: the retry is dropped
        FcmTokenManager.getInstance(service).close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, tokenPosts());
    }
}
