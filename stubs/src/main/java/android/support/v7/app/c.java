/** Stand-in for the support library's app-compat activity: a fragment activity whose Toolbar is its action bar. */
package android.support.v7.app;

import android.support.v4.app.i;
import android.support.v7.widget.Toolbar;

public class c extends i {
    /** Sets the toolbar as the action bar. */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The action bar. */
    public a g() {
        return new a(getActionBar());
    }
}
