/*
 * Shows a user's image page in the inherited WebView, only for a logged-in user and only when the
 * arguments carry "bundle.data". onCreate reads two flags from the arguments, and autoLoad decides
 * whether the toolbar is changed here and restored in onDestroyView. onViewCreated turns on zoom,
 * registers a JavaScript bridge, starts the spinner and asks the handler for a default request.
 * That request returns as onDelayedRequest and runs loadJoinUrl. When the page calls
 * enter_chatCallbackHandler, the call is moved to the main thread and delivers what=2005 with an
 * EnterRoomData to the listener.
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

import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.data.EnterRoomData;
import com.priverix.realtimetalk.data.PrefsHelper;
import com.priverix.realtimetalk.data.StringDecoder;
import com.priverix.realtimetalk.data.UserStatusManager;
import com.priverix.realtimetalk.data.UserTokenStore;
import com.priverix.realtimetalk.fragments.controller.RefreshListener;
import com.priverix.realtimetalk.fragments.controller.SwipeRefreshHandler;

public class UserImageFragment extends WebViewFragment implements
        RefreshListener {

    /**
     * From "bundle.data2"; false when there are no arguments or no such entry.
     */
    private boolean autoLoad = false;
    /**
     * From "bundle.data3"; false when there are no arguments or no such entry.
     */
    private boolean isEditable = false;

    private void loadJoinUrl() {
        if (AppConfig.debugEnabled) {
            Log.i(UserImageFragment.class.getSimpleName(),
                    "loadJoinUrl()");
        }
        String data = getArguments().getString(
                "bundle.data", null);
        // Without data, or without a logged-in user, nothing is loaded and the spinner started in
        // onViewCreated is left as it is.
        if (data == null) {
            return;
        }
        UserTokenStore store = UserTokenStore.getInstance(getContext());
        if (!store.isLoggedIn()) {
            return;
        }
        // The decoded template is filled in order with four values: the base address, the data,
        // the user-token query and the location params.
        String query = StringDecoder
                .decode("JXM/Y29kZT0lcyYlcyYlcw==");
        String url = String.format(query,
                StringDecoder
                        .decode("aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL2FuZHJvaWRfMTcwNTIzL3VzZXJfaW1hZ2UucGhw"),
                data, store.buildUserTokenQuery(),
                store.getAppLocParams());
        if (AppConfig.debugEnabled) {
            Log.i(UserImageFragment.class.getSimpleName(),
                    "loadJoinUrl()"
                            + ", url: "
                            + url);
        }
        if (webView != null) {
            webView.loadUrl(url);
        }
        // PrefsHelper is given the listener, the data and the label "show_big_pic", but only while
        // a listener is attached.
        if (listener != null) {
            PrefsHelper
                    .getInstance()
                    .sendSelectContent(
                            listener,
                            data,
                            "show_big_pic");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fg_webview, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            autoLoad =
                    getArguments()
                            .getBoolean("bundle.data2", false);
            isEditable =
                    getArguments()
                            .getBoolean("bundle.data3", false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        if (AppConfig.debugEnabled) {
            Log.i(UserImageFragment.class.getSimpleName(),
                    "onCreateOptionsMenu()");
        }
        // Items already in the menu are removed before the superclass adds its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (AppConfig.debugEnabled) {
            Log.i(UserImageFragment.class.getSimpleName(),
                    "onViewCreated()");
        }
        super.onViewCreated(view, savedInstanceState);
        // The toolbar is changed only when autoLoad is false, and onDestroyView() undoes this under the same
        // condition.
        if (!autoLoad) {
            // The empty value from AppConfig is passed as the toolbar argument.
            showToolbar(AppConfig.emptyValue);
        }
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
        refreshLayout.setEnabled(false); // refresh disabled
        if (webView != null) {
            // Zoom is on here, unlike the join page, so the image can be enlarged.
            webView.getSettings().setBuiltInZoomControls(true);
            webView.addJavascriptInterface(
                    new EnterRoomCallbackHandler(),
                    StringDecoder.decode(
                            "cmVhbHRpbWV0YWxr"));
        }
        // pageListener is the inherited handler field, and this fragment is set as its listener so
        // the request returns to onDelayedRequest.
        pageListener = new SwipeRefreshHandler(refreshLayout);
        pageListener.setListener(this);
        pageListener.showSwipeRefresh();
        // The default request arrives later as onDelayedRequest, which starts loadJoinUrl.
        pageListener.requestDefault();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (AppConfig.debugEnabled) {
            Log.i(UserImageFragment.class.getSimpleName(),
                    "onOptionsItemSelected()");
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button returns whatever handleBack returns as the handled flag.
                return handleBack();

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDelayedRequest(Bundle bundle) {
        if (AppConfig.debugEnabled) {
            Log.i(UserImageFragment.class.getSimpleName(),
                    "requestDelayed()");
        }
        loadJoinUrl();
    }

    @Override
    public void onDetach() {
        if (AppConfig.debugEnabled) {
            Log.i(UserImageFragment.class.getSimpleName(),
                    "onDetach()");
        }
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        if (AppConfig.debugEnabled) {
            Log.i(UserImageFragment.class.getSimpleName(),
                    "onDestroyView()");
        }
        // Restores the toolbar under the same condition that changed it in onViewCreated.
        if (!autoLoad) {
            restoreToolbar();
        }
        super.onDestroyView();
    }

    private class EnterRoomCallbackHandler {

        /**
         * Called by the page on a WebView background thread, so the work is posted to the view to
         * run on the main thread, and it is dropped if the view or the listener is gone.
         */
        @JavascriptInterface
        public void enter_chatCallbackHandler(final String roomId,
                                              final String userId, final String snName, final String thumbCode) {
            if (AppConfig.debugEnabled) {
                Log.i(EnterRoomCallbackHandler.class.getSimpleName(),
                        "enter_chatCallbackHandler()"
                                + ", roomId: "
                                + roomId
                                + ", userId: "
                                + userId
                                + ", snName: "
                                + snName);
            }
            if (getView() != null) {
                getView().post(new Runnable() {

                    @Override
                    public void run() {
                        if (getListener() != null) {
                            // The user status is pinned before the room request is delivered.
                            UserStatusManager.getInstance(getContext())
                                    .pinUserStatus();
                            EnterRoomData data = new EnterRoomData();
                            data.setRoomId(roomId);
                            // As the room screen reads them: the other person's id, the name, the thumb code.
                            data.setRoomTitle(userId);
                            data.setRoomUrl(snName);
                            data.setUserId(thumbCode);
                            Bundle bundle = new Bundle();
                            bundle.putInt(
                                    "bundle.what",
                                    2005);
                            bundle.putParcelable(
                                    "bundle.data",
                                    data);
                            getListener()
                                    .deliver(bundle);
                        }
                    }
                });
            }
        }
    }
}
