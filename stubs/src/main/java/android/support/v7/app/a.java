/** Stand-in for the support library's action bar: the framework ActionBar under short names. */
package android.support.v7.app;

import android.app.ActionBar;

public class a {
    private final ActionBar bar;

    a(ActionBar bar) {
        this.bar = bar;
    }

    /** Shows or hides the title. */
    public void b(boolean show) {
        bar.setDisplayShowTitleEnabled(show);
    }

    /** Sets the title. */
    public void a(CharSequence title) {
        bar.setTitle(title);
    }

    /** Shows the home button as up. */
    public void a(boolean up) {
        bar.setDisplayHomeAsUpEnabled(up);
    }

    /** Shows the bar. */
    public void b() {
        bar.show();
    }

    /** Hides the bar. */
    public void c() {
        bar.hide();
    }

    /** Whether the bar shows. */
    public boolean d() {
        return bar.isShowing();
    }
}
