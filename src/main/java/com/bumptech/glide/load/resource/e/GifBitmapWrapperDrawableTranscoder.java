package com.bumptech.glide.load.resource.e;

import android.graphics.Bitmap;

import com.bumptech.glide.load.b.k;
import com.bumptech.glide.load.resource.bitmap.j;

/**
 * Transcodes a wrapper resource into a drawable resource, taking the bitmap path when the wrapper
 * holds a bitmap and the wrapper's other resource otherwise.
 */
public class GifBitmapWrapperDrawableTranscoder implements c<com.bumptech.glide.load.resource.d.a, com.bumptech.glide.load.resource.a.b> {
    private final c<Bitmap, j> bitmapDrawableTranscoder;

    public GifBitmapWrapperDrawableTranscoder(c<Bitmap, j> bitmapDrawableTCoder) {
        this.bitmapDrawableTranscoder = bitmapDrawableTCoder;
    }

    @Override
    public k<com.bumptech.glide.load.resource.a.b> a(k<com.bumptech.glide.load.resource.d.a> toTranscode) {
        com.bumptech.glide.load.resource.d.a gifWrapper = toTranscode.b();
        k<Bitmap> bitmapResource = gifWrapper.b();
        if (bitmapResource != null) {
            // The raw-type double cast reinterprets the inner transcoder's result as the wider
            // resource type; it compiles because the generic check is dropped at runtime.
            return (k<com.bumptech.glide.load.resource.a.b>) (k) this.bitmapDrawableTranscoder.a(bitmapResource);
        }
        // Reached only when the wrapper holds no bitmap resource.
        return (k<com.bumptech.glide.load.resource.a.b>) (k) gifWrapper.c();
    }

    @Override
    public String a() {
        return "GifBitmapWrapperDrawableTranscoder.com.bumptech.glide.load.resource.transcode";
    }
}
