/*
 * Hosts a WebView under a five-tab bar, loading a page for each tab with the logged-in user's
 * token query, and lets pull-to-refresh reload the current page. Page scripts reach the app
 * through a bridge object registered on the WebView. Those calls either forward Bundles, tagged by
 * a "bundle.what" code, to the fragment's listener, or start a camera or gallery pick whose image
 * is sent for cropping and then posted as a multipart upload. onTabSelected drives loading: it
 * swaps the icon, clears the badge, tells the page listener which group is visible and loads the
 * URL, while onDelayedRequest picks the first tab to show. A notification payload taken from the
 * arguments is handed to the page after a page finishes loading, and is then dropped if its type
 * is 2.
 */
package com.priverix.realtimetalk.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.RealtimeTalkActivity;
import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.data.EnterRoomData;
import com.priverix.realtimetalk.data.FcmData;
import com.priverix.realtimetalk.data.PrefsHelper;
import com.priverix.realtimetalk.data.StringDecoder;
import com.priverix.realtimetalk.data.UserStatusManager;
import com.priverix.realtimetalk.data.UserTokenStore;
import com.priverix.realtimetalk.fragments.controller.SwipeRefreshHandler;
import com.priverix.realtimetalk.fragments.controller.TranslationTipDialog;
import com.priverix.realtimetalk.inapp.InAppBillingManager;
import com.priverix.realtimetalk.service.ApiClient;
import com.priverix.realtimetalk.service.ResultListener;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * This fragment hosts the WebView plus Tabs
 */
public class MainTabFragment extends WebViewFragment implements
        com.priverix.realtimetalk.fragments.controller.RefreshListener,
        TabLayout.OnTabSelectedListener,
        android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request code for the camera permission; onRequestPermissionsResult matches it to tell this
     * request apart from others routed to the base class.
     */
    public final int cameraPermissionRequestCode = 9902;
    /**
     * One page address per tab, indexed by tab position 0 to 4; loadJoinUrl passes the chosen
     * entry through StringDecoder.decode, so the order must match the tabs added in onViewCreated.
     */
    private final String[] tabUrls = new String[]{
            "aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL2FuZHJvaWRfMTcwNTIzL2luZGV4X3JlLnBocA==",
            "aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL2FuZHJvaWRfMTcwNTIzL2NoYXR0aW5nX2xpc3RfcGFydC5waHA=",
            "aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL2FuZHJvaWRfMTcwNTIzL2luc3RhbnRfbXNnLnBocA==",
            "aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL2FuZHJvaWRfMTcwNTIzL3Byb2ZpbGUucGhw",
            "aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL2FuZHJvaWRfMTcwNTIzL3NldHRpbmcucGhw"
    };
    /**
     * Icons shown while a tab is selected, indexed by tab position; must keep the same length and
     * order as tabUrls and the added tabs.
     */
    private final int[] selectedIcons = new int[]{
            R.drawable.ic_list_s,
            R.drawable.ic_chat_s,
            R.drawable.ic_message_s,
            R.drawable.ic_profile_s,
            R.drawable.ic_settings_s
    };
    /**
     * Icons restored by onTabUnselected, indexed the same way as selectedIcons.
     */
    private final int[] unselectedIcons = new int[]{
            R.drawable.ic_list_u,
            R.drawable.ic_chat_u,
            R.drawable.ic_message_u,
            R.drawable.ic_profile_u,
            R.drawable.ic_settings_u
    };
    /**
     * Default used by updateNewBadge when the bundle carries no tab index; -1 matches neither
     * badge tab, so nothing is shown.
     */
    private final int unselectedIndex = -1;
    /**
     * -1 until a tab is selected or onCreate reads one from the arguments; onDelayedRequest treats
     * -1 as tab 0, and user_profileCallbackHandler reports whether it is 0 or below.
     */
    private int selectedTab = -1;
    private TabLayout tabLayout;
    /**
     * Created in onViewCreated only when webView exists; while null, activity results go to the
     * base class and cropped images are dropped.
     */
    private WebBridge webBridge;
    /**
     * Payload from the arguments; onPageReady sets it to null once it has been used for a type-2
     * message.
     */
    @Nullable
    private FcmData fcmData;

    /**
     * Create default Tab
     */
    private void addTab(TabLayout layout, @DrawableRes int tabIcon, @StringRes int stringId) {
        // Inflated without a parent because TabLayout attaches it as the tab's custom view; an
        // icon id of 0 leaves the layout's own image untouched.
        View tabView = getLayoutInflater(null).inflate(R.layout.tab_item, null);
        if (tabIcon != 0) {
            ImageView imgView = tabView.findViewById(R.id.tabview_image);
            imgView.setImageResource(tabIcon);
        }
        TextView txtView = tabView.findViewById(R.id.tabview_text);
        txtView.setText(stringId);
        // Appended at the end, so each tab's position equals the order of the addTab calls.
        layout.addTab(layout.newTab().setCustomView(tabView));
    }

    /**
     * Notify the listener of the tip setting
     */
    private void sendTipState() {
        // Sends code 2105 with the tip-enabled flag under "bundle.data"; nothing is sent when no
        // listener is attached.
        if (listener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("bundle.what", 2105);
            bundle.putBoolean("bundle.data", TranslationTipDialog.isTipEnabled(getContext()));
            listener.deliver(bundle);
        }
    }

    /**
     * Show page based on tab index
     */
    private void loadJoinUrl(int tabIndex) {
        if (AppConfig.debugEnabled) {
            Log.i(MainTabFragment.class.getSimpleName(), "loadJoinUrl(), index: " + tabIndex);
        }
        
        // Decoding happens before the login check, but the result is used only when a user is
        // logged in.
        String tabUrl = StringDecoder.decode(tabUrls[tabIndex]);
        UserTokenStore store = UserTokenStore.getInstance(getContext());
        // With no logged-in user nothing is loaded and the current tab is not recorded in
        // UserStatusManager.
        if (!store.isLoggedIn()) {
            return;
        }
        
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(tabUrl);
        // The store's token query follows "?", so any later parameter must be joined with "&".
        urlBuilder.append("?").append(store.buildUserTokenQuery());
        
        // Only the settings tab (index 4) receives the stored sound and vibrate values; for
        // example, selecting tab 4 appends "&sound=" and "&vibrate=" with whatever hasSound and
        // hasVibrate return.
        if (tabIndex == 4) {
            urlBuilder.append("&sound=").append(PrefsHelper.getInstance().hasSound(getContext()));
            urlBuilder.append("&vibrate=").append(PrefsHelper.getInstance().hasVibrate(getContext()));
        }
        
        String url = urlBuilder.toString();
        
        if (AppConfig.debugEnabled) {
            Log.i(MainTabFragment.class.getSimpleName(), "loadJoinUrl(), url: " + url);
        }
        
        // The tab is recorded as current only when a load actually happens, so a missing WebView
        // leaves the previous value in UserStatusManager.
        if (null != getWebView()) {
            UserStatusManager.getInstance(getContext()).setCurrentTab(tabIndex);
            getWebView().loadUrl(url);
        }
    }

    /**
     * Notify current Tab status
     */
    private void dispatchTabVisibility(int tabIndex) {
        // pageListener exists only between onViewCreated and onDestroyView, so calls outside that
        // window are ignored.
        if (pageListener == null) {
            return;
        }
        
        // Tabs 0 to 2 count as list pages and 3 to 4 as settings pages; any other index notifies
        // nothing.
        switch (tabIndex) {
            case 0:
            case 1:
            case 2:
                pageListener.onListTabSelected();
                break;
            case 3:
            case 4:
                pageListener.onSettingsTabSelected();
                break;
        }
    }

    /**
     * getTabAt returns null for an index outside the added tabs; callers pass 1 or 2 from
     * updateNewBadge.
     */
    private void showNewBadge(int tabIndex) {
        if (tabLayout != null) {
            TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
            View tabView = tab.getCustomView();
            View newMsg = tabView.findViewById(R.id.tabview_newmsg);
            newMsg.setVisibility(View.VISIBLE);
        }
    }

    private void hideNewBadge(int tabIndex) {
        if (tabLayout != null) {
            TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
            View tabView = tab.getCustomView();
            View newMsg = tabView.findViewById(R.id.tabview_newmsg);
            // INVISIBLE rather than GONE keeps the marker's space, so the tab layout does not
            // shift when the badge toggles.
            newMsg.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppConfig.debugEnabled) {
            Log.i(MainTabFragment.class.getSimpleName(), "onCreateView()");
        }
        return inflater.inflate(R.layout.fg_ftab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (AppConfig.debugEnabled) {
            Log.i(MainTabFragment.class.getSimpleName(), "onViewCreated()");
        }
        
        super.onViewCreated(view, savedInstanceState);

        // The tip state is sent after the base class has handled the view and before the tabs and
        // bridge are built.
        sendTipState();

        tabLayout = view.findViewById(R.id.tab_layout);
        addTab(tabLayout, R.drawable.ic_list_u, R.string.tabview_list);
        addTab(tabLayout, R.drawable.ic_chat_u, R.string.tabview_chat);
        addTab(tabLayout, R.drawable.ic_message_u, R.string.tabview_message);
        addTab(tabLayout, R.drawable.ic_profile_u, R.string.tabview_profile);
        addTab(tabLayout, R.drawable.ic_settings_u, R.string.tabview_settings);
        // The listener is registered after the tabs are added; TabLayout selects the first added
        // tab itself, and that selection reaches no listener, so no page loads here and
        // onDelayedRequest decides what to show.
        tabLayout.setOnTabSelectedListener(this);

        Resources res = getResources();
        SwipeRefreshLayout swipeContainer = view.findViewById(R.id.refresh);
        swipeContainer.setColorSchemeColors(
                res.getColor(R.color.swiperefresh_color1),
                res.getColor(R.color.swiperefresh_color2),
                res.getColor(R.color.swiperefresh_color3),
                res.getColor(R.color.swiperefresh_color4)
        );
        swipeContainer.setSize(SwipeRefreshLayout.LARGE);
        // Places the refresh spinner between the top edge and the swiperefresh_topmargin dimension
        // instead of its default offset.
        swipeContainer.setProgressViewOffset(false, 0,
                getResources().getDimensionPixelSize(R.dimen.swiperefresh_topmargin));
        swipeContainer.setOnRefreshListener(this);
        swipeContainer.setEnabled(true);

        if (webView != null) {
            webBridge = new WebBridge();
            // Page scripts reach the @JavascriptInterface methods of WebBridge under the name
            // produced by StringDecoder.decode; without a WebView no bridge exists and those calls
            // are unavailable.
            webView.addJavascriptInterface(webBridge, StringDecoder.decode("cmVhbHRpbWV0YWxr"));
        }

        // The handler wraps the swipe container and receives this fragment as its listener;
        // onDelayedRequest is the listener callback this fragment implements.
        pageListener = new SwipeRefreshHandler(swipeContainer);
        pageListener.setListener(this);

        pageListener.showSwipeRefresh();
        pageListener.requestDefault();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (AppConfig.debugEnabled) {
            Log.i(MainTabFragment.class.getSimpleName(), "onTabSelected()");
        }

        // Positions outside 0 to 4 fall back to 0, so a position of 7 would load the first tab's
        // page and icon.
        int tabIdx = tab.getPosition();
        if (tabIdx < 0 || tabIdx > 4) {
            tabIdx = 0;
        }

        dispatchTabVisibility(tabIdx);
        // Stored before the page loads so onDelayedRequest and the bridge callbacks see the new
        // tab.
        selectedTab = tabIdx;

        // The custom view is the one inflated in addTab, which holds the tabview_image image.
        ImageView tabImageView = tab.getCustomView().findViewById(R.id.tabview_image);
        if (null != tabImageView) {
            tabImageView.setImageResource(selectedIcons[tabIdx]);
        }

        // The badge is cleared first, then loadJoinUrl loads the page for this tab.
        hideNewBadge(tabIdx);
        loadJoinUrl(tabIdx);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        if (AppConfig.debugEnabled) {
            Log.i(MainTabFragment.class.getSimpleName(), "onTabReselected()");
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        if (AppConfig.debugEnabled) {
            Log.i(MainTabFragment.class.getSimpleName(), "onTabUnselected()");
        }
        
        ImageView tabImageView = tab.getCustomView().findViewById(R.id.tabview_image);
        if (null != tabImageView) {
            // Uses the raw position, which is 0 to 4 for the five tabs added in onViewCreated.
            tabImageView.setImageResource(unselectedIcons[tab.getPosition()]);
        }
    }

    @Override
    public void onDelayedRequest(Bundle bundle) {
        if (AppConfig.debugEnabled) {
            Log.i(MainTabFragment.class.getSimpleName(), "requestDelayed()");
        }
        
        // With no saved tab, tab 0 is used.
        int tabIndex = selectedTab == -1 ? 0 : selectedTab;
        
        // Tab 0 is already selected by TabLayout, so select() would only fire onTabReselected and
        // load nothing; its page is loaded directly instead. Any other tab, say 3 from the
        // arguments, goes through select() so onTabSelected swaps icons and loads it.
        if (tabIndex == 0) {
            loadJoinUrl(tabIndex);
        } else {
            if (tabLayout != null) {
                // Picks the same index as tabIndex, so select() targets the saved tab.
                TabLayout.Tab tab = tabLayout.getTabAt(selectedTab != -1 ? selectedTab : 0);
                tab.select();
            }
        }
    }

    @Override
    public void onRefresh() {
        if (AppConfig.debugEnabled) {
            Log.i(MainTabFragment.class.getSimpleName(), "onRefresh()");
        }
        
        if (getWebView() != null) {
            // Reloads whatever page is showing rather than rebuilding the tab URL, so in-page
            // navigation is kept.
            getWebView().reload();
        }
    }

    /**
     * Request Runtime Permission (Android 6.0)
     */
    protected boolean requestCameraPermissionCheck() {
        if (AppConfig.debugEnabled) {
            Log.i(RealtimeTalkActivity.class.getSimpleName(), "requestCameraPermissionCheck()");
        }
        // API 22 and lower grant permissions at install time, so false is returned and callers
        // start the camera at once.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return false;
        }
        boolean isPermissionRequested = false;
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        // Returns true only when a request was issued; callers then skip the camera, and
        // onRequestPermissionsResult only shows a toast on denial.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, cameraPermissionRequestCode);
            isPermissionRequested = true;
        }
        return isPermissionRequested;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == cameraPermissionRequestCode) {
            // An empty result array, as when the request is interrupted, is treated as a denial
            // and shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // OK
            } else {
                Toast.makeText(getActivity(), R.string.permission_camera, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Other request codes go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (AppConfig.debugEnabled) {
            Log.i(MainTabFragment.class.getSimpleName(), "onActivityResult(), requestCode: " + requestCode
                    + ", resultCode: " + resultCode);
        }
        // The bridge consumes only its own codes with RESULT_OK; everything else, including
        // cancelled picks, reaches the base class.
        if (null != webBridge && webBridge.onActivityResult(requestCode, resultCode, intent)) {
            // nothing
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (AppConfig.debugEnabled) {
            Log.i(MainTabFragment.class.getSimpleName(), "onCreate()");
        }
        
        super.onCreate(savedInstanceState);

        // Codes 2103, then 2104 with true, are delivered at creation, before any view exists.
        if (listener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("bundle.what", 2103);
            listener.deliver(bundle);

            Bundle bundle2 = new Bundle();
            bundle2.putInt("bundle.what", 2104);
            bundle2.putBoolean("bundle.data", true);
            listener.deliver(bundle2);
        }

        if (null != getArguments()) {
            Bundle bundle = getArguments();
            // The tab index defaults to -1 when absent; a missing payload leaves fcmData null so
            // onPageReady does nothing.
            selectedTab = bundle.getInt("bundle.data", -1);
            fcmData = bundle.getParcelable("bundle.fcm");
        }
    }

    /**
     * When a web page is loaded
     */
    @Override
    protected synchronized void onPageReady() {
        if (AppConfig.debugEnabled) {
            Log.i(MainTabFragment.class.getSimpleName(), 
                  "doneWebPageCallback() m_FcmData: " + 
                  (fcmData != null ? fcmData.getMessageType() : null));
        }
        
        // The work is posted to the view's queue so it runs on the UI thread after the current
        // callback; if the view is gone, nothing is posted.
        if (getView() != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.debugEnabled) {
                        Log.i(MainTabFragment.class.getSimpleName(), 
                              "doneWebPageCallback(), OnReceivedChatByFCM(), m_FcmData: " + 
                              (fcmData != null ? fcmData.getMessageType() : null));
                    }
                    
                    // The fragment may have been detached by the time the runnable runs, and
                    // UserTokenStore needs a context.
                    if (getContext() == null) {
                        return;
                    }
                    
                    UserTokenStore store = UserTokenStore.getInstance(getContext());
                    if (store.isLoggedIn()) {
                        if (webView != null && fcmData != null) {
                            // Only message type 2 triggers the page callback; other types stay in
                            // fcmData and are checked again on each page ready.
                            if (fcmData.getMessageType() == 2) {
                                // String.format fills the decoded template with the user id and
                                // then the token id, in that order, and loadUrl loads the result
                                // in the current page.
                                String jsCallback = String.format(
                                    StringDecoder.decode("amF2YXNjcmlwdDpvblJlY2VpdmVkQ2hhdEJ5RkNNKCclcycsJyVzJyk="), 
                                    store.getUserId(), 
                                    store.getTokenId()
                                );
                                webView.loadUrl(jsCallback);
                                // the payload runs the callback once, not on every later load
                                fcmData = null;
                            }
                        }
                    }
                }
            };
            getView().post(runnable);
        }
    }

    public void updateNewBadge(Bundle bundle) {
        if (AppConfig.debugEnabled) {
            Log.i(MainTabFragment.class.getSimpleName(), "updateNewBadge()");
        }
        
        // Only indices 1 and 2 show a badge; a missing value yields -1 and does nothing.
        int tabIndex = bundle.getInt("bundle.data", unselectedIndex);
        if (tabIndex == 1 || tabIndex == 2) {
            showNewBadge(tabIndex);
        }
    }

    public void updateCroppedImage(Bundle bundle) {
        if (AppConfig.debugEnabled) {
            Log.i(MainTabFragment.class.getSimpleName(), "updateCroppedImage()");
        }
        
        // Expects the Uri under "bundle.data"; nothing is uploaded if it or the bridge is missing.
        Uri imageUri = bundle.getParcelable("bundle.data");
        if (webBridge != null && imageUri != null) {
            webBridge.uploadImage(imageUri);
        }
    }

    @Override
    public void onDestroyView() {
        if (AppConfig.debugEnabled) {
            Log.i(MainTabFragment.class.getSimpleName(), "onDestroyView()");
        }
        
        // Closed and cleared so dispatchTabVisibility ignores tab changes after the view is gone.
        if (pageListener != null) {
            pageListener.close();
            pageListener = null;
        }

        super.onDestroyView();
    }

    // Bridge exposed to the page's JavaScript
    private class WebBridge {
        // Activity result request codes
        private final int requestCodeCamera = 100;
        /**
         * Together with requestCodeCamera (100), these are the only codes onActivityResult treats
         * as its own.
         */
        private final int requestCodeAlbum = 101;
        /**
         * Target file handed to the camera in runCamera and read back when a camera result
         * arrives.
         */
        private Uri outputUri;
        /**
         * Endpoint stored in the form the handler passed; postMultipart receives it as is, and
         * only the debug log decodes it.
         */
        private String encodedUrl;
        /**
         * 1 when the image came from the camera, 0 from the album; sent with the upload and then
         * reset to 0.
         */
        private int cameraFlag;

        @Nullable
        private synchronized Uri getOutputTempFileUri() {
            Uri fileUri = null;
            if (null != getActivity()) {
                try {
                    // Creates a uniquely named file in the first external cache directory with
                    // suffix AppConfig.emptyValue; an IOException is printed and null is returned.
                    File outputFile = File.createTempFile("photo", AppConfig.emptyValue,
                            ContextCompat.getExternalCacheDirs(getActivity())[0]);
                    
                    if (AppConfig.debugEnabled) {
                        Log.i(WebBridge.class.getSimpleName(), "getOutputTempFileUri(), outputFile: " + 
                              outputFile.toString());
                    }
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        fileUri = FileProvider.getUriForFile(getContext(), "com.priverix.realtimetalk.provider", outputFile);
                    } else {
                        fileUri = Uri.fromFile(outputFile);
                    }
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
            return fileUri;
        }

        private void runCropImage(Uri imageUri) {
            if (AppConfig.debugEnabled) {
                Log.i(WebBridge.class.getSimpleName(), "runCropImage(), imageUri: " + 
                      imageUri.toString());
            }

            // Hands the picked image to the listener under code 2007; updateCroppedImage later
            // passes a Uri from "bundle.data" to uploadImage.
            if (listener != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("bundle.what", 2007);
                bundle.putParcelable("bundle.data", imageUri);
                listener.deliver(bundle);
            }
        }

        /**
         * Method to upload a cropped image to the server-side
         * 
         * @param croppedImage Uri to the cropped image
         */
        private void uploadImage(Uri croppedImage) {
            if (AppConfig.debugEnabled) {
                Log.i(WebBridge.class.getSimpleName(), "runCropImage(), imageUri: " + 
                      croppedImage.toString());
            }
            if (AppConfig.debugEnabled) {
                Log.i(WebBridge.class.getSimpleName(), "runCropImage(), encodedUrl: " + 
                      StringDecoder.decode(encodedUrl));
            }

            // Upload the cropped image to the server.
            Context context = getContext();
            // Starts from the user's token map and adds the camera flag under a key produced by
            // StringDecoder.decode.
            Map<String, String> tokens = UserTokenStore.getInstance(context).getUserTokenMap();
            // set the camera flag
            tokens.put(StringDecoder.decode("aXNfY2FtZXJh"), String.valueOf(cameraFlag));

            // The Uri content is copied into a File because postMultipart takes a File.
            File imgFile = PrefsHelper.getInstance().copyUriToFile(context, context.getContentResolver(), croppedImage);

            // The value from getUriExtension is what postMultipart receives as the MIME type.
            String mimeType = PrefsHelper.getInstance().getUriExtension(getContext(), croppedImage);

            ApiClient.getInstance().postMultipart(encodedUrl, tokens, imgFile, mimeType, new ResultListener() {
                @Override
                public void onPayload(JSONObject jsonObj) {
                    if (AppConfig.debugEnabled) {
                        Log.i(WebBridge.class.getSimpleName(), "sendTokenToServer(), onSuccesss(), jsonObj: " + 
                              jsonObj.toString());
                    }
                    // Reload the web page after the upload
                    if (null != webView) {
                        // Reloads the page after a successful upload so it shows the new image.
                        webView.reload();
                    }
                }

                @Override
                public void onCode(int code) {
                    // A failed upload is only logged; the page is not reloaded.
                    if (AppConfig.debugEnabled) {
                        Log.i(WebBridge.class.getSimpleName(), 
                              "sendTokenToServer(), onError(), errorCode: " + code);
                    }
                }
            });
            // reset the camera flag
            cameraFlag = 0;
        }

        /**
         * The endpoint and flag are stored before the intent starts so the later upload uses the
         * values of this request.
         */
        private synchronized void runCamera(String encodedStr, int isCamera) {
            if (AppConfig.debugEnabled) {
                Log.i(WebBridge.class.getSimpleName(), "runCamera(), encodedUrl: " + 
                      encodedStr + ", isCamera: " + isCamera);
            }
            encodedUrl = encodedStr;
            cameraFlag = isCamera;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            outputUri = getOutputTempFileUri();
            if (outputUri == null) {
                // no file for the picture, so the camera is not started
                return;
            }
            // The camera writes the full image to outputUri, so a camera result is read from there
            // rather than from the returned intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            startActivityForResult(intent, requestCodeCamera);
        }

        private synchronized void runAlbum(String encodedStr, int isCamera) {
            if (AppConfig.debugEnabled) {
                Log.i(WebBridge.class.getSimpleName(), "runAlbum(), encodedUrl: " + 
                      encodedStr + ", isCamera: " + isCamera);
            }
            encodedUrl = encodedStr;
            cameraFlag = isCamera;
            // The picked image's Uri comes back in the result intent's data.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            startActivityForResult(intent, requestCodeAlbum);
        }

        /**
         * Handle activity results
         * 
         * @param requestCode Request code
         * @param resultCode Result code
         * @param data Intent data
         * @return true if handled
         */
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Uri imageUri;
            
            if (AppConfig.debugEnabled) {
                Log.i(WebBridge.class.getSimpleName(), "onActivityResult(), requestCode: " + 
                      requestCode + ", resultCode: " + resultCode);
            }
            
            // Results other than RESULT_OK return false, so the fragment passes them to the base
            // class.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case requestCodeCamera:
                        imageUri = outputUri;
                        break;

                    case requestCodeAlbum:
                        // For album picks the Uri comes from the returned intent.
                        imageUri = data.getData();
                        break;

                    default:
                        // Unknown codes clear the flag and report the result as not handled.
                        cameraFlag = 0;
                        return false;
                }

                runCropImage(imageUri);
                return true;
            }
            return false;
        }

        @JavascriptInterface
        public void leaveAppCallbackHandler() {
            if (AppConfig.debugEnabled) {
                Log.i(WebBridge.class.getSimpleName(), "leaveAppCallbackHandler()");
            }
            UserTokenStore.getInstance(getContext()).removeUserToken();
            getActivity().finishAffinity();
        }

        @JavascriptInterface
        public void existAppCallbackHandler() {
            if (AppConfig.debugEnabled) {
                Log.i(WebBridge.class.getSimpleName(), "existAppCallbackHandler()");
            }
            getActivity().finishAffinity();
        }

        @JavascriptInterface
        public void emailCallbackHandler(String title, String text) {
            if (AppConfig.debugEnabled) {
                Log.i(WebBridge.class.getSimpleName(), 
                      "emailCallbackHandler() title: " + title + ", " + text);
            }
            // Passes the page's title and text to PrefsHelper.sendEmail unchanged.
            PrefsHelper.getInstance().sendEmail(getContext(), title, text);
        }

        @JavascriptInterface
        public void setSoundAtFcmNotification(final String isSound, final String isVibrate) {
            if (AppConfig.debugEnabled) {
                Log.i(WebBridge.class.getSimpleName(), 
                      "setSoundAtFcmNotification(), isSound: " + isSound + ", isVibrate: " + isVibrate);
            }
            // The raw strings are saved through PrefsHelper; loadJoinUrl reads them back through
            // hasSound and hasVibrate for the settings tab.
            PrefsHelper.getInstance().saveSoundVibrate(getContext(), isSound, isVibrate);
        }

        @JavascriptInterface
        public void album_cameraCallbackHandler() {
            if (AppConfig.debugEnabled) {
                Log.i(WebBridge.class.getSimpleName(), "album_cameraCallbackHandler()");
            }
            // The camera starts now only when permission is already held or not needed; after a
            // new request, nothing here starts it later.
            boolean isPermissionRequested = requestCameraPermissionCheck();
            if (!isPermissionRequested) {
                // Album endpoint, sent with camera flag 1.
                runCamera("aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL2FsYnVtX3VwZGF0ZS5waHA=", 1);
            }
        }

        @JavascriptInterface
        public void album_albumCallbackHandler() {
            if (AppConfig.debugEnabled) {
                Log.i(WebBridge.class.getSimpleName(), "album_albumCallbackHandler()");
            }
            // Same endpoint as album_cameraCallbackHandler, but with camera flag 0.
            runAlbum("aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL2FsYnVtX3VwZGF0ZS5waHA=", 0);
        }

        @JavascriptInterface
        public void photo_cameraCallbackHandler() {
            if (AppConfig.debugEnabled) {
                Log.i(WebBridge.class.getSimpleName(), "photo_cameraCallbackHandler()");
            }
            boolean isPermissionRequested = requestCameraPermissionCheck();
            if (!isPermissionRequested) {
                // The other upload endpoint, sent with camera flag 1.
                runCamera("aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL3VzZXJfdXBkYXRlLnBocA==", 1);
            }
        }

        @JavascriptInterface
        public void photo_albumCallbackHandler() {
            if (AppConfig.debugEnabled) {
                Log.i(WebBridge.class.getSimpleName(), "photo_albumCallbackHandler()");
            }
            runAlbum("aHR0cHM6Ly9jcm9zc3Rvb24uY29tL2NoYXR0aW5nL3VzZXJfdXBkYXRlLnBocA==", 0);
        }

        @JavascriptInterface
        public void inappCallbackHandler() {
            if (AppConfig.debugEnabled) {
                Log.i(WebBridge.class.getSimpleName(), "inappCallbackHandler()");
            }
            // The billing manager is bound to the hosting activity and receives the fragment's
            // listener before the purchase list is shown.
            InAppBillingManager inappManager = InAppBillingManager.attachActivity(getActivity());
            inappManager.setFragmentListener(listener);
            inappManager.showInApps();
        }

        @JavascriptInterface
        public void reloadPageCallbackHandler() {
            if (AppConfig.debugEnabled) {
                Log.i(WebBridge.class.getSimpleName(), "reloadPageCallbackHandler()");
            }
            // JavascriptInterface methods run on a WebView background thread, so the reload is
            // posted to the view to run on the UI thread.
            if (null != webView) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        webView.reload();
                    }
                });
            }
        }

        @JavascriptInterface
        public void user_imageCallbackHandler(final String code) {
            if (AppConfig.debugEnabled) {
                Log.i(WebBridge.class.getSimpleName(), "user_imageCallbackHandler(), code: " + code);
            }

            // Posted to the UI thread for the same reason; if the view is gone, the call is
            // dropped.
            if (getView() != null) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getListener() != null) {
                            Bundle bundle = new Bundle();
                            // Code 2003 carries the page's code string under "bundle.data".
                            bundle.putInt("bundle.what", 2003);
                            bundle.putString("bundle.data", code);
                            getListener().deliver(bundle);
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void user_profileCallbackHandler(final String searchUser) {
            if (AppConfig.debugEnabled) {
                Log.i(WebBridge.class.getSimpleName(), "user_profileCallbackHandler(), searchUser: " + searchUser);
            }

            if (getView() != null) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getListener() != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("bundle.what", 2004);
                            bundle.putString("bundle.data", searchUser);
                            // "bundle.data2" is true when the current tab is the first one or none
                            // has been selected yet.
                            bundle.putBoolean("bundle.data2", selectedTab <= 0);
                            getListener().deliver(bundle);
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void enter_chatCallbackHandler(final String roomId, final String userId, final String snName,
                final String thumbCode) {
            if (AppConfig.debugEnabled) {
                Log.i(WebBridge.class.getSimpleName(), 
                      "enter_chatCallbackHandler(), roomId: " + roomId + ", userId: " + userId
                      + ", snName: " + snName + ", thumbCode: " + thumbCode);
            }

            if (getView() != null) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getListener() != null) {
                            // The arguments are stored as the code maps them: roomId as room id,
                            // userId as room title, snName as room URL and thumbCode as user id.
                            EnterRoomData enterRoomData = new EnterRoomData();
                            enterRoomData.setRoomId(roomId);
                            enterRoomData.setRoomTitle(userId);
                            enterRoomData.setRoomUrl(snName);
                            enterRoomData.setUserId(thumbCode);

                            Bundle bundle = new Bundle();
                            bundle.putInt("bundle.what", 2005);
                            bundle.putParcelable("bundle.data", enterRoomData);
                            getListener().deliver(bundle);
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void instantsubCallbackHandler(final String personId) {
            if (AppConfig.debugEnabled) {
                Log.i(WebBridge.class.getSimpleName(), "instantsubCallbackHandler(), personId: " + personId);
            }

            if (getView() != null) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getListener() != null) {
                            Bundle bundle = new Bundle();
                            // Code 2006 carries the person id under "bundle.data".
                            bundle.putInt("bundle.what", 2006);
                            bundle.putString("bundle.data", personId);
                            getListener().deliver(bundle);
                        }
                    }
                });
            }
        }
    }
}
