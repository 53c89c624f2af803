/** Stand-in for the support library's FragmentManager: wraps the activity's framework fragment manager. */
package android.support.v4.app;

public class FragmentManager {
    private final android.app.FragmentManager fm;

    FragmentManager(android.app.FragmentManager fm) {
        this.fm = fm;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(fm.beginTransaction());
    }

    public Fragment findFragmentByTag(String tag) {
        android.app.Fragment found = fm.findFragmentByTag(tag);
        return found instanceof Fragment.Host ? ((Fragment.Host) found).owner() : null;
    }

    public boolean popBackStackImmediate() {
        return fm.popBackStackImmediate();
    }

    public int getBackStackEntryCount() {
        return fm.getBackStackEntryCount();
    }

    /**
     * Returns the framework's entry type rather than the support library's own BackStackEntry.
     */
    public android.app.FragmentManager.BackStackEntry getBackStackEntryAt(int index) {
        return fm.getBackStackEntryAt(index);
    }
}
