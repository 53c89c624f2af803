/** Stand-in for the support library's ContextCompat: the framework Context calls. */
package android.support.v4.content;

import android.content.Context;

import java.io.File;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // This needs API 23, where the support library falls back on older versions.
        return context.checkSelfPermission(permission);
    }

    public static File[] getExternalCacheDirs(Context context) {
        return context.getExternalCacheDirs();
    }
}
