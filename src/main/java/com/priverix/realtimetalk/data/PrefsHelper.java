/*
 * Gathers helpers around the app's private preferences file plus a few Android tasks. The static
 * getPrefs opens the preferences file named after the package; the user-status, token-store and
 * push-token managers all read and write it. The instance methods do several tasks: copy a Uri
 * into a cache file, find a Uri's file extension, build a viewing URL, hand a select-content
 * bundle to a callback, start an email chooser, and save or read the sound and vibrate flags. Both
 * flags read as true until saved, and getNotificationUri returns the default notification sound
 * only while sound is on.
 */
package com.priverix.realtimetalk.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.priverix.realtimetalk.R;
import com.priverix.realtimetalk.webview.BundleCallback;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PrefsHelper {
    private static final Object lock = new Object();
    private static PrefsHelper instance = null;

    /**
     * These key and value strings are instance fields, so reading them needs getInstance().
     */
    public final String typeKey = "t";
    public final String msgKey = "m";
    public final String showProfileKey = "show_profile";
    public final String showBigPicKey = "show_big_pic";
    private final String hasSoundKey = "has.sound";
    private final String hasVibrateKey = "has.vibrate";

    public final String requestType = "request";
    public final String requestCancelType = "request_cancel";
    public final String responseType = "response";

    public final String valueOne = "1";
    public final String valueZero = "0";
    public final String valueTwo = "2";

    private PrefsHelper() {
    }

    /**
     * Every class here shares this one file, so a clear() on it also drops the push-token mark,
     * the stored user status and the sound and vibrate flags.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
    }

    public static PrefsHelper getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new PrefsHelper();
            }

            return instance;
        }
    }

    /**
     * Returns null for a null Uri or when any IOException occurs while opening or copying.
     */
    public File copyUriToFile(Context context, ContentResolver cr, Uri uri) {
        if (uri == null) {
            return null;
        }

        // The test is "file".startsWith(scheme), so the "file" scheme returns a File for the Uri's
        // own path without copying.
        if ("file".startsWith(uri.getScheme())) {
            return new File(uri.getPath());
        }

        FileInputStream in = null;
        FileOutputStream out = null;
        ParcelFileDescriptor descriptor = null;
        try {
            // Other schemes are opened read-only through the ContentResolver and copied into a new
            // temp file in the cache directory, with prefix "image" and suffix "tmp"; nothing here
            // deletes it.
            descriptor = cr.openFileDescriptor(uri, "r");
            final FileDescriptor fd = descriptor.getFileDescriptor();
            in = new FileInputStream(fd);

            // Write file
            File outFile = File.createTempFile("image", "tmp",
                    context.getCacheDir());
            final String outPath = outFile.getAbsolutePath();
            out = new FileOutputStream(outPath);

            // The copy runs in 4096-byte chunks until read returns -1.
            byte[] buffer = new byte[4096];
            int countRead;
            while ((countRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, countRead);
            }
            return new File(outPath);

        } catch (IOException ignored) {

        } finally {
            // The finally block runs after the return above too, closing both streams and then the
            // descriptor and ignoring each close failure.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            closeQuietly(descriptor);
        }

        return null;
    }

    public String getUriExtension(Context context, Uri uri) {
        String extension;

        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            // If scheme is a content
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(context
                    .getContentResolver().getType(uri));
        } else {
            // If scheme is a File
            // This will replace white spaces with %20 and also will
            // maybe
            // workaround other invalid characters too.
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(
                    new File(uri.getPath())).toString());
        }

        return extension;
    }

    /**
     * The result has the form "base?query&k1=sn&k2=size", where the base and both key names come
     * from StringDecoder. sn and size are inserted without escaping.
     */
    public String buildSnViewUrl(Context context, String sn, String size) {
        UserTokenStore tokenStore = UserTokenStore.getInstance(context);
        return String
                .format("%s?%s&%s=%s&%s=%s", StringDecoder
                        .decode("aHR0cDovL2Nyb3NzdG9vbi5jb20vY2hhdHRpbmcvc25fdmlldy5waHA="),
                        tokenStore.buildUserTokenQuery(),
                        StringDecoder.decode(""), sn,
                        StringDecoder.decode(""), size);
    }

    /**
     * Delivers what 2107 with data "select_content", plus item_id and content_type; without a
     * callback it does nothing.
     */
    public void sendSelectContent(BundleCallback callback, String id, String type) {
        if (callback == null)
            return;

        Bundle bundle = new Bundle();
        bundle.putInt("bundle.what", 2107);
        bundle.putString("bundle.data", "select_content");
        bundle.putString("item_id", id);
        bundle.putString("content_type", type);
        callback.deliver(bundle);
    }

    /**
     * Catches Throwable, so runtime errors from close are swallowed too; it is synchronized on the
     * shared instance.
     */
    public synchronized void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;

        try {
            closeable.close();
        } catch (Throwable t) {
            // do nothing
        }
    }

    /**
     * Returns null while sound is off, so callers get no sound Uri.
     */
    public Uri getNotificationUri(Context context) {
        Uri notification = null;
        if (hasSound(context)) {
            notification = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return notification;
    }

    /**
     * The recipient Uri is parsed from a string resource, and the chooser lets the user pick which
     * app handles it.
     */
    public void sendEmail(Context context, String subject, String body) {
        String emailAddr = context.getString(R.string.email);
        Intent intent_email = new Intent(Intent.ACTION_SENDTO,
                Uri.parse(emailAddr));
        intent_email.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent_email.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(intent_email,
                context.getString(R.string.send_mail)));
    }

    /**
     * An empty string leaves that flag unchanged. Boolean.parseBoolean gives true only for "true",
     * ignoring case, so "1" or "yes" store false.
     */
    public void saveSoundVibrate(Context context, String sound, String vibrate) {
        if (context == null || sound == null || vibrate == null)
            return;

        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        // Handle sound parse...
        if (sound.length() > 0) {
            try {
                // Each flag is committed on its own, so a sound change is saved even if the
                // vibrate step is skipped.
                editor.remove(hasSoundKey).putBoolean(hasSoundKey,
                        Boolean.parseBoolean(sound)).commit();
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
                editor.remove(hasSoundKey).commit();
            }
        }

        // Handle vibrate parse....
        if (vibrate.length() > 0) {
            try {
                editor.remove(hasVibrateKey).putBoolean(hasVibrateKey,
                        Boolean.parseBoolean(vibrate)).commit();
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
                editor.remove(hasVibrateKey).commit();
            }
        }
    }

    /**
     * Reads true when the flag was never saved.
     */
    public boolean hasVibrate(Context context) {
        return getPrefs(context).getBoolean(hasVibrateKey, true);
    }

    public boolean hasSound(Context context) {
        return getPrefs(context).getBoolean(hasSoundKey, true);
    }

}
