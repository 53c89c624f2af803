/*
 * Runs a launcher-style start and leaves output for a person to inspect: the top screen's tag, the
 * last url loaded in the web view, and a PNG of the drawn window. Permissions are granted before
 * the activity is built so start-up code finds them held. The main looper is idled so pending
 * fragment and web view work has run before anything is read.
 */
package com.priverix.realtimetalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher does (mvn -B test -Dtest=StartApp): the manifest's application,
 * the launcher activity with the permissions a user grants; prints the top screen and its url and
 * writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Grants exactly the permissions the manifest requests, read from the package info.
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Built from the launch intent, so the activity receives what a launcher tap would send.
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        RealtimeTalkActivity activity = Robolectric.buildActivity(RealtimeTalkActivity.class, launch)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("top screen: " + activity.getFragmentManager()
                .findFragmentById(R.id.act_content).getTag());
        System.out.println("url: " + shadowOf(webView).getLastLoadedUrl());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; native graphics mode makes drawing
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream needs the target directory to exist; try-with-resources closes the
        // stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
