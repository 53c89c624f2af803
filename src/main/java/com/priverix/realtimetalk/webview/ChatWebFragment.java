/*
 * Hosts a chat page in the WebView inherited from WebViewFragment and turns the page's script
 * calls into Bundles for the host's listener. onCreate reads the search id and a profile flag from
 * the arguments. onViewCreated hides the toolbar, wires a SwipeRefreshHandler to the refresh
 * layout and asks it for the default request. When the handler calls onDelayedRequest,
 * loadInstantSubUrl builds the page URL from the search id and the stored user token. ChatBridge's
 * page callbacks are posted to the view and passed on with a "bundle.what" code of 2003, 2004 or
 * 2005.
 */
package com.priverix.realtimetalk.webview;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAdSize;
import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.data.EnterRoomData;
import com.priverix.realtimetalk.data.StringDecoder;
import com.priverix.realtimetalk.data.UserTokenStore;
import com.priverix.realtimetalk.inapp.InAppBillingManager;
import com.priverix.realtimetalk.fragments.controller.RefreshListener;
import com.priverix.realtimetalk.fragments.controller.SwipeRefreshHandler;

public class ChatWebFragment extends WebViewFragment implements SwipeRefreshLayout.OnRefreshListener, RefreshListener {

    /**
     * Banner ad view created in onCreateView; later lifecycle steps call destroy() on it.
     */
    private AppLovinAdView bannerAd;

    /**
     * Taken from the "bundle.data4" argument; when true, onPageReady calls disableShowProfile.
     */
    private boolean disableProfileOnDone;
    /**
     * Taken from the "bundle.data" argument and used as the second value in the page URL; when it
     * is null, loadInstantSubUrl calls handleBack instead of loading.
     */
    private String searchId;

    public ChatWebFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fg_webview, container, false);
        // The banner is built here, before onViewCreated runs, so bannerAd is never null when
        // onViewCreated calls destroy() on it.
        bannerAd = new AppLovinAdView(AppLovinAdSize.BANNER, getActivity());
        ((LinearLayout) v.findViewById(R.id.banner_container)).addView(bannerAd);
        bannerAd.loadNextAd();
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional; without them searchId stays null and disableProfileOnDone stays
        // false.
        if (getArguments() != null) {
            searchId = getArguments().getString("bundle.data", null);
            disableProfileOnDone = getArguments().getBoolean("bundle.data4", false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (AppConfig.debugEnabled)
            Log.i(ChatWebFragment.class.getSimpleName(), "onCreateOptionsMenu()");
        // Every item already in the menu is removed before the superclass adds its own, so this
        // screen keeps no items from earlier screens.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (AppConfig.debugEnabled)
            Log.i(ChatWebFragment.class.getSimpleName(), "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        // The toolbar stays hidden while this view exists; onDestroyView calls restoreToolbar to
        // bring it back.
        setToolbarVisible(false);
        showAdsBanner();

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
        swipeRefresher.setOnRefreshListener(this);
        // The swipe gesture is turned off, but the handler can still show the spinner in code, as
        // showSwipeRefresh does below.
        swipeRefresher.setEnabled(false);

        // init JavascriptInterface
        if (webView != null) {
            // The bridge is registered under a decoded name that page scripts use to reach the
            // ChatBridge methods; webView belongs to the superclass, so it is null-checked.
            webView.addJavascriptInterface(new ChatBridge(), StringDecoder.decode("cmVhbHRpbWV0YWxr"));
        }

        // create PageController
        pageListener = new SwipeRefreshHandler(swipeRefresher);
        // The listener must be set before requestDefault, or the later onDelayedRequest callback
        // would not reach this fragment and no URL would be loaded.
        pageListener.setListener(this);
        pageListener.showSwipeRefresh();
        pageListener.requestDefault();

        // Users with the ads-free purchase get destroy() called on the banner created in onCreateView.
        if (InAppBillingManager.attachActivity(getActivity()).hasAdsFree())
            bannerAd.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (AppConfig.debugEnabled)
            Log.i(ChatWebFragment.class.getSimpleName(), "onOptionsItemSelected()");

        switch (item.getItemId()) {
            case android.R.id.home:
                return handleBack();
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPageReady() {
        if (AppConfig.debugEnabled)
            Log.i(ChatWebFragment.class.getSimpleName(), "doneWebPageCallback()");
        // Runs only when the caller asked for it through the "bundle.data4" argument.
        if (disableProfileOnDone)
            disableShowProfile();
    }


    /**
     * RefreshListener
     */
    @Override
    public void onDelayedRequest(Bundle data) {
        if (AppConfig.debugEnabled)
            Log.i(ChatWebFragment.class.getSimpleName(), "requestDelayed()");
        loadInstantSubUrl();
    }

    @Override
    public void onRefresh() {
        if (AppConfig.debugEnabled)
            Log.i(ChatWebFragment.class.getSimpleName(), "onRefresh()");
        // A refresh reloads whatever URL is current rather than rebuilding it through
        // loadInstantSubUrl.
        if (getWebView() != null)
            getWebView().reload();
    }


    private class ChatBridge {

        @JavascriptInterface
        public void enter_chatCallbackHandler(final String roomId, final String roomTitle, final String roomUrl, final String userId) {
            if (AppConfig.debugEnabled) {
                Log.i(ChatBridge.class.getSimpleName(), "enter_chatCallbackHandler(), roomId: " + roomId + ", userId: " + roomTitle + ", snName: " + roomUrl);
            }
            // If the view is already gone, the page event is dropped and nothing is delivered.
            if (getView() != null) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getListener() != null) {
                            EnterRoomData enterRoomData = new EnterRoomData();
                            enterRoomData.setRoomId(roomId);
                            enterRoomData.setRoomTitle(roomTitle);
                            enterRoomData.setRoomUrl(roomUrl);
                            enterRoomData.setUserId(userId);

                            Bundle data = new Bundle();
                            // Entering a room: code 2005 with an EnterRoomData holding the four
                            // page values under "bundle.data", and "bundle.data2" set to true.
                            data.putInt("bundle.what", 2005);
                            data.putParcelable("bundle.data", enterRoomData);
                            data.putBoolean("bundle.data2", true);
                            getListener().deliver(data);
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void user_profileCallbackHandler(final String searchUser) {
            if (AppConfig.debugEnabled) {
                Log.i(ChatBridge.class.getSimpleName(), "user_profileCallbackHandler(), searchUser: " + searchUser);
            }
            if (getView() != null) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getListener() != null) {
                            Bundle data = new Bundle();
                            // Profile request: code 2004 with the user string under "bundle.data",
                            // "bundle.data2" false, and "bundle.data3" and "bundle.data4" true.
                            data.putInt("bundle.what", 2004);
                            data.putString("bundle.data", searchUser);
                            data.putBoolean("bundle.data2", false);
                            data.putBoolean("bundle.data3", true);
                            data.putBoolean("bundle.data4", true);
                            getListener().deliver(data);
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void user_imageCallbackHandler(final String url) {
            if (AppConfig.debugEnabled) {
                Log.i(ChatBridge.class.getSimpleName(), "user_imageCallbackHandler(), code: " + url);
            }
            if (getView() != null) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getListener() != null) {
                            Bundle data = new Bundle();
                            // Image request: code 2003 with the URL under "bundle.data" and
                            // "bundle.data3" true.
                            data.putInt("bundle.what", 2003);
                            data.putString("bundle.data", url);
                            data.putBoolean("bundle.data3", true);
                            getListener().deliver(data);
                        }
                    }
                });
            }
        }
    }


    private void loadInstantSubUrl() {
        if (AppConfig.debugEnabled)
            Log.i(ChatWebFragment.class.getSimpleName(), "loadInstantSubUrl()");
        // Without a search id there is nothing to show, so the fragment goes back instead of
        // loading a page.
        if (searchId == null) {
            handleBack();
            return;
        }

        UserTokenStore dataStore = UserTokenStore.getInstance(getContext());
        // A logged-out user gets no page load at all, so the WebView keeps whatever it already
        // shows.
        if (!dataStore.isLoggedIn())
            return;

        // The decoded template is filled in order with the decoded base address, the search id,
        // the token query and the locale parameters.
        String url = String.format(StringDecoder.decode("JXM/c2VhcmNoX2lkPSVzJiVzJiVz"),
                StringDecoder.decode("aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL2FuZHJvaWRfMTcwNTIzL2luc3RhbnRfbXNnX3N1Yi5waHA="),
                searchId, dataStore.buildUserTokenQuery(), dataStore.getAppLocParams());
        if (AppConfig.debugEnabled) {
            Log.i(ChatWebFragment.class.getSimpleName(), "loadInstantSubUrl(), url: " + url);
        }
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onDetach() {
        if (AppConfig.debugEnabled)
            Log.i(RoomDetailFragment.class.getSimpleName(), "onDetach()");
        super.onDetach();
    }

    private void disableShowProfile() {
        if (AppConfig.debugEnabled)
            Log.i(ChatWebFragment.class.getSimpleName(), "disableShowProfile()");
        if (webView != null) {
            // A decoded URL is loaded into the current WebView; nothing happens once webView is
            // null.
            webView.loadUrl(StringDecoder.decode("amF2YXNjcmlwdDpkaXNhYmxlU2hvd1Byb2ZpbGUoKQ=="));
        }
    }

    @Override
    public void onDestroyView() {
        if (AppConfig.debugEnabled)
            Log.i(ChatWebFragment.class.getSimpleName(), "onDestroyView()");
        // Undoes the setToolbarVisible(false) from onViewCreated before the view goes away.
        restoreToolbar();
        showAdsBanner();
        // destroy() is called again here so the banner stops once this view goes away.
        if (bannerAd != null)
            bannerAd.destroy();
        super.onDestroyView();
    }
}
