package app.gallery;

import android.app.ProgressDialog;

import com.garvelix.sketchmasterpro.activities.MainActivity;

import java.util.TimerTask;

public class ProgressTimerTask extends TimerTask {

    public final DeleteModeCallback host;
    public final ProgressDialog dialog;

    public ProgressTimerTask(DeleteModeCallback host, ProgressDialog dialog) {
        this.host = host;
        this.dialog = dialog;
    }

    /**
     * A Timer runs this on its own background thread, so dialog and grid work is posted to the UI
     * thread.
     */
    @Override
    public void run() {
        MainActivity activity = DeleteModeCallback.getActivity(host);
        activity.runOnUiThread(new DismissTask(this));
    }
}
