package com.priverix.realtimetalk.ads;

import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BannerAdListener extends AdListener implements Runnable {

    private Handler handler;
    AdView adView;
    AdRequest adRequest;

    public BannerAdListener (Handler handler, AdView adView){
        this.handler = handler;
        this.adView = adView;
    }

    public BannerAdListener setAdRequest(AdRequest adRequest) {
        this.adRequest = adRequest;
        return this;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        if (adView != null) {
            handler.postDelayed(this, 1000 * 50);
        }
    }

    @Override
    public void run() {
        if (adView == null || adRequest == null) {
            return;
        }
        adView.loadAd(adRequest);

    }
}
