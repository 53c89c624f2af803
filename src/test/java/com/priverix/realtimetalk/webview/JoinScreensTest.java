/*
 * Covers the screens shown before the main tabs. These are the first page of a fresh launch, the
 * launch screen's permission request when a token is saved, and the join page opened by message
 * 2001. Each test starts the activity with an optional intent, reads the tag of the fragment in
 * R.id.act_content, and calls page callbacks through MainTabTest.bridge. The after-hook reuses
 * MainTabTest.reset, so debug and billing state are cleared between tests.
 */
package com.priverix.realtimetalk.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.RealtimeTalkActivity;
import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.data.DeviceInfo;
import com.priverix.realtimetalk.data.FcmData;
import com.priverix.realtimetalk.data.UserTokenStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JoinScreensTest {
    /**
     * The permissions the launch screen asks for, in this order. assertArrayEquals compares order,
     * so reordering the request would fail the test.
     */
    private static final String[] BASE = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private RealtimeTalkActivity activity;

    @After
    public void reset() throws Exception {
        new MainTabTest().reset();
    }

    private static void idle(long ms) {
        MainTabTest.idle(ms);
    }

    /**
     * setup() takes the activity through create, start and resume. idle(0) then runs the work
     * those steps posted.
     */
    private void start(Intent intent) {
        activity = Robolectric.buildActivity(RealtimeTalkActivity.class, intent).setup().get();
        idle(0);
    }

    private String top() {
        return activity.getFragmentManager().findFragmentById(R.id.act_content).getTag();
    }

    /**
     * Returns whichever R.id.webview the activity's view tree finds, so the result follows the
     * screen that is currently shown.
     */
    private WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    private void call(String name, Object... args) throws Exception {
        MainTabTest.bridge(webView(), "cmVhbHRpbWV0YWxr", name, args);
    }

    @Test
    public void joinAcceptPageThenAcceptOrUnderAge() throws Exception {
        start(null);
        String url = shadowOf(webView()).getLastLoadedUrl();
        // With no saved token the first page is loaded, and its URL ends with "?" followed by the
        // location params.
        assertTrue(url, url.endsWith("?" + UserTokenStore.getInstance(activity).getAppLocParams()));
        call("underAgeCallbackHandler");
        assertTrue(activity.isFinishing());
        // Keeps this page's WebView, so its bridge can be called again after accept has replaced
        // the screen.
        WebView join = webView();
        call("acceptCallbackHandler");
        assertEquals("LaunchFragment", top());
        // a second accept from the page, after the screen has gone, changes nothing
        MainTabTest.bridge(join, "cmVhbHRpbWV0YWxr", "acceptCallbackHandler");
        assertEquals("LaunchFragment", top());
    }

    @Test
    public void noConnectionErrorShowsDialogWhoseButtonFinishes() {
        start(null);
        WebView webView = webView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The timed-out load raises no dialog. The name-resolution failure raises a dialog that
        // cannot be cancelled and replaces the page with empty HTML. Its positive button finishes
        // the activity.
        client.onReceivedError(webView, -8, "net::ERR_TIMED_OUT", "x");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "x");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("<html><head></head><body></body></html>", shadowOf(webView).getLastLoadData().data);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loggedInLaunchAsksPermissionsThenOpensJoinPageWithPayload() {
        // A saved token makes the launch screen ask for permissions instead of showing the first
        // page.
        UserTokenStore.getInstance(RuntimeEnvironment.getApplication()).saveUserToken("u1", "t1");
        FcmData fcm = new FcmData();
        fcm.setMessageType(1);
        start(new Intent().putExtra("bundle.fcm", fcm));
        assertEquals("LaunchFragment", top());
        // Robolectric records the permission request as an activity started for result, with the
        // requested names in this extra.
        assertArrayEquals(BASE, shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        LaunchFragment launch = (LaunchFragment) activity.getSupportFragmentManager().findFragmentByTag("LaunchFragment");
        // With both permissions granted, idle(500) lets the delayed switch run. JoinWebFragment
        // then receives the same FcmData under bundle.fcm, so message type 1 is carried through.
        launch.onRequestPermissionsResult(9901, BASE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle(500);
        assertEquals("JoinWebFragment", top());
        FcmData passed = activity.getSupportFragmentManager().findFragmentByTag("JoinWebFragment").getArguments().getParcelable("bundle.fcm");
        assertEquals(1, passed.getMessageType());
    }

    @Test
    public void refusedPermissionClosesAppAndEmptyResultDoesNot() {
        UserTokenStore.getInstance(RuntimeEnvironment.getApplication()).saveUserToken("u1", "t1");
        start(null);
        LaunchFragment launch = (LaunchFragment) activity.getSupportFragmentManager().findFragmentByTag("LaunchFragment");
        // An empty grant array does not close the app. A single denial among the two results
        // finishes the activity.
        launch.onRequestPermissionsResult(9901, BASE, new int[0]);
        assertFalse(activity.isFinishing());
        launch.onRequestPermissionsResult(9901, BASE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void joinPageLoadsWithParamsAndItsBridgeLogsIn() throws Exception {
        start(null);
        Bundle join = new Bundle();
        join.putInt("bundle.what", 2001);
        activity.deliver(join);
        idle(0);
        // idle(0) runs immediate work, and idle(300) moves the clock on so the delayed screen
        // switch can happen.
        idle(300);
        WebView webView = webView();
        String url = shadowOf(webView).getLastLoadedUrl();
        // The join page's query is the device query string, then "&", then the location params.
        assertTrue(url, url.endsWith("?" + DeviceInfo.getInstance().buildQueryString(activity) + "&"
                + UserTokenStore.getInstance(activity).getAppLocParams()));
        // A link to another site is taken out of the WebView. It is opened by an external activity
        // with the same data string.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/x"));
        assertEquals("https://other.example/x", shadowOf(activity).getNextStartedActivity().getDataString());

        call("reinstallAppCallbackHandler");
        Intent store = shadowOf(activity).getNextStartedActivity();
        // Reinstall opens a chooser that wraps a view intent for this app's Play Store page.
        assertEquals(Intent.ACTION_CHOOSER, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.priverix.realtimetalk",
                ((Intent) store.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        call("emailCallbackHandler", "name", "body");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        AppConfig.debugEnabled = true;
        call("updateFcmTokenCallbackHandler");
        // Login stores the token passed in, and the token id must be t1 afterwards.
        call("loginCallbackHandler", "u1", "t1", "name", "birthday", "plan", "adToken", "key");
        assertEquals("t1", UserTokenStore.getInstance(activity).getTokenId());
        // the FCM token goes to the server; its hidden url ends the call in onCode
        assertTrue(ShadowLog.getLogsForTag("FcmTokenManager").toString().contains("errorCode: 5003"));
        AppConfig.debugEnabled = false;

        call("underAgeCallbackHandler");
        assertTrue(activity.isFinishing());
    }
}
