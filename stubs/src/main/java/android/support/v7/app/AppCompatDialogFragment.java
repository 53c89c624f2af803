/** Stand-in for the support library's AppCompatDialogFragment: a Fragment whose framework host shows its dialog. */
package android.support.v7.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class AppCompatDialogFragment extends Fragment {
    public static final int STYLE_NO_TITLE = android.app.DialogFragment.STYLE_NO_TITLE;

    public void setStyle(int style, int theme) {
        host.setStyle(style, theme);
    }

    public Dialog onCreateDialog(Bundle b) {
        // This gives a plain framework Dialog, where the support library gives an AppCompatDialog.
        return new Dialog(getContext(), host.getTheme());
    }

    public Dialog getDialog() {
        return host.getDialog();
    }

    public void dismiss() {
        host.dismiss();
    }

    /** Shows the dialog: adds this fragment, in no container, under the tag. */
    public void show(FragmentManager fm, String tag) {
        fm.beginTransaction().add(0, this, tag).commit();
    }

    public void onDismiss(DialogInterface dialog) {}
}
