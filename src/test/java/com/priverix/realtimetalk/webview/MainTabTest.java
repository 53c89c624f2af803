package com.priverix.realtimetalk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.RealtimeTalkActivity;
import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.data.FcmData;
import com.priverix.realtimetalk.data.UserTokenStore;
import com.priverix.realtimetalk.inapp.InAppBillingManager;

import java.io.File;
import java.lang.reflect.Field;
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
    private WebView webView;
    private TabLayout tabLayout;

    @After
    public void tearDown() throws Exception {
        AppConfig.debugEnabled = false;
        Field billing = InAppBillingManager.class.getDeclaredField("instance");
        billing.setAccessible(true);
        billing.set(null, null);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Logged in, the activity shows the main tabs (2002, with the given FCM payload). */
    private void open(FcmData fcm) {
        UserTokenStore.getInstance(RuntimeEnvironment.getApplication()).saveUserToken2("u1", "t1");
        activity = Robolectric.setupActivity(RealtimeTalkActivity.class);
        idle(0);
        activity.deliver(what(2002, fcm));
        idle(0);
        idle(300);
        tabs = (MainTabFragment) activity.f().a("MainTabFragment");
        webView = tabs.getView().findViewById(R.id.webview);
        tabLayout = tabs.getView().findViewById(R.id.tab_layout);
    }

    private static Bundle what(int what, android.os.Parcelable fcm) {
        Bundle bundle = new Bundle();
        bundle.putInt("bundle.what", what);
        bundle.putParcelable("bundle.fcm", fcm);
        return bundle;
    }

    private String url() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private String top() {
        return activity.getFragmentManager().findFragmentById(R.id.act_content).getTag();
    }

    private void pageLoaded() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url());
        idle(300);
    }

    private void select(int tab) {
        tabLayout.getTabAt(tab).getCustomView().performClick();
    }

    private int icon(int tab) {
        ImageView view = tabLayout.getTabAt(tab).getCustomView().findViewById(R.id.tabview_image);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private int badge(int tab) {
        return tabLayout.getTabAt(tab).getCustomView().findViewById(R.id.tabview_newmsg).getVisibility();
    }

    private void broadcast(Bundle bundle) {
        LocalBroadcastManager.getInstance(activity).a(new Intent("intent.python.code").putExtras(bundle));
        idle(0);
    }

    private Object call(String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("cmVhbHRpbWV0YWxr");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(bridge, args);
                idle(0);
                return bridge;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        float far = 200 * view.getResources().getDisplayMetrics().density;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, far, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, far, 0));
    }

    @Test
    public void tabsLoadTheirPagesSwitchIconsShowBadgesAndRefresh() {
        FcmData fcm = new FcmData();
        fcm.setMessageType(2);
        open(fcm);
        String first = url();
        assertTrue(first, first.endsWith("?"));
        pageLoaded();
        // the type-2 payload runs the page's chat callback (its script text stays hidden)
        assertEquals("amF2YXNjcmlwdDpvblJlY2VpdmVkQ2hhdEJ5RkNNKCclcycsJyVzJyk=", url());

        select(1);
        String second = url();
        assertTrue(second, second.endsWith("?") && !second.equals(first));
        assertEquals(R.drawable.ic_chat_s, icon(1));
        select(4);
        assertTrue(url(), url().endsWith("?&sound=true&vibrate=true"));
        assertEquals(R.drawable.ic_chat_u, icon(1));
        assertEquals(R.drawable.ic_settings_s, icon(4));

        Bundle badge = what(3008, null);
        badge.putInt("bundle.data", 2);
        broadcast(badge);
        badge.putInt("bundle.data", 3);
        broadcast(badge);
        assertEquals(View.VISIBLE, badge(2));
        assertEquals(View.INVISIBLE, badge(3));
        select(2);
        assertEquals(View.INVISIBLE, badge(2));

        pageLoaded();
        String page = url();
        pull(activity.findViewById(R.id.refresh));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(page, url());
    }

    @Test
    public void bridgeSettingsPicksUploadRoutesAndLeave() throws Exception {
        open(null);
        pageLoaded();
        call("setSoundAtFcmNotification", "false", "true");
        select(4);
        assertTrue(url(), url().endsWith("&sound=false&vibrate=true"));
        call("emailCallbackHandler", "title", "text");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // camera: refused permission -> toast; granted -> capture into a provider file
        call("photo_cameraCallbackHandler");
        tabs.onRequestPermissionsResult(9902, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_camera), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        call("album_cameraCallbackHandler");
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // album pick -> crop screen (2007) -> cropped image (2008) -> upload ends in onCode
        call("photo_albumCallbackHandler");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File image = File.createTempFile("crop", ".jpg");
        Uri uri = Uri.fromFile(image);
        tabs.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(uri));
        idle(0);
        assertEquals("CropImageFragment", top());
        AppConfig.debugEnabled = true;
        Bundle cropped = what(2008, null);
        cropped.putParcelable("bundle.data", uri);
        String page = url();
        activity.deliver(cropped);
        assertTrue(ShadowLog.getLogsForTag("WebBridge").toString().contains("errorCode: 5003"));
        assertEquals(page, url());
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        AppConfig.debugEnabled = false;

        call("reloadPageCallbackHandler");
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        InAppBillingManager.attachActivity(activity).checkPurchasedItems("key", "a", "b", "c", "d");
        call("inappCallbackHandler");
        assertNotNull(activity.f().a("InAppsDialogFragment"));

        String[][] routes = {{"user_imageCallbackHandler", "UserImageFragment"},
                {"user_profileCallbackHandler", "ChatWebFragment2"}};
        for (String[] route : routes) {
            call(route[0], "p1");
            assertEquals(route[1], top());
        }
        call("enter_chatCallbackHandler", "r1", "p1", "name", "thumb");
        assertEquals("RoomDetailFragment", top());
        activity.onBackPressed();
        idle(300);
        webView = tabs.getView().findViewById(R.id.webview);
        call("instantsubCallbackHandler", "p1");
        assertEquals("ChatWebFragment", top());

        call("existAppCallbackHandler");
        assertTrue(activity.isFinishing());
        assertTrue(UserTokenStore.getInstance(activity).isLoggedIn());
        call("leaveAppCallbackHandler");
        assertFalse(UserTokenStore.getInstance(activity).isLoggedIn());
    }

    @Test
    public void onlyTheTopScreenRunsChatEventsAndIncompleteOnesDoNothing() {
        open(null);
        pageLoaded();
        String page = url();
        Bundle chat = what(3001, null);
        broadcast(chat);
        Bundle reject = what(3002, null);
        reject.putString("bundle.data", "r");
        reject.putString("bundle.data2", "q");
        broadcast(reject);
        assertEquals(page, url());
        chat.putString("bundle.data", "hello");
        broadcast(chat);
        // the page script stays hidden: a blank literal
        assertEquals("", url());

        Bundle image = what(2003, null);
        image.putString("bundle.data", "p1");
        activity.deliver(image);
        idle(0);
        webView.loadUrl(page);
        broadcast(chat);
        assertEquals(page, url());
    }
}
