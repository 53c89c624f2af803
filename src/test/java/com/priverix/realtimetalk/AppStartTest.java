/*
 * Checks what a plain start leaves behind: three notification channels in one group, and the join
 * screen on top with an action bar. The main looper is idled after setup so that work posted
 * during start has run before the lookup.
 */
package com.priverix.realtimetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;

import com.priverix.realtimetalk.webview.JoinFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startCreatesChannelsAndShowsJoinScreen() {
        NotificationManager manager = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class);
        // Queried before any activity exists, so the channels must come from building the
        // application.
        for (String channel : new String[]{"message", "comment", "notice"}) {
            assertEquals("REALTIME_TALK", manager.getNotificationChannel(channel).getGroup());
        }

        RealtimeTalkActivity activity = Robolectric.setupActivity(RealtimeTalkActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("JoinFragment") instanceof JoinFragment);
        assertNotNull(activity.getActionBar());
    }
}
