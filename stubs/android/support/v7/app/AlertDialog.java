// Stand-in for the support library's AlertDialog (not served as a jar): the builder members the app
// calls, on the platform AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Extends the platform AlertDialog; the support one extends AppCompatDialog.
 */
public class AlertDialog extends android.app.AlertDialog {
    AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positive;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancel;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) { title = context.getText(titleId); return this; }
        public Builder setMessage(CharSequence message) { this.message = message; return this; }
        public Builder setView(View view) { this.view = view; return this; }
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveText = context.getText(textId);
            positive = listener;
            return this;
        }
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeText = context.getText(textId);
            negative = listener;
            return this;
        }
        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) { cancel = listener; return this; }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (title != null) dialog.setTitle(title);
            if (message != null) dialog.setMessage(message);
            if (view != null) dialog.setView(view);
            if (positiveText != null) dialog.setButton(BUTTON_POSITIVE, positiveText, positive);
            if (negativeText != null) dialog.setButton(BUTTON_NEGATIVE, negativeText, negative);
            dialog.setOnCancelListener(cancel);
            return dialog;
        }
    }
}
