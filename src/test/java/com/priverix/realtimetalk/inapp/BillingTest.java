/*
 * Drives InAppBillingManager through setup, the inventory query, the purchase flow, payload
 * checks, saving and confirming items, and the error popups for each failure. setUp builds the
 * activity and replaces the process-wide manager with a new one attached to it; tearDown clears
 * the manager again so no test sees another test's state. IabHelper.recordPurchase queues
 * purchases that the store later reports. Results are read from the latest AlertDialog message,
 * from saved items and from counts of RealtimeIabHelper log lines. The static helpers are public
 * so other test classes can reuse them.
 */
package com.priverix.realtimetalk.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.RealtimeTalkActivity;
import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.data.PrefsHelper;
import com.priverix.realtimetalk.data.StringDecoder;
import com.priverix.realtimetalk.webview.MainTabTest;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Product ids are used as they stand; ADS_FREE is expected to fill the primary slot and
     * VIEW_PHOTO the secondary one.
     */
    public static final String ADS_FREE = "YWRzX2ZyZWU=", VIEW_PHOTO = "dmlld19waG90bw==";
    RealtimeTalkActivity activity;
    InAppBillingManager billing;

    /** The manager is a process singleton; each test starts with a fresh one and leaves none. */
    public static void reset() throws Exception {
        // Clears the private static instance by reflection, so the next attachActivity call must
        // create a new manager.
        Field f = InAppBillingManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Builds the purchase JSON; the order id is always "o9", while time, token and state decide
     * whether the item counts (see itemRules).
     */
    public static Purchase purchase(String id, long time, String token, int state, String payload) throws Exception {
        return new Purchase("{\"productId\":\"" + id + "\",\"orderId\":\"o9\",\"purchaseTime\":" + time
                + ",\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + state
                + ",\"developerPayload\":\"" + payload + "\"}");
    }

    public static PayloadItem payload(String id, String payload) {
        PayloadItem item = new PayloadItem();
        item.setProductId(id);
        item.setPayload(payload);
        return item;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    String popup() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static long confirmations() {
        // Each failed confirmation logs this exact line once, so the count equals the number of
        // confirmation attempts.
        return ShadowLog.getLogsForTag("RealtimeIabHelper").stream()
                .filter(l -> l.msg.equals("confirmInappItem(), onError: 5003")).count();
    }

    /** Calls a method of a page bridge as the page's JavaScript does. */
    void deliver(int what) {
        // Only the "bundle.what" code is set; looping afterwards runs whatever the activity posted
        // while handling it.
        Bundle bundle = new Bundle();
        bundle.putInt("bundle.what", what);
        activity.deliver(bundle);
        idle();
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(RealtimeTalkActivity.class);
        idle();
        // The reset happens after the activity exists, so attachActivity builds a manager bound to
        // this activity instead of reusing an earlier one.
        reset();
        billing = InAppBillingManager.attachActivity(activity);
    }

    @After
    public void tearDown() throws Exception {
        AppConfig.debugEnabled = false;
        reset();
    }

    /** main-tab in-app callback -> setup -> inventory -> in-apps dialog; login gives the key. */
    @Test
    public void inAppCallbackSetsUpBillingAndShowsInApps() throws Throwable {
        deliver(2002);
        // Before login there is no billing helper: the callback does nothing.
        MainTabTest.bridge(activity.findViewById(R.id.webview), "cmVhbHRpbWV0YWxr", "inappCallbackHandler");
        idle();
        // With no billing helper the in-app dialog must not appear.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("InAppsDialogFragment"));
        // An activity result with RESULT_OK (-1) and no data reaches the activity before login;
        // the test only requires that it does not throw.
        shadowOf(activity).callOnActivityResult(9001, -1, null);

        deliver(2001);
        // Recorded before login, so the inventory query started by the login callback finds this
        // purchase.
        IabHelper.recordPurchase(purchase(ADS_FREE, 1000, "tk", 0, "p1"));
        // The login callback's last argument carries the key that billing setup uses.
        MainTabTest.bridge(activity.findViewById(R.id.webview), "cmVhbHRpbWV0YWxr", "loginCallbackHandler", "u1", "t1", "", "o1", "", "o2", "key");
        deliver(2002);
        MainTabTest.bridge(activity.findViewById(R.id.webview), "cmVhbHRpbWV0YWxr", "inappCallbackHandler");
        idle();
        assertTrue(((android.support.v7.app.AppCompatDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("InAppsDialogFragment")).getDialog().isShowing());
        // The inventory held an ad-free purchase, but its product ids are blank literals: not restored.
        assertFalse(billing.hasAdsFree());
    }

    /** a purchase is checked against its payload, sorted, saved and sent for confirmation. */
    @Test
    public void purchaseFlow() throws Exception {
        AppConfig.debugEnabled = true;
        // Stores the key and the values that later purchases check against, without starting
        // setup.
        billing.checkPurchasedItems("key", "", "o1", "", "o2");
        // Not set up yet: setup and inventory run first, then the flow, which the store ends unpaid.
        billing.startPurchase(payload(ADS_FREE, "p1"));
        idle();
        // The store ends this first flow unpaid, and that must show the user-cancel popup.
        assertEquals(activity.getString(R.string.error_user_cancel_billing), popup());

        // The purchase's payload "other" differs from the requested "p1", so it is rejected with
        // the invalid-payload popup and nothing is saved.
        IabHelper.recordPurchase(purchase(ADS_FREE, 1000, "tk", 0, "other"));
        billing.startPurchase(payload(ADS_FREE, "p1"));
        idle();
        assertEquals(activity.getString(R.string.error_invalid_payload), popup());
        assertFalse(billing.hasAdsFree());
        assertNull(billing.loadInAppItem(ADS_FREE));

        // A matching payload, "p1" on both sides, makes the item count: the ad-free flag is set
        // and the item is saved.
        IabHelper.recordPurchase(purchase(ADS_FREE, 1000, "tk", 0, "p1"));
        billing.startPurchase(payload(ADS_FREE, "p1"));
        idle();
        assertTrue(billing.hasAdsFree());
        InAppItem saved = billing.loadInAppItem(ADS_FREE);
        // The saved item's fields come straight from the purchase JSON: time 1000, order "o9",
        // token "tk", state 0, payload "p1".
        assertEquals("Id: YWRzX2ZyZWU=, Date: 1000, Order Id: o9, pToken: tk, pState: 0, payload: p1",
                saved.toString());
        // The confirmation url is hidden, so the request ends in 5003.
        assertEquals(1, confirmations());

        // Retrying sends the saved item for confirmation again, so the count goes from 1 to 2.
        billing.retryPurchase(saved);
        assertEquals(2, confirmations());

        // dispose drops the answers not yet delivered.
        ShadowAlertDialog.reset();
        billing.startPurchase(payload(VIEW_PHOTO, "p2"));
        billing.dispose();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** setup, inventory, purchase and retry failures each show their own popup. */
    @Test
    public void errorPopups() throws Exception {
        billing.checkPurchasedItems("key", "", "o1", "", "o2");
        // A saved item the inventory does not hold cannot be confirmed.
        InAppItem item = new InAppItem();
        item.setProductId(ADS_FREE);
        // The inventory was never queried in this test, so the item is not found and the retry
        // fails with the confirmation popup.
        billing.retryPurchase(item);
        idle();
        assertEquals(activity.getString(R.string.error_failed_confirm_inapp), popup());

        // The private listeners are taken by reflection and fed failure results directly, so each
        // popup is tested without making IabHelper fail.
        Field f = InAppBillingManager.class.getDeclaredField("setupListener");
        f.setAccessible(true);
        ((IabHelper.OnIabSetupFinishedListener) f.get(billing)).onIabSetupFinished(new IabResult(3, ""));
        assertEquals(activity.getString(R.string.error_not_billing), popup());
        // Both checks expect the same message, so the earlier dialog is cleared; otherwise the
        // second check could pass on the first popup.
        ShadowAlertDialog.reset();
        f = InAppBillingManager.class.getDeclaredField("inventoryListener");
        f.setAccessible(true);
        ((IabHelper.OnQueryInventoryFinishedListener) f.get(billing)).onQueryInventoryFinished(new IabResult(6, ""), null);
        assertEquals(activity.getString(R.string.error_not_billing), popup());

        // PurchaseListener is an inner class, so it is created on the manager; result 7 must show
        // the already-owned popup.
        billing.new PurchaseListener().onIabPurchaseFinished(new IabResult(7, ""), null);
        assertEquals(activity.getString(R.string.error_item_already_owned), popup());
        // Result 6 gives the generic billing-failure popup instead.
        billing.new PurchaseListener().onIabPurchaseFinished(new IabResult(6, ""), null);
        assertEquals(activity.getString(R.string.error_failed_billing), popup());
    }

    /** Rules: a purchase counts only with a date, a token and state 0; ids sort into slots; saved values. */
    @Test
    public void itemRules() throws Exception {
        // A purchase counts only with a non-zero time, a non-empty token and state 0; each of the
        // next three lines breaks exactly one of these rules.
        assertTrue(billing.parsePurchase(purchase(ADS_FREE, 1, "t", 0, "")).isPrimaryProduct());
        assertFalse(billing.parsePurchase(purchase(ADS_FREE, 0, "t", 0, "")).isKnownProduct());
        assertFalse(billing.parsePurchase(purchase(ADS_FREE, 1, "", 0, "")).isKnownProduct());
        assertFalse(billing.parsePurchase(purchase(ADS_FREE, 1, "t", 1, "")).isKnownProduct());

        InAppInfo info = new InAppInfo();
        InAppItem photo = billing.parsePurchase(purchase(VIEW_PHOTO, 1, "t", 0, ""));
        InAppItem ads = billing.parsePurchase(purchase(ADS_FREE, 1, "t", 0, ""));
        // Items sort into slots by product id whatever the order they arrive in; the unknown id
        // "other" changes neither slot.
        info.sortItem(photo);
        info.sortItem(ads);
        info.sortItem(billing.parsePurchase(purchase("other", 1, "t", 0, "")));
        assertEquals(ads, info.getPrimaryItem());
        assertEquals(photo, info.getSecondaryItem());

        PrefsHelper.getPrefs(activity).edit()
                .putString(StringDecoder.encode(ADS_FREE), ADS_FREE + "||x||o||t||0||p").apply();
        assertNull(billing.loadInAppItem(ADS_FREE));
    }
}
