package com.priverix.realtimetalk.data;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Hidden strings: decode hands its argument back as it is; encode names preference keys.
 */
public class StringDecoder {
    public static String decode(String value) {
        return value;
    }

    /** Base64 of the value's bytes in AppConfig.charset. */
    public static String encode(String value) throws UnsupportedEncodingException {
        // NO_WRAP keeps the result free of line breaks. The exception can come only from
        // AppConfig.charset not being a known charset.
        return Base64.encodeToString(value.getBytes(AppConfig.charset), Base64.NO_WRAP);
    }
}
