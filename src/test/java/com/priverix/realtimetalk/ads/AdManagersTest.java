/*
 * Tests the interstitial and banner ad managers on fake time. The main looper's clock drives their
 * reload delays, and instrumenting the ads package makes the managers' clock reads see the same
 * clock. clockToMultipleOf steps that clock one millisecond at a time until it divides evenly,
 * which fixes the outcome of the managers' clock-based show chance before each show.
 */
package com.priverix.realtimetalk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.priverix.realtimetalk.RealtimeTalkActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

/** The managers' show chance reads the clock; instrumented, they read Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.priverix.realtimetalk.ads")
public class AdManagersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AdRequest request = new AdRequest.Builder().build();
    private final InterstitialAd ad = new InterstitialAd(context);
    /**
     * The manager posts its work on this main-looper handler, so idleFor decides when that work
     * runs.
     */
    private final InterstitialAdManager manager = new InterstitialAdManager(new Handler(Looper.getMainLooper()));

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Moves the clock on to the next millisecond that is a multiple of n. */
    private static void clockToMultipleOf(int n) {
        while (ShadowSystem.currentTimeMillis() % n != 0) idleFor(1);
    }

    @Test
    public void afterAdCallbackRunsOnceWithPendingDataAndClosedAdReloadsAfter180s() {
        List<Bundle> calls = new ArrayList<>();
        Bundle first = new Bundle();
        Bundle second = new Bundle();
        // no ad: the callback runs at once, and only once
        manager.setCallback(calls::add);
        // With no ad, showAd returns false and runs the callback with its bundle at once; the
        // callback is then used up, so the second showAd adds nothing.
        assertFalse(manager.showAd(first));
        manager.showAd(second);
        assertEquals(List.of(first), calls);

        manager.setAd(ad, request);
        ad.loadAd(request);
        idleFor(0);
        assertTrue(ad.isLoaded());
        // Aligning the clock makes the show chance come out as showing.
        clockToMultipleOf(7);
        manager.setCallback(calls::add);
        // Once the ad shows, the callback waits for the ad to close instead of running at once.
        assertTrue(manager.showAd(second));
        assertEquals(1, calls.size());
        idleFor(0); // the ad opens and closes
        assertEquals(List.of(first, second), calls);

        // A closed ad reloads 180000 ms later: one millisecond short it is still unloaded, and the
        // final millisecond loads it.
        idleFor(180_000 - 1);
        assertFalse(ad.isLoaded());
        idleFor(1);
        assertTrue(ad.isLoaded());
    }

    @Test
    public void failedAdsReload() {
        manager.setAd(ad, request);
        // Error 3 schedules an interstitial reload 30000 ms later; the banner below waits 50000
        // ms.
        manager.onAdFailedToLoad(3);
        idleFor(30_000 - 1);
        assertFalse(ad.isLoaded());
        idleFor(1);
        assertTrue(ad.isLoaded());

        int[] loads = {0};
        // loads counts onAdLoaded calls, so the banner's delayed reload shows up as a number.
        AdView banner = new AdView(context, null);
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loads[0]++;
            }
        });
        new BannerAdListener(new Handler(Looper.getMainLooper()), banner).setAdRequest(request)
                .onAdFailedToLoad(3);
        idleFor(50_000 - 1);
        assertEquals(0, loads[0]);
        idleFor(1);
        assertEquals(1, loads[0]);
    }

    @Test
    public void firstBackAtRootShowsAReadyInterstitial() {
        RealtimeTalkActivity activity = Robolectric.setupActivity(RealtimeTalkActivity.class);
        Bundle create = new Bundle();
        // 2103 is the code the activity tests use to show the ads.
        create.putInt("bundle.what", 2103);
        activity.deliver(create);
        idleFor(0);

        clockToMultipleOf(10);
        activity.onBackPressed();
        // No toast: the ready interstitial was shown in place of the double-back toast.
        assertEquals(0, ShadowToast.shownToastCount());
        idleFor(3000); // the ad closes; the double-back window ends

        // the shown ad is not ready again yet: the double-back toast shows instead
        clockToMultipleOf(10);
        // The shown ad has not loaded again, so this back gives the toast and the activity keeps
        // running.
        activity.onBackPressed();
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }
}
