/** Stand-in for the support library's fragment transaction: wraps a framework transaction of the stand-in Fragments' hosts. */
package android.support.v4.app;

public class FragmentTransaction {
    private final android.app.FragmentTransaction t;

    FragmentTransaction(android.app.FragmentTransaction t) {
        this.t = t;
    }

    public FragmentTransaction setCustomAnimations(int enter, int exit) {
        // The framework takes animator resources here, where the support library takes view
        // animation resources.
        t.setCustomAnimations(enter, exit);
        return this;
    }

    /** Adds the fragment into the container (0: no container). */
    public FragmentTransaction add(int containerId, Fragment fragment, String tag) {
        t.add(containerId, fragment.host, tag);
        return this;
    }

    public FragmentTransaction replace(int containerId, Fragment fragment, String tag) {
        t.replace(containerId, fragment.host, tag);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        t.addToBackStack(name);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        t.remove(fragment.host);
        return this;
    }

    public int commit() {
        return t.commit();
    }

    public int commitAllowingStateLoss() {
        return t.commitAllowingStateLoss();
    }
}
