/*
 * Shows the launch screen, makes sure the phone-state and storage permissions are granted, then
 * tells the host to go on. The SwipeRefreshHandler has no layout and is used only as a 500 ms
 * timer whose callback, onDelayedRequest, delivers code 2001 with any FCM data from the arguments.
 * When a permission request is needed, the timer starts only from onRequestPermissionsResult, and
 * only if no permission was denied; a denial closes the app's task.
 */
package com.priverix.realtimetalk.webview;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.RealtimeTalkActivity;
import com.priverix.realtimetalk.data.AppConfig;
import com.priverix.realtimetalk.data.FcmData;
import com.priverix.realtimetalk.fragments.controller.RefreshListener;
import com.priverix.realtimetalk.fragments.controller.SwipeRefreshHandler;

public class LaunchFragment extends Fragment implements RefreshListener {

    /**
     * A final int with a constant initializer is a compile-time constant, which lets it serve as
     * the case label in onRequestPermissionsResult.
     */
    public final int permissionRequestCode = 9901;

    private BundleCallback listener;
    private SwipeRefreshHandler pageController;

    public LaunchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppConfig.debugEnabled)
            Log.i(LaunchFragment.class.getSimpleName(), "onCreateView()");
        return inflater.inflate(R.layout.fg_launchscreen, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (AppConfig.debugEnabled)
            Log.i(LaunchFragment.class.getSimpleName(), "onRequestPermissionsResult(), requestCode: " + requestCode + ", grantResults: " + grantResults);

        switch (requestCode) {
            case permissionRequestCode: {
                boolean closeApp = false;
                // An empty result array leaves closeApp false, so the launch goes on as if every
                // permission had been granted.
                if (grantResults.length > 0) {
                    // Stops at the first denial; for example, [GRANTED, DENIED] sets closeApp at i
                    // = 1 and the loop ends there.
                    for (int i = 0; !closeApp && i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            closeApp = true;
                        }
                    }

                }
                if (closeApp) {
                    // Any denied permission closes this activity and every activity below it in
                    // the task.
                    getActivity().finishAffinity();
                } else {
                    // This delay uses the same 500 ms as requestPermission on the path that needs
                    // no request.
                    pageController.requestDelayed(500);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BundleCallback) {
            listener = (BundleCallback) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (AppConfig.debugEnabled)
            Log.i(LaunchFragment.class.getSimpleName(), "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        // create PageController
        pageController = new SwipeRefreshHandler(null);
        pageController.setListener(this);

        requestPermission();
    }

    private void requestPermission() {
        if (AppConfig.debugEnabled)
            Log.i(LaunchFragment.class.getSimpleName(), "requestPermission()");
        // The timer starts here only on API 22 and below, or when both permissions are already
        // granted; otherwise onRequestPermissionsResult starts it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || !checkBasePermissions()) {
            pageController.requestDelayed(500);
        }
    }

    /**
     * Asks for the base permissions; returns true if a request was started.
     */
    protected boolean checkBasePermissions() {
        if (AppConfig.debugEnabled)
            Log.i(RealtimeTalkActivity.class.getSimpleName(), "requestBasePermissionCheck()");
        // Repeats the version test so the method gives false on older devices even when called
        // directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int storagePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int phoneStatePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE);
            if (storagePermission != PackageManager.PERMISSION_GRANTED || phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                // Both permissions are requested together, even if only one is missing, under
                // permissionRequestCode.
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDelayedRequest(Bundle data) {
        if (AppConfig.debugEnabled)
            Log.i(LaunchFragment.class.getSimpleName(), "requestDelayed()");
        // After onDetach the listener is null, so a timer that fires late delivers nothing.
        if (listener != null) {
            FcmData fcmData = null;
            if (getArguments() != null) {
                fcmData = getArguments().getParcelable("bundle.fcm");
                if (AppConfig.debugEnabled)
                    Log.i(LaunchFragment.class.getSimpleName(), "requestDelayed(), fcmData: " + (fcmData == null ? null : fcmData.getMessageType()));
            }
            Bundle data2 = new Bundle();
            data2.putInt("bundle.what", 2001);
            // The FCM entry is put in even when it is null, so the host always finds the
            // "bundle.fcm" key.
            data2.putParcelable("bundle.fcm", fcmData);
            listener.deliver(data2);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
