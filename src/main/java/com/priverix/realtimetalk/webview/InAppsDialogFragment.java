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

    private void bindInAppView(View parentView, InAppItem product, int localeId, int iconResId, int noneTitleResId, int buyTitleResId, int textResId) {
        if(AppConfig.debugEnabled) {
            Log.i(InAppsDialogFragment.class.getSimpleName(), "setInAppView()");
        }

        boolean buying = product != null && product.isKnownProduct();
        View localeView = parentView.findViewById(localeId);
        localeView.setOnClickListener(buying?null:this);
        ((ImageView)localeView.findViewById(R.id.icon)).setImageResource(iconResId);
        TextView title = (TextView) localeView.findViewById(R.id.title);
        title.setText(buying?buyTitleResId:noneTitleResId);
        title.setEnabled(!buying);
        ((TextView)localeView.findViewById(R.id.text)).setText(textResId);
    }

    private InAppInfo inAppInfo;

    @Override
    public void a(Bundle savedInstanceState) {
        if(AppConfig.debugEnabled) {
            Log.i(InAppsDialogFragment.class.getSimpleName(), "onCreate()");
        }
        super.a(savedInstanceState);
        a(1, 0);
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        if(AppConfig.debugEnabled) {
            Log.i(InAppsDialogFragment.class.getSimpleName(), "onCreateDialog()");
        }
        inAppInfo = j().getParcelable("bundle.data");
        View parentView = LayoutInflater.from(n()).inflate(R.layout.dg_show_inapps, null);

        bindInAppView(parentView, inAppInfo.getPrimaryItem(), R.id.ads_free, R.drawable.ic_add_a_photo, R.string.title_ads_free, R.string.paid_ads_free, R.string.text_ads_free);
        bindInAppView(parentView, inAppInfo.getSecondaryItem(), R.id.view_photo, R.drawable.ic_add_a_photo, R.string.title_view_photo, R.string.paid_view_photo, R.string.text_view_photo);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(l());
        builder.a(R.string.settings_inapp_title);
        builder.b(parentView);
        builder.b(R.string.btn_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                b();
            }
        });
        builder.a(false);

        return builder.b();
    }

    @Override
    public void g() {
        if(AppConfig.debugEnabled) {
            Log.i(InAppsDialogFragment.class.getSimpleName(), "onStop()");
        }
        super.g();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ads_free:
                InAppPurchaseDialog.show(p(), "YWRzX2ZyZWU=");
                b();
                break;
            case R.id.view_photo:
                InAppPurchaseDialog.show(p(), "dmlld19waG90bw==");
                b();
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
    public void w() {
        if(AppConfig.debugEnabled) {
            Log.i(InAppsDialogFragment.class.getSimpleName(), "onPause()");
        }
        super.w();
    }
}
