/** Stand-in for the support library's ContextCompat: the framework Context calls. */
package android.support.v4.content;

import android.content.Context;

import java.io.File;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /** The external cache directories. */
    public static File[] a(Context context) {
        return context.getExternalCacheDirs();
    }
}
