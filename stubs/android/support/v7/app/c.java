// Stand-in for the support library's obfuscated AlertDialog `c` and its builder `c.a`: only the members this app calls, doing the real work.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** A framework AlertDialog; {@link a} fills it in and {@link a#b()} hands it over. */
public class c extends android.app.AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** Builder. The setters return the builder; {@link #b()} returns the dialog. */
    public static class a {
        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        /** The dialog can be cancelled with Back or an outside tap. */
        public a a() {
            dialog.setCancelable(true);
            return this;
        }

        /** Content view. */
        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        /** OK button. */
        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public a setOnCancelListener(DialogInterface.OnCancelListener listener) {
            return a(listener);
        }

        /** Message. */
        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** Cancel button. */
        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        /** Creates the dialog. */
        public c b() {
            return dialog;
        }
    }
}
