/**
 * Stand-in for the support library's Fragment. It owns a framework fragment (Host) that the
 * activity's fragment manager really manages and that forwards its callbacks here.
 */
package android.support.v4.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    private static final String OWNER = "owner", ARGS = "args";

    /** The framework fragment behind this one. */
    protected Host host = new Host();

    public Fragment() {
        host.owner = this;
        Bundle args = new Bundle();
        args.putString(OWNER, getClass().getName());
        host.setArguments(args);
    }

    /**
     * The framework fragment. A DialogFragment, so dialog fragments need no other host; added into
     * a container it shows no dialog. The framework may re-create it by its no-arg constructor;
     * it then makes a new owner of the class its arguments keep.
     */
    public static class Host extends DialogFragment {
        Fragment owner;

        Fragment owner() {
            if (owner == null) {
                try {
                    owner = (Fragment) Class.forName(getArguments().getString(OWNER)).newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
                owner.host = this;
            }
            return owner;
        }

        @Override public void onAttach(Context context) { super.onAttach(context); owner().onAttach(context); }
        @Override public void onCreate(Bundle b) { super.onCreate(b); owner().onCreate(b); }
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
            return owner().onCreateView(inflater, container, b);
        }
        @Override public void onViewCreated(View view, Bundle b) { super.onViewCreated(view, b); owner().onViewCreated(view, b); }
        @Override public void onStart() { super.onStart(); owner().onStart(); }
        @Override public void onResume() { super.onResume(); owner().onResume(); }
        @Override public void onPause() { super.onPause(); owner().onPause(); }
        @Override public void onStop() { super.onStop(); owner().onStop(); }
        @Override public void onDestroyView() { super.onDestroyView(); owner().onDestroyView(); }
        @Override public void onDetach() { super.onDetach(); owner().onDetach(); }
        @Override public void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); owner().onSaveInstanceState(out); }
        @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { owner().onCreateOptionsMenu(menu, inflater); }
        @Override public boolean onOptionsItemSelected(MenuItem item) { return owner().onOptionsItemSelected(item); }
        @Override public void onActivityResult(int request, int result, Intent data) { owner().onActivityResult(request, result, data); }
        @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
            owner().onRequestPermissionsResult(request, permissions, results);
        }
        @Override public Dialog onCreateDialog(Bundle b) { return ((AppCompatDialogFragment) owner()).onCreateDialog(b); }
        @Override public void onDismiss(DialogInterface dialog) {
            ((AppCompatDialogFragment) owner()).onDismiss(dialog);
            super.onDismiss(dialog);
        }
    }

    // Lifecycle callbacks: empty bases.
    public void onAttach(Context context) {}
    public void onCreate(Bundle b) {}
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) { return null; }
    public void onViewCreated(View view, Bundle b) {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onDestroyView() {}
    public void onDetach() {}
    public void onSaveInstanceState(Bundle out) {}
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}
    public boolean onOptionsItemSelected(MenuItem item) { return false; }
    public void onActivityResult(int request, int result, Intent data) {}
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {}

    // Accessors.
    public FragmentActivity getActivity() { return (FragmentActivity) host.getActivity(); }
    public Context getContext() { return host.getContext(); }
    public Bundle getArguments() { return host.getArguments().getBundle(ARGS); }
    /**
     * The support library's Fragment refuses new arguments once it is active; this stub has no
     * such check and just replaces the nested bundle.
     */
    public void setArguments(Bundle args) { host.getArguments().putBundle(ARGS, args); }
    public Resources getResources() { return host.getResources(); }
    public View getView() { return host.getView(); }
    public String getString(int id) { return host.getString(id); }
    public String getString(int id, Object... args) { return host.getString(id, args); }
    /** The fragment manager this fragment is in. */
    public FragmentManager getFragmentManager() { return new FragmentManager(host.getFragmentManager()); }
    public void setHasOptionsMenu(boolean hasMenu) { host.setHasOptionsMenu(hasMenu); }
    /** The layout inflater for this fragment's views. */
    public LayoutInflater getLayoutInflater(Bundle b) { return host.getLayoutInflater(); }
    public void requestPermissions(String[] permissions, int request) { host.requestPermissions(permissions, request); }
    public void startActivityForResult(Intent intent, int request) { host.startActivityForResult(intent, request); }
}
