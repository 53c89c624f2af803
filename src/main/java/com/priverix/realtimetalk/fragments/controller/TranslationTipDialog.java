/*
 * Reads whether the translation tip is on from shared preferences under one fixed key.
 */
package com.priverix.realtimetalk.fragments.controller;

import android.content.Context;

import com.priverix.realtimetalk.data.PrefsHelper;

/**
 * The translation tip setting.
 */
public class TranslationTipDialog {
    private static final String hasTipKey = "has.tip";

    public static boolean isTipEnabled(Context context) {
        // Defaults to true, so the tip counts as enabled until false is stored under the key.
        return PrefsHelper.getPrefs(context).getBoolean(hasTipKey, true);
    }
}
