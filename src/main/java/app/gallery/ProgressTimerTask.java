package app.gallery;

import android.app.ProgressDialog;

import com.garvelix.sketchmasterpro.activities.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressTimerTask extends TimerTask {

    public final DeleteModeCallback host;
    public final ProgressDialog dialog;
    public final Timer timer;

    public ProgressTimerTask(DeleteModeCallback host, ProgressDialog dialog, Timer timer) {
        this.host = host;
        this.dialog = dialog;
        this.timer = timer;
    }

    /**
     * A Timer runs this on its own background thread, so dialog and grid work is posted to the UI
     * thread. This is the timer's only task, so the timer and its thread end here.
     */
    @Override
    public void run() {
        timer.cancel();
        MainActivity activity = DeleteModeCallback.getActivity(host);
        activity.runOnUiThread(new DismissTask(this));
    }
}
