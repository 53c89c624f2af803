package com.applovin.c;

import android.content.Context;

/** Stand-in for AppLovin's SDK entry (`n`): no ad service here, so `b(Context)` sets up nothing. */
public class n {
    public static void b(Context context) {
    }
}
