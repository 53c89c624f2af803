/*
 * Shows the sign-up and login page in a WebView that this fragment owns, and reacts to the page's
 * script calls. onAttach requires the host to be a BundleCallback. onViewCreated sets up the
 * WebView and its client, registers LoginBridge and asks a SwipeRefreshHandler for the default
 * request, whose onDelayedRequest callback loads the page via loadJoinUrl. After a login callback
 * the fragment saves the token, connects the chat service and, once it answers, delivers either
 * the launch FCM data or code 2002 to the host. onDestroyView and onDetach null the shared
 * references so that late callbacks do nothing.
 */
package com.priverix.realtimetalk.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.data.DeviceInfo;
import com.priverix.realtimetalk.data.FcmData;
import com.priverix.realtimetalk.data.FcmTokenManager;
import com.priverix.realtimetalk.data.PrefsHelper;
import com.priverix.realtimetalk.data.StringDecoder;
import com.priverix.realtimetalk.data.UserTokenStore;
import com.priverix.realtimetalk.inapp.InAppBillingManager;
import com.priverix.realtimetalk.service.BundleListener;
import com.priverix.realtimetalk.service.ChatConnection;
import com.priverix.realtimetalk.fragments.controller.RefreshListener;
import com.priverix.realtimetalk.fragments.controller.SwipeRefreshHandler;

public class JoinWebFragment extends Fragment implements RefreshListener {

    /**
     * Drives the refresh spinner and the delayed first load; it is null after onDestroyView, which
     * the WebViewClient callbacks check.
     */
    private SwipeRefreshHandler pageController;
    /**
     * Host callback set in onAttach and cleared in onDetach; the login flow delivers to it only
     * while it is non-null.
     */
    private BundleCallback listener;
    private WebView webView;

    public JoinWebFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppConfig.debugEnabled)
            Log.i(JoinWebFragment.class.getSimpleName(), "onCreateView()");
        return inflater.inflate(R.layout.fg_webview, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that is not a BundleCallback fails at once with a RuntimeException,
        // so the rest of the code can assume listener is set while attached.
        if (context instanceof BundleCallback) {
            listener = (BundleCallback) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (AppConfig.debugEnabled)
            Log.i(JoinWebFragment.class.getSimpleName(), "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        Resources resources = getResources();

        // init SwipeReresher
        SwipeRefreshLayout swipeRefresher = view.findViewById(R.id.refresh);
        swipeRefresher.setColorSchemeColors(
                resources.getColor(R.color.swiperefresh_color1),
                resources.getColor(R.color.swiperefresh_color2),
                resources.getColor(R.color.swiperefresh_color3),
                resources.getColor(R.color.swiperefresh_color4));
        swipeRefresher.setSize(SwipeRefreshLayout.LARGE);
        swipeRefresher.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(R.dimen.swiperefresh_topmargin));
        // The pull gesture is off; the spinner is shown and hidden only by the page callbacks
        // below.
        swipeRefresher.setEnabled(false);

        // config WebView
        webView = view.findViewById(R.id.webview);
        WebSettings webSet = webView.getSettings();
        webSet.setJavaScriptEnabled(true);
        webSet.setBuiltInZoomControls(false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            webSet.setDisplayZoomControls(false);
        }
        // With no cache, each load fetches the page fresh, so the token and device parameters in
        // the URL always reach the server.
        webSet.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each page start shows the spinner and each finish hides it; the null check
                // covers callbacks that arrive after onDestroyView.
                if (pageController != null)
                    pageController.closeSwipeRefreshDefault();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (pageController != null)
                    pageController.showSwipeRefresh();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (AppConfig.debugEnabled) {
                    Log.i(WebViewFragment.class.getSimpleName(), "onReceivedError(), errorCode: " + errorCode + ", description: " + description);
                }
                // Only a failed host lookup or a "disconnected" description counts as being
                // offline; other errors are left to the default handling.
                if (errorCode == ERROR_HOST_LOOKUP || description.endsWith("ERR_INTERNET_DISCONNECTED")) {
                    if (webView != null)
                        webView.loadData("<html><head></head><body></body></html>", "text/html", "UTF-8");
                    // The dialog can't be dismissed; its only button finishes the activity.
                    new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_title)
                        .setMessage(R.string.error_not_access_internet)
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_finish, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        })
                        .show();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (AppConfig.debugEnabled)
                    Log.i(WebViewClient.class.getSimpleName(), "shouldOverrideUrlLoading(), url: " + url);
                // These schemes are handed to another app through ACTION_VIEW; if no app can take
                // them the exception is swallowed, and true is returned either way so the WebView
                // never tries to load them itself.
                if (url.startsWith("market://") || url.startsWith("vnd:youtube") || url.startsWith("tel:") || url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        getActivity().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no app on the device handles this link
                    }
                    return true;
                } else if (!isJoinHost(url)) {
                    // pages of other hosts open outside of this WebView and its bridge
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    getActivity().startActivity(intent);
                    return true;
                } else {
                    // URLs on the join page's host stay in this WebView; the default client
                    // returns false here, which lets the WebView load them.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });

        // init JavascriptInterface
        webView.addJavascriptInterface(new LoginBridge(), StringDecoder.decode("cmVhbHRpbWV0YWxr"));

        // create PageController
        pageController = new SwipeRefreshHandler(swipeRefresher);
        pageController.setListener(this);
        pageController.showSwipeRefresh();
        pageController.requestDefault();
    }

    /**
     * Compares only hosts, ignoring case; a URL without a host gives null and so counts as foreign
     * and is opened outside.
     */
    private boolean isJoinHost(String url) {
        String host = Uri.parse(url).getHost();
        String joinHost = Uri.parse(StringDecoder.decode("aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL2FuZHJvaWQvam9pbi5waHA=")).getHost();
        return host != null && joinHost != null && host.equalsIgnoreCase(joinHost);
    }

    private void loadJoinUrl() {
        if (AppConfig.debugEnabled)
            Log.i(JoinWebFragment.class.getSimpleName(), "loadJoinUrl()");
        Context context = getContext();
        UserTokenStore dataStore = UserTokenStore.getInstance(context);
        String appParams = dataStore.getAppLocParams();
        String devParams = DeviceInfo.getInstance().buildQueryString(context);
        String params;
        // Logged out, the query is device then app parameters; logged in, the token query comes
        // first, giving "<join>?<token>&<device>&<app>".
        if (!dataStore.isLoggedIn())
            params = String.format("%s&%s", devParams, appParams);
        else
            params = String.format("%s&%s&%s", dataStore.buildUserTokenQuery(), devParams, appParams);
        String url = String.format("%s?%s",
                StringDecoder.decode("aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL2FuZHJvaWQvam9pbi5waHA="), params);
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * RefreshListener
     */
    @Override
    public void onDelayedRequest(Bundle data) {
        if (AppConfig.debugEnabled)
            Log.i(JoinWebFragment.class.getSimpleName(), "requestDelayed()");
        loadJoinUrl();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroyView() {
        if (AppConfig.debugEnabled)
            Log.i(JoinWebFragment.class.getSimpleName(), "onDestroyView()");
        // Closing the handler before destroying the WebView, and nulling both, makes late
        // WebViewClient callbacks skip their work instead of touching a dead view.
        if (pageController != null) {
            pageController.close();
            pageController = null;
        }
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    private class LoginBridge {

        @JavascriptInterface
        public void underAgeCallbackHandler() {
            if (AppConfig.debugEnabled)
                Log.i(LoginBridge.class.getSimpleName(), "underAgeCallbackHandler()");
            // Closes this activity and every activity below it in the same task.
            getActivity().finishAffinity();
        }

        @JavascriptInterface
        public void reinstallAppCallbackHandler() {
            if (AppConfig.debugEnabled)
                Log.i(LoginBridge.class.getSimpleName(), "reinstallAppCallbackHandler()");
            // The NullPointerException catch covers a bridge call after the fragment has lost its
            // activity, when getActivity() returns null.
            try {
                Activity activity = getActivity();
                // NEW_TASK opens the store page in its own task, apart from this app's back stack.
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("http://play.google.com/store/apps/details?id=com.priverix.realtimetalk"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.link_playstore)));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void updateFcmTokenCallbackHandler() {
            if (AppConfig.debugEnabled)
                Log.i(LoginBridge.class.getSimpleName(), "updateFcmTokenCallbackHandler()");
            // Only asks FcmTokenManager to refresh its token; nothing is delivered to the host
            // here.
            FcmTokenManager.getInstance(getContext()).refreshToken();
        }

        @JavascriptInterface
        public void loginCallbackHandler(String userId, String userToken, String userName, String birthday, String plan, String adToken, final String fcm) {
            if (AppConfig.debugEnabled)
                Log.i(LoginBridge.class.getSimpleName(), String.format("loginCallbackHandler(), %s, %s, %s", userId, userName, plan));

            // save Data
            Context context = getContext();
            UserTokenStore dataStore = UserTokenStore.getInstance(context);
            // The token is saved first, so the FCM upload, purchase check and chat connection that
            // follow can all use the new login.
            dataStore.saveUserToken(userId, userToken);
            FcmTokenManager.getInstance(context).sendTokenToServer();
            InAppBillingManager.attachActivity(getActivity()).checkPurchasedItems(fcm, userName, birthday, plan, adToken);

            // The host is told nothing until the chat connection answers through this
            // BundleListener.
            ChatConnection.getInstance(getActivity()).connect(new BundleListener() {
                @Override
                public void accept(Bundle data) {
                    if (AppConfig.debugEnabled)
                        Log.i(LoginBridge.class.getSimpleName(), "loginCallbackHandler(), onChangeWaitingRoom()");
                    if (listener != null) {
                        FcmData fcmData = null;
                        if (getArguments() != null) {
                            fcmData = getArguments().getParcelable("bundle.fcm");
                            if (AppConfig.debugEnabled)
                                Log.i(LoginBridge.class.getSimpleName(), "loginCallbackHandler(), onChangeWaitingRoom(), fcmData: " + (fcmData == null ? null : fcmData.getMessageType()));
                        }
                        // If the fragment was started with FCM data, the host gets that dispatched
                        // instead of the plain code 2002 that follows a normal login.
                        if (fcmData != null) {
                            FcmTokenManager.getInstance(getActivity()).dispatchFcmData(listener, fcmData);
                        }
                        else {
                            Bundle data2 = new Bundle();
                            data2.putInt("bundle.what", 2002);
                            listener.deliver(data2);
                        }
                    }
                }
            });

        }

        @JavascriptInterface
        public void emailCallbackHandler(String name, String body) {
            if (AppConfig.debugEnabled)
                Log.i(LoginBridge.class.getSimpleName(), "underAgeCallbackHandler(), user: " + name + ", body: " + body);
            // The name and body from the page are passed straight to PrefsHelper.sendEmail.
            PrefsHelper.getInstance().sendEmail(getContext(), name, body);
        }
    }
}
