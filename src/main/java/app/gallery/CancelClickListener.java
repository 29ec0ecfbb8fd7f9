/*
 * Handles the negative button of the delete confirmation dialog; its empty onClick leaves the
 * action mode and selection unchanged.
 */
package app.gallery;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {

    public final DeleteModeCallback host;

    public CancelClickListener(DeleteModeCallback host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
