package com.applovin.c;

/** Stand-in for AppLovin's ad size (`g`): `a` is the banner size. */
public class g {
    public static final g a = new g();

    private g() {
    }
}
