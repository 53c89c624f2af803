/** Stand-in for the support library's app-compat activity: a fragment activity whose Toolbar is its action bar. */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        // This is never null, unlike the support library; with no action bar, the first call on it
        // fails.
        return new ActionBar(getActionBar());
    }
}
