/*
 * Covers the user-data helpers. UserStatusManager posts online, offline and tab states, and only
 * for a logged-in user. UserTokenStore counts a login only when both the id and the token are
 * stored. PrefsHelper copies URIs to files, builds URLs, logs an analytics event, keeps sound and
 * vibrate settings and starts a mail chooser. Posts are observed through ApiClient log entries,
 * which need AppConfig.debugEnabled; posts strips their prefix so each entry reads as the url
 * followed by the query.
 */
package com.priverix.realtimetalk.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.priverix.realtimetalk.RealtimeTalkActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UserDataTest {
    /**
     * Expected start of a disconnection post: the url and the query up to the state, to which each
     * assertion appends the value sent.
     */
    private static final String DISCONNECTION = "aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL3VzZXJfZGlzY29ubmVjdGlvbi5waHA=, query: &state=";
    /**
     * Expected start of a state post, completed in the same way with the state value.
     */
    private static final String STATE = "aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL3N0YXRlX3VzZXIucGhw, query: &state=";
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppConfig.debugEnabled = false;
    }

    /** Url and query of each ApiClient post (its hidden url ends it in onCode(5003)). */
    private static List<String> posts() {
        List<String> posts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ApiClient")) {
            // Removes the logged method prefix so the entries can be compared with the constants
            // above.
            posts.add(item.msg.replace("requestPOST(), url: ", ""));
        }
        return posts;
    }

    @Test
    public void userStatusPostsStatesWhenLoggedInAndUpdateSkipsOffline() {
        AppConfig.debugEnabled = true;
        UserStatusManager status = UserStatusManager.getInstance(context);
        status.setOnline();
        status.setCurrentTab(0);
        // No user token has been saved yet, so neither setOnline nor setCurrentTab may post
        // anything.
        assertEquals(0, posts().size());

        UserTokenStore.getInstance(context).saveUserToken("u1", "t1");
        // With a token, setOnline posts a disconnection query with state 1 and setOffline posts
        // one with state 0.
        status.setOnline();
        status.setOffline();
        // Six tab numbers produce only five state posts in the expected list, so not every tab
        // number sends a post.
        for (int tab = 0; tab <= 5; tab++) status.setCurrentTab(tab);
        // Nothing stored yet counts as offline, which is not sent again.
        status.updateUserStatus();
        assertEquals(Arrays.asList(DISCONNECTION + "1", DISCONNECTION + "0", STATE + "-1", STATE + "-2",
                STATE + "-5", STATE + "-3", STATE + "-4"), posts());

        status.pinUserStatus();
        // pinUserStatus is expected to leave the "Check.User.Status" flag set to true in the
        // preferences.
        assertTrue(PrefsHelper.getPrefs(context).getBoolean("Check.User.Status", false));
    }

    @Test
    public void tokenStoreNeedsBothValues() {
        UserTokenStore store = UserTokenStore.getInstance(context);
        assertFalse(store.isLoggedIn());
        assertNull(store.buildUserTokenQuery());
        assertNull(store.getUserTokenMap());
        // A stored user id without a token must still count as logged out.
        PrefsHelper.getPrefs(context).edit().putString(store.userIdKey, "u1").commit();
        assertFalse(store.isLoggedIn());

        assertTrue(store.saveUserToken("u1", "t1"));
        assertTrue(store.isLoggedIn());
        // The query's format and the map's keys are blank hidden literals.
        assertEquals("", store.buildUserTokenQuery());
        assertTrue(store.getUserTokenMap().containsValue("t1"));
        // The locale parameters are expected from the test environment's default locale, which
        // gives "US" and "en".
        assertEquals("app_loc=US&app_lang=en", store.getAppLocParams());

        // Removing the token ends the login, and the token map goes back to null.
        store.removeUserToken();
        assertFalse(store.isLoggedIn());
        assertNull(store.getUserTokenMap());
    }

    @Test
    public void prefsHelperFilesEventsSoundAndMail() throws Exception {
        RealtimeTalkActivity activity = Robolectric.setupActivity(RealtimeTalkActivity.class);
        PrefsHelper helper = PrefsHelper.getInstance();

        File image = new File(activity.getCacheDir(), "crop.jpg");
        byte[] bytes = {1, 2, 3, 4};
        Files.write(image.toPath(), bytes);
        Uri fileUri = Uri.fromFile(image);
        // A file URI is expected to return the very same file, with no copy made.
        assertEquals(image, helper.copyUriToFile(activity, activity.getContentResolver(), fileUri));
        Uri contentUri = FileProvider.getUriForFile(activity, "com.priverix.realtimetalk.provider", image);
        // A content URI from the FileProvider must be copied into a different file that holds the
        // same bytes.
        File copy = helper.copyUriToFile(activity, activity.getContentResolver(), contentUri);
        assertNotEquals(image, copy);
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        // The extension is expected to come from the file name, "crop.jpg" giving "jpg".
        assertEquals("jpg", helper.getUriExtension(activity, fileUri));

        UserTokenStore.getInstance(activity).saveUserToken("u1", "t1");
        // The URL is built only after a login; the two arguments appear as query values in the
        // order they are passed.
        assertEquals("aHR0cDovL2Nyb3NzdG9vbi5jb20vY2hhdHRpbmcvc25fdmlldy5waHA=?&=sn1&=s",
                helper.buildSnViewUrl(activity, "sn1", "s"));

        helper.sendSelectContent(activity, "42", "show_profile");
        // The analytics event is read from the first entry logged under "FA"; it must hold the
        // item id and content type and no "bundle." keys.
        String event = ShadowLog.getLogsForTag("FA").get(0).msg;
        assertTrue(event, event.contains("select_content") && event.contains("item_id=42")
                && event.contains("content_type=show_profile") && !event.contains("bundle."));

        assertNotNull(helper.getNotificationUri(activity));
        // The string "false" for sound clears the notification URI, while an empty vibrate value
        // leaves vibrate on.
        helper.saveSoundVibrate(activity, "false", "");
        assertNull(helper.getNotificationUri(activity));
        assertTrue(helper.hasVibrate(activity));
        // An empty sound value leaves sound off here, and a vibrate value that is neither "true"
        // nor empty, such as "maybe", turns vibrate off.
        helper.saveSoundVibrate(activity, "", "maybe");
        assertFalse(helper.hasSound(activity));
        assertFalse(helper.hasVibrate(activity));
        // With a null vibrate value, sound stays off even though the sound value is "true".
        helper.saveSoundVibrate(activity, "true", null);
        assertFalse(helper.hasSound(activity));

        helper.sendEmail(activity, "Subject", "Body");
        // sendEmail must start a chooser whose wrapped intent is an ACTION_SENDTO mailto carrying
        // the subject and body as extras.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send e-mail with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
