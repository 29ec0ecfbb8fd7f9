/*
 * Factory for the framework's ProgressDialog. Callers show and dismiss the returned dialog
 * themselves.
 */
package app.progress;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogs {

    /**
     * A new dialog, not yet shown.
     */
    public static ProgressDialog create(Context context, String message, int style, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // style should be one of ProgressDialog's STYLE constants and is passed through unchanged.
        dialog.setProgressStyle(style);
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
