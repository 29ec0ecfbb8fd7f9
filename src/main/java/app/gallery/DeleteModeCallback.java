/*
 * Runs multi-select deletion in the image grid. While the contextual action mode is open, refresh
 * is off and each checked image's file path is recorded and its tile highlighted. Choosing delete
 * opens a confirmation dialog. Its OK handler finishes the mode and calls deleteSelected, which
 * shows a progress dialog, deletes each existing file, asks the media scanner to rescan it and
 * empties the list. A timer fires 1500 ms later to dismiss the dialog and reload the grid.
 * selectedPaths is created in onCreateActionMode, so item checks and deletion need the mode to
 * have been created first.
 */
package app.gallery;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import app.progress.ProgressDialogs;

import com.garvelix.sketchmasterpro.R;
import com.garvelix.sketchmasterpro.activities.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class DeleteModeCallback implements AbsListView.MultiChoiceModeListener {

    public final MainActivity activity;
    public final GridView gridView;
    /**
     * Filesystem paths of checked images with the URI prefix removed; null until
     * onCreateActionMode assigns it.
     */
    public List<String> selectedPaths;

    public DeleteModeCallback(MainActivity activity, GridView gridView) {
        this.activity = activity;
        this.gridView = gridView;
    }

    /**
     * Called from the dialog's click handler, so the deletion loop runs on the UI thread.
     */
    public final void deleteSelected() {
        ProgressDialog progress = ProgressDialogs.create(
                activity, activity.getString(R.string.delete_loading_indicator),
                ProgressDialog.STYLE_HORIZONTAL, false);

        if (!progress.isShowing()) {
            progress.show();
        }

        // Dismissal and grid reload are scheduled a fixed 1500 ms after start, not when the loop
        // below ends.
        Timer timer = new Timer();
        timer.schedule(new ProgressTimerTask(this, progress, timer), 1500);

        try {
            for (String path : selectedPaths) {
                File file = new File(path);

                // Files that no longer exist are skipped without a scan.
                if (file.exists()) {
                    file.delete();
                    // Every path is reported to the media scanner as image/jpeg so the media store
                    // picks up the removal.
                    MediaScannerConnection.scanFile(
                            activity, new String[] { path }, new String[] { "image/jpeg" }, null);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Clearing in finally empties the selection even when a deletion throws.
            selectedPaths.clear();
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Only action_delete acts; every item still returns true, marking the click as handled.
        switch (item.getItemId()) {
            case R.id.action_delete:
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setMessage(activity.getString(R.string.delete_dialog_text));
                DialogInterface.OnClickListener cancel = new CancelClickListener(this);
                DialogInterface.OnClickListener confirm = new ConfirmClickListener(this, mode);
                dialog.setPositiveButton("OK", confirm).setNegativeButton(R.string.delete_dialog_cancel_button, cancel);
                dialog.create().show();
        }

        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Refresh is off from mode creation until onDestroyActionMode turns it back on.
        activity.setRefreshEnabled(false);
        // A new list for each mode, so selections from an earlier mode don't carry over.
        selectedPaths = new ArrayList<>();
        activity.getMenuInflater().inflate(R.menu.menu_image_delete, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        activity.setRefreshEnabled(true);
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Position 0 is the gallery tile, not an image
        if (position > 0) {
            GalleryAdapter adapter = (GalleryAdapter) gridView.getAdapter();
            // getChildAt takes an index among visible children, so the first visible position is
            // subtracted; an off-screen tile yields null.
            View child = gridView.getChildAt(position - gridView.getFirstVisiblePosition());

            if (child == null) {
                // For an off-screen tile a new, unattached view is built only so setActivated has
                // a target.
                child = adapter.getView(position, null, null);
            }

            child.setActivated(checked);

            String path = adapter.getItem(position - 1).substring("file://".length());

            if (checked) {
                selectedPaths.add(path);
            }
            else {
                // remove(Object) drops the first equal string; an absent path leaves the list
                // unchanged.
                selectedPaths.remove(path);
            }
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    /**
     * Static accessors let the listener and task classes reach the activity and the delete routine
     * from a callback reference.
     */
    public static MainActivity getActivity(DeleteModeCallback callback) {
        return callback.activity;
    }

    public static void deleteSelectedFor(DeleteModeCallback callback) {
        callback.deleteSelected();
    }
}
