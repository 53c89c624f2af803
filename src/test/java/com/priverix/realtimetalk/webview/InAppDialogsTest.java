/*
 * Checks the in-app products list dialog and the single-product purchase dialog. Before each test
 * a fresh activity is set up, billing test state is reset, and InAppBillingManager is attached and
 * given five values through checkPurchasedItems. After each test debug is turned off and billing
 * is reset again, so static state does not carry over. Helpers deliver 'bundle.what' messages,
 * call a screen's in-app bridge callback the way page script would, and look up a dialog
 * fragment's AlertDialog.
 */
package com.priverix.realtimetalk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.TextView;

import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.RealtimeTalkActivity;
import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.inapp.BillingTest;
import com.priverix.realtimetalk.inapp.IabHelper;
import com.priverix.realtimetalk.inapp.InAppBillingManager;
import com.priverix.realtimetalk.inapp.InAppItem;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppDialogsTest {
    RealtimeTalkActivity activity;
    InAppBillingManager billing;

    /**
     * Runs the main looper tasks that are due. Deliveries, fragment transactions and dialog shows
     * are all posted, so each helper calls this before any assertion.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    void deliver(int what) {
        Bundle bundle = new Bundle();
        bundle.putInt("bundle.what", what);
        activity.deliver(bundle);
        idle();
    }

    /** The page's JavaScript calls the in-app callback of its screen's bridge. */
    void inAppCallback(String screen, String bridgeName) throws Exception {
        MainTabTest.bridge(activity.getSupportFragmentManager().findFragmentByTag(screen).getView().findViewById(R.id.webview), bridgeName, "inappCallbackHandler");
        idle();
    }

    /**
     * Finds the fragment by the dialog class's simple name used as its tag. If it is absent this
     * fails with a NullPointerException, and a different dialog type fails the casts.
     */
    AlertDialog dialog(Class<?> type) {
        return (AlertDialog) ((AppCompatDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName())).getDialog();
    }

    /**
     * A row counts as open only when its title is enabled and the row has a click listener, so
     * both must change together when a product is bought.
     */
    void assertRow(AlertDialog dialog, int rowId, int titleId, boolean open) {
        View row = dialog.findViewById(rowId);
        TextView title = row.findViewById(R.id.title);
        assertEquals(activity.getString(titleId), title.getText().toString());
        assertEquals(open, title.isEnabled());
        assertEquals(open, row.hasOnClickListeners());
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(RealtimeTalkActivity.class);
        idle();
        BillingTest.reset();
        billing = InAppBillingManager.attachActivity(activity);
        billing.checkPurchasedItems("key", "", "o1", "", "o2");
    }

    @After
    public void tearDown() throws Exception {
        AppConfig.debugEnabled = false;
        BillingTest.reset();
    }

    /** both products, a bought one disabled, a tap opens the purchase dialog (which closes
     * without a message for the product). */
    @Test
    public void inAppsDialogShowsProductsAndOpensPurchase() throws Exception {
        // 2002 brings up the main tabs, whose WebView holds the bridge the callback is called on.
        deliver(2002);
        inAppCallback("MainTabFragment", "cmVhbHRpbWV0YWxr");
        AlertDialog list = dialog(InAppsDialogFragment.class);
        assertRow(list, R.id.ads_free, R.string.title_ads_free, true);
        assertRow(list, R.id.view_photo, R.string.title_view_photo, true);

        // The purchase is recorded first and then started with a matching payload, so the manager
        // treats ADS_FREE as bought. When the list is reopened, its row shows the paid title and
        // is closed.
        IabHelper.recordPurchase(BillingTest.purchase(BillingTest.ADS_FREE, 1, "t", 0, "p1"));
        billing.startPurchase(BillingTest.payload(BillingTest.ADS_FREE, "p1"));
        idle();

        // 2004 puts UserProfileFragment on top, so the list can be opened from that screen's
        // bridge as well.
        deliver(2004);
        inAppCallback("UserProfileFragment", ""); // the profile page's bridge name is a blank literal
        list = dialog(InAppsDialogFragment.class);
        assertRow(list, R.id.ads_free, R.string.paid_ads_free, false);
        assertRow(list, R.id.view_photo, R.string.title_view_photo, true);

        // Tapping an open row dismisses the list before anything else happens.
        list.findViewById(R.id.view_photo).performClick();
        assertFalse(list.isShowing());
        idle();
        // The purchase dialog knows its products by blank literals: no message for this id, it closes.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("InAppPurchaseDialog"));
    }

    /** message, buy asks the server for a payload, close; no retry without a saved known item. */
    @Test
    public void purchaseDialogBuyAndClose() {
        AppConfig.debugEnabled = true;
        // The item is saved before the dialog opens, so the dialog can look for a saved item when
        // it is built.
        InAppItem blank = new InAppItem(); // a saved item whose id is no known product
        blank.setProductId("");
        blank.setPurchaseDate(1);
        blank.setPurchaseToken("t");
        billing.saveInAppItem(blank);

        InAppPurchaseDialog.showForItem(activity.getSupportFragmentManager(), ""); // the id its first (blank) comparison names
        idle();
        AlertDialog dialog = dialog(InAppPurchaseDialog.class);
        assertEquals(activity.getString(R.string.text_ads_free), shadowOf(dialog).getMessage().toString());
        // Hidden neutral button: the saved item's blank id matches no known product, so no retry
        // is offered.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        // The positive button is buy. It closes the dialog and sends the payload request whose
        // error is counted below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The payload url is hidden (blank): the request ends in 5003 and no purchase starts.
        assertEquals(1, ShadowLog.getLogsForTag("InAppPurchaseDialog").stream()
                .filter(l -> l.msg.equals("onClick(), onError(): 5003")).count());

        // A second dialog is opened for the same item and closed with the negative button.
        InAppPurchaseDialog.showForItem(activity.getSupportFragmentManager(), "");
        idle();
        dialog = dialog(InAppPurchaseDialog.class);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The count is still 1, so closing sent no request and logged no error of its own.
        assertEquals(1, ShadowLog.getLogsForTag("InAppPurchaseDialog").stream()
                .filter(l -> l.msg.startsWith("onClick(), onError()")).count());
    }
}
