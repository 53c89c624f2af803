package com.priverix.realtimetalk.webview;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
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
import com.priverix.realtimetalk.data.UserTokenStore;
import com.priverix.realtimetalk.fragments.controller.RefreshListener;
import com.priverix.realtimetalk.fragments.controller.SwipeRefreshHandler;
import com.priverix.realtimetalk.inapp.InAppBillingManager;

/**
 * Web fragment showing a user's profile page.
 */
public class UserProfileFragment extends WebViewFragment implements SwipeRefreshLayout.OnRefreshListener, RefreshListener{


    /**
     * Flags for items in the menu.
     *
     */
    private boolean showMenuActions = false;
    /**
     * Set from the page through JsBridge and never reset here, so a hidden item stays out of the
     * menu for this fragment's life.
     */
    private boolean chatItemHidden = false;
    private boolean messageItemHidden = false;
    /**
     * Both come from the arguments in onCreate and decide which scripts onPageReady runs.
     */
    private boolean runLoadedScript;
    private boolean runReadyScript;


    /**
     * Interface for web to app.
     *
     */
    private class JsBridge {

        /**
         * JavascriptInterface methods run on a WebView background thread, so bridge methods post
         * to the view to reach the UI thread.
         */
        @JavascriptInterface
        public void enter_chatCallbackHandler(final String roomId, final String userId, final String snName, final String thumbCode){

            if(AppConfig.debugEnabled){
                Log.i(JsBridge.class.getSimpleName(), "enter_chatCallbackHandler(), roomId: "+roomId+ ", userId: " +userId+ ", snName: "+snName);
            }

            //Execute in UI Thread.
            if(getView()!=null) {

                // A call that arrives while there is no view is dropped, not queued.
                getView().post(new Runnable() {
                    @Override
                    public void run() {

                        // Checked inside the runnable, since the listener can be gone by the time
                        // the post runs.
                        if (getListener() != null) {

                            EnterRoomData enterRoomData = new EnterRoomData();

                            enterRoomData.setRoomId(roomId);
                            // As the room screen reads them: the other person's id, the name, the thumb code.
                            enterRoomData.setRoomTitle(userId);
                            enterRoomData.setRoomUrl(snName);
                            enterRoomData.setUserId(thumbCode);

                            Bundle args = new Bundle();

                            // The listener's deliver tells requests apart by this what code, so it
                            // must stay in step with that handler.
                            args.putInt("bundle.what", 2005);
                            // putParcelable works here because EnterRoomData implements
                            // Parcelable.
                            args.putParcelable("bundle.data", enterRoomData);

                            getListener().deliver(args);
                        }

                    }
                });
            }
        }

        @JavascriptInterface
        public void instantsubCallbackHandler(final String personId){

            if(AppConfig.debugEnabled){
                Log.i(UserProfileFragment.class.getSimpleName(), "instantsubCallbackHandler(), personId: "+personId);
            }

            if(getView()!=null) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {

                        if (getListener() != null) {

                            Bundle args = new Bundle();

                            // The keys are the ones this fragment reads from its own arguments:
                            // bundle.data as the person id and bundle.data4 as runLoadedScript.
                            args.putInt("bundle.what", 2006);
                            args.putString("bundle.data", personId);
                            args.putBoolean("bundle.data4", true);

                            getListener().deliver(args);
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void user_imageCallbackHandler(final String code){

            if(AppConfig.debugEnabled){
                Log.i(JsBridge.class.getSimpleName(), "user_imageCallbackHandler(), code: "+code);
            }

            if(getView()!=null) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {

                        if (getListener() != null) {

                            Bundle args = new Bundle();

                            args.putInt("bundle.what", 2003);
                            args.putString("bundle.data", code);
                            // bundle.data2 is the key onCreate reads as showMenuActions.
                            args.putBoolean("bundle.data2", true);

                            getListener().deliver(args);
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void rejectChatCallbackHandler(){

            if(AppConfig.debugEnabled){
                Log.i(JsBridge.class.getSimpleName(), "rejectChatCallbackHandler()");
            }

            //The view may be gone when the page calls.
            if(getView()==null) return;

            getView().post(new Runnable() {
                @Override
                public void run() {

                    // Invalidating makes onCreateOptionsMenu rebuild the menu, which now leaves
                    // the chat item out.
                    chatItemHidden = true;
                    getActivity().supportInvalidateOptionsMenu();

                }
            });
        }

        @JavascriptInterface
        public void rejectMsgCallbackHandler(){

            if(AppConfig.debugEnabled){
                Log.i(JsBridge.class.getSimpleName(), "rejectMsgCallbackHandler()");
            }

            //The view may be gone when the page calls.
            if(getView()==null) return;

            getView().post(new Runnable() {
                @Override
                public void run() {

                    // Same as the chat item: hidden for good once the page rejects messages.
                    messageItemHidden = true;
                    getActivity().supportInvalidateOptionsMenu();

                }
            });
        }

        @JavascriptInterface
        public void inappCallbackHandler(){

            if(AppConfig.debugEnabled){
                Log.i(JsBridge.class.getSimpleName(), "inappCallbackHandler()");
            }

            InAppBillingManager inAppManager = InAppBillingManager.attachActivity(getActivity());

            inAppManager.setFragmentListener(listener);

            //Show inapps list.
            inAppManager.showInApps();

        }

    }


    /**
     * Fragments need a public no-argument constructor so the system can recreate them; state comes
     * only from the arguments.
     */
    public UserProfileFragment() {}


    /**
     * Request chat to person.
     *
     */
    private void requestChat(){

        if(AppConfig.debugEnabled){
            Log.i(UserProfileFragment.class.getSimpleName(), "requestChat()");
        }

        if(webView!=null){

            webView.loadUrl(StringDecoder.decode(""));
        }
    }


    /**
     * Load profile URL for viewing.
     *
     */
    private void loadJoinUrl(){

        if(AppConfig.debugEnabled){
            Log.i(UserProfileFragment.class.getSimpleName(), "loadJoinUrl()");
        }

        Bundle args = getArguments();
        // getArguments() is not null-checked here, unlike in onCreate, so this requires arguments
        // to be set. Without a person id no page loads.
        String personId = args.getString("bundle.data", null);
        if(personId==null){
            return;
        }

        //Get user token information and keep to be accessed.
        UserTokenStore tokenStore = UserTokenStore.getInstance(getContext());

        // A logged-out user gets no page, since the url needs the token query.
        if(!tokenStore.isLoggedIn()){
            return;
        }

        String baseUrl = StringDecoder.decode("");

        String urlFormat = StringDecoder.decode("");
        // Arguments go in this order: base url, person id, token query, then locale params.
        final String url = String.format(urlFormat, baseUrl, personId, tokenStore.buildUserTokenQuery(), tokenStore.getAppLocParams());

        if(AppConfig.debugEnabled){
            Log.i(UserProfileFragment.class.getSimpleName(), "loadJoinUrl(), url: "+url);
        }

        //Load page.
        if(webView!=null){
            webView.loadUrl(url);
        }

        // The page loads even without a listener; only the event is skipped.
        if(listener!=null){

            //Check to send event.
            PrefsHelper.getInstance().sendSelectContent(listener, personId, "show_profile");
        }

    }

    /**
     * Send message to user.
     *
     */
    private void sendMessage(){

        if(AppConfig.debugEnabled){
            Log.i(UserProfileFragment.class.getSimpleName(), "sendMessage()");
        }

        //Get user token information and keep to be accessed.
        UserTokenStore tokenStore = UserTokenStore.getInstance(getContext());

        // The request carries the user id and token id, so it needs a logged-in store.
        if(!tokenStore.isLoggedIn()){
            return;
        }

        if(webView==null){
            return;
        }

        String rqString = StringDecoder.decode("");

        // Arguments in order: user id, then token id.
        webView.loadUrl(String.format(rqString, tokenStore.getUserId(), tokenStore.getTokenId()));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fg_webview, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Turn on the options menu that onCreateOptionsMenu fills.
        setHasOptionsMenu(true);

        // Without arguments all three flags stay false: no menu actions and no scripts.
        if(getArguments()!=null){

            //Show menu buttons to request chat, message.
            showMenuActions = getArguments().getBoolean("bundle.data2", false);

            runReadyScript = getArguments().getBoolean("bundle.data3", false);

            runLoadedScript = getArguments().getBoolean("bundle.data4", false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if(AppConfig.debugEnabled){
            Log.i(UserProfileFragment.class.getSimpleName(), "onCreateOptionsMenu()");
        }

        // Clearing first removes items already in the menu, so rebuilding after an invalidate
        // never adds them twice.
        menu.clear();

            if(showMenuActions){

                if(!chatItemHidden){

                    //Add action buttons to toolbar.
                    MenuItem item = menu.add(Menu.NONE, R.id.action_chat, Menu.NONE, "");
                    item.setIcon(R.drawable.ic_chat_w);
                    // ALWAYS keeps the icon on the toolbar rather than moving it into the overflow
                    // menu.
                    MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

                }

                if(!messageItemHidden){

                    MenuItem item = menu.add(Menu.NONE, R.id.action_message, Menu.NONE, "");
                    item.setIcon(R.drawable.ic_message_w);
                    MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                }
            }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        if(AppConfig.debugEnabled){
            Log.i(UserProfileFragment.class.getSimpleName(), "onViewCreated()");
        }

        super.onViewCreated(view, savedInstanceState);

        showToolbar(AppConfig.emptyValue);

        //Swipe list configuration.
        Resources res = getResources();

        //Swipe list.
        SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.refresh);
        // getColor(int) on Resources takes no theme; the four colours cycle in the spinner.
        swipeRefresh.setColorSchemeColors(res.getColor(R.color.swiperefresh_color1), res.getColor(R.color.swiperefresh_color2), res.getColor(R.color.swiperefresh_color3),
                res.getColor(R.color.swiperefresh_color4));

        //Configure for showing progress on top.
        swipeRefresh.setSize(SwipeRefreshLayout.LARGE);

        // false means the spinner does not scale; it travels from 0 down to swiperefresh_topmargin
        // pixels.
        swipeRefresh.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(R.dimen.swiperefresh_topmargin));
        swipeRefresh.setOnRefreshListener(this);
        //To disable swipe refresh before init.
        swipeRefresh.setEnabled(false);

        //Add javascript interface.
        if(webView!=null){

            webView.addJavascriptInterface(new JsBridge(), StringDecoder.decode(""));
        }

        // Built here because it needs the layout found above.
        pageListener = new SwipeRefreshHandler(swipeRefresh);

        pageListener.setListener(this);

        // The first load goes through the handler: the spinner shows now and loadJoinUrl runs from
        // onDelayedRequest after the default 300 ms.
        pageListener.showSwipeRefresh();

        pageListener.requestDefault();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(AppConfig.debugEnabled){
            Log.i(UserProfileFragment.class.getSimpleName(), "onOptionsItemSelected()");
        }

        // Returning true marks the item handled; other ids go to the parent.
        switch (item.getItemId()) {

            case android.R.id.home:
                //Handle back.
                return handleBack();

            case R.id.action_chat:
                //Ask chat person.
                requestChat();
                return true;

            case R.id.action_message:
                //Send message to person.
                sendMessage();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Callback of web page loaded.
     *
     */
    @Override
    protected void onPageReady() {

        if(AppConfig.debugEnabled){
            Log.i(UserProfileFragment.class.getSimpleName(), "doneWebPageCallback()");
        }

        // Both scripts can run in the same callback; the second one also needs isPageLoaded().
        if(runReadyScript && webView!=null){

            String jsCode = StringDecoder.decode("");
            webView.loadUrl(jsCode);
        }

        if(runLoadedScript && webView!=null && isPageLoaded()){

            String jsCode = StringDecoder.decode("");
            webView.loadUrl(jsCode);
        }
    }

    /**
     * Turn off all photo blind.
     *
     */
    public void removePhotoBlind(){

        if(AppConfig.debugEnabled){
            Log.i(UserProfileFragment.class.getSimpleName(), "removePhotoBlind(), isLoadingPage(): "+isPageLoaded());
        }

        // Does nothing before the page has loaded; the call is not kept for later.
        if(webView!=null && isPageLoaded()){

            String jsCode = StringDecoder.decode("");
            webView.loadUrl(jsCode);
        }

    }



    @Override
    public void onDelayedRequest(Bundle bundle) {

        if(AppConfig.debugEnabled){
            Log.i(UserProfileFragment.class.getSimpleName(), "requestDelayed()");
        }

        // Each due request rebuilds the url from the arguments, unlike pull-to-refresh.
        loadJoinUrl();
    }


    @Override
    public void onRefresh() {

        if(AppConfig.debugEnabled){
            Log.i(UserProfileFragment.class.getSimpleName(), "onRefresh()");
        }

        if(getWebView()!=null){

            // Reloads whatever url the WebView shows now, not the one loadJoinUrl builds.
            getWebView().reload();
        }
    }


    @Override
    public void onDetach() {

        if(AppConfig.debugEnabled){
            Log.i(UserProfileFragment.class.getSimpleName(), "onDetach()");
        }

        super.onDetach();
    }

    @Override
    public void onDestroyView() {

        if(AppConfig.debugEnabled){
            Log.i(UserProfileFragment.class.getSimpleName(), "onDestroyView()");
        }

        // Paired with showToolbar in onViewCreated; it runs before super.onDestroyView tears the
        // view down.
        restoreToolbar();

        super.onDestroyView();
    }

}
