package com.priverix.realtimetalk.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.data.StringDecoder;
import com.priverix.realtimetalk.data.UserTokenStore;
import com.priverix.realtimetalk.fragments.controller.BaseBroadcastReceiver;
import com.priverix.realtimetalk.fragments.controller.SwipeRefreshHandler;

public class WebViewFragment extends Fragment {

    protected BundleCallback listener;
    protected WebView webView;
    private boolean toolbarVisible = false;
    protected SwipeRefreshHandler pageListener;
    private boolean pageLoaded;
    protected BaseBroadcastReceiver receiver = new FragmentReceiver();

    private void rejectAll() {
        if (AppConfig.debugEnabled)
            Log.i(WebViewFragment.class.getSimpleName(),
                    this.getClass().getSimpleName() + ", "
                            + "rejectAll()");
        if (this.webView != null)
            this.webView.loadUrl(StringDecoder.decode(""));
    }

    @Override
    public void onAttach(Context context) {
        if (AppConfig.debugEnabled)
            Log.i(WebViewFragment.class.getSimpleName(),
                    this.getClass().getSimpleName() + ", "
                            + "onAttach()");

        super.onAttach(context);
        if (context instanceof BundleCallback)
            this.listener = (BundleCallback) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("intent.python.code"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (AppConfig.debugEnabled)
            Log.i(WebViewFragment.class.getSimpleName(),
                    this.getClass().getSimpleName() + ", "
                            + "onCreate()");
        super.onCreate(savedInstanceState);

        /* Resolve previous state of toolbar visual */
        if (this.getArguments() != null)
            this.toolbarVisible = getArguments().getBoolean("bundle.toolbar", false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /* Resolve web view */
        webView = view.findViewById(R.id.webview);
        if (webView != null) {
            if (AppConfig.debugEnabled)
                Log.i(WebViewFragment.class.getSimpleName(),
                        this.getClass().getSimpleName() + ", "
                                + "onViewCreated(), "
                                + "webview is created.");
            /* Initialize WebView */
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(false);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                webSettings.setDisplayZoomControls(false);
            webSettings.setCacheMode(WebSettings.LOAD_NORMAL);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public synchronized void onPageFinished(WebView webView, String url) {
                    if (AppConfig.debugEnabled)
                        Log.i(WebViewFragment.class.getSimpleName(),
                                "onPageFinished(), "
                                        + "url: "
                                        +   url);
                    super.onPageFinished(webView, url);
                    markPageLoaded();

                    /* Close swipe refresh layout */
                    if (pageListener != null)
                        pageListener.closeSwipeRefreshDefault();

                    /* Determine page is ready to display */
                    onPageReady();
                }

                @Override
                public synchronized void onPageStarted(WebView webView, String url, Bitmap favicon) {
                    if (AppConfig.debugEnabled)
                        Log.i(WebViewFragment.class.getSimpleName(),
                                "onPageStarted(), "
                                        + "url: "
                                        +   url);
                    super.onPageStarted(webView, url, favicon);
                    markPageLoading();

                    /* Open swipe refresh layout */
                    if (pageListener != null)
                        pageListener.showSwipeRefresh();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (AppConfig.debugEnabled)
                        Log.i(WebViewFragment.class.getSimpleName(),
                                "shouldOverrideUrlLoading(), "
                                        + "url: "
                                        +   url);

                    /* Hand these schemes over to other apps */
                    if (   url.startsWith("market://")
                            || url.startsWith("vnd:youtube")
                            || url.startsWith("tel:")
                            || url.startsWith("mailto:"))
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            /* No app on the device handles this link */
                        }
                        return true;
                    }

                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    if (AppConfig.debugEnabled)
                        Log.i(WebViewFragment.class.getSimpleName(),
                                "onReceivedError(), "
                                        + "description: "
                                        +   description);

                    if (   errorCode == ERROR_HOST_LOOKUP
                            || description.endsWith("ERR_INTERNET_DISCONNECTED"))
                    {
                        /* Ensure that web page is erased */
                        if (webView != null)
                            webView.loadData("<html><head></head><body></body></html>", "text/html", "UTF-8");

                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.alert_title)
                                .setMessage(R.string.error_not_access_internet)
                                .setCancelable(false)
                                .setPositiveButton(R.string.btn_finish, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        /* Finish this activity */
                                        getActivity().finish();
                                    }
                                }).show();
                    }
                }
            });
        }
    }

    protected void setToolbarVisible(boolean visible) {
        if (this.listener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("bundle.what", 2101);
            bundle.putBoolean("bundle.data", visible);
            bundle.putBoolean("bundle.data3", visible);
            this.listener.deliver(bundle);
        }
    }

    protected BundleCallback getListener() {
        return this.listener;
    }

    protected void restoreToolbar() {
        if (AppConfig.debugEnabled)
            Log.i(WebViewFragment.class.getSimpleName(),
                    this.getClass().getSimpleName() + ", "
                            + "showToolbarByPrevious(), "
                            + "m_PreviousToolBarStatus: "
                            + this.toolbarVisible);
        setToolbarVisible(this.toolbarVisible);
    }

    protected void showAdsBanner() {
        if (AppConfig.debugEnabled)
            Log.i(WebViewFragment.class.getSimpleName(),
                    this.getClass().getSimpleName()
                            + "showAdsBanner()");
        if (this.getListener() != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("bundle.what", 2104);
            bundle.putBoolean("bundle.data", true);
            this.listener.deliver(bundle);
        }
    }

    protected void hideAdsBanner() {
        if (AppConfig.debugEnabled)
            Log.i(WebViewFragment.class.getSimpleName(),
                    this.getClass().getSimpleName()
                            + "hideAdsBanner()");
        if (this.getListener() != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("bundle.what", 2104);
            bundle.putBoolean("bundle.data", false);
            this.listener.deliver(bundle);
        }
    }

    protected boolean handleBack() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (AppConfig.debugEnabled)
            Log.i(WebViewFragment.class.getSimpleName(),
                    this.getClass().getSimpleName() + ", "
                            + "exitThis(), "
                            + "fm.getBackStackEntryCount(): "
                            + fm.getBackStackEntryCount());
        if (fm.getBackStackEntryCount() > 0)
            return fm.popBackStackImmediate();
        return false;
    }

    protected WebView getWebView() {return this.webView;}

    protected void markPageLoading() {this.pageLoaded = false;}
    protected void markPageLoaded() {this.pageLoaded = true;}
    protected boolean isPageLoaded() {return this.pageLoaded;}

    /*
     * This method should be overridden in sub-class
     * for determining the web page is ready to display
     */
    protected void onPageReady() {

    }

    protected void showToolbar(String title) {
        if (AppConfig.debugEnabled)
            Log.i(WebViewFragment.class.getSimpleName(),
                    this.getClass().getSimpleName() + ", "
                            + "showToolbar(), "
                            + "title: "
                            + title);
        if (this.listener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("bundle.what", 2101);
            bundle.putBoolean("bundle.data", true);
            bundle.putString("bundle.data2", title);
            bundle.putBoolean("bundle.data3", true);
            this.listener.deliver(bundle);
        }
    }

    @Override
    public void onDetach() {
        if (AppConfig.debugEnabled)
            Log.i(WebViewFragment.class.getSimpleName(),
                    this.getClass().getSimpleName() + ", "
                            + "onDetach()");

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);

        super.onDetach();
        this.listener = null;
        this.toolbarVisible = false;
    }

    @Override
    public void onStop() {
        if (AppConfig.debugEnabled)
            Log.i(WebViewFragment.class.getSimpleName(),
                    this.getClass().getSimpleName() + ", "
                            + "onStop(), "
                            + "name: "
                            + this.getClass().getSimpleName());
        super.onStop();

        this.rejectAll();
    }

    @Override
    public void onDestroyView() {
        if (AppConfig.debugEnabled)
            Log.i(WebViewFragment.class.getSimpleName(),
                    this.getClass().getSimpleName() + ", "
                            + "onDestroyView()");

        /* Detach listener */
        if (pageListener != null) {
            pageListener.close();
            pageListener = null;
        }

        /* Tear down web view */
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    protected void handleChatMessage(Bundle bundle) {
        if (AppConfig.debugEnabled)
            Log.i(WebViewFragment.class.getSimpleName(),
                    this.getClass().getSimpleName() + ", "
                            + "onReceivedChat()");
        if (bundle == null)
            return;

        String request = bundle.getString("bundle.data", AppConfig.emptyValue);
        if (request == AppConfig.emptyValue)
            return;
        if (AppConfig.debugEnabled)
            Log.i(WebViewFragment.class.getSimpleName(),
                    this.getClass().getSimpleName() + ", "
                            + "onReceivedChat(), "
                            + "request: "
                            + request);

        /* Load user token data */
        UserTokenStore tokenStore = UserTokenStore.getInstance(getContext());

        /* Validate user token data */
        if (   tokenStore.isLoggedIn()
                && this.webView != null
                && this.pageLoaded)
            this.webView.loadUrl(
                    String.format(
                            StringDecoder.decode(""),
                            escapeJsString(tokenStore.getUserId()),
                            escapeJsString(tokenStore.getTokenId()),
                            escapeJsString(request)));
    }

    private static String escapeJsString(String value) {
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>'
                    || c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029')
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    protected void handleReject(Bundle bundle) {
        if (AppConfig.debugEnabled)
            Log.i(WebViewFragment.class.getSimpleName(),
                    this.getClass().getSimpleName() + ", "
                            + "onReceivedReject()");
        if (bundle == null)
            return;

        String   reject = bundle.getString("bundle.data",  AppConfig.emptyValue),
                reqId = bundle.getString("bundle.data2", AppConfig.emptyValue),
                from = bundle.getString("bundle.data3", AppConfig.emptyValue);
        if (   reject == AppConfig.emptyValue
                || reqId  == AppConfig.emptyValue)
            return;
        if (from  == AppConfig.emptyValue)
            return;
        if (AppConfig.debugEnabled)
            Log.i(WebViewFragment.class.getSimpleName(),
                    this.getClass().getSimpleName() + ", "
                            + "onReceivedReject(), "
                            + "reject: "
                            +   reject + ", "
                            +   reqId + ", "
                            +   from);

        /* Load user token data */
        UserTokenStore tokenStore = UserTokenStore.getInstance(getContext());

        /* Validate user token data */
        if (   tokenStore.isLoggedIn()
                && this.webView != null
                && this.pageLoaded)
            this.webView.loadUrl(
                    String.format(
                            StringDecoder.decode(""),
                            escapeJsString(tokenStore.getUserId()),
                            escapeJsString(tokenStore.getTokenId()),
                            escapeJsString(reject),
                            escapeJsString(reqId),
                            escapeJsString(from)));
    }

    protected void handleRejectAll(Bundle bundle) {
        if (AppConfig.debugEnabled)
            Log.i(WebViewFragment.class.getSimpleName(),
                    this.getClass().getSimpleName() + ", "
                            + "onReceivedRejectAll()");
        if (bundle == null)
            return;
        String reqId = bundle.getString("bundle.data", AppConfig.emptyValue);
        if (reqId  == AppConfig.emptyValue)
            return;
        if (AppConfig.debugEnabled)
            Log.i(WebViewFragment.class.getSimpleName(),
                    this.getClass().getSimpleName() + ", "
                            + "onReceivedRejectAll(), "
                            + "rejectAll: "
                            +   reqId);

        /* Load user token data */
        UserTokenStore tokenStore = UserTokenStore.getInstance(getContext());

        /* Validate user token data */
        if (   tokenStore.isLoggedIn()
                && this.webView != null
                && this.pageLoaded)
            this.webView.loadUrl(
                    String.format(
                            StringDecoder.decode(""),
                            escapeJsString(tokenStore.getUserId()),
                            escapeJsString(tokenStore.getTokenId()),
                            escapeJsString(reqId)));
    }

    protected void handleConfirm(Bundle bundle) {
        if (AppConfig.debugEnabled)
            Log.i(WebViewFragment.class.getSimpleName(),
                    this.getClass().getSimpleName() + ", "
                            + "onReceivedConfirm()");
        if (bundle == null)
            return;

        String confirm = bundle.getString("bundle.data",  AppConfig.emptyValue),
                reqId = bundle.getString("bundle.data2", AppConfig.emptyValue),
                from = bundle.getString("bundle.data3", AppConfig.emptyValue);
        if (   confirm == AppConfig.emptyValue
                || reqId  == AppConfig.emptyValue)
            return;
        if (from  == AppConfig.emptyValue)
            return;
        if (AppConfig.debugEnabled)
            Log.i(WebViewFragment.class.getSimpleName(),
                    this.getClass().getSimpleName() + ", "
                            + "onReceivedConfirm(), "
                            + "confirm: "
                            +   confirm + ", "
                            +   reqId + ", "
                            +   from);

        /* Load user token data */
        UserTokenStore tokenStore = UserTokenStore.getInstance(getContext());

        /* Validate user token data */
        if (   tokenStore.isLoggedIn()
                && this.webView != null
                && this.pageLoaded)
            this.webView.loadUrl(
                    String.format(
                            StringDecoder.decode(""),
                            escapeJsString(tokenStore.getUserId()),
                            escapeJsString(tokenStore.getTokenId()),
                            escapeJsString(confirm),
                            escapeJsString(reqId),
                            escapeJsString(from)));
    }

    protected void handleCancel(Bundle bundle) {
        if (AppConfig.debugEnabled)
            Log.i(WebViewFragment.class.getSimpleName(),
                    this.getClass().getSimpleName() + ", "
                            + "onReceivedCancel()");
        if (bundle == null)
            return;

        String cancel = bundle.getString("bundle.data",  AppConfig.emptyValue),
                reqId = bundle.getString("bundle.data2", AppConfig.emptyValue),
                from = bundle.getString("bundle.data3", AppConfig.emptyValue);
        if (   cancel == AppConfig.emptyValue
                || reqId  == AppConfig.emptyValue)
            return;
        if (from  == AppConfig.emptyValue)
            return;
        if (AppConfig.debugEnabled)
            Log.i(WebViewFragment.class.getSimpleName(),
                    this.getClass().getSimpleName() + ", "
                            + "onReceivedCancel(), "
                            + "cancel: "
                            +   cancel + ", "
                            +   reqId + ", "
                            +   from);


        /* Load user token data */
        UserTokenStore tokenStore = UserTokenStore.getInstance(getContext());

        /* Validate user token data */
        if (   tokenStore.isLoggedIn()
                && this.webView != null
                && this.pageLoaded)
            this.webView.loadUrl(
                    String.format(
                            StringDecoder.decode(""),
                            escapeJsString(tokenStore.getUserId()),
                            escapeJsString(tokenStore.getTokenId()),
                            escapeJsString(cancel),
                            escapeJsString(reqId),
                            escapeJsString(from)));
    }

    private class FragmentReceiver extends BaseBroadcastReceiver {

        private String getTopFragmentTag() {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            String topStr = null;
            try {
                topStr = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            }
            catch(IndexOutOfBoundsException e) { e.printStackTrace(); }
            catch (NullPointerException e) {e.printStackTrace();}
            return topStr;
        }

        private void updateBadge(Bundle bundle) {
            if (AppConfig.debugEnabled)
                Log.i(FragmentReceiver.class.getSimpleName(),
                        "onUpdateNewBadge()");

            /* Dispatch */
            MainTabFragment mainFragment = (MainTabFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MainTabFragment.class.getSimpleName());
            if (mainFragment != null) mainFragment.updateNewBadge(bundle);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(AppConfig.debugEnabled)
                Log.i(FragmentReceiver.class.getSimpleName(),
                        "onReceive(), "
                                + "fragment: "
                                + WebViewFragment.this.getClass().getSimpleName());

            String topStr = this.getTopFragmentTag();
            if (AppConfig.debugEnabled)
                Log.i(FragmentReceiver.class.getSimpleName(),
                        "onReceive(), "
                                + "top: "
                                + topStr);
            /* Validate the top fragment */
            if (   topStr != null
                    && topStr.compareTo(WebViewFragment.this.getClass().getSimpleName()) != 0)
                return;

            Bundle bundle = intent.getExtras();
            if (bundle == null) return;
            int what = bundle.getInt("bundle.what");
            switch (what) {
                case 3001:
                    handleChatMessage(bundle);
                    break;
                case 3002:
                    handleReject(bundle);
                    break;
                case 3003:
                    handleRejectAll(bundle);
                    break;
                case 3004:
                    handleConfirm(bundle);
                    break;
                case 3005:
                    handleCancel(bundle);
                    break;
                case 3008:
                    this.updateBadge(bundle);
                    break;
                default:
                    break;
            }
        }
    }
}
