/*
 * Handles the gallery's pull-to-refresh gesture by passing it to the main activity's static
 * helpers.
 */
package app.listeners;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garvelix.sketchmasterpro.activities.MainActivity;

/**
 * Pull to refresh: reloads the grid, or asks for the permission again, then stops the spinner.
 */
public class GalleryRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    public final MainActivity activity;

    public GalleryRefreshListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        MainActivity.requestStorageAccess(activity, 1000);
        // The spinner stops as soon as requestStorageAccess returns, without waiting for any work
        // that call starts.
        MainActivity.getSwipeRefreshLayout(activity).setRefreshing(false);
    }
}
