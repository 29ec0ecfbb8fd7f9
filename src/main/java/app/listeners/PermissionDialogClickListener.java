/*
 * Handles a button on the storage permission dialog by passing control back to the main activity's
 * permission request.
 */
package app.listeners;

import android.content.DialogInterface;

import com.garvelix.sketchmasterpro.activities.MainActivity;

/**
 * The permission dialog's "Update Permission" button: asks for the storage permission again.
 */
public class PermissionDialogClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public PermissionDialogClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Uses the same request code as the pull-to-refresh listener, so the activity cannot tell
        // the two requests apart by their code.
        MainActivity.requestStorageAccess(activity, 1000);
    }
}
