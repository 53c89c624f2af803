/*
 * Drives the main activity under Robolectric through control bundles, back presses, notification
 * intents and the full lifecycle. deliver packs a control code, optional data and an optional
 * title into the bundle keys the activity reads, then idles the main looper so posted work runs
 * before the asserts. start can store a user token first, and tearDown resets the static debug
 * flag and the billing test state that the tests change.
 */
package com.priverix.realtimetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.data.FcmData;
import com.priverix.realtimetalk.data.FcmTokenManager;
import com.priverix.realtimetalk.data.UserTokenStore;
import com.priverix.realtimetalk.inapp.BillingTest;
import com.priverix.realtimetalk.inapp.IabHelper;
import com.priverix.realtimetalk.inapp.InAppBillingManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityControlTest {
    private ActivityController<RealtimeTalkActivity> controller;
    private RealtimeTalkActivity activity;

    @After
    public void tearDown() throws Exception {
        AppConfig.debugEnabled = false;
        BillingTest.reset();
    }

    private static void idle(long ms) {
        // idleFor also moves the looper's clock forward, which the three-second back window and
        // delayed posts depend on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void start(boolean loggedIn) {
        if (loggedIn) {
            // Stored before setup so the activity finds the token when it is created.
            UserTokenStore.getInstance(RuntimeEnvironment.getApplication()).saveUserToken("u1", "t1");
        }
        controller = Robolectric.buildActivity(RealtimeTalkActivity.class).setup();
        activity = controller.get();
        idle(0);
    }

    private void deliver(int what, Object data, String title) {
        Bundle bundle = new Bundle();
        bundle.putInt("bundle.what", what);
        // Only Boolean and String data are packed; null leaves bundle.data unset.
        if (data instanceof Boolean) bundle.putBoolean("bundle.data", (Boolean) data);
        if (data instanceof String) bundle.putString("bundle.data", (String) data);
        if (title != null) bundle.putString("bundle.data2", title);
        // Every delivery sets bundle.data3 to true.
        bundle.putBoolean("bundle.data3", true);
        activity.deliver(bundle);
        idle(0);
    }

    private String top() {
        // The tag of the fragment in the content container names the top screen.
        return activity.getFragmentManager().findFragmentById(R.id.act_content).getTag();
    }

    private static Intent fcm(int type) {
        FcmData fcm = new FcmData();
        fcm.setMessageType(type);
        // Only the message type is set; the payload's other fields stay null.
        return new Intent().putExtra("bundle.fcm", fcm);
    }

    @Test
    public void controlCodesSetToolbarAdsAndAnalytics() {
        start(false);
        ActionBar bar = activity.getActionBar();
        // Code 2101 with true and a title shows the bar with that title and the up arrow; with
        // false it hides the bar and clears the title option.
        deliver(2101, true, "Title");
        assertTrue(bar.isShowing());
        assertEquals("Title", bar.getTitle());
        assertEquals(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP,
                bar.getDisplayOptions() & (ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP));
        deliver(2101, false, null);
        assertFalse(bar.isShowing());
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);

        View container = activity.findViewById(R.id.ads_container);
        // 2103 makes both the container and the ad view visible; 2104 then hides or shows the
        // container according to its boolean.
        deliver(2103, null, null);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ads).getVisibility());
        deliver(2104, false, null);
        assertEquals(View.GONE, container.getVisibility());
        deliver(2104, true, null);
        assertEquals(View.VISIBLE, container.getVisibility());

        deliver(2107, "select_content", null);
        // 2107 logs its string as an analytics event, seen here under the FA log tag.
        assertTrue(ShadowLog.getLogsForTag("FA").toString().contains("Logging event: select_content"));
    }

    @Test
    public void adFreeUsersGetAdsPaused() throws Exception {
        start(false);
        deliver(2103, null, null);
        InAppBillingManager billing = InAppBillingManager.attachActivity(activity);
        billing.checkPurchasedItems("key", "a", "b", "c", "d");
        billing.showInApps();
        idle(0);
        // The purchase is recorded before startPurchase so the purchase flow finds it and marks
        // the user ads-free.
        IabHelper.recordPurchase(BillingTest.purchase(BillingTest.ADS_FREE, 1, "t", 0, "p"));
        billing.startPurchase(BillingTest.payload(BillingTest.ADS_FREE, "p"));
        idle(0);
        assertTrue(billing.hasAdsFree());

        deliver(2104, false, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ads_container).getVisibility());
        // For an ads-free user, 2104 with false keeps the container shown but hides the ad view
        // itself.
        assertEquals(View.GONE, activity.findViewById(R.id.ads).getVisibility());
    }

    @Test
    public void backPopsThenDoubleBackWithinThreeSecondsExits() {
        start(true);
        // 2003 with a code puts the user image screen over the launch screen, so the first back
        // pops it.
        deliver(2003, "code", null);
        assertEquals("UserImageFragment", top());
        activity.onBackPressed();
        idle(0);
        assertEquals("LaunchFragment", top());

        // At the root, this first back only shows the toast. After 3000 ms the window has ended,
        // so the next back opens a new window instead of exiting.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.lb_double_back), ShadowToast.getTextOfLatestToast());
        idle(3000);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The back that follows falls inside the window opened by the previous back, so the
        // activity finishes.
        AppConfig.debugEnabled = true;
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // the user goes offline; the hidden server url ends the call in onCode
        assertTrue(ShadowLog.getLogsForTag("UserStatusManager").toString().contains("onError: 5003"));
    }

    @Test
    public void lifecycleKeepsPayloadDispatchesItAndReleasesOnDestroy() {
        start(true);
        // as the system does for a tap on a notification: pause, new intent, resume
        controller.pause().newIntent(fcm(1)).resume();
        idle(0);
        // Type 1 is a chat payload; dispatching it on resume opens the room detail screen.
        assertEquals("RoomDetailFragment", top());

        AppConfig.debugEnabled = true;
        // With the debug flag on, stopping leaves a line with state=1 under the ApiClient tag.
        controller.pause().stop();
        assertTrue(ShadowLog.getLogsForTag("ApiClient").toString().contains("state=1"));
        // screens asked for after the state is saved still open (join page, instant message, room)
        controller.saveInstanceState(new Bundle());
        deliver(2001, null, null);
        assertEquals("JoinWebFragment", top());
        deliver(2006, "p1", null);
        assertEquals("ChatWebFragment", top());
        deliver(2005, null, null);
        assertEquals("RoomDetailFragment", top());
        // A type 3 payload arrives while the activity is stopped.
        controller.newIntent(fcm(3));
        controller.restart().start().resume();
        idle(0);
        // onRestart hands the payload to the chat connection, so onResume does not dispatch it
        assertEquals("RoomDetailFragment", top());

        // The result is handed to the billing helper, which logs the request code.
        activity.onActivityResult(9001, Activity.RESULT_OK, null);
        assertTrue(ShadowLog.getLogsForTag("RealtimeIabHelper").toString().contains("requestCode: 9001"));
        FcmTokenManager fcmManager = FcmTokenManager.getInstance(activity);
        controller.pause().stop().destroy();
        // Destroy drops the token manager singleton, so getInstance builds a new one; it also
        // disposes the billing helper, as the log checked next shows.
        assertNotSame(fcmManager, FcmTokenManager.getInstance(activity));
        assertTrue(ShadowLog.getLogsForTag("RealtimeIabHelper").toString().contains("disposeWhenFinished()"));
    }
}
