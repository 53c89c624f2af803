/*
 * Robolectric tests for three web-page screens that the activity opens from delivered bundles: the
 * user image screen (2003), the profile screen (2004) and the instant message screen (2006). Each
 * test logs in through start() and delivers bundles whose "bundle.what" code picks the screen. It
 * then lets the main looper run and checks the top fragment found by top(), the url last loaded
 * into its WebView, the toolbar, a freshly built options menu and the "FA" log lines. Page
 * callbacks go through MainTabTest.bridge. The helpers are static and package-visible, so
 * RoomDetailTest reuses start, idle and top.
 */
package com.priverix.realtimetalk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.RealtimeTalkActivity;
import com.priverix.realtimetalk.data.EnterRoomData;
import com.priverix.realtimetalk.data.UserTokenStore;
import com.priverix.realtimetalk.inapp.InAppBillingManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    /** The activity logged in, on the main tabs that open these screens. */
    static ActivityController<RealtimeTalkActivity> start() {
        // setup() takes the activity through create, start and resume, and idle(0) then runs the
        // work posted during those steps before the token is saved.
        ActivityController<RealtimeTalkActivity> controller =
                Robolectric.buildActivity(RealtimeTalkActivity.class).setup();
        idle(0);
        // The token for user "me" is saved before 2002 is delivered, and the 300 ms idle
        // afterwards lets delayed work posted for 2002 run before callers inspect fragments.
        UserTokenStore.getInstance(controller.get()).saveUserToken("me", "tok");
        controller.get().deliver(what(2002, null));
        idle(300);
        return controller;
    }

    static void idle(long ms) {
        // Runs every task already due, then advances the paused main looper's clock by ms and runs
        // what falls due in that span; idle(0) only drains what is queued now.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Bundle what(int what, String data) {
        // Builds the bundle that deliver() takes: the code under "bundle.what" and the data under
        // "bundle.data", where a null data is stored as null.
        Bundle bundle = new Bundle();
        bundle.putInt("bundle.what", what);
        bundle.putString("bundle.data", data);
        return bundle;
    }

    static Fragment top(RealtimeTalkActivity activity) {
        // Takes the tag of the framework fragment shown in act_content and looks that tag up on
        // the support manager; with the stub FragmentManager in this document, that lookup returns
        // the owner wrapped by the framework fragment.
        return activity.getSupportFragmentManager().findFragmentByTag(activity.getFragmentManager()
                .findFragmentById(R.id.act_content).getTag());
    }

    static WebView web(RealtimeTalkActivity activity) {
        // Throws NullPointerException when the top fragment has no view.
        return top(activity).getView().findViewById(R.id.webview);
    }

    /** Calls the page bridge as the page's JavaScript does. */
    static boolean logged(String text) {
        // True when any message logged under tag "FA" contains text; entries accumulate within a
        // test, so a match from an earlier step also counts.
        return ShadowLog.getLogsForTag("FA").stream().anyMatch(l -> l.msg.contains(text));
    }

    static Menu menu(RealtimeTalkActivity activity) {
        // Each call builds a new RoboMenu that the activity's options-panel callback fills, so the
        // items reflect the screen's state at the moment of the call.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** 2003 loads the image page (hidden format), logs select_content, shows the toolbar with
     * no title; enter-chat opens 2005; home goes back and restores the hidden toolbar. */
    @Test
    public void userImageScreen() throws Exception {
        RealtimeTalkActivity activity = start().get();
        activity.deliver(what(2101, null));
        activity.deliver(what(2003, "c1"));
        idle(300);
        Fragment screen = top(activity);
        // The expected string is compared verbatim with the last url that the shadow WebView
        // recorded.
        assertEquals("JXM/Y29kZT0lcyYlcyYlcw==", shadowOf(web(activity)).getLastLoadedUrl());
        assertTrue(logged("content_type=show_big_pic, item_id=c1"));
        ActionBar bar = activity.getActionBar();
        assertTrue(bar.isShowing());
        // The masked value is 0 only when the title flag is off, whatever the other display
        // options are.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);

        // The four bridge arguments become the room id, title, url and user id, in that order, as
        // the next assertion spells out.
        MainTabTest.bridge(web(activity), "cmVhbHRpbWV0YWxr", "enter_chatCallbackHandler", "r1", "u1", "Ann", "t1");
        EnterRoomData room = top(activity).getArguments().getParcelable("bundle.data");
        assertEquals("r1 u1 Ann t1", room.getRoomId() + " " + room.getRoomTitle() + " "
                + room.getRoomUrl() + " " + room.getUserId());
        // Going back from the chat screen must return to the same image fragment instance, so the
        // check uses == rather than the type.
        activity.onBackPressed();
        idle(300);
        assertTrue(top(activity) == screen);
        // Home leaves the image screen for the main tabs, and the same ActionBar object is checked
        // to be hidden again.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle(0);
        assertTrue(top(activity) instanceof MainTabFragment);
        assertFalse(bar.isShowing());
    }

    /** 2004 loads the (blank, hidden) profile page and logs select_content; chat and message
     * actions run their scripts; 2106 acts only on a loaded page; reject chat / reject message
     * hide their items; the in-app bridge shows the in-apps list. */
    @Test
    public void profileScreen() throws Exception {
        RealtimeTalkActivity activity = start().get();
        Bundle args = what(2004, "u2");
        args.putBoolean("bundle.data2", true);
        activity.deliver(args);
        idle(300);
        WebView web = web(activity);
        // The profile page is expected to record an empty url.
        assertEquals("", shadowOf(web).getLastLoadedUrl());
        assertTrue(logged("content_type=show_profile, item_id=u2"));
        // Trace by item: a resource id (> 1) clicks that menu item and expects ""; 0 delivers 2106
        // on a page that never reported finished, so about:blank stays; 1 first reports the page
        // finished, then 2106 expects "".
        for (int item : new int[]{R.id.action_chat, R.id.action_message, 0, 1}) {
            // Reloading about:blank first makes each pass's assertion depend only on what that
            // pass loads.
            web.loadUrl("about:blank");
            if (item > 1) shadowOf(activity).clickMenuItem(item);
            if (item == 1) shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
            if (item < 2) activity.deliver(what(2106, null));
            assertEquals(item == 0 ? "about:blank" : "", shadowOf(web).getLastLoadedUrl());
        }

        // A fresh menu() before and after each callback shows the removal; removing chat leaves
        // the message item in place until its own callback runs.
        assertNotNull(menu(activity).findItem(R.id.action_chat));
        MainTabTest.bridge(web, "", "rejectChatCallbackHandler");
        assertNull(menu(activity).findItem(R.id.action_chat));
        assertNotNull(menu(activity).findItem(R.id.action_message));
        MainTabTest.bridge(web, "", "rejectMsgCallbackHandler");
        assertNull(menu(activity).findItem(R.id.action_message));

        // billing is set up by the login bridge (JoinWebFragment) before any profile shows
        InAppBillingManager.attachActivity(activity).checkPurchasedItems("key", "a", "1", "b", "2");
        MainTabTest.bridge(web, "", "inappCallbackHandler");
        // The in-apps dialog is found by its tag on the support manager.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("InAppsDialogFragment"));
    }

    /** 2006 without a search id goes back; with one it loads the page (hidden format),
     * shows the 50 dp banner below the page, runs the disable-profile script after a load when
     * asked; profile -> 2004. */
    @Test
    public void instantMessageScreen() throws Exception {
        RealtimeTalkActivity activity = start().get();
        // Without a search id, 2006 opens nothing, and the main tabs stay on top.
        activity.deliver(what(2006, null));
        idle(300);
        assertTrue(top(activity) instanceof MainTabFragment);

        Bundle args = what(2006, "p1");
        // bundle.data4 asks for the disable-profile script once a page has loaded.
        args.putBoolean("bundle.data4", true);
        activity.deliver(args);
        idle(300);
        WebView web = web(activity);
        assertEquals("JXM/c2VhcmNoX2lkPSVzJiVzJiVz", shadowOf(web).getLastLoadedUrl());
        ViewGroup banner = top(activity).getView().findViewById(R.id.banner_container);
        assertTrue(banner.getChildAt(0).isShown());
        // The expected height is 50 dp in pixels; for example, a density of 1.5 gives
        // Math.round(75.0) = 75.
        assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), banner.getHeight());
        // The page area beside the banner must keep a positive height.
        assertTrue(top(activity).getView().findViewById(R.id.refresh).getHeight() > 0);
        // Reporting a finished load makes the screen load the script, which becomes the last
        // loaded url.
        shadowOf(web).getWebViewClient().onPageFinished(web, "x");
        assertEquals("amF2YXNjcmlwdDpkaXNhYmxlU2hvd1Byb2ZpbGUoKQ==", shadowOf(web).getLastLoadedUrl());

        // The profile callback for "u3" replaces the top fragment with a UserProfileFragment whose
        // "bundle.data" argument is "u3".
        MainTabTest.bridge(web, "cmVhbHRpbWV0YWxr", "user_profileCallbackHandler", "u3");
        assertEquals("u3", ((UserProfileFragment) top(activity)).getArguments().getString("bundle.data"));
    }
}
