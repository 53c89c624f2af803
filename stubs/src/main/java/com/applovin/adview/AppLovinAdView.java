package com.applovin.adview;

import android.content.Context;
import android.view.View;

import com.applovin.c.g;

/** Stand-in for AppLovin's banner view: an empty view; `a()` loads (shows) it, `b()` stops (hides) it. */
public class AppLovinAdView extends View {
    public AppLovinAdView(g size, Context context) {
        super(context);
    }

    public void a() {
        setVisibility(VISIBLE);
    }

    public void b() {
        setVisibility(GONE);
    }
}
