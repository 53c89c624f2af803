/** Stand-in for Glide's GifBitmapWrapper: holds either a bitmap resource or a GIF resource. */
package com.bumptech.glide.load.resource.gifbitmap;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

public class GifBitmapWrapper {
    private final Resource<Bitmap> bitmapResource;
    private final Resource<? extends GlideDrawable> gifResource;

    public GifBitmapWrapper(Resource<Bitmap> bitmapResource, Resource<? extends GlideDrawable> gifResource) {
        // Glide throws unless exactly one resource is given; this accepts both or neither.
        this.bitmapResource = bitmapResource;
        this.gifResource = gifResource;
    }

    /** The bitmap resource, or null. */
    public Resource<Bitmap> getBitmapResource() {
        return bitmapResource;
    }

    /** The GIF resource, or null. */
    public Resource<? extends GlideDrawable> getGifResource() {
        return gifResource;
    }
}
