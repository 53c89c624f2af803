package com.bumptech.glide.load.resource.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.bumptech.glide.load.b.k;
import com.bumptech.glide.load.resource.bitmap.j;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifBitmapWrapperDrawableTranscoderTest {
    @Test
    public void bitmapGoesThroughTheBitmapTranscoderElseTheGifResourceIsReturned() {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        k<j> drawn = () -> new j(bitmap);
        GifBitmapWrapperDrawableTranscoder transcoder = new GifBitmapWrapperDrawableTranscoder(new c<Bitmap, j>() {
            @Override
            public k<j> a(k<Bitmap> toTranscode) {
                return toTranscode.b() == bitmap ? drawn : null;
            }

            @Override
            public String a() {
                return "bitmap";
            }
        });

        k<Bitmap> bitmapResource = () -> bitmap;
        com.bumptech.glide.load.resource.d.a withBitmap = new com.bumptech.glide.load.resource.d.a(bitmapResource, null);
        assertSame(drawn, transcoder.a(() -> withBitmap));

        k<j> gif = () -> new j(bitmap);
        com.bumptech.glide.load.resource.d.a withGif = new com.bumptech.glide.load.resource.d.a(null, gif);
        assertSame(gif, transcoder.a(() -> withGif));

        assertEquals("GifBitmapWrapperDrawableTranscoder.com.bumptech.glide.load.resource.transcode", transcoder.a());
    }
}
