/*
 * Checks how FcmTokenManager turns a push payload into a screen chosen by its message type, and
 * how RealtimeTalkActivity dispatches a payload that arrives in a new intent. Each case builds an
 * FcmData with fcm and dispatches it. It then reads the tag and arguments of the fragment in the
 * content container through top. A null payload instead resends the stored user status, which the
 * test sees in the ApiClient log. That log is written only while AppConfig.debugEnabled is on.
 */
package com.priverix.realtimetalk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.RealtimeTalkActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FcmDispatchTest {
    private RealtimeTalkActivity activity;

    @After
    public void tearDown() {
        // AppConfig.debugEnabled is a static flag, so it is switched off after every test;
        // otherwise ApiClient logging would carry over into later tests in the same process.
        AppConfig.debugEnabled = false;
    }

    /**
     * Every field except the type is fixed, so the assertions can trace where each value lands,
     * e.g. for type 1 the extra "p7" must become the room title and "r5" the room id.
     */
    private static FcmData fcm(int type) {
        FcmData data = new FcmData();
        data.setMessageType(type);
        data.setExtra("p7");
        data.setRoomUrl("Ann");
        data.setUserId("t9");
        data.setRoomId("r5");
        return data;
    }

    /** The tag and arguments of the screen on top. */
    private Bundle top(String tag) {
        // Dispatch commits its fragment transaction through the main looper, so the looper is
        // drained first; without it the previous screen would still be on top.
        shadowOf(Looper.getMainLooper()).idle();
        // The hosting fragment is found in the framework fragment manager, while its arguments are
        // read from the support manager under the same tag.
        android.app.Fragment host = activity.getFragmentManager().findFragmentById(R.id.act_content);
        assertEquals(tag, host.getTag());
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getArguments();
    }

    @Test
    public void dispatchOpensScreensByTypeOrResendsStatus() {
        activity = Robolectric.setupActivity(RealtimeTalkActivity.class);
        FcmTokenManager manager = FcmTokenManager.getInstance(activity);

        // Type 1 must open the room detail screen with an EnterRoomData built from the payload's
        // room id, extra and user id.
        manager.dispatchFcmData(activity, fcm(1));
        EnterRoomData room = top("RoomDetailFragment").getParcelable("bundle.data");
        assertEquals("r5", room.getRoomId());
        assertEquals("p7", room.getRoomTitle());
        assertEquals("t9", room.getUserId());

        // Type 2 opens the main tab and hands it the whole payload under "bundle.fcm".
        manager.dispatchFcmData(activity, fcm(2));
        FcmData payload = top("MainTabFragment").getParcelable("bundle.fcm");
        assertEquals(2, payload.getMessageType());

        // Type 3 also opens the main tab, but passes only the int 2 under "bundle.data" instead of
        // the payload.
        manager.dispatchFcmData(activity, fcm(3));
        assertEquals(2, top("MainTabFragment").getInt("bundle.data"));

        // Nothing to dispatch: the stored status goes to the server again (its hidden url ends the
        // post in onCode(5003)).
        AppConfig.debugEnabled = true;
        UserTokenStore.getInstance(activity).saveUserToken("u1", "t1");
        // Writes the stored status "-2" straight into the preferences; the assertion below expects
        // exactly this value as the state that is sent.
        PrefsHelper.getPrefs(activity).edit().putString("QXBwLlJvb20uSWQ=", "-2").commit();
        manager.dispatchFcmData(activity, null);
        List<ShadowLog.LogItem> posts = ShadowLog.getLogsForTag("ApiClient");
        // Only the newest ApiClient entry is examined, because it is the post made by the dispatch
        // just above.
        ShadowLog.LogItem post = posts.get(posts.size() - 1);
        assertTrue(post.msg, post.msg.endsWith("query: &state=-2"));
        assertTrue(post.msg.contains("aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL3N0YXRlX3VzZXIucGhw"));
    }

    @Test
    public void payloadOfNewIntentIsDispatchedOnResume() {
        ActivityController<RealtimeTalkActivity> controller =
                Robolectric.buildActivity(RealtimeTalkActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // Pausing, delivering a new intent and then resuming mirrors a notification tap while the
        // activity is alive; the payload is expected to be dispatched when the activity resumes.
        controller.pause().newIntent(new Intent().putExtra("bundle.fcm", fcm(3))).resume();
        assertEquals(2, top("MainTabFragment").getInt("bundle.data"));

        controller.pause().newIntent(new Intent().putExtra("bundle.fcm", fcm(1))).resume();
        assertEquals("r5", ((EnterRoomData) top("RoomDetailFragment").getParcelable("bundle.data")).getRoomId());
    }
}
