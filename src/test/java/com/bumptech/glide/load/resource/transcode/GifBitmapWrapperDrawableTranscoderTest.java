/*
 * Checks that the drawable transcoder sends a wrapper holding a bitmap through the inner bitmap
 * transcoder, and returns the gif resource of a wrapper that holds none. It also checks that the
 * transcoder's id is the class's simple name joined to its package.
 */
package com.bumptech.glide.load.resource.transcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifBitmapWrapperDrawableTranscoderTest {
    @Test
    public void bitmapGoesThroughTheBitmapTranscoderElseTheGifResourceIsReturned() {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        Resource<GlideBitmapDrawable> drawn = () -> new GlideBitmapDrawable(bitmap);
        // The stub returns drawn only for the exact bitmap made above and null otherwise, so
        // assertSame proves the bitmap path went through it.
        GifBitmapWrapperDrawableTranscoder transcoder = new GifBitmapWrapperDrawableTranscoder(new ResourceTranscoder<Bitmap, GlideBitmapDrawable>() {
            @Override
            public Resource<GlideBitmapDrawable> transcode(Resource<Bitmap> toTranscode) {
                return toTranscode.get() == bitmap ? drawn : null;
            }

            @Override
            public String getId() {
                return "bitmap";
            }
        });

        Resource<Bitmap> bitmapResource = () -> bitmap;
        GifBitmapWrapper withBitmap = new GifBitmapWrapper(bitmapResource, null);
        assertSame(drawn, transcoder.transcode(() -> withBitmap));

        Resource<GlideBitmapDrawable> gif = () -> new GlideBitmapDrawable(bitmap);
        // A null bitmap resource selects the gif branch, and the same gif resource object comes
        // back.
        GifBitmapWrapper withGif = new GifBitmapWrapper(null, gif);
        assertSame(gif, transcoder.transcode(() -> withGif));

        // The inner transcoder's id, bitmap, is not part of the expected id.
        assertEquals("GifBitmapWrapperDrawableTranscoder.com.bumptech.glide.load.resource.transcode", transcoder.getId());
    }
}
