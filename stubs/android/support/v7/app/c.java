/*
 * Stand-in for the support library's alert dialog (shrunk name c) and its builder (c.a), in the
 * form the app calls. It hands on to the framework AlertDialog; the buttons carry the framework's
 * OK and Cancel labels.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog
{
    c(Context context)
    {
        super(context);
    }

    public static class a
    {
        private final c dialog;

        public a(Context context)
        {
            dialog = new c(context);
        }

        /** Lets Back and a touch outside cancel the dialog. */
        public a a()
        {
            dialog.setCancelable(true);
            return (this);
        }

        /** Sets the content view. */
        public a a(View view)
        {
            dialog.setView(view);
            return (this);
        }

        /** Sets the positive button's listener. */
        public a a(DialogInterface.OnClickListener listener)
        {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return (this);
        }

        /** Sets the negative button's listener. */
        public a b(DialogInterface.OnClickListener listener)
        {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return (this);
        }

        public a a(DialogInterface.OnCancelListener listener)
        {
            dialog.setOnCancelListener(listener);
            return (this);
        }

        /** Sets the message. */
        public a b(CharSequence message)
        {
            dialog.setMessage(message);
            return (this);
        }

        /** Returns the dialog. */
        public c b()
        {
            return (dialog);
        }
    }
}
