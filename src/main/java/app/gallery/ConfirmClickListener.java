/*
 * Handles the OK button of the delete confirmation dialog by ending the action mode and then
 * deleting the selected files through the host callback.
 */
package app.gallery;

import android.content.DialogInterface;
import android.view.ActionMode;

public class ConfirmClickListener implements DialogInterface.OnClickListener {

    public final DeleteModeCallback host;
    public final ActionMode mode;

    public ConfirmClickListener(DeleteModeCallback host, ActionMode mode) {
        this.host = host;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Ending the mode does not empty selectedPaths, which only onCreateActionMode replaces, so
        // the deletion below still sees the checked paths.
        mode.finish();
        DeleteModeCallback.deleteSelectedFor(host);
    }
}
