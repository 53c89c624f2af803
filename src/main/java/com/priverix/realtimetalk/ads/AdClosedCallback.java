package com.priverix.realtimetalk.ads;

import android.os.Bundle;

public interface AdClosedCallback {
    void onAfterAd(Bundle data);
}
