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

    public static void showForItem(FragmentManager fragmentManager, String itemId) {
        if(AppConfig.debugEnabled) {
            Log.i(InAppPurchaseDialog.class.getSimpleName(), "show(), itemId: "+ StringDecoder.decode(itemId));
        }
        String tag = InAppPurchaseDialog.class.getSimpleName();
        InAppPurchaseDialog dialogFragment = ((InAppPurchaseDialog)fragmentManager.findFragmentByTag(tag));
        if(dialogFragment != null && dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing()) {
            dialogFragment.dismiss();
        }
        Bundle data = new Bundle();
        data.putString("bundle.data", itemId);
        dialogFragment = new InAppPurchaseDialog();
        dialogFragment.setArguments(data);
        dialogFragment.show(fragmentManager, tag);
    }

    private boolean checkSavedItem(String itemId) {
        if(AppConfig.debugEnabled) {
            Log.i(InAppPurchaseDialog.class.getSimpleName(), "checkSavedInAppItem(), itemId: "+ itemId);
        }

        this.savedItem = InAppBillingManager.getInstance().loadInAppItem(itemId);

        return savedItem != null && savedItem.isKnownProduct();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(AppConfig.debugEnabled) {
            Log.i(InAppPurchaseDialog.class.getSimpleName(), "onCreate()");
        }
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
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
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(AppConfig.debugEnabled) {
            Log.i(InAppPurchaseDialog.class.getSimpleName(), "onCreateDialog()");
        }
        itemId = getArguments().getString("bundle.data");
        int messageResId = toPurchaseItemMessageResId(itemId);
        if(messageResId == 0) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        builder.setTitle(R.string.settings_inapp);
        builder.setMessage(getString(messageResId, ""));
        builder.setPositiveButton(R.string.btn_buy, this);
        builder.setNegativeButton(R.string.btn_close, this);
        if(checkSavedItem(itemId)) {
            builder.setNeutralButton(R.string.btn_retry, this);
        }
        builder.setCancelable(false);
        return builder.create();
    }

    @Override
    public void onStop() {
        if(AppConfig.debugEnabled) {
            Log.i(InAppPurchaseDialog.class.getSimpleName(), "onStop()");
        }
        super.onStop();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(AppConfig.debugEnabled) {
            Log.i(InAppPurchaseDialog.class.getSimpleName(), "onClick(), which: "+ which);
        }
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                ApiClient.getInstance().post("",UserTokenStore.getInstance(getContext()).buildUserTokenQuery(), new ResultListener() {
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
    public void onPause() {
        if(AppConfig.debugEnabled) {
            Log.i(InAppPurchaseDialog.class.getSimpleName(), "onPause()");
        }
        super.onPause();
    }
}
