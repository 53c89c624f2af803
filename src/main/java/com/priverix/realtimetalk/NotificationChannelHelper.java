/*
 * Registers three notification channels, message, comment and notice, in one shared group with the
 * system notification manager. Each channel takes its name and description from string resources,
 * so they follow the device language. Notice is created with high importance, while message and
 * comment use the default. Channel classes need API 26, so callers must check the version first,
 * as MyApplication does.
 */
package com.priverix.realtimetalk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

public class NotificationChannelHelper {
    public static void createNotificationChannels(Context context) {
        // Create channel to show notifications.
        String groupId = "REALTIME_TALK";

        // The group id is also used as the group's display name. Each channel below joins it
        // through setGroup, which is why the group is registered first.
        NotificationChannelGroup group = new NotificationChannelGroup(groupId, groupId);
        getNotificationManager(context).createNotificationChannelGroup(group);

        {
            String channelId = "message";
            String channelName = context.getString(R.string.notification_channel_message_title);
            String channelDescription = context.getString(R.string.notification_channel_message_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            channel.setGroup(groupId);
            channel.setLightColor(Color.GREEN);
            // Message is the only channel with private lockscreen visibility; comment and notice
            // are public.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            // On Android, creating a channel whose id already exists keeps the user's importance
            // and sound settings and only updates the name and description. Running this at every
            // start therefore does not undo user changes.
            getNotificationManager(context).createNotificationChannel(channel);
        }

        {

            String channelId = "comment";
            String channelName = context.getString(R.string.notification_channel_comment_title);
            String channelDescription = context.getString(R.string.notification_channel_comment_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(channelId, channelName,
                    importance);
            channel.setDescription(channelDescription);
            channel.setGroup(groupId);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            getNotificationManager(context).createNotificationChannel(channel);
        }

        {
            String channelId = "notice";
            String channelName = context.getString(R.string.notification_channel_notice_title);
            String channelDescription = context.getString(R.string.notification_channel_notice_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            channel.setGroup(groupId);
            // Each channel has its own light colour: green for message, blue for comment, red for
            // notice.
            channel.setLightColor(Color.RED);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            getNotificationManager(context).createNotificationChannel(channel);
        }

        Log.d("NOTIFY", "createChannel: created");
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
