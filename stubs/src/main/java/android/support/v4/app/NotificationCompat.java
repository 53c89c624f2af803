/** Stand-in for the support library's NotificationCompat: its Builder is the framework builder under short names. */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat {
    public static class Builder extends Notification.Builder {
        public Builder(Context context) {
            super(context);
        }

        /** Small icon. */
        public Builder a(int icon) {
            setSmallIcon(icon);
            return this;
        }

        /** Title. */
        public Builder a(CharSequence title) {
            setContentTitle(title);
            return this;
        }

        /** Text. */
        public Builder b(CharSequence text) {
            setContentText(text);
            return this;
        }

        /** Auto-cancel. */
        public Builder a(boolean autoCancel) {
            setAutoCancel(autoCancel);
            return this;
        }

        @Override
        public Builder setSound(Uri sound) {
            super.setSound(sound);
            return this;
        }

        /** Content intent. */
        public Builder a(PendingIntent intent) {
            setContentIntent(intent);
            return this;
        }

        /** Channel id. */
        public Builder a(String channelId) {
            setChannelId(channelId);
            return this;
        }

        /** Builds. */
        public Notification a() {
            return build();
        }
    }
}
