/** Stand-in for the support library's AlertDialog: its Builder is the framework builder with short names added. */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.view.View;

public class AlertDialog {
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }

        /** Title. */
        public Builder a(int title) {
            setTitle(title);
            return this;
        }

        /** Message. */
        public Builder b(int message) {
            setMessage(message);
            return this;
        }

        public Builder b(CharSequence message) {
            setMessage(message);
            return this;
        }

        /** Content view. */
        public Builder b(View view) {
            setView(view);
            return this;
        }

        /** Cancelable. */
        public Builder a(boolean cancelable) {
            setCancelable(cancelable);
            return this;
        }

        /** Positive button. */
        public Builder a(int text, OnClickListener listener) {
            setPositiveButton(text, listener);
            return this;
        }

        /** Negative button. */
        public Builder b(int text, OnClickListener listener) {
            setNegativeButton(text, listener);
            return this;
        }

        /** Neutral button. */
        public Builder c(int text, OnClickListener listener) {
            setNeutralButton(text, listener);
            return this;
        }

        /** Creates the dialog. */
        public android.app.AlertDialog b() {
            return create();
        }

        /** Creates and shows the dialog. */
        public android.app.AlertDialog c() {
            return show();
        }
    }
}
