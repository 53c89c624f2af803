/** Stand-in for the support library's AppCompatDialogFragment: a Fragment whose framework host shows its dialog. */
package android.support.v7.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class AppCompatDialogFragment extends Fragment {
    /** Sets the dialog style and theme. */
    public void a(int style, int theme) {
        host.setStyle(style, theme);
    }

    /** Creates the dialog (onCreateDialog). */
    public Dialog c(Bundle b) {
        return new Dialog(l(), host.getTheme());
    }

    /** The dialog. */
    public Dialog c() {
        return host.getDialog();
    }

    /** Dismisses the dialog. */
    public void b() {
        host.dismiss();
    }

    /** Shows the dialog: adds this fragment, in no container, under the tag. */
    public void a(FragmentManager fm, String tag) {
        fm.a().a(0, this, tag).b();
    }

    public void onDismiss(DialogInterface dialog) {}
}
