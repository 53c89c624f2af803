/** Stand-in for the Glide image loader: loads a url's image off the main thread and hands it to a target. */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Glide {
    private final Context context;
    private String url;
    private int placeholder;

    private Glide(Context context) {
        this.context = context;
    }

    /** A request for images shown in {@code fragment}. */
    public static Glide with(Fragment fragment) {
        return new Glide(fragment.getActivity());
    }

    public Glide load(String url) {
        this.url = url;
        return this;
    }

    /** Sets the placeholder drawable, handed to the target when the url gives no image. */
    public Glide placeholder(int placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    /** Loads off the main thread, then calls the target on the main thread. */
    public void into(final SimpleTarget<? super GlideBitmapDrawable> target) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap bitmap = null;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // no image; the placeholder follows
            }
            // Glide hands a placeholder to the target's load-started and load-failed calls; here
            // the placeholder arrives through onResourceReady instead.
            if (bitmap == null && placeholder != 0) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), placeholder);
            }
            final Bitmap result = bitmap;
            if (result != null) main.post(() -> target.onResourceReady(new GlideBitmapDrawable(result), null));
        }).start();
    }
}
