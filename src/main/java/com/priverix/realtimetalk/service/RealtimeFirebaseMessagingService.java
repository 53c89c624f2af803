/*
 * Receives Firebase Cloud Messaging data messages, picks a handler by the numeric "type" field,
 * and turns each handled type into a system notification that opens RealtimeTalkActivity with an
 * FcmData parcel. Types 1 and 3 also send an in-app local broadcast naming a tab to badge, while
 * type 2 only notifies. The three show methods follow one shape: copy payload fields into FcmData,
 * fill a missing title or text from string resources, wrap it in a PendingIntent, apply the user's
 * sound and vibrate settings from PrefsHelper, and post under a notification id equal to the type.
 */
package com.priverix.realtimetalk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.RealtimeTalkActivity;
import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.data.FcmData;
import com.priverix.realtimetalk.data.PrefsHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class RealtimeFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * The update goes out through LocalBroadcastManager, so only receivers registered inside this
     * app see it; the bundle carries the code 3008 under "bundle.what" and the tab index under
     * "bundle.data", for example tabAt 1 for a chat message.
     */
    private void updateNewBadge(int tabAt) {
        if (AppConfig.debugEnabled) Log.i(RealtimeFirebaseMessagingService.class.getSimpleName(), "updateNewBadge(), tabAt: " + tabAt);
        Bundle bundle = new Bundle();
        bundle.putInt("bundle.what", 3008);
        bundle.putInt("bundle.data", tabAt);
        Intent intent = new Intent("intent.python.code");
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(RealtimeFirebaseMessagingService.this).sendBroadcast(intent);
    }

    /**
     * Builds and posts the type 1 notification; unlike the other two handlers it also copies
     * "room_id" into the FcmData so the opened screen receives the room.
     */
    private void showChatMessageFromOther(Map<String, String> dataMap) {
        if (AppConfig.debugEnabled) Log.i(RealtimeFirebaseMessagingService.class.getSimpleName(), "showChatMessageFromOther(), dataMap: " + dataMap);

        FcmData fcmData = new FcmData();
        fcmData.setMessageType(1);
        fcmData.setExtra(dataMap.get("person_id"));
        fcmData.setRoomUrl(dataMap.get("name"));
        fcmData.setUserId(dataMap.get("thumb_code"));
        fcmData.setRoomId(dataMap.get("room_id"));
        String title = dataMap.get("title");
        // A missing or empty title falls back to the formatted resource string, filled with the
        // value stored from "name".
        if (title == null || title.length() == 0) {
            title = RealtimeFirebaseMessagingService.this.getString(R.string.noti_request_title_fmt, fcmData.getRoomUrl());
        }
        String msg = dataMap.get("msg");
        // Missing or empty text falls back to a fixed resource string.
        if (msg == null || msg.length() == 0) {
            msg = RealtimeFirebaseMessagingService.this.getString(R.string.noti_request_content);
        }

        Bundle bundle = new Bundle();
        // FcmData travels to the activity as a Parcelable under the "bundle.fcm" key.
        bundle.putParcelable("bundle.fcm", fcmData);

        Intent intent = new Intent(RealtimeFirebaseMessagingService.this, RealtimeTalkActivity.class);
        // CLEAR_TOP removes any activities above an existing RealtimeTalkActivity in the task when
        // the notification is tapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        // Each type uses its notification id as request code, so each keeps its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(RealtimeFirebaseMessagingService.this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The sound is read from the user's preference for every notification, so a changed
        // setting applies to the next one.
        Uri notificationSound = PrefsHelper.getInstance().getNotificationUri(RealtimeFirebaseMessagingService.this);

        // Auto-cancel dismisses the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent);

        // Android O and later do not show notifications without a channel, so the "message"
        // channel id is set only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId("message");

        Notification notification = builder.build();
        // Vibration is OR-ed into the built notification's defaults, so any default flags already
        // set stay on.
        if (PrefsHelper.getInstance().hasVibrate(RealtimeFirebaseMessagingService.this)) notification.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 1 makes a newer chat notification replace one still showing instead of
        // adding a second.
        notificationManager.notify(1, notification);
    }

    /**
     * Builds the type 2 notification the same way but with no room id, using 2 as both request
     * code and notification id.
     */
    private void showRequestUser(Map<String, String> dataMap) {
        if (AppConfig.debugEnabled) Log.i(RealtimeFirebaseMessagingService.class.getSimpleName(), "showRequestUser(), dataMap: " + dataMap);

        FcmData fcmData = new FcmData();
        fcmData.setMessageType(2);
        fcmData.setExtra(dataMap.get("person_id"));
        fcmData.setRoomUrl(dataMap.get("name"));
        fcmData.setUserId(dataMap.get("thumb_code"));
        String title = dataMap.get("title");
        if (title == null || title.length() == 0) {
            title = RealtimeFirebaseMessagingService.this.getString(R.string.noti_request_title_fmt, fcmData.getRoomUrl());
        }
        String msg = dataMap.get("msg");
        if (msg == null || msg.length() == 0) {
            msg = RealtimeFirebaseMessagingService.this.getString(R.string.noti_request_content);
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle.fcm", fcmData);

        Intent intent = new Intent(RealtimeFirebaseMessagingService.this, RealtimeTalkActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        PendingIntent pendingIntent = PendingIntent.getActivity(RealtimeFirebaseMessagingService.this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri notificationSound = PrefsHelper.getInstance().getNotificationUri(RealtimeFirebaseMessagingService.this);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId("message");

        Notification notification = builder.build();
        if (PrefsHelper.getInstance().hasVibrate(RealtimeFirebaseMessagingService.this)) notification.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(2, notification);
    }

    /**
     * Same flow for type 3, posted under id 3 so it never replaces a chat or request notification.
     */
    private void showInstantMessageFromOther(Map<String, String> dataMap) {
        if (AppConfig.debugEnabled) Log.i(RealtimeFirebaseMessagingService.class.getSimpleName(), "showInstantMessageFromOther(), dataMap: " + dataMap);

        FcmData fcmData = new FcmData();
        fcmData.setMessageType(3);
        fcmData.setExtra(dataMap.get("person_id"));
        fcmData.setRoomUrl(dataMap.get("name"));
        fcmData.setUserId(dataMap.get("thumb_code"));
        String title = dataMap.get("title");
        if (title == null || title.length() == 0) {
            title = RealtimeFirebaseMessagingService.this.getString(R.string.noti_request_title_fmt, fcmData.getRoomUrl());
        }
        String msg = dataMap.get("msg");
        if (msg == null || msg.length() == 0) {
            msg = RealtimeFirebaseMessagingService.this.getString(R.string.noti_request_content);
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle.fcm", fcmData);

        Intent intent = new Intent(RealtimeFirebaseMessagingService.this, RealtimeTalkActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        PendingIntent pendingIntent = PendingIntent.getActivity(RealtimeFirebaseMessagingService.this, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri notificationSound = PrefsHelper.getInstance().getNotificationUri(RealtimeFirebaseMessagingService.this);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId("message");

        Notification notification = builder.build();
        if (PrefsHelper.getInstance().hasVibrate(RealtimeFirebaseMessagingService.this)) notification.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(3, notification);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (AppConfig.debugEnabled) Log.i(RealtimeFirebaseMessagingService.class.getSimpleName(), "onMessageReceived(), From: " + remoteMessage.getFrom());

        // Only the data payload drives handling; a message with an empty data map goes straight to
        // the notification check.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> dataMap = remoteMessage.getData();
            if (AppConfig.debugEnabled) Log.i(RealtimeFirebaseMessagingService.class.getSimpleName(), "onMessageReceived(), Message data payload: " + dataMap);

            // The default 0 matches no case, so a payload without "type" is ignored; a "type"
            // value that is not an integer makes parseInt throw NumberFormatException.
            int messageType = 0;
            if (dataMap.containsKey("type")) {
                messageType = Integer.parseInt(dataMap.get("type"));
            }

            // Types other than 1, 2, 3 and 100 fall through the switch with no action.
            switch (messageType) {
                // Chat messages mark tab 1 as new through the local broadcast before the
                // notification is posted.
                case 1: {
                    // chat message from other
                    updateNewBadge(1);
                    showChatMessageFromOther(dataMap);
                    break;
                }
                // Requests post a notification only, with no badge update.
                case 2: {
                    // request user
                    showRequestUser(dataMap);
                    break;
                }
                // Instant messages mark tab 2 as new instead.
                case 3: {
                    // instant message from other
                    updateNewBadge(2);
                    showInstantMessageFromOther(dataMap);
                    break;
                }
                case 100: {
                    // ignored
                    break;
                }
            }
        }

        // A notification payload is only logged when debugging is on; this method never displays
        // it.
        if (remoteMessage.getNotification() != null) {
            if (AppConfig.debugEnabled) Log.i(RealtimeFirebaseMessagingService.class.getSimpleName(), "Message Notification Body: : " + remoteMessage.getNotification().getBody());
        }
    }
}
