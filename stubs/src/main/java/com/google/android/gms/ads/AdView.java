package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads' banner AdView: an empty view whose every ad loads, its
 * listener told on the main looper; a paused banner holds the news until resumed.
 */
public class AdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loading;
    private final Runnable loaded = new Runnable() {
        @Override
        public void run() {
            loading = false;
            if (listener != null) listener.onAdLoaded();
        }
    };

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike Google's, which throws, loadAd here needs no ad size or unit id set.
     */
    public void loadAd(AdRequest request) {
        loading = true;
        resume();
    }

    public boolean isLoading() {
        return loading;
    }

    public void pause() {
        handler.removeCallbacks(loaded);
    }

    public void resume() {
        pause();
        if (loading) handler.post(loaded);
    }

    public void destroy() {
        pause();
        loading = false;
        listener = null;
    }
}
