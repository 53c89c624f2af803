package com.priverix.realtimetalk.ads;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.priverix.realtimetalk.data.AppConfig;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdManager extends AdListener
        implements Runnable {

    private Handler handler;
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;
    private AdClosedCallback callback;
    private Bundle pendingData;
    public final int reloadDelayMs = 1000 * 180;

    public InterstitialAdManager(Handler handler) {
        super();
        this.handler = handler;
    }

    private void scheduleLoad(long delayMs) {
        if(AppConfig.debugEnabled) {
            Log.i(InterstitialAdManager.class.getSimpleName(), "postLoadAd(), delayed: " + delayMs);
        }
        if (handler != null) {
            handler.removeCallbacks(this);
            handler.postDelayed(this, delayMs);
        }
    }

    public void setCallback(AdClosedCallback callback) {
        if(AppConfig.debugEnabled) {
            Log.i(InterstitialAdManager.class.getSimpleName(), "setOnDoAfterShowInterstitialAdListener()");
        }
        this.callback = callback;
    }

    public void setAd(InterstitialAd interstitialAd, AdRequest adRequest) {
        if (this.interstitialAd != null) {
            this.interstitialAd.setAdListener(null);
        }

        this.interstitialAd = interstitialAd;
        this.adRequest = adRequest;

        if (this.interstitialAd != null) {
            this.interstitialAd.setAdListener(this);
        }
    }

    public boolean showIfReady() {
        long current = System.currentTimeMillis() % 10;

        if(AppConfig.debugEnabled) {
            Log.i(InterstitialAdManager.class.getSimpleName(), "show(), current: "+ current);
        }

        if (current == 0) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                return true;
            }
        }

        return false;
    }

    public boolean showAd(Bundle data) {
        long current = System.currentTimeMillis() % 7;

        if(AppConfig.debugEnabled) {
            Log.i(InterstitialAdManager.class.getSimpleName(), "show(), current: "+ current);
        }

        pendingData = data;

        if (current == 0) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                return true;
            }
        }

        runAfter();

        return false;
    }

    public void runAfter() {
        if(AppConfig.debugEnabled) {
            Log.i(InterstitialAdManager.class.getSimpleName(), "doAfter()");
        }
        if(callback != null) {
            callback.onAfterAd(pendingData);
        }
        pendingData = null;
        callback = null;
    }

    @Override
    public void onAdClosed() {
        if(AppConfig.debugEnabled) {
            Log.i(InterstitialAdManager.class.getSimpleName(), "onAdClosed()");
        }
        super.onAdClosed();
        runAfter();
        scheduleLoad(reloadDelayMs);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        if(AppConfig.debugEnabled) {
            Log.i(InterstitialAdManager.class.getSimpleName(), "onAdFailedToLoad()");
        }
        super.onAdFailedToLoad(errorCode);
        scheduleLoad(1000 * 30);
    }

    @Override
    public void onAdLeftApplication() {
        if(AppConfig.debugEnabled) {
            Log.i(InterstitialAdManager.class.getSimpleName(), "onAdLeftApplication()");
        }
        super.onAdLeftApplication();
        runAfter();
    }

    @Override
    public void onAdLoaded() {
        if(AppConfig.debugEnabled) {
            Log.i(InterstitialAdManager.class.getSimpleName(), "onAdLoaded()");
        }
        super.onAdLoaded();
    }

    @Override
    public void onAdOpened() {
        if(AppConfig.debugEnabled) {
            Log.i(InterstitialAdManager.class.getSimpleName(), "onAdOpened()");
        }
        super.onAdOpened();
    }

    @Override
    public void run() {
        if (interstitialAd == null || adRequest == null) {
            return;
        }
        interstitialAd.loadAd(adRequest);
    }
}
