package com.priverix.realtimetalk.webview;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.inapp.InAppInfo;
import com.priverix.realtimetalk.inapp.InAppItem;

public class InAppsDialogFragment
        extends AppCompatDialogFragment
        implements View.OnClickListener {

    private void bindInAppView(View parentView, InAppItem product, int itemViewId, int iconResId, int noneTitleResId, int buyTitleResId, int textResId) {
        if(AppConfig.debugEnabled) {
            Log.i(InAppsDialogFragment.class.getSimpleName(), "setInAppView()");
        }

        boolean buying = product != null && product.isKnownProduct();
        View itemView = parentView.findViewById(itemViewId);
        itemView.setOnClickListener(buying?null:this);
        ((ImageView)itemView.findViewById(R.id.icon)).setImageResource(iconResId);
        TextView title = itemView.findViewById(R.id.title);
        title.setText(buying?buyTitleResId:noneTitleResId);
        title.setEnabled(!buying);
        ((TextView)itemView.findViewById(R.id.text)).setText(textResId);
    }

    private InAppInfo inAppInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(AppConfig.debugEnabled) {
            Log.i(InAppsDialogFragment.class.getSimpleName(), "onCreate()");
        }
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(AppConfig.debugEnabled) {
            Log.i(InAppsDialogFragment.class.getSimpleName(), "onCreateDialog()");
        }
        inAppInfo = getArguments().getParcelable("bundle.data");
        View parentView = LayoutInflater.from(getActivity()).inflate(R.layout.dg_show_inapps, null);

        bindInAppView(parentView, inAppInfo.getPrimaryItem(), R.id.ads_free, R.drawable.ic_add_a_photo, R.string.title_ads_free, R.string.paid_ads_free, R.string.text_ads_free);
        bindInAppView(parentView, inAppInfo.getSecondaryItem(), R.id.view_photo, R.drawable.ic_add_a_photo, R.string.title_view_photo, R.string.paid_view_photo, R.string.text_view_photo);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        builder.setTitle(R.string.settings_inapp_title);
        builder.setView(parentView);
        builder.setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        builder.setCancelable(false);

        return builder.create();
    }

    @Override
    public void onStop() {
        if(AppConfig.debugEnabled) {
            Log.i(InAppsDialogFragment.class.getSimpleName(), "onStop()");
        }
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ads_free:
                InAppPurchaseDialog.showForItem(getFragmentManager(), "YWRzX2ZyZWU=");
                dismiss();
                break;
            case R.id.view_photo:
                InAppPurchaseDialog.showForItem(getFragmentManager(), "dmlld19waG90bw==");
                dismiss();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(AppConfig.debugEnabled) {
            Log.i(InAppsDialogFragment.class.getSimpleName(), "onDismiss()");
        }
        inAppInfo = null;
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        if(AppConfig.debugEnabled) {
            Log.i(InAppsDialogFragment.class.getSimpleName(), "onPause()");
        }
        super.onPause();
    }
}
