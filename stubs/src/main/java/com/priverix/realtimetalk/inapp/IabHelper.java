package com.priverix.realtimetalk.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the in-app billing helper, with no store behind it: it answers unpaid. Setup
 * succeeds, the inventory is empty and a purchase flow ends cancelled (response 1), each
 * answer posted on the main looper. Only a test's own {@link #recordPurchase} puts a purchase
 * into the next inventory or the next purchase flow of its product.
 */
public class IabHelper {
    private static final Map<String, Purchase> recorded = new HashMap<>();
    private final Handler handler;
    private String debugTag;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabException extends Exception {
    }

    /** For tests only: the next inventory, or purchase flow of its product, holds this purchase. */
    public static synchronized void recordPurchase(Purchase purchase) {
        recorded.put(purchase.getSku(), purchase);
    }

    /** Purchases carry no signature here, so the public key checks nothing. */
    public IabHelper(Context context, String publicKey) {
        handler = new Handler(context.getMainLooper());
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugTag = enable ? tag : null;
    }

    private void log(String message) {
        if (debugTag != null) Log.d(debugTag, message);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        log("startSetup");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        });
    }

    /**
     * Unlike the Play billing sample helper, nothing here checks that setup finished or that no
     * other async operation is running.
     */
    public void queryInventoryAsync(final OnQueryInventoryFinishedListener listener) throws IabException {
        log("queryInventoryAsync");
        handler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory;
                synchronized (IabHelper.class) {
                    inventory = new Inventory(new HashMap<>(recorded));
                    recorded.clear();
                }
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String payload) throws IabException {
        log("launchPurchaseFlow: " + sku);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Purchase purchase;
                synchronized (IabHelper.class) {
                    purchase = recorded.remove(sku);
                }
                listener.onIabPurchaseFinished(purchase != null ? new IabResult(0, "Success")
                        : new IabResult(1, "User canceled."), purchase);
            }
        });
    }

    /** The flow shows no purchase screen, so no activity result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Drops the answers not yet delivered. */
    public void cancelPending() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Later calls still work here, while the sample helper's throw once it is disposed.
     */
    public void dispose() {
        cancelPending();
    }
}
