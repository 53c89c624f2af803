package com.priverix.realtimetalk.webview;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;

import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.data.StringDecoder;
import com.priverix.realtimetalk.data.UserTokenStore;
import com.priverix.realtimetalk.inapp.InAppBillingManager;
import com.priverix.realtimetalk.inapp.InAppItem;
import com.priverix.realtimetalk.inapp.PayloadItem;
import com.priverix.realtimetalk.service.ApiClient;
import com.priverix.realtimetalk.service.ResultListener;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseDialog
        extends AppCompatDialogFragment
        implements DialogInterface.OnClickListener {

    private String itemId;
    private InAppItem savedItem;

    public static void show(FragmentManager fragmentManager, String itemId) {
        if(AppConfig.debugEnabled) {
            Log.i(InAppPurchaseDialog.class.getSimpleName(), "show(), itemId: "+ StringDecoder.decode(itemId));
        }
        String tag = InAppPurchaseDialog.class.getSimpleName();
        InAppPurchaseDialog dialogFragment = ((InAppPurchaseDialog)fragmentManager.a(tag));
        if(dialogFragment != null && dialogFragment.c() != null && dialogFragment.c().isShowing()) {
            dialogFragment.b();
        }
        Bundle data = new Bundle();
        data.putString("bundle.data", itemId);
        dialogFragment = new InAppPurchaseDialog();
        dialogFragment.g(data);
        dialogFragment.a(fragmentManager, tag);
    }

    private boolean checkSavedItem(String itemId) {
        if(AppConfig.debugEnabled) {
            Log.i(InAppPurchaseDialog.class.getSimpleName(), "checkSavedInAppItem(), itemId: "+ itemId);
        }

        this.savedItem = InAppBillingManager.getInstance().loadInAppItem(itemId);

        return savedItem != null && savedItem.isKnownProduct();
    }

    @Override
    public void a(Bundle savedInstanceState) {
        if(AppConfig.debugEnabled) {
            Log.i(InAppPurchaseDialog.class.getSimpleName(), "onCreate()");
        }
        super.a(savedInstanceState);
        a(1, 0);
    }

    public int toPurchaseItemMessageResId(String itemId) {
        if(AppConfig.debugEnabled) {
            Log.i(InAppPurchaseDialog.class.getSimpleName(), "toPurchaseItemMessageResId()");
        }
        if("".compareTo(itemId)==0) {
            return R.string.text_ads_free;
        } else if("".compareTo(itemId)==0) {
            return R.string.text_view_photo;
        } else {
            return 0;
        }
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        if(AppConfig.debugEnabled) {
            Log.i(InAppPurchaseDialog.class.getSimpleName(), "onCreateDialog()");
        }
        itemId = j().getString("bundle.data");
        int messageResId = toPurchaseItemMessageResId(itemId);
        if(messageResId == 0) {
            b();
            return super.c(savedInstanceState);
        }
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(l());
        builder.a(R.string.settings_inapp);
        builder.b(a(messageResId, new Object[]{""}));
        builder.a(R.string.btn_buy, this);
        builder.b(R.string.btn_close, this);
        if(checkSavedItem(itemId)) {
            builder.c(R.string.btn_retry, this);
        }
        builder.a(false);
        return builder.b();
    }

    @Override
    public void g() {
        if(AppConfig.debugEnabled) {
            Log.i(InAppPurchaseDialog.class.getSimpleName(), "onStop()");
        }
        super.g();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(AppConfig.debugEnabled) {
            Log.i(InAppPurchaseDialog.class.getSimpleName(), "onClick(), which: "+ which);
        }
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                ApiClient.getInstance().post("",UserTokenStore.getInstance(l()).buildUserTokenQuery(), new ResultListener() {
                    @Override
                    public void onCode(int code) {
                        if(AppConfig.debugEnabled) {
                            Log.i(InAppPurchaseDialog.class.getSimpleName(), "onClick(), onError(): "+ code);
                        }
                    }

                    @Override
                    public void onPayload(JSONObject payload) {
                        if(AppConfig.debugEnabled) {
                            Log.i(InAppPurchaseDialog.class.getSimpleName(), "onClick(), onSuccesss(): "+payload.toString());
                        }
                        String key = StringDecoder.decode("");
                        try {
                            if(payload.has(key)) {
                                PayloadItem item = new PayloadItem();
                                item.setProductId(StringDecoder.decode(itemId));
                                item.setPayload(payload.getString(key));
                                InAppBillingManager.getInstance().startPurchase(item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                if(savedItem != null && savedItem.isKnownProduct()) {
                    InAppBillingManager.getInstance().retryPurchase(savedItem);
                }
                break;
        }
        dialog.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(AppConfig.debugEnabled) {
            Log.i(InAppPurchaseDialog.class.getSimpleName(), "onDismiss()");
        }
        savedItem = null;
        super.onDismiss(dialog);
    }

    @Override
    public void w() {
        if(AppConfig.debugEnabled) {
            Log.i(InAppPurchaseDialog.class.getSimpleName(), "onPause()");
        }
        super.w();
    }
}
