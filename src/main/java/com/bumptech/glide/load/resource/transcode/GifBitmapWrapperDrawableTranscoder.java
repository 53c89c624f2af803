/*
 * Turns a GifBitmapWrapper into a GlideDrawable resource: a wrapped bitmap goes through the
 * injected bitmap transcoder, and otherwise the wrapped GIF resource is returned as it is.
 */
package com.bumptech.glide.load.resource.transcode;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;

public class GifBitmapWrapperDrawableTranscoder implements ResourceTranscoder<GifBitmapWrapper, GlideDrawable> {
    private final ResourceTranscoder<Bitmap, GlideBitmapDrawable> bitmapDrawableTranscoder;

    public GifBitmapWrapperDrawableTranscoder(ResourceTranscoder<Bitmap, GlideBitmapDrawable> bitmapDrawableTranscoder) {
        this.bitmapDrawableTranscoder = bitmapDrawableTranscoder;
    }

    @Override
    public Resource<GlideDrawable> transcode(Resource<GifBitmapWrapper> toTranscode) {
        GifBitmapWrapper gifWrapper = toTranscode.get();
        Resource<Bitmap> bitmapResource = gifWrapper.getBitmapResource();
        // A bitmap takes precedence, so the GIF resource is used only when the wrapper holds no
        // bitmap resource.
        if (bitmapResource != null) {
            // The cast through raw Resource is needed because Resource<GlideBitmapDrawable> is not
            // a subtype of Resource<GlideDrawable> in Java generics.
            return (Resource<GlideDrawable>) (Resource) this.bitmapDrawableTranscoder.transcode(bitmapResource);
        }
        return (Resource<GlideDrawable>) (Resource) gifWrapper.getGifResource();
    }

    @Override
    public String getId() {
        // A fixed string, so every instance reports the same id.
        return "GifBitmapWrapperDrawableTranscoder.com.bumptech.glide.load.resource.transcode";
    }
}
