/** Stand-in for the Android-Image-Cropper CropImageView: shows the picked image, rotated; crops its centre. */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends ImageView {
    /** Shape of the crop window. */
    public enum CropShape { RECTANGLE, OVAL }

    /** Told when an image load ends; {@code error} is null on success. */
    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    private OnSetImageUriCompleteListener listener;
    private Bitmap bitmap;
    private int degrees;
    private int aspectX = 1, aspectY = 1;
    private boolean fixedAspectRatio;
    private CropShape cropShape = CropShape.RECTANGLE;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        this.listener = listener;
    }

    /** Sets the aspect ratio of the crop window. */
    public void setAspectRatio(int aspectX, int aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
    }

    /** The whole image is always shown; there is no zoom here. */
    public void setAutoZoomEnabled(boolean enabled) {}

    /** No progress bar is drawn here. */
    public void setShowProgressBar(boolean show) {}

    public CropShape getCropShape() {
        return cropShape;
    }

    public void setCropShape(CropShape shape) {
        cropShape = shape;
    }

    public int getRotatedDegrees() {
        return degrees;
    }

    public void setRotatedDegrees(int degrees) {
        this.degrees = degrees;
        if (bitmap != null) setImageBitmap(rotated());
    }

    /** Decodes the image off the main thread, shows it and tells the listener on the main thread. */
    public void setImageUriAsync(final Uri uri) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap loaded = null;
            Exception error = null;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                loaded = BitmapFactory.decodeStream(in);
                if (loaded == null) throw new IOException("Cannot decode " + uri);
            } catch (Exception e) {
                error = e;
            }
            final Bitmap result = loaded;
            final Exception failure = error;
            main.post(() -> {
                if (result != null) {
                    bitmap = result;
                    degrees = 0;
                    setImageBitmap(result);
                }
                if (listener != null) listener.onSetImageUriComplete(this, uri, failure);
            });
        }).start();
    }

    private Bitmap rotated() {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The rotated image cut to the crop window: the largest centred rect of the aspect ratio when it is fixed, else all of it; null before an image is loaded. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) return null;
        Bitmap image = rotated();
        int width = image.getWidth(), height = image.getHeight();
        // The library crops wherever the user moved the window; this always cuts a centred rect.
        // For example, 400x300 at 1:1 gives 300x300 starting at x 50.
        if (fixedAspectRatio) {
            if (width * aspectY > height * aspectX) {
                width = height * aspectX / aspectY;
            } else {
                height = width * aspectY / aspectX;
            }
        }
        return Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
    }
}
