/*
 * Exercises the logged-in main tabs. open saves a token, starts the activity, delivers 2002 with
 * an optional FcmData, and then caches the tab fragment's WebView and TabLayout. Page events are
 * faked by calling the WebViewClient directly and by invoking the JavaScript interface object
 * through reflection in bridge. JoinScreensTest and InAppDialogsTest reuse bridge. Chat and badge
 * events arrive as local broadcasts with action "intent.python.code". After another screen is
 * pushed and popped, views() is called again so the cached fields point at the tab fragment's
 * current view.
 */
package com.priverix.realtimetalk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.RealtimeTalkActivity;
import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.data.EnterRoomData;
import com.priverix.realtimetalk.data.FcmData;
import com.priverix.realtimetalk.data.UserTokenStore;
import com.priverix.realtimetalk.inapp.BillingTest;
import com.priverix.realtimetalk.inapp.InAppBillingManager;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTabTest {
    private RealtimeTalkActivity activity;
    private MainTabFragment tabs;
    private WebView web;
    private TabLayout tabLayout;

    /** Also used by JoinScreensTest. */
    @After
    public void reset() throws Exception {
        // These are static flags and static billing state, so they must be reset after each test
        // or the next test would see them.
        AppConfig.debugEnabled = false;
        BillingTest.reset();
    }

    public static void idle(long ms) {
        // idleFor moves the looper clock forward by ms and runs every task due by then. With 0 it
        // runs only the tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The payload key varies because FCM data goes under bundle.fcm, while other payloads go under
     * bundle.data. A null value is allowed for messages that carry none.
     */
    private static Bundle what(int what, String key, Parcelable data) {
        Bundle bundle = new Bundle();
        bundle.putInt("bundle.what", what);
        bundle.putParcelable(key, data);
        return bundle;
    }

    /** Logged in, the activity shows the main tabs (2002 with the given FCM payload). */
    private void open(FcmData fcm) {
        UserTokenStore.getInstance(RuntimeEnvironment.getApplication()).saveUserToken("u1", "t1");
        activity = Robolectric.setupActivity(RealtimeTalkActivity.class);
        idle(0);
        activity.deliver(what(2002, "bundle.fcm", fcm));
        idle(0);
        // The extra 300 ms lets the delayed switch to the tab fragment happen before it is looked
        // up.
        idle(300);
        tabs = (MainTabFragment) activity.getSupportFragmentManager().findFragmentByTag("MainTabFragment");
        views();
    }

    private void views() {
        web = tabs.getView().findViewById(R.id.webview);
        tabLayout = tabs.getView().findViewById(R.id.tab_layout);
    }

    private String url() {
        return shadowOf(web).getLastLoadedUrl();
    }

    private String top() {
        return activity.getFragmentManager().findFragmentById(R.id.act_content).getTag();
    }

    private void pageLoaded() {
        // Reports the current URL as finished, and waits 300 ms of looper time for the work that
        // load-finish posts.
        shadowOf(web).getWebViewClient().onPageFinished(web, url());
        idle(300);
    }

    private View tab(int index) {
        return tabLayout.getTabAt(index).getCustomView();
    }

    private int icon(int index) {
        // Returns the resource id the tab's drawable was built from. The _s and _u variants seen
        // in the assertions distinguish the selected icon from the unselected one.
        return shadowOf(((ImageView) tab(index).findViewById(R.id.tabview_image)).getDrawable()).getCreatedFromResId();
    }

    private int badge(int index) {
        return tab(index).findViewById(R.id.tabview_newmsg).getVisibility();
    }

    private void broadcast(Bundle bundle) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("intent.python.code").putExtras(bundle));
        idle(0);
    }

    private void call(String name, Object... args) throws Exception {
        bridge(web, "cmVhbHRpbWV0YWxr", name, args);
    }

    /** Calls the page bridge the WebView holds under its interface name, as the page's script does. */
    public static void bridge(WebView web, String bridgeName, String name, Object... args) throws Exception {
        // Returns null when no interface is registered under bridgeName, and the getClass call
        // then throws.
        Object bridge = shadowOf(web).getJavascriptInterface(bridgeName);
        for (Method method : bridge.getClass().getMethods()) {
            // Takes the first public method with that name, inherited ones included, without
            // checking parameter count. If args do not fit its parameters, invoke throws
            // IllegalArgumentException. idle(0) runs the UI work the method posts, as the real
            // bridge does off the main thread.
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(bridge, args);
                idle(0);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void tabsLoadTheirPagesSwitchIconsShowBadgesAndRefresh() {
        FcmData fcm = new FcmData();
        fcm.setMessageType(2);
        open(fcm);
        String first = url();
        // The first tab's URL ends with an empty query.
        assertTrue(first, first.endsWith("?"));
        pageLoaded();
        // the type-2 payload runs the page's chat callback (its script text stays hidden)
        assertEquals("amF2YXNjcmlwdDpvblJlY2VpdmVkQ2hhdEJ5RkNNKCclcycsJyVzJyk=", url());

        tab(1).performClick();
        assertTrue(url(), url().endsWith("?") && !url().equals(first));
        assertEquals(R.drawable.ic_chat_s, icon(1));
        tab(4).performClick();
        // The settings tab's query carries the sound and vibrate flags, which are both true before
        // any change.
        assertTrue(url(), url().endsWith("?&sound=true&vibrate=true"));
        assertEquals(R.drawable.ic_chat_u, icon(1));
        assertEquals(R.drawable.ic_settings_s, icon(4));

        // a room entered and left: the back stack is empty again
        activity.deliver(what(2005, "bundle.data", new EnterRoomData()));
        idle(0);
        activity.onBackPressed();
        idle(300);
        views();
        // One bundle is reused for both broadcasts. The data 2 targets tab 2 and 3 targets tab 3,
        // yet only tab 2's badge shows, and selecting tab 2 hides it again.
        Bundle badge = what(3008, "x", null);
        badge.putInt("bundle.data", 2);
        broadcast(badge);
        badge.putInt("bundle.data", 3);
        broadcast(badge);
        assertEquals(View.VISIBLE, badge(2));
        assertEquals(View.INVISIBLE, badge(3));
        tab(2).performClick();
        assertEquals(View.INVISIBLE, badge(2));

        pageLoaded();
        View refresh = tabs.getView().findViewById(R.id.refresh);
        // 200 dp in pixels, so with density 1.0 the pull is 200 px. DOWN is action 0, so it alone
        // starts at y=10, while MOVE and UP go to far. One pull of that length gives exactly one
        // reload.
        float far = 200 * activity.getResources().getDisplayMetrics().density;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, action == 0 ? 10 : far, 0));
        }
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void bridgeSettingsPicksUploadRoutesAndLeave() throws Exception {
        open(null);
        pageLoaded();
        // The flags are passed as strings, and the settings tab URL then carries
        // sound=false&vibrate=true.
        call("setSoundAtFcmNotification", "false", "true");
        tab(4).performClick();
        assertTrue(url(), url().endsWith("&sound=false&vibrate=true"));
        call("emailCallbackHandler", "title", "text");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // camera: a refused permission gives a toast; granted, the picture goes to a provider file
        call("photo_cameraCallbackHandler");
        // Reports the camera permission as denied (-1 is PERMISSION_DENIED), which shows the
        // permission_camera toast.
        tabs.onRequestPermissionsResult(9902, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals(activity.getString(R.string.permission_camera), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once the permission is granted, the capture intent must carry an EXTRA_OUTPUT Uri for
        // the picture.
        call("album_cameraCallbackHandler");
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // album -> crop screen (2007) -> cropped image (2008) -> upload fails: the page stays
        call("photo_albumCallbackHandler");
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        Uri image = Uri.fromFile(File.createTempFile("crop", ".jpg"));
        // The picked result comes back with request code 101 and RESULT_OK, and the crop screen is
        // pushed.
        tabs.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(image));
        idle(0);
        assertEquals("CropImageFragment", top());
        AppConfig.debugEnabled = true;
        String page = url();
        // The cropped image is handed back with 2008. The upload ends in 5003, and the page URL
        // and reload count stay unchanged.
        activity.deliver(what(2008, "bundle.data", image));
        assertTrue(ShadowLog.getLogsForTag("WebBridge").toString().contains("errorCode: 5003"));
        assertEquals(page, url());
        assertEquals(0, shadowOf(web).getReloadInvocations());

        call("reloadPageCallbackHandler");
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // Billing is attached and given items first, and the in-app callback then shows the
        // products dialog.
        InAppBillingManager.attachActivity(activity).checkPurchasedItems("key", "a", "b", "c", "d");
        call("inappCallbackHandler");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("InAppsDialogFragment"));

        // Each route callback pushes its own screen, which shows as the top tag. Back from the
        // room screen returns to the tabs, so views() is called again.
        call("user_imageCallbackHandler", "p1");
        assertEquals("UserImageFragment", top());
        call("user_profileCallbackHandler", "p1");
        assertEquals("UserProfileFragment", top());
        call("enter_chatCallbackHandler", "r1", "p1", "name", "thumb");
        assertEquals("RoomDetailFragment", top());
        activity.onBackPressed();
        idle(300);
        views();
        call("instantsubCallbackHandler", "p1");
        assertEquals("ChatWebFragment", top());

        // Exiting finishes the activity but keeps the login. Leaving is what clears the token.
        call("existAppCallbackHandler");
        assertTrue(activity.isFinishing());
        assertTrue(UserTokenStore.getInstance(activity).isLoggedIn());
        call("leaveAppCallbackHandler");
        assertFalse(UserTokenStore.getInstance(activity).isLoggedIn());
    }

    @Test
    public void storePhoneMailAndVideoLinksLeaveTheWebView() {
        open(null);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Each store, phone, mail or video link is taken out of the WebView and opened with
        // ACTION_VIEW using the same data string.
        for (String link : new String[]{"market://details?id=x", "tel:123", "mailto:a@b.c", "vnd:youtube:v"}) {
            assertTrue(link, client.shouldOverrideUrlLoading(web, link));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link, intent.getDataString());
        }
        // with no app for the link, the WebView keeps it and the app goes on
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void onlyTheTopScreenRunsChatEventsAndIncompleteOnesDoNothing() {
        open(null);
        pageLoaded();
        String page = url();
        // A 3001 event without data and a 3002 event both leave the page as it is. Only a 3001
        // event carrying a message makes the page load its script.
        Bundle chat = what(3001, "x", null);
        broadcast(chat);
        Bundle reject = what(3002, "x", null);
        reject.putString("bundle.data", "r");
        reject.putString("bundle.data2", "q");
        broadcast(reject);
        assertEquals(page, url());
        chat.putString("bundle.data", "hello");
        broadcast(chat);
        assertEquals("", url()); // the page script is a blank literal

        Bundle image = what(2003, "x", null);
        image.putString("bundle.data", "p1");
        // 2003 pushes another screen over the tabs. The tab WebView is set back to the page, and
        // the same chat event must not reach it while the tabs are not on top.
        activity.deliver(image);
        idle(0);
        web.loadUrl(page);
        broadcast(chat);
        assertEquals(page, url());
    }
}
