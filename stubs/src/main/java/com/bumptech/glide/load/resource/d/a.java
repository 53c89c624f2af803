/** Stand-in for Glide's GifBitmapWrapper: holds either a bitmap resource or a GIF resource. */
package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.b.k;

public class a {
    private final k<Bitmap> bitmapResource;
    private final k<? extends com.bumptech.glide.load.resource.a.b> gifResource;

    public a(k<Bitmap> bitmapResource, k<? extends com.bumptech.glide.load.resource.a.b> gifResource) {
        this.bitmapResource = bitmapResource;
        this.gifResource = gifResource;
    }

    /** The bitmap resource, or null. */
    public k<Bitmap> b() {
        return bitmapResource;
    }

    /** The GIF resource, or null. */
    public k<? extends com.bumptech.glide.load.resource.a.b> c() {
        return gifResource;
    }
}
