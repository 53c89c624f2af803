/*
 * Runs in-app purchases through an IabHelper for whichever activity is attached, using one
 * process-wide instance that holds a weak activity reference, the billing helper and the last
 * known ownership state in inAppInfo. The public actions startPurchase, retryPurchase and
 * showInApps go through ensureSetup. If setup has not finished, ensureSetup records which action
 * to resume, and the inventory query that follows a successful setup rebuilds inAppInfo and runs
 * that action. A finished purchase is checked against the expected payload, saved to preferences
 * and posted to a server; a confirmed item unlocks features by sending codes to the fragment
 * listener. The actions do nothing until checkPurchasedItems has created the helper and inAppInfo.
 */
package com.priverix.realtimetalk.inapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.data.PrefsHelper;
import com.priverix.realtimetalk.data.StringDecoder;
import com.priverix.realtimetalk.data.UserTokenStore;
import com.priverix.realtimetalk.service.ApiClient;
import com.priverix.realtimetalk.service.ResultListener;
import com.priverix.realtimetalk.webview.BundleCallback;
import com.priverix.realtimetalk.webview.InAppsDialogFragment;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingManager {
	/**
	 * Guards creation of the shared instance and writes to the inventory listener's start state.
	 */
	private static final Object lock = new Object();
	private static InAppBillingManager instance = null;

	/**
	 * Returns null until attachActivity has been called at least once.
	 */
	public static InAppBillingManager getInstance() {
		return instance;
	}

	/**
	 * Creates the shared instance lazily under the lock, then points it at the given activity. The
	 * previous weak reference is cleared first so the old activity is no longer reachable through
	 * it. Helper, inAppInfo and setupDone carry over from one activity to the next.
	 */
	public static InAppBillingManager attachActivity(FragmentActivity activity) {
		synchronized (lock) {
			if (instance == null) {
				instance = new InAppBillingManager();
			}
			if (instance.activityRef != null) {
				instance.activityRef.clear();
			}
			instance.activityRef = new WeakReference<FragmentActivity>(activity);
			return instance;
		}
	}

	/**
	 * Weak so the manager does not keep a finished activity alive; most methods return early when
	 * get() yields null.
	 */
	private WeakReference<FragmentActivity> activityRef;
	private String publicKey;
	private IabHelper iabHelper;
	/**
	 * Set only by the setup listener; ensureSetup reports it to decide between acting now and
	 * waiting for the inventory query.
	 */
	private boolean setupDone = false;
	/**
	 * The purchase in progress; its product id and payload are used to launch the flow and later
	 * compared with the returned purchase.
	 */
	private PayloadItem payloadItem;
	private InAppInfo inAppInfo;
	private InventoryListener inventoryListener = new InventoryListener();
	/**
	 * Item handed to retryPurchase, kept so it can be reconfirmed once the inventory has been
	 * queried.
	 */
	private InAppItem savedInAppItem;

	private BundleCallback fragmentListener;

	private InAppBillingManager() {
		// purchaseListener is assigned here because its field is declared further down the class.
		purchaseListener = new PurchaseListener();
	}

	/*
	 * Listener that's called when the set-up process is complete.
	 */
	private IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {
		@Override
		public void onIabSetupFinished(IabResult result) {
			if (AppConfig.debugEnabled)
				Log.i("RealtimeIabHelper", "purchaseInAppItem(), onIabSetupFinished(), result: " + result);
			// On failure the inventory query is skipped, so the start state recorded by
			// ensureSetup is never acted on.
			setupDone = result.isSuccess();
			if (!setupDone) {
				if (AppConfig.debugEnabled)
					Log.i("RealtimeIabHelper", "purchaseInAppItem(), Problem setting up In-app Billing: " + result);
				showErrorPopup(R.string.error_not_billing);
				return;
			}
			try {
				// The query result arrives in inventoryListener, whose startState picks the
				// follow-up action.
				iabHelper.queryInventoryAsync(inventoryListener);
			} catch (IabHelper.IabException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Resumes the action that was requested before billing setup finished, once the owned
	 * purchases are known.
	 */
	private class InventoryListener implements IabHelper.OnQueryInventoryFinishedListener {

		private int startState;

		private InventoryListener() {
		}

		/**
		 * Written under the lock by ensureSetup and read later in onQueryInventoryFinished.
		 */
		public void setStartState(int startState) {
			synchronized (lock) {
				this.startState = startState;
			}
		}

		private void startPendingPurchase() {
			if (AppConfig.debugEnabled)
				Log.i(InventoryListener.class.getSimpleName(), "purchaseInAppItem()");
			// When inAppInfo reports a match for the pending payload, no purchase flow is
			// launched.
			if (inAppInfo.matchesPayload(payloadItem))
				return;
			launchPurchaseFlow();
		}

		private void retryPendingItem() {
			if (AppConfig.debugEnabled)
				Log.i(InventoryListener.class.getSimpleName(), "retryInAppItem()");
			// The saved item is confirmed only if the fresh inventory holds a matching purchase;
			// otherwise the user sees a confirmation error.
			if (inAppInfo.matchesItem(savedInAppItem)) {
				confirmPurchase(savedInAppItem);
			} else {
				showErrorPopup(R.string.error_failed_confirm_inapp);
			}
		}

		public void showInAppsDialog(InAppInfo inAppInfo) {
			if (AppConfig.debugEnabled)
				Log.i(InventoryListener.class.getSimpleName(), "showInAppsDialog()");
			FragmentActivity activity = activityRef.get();
			if (activity == null)
				return;
			FragmentManager fm = activity.getSupportFragmentManager();
			String tag = InAppsDialogFragment.class.getSimpleName();
			// A previous dialog under the same tag is dismissed if it is showing, so only one list
			// is visible.
			InAppsDialogFragment prev = (InAppsDialogFragment) fm.findFragmentByTag(tag);
			if (prev != null && prev.getDialog() != null && prev.getDialog().isShowing()) {
				prev.dismiss();
			}
			Bundle args = new Bundle();
			args.putParcelable("bundle.data", inAppInfo);
			InAppsDialogFragment dialog = new InAppsDialogFragment();
			dialog.setArguments(args);
			// show() can throw IllegalStateException once the activity has saved its state; the
			// dialog is then skipped and the error only logged.
			try {
				dialog.show(fm, tag);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

		}

		/**
		 * Listener that's called when we finish querying the items and
		 * subscriptions we own
		 */
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (AppConfig.debugEnabled)
				Log.i(InventoryListener.class.getSimpleName(), "onQueryInventoryFinished(), StartState: " + startState);
			if (result.isFailure()) {
				if (AppConfig.debugEnabled)
					Log.i(InventoryListener.class.getSimpleName(), "onQueryInventoryFinished(), handle error here!");
				showErrorPopup(R.string.error_not_billing);
				return;
			}
			// Replaces inAppInfo with a fresh snapshot, discarding the entries seeded by
			// checkPurchasedItems.
			inAppInfo = buildInventory(inventory);

			// Owned items are unlocked and sent to the server again each time the inventory is
			// queried.
			if (hasAdsFree()) {
				closeAdsView();
				confirmPurchase(inAppInfo.getPrimaryItem());
			}

			if (hasViewPhoto()) {
				removePhotoBlind();
				confirmPurchase(inAppInfo.getSecondaryItem());
			}

			// Any other value, including the default 0 when setStartState was never called, leads
			// to no further action.
			switch (startState) {
				case REQUEST_CODE_PURCHASE_ITEM: {
					startPendingPurchase();
				}
					break;
				case REQUEST_CODE_RETRY_ITEM: {
					retryPendingItem();
				}
					break;
				case REQUEST_CODE_SHOW_INVENTORY_ITEMS: {
					showInAppsDialog(inAppInfo);
				}
					break;
			}
		}

		/**
		 * Checks the inventory for the items this user owns and returns them
		 * as a new InAppInfo.
		 */
		private InAppInfo buildInventory(Inventory inventory) {
			if (AppConfig.debugEnabled)
				Log.i(InventoryListener.class.getSimpleName(), "checkInventory()");
			String primaryID = StringDecoder.decode("");
			String secondaryID = StringDecoder.decode("");
			InAppInfo info = new InAppInfo();
			info.setRestored(true);

			// Each owned purchase is parsed and sorted into the new info; the result is marked
			// restored even when nothing is owned.
			if (inventory.hasPurchase(primaryID)) {
				InAppItem item = parsePurchase(inventory.getPurchase(primaryID));
				info.sortItem(item);
			}
			if (inventory.hasPurchase(secondaryID)) {
				InAppItem item = parsePurchase(inventory.getPurchase(secondaryID));
				info.sortItem(item);
			}
			return info;
		}

	}

	/**
	 * Sends the purchase to the server together with the user token query and the purchase fields.
	 * The item counts as confirmed only if the response holds the purchase token under the
	 * expected key. After that it is recorded in inAppInfo and the matching feature is unlocked.
	 * Error codes are only logged.
	 */
	private void confirmPurchase(final InAppItem purchasedItem) {
		if (AppConfig.debugEnabled)
			Log.i("RealtimeIabHelper", "confirmInappItem(), purchasedItem: " + purchasedItem.getProductId());

		if (activityRef.get() == null)
			return;

		// Request body is the user token query, then "&", then the six confirm parameters.
		String params = String.format("%s&%s", UserTokenStore
				.getInstance(activityRef.get()).buildUserTokenQuery(), buildConfirmParams(purchasedItem));
		ApiClient.getInstance().post("aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL3BheS9jb25maXJtX2luYXBwX2l0ZW0ucGhw", params,
				new ResultListener() {

					@Override
					public void onPayload(JSONObject jsonObj) {
						if (AppConfig.debugEnabled)
							Log.i("RealtimeIabHelper", "confirmInappItem(), onSuccesss(), jsonObj: " + jsonObj);
						final String expectedHash = StringDecoder.decode("");
						try {
							// compareTo returning 0 means the strings are equal; a missing key
							// leaves the item unconfirmed, and a JSONException is only logged.
							if (jsonObj.has(expectedHash)
									&& (0 == jsonObj.getString(expectedHash).compareTo(purchasedItem.getPurchaseToken()))) {
								inAppInfo.sortItem(purchasedItem);
								if (hasAdsFree())
									closeAdsView();
								if (hasViewPhoto())
									removePhotoBlind();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onCode(int code) {
						if (AppConfig.debugEnabled)
							Log.i("RealtimeIabHelper", "confirmInappItem(), onError: " + code);
					}
				});
	}

	private String buildConfirmParams(InAppItem item) {
		// Six key=value pairs joined with "&" in a fixed order, each key produced by
		// StringDecoder.
		String params = StringDecoder.decode("") + "=" + item.getPayload() + "&"
				+ StringDecoder.decode("") + "=" + item.getOrderId() + "&"
				+ StringDecoder.decode("") + "=" + item.getProductId() + "&"
				+ StringDecoder.decode("") + "=" + item.getPurchaseDate() + "&"
				+ StringDecoder.decode("") + "=" + item.getPurchaseState() + "&"
				+ StringDecoder.decode("") + "=" + item.getPurchaseToken();
		return params;
	}

	/**
	 * Converts a purchase into an InAppItem.
	 * 
	 * @param purchase
	 * @return the parsed item, or null if there is no purchase
	 */
	public InAppItem parsePurchase(Purchase purchase) {
		if (AppConfig.debugEnabled)
			Log.i("RealtimeIabHelper", "parsePurchaseAtGoogleIabInventory(), purchase: "
					+ (purchase != null ? purchase.getOriginalJson() : "NULL"));
		// A null purchase yields null, which checkPayload then rejects in the purchase listener.
		if (purchase == null)
			return null;

		InAppItem item = new InAppItem();
		item.setProductId(purchase.getSku());
		item.setOrderId(purchase.getOrderId());
		item.setPurchaseDate(purchase.getPurchaseTime());
		item.setPurchaseToken(purchase.getToken());
		item.setPurchaseState(purchase.getPurchaseState());
		item.setPayload(purchase.getDeveloperPayload());
		if (AppConfig.debugEnabled)
			Log.i("RealtimeIabHelper", "parsePurchaseAtGoogleIabInventory(), purchased inAppItem() : " + item.toString());
		return item;
	}

	/**
	 * Rebuilds an item saved by saveInAppItem, looked up under the encoded product id. A stored
	 * value such as "sku||1500||ord||tok||0||pl" yields product "sku", date 1500, order "ord",
	 * token "tok", state 0 and payload "pl". A bad number or encoding error is logged and null is
	 * returned.
	 */
	public InAppItem loadInAppItem(String productId) {
		if (AppConfig.debugEnabled)
			Log.i("RealtimeIabHelper", "readInAppItem(), skuItemId: " + productId);
		if (activityRef.get() != null) {
			try {
				String value = PrefsHelper.getPrefs(activityRef.get()).getString(StringDecoder.encode(productId),
						null);
				if (value != null) {
					// The pipes are escaped because split takes a regular expression in which "|"
					// means alternation.
					String[] params = value.split("\\|\\|");
					InAppItem item = new InAppItem();
					item.setProductId(params[0]);
					item.setPurchaseDate(Long.parseLong(params[1]));
					item.setOrderId(params[2]);
					item.setPurchaseToken(params[3]);
					item.setPurchaseState(Integer.parseInt(params[4]));
					item.setPayload(params[5]);
					return item;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Shows a dismiss-only alert with the given message; nothing happens when no activity is
	 * attached.
	 */
	public void showErrorPopup(int contentId) {
		if (AppConfig.debugEnabled)
			Log.i("RealtimeIabHelper", "showInAppErrorPopup()");
		Activity activity = activityRef.get();
		if (activity == null)
			return;

		android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(activity);
		alert.setTitle(R.string.settings_inapp);
		alert.setMessage(contentId);
		alert.setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		alert.show();
	}

	/**
	 * Used only as start states telling the inventory listener what to resume, not as activity
	 * request codes.
	 */
	private static final int REQUEST_CODE_PURCHASE_ITEM = 2501;
	private static final int REQUEST_CODE_RETRY_ITEM = 2502;
	private static final int REQUEST_CODE_SHOW_INVENTORY_ITEMS = 2503;
	
	
	/**
	 * Returns whether billing is set up; if not, starts the setup and
	 * remembers which action to continue with once the inventory is known.
	 */
	private boolean ensureSetup(final int startState) {
		// cancelPending is called before every action. When setup has not succeeded and a helper
		// exists, the start state is stored and asynchronous setup begins, so false means "resumed
		// later". When there is no helper, the current setupDone is returned and nothing starts.
		if (AppConfig.debugEnabled)
			Log.i("RealtimeIabHelper", "isSetup(), startState: " + startState);
		if (iabHelper != null)
			iabHelper.cancelPending();
		if (!setupDone && iabHelper != null) {
			inventoryListener.setStartState(startState);
			iabHelper.startSetup(setupListener);
		}
		return setupDone;
	}

	/**
	 * Results the helper does not handle fall through to handleUnhandledResult, which only logs
	 * them.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (AppConfig.debugEnabled)
			Log.i("RealtimeIabHelper", "onActivityResult(), requestCode: " + requestCode
					+ ", resultCode: " + resultCode);
		// Pass on the activity result to the helper for handling
		if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the helper, so handle it ourselves
			handleUnhandledResult(requestCode, resultCode, data);
		}
	}
	
	public void handleUnhandledResult(int requestCode, int resultCode, Intent data) {
		if (AppConfig.debugEnabled)
			Log.i("RealtimeIabHelper", "onActivityResult(), requestCode: " + requestCode
					+ ", resultCode: " + resultCode);
	}

	public void setFragmentListener(BundleCallback listener) {
		this.fragmentListener = listener;
	}

	/**
	 * Stores the item first so the deferred path in retryPendingItem can use it. When setup is
	 * already done, the item is confirmed at once if inAppInfo matches it.
	 */
	public void retryPurchase(final InAppItem savedInAppItem) {
		if (AppConfig.debugEnabled)
			Log.i("RealtimeIabHelper", "retrySavedInAppItem()");
		if (savedInAppItem == null)
			return;
		this.savedInAppItem = savedInAppItem;

		if (AppConfig.debugEnabled)
			Log.i("RealtimeIabHelper", "retrySavedInAppItem(), m_SavedInAppItem: " + this.savedInAppItem.getProductId());

		if (ensureSetup(REQUEST_CODE_RETRY_ITEM)) {
			// inAppInfo is null until checkPurchasedItems has run, so there is nothing to compare
			// against yet.
			if (inAppInfo == null)
				return;
			if (inAppInfo.matchesItem(this.savedInAppItem)) {
				confirmPurchase(this.savedInAppItem);
			}
		}
	}
	
	/**
	 * payloadItem is stored before ensureSetup so that both the immediate launch and the deferred
	 * startPendingPurchase use it. Only the deferred path checks inAppInfo for a match.
	 */
	public void startPurchase(final PayloadItem payloadItem) {
		if (AppConfig.debugEnabled)
			Log.i("RealtimeIabHelper", "purchaseInAppItem(), payloadItem: " + payloadItem.getProductId());
		if (payloadItem == null)
			return;
		this.payloadItem = payloadItem;
		if (ensureSetup(REQUEST_CODE_PURCHASE_ITEM)) {
			launchPurchaseFlow();
		}

	}

	private PurchaseListener purchaseListener;

	/**
	 * Listener that's called when we finish a purchase flow. We need to handle
	 * confirming the in-app item.
	 */
	class PurchaseListener implements IabHelper.OnIabPurchaseFinishedListener {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (AppConfig.debugEnabled)
				Log.i(PurchaseListener.class.getSimpleName(), "onIabPurchaseFinished()");
			if (result.isFailure()) {
				if (AppConfig.debugEnabled)
					Log.i(PurchaseListener.class.getSimpleName(), "onIabPurchaseFinished(), Error purchasing: " + result);
				// Response 1 and response 7 each get their own message; every other failure code
				// shows the generic billing error.
				final int STATE_USER_CANCELED = 1;
				final int STATE_ALREADY_OWNED = 7;
				switch (result.getResponse()) {
					case STATE_USER_CANCELED: {
						showErrorPopup(R.string.error_user_cancel_billing);
						break;
					}
					case STATE_ALREADY_OWNED: {
						showErrorPopup(R.string.error_item_already_owned);
						break;
					}
					default: {
						showErrorPopup(R.string.error_failed_billing);
						break;
					}
				}
				return;
			}

			InAppItem item = parsePurchase(purchase);
			// A purchase whose payload differs from the pending one, or is missing, is rejected
			// before anything is stored.
			if (!checkPayload(payloadItem, item)) {
				showErrorPopup(R.string.error_invalid_payload);
				return;
			}
			// The item is saved before the server confirms it, so a later loadInAppItem can return
			// it for retryPurchase.
			inAppInfo.sortItem(item);
			
			saveInAppItem(item);
			confirmPurchase(item);
		}
	}
	
	
	
	/**
	 * Request code used for the purchase flow.
	 */
	public final int purchaseRequestCode = 9001;

	/**
	 * Persists an item under its encoded product id, using a "||"-separated field order that
	 * loadInAppItem reads back. Items without a product id are skipped, and apply() writes in the
	 * background.
	 */
	public void saveInAppItem(InAppItem inAppItem) {
		if (AppConfig.debugEnabled)
			Log.i("RealtimeIabHelper", "saveInAppItem(), inAppItem: " + inAppItem.getProductId());
		if (activityRef.get() == null)
			return;
		if (inAppItem.getProductId() == null)
			return;

		try {
			PrefsHelper.getPrefs(activityRef.get())
					.edit()
					.putString(
							StringDecoder.encode(inAppItem.getProductId()),
							String.format("%s||%d||%s||%s||%d||%s",
									inAppItem.getProductId(), inAppItem.getPurchaseDate(), inAppItem.getOrderId(),
									inAppItem.getPurchaseToken(), inAppItem.getPurchaseState(), inAppItem.getPayload()))
					.apply();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With setup done, the dialog opens at once with the current inAppInfo; otherwise it opens
	 * after the inventory query.
	 */
	public void showInApps() {
		if (AppConfig.debugEnabled)
			Log.i("RealtimeIabHelper", "showInApps()");
		if (ensureSetup(REQUEST_CODE_SHOW_INVENTORY_ITEMS)) {
			inventoryListener.showInAppsDialog(inAppInfo);
		}
	}

	/**
	 * Uses the pending payloadItem's product id and payload. An IllegalStateException from the
	 * helper shows the billing error, while an IabException is only logged.
	 */
	void launchPurchaseFlow() {
		if (AppConfig.debugEnabled)
			Log.i("RealtimeIabHelper", "launchPurchaseFlow()");
		if (activityRef.get() == null)
			return;

		try {
			iabHelper.launchPurchaseFlow(activityRef.get(), payloadItem.getProductId(), purchaseRequestCode, purchaseListener,
					payloadItem.getPayload());
		} catch (IabHelper.IabException e) {
			e.printStackTrace();
		} catch (IllegalStateException exception) {
			exception.printStackTrace();
			showErrorPopup(R.string.error_failed_billing);
		}
	}

	/**
	 * True only when a primary item is recorded and reports itself as the primary product.
	 */
	public boolean hasAdsFree() {
		if (AppConfig.debugEnabled)
			Log.i("RealtimeIabHelper", "hasAdsFree()");
		return inAppInfo != null && inAppInfo.getPrimaryItem() != null
				&& inAppInfo.getPrimaryItem().isPrimaryProduct();
	}
	
	public boolean hasViewPhoto() {
		if (AppConfig.debugEnabled)
			Log.i("RealtimeIabHelper", "hasViewPhoto()");
		return inAppInfo != null && inAppInfo.getSecondaryItem() != null
				&& inAppInfo.getSecondaryItem().isSecondaryProduct();
	}
	/**
	 * Sends a bundle with what=2103 to the registered listener; without a listener the call has no
	 * effect.
	 */
	public void closeAdsView() {
		if (AppConfig.debugEnabled)
			Log.i("RealtimeIabHelper", "closeAdsView(), m_OnRealtimeFragmentListener: " + fragmentListener);
		if (fragmentListener != null) {
			Bundle data = new Bundle();
			data.putInt("bundle.what", 2103);
			fragmentListener.deliver(data);
		}
	}

	/**
	 * Same as closeAdsView but with what=2106.
	 */
	public void removePhotoBlind() {
		if (AppConfig.debugEnabled)
			Log.i("RealtimeIabHelper", "removePhotoBlind(), m_OnRealtimeFragmentListener: "
					+ fragmentListener);
		if (fragmentListener != null) {
			Bundle data = new Bundle();
			data.putInt("bundle.what", 2106);
			fragmentListener.deliver(data);
		}
	}

	/**
	 * Equal payload strings are required, and null arguments or a missing purchased payload give
	 * false.
	 */
	public boolean checkPayload(PayloadItem payloadItem, InAppItem inAppItem) {
		if (AppConfig.debugEnabled)
			Log.i("RealtimeIabHelper", "checkPayloadOfPurchasedItem()");
		return (payloadItem != null && inAppItem != null && inAppItem.getPayload() != null
				&& (0 == payloadItem.getPayload().compareTo(inAppItem.getPayload())));
	}

	/**
	 * Stores the key and builds a new helper for the attached activity on every call, without
	 * resetting setupDone. inAppInfo is created only once. Each known product id that equals its
	 * decoded product id is seeded as owned, with its order id, and the info is marked restored.
	 */
	public void checkPurchasedItems(String publicKey, String primaryProduct, String primaryOrder, String secondaryProduct,
			String secondaryOrder) {
		if (AppConfig.debugEnabled)
			Log.i("RealtimeIabHelper", String.format(
					"checkPurchasedInAppItems(), %s, %s, %s, %s, %s", primaryProduct,
					primaryOrder, secondaryProduct, secondaryOrder, publicKey));
		if (publicKey == null)
			return;

		this.publicKey = publicKey;
		if (activityRef.get() != null) {
			iabHelper = new IabHelper(activityRef.get(), this.publicKey);
		}
		if (inAppInfo == null) {
			inAppInfo = new InAppInfo();
			if (AppConfig.debugEnabled)
				iabHelper.enableDebugLogging(true, "RealtimeIabHelper");
		}
		if (0 == StringDecoder.decode("").compareTo(primaryProduct)) {
			InAppItem primary = new InAppItem();
			primary.setProductId(primaryProduct);
			primary.setOrderId(primaryOrder);
			inAppInfo.setPrimaryItem(primary);
			inAppInfo.setRestored(true);
		}
		if (0 == StringDecoder.decode("").compareTo(secondaryProduct)) {
			InAppItem item = new InAppItem();
			item.setProductId(secondaryProduct);
			item.setOrderId(secondaryOrder);
			inAppInfo.setSecondaryItem(item);
			inAppInfo.setRestored(true);
		}
	}

	/**
	 * Clears pending items, the activity reference and the helper. After this, attachActivity and
	 * checkPurchasedItems must run again before billing can be used.
	 */
	public void dispose() {
		if (AppConfig.debugEnabled)
			Log.i("RealtimeIabHelper", "disposeWhenFinished()");

		payloadItem = null;
		savedInAppItem = null;

		if (activityRef != null) {
			activityRef.clear();
			activityRef = null;
		}
		if (iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}
	}

}
