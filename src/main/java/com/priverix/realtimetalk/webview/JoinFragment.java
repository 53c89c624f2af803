/*
 * Hosts a web join page for users who are not logged in and tells the host activity, through
 * BundleCallback, when joining is done. onViewCreated sets up the spinner and WebView, registers a
 * JavaScript bridge and asks SwipeRefreshHandler for a zero-delay request. That request comes back
 * as onDelayedRequest, which runs loadJoinUrl: it either loads the page or, for a logged-in user,
 * calls notifyListener at once. The page answers through JoinCallbackHandler, where acceptance
 * ends in notifyListener on the main thread and the under-age answer finishes the activity.
 * onDetach and onDestroyView clear the listener, the handler and the WebView, and the null checks
 * elsewhere guard calls that arrive after that.
 */
package com.priverix.realtimetalk.webview;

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
import com.priverix.realtimetalk.data.FcmData;
import com.priverix.realtimetalk.data.StringDecoder;
import com.priverix.realtimetalk.data.UserTokenStore;
import com.priverix.realtimetalk.fragments.controller.RefreshListener;
import com.priverix.realtimetalk.fragments.controller.SwipeRefreshHandler;

public class JoinFragment extends Fragment implements RefreshListener {

    /**
     * Set in onViewCreated and set back to null in onDestroyView, so null means the view is gone.
     */
    private WebView webView;
    /**
     * Shows and hides the spinner and schedules the request that returns through onDelayedRequest;
     * null once the view is destroyed.
     */
    private SwipeRefreshHandler pageLoader;
    /**
     * The host activity, set in onAttach and null after onDetach.
     */
    private BundleCallback listener;

    /**
     * Builds the page address as the decoded base, then "?", then the stored location params, so
     * params "a=1&b=2" give base?a=1&b=2.
     */
    private void loadJoinUrl() {
        if (AppConfig.debugEnabled) {
            Log.i(JoinFragment.class.getSimpleName(), "loadJoinUrl()");
        }
        UserTokenStore store = UserTokenStore
                .getInstance(getContext());
        // A logged-in user skips the join page and is reported as joined straight away.
        if (!store.isLoggedIn()) {
            String appLocParams = store
                    .getAppLocParams();
            String url = String.format("%s?%s",
                    StringDecoder
                            .decode("aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL2FuZHJvaWRfMTcwNTIzL2pvaW5fYWNjZXB0LnBocA=="),
                    appLocParams);
            // The view can already be torn down by onDestroyView() when a delayed request fires, so a null
            // view means nothing is loaded.
            if (webView != null) {
                webView.loadUrl(url);
            }
        } else {
            notifyListener();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        if (AppConfig.debugEnabled) {
            Log.i(JoinFragment.class.getSimpleName(), "onCreateView()");
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fg_webview,
                container, false);
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks BundleCallback fails here at attach time, before any result has to be
        // delivered.
        if (context instanceof BundleCallback) {
            listener = (BundleCallback) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (AppConfig.debugEnabled) {
            Log.i(JoinFragment.class.getSimpleName(), "onViewCreated()");
        }
        super.onViewCreated(view, savedInstanceState);
        Resources resources = getResources();
        SwipeRefreshLayout refreshLayout = view
                .findViewById(R.id.refresh);
        refreshLayout
                .setColorSchemeColors(
                        resources
                                .getColor(R.color.swiperefresh_color1),
                        resources
                                .getColor(R.color.swiperefresh_color2),
                        resources
                                .getColor(R.color.swiperefresh_color3),
                        resources
                                .getColor(R.color.swiperefresh_color4));
        refreshLayout.setSize(SwipeRefreshLayout.LARGE);
        refreshLayout
                .setProgressViewOffset(false,
                        0,
                        getResources()
                                .getDimensionPixelSize(
                                        R.dimen.swiperefresh_topmargin));
        // The layout serves only as a progress indicator: the user can't pull to refresh, and the
        // spinner follows page start and finish through pageLoader.
        refreshLayout.setEnabled(false); // refresh disabled
        webView = view.findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the page to call the bridge registered below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false); // disable zoom
        // setDisplayZoomControls exists from API 11, the first level above GINGERBREAD_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            webSettings.setDisplayZoomControls(false); // disable zoom controls
        }
        // Each load goes to the network instead of using cached copies.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The handler can already be null when the page finishes after onDestroyView.
                if (pageLoader != null) {
                    pageLoader.closeSwipeRefreshDefault();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (pageLoader != null) {
                    pageLoader.showSwipeRefresh();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description,
                        failingUrl);
                if (AppConfig.debugEnabled) {
                    Log.i(WebViewFragment.class.getSimpleName(),
                            "onReceivedError()"
                                    + ", errorCode: "
                                    + errorCode
                                    + ", description: "
                                    + description);
                }
                // A host lookup error or a disconnected-internet description counts as having no connection;
                // other errors leave the page as it is.
                if (errorCode == ERROR_HOST_LOOKUP
                        || description
                        .endsWith("ERR_INTERNET_DISCONNECTED")) {
                    if (webView != null) {
                        // A blank page replaces the WebView's own error page behind the dialog.
                        webView.loadData("<html><head></head><body></body></html>", "text/html", "UTF-8");
                    }
                    // The dialog can't be cancelled, and its only button finishes the activity, so
                    // the user can't stay on the broken page.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.alert_title)
                            .setMessage(R.string.error_not_access_internet)
                            .setCancelable(false)
                            .setPositiveButton(R.string.btn_finish, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    getActivity()
                                            .finish();
                                }
                            })
                            .show();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view, String url) {
                if (AppConfig.debugEnabled) {
                    Log.i(WebViewClient.class.getSimpleName(),
                            "shouldOverrideUrlLoading()"
                                    + ", url: "
                                    + url);
                }
                // These schemes are handed to other apps with ACTION_VIEW, and returning true
                // keeps the WebView from trying to load them; any other address follows the
                // default handling of WebViewClient.
                if (url.startsWith("market://")
                        || url.startsWith("vnd:youtube")
                        || url.startsWith("tel:")
                        || url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        getActivity().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no app on the device handles this link
                    }
                    return true;
                } else {
                    return super
                            .shouldOverrideUrlLoading(view, url);
                }
            }

        });
        // Only methods marked @JavascriptInterface on this object can be called by the page, under
        // the decoded name.
        webView.addJavascriptInterface(
                new JoinCallbackHandler(),
                StringDecoder.decode(
                        "cmVhbHRpbWV0YWxr"));
        // The handler calls back into this fragment through RefreshListener.
        pageLoader = new SwipeRefreshHandler(refreshLayout);
        pageLoader.setListener(this);
        // The spinner is shown first, and a zero-delay request then calls onDelayedRequest, which
        // starts loadJoinUrl().
        pageLoader.showSwipeRefresh();
        pageLoader.requestDelayed(0L);
    }

    /**
     * Sends what=2000 with the FcmData passed in the arguments, or null when there are no
     * arguments or no "bundle.fcm" entry. Both the logged-in path of loadJoinUrl and the page's
     * accept call end here.
     */
    void notifyListener() {
        Bundle arguments = getArguments();
        FcmData fcmData = null;
        if (arguments != null) {
            fcmData = getArguments()
                    .getParcelable("bundle.fcm");
            if (AppConfig.debugEnabled) {
                Log.i(LaunchFragment.class.getSimpleName(),
                        "requestDelayed()"
                                + ", fcmData: "
                                + (fcmData != null ? fcmData
                                .getMessageType() : null));
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("bundle.what", 2000);
        bundle.putParcelable("bundle.fcm", fcmData);
        // This throws if it runs after onDetach() has set listener to null.
        listener.deliver(bundle);
    }

    @Override
    public void onDelayedRequest(Bundle bundle) {
        if (AppConfig.debugEnabled) {
            Log.i(JoinFragment.class.getSimpleName(),
                    "requestDelayed()");
        }
        loadJoinUrl();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroyView() {
        if (AppConfig.debugEnabled) {
            Log.i(JoinFragment.class.getSimpleName(),
                    "onDestroyView()");
        }
        if (pageLoader != null) {
            pageLoader.close();
            pageLoader = null;
        }
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    /**
     * WebView calls these methods on a background thread, not the main thread.
     */
    private class JoinCallbackHandler {

        @JavascriptInterface
        public void acceptCallbackHandler() {
            if (AppConfig.debugEnabled) {
                Log.i(JoinCallbackHandler.class.getSimpleName(),
                        "acceptCallbackHandler()");
            }
            // The page reports that the user accepted, which completes the join in the same way as
            // the logged-in path. It is posted to the view so the host is told on the main thread;
            // once the view or the host is gone, the call is dropped.
            if (getView() != null) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            notifyListener();
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void underAgeCallbackHandler() {
            if (AppConfig.debugEnabled) {
                Log.i(JoinCallbackHandler.class.getSimpleName(),
                        "underAgeCallbackHandler()");
            }
            // The under-age answer ends the whole activity, not just this fragment.
            getActivity().finish();
        }
    }
}
