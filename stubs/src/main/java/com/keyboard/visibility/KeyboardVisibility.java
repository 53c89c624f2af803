/** Stand-in for the keyboard-visibility library: watches the activity's visible frame for a soft keyboard. */
package com.keyboard.visibility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public final class KeyboardVisibility {
    /** Told when the keyboard shows or hides. */
    public interface Listener {
        void onVisibilityChanged(boolean visible);
    }

    private static View content;
    private static ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private KeyboardVisibility() {}

    /** Watches the content view of the activity {@code context}; the keyboard counts as shown when it hides over a quarter of the window. */
    public static void register(Context context, final Listener listener) {
        unregister();
        content = ((Activity) context).findViewById(android.R.id.content);
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean shown;

            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                content.getWindowVisibleDisplayFrame(frame);
                int height = content.getRootView().getHeight();
                boolean visible = height - frame.height() > height / 4;
                if (visible != shown) {
                    shown = visible;
                    listener.onVisibilityChanged(visible);
                }
            }
        };
        content.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public static void unregister() {
        if (content != null) content.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        content = null;
        layoutListener = null;
    }
}
