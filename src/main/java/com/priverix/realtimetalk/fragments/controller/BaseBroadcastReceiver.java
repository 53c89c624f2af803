package com.priverix.realtimetalk.fragments.controller;

import android.content.BroadcastReceiver;

/**
 * Base of the fragments' receivers of local broadcasts.
 */
public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
}
