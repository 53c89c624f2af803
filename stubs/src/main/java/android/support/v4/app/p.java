/** Stand-in for the support library's fragment transaction: wraps a framework transaction of the stand-in Fragments' hosts. */
package android.support.v4.app;

import android.app.FragmentTransaction;

public class p {
    private final FragmentTransaction t;

    p(FragmentTransaction t) {
        this.t = t;
    }

    /** Sets the enter and exit animations. */
    public p a(int enter, int exit) {
        t.setCustomAnimations(enter, exit);
        return this;
    }

    /** Adds the fragment into the container (0: no container). */
    public p a(int containerId, Fragment fragment, String tag) {
        t.add(containerId, fragment.host, tag);
        return this;
    }

    /** Replaces the container's fragments. */
    public p b(int containerId, Fragment fragment, String tag) {
        t.replace(containerId, fragment.host, tag);
        return this;
    }

    /** Adds the transaction to the back stack under the name. */
    public p a(String name) {
        t.addToBackStack(name);
        return this;
    }

    /** Removes the fragment. */
    public p a(Fragment fragment) {
        t.remove(fragment.host);
        return this;
    }

    /** Commits. */
    public int b() {
        return t.commit();
    }

    /** Commits, allowing state loss. */
    public int c() {
        return t.commitAllowingStateLoss();
    }
}
