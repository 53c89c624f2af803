/*
 * Drives the crop screen of RealtimeTalkActivity under Robolectric. The open helper delivers a
 * 2007 message carrying an image Uri, waits for the load toast and returns the CropImageView from
 * the top fragment. The await helper polls so that loading and saving can finish on the main
 * looper. The single test opens a missing file first and then a real 40x20 PNG. It checks the menu
 * actions, the blocking of touches, the JPEG written by save and the logged upload error.
 * debugEnabled is switched on for the test and switched off again in finally, so later tests start
 * with it off.
 */
package com.priverix.realtimetalk.webview;

import static com.priverix.realtimetalk.webview.ProfileScreensTest.idle;
import static com.priverix.realtimetalk.webview.ProfileScreensTest.start;
import static com.priverix.realtimetalk.webview.ProfileScreensTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.RealtimeTalkActivity;
import com.priverix.realtimetalk.data.AppConfig;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CropImageTest {
    /**
     * Polls at most 400 times with a 25 ms sleep each time, so it waits about 10 seconds before
     * the final assertTrue fails. It runs idle(0) on each round so work posted back to the main
     * thread gets a chance to run between checks.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    static CropImageView open(RealtimeTalkActivity activity, File image) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putInt("bundle.what", 2007);
        bundle.putParcelable("bundle.data", Uri.fromFile(image));
        // Clears earlier toasts, so the wait below ends only on a toast raised by this load and
        // not on one left by a previous open.
        ShadowToast.reset();
        activity.deliver(bundle);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return top(activity).getView().findViewById(R.id.cropImageView);
    }

    /** 2007 loads the picked image and shows the titled toolbar; rotate wraps to 0; oval and
     * rectangle switch; the screen is opaque and keeps taps from the tabs under it; save writes a
     * temp JPEG of the crop, 2008 hands it to the main tabs' upload (ends in ApiClient onCode 5003:
     * no url) and goes back, restoring the toolbar. Save before an image loaded does nothing; home
     * goes back. */
    @Test
    public void cropScreen() throws Exception {
        AppConfig.debugEnabled = true;
        try {
            RealtimeTalkActivity activity = start().get();
            // The saved crop is later searched for in this same directory by name pattern.
            File dir = activity.getExternalCacheDirs()[0];
            File image = new File(dir, "picked.png");
            try (FileOutputStream out = new FileOutputStream(image)) {
                // The source is 40x20, while the saved crop is asserted to be 20x20, so the output
                // size cannot simply be copied from the source.
                Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            // The file does not exist, so the load toast starts with "Image load failed". Save
            // with nothing loaded must not change screens, and home alone must return to
            // MainTabFragment.
            CropImageView crop = open(activity, new File(dir, "missing.png"));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image load failed"));
            shadowOf(activity).clickMenuItem(R.id.action_save);
            shadowOf(activity).clickMenuItem(android.R.id.home);
            idle(0);
            assertTrue(top(activity) instanceof MainTabFragment);

            // Recorded before the crop screen opens, so the check after save can tell that the
            // toolbar's visibility was put back.
            boolean toolbarShown = activity.getActionBar().isShowing();
            crop = open(activity, image);
            assertEquals("Image load successful", ShadowToast.getTextOfLatestToast());
            // Opaque, and a tap on a tab under it does not reach the main tabs.
            assertEquals(0xff, Color.alpha(((ColorDrawable) crop.getBackground()).getColor()));
            View tabs = activity.getSupportFragmentManager().findFragmentByTag("MainTabFragment").getView();
            WebView page = tabs.findViewById(R.id.webview);
            String url = shadowOf(page).getLastLoadedUrl();
            // The tap lands 5 px inside tab 1's view. It is dispatched through the decor view, so
            // it must cross the crop screen first. An unchanged last URL shows that the tab switch
            // never happened.
            int[] at = new int[2];
            ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(1).getCustomView().getLocationInWindow(at);
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 5, at[1] + 5, 0));
            }
            idle(0);
            assertEquals(url, shadowOf(page).getLastLoadedUrl());
            assertEquals("Crop image", activity.getActionBar().getTitle());
            // Each rotate click adds 90 degrees and wraps after 270, so four clicks give 90, 180,
            // 270 and then 0.
            for (int degrees : new int[]{90, 180, 270, 0}) {
                shadowOf(activity).clickMenuItem(R.id.action_rotate);
                assertEquals(degrees, crop.getRotatedDegrees());
            }
            shadowOf(activity).clickMenuItem(R.id.action_type);
            assertEquals(CropImageView.CropShape.OVAL, crop.getCropShape());
            shadowOf(activity).clickMenuItem(R.id.action_type);
            assertEquals(CropImageView.CropShape.RECTANGLE, crop.getCropShape());

            shadowOf(activity).clickMenuItem(R.id.action_save);
            // Saving and the return to the tabs finish asynchronously, so the test polls for the
            // tab fragment instead of asserting at once.
            await(() -> top(activity) instanceof MainTabFragment);
            ActionBar bar = activity.getActionBar();
            // Joined into one string so a failure shows both values. A result of 0 for the masked
            // bits means DISPLAY_SHOW_TITLE was cleared on the way back.
            assertEquals(toolbarShown + " 0", bar.isShowing() + " " + (bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE));
            // The filter matches files named crop*.jpg. Exactly one must exist, so a second save
            // or an extra leftover file would fail the test.
            File[] saved = dir.listFiles((d, name) -> name.startsWith("crop") && name.endsWith(".jpg"));
            assertEquals(1, saved.length);
            // inJustDecodeBounds fills only outWidth and outHeight, without decoding any pixels.
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(saved[0].getPath(), size);
            byte[] head = java.nio.file.Files.readAllBytes(saved[0].toPath());
            // The & 0xff is needed because bytes are signed. 0xd8 read as a byte is -40, and
            // without the mask toHexString would give "ffffffd8". A 20x20 JPEG gives "20x20 ffd8",
            // ffd8 being the JPEG start-of-image marker.
            assertEquals("20x20 ffd8", size.outWidth + "x" + size.outHeight + " "
                    + Integer.toHexString(head[0] & 0xff) + Integer.toHexString(head[1] & 0xff));
            // The upload is judged only by the WebBridge log line that ends in errorCode: 5003.
            assertTrue(ShadowLog.getLogsForTag("WebBridge").stream()
                    .anyMatch(l -> l.msg.endsWith("errorCode: 5003")));
        } finally {
            AppConfig.debugEnabled = false;
        }
    }
}
