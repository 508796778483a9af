// Stand-in for the support library's AlertDialog (not served as a jar): the builder members the app
// calls (its params a: a context, f title, l negative text, n negative listener), on the platform
// AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    AlertDialog(Context context) {
        super(context);
    }

    public static class Params {
        public final Context a;
        public CharSequence f;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positive;
        DialogInterface.OnCancelListener cancel;

        Params(Context context) {
            a = context;
        }
    }

    public static class Builder {
        public final Params a;

        public Builder(Context context) {
            a = new Params(context);
        }

        /** Sets the message. */
        public Builder b(CharSequence message) { a.message = message; return this; }
        /** Sets the OK button's listener. */
        public Builder a(DialogInterface.OnClickListener listener) { a.positive = listener; return this; }
        public Builder a(DialogInterface.OnCancelListener listener) { a.cancel = listener; return this; }
        public Builder a(View view) { a.view = view; return this; }

        /** Creates the dialog. */
        public AlertDialog a() {
            AlertDialog dialog = new AlertDialog(a.a);
            if (a.f != null) dialog.setTitle(a.f);
            if (a.message != null) dialog.setMessage(a.message);
            if (a.view != null) dialog.setView(a.view);
            dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positive);
            if (a.l != null) dialog.setButton(BUTTON_NEGATIVE, a.l, a.n);
            dialog.setOnCancelListener(a.cancel);
            return dialog;
        }
    }
}
