package com.priverix.realtimetalk.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.data.PrefsHelper;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImageFragment
        extends WebViewFragment
        implements CropImageView.OnSetImageUriCompleteListener
{
    private CropImageView cropImageView;
    private Uri imageUri;
    private CropTask cropTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fg_crop, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if(getArguments()!=null) {
            imageUri = getArguments().getParcelable("bundle.data");
        }
        showToolbar(getString(R.string.crop_image));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mn_crop, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cropImageView = view.findViewById(R.id.cropImageView);
        cropImageView.setOnSetImageUriCompleteListener(this);
        cropImageView.setAspectRatio(1, 1);
        cropImageView.setFixedAspectRatio(true);
        cropImageView.setAutoZoomEnabled(true);
        cropImageView.setImageUriAsync(imageUri);
    }

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        showToolbar(getString(R.string.crop_image));
        Toast.makeText(getActivity(), error == null ? "Image load successful" : "Image load failed: " + error.getMessage(), error == null ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    private class CropTask extends AsyncTask<Bitmap, Integer, Uri> {

        protected Uri saveCroppedBitmap(Bitmap... bitmaps) {
            Uri uri = null;
            FileOutputStream fos = null;
            try {
                Bitmap bitmap = bitmaps[0];
                File file = File.createTempFile("crop", AppConfig.tempFileSuffix, ContextCompat.getExternalCacheDirs(getActivity())[0]);
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();

                uri = Uri.fromFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                PrefsHelper.getInstance().closeQuietly(fos);
            }

            return uri;
        }

        @Override
        protected void onPreExecute() {
            cropImageView.setShowProgressBar(true);
        }

        @Override
        protected Uri doInBackground(Bitmap... params) {
            return saveCroppedBitmap(params);
        }

        @Override
        protected void onPostExecute(Uri uri) {
            cropImageView.setShowProgressBar(false);

            BundleCallback listener = getListener();
            if (listener != null && uri != null) {
                Bundle data = new Bundle();
                data.putInt("bundle.what", 2008);
                data.putParcelable("bundle.data", uri);
                listener.deliver(data);
            }

            handleBack();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_rotate: {
                int degrees = cropImageView.getRotatedDegrees() + 90;
                cropImageView.setRotatedDegrees(degrees < 360 ? degrees : 0);
            }
            return true;
            case R.id.action_type: {
                cropImageView.setCropShape(
                        cropImageView.getCropShape() != CropImageView.CropShape.OVAL
                                ? CropImageView.CropShape.OVAL
                                : CropImageView.CropShape.RECTANGLE);
            }
            return true;
            case R.id.action_save:

                if(cropTask == null && cropImageView.getCroppedImage() != null)  {
                    cropTask = new CropTask();
                    cropTask.execute(cropImageView.getCroppedImage());
                }
                return true;
            case android.R.id.home:
                return handleBack();

        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        if(cropImageView != null) {
            cropImageView.setOnSetImageUriCompleteListener(null);
            cropImageView = null;
        }
        if (cropTask != null) cropTask.cancel(true);
        restoreToolbar();
        super.onDestroyView();
    }
}
