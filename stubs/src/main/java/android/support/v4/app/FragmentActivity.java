/** Stand-in for the support library's fragment activity: an Activity holding the stand-in Fragments. */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        // Each call gives a new wrapper, where the support library keeps one manager.
        return new FragmentManager(getFragmentManager());
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }
}
