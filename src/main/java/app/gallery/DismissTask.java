/*
 * Runs on the UI thread once the deletion delay ends: closes the progress dialog if still open,
 * then reloads the activity's image grid.
 */
package app.gallery;

import com.garvelix.sketchmasterpro.activities.MainActivity;

public class DismissTask implements Runnable {

    public final ProgressTimerTask task;

    public DismissTask(ProgressTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.dialog.isShowing()) {
            task.dialog.dismiss();
        }

        MainActivity host = DeleteModeCallback.getActivity(task.host);
        host.loadImageGrid();
    }
}
