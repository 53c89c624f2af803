package com.applovin.adview;

import android.content.Context;
import android.view.View;

import com.applovin.sdk.AppLovinAdSize;

/** Stand-in for AppLovin's banner view: an empty view of the banner size (320 x 50 dp); loadNextAd shows it, destroy hides it. */
public class AppLovinAdView extends View {
    public AppLovinAdView(AppLovinAdSize size, Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(320 * density), widthSpec), resolveSize(Math.round(50 * density), heightSpec));
    }

    public void loadNextAd() {
        // This loads nothing; it only shows the empty view.
        setVisibility(VISIBLE);
    }

    public void destroy() {
        setVisibility(GONE);
    }
}
