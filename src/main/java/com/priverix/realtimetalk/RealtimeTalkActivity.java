/*
 * Hosts every screen as a fragment in the act_content container and acts as the BundleCallback
 * through which those fragments ask for work. deliver reads an int code under "bundle.what" and
 * routes it to navigation, toolbar, ad, image or analytics handlers. Three navigation routes first
 * give an AdClosedCallback to the shared InterstitialAdManager and build their fragment only when
 * that callback runs. Ads are skipped when the billing manager reports ads-free. The lifecycle
 * methods tie the chat connection and user status to visibility, and hold FCM data from new
 * intents until the activity restarts or resumes.
 */
package com.priverix.realtimetalk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.applovin.sdk.AppLovinSdk;
import com.priverix.realtimetalk.ads.AdClosedCallback;
import com.priverix.realtimetalk.ads.BannerAdListener;
import com.priverix.realtimetalk.ads.InterstitialAdManager;
import com.priverix.realtimetalk.webview.BundleCallback;
import com.priverix.realtimetalk.webview.CropImageFragment;
import com.priverix.realtimetalk.webview.ChatWebFragment;
import com.priverix.realtimetalk.webview.UserProfileFragment;
import com.priverix.realtimetalk.webview.JoinFragment;
import com.priverix.realtimetalk.webview.JoinWebFragment;
import com.priverix.realtimetalk.webview.LaunchFragment;
import com.priverix.realtimetalk.webview.MainTabFragment;
import com.priverix.realtimetalk.webview.RoomDetailFragment;
import com.priverix.realtimetalk.webview.UserImageFragment;
import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.data.FcmData;
import com.priverix.realtimetalk.data.FcmTokenManager;
import com.priverix.realtimetalk.data.UserStatusManager;
import com.priverix.realtimetalk.inapp.InAppBillingManager;
import com.priverix.realtimetalk.service.BundleListener;
import com.priverix.realtimetalk.service.ChatConnection;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

public class RealtimeTalkActivity extends AppCompatActivity implements BundleCallback {
    /**
     * Static, so every instance of this activity shares it. It guards the lazy creation of the
     * interstitial manager and the FCM dispatch inside the chat connection's listener.
     */
    protected static final Object interstitialLock = new Object();

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. It runs exitResetTask and is given to both ad managers.
     */
    private Handler handler = new Handler();
    private FirebaseAnalytics analytics;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    /**
     * The FCM payload from the latest onNewIntent. onRestart or onResume hands it on and sets it
     * back to null.
     */
    private FcmData pendingFcmData;

    private BannerAdListener bannerAdListener;
    private InterstitialAdManager interstitialAdManager;

    /**
     * True for three seconds after a first back press with an empty back stack; a second press
     * inside that window exits.
     */
    protected boolean exitPending = false;
    /**
     * Set just before an exit back press, so the onStop that follows does not set the user online
     * or disconnect a second time.
     */
    private boolean exiting = false;

    /**
     * Resets double back to exit.
     */
    private final Runnable exitResetTask = new Runnable() {
        @Override
        public void run() {
            exitPending = false;
        }
    };

    /**
     * Adds a fragment to the content and the back stack.
     */
    private synchronized void addFragment(Fragment fragment, String TAG) {
        addFragmentWithAnimation(fragment, TAG, false);
    }

    /**
     * The fade animations are always set and the entry always goes on the back stack. The flag
     * only chooses commitAllowingStateLoss over commit, since a plain commit throws
     * IllegalStateException once the activity state is saved. The ad callbacks pass true.
     */
    private void addFragmentWithAnimation(Fragment fragment,
                                          String TAG, boolean needAnimation) {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fadein, R.anim.fadeout)
                .add(R.id.act_content, fragment, TAG)
                .addToBackStack(TAG);

        if (needAnimation) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    /**
     * Removes the fragment with the given tag from the content.
     */
    private synchronized void removeFragment(String TAG) {
        if (AppConfig.debugEnabled) Log.i(RealtimeTalkActivity.class.getSimpleName(), "removeFragmentFromContent() TAG: " + TAG);

        FragmentManager fm = getSupportFragmentManager();
        // If no fragment has this tag, nothing happens, so callers can run this before adding a
        // fresh instance.
        Fragment fragment = fm.findFragmentByTag(TAG);

        if (fragment != null) {
            final FragmentTransaction transaction = fm.beginTransaction();
            // The first commit may throw IllegalStateException, for example after state is saved;
            // the fallback commits a new transaction, allowing state loss.
            try {
                transaction
                        .remove(fragment)
                        .commit();
            } catch (IllegalStateException e) {
                fm.beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * The bundle argument is unused; only an existing fragment under this tag is told to remove
     * its photo blind.
     */
    private void removePhotoBlindFragment(Bundle bundle) {
        if (AppConfig.debugEnabled) Log.i(RealtimeTalkActivity.class.getSimpleName(), "removePhotoBlind()");

        // Fragments are tagged with their class's simple name throughout, so this finds the
        // instance added by enterUserProfile.
        String TAG = UserProfileFragment.class.getSimpleName();
        FragmentManager fm = getSupportFragmentManager();
        UserProfileFragment fragment = (UserProfileFragment) fm.findFragmentByTag(TAG);
        if (fragment != null) {
            fragment.removePhotoBlind();
        }
    }

    /**
     * Replaces the current fragment in the content.
     */
    private synchronized void replaceFragment(Fragment fragment,
                                              String TAG) {
        replaceFragmentWithAnimation(fragment, TAG, false);
    }

    /**
     * Unlike the add path, this replace is not put on the back stack, so back press cannot return
     * to the replaced screen. The fade runs only when isFadeIn is true.
     */
    private synchronized void replaceFragmentWithAnimation(Fragment fragment,
                                                           String TAG, boolean isFadeIn) {
        if (AppConfig.debugEnabled)
            Log.i(RealtimeTalkActivity.class.getSimpleName(), "replaceFragmentAtTop() TAG: "
                    + TAG + ", isFadeIn: " + isFadeIn);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (isFadeIn) {
            transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
        }

        try {
            transaction
                    .replace(R.id.act_content, fragment, TAG)
                    .commit();
        } catch (IllegalStateException e) {
            // Same fallback as in removeFragment: the replace is rebuilt in a new transaction and
            // committed allowing state loss.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.act_content, fragment, TAG)
                    .commitAllowingStateLoss();
        }

    }

    private void enterWaitingRoom(Bundle bundle) {
        if (AppConfig.debugEnabled) Log.i(RealtimeTalkActivity.class.getSimpleName(), "endterWaitngRoom()");

        try {
            String TAG = MainTabFragment.class.getSimpleName();
            FragmentManager fm = getSupportFragmentManager();
            final MainTabFragment fragment = (MainTabFragment) fm.findFragmentByTag(TAG);
            if (fragment != null) {
                // The old tab fragment is removed in its own commit, allowing state loss, before
                // the new one is created from the bundle.
                fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }

            MainTabFragment mainTabFragment = new MainTabFragment();
            mainTabFragment.setArguments(bundle);
            replaceFragmentWithAnimation(mainTabFragment, TAG, false);

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void hideTipTranslation(Bundle bundle) {
        if (AppConfig.debugEnabled) Log.i(RealtimeTalkActivity.class.getSimpleName(), "hideTipTranslation()");
    }


    //------------------------
    //--------ADS---------
    //------------------------
    private void enterUserImage(Bundle bundle) {
        if (AppConfig.debugEnabled) Log.i(RealtimeTalkActivity.class.getSimpleName(), "enterUserImage()");

        final InterstitialAdManager interstitialAdManager = getInterstitialAdManager();
        interstitialAdManager.setCallback(new AdClosedCallback() {
            @Override
            public void onAfterAd(Bundle bundle) {
                if (AppConfig.debugEnabled) Log.i(RealtimeTalkActivity.class.getSimpleName(), "enterUserImage(), doAfterShowInterstitialAd()");

                // Records the current toolbar visibility in the bundle that becomes the new
                // fragment's arguments.
                putCurrentToolbarStatus(bundle);

                String TAG = UserImageFragment.class.getSimpleName();
                // Any earlier image fragment is removed first, so a lookup by this tag does not
                // find the stale instance.
                removeFragment(TAG);

                UserImageFragment fragment = new UserImageFragment();
                fragment.setArguments(bundle);
                // Passing true makes the add commit allowing state loss, because the manager
                // decides when this callback runs.
                addFragmentWithAnimation(fragment, TAG, true);
            }
        });

        interstitialAdManager.showAd(bundle);


    }

    /**
     * Follows the same ad-gated flow as enterUserImage, for the profile screen.
     * removePhotoBlindFragment later finds this instance by its tag.
     */
    private void enterUserProfile(Bundle bundle) {
        if (AppConfig.debugEnabled) Log.i(RealtimeTalkActivity.class.getSimpleName(), "enterUserProfile()");

        final InterstitialAdManager interstitialAdManager = getInterstitialAdManager();
        interstitialAdManager.setCallback(new AdClosedCallback() {
            @Override
            public void onAfterAd(Bundle bundle) {
                if (AppConfig.debugEnabled)
                    Log.i(RealtimeTalkActivity.class.getSimpleName(), "enterUserProfile(), doAfterShowInterstitialAd()");

                putCurrentToolbarStatus(bundle);

                String TAG = UserProfileFragment.class.getSimpleName();
                removeFragment(TAG);

                UserProfileFragment fragment = new UserProfileFragment();
                fragment.setArguments(bundle);
                addFragmentWithAnimation(fragment, TAG, true);
            }
        });

        interstitialAdManager.showAd(bundle);
    }

    /**
     * The bundle.data flag shows or hides the whole ads container, and defaults to hidden. When
     * the billing manager reports ads-free, the flag is ignored and pauseAds hides the banner and
     * drops the interstitial instead.
     */
    private void handleAdsBanner(Bundle bundle) {
        boolean isVisible = bundle.getBoolean("bundle.data", false);
        if (AppConfig.debugEnabled)
            Log.i(RealtimeTalkActivity.class.getSimpleName(), "handleAdsBanner(), isVisible: " + isVisible);

        InAppBillingManager billingManager = InAppBillingManager.attachActivity(this);
        if (billingManager.hasAdsFree()) {
            pauseAds();

            return;
        }

        View view = findViewById(R.id.ads_container);
        int visible = (isVisible) ? View.VISIBLE : View.GONE;
        view.setVisibility(visible);
    }

    //------------------------
    //---//-----TOOLBAR------
    //------------------------
    private void handleToolbar(Bundle bundle) {
        if (AppConfig.debugEnabled) Log.i(RealtimeTalkActivity.class.getSimpleName(), "handleToolbar()");

        boolean isVisible = bundle.getBoolean("bundle.data", false);
        String title = bundle.getString("bundle.data2", AppConfig.emptyValue);
        boolean isLogo = bundle.getBoolean("bundle.data3", false);

        ActionBar bar = getSupportActionBar();
        // The title display is turned off when the title is the AppConfig.emptyValue default
        // returned for a missing key.
        bar.setDisplayShowTitleEnabled(title != AppConfig.emptyValue);
        bar.setTitle(title);
        bar.setDisplayHomeAsUpEnabled(isLogo);


        if (isVisible) {
            bar.show();
        } else {
            bar.hide();
        }
    }


    /**
     * Stores whether the action bar is showing under bundle.toolbar, so the fragment opened with
     * this bundle knows the toolbar state at the moment it was opened.
     */
    private void putCurrentToolbarStatus(Bundle bundle) {
        boolean isVisible = getSupportActionBar().isShowing();
        bundle.putBoolean("bundle.toolbar", isVisible);

        if (AppConfig.debugEnabled)
            Log.i(RealtimeTalkActivity.class.getSimpleName(), "putCurrentToolbarStatus(), isVisible: " + isVisible);
    }


    /**
     * Passes the cropped-image bundle to the attached MainTabFragment; if there is none, the
     * bundle is dropped.
     */
    private void updateCroppedImage(Bundle bundle) {
        if (AppConfig.debugEnabled)
            Log.i(RealtimeTalkActivity.class.getSimpleName(), "updateCroppedImageAtFTab()");

        String TAG = MainTabFragment.class.getSimpleName();
        FragmentManager fm = getSupportFragmentManager();
        MainTabFragment fragment = (MainTabFragment) fm.findFragmentByTag(TAG);
        if (fragment != null) {
            fragment.updateCroppedImage(bundle);
        }
    }


    /**
     * Creates one manager per activity instance on first use. Instances share the static lock, not
     * the manager.
     */
    private InterstitialAdManager getInterstitialAdManager() {
        synchronized (interstitialLock) {
            if (AppConfig.debugEnabled) Log.i(RealtimeTalkActivity.class.getSimpleName(), "getInterstitialAdListener()");

            if (interstitialAdManager == null) {
                interstitialAdManager = new InterstitialAdManager(handler);
            }
            return interstitialAdManager;
        }
    }

    /**
     * Ad-gated like enterUserImage, but the chat fragment replaces the content instead of being
     * added over it. The replace goes on the back stack, so back returns to the previous screen.
     */
    private synchronized void enterInstantSub(final Bundle bundle) {
        if (AppConfig.debugEnabled) Log.i(RealtimeTalkActivity.class.getSimpleName(), "enterInstantSub()");

        final InterstitialAdManager interstitialAdManager = getInterstitialAdManager();
        interstitialAdManager.setCallback(new AdClosedCallback() {
            @Override
            public void onAfterAd(Bundle bundle) {
                if (AppConfig.debugEnabled) Log.i(RealtimeTalkActivity.class.getSimpleName(), "enterInstantSub(), doAfterShowInterstitialAd()");

                putCurrentToolbarStatus(bundle);
                String TAG = ChatWebFragment.class.getSimpleName();
                removeFragment(TAG);

                ChatWebFragment fragment = new ChatWebFragment();
                fragment.setArguments(bundle);

                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                try {
                    transaction
                            .replace(R.id.act_content, fragment, TAG)
                            .addToBackStack(TAG)
                            .commit();
                } catch (IllegalStateException e) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.act_content, fragment, TAG)
                            .addToBackStack(TAG)
                            .commitAllowingStateLoss();
                }

            }
        });

        interstitialAdManager.showAd(bundle);
    }

    /**
     * Unless the user is ads-free, shows the ads container and builds one request builder. It
     * loads the banner if a load is not already running, then creates a new interstitial, gives it
     * to the manager and loads it.
     */
    private void createAdsViews() {
        if (AppConfig.debugEnabled) Log.i(RealtimeTalkActivity.class.getSimpleName(), "createAdsViews()");

        InAppBillingManager billingManager = InAppBillingManager.attachActivity(this);
        if (billingManager.hasAdsFree()) {
            pauseAds();

            return;
        }

        View view = findViewById(R.id.ads_container);
        view.setVisibility(View.VISIBLE);

        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        // Test devices are registered only when AppConfig.debugEnabled is set, so those devices
        // get test ads instead of live ones.
        if (AppConfig.debugEnabled)
            requestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("FEC908D6803C708FE275AB3CD3E2B787");
        if (AppConfig.debugEnabled)
            requestBuilder.addTestDevice("2107CA3560D9B19F5318489479C377A7");


        if (AppConfig.debugEnabled)
            requestBuilder.addTestDevice("FDC35295C3D6E0E9D4627B5564257C16");

        if (AppConfig.debugEnabled)
            requestBuilder.addTestDevice("EA46FD10FE1F624487DB954F511C4FB6");

        if (AppConfig.debugEnabled)
            requestBuilder.addTestDevice("075B74BA2981BEF956967E574B50815D");

        if (AppConfig.debugEnabled)
            requestBuilder.addTestDevice("B3043F34D91B41C12B58A3E9A93344CA");

        if (AppConfig.debugEnabled)
            requestBuilder.addTestDevice("A10AEBF690A025AA655829988515EE2F");

        if (AppConfig.debugEnabled)
            requestBuilder.addTestDevice("21542AA99F483259078E6D6D7B6888FF");

        // The banner is skipped while a load is already running, so repeated calls do not stack
        // loads. Its listener is created once and reused, and the value returned by setAdRequest
        // is installed as the banner's listener.
        if (bannerAd != null && !bannerAd.isLoading()) {
            if (bannerAdListener == null) {
                bannerAdListener = new BannerAdListener(handler, bannerAd);
            }


            final AdRequest adRequest = requestBuilder.build();
            bannerAd.resume();
            bannerAd.setVisibility(View.VISIBLE);
            bannerAd.setAdListener(bannerAdListener.setAdRequest(adRequest));
            bannerAd.loadAd(adRequest);
        }


        AdRequest adRequest = requestBuilder.build();
        // A new interstitial is created on every call, and the manager gets the ad and its request
        // before loading starts.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.iad_unit_id));
        getInterstitialAdManager().setAd(interstitialAd, adRequest);
        interstitialAd.loadAd(adRequest);
    }


    /**
     * Not ad-gated. It stores the toolbar state, removes any stale room-detail fragment, then
     * replaces the content with a new one on the back stack, committing allowing state loss if the
     * first commit throws.
     */
    private synchronized void enterRoomDetail(Bundle bundle) {
        if (AppConfig.debugEnabled) Log.i(RealtimeTalkActivity.class.getSimpleName(), "endterRoomDetail()");

        putCurrentToolbarStatus(bundle);
        String TAG = RoomDetailFragment.class.getSimpleName();
        removeFragment(TAG);

        RoomDetailFragment fragment = new RoomDetailFragment();
        fragment.setArguments(bundle);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        try {
            transaction
                    .replace(R.id.act_content, fragment, TAG)
                    .addToBackStack(TAG)
                    .commit();
        } catch (IllegalStateException e) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.act_content, fragment, TAG)
                    .addToBackStack(TAG)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Used once the user is ads-free. It pauses and hides the banner, and clears the ad and
     * request held by the interstitial manager.
     */
    private void pauseAds() {
        if (bannerAd != null) {
            bannerAd.pause();
            bannerAd.setVisibility(View.GONE);
        }

        if (interstitialAd != null) {
            // Called only when interstitialAd is set, which happens in createAdsViews after the
            // manager is created; this keeps interstitialAdManager non-null here.
            interstitialAdManager.setAd(null, null);
            interstitialAd = null;
        }
    }

    /**
     * The event name comes from bundle.data. bundle.what and bundle.data are removed so that the
     * remaining keys are sent as the event parameters. Nothing is logged if the name is missing or
     * onDestroy has already cleared analytics.
     */
    private void logAnalyticsEvent(Bundle bundle) {
        String bundleType = bundle.getString("bundle.data");
        if (bundleType != null && analytics != null) {
            bundle.remove("bundle.what");
            bundle.remove("bundle.data");
            analytics.logEvent(bundleType, bundle);

            // Against the test server, a toast shows the event name with its ITEM_ID and
            // CONTENT_TYPE; a missing parameter prints as null.
            if (AppConfig.testServer) {
                String ITEM_ID = bundle.getString(FirebaseAnalytics.Param.ITEM_ID);
                String CONTENT_TYPE = bundle.getString(FirebaseAnalytics.Param.CONTENT_TYPE);

                Toast.makeText(this, String.format("EVENT_TYPE: %s,\nITEM_ID: %s,\nCONTENT_TYPE: %s",
                        bundleType, ITEM_ID, CONTENT_TYPE), Toast.LENGTH_SHORT).show();
            }
        }
    }



    /**
     * Entry point for fragments. A missing bundle.what reads as 0, which matches no case and is
     * ignored, and so is any other code without a case. Codes 2000 to 2008 drive navigation and
     * images; 2101 to 2107 handle the toolbar, ads, the photo blind and analytics.
     */
    @Override
    public void deliver(Bundle bundle) {
        final int what = bundle.getInt("bundle.what", 0);
        if (AppConfig.debugEnabled)
            Log.i(RealtimeTalkActivity.class.getSimpleName(), "requestFragmentListner(), what: " + what);

        switch (what) {
            case 2000: {
                // The launch screen replaces the content without a back-stack entry.
                LaunchFragment launchFragment = new LaunchFragment();
                launchFragment.setArguments(bundle);
                replaceFragment(launchFragment, launchFragment.getClass().getSimpleName());
            }
            break;

            case 2001: {
                JoinWebFragment joinWebFragment = new JoinWebFragment();
                joinWebFragment.setArguments(bundle);
                // The join web screen replaces the content without a fade and without a back-stack
                // entry.
                replaceFragmentWithAnimation(joinWebFragment, JoinWebFragment.class.getSimpleName(),
                        false);
            }
            break;

            case 2002: {
                enterWaitingRoom(bundle);
            }
            break;

            case 2003:
                enterUserImage(bundle);
                break;
            case 2004:
                enterUserProfile(bundle);
                break;
            case 2005: {
                enterRoomDetail(bundle);
            }
            break;

            case 2006:
                enterInstantSub(bundle);
                break;
            case 2007: {
                // The crop screen is added over the current content and put on the back stack with
                // a plain commit, after any older crop fragment is removed.
                putCurrentToolbarStatus(bundle);
                String TAG = CropImageFragment.class.getSimpleName();
                removeFragment(TAG);

                final CropImageFragment fragment = new CropImageFragment();
                fragment.setArguments(bundle);
                addFragment(fragment, TAG);


            }
            break;
            case 2008: {
                updateCroppedImage(bundle);
            }
            break;
            case 2101: {
                handleToolbar(bundle);
            }
            break;
            case 2103: {
                // Reached each time a fragment sends 2103; this call creates and loads a new
                // interstitial.
                createAdsViews();
            }
            break;

            case 2104: {
                handleAdsBanner(bundle);
            }
            break;


            case 2105:
                hideTipTranslation(bundle);
                break;

            case 2106: {
                removePhotoBlindFragment(bundle);
            }
            break;

            case 2107: {
                logAnalyticsEvent(bundle);
            }
            break;
        }
    }


    /**
     * The billing manager sees every result before the default handling runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (AppConfig.debugEnabled) Log.i(RealtimeTalkActivity.class.getSimpleName(), "onActivityResult(): " + requestCode + ", " + resultCode);

        InAppBillingManager billingManager = InAppBillingManager.attachActivity(this);
        billingManager.handleActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back first pops the fragment back stack. With nothing to pop, the first press shows an
     * interstitial if one is ready, or a toast otherwise, and sets exitPending. A second press
     * while exitPending is set marks exiting, sets the user offline, disconnects chat and leaves
     * the default back handling to finish the activity.
     */
    @Override
    public synchronized void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (AppConfig.debugEnabled)
            Log.i(RealtimeTalkActivity.class.getSimpleName(), "onBackPressed(), fm.getBackStackEntryCount(): " + fm.getBackStackEntryCount());
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        } else {
            if (exitPending) {
                exiting = true;
                UserStatusManager.getInstance(this).setOffline();
                ChatConnection cc = ChatConnection.getInstance(this);
                cc.disconnect();

                super.onBackPressed();
            } else {
                exiting = false;

                InterstitialAdManager interstitialAdManager = getInterstitialAdManager();
                boolean done = interstitialAdManager.showIfReady();
                if (!done) {
                    Toast.makeText(this, R.string.lb_double_back, Toast.LENGTH_SHORT).show();
                }

                // Example: a press at 0 s sets exitPending; a press at 2 s exits, while a press at
                // 4 s finds it reset by exitResetTask and starts over.
                handler.postDelayed(exitResetTask, 3000);
                exitPending = true;
            }

        }
    }

    /**
     * Locks the screen to portrait, then sets up the layout, analytics, the Mobile Ads SDK, the
     * banner view and the toolbar. It then shows JoinFragment as the first screen, using the
     * launch intent's extras, or null if there is no intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppConfig.debugEnabled) Log.i(RealtimeTalkActivity.class.getSimpleName(), "onCreate()");

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.act_realtimetalk);

        analytics = FirebaseAnalytics.getInstance(this);
        MobileAds.initialize(getApplicationContext(), getString(R.string.ad_app_id));
        bannerAd = findViewById(R.id.ads);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        Bundle bundle = (intent != null) ? intent.getExtras() : null;

        JoinFragment joinFragment = new JoinFragment();
        joinFragment.setArguments(bundle);
        // replaceFragment adds no back-stack entry, so back on the first screen goes straight to
        // the double-back exit flow.
        replaceFragment(joinFragment, joinFragment.getClass().getSimpleName());
        AppLovinSdk.initializeSdk(getApplicationContext());

    }

    /**
     * Removes a pending exit reset so it does not run after destruction. It then destroys the
     * banner, catching UnsatisfiedLinkError, and closes the FCM token manager and the billing
     * manager before calling the superclass.
     */
    @Override
    protected void onDestroy() {
        if (AppConfig.debugEnabled)
            Log.i(RealtimeTalkActivity.class.getSimpleName(), "onDestroy()");

        if (handler != null) {
            handler.removeCallbacks(exitResetTask);
        }

        if (bannerAd != null) {
            try {
                bannerAd.destroy();
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
            bannerAd = null;
        }

        FcmTokenManager.getInstance(this).close();
        InAppBillingManager billingManager = InAppBillingManager.attachActivity(this);
        billingManager.dispose();

        super.onDestroy();

        // Cleared after the superclass call, so logAnalyticsEvent does nothing if it runs later.
        analytics = null;
    }

    /**
     * Only stores the FCM payload; onRestart or onResume dispatches it. An intent without extras
     * leaves any earlier payload in place, while extras without bundle.fcm set it to null.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (AppConfig.debugEnabled) Log.i(RealtimeTalkActivity.class.getSimpleName(), "onNewIntent()");

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                pendingFcmData = bundle.getParcelable("bundle.fcm");
            }
        }

        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        if (AppConfig.debugEnabled) Log.i(RealtimeTalkActivity.class.getSimpleName(), "onPause()");

        // Paused here and resumed in onResume, matching the activity's visibility.
        if (bannerAd != null) bannerAd.pause();
        super.onPause();
    }

    /**
     * onStop -> onRestart -> onStart
     */
    @Override
    protected void onRestart() {
        if (AppConfig.debugEnabled) Log.i(RealtimeTalkActivity.class.getSimpleName(), "onRestart()");

        // Wraps the pending payload, which may be null, under bundle.data for the chat connection,
        // then clears the field so onResume does not dispatch it again.
        super.onRestart();

        final Bundle bundle = new Bundle();
        bundle.putParcelable("bundle.data", pendingFcmData);
        pendingFcmData = null;

        final ChatConnection chatConnection = ChatConnection.getInstance(this);
        chatConnection.setPendingBundle(bundle);

        final RealtimeTalkActivity activity = this;
        // Reconnects chat, which onStop disconnected. When the listener receives a bundle, its
        // bundle.data FCM entry is dispatched while holding the shared static lock.
        chatConnection.connect(new BundleListener() {
            @Override
            public void accept(Bundle bundle) {
                synchronized (interstitialLock) {
                    FcmData fcmData = bundle.getParcelable("bundle.data");
                    FcmTokenManager.getInstance(activity)
                            .dispatchFcmData(activity, fcmData);
                }
            }
        });

    }

    /**
     * Resumes the banner. Any pending payload still present is dispatched through
     * dispatchFcmDataAlt, the path the chat listener does not use, and then cleared.
     */
    @Override
    protected void onResume() {
        if (AppConfig.debugEnabled) Log.i(RealtimeTalkActivity.class.getSimpleName(), "onResume()");
        super.onResume();
        if (bannerAd != null) {
            bannerAd.resume();
        }

        if (pendingFcmData != null) {
            FcmTokenManager.getInstance(this).dispatchFcmDataAlt(this, pendingFcmData);
            pendingFcmData = null;
        }
    }

    @Override
    protected void onStart() {
        if (AppConfig.debugEnabled)
            Log.i(RealtimeTalkActivity.class.getSimpleName(), "onStart()");
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (AppConfig.debugEnabled) Log.i(RealtimeTalkActivity.class.getSimpleName(), "onStop()");

        // Skipped during a back-press exit, which has already set the user offline and
        // disconnected. Otherwise the user is set online through the status manager and chat is
        // disconnected until onRestart reconnects it.
        if (!exiting) {
            UserStatusManager.getInstance(this).setOnline();
            ChatConnection cc = ChatConnection.getInstance(this);
            cc.disconnect();
        }

        super.onStop();
    }


}
