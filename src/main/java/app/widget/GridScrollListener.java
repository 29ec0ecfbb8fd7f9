/*
 * Scroll callback for the gallery grid that holds back Glide during fast scrolls.
 */
package app.widget;

import android.widget.AbsListView;

import com.bumptech.glide.Glide;
import com.garvelix.sketchmasterpro.activities.MainActivity;

/**
 * Pauses the grid's image loads while it flings and resumes them once it stops.
 */
public class GridScrollListener implements AbsListView.OnScrollListener {

    public final MainActivity activity;

    public GridScrollListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any other state, idle or a touch drag, resumes loading, so a drag that follows a fling
        // restarts loading at once.
        if (scrollState == SCROLL_STATE_FLING) {
            // Glide.with(activity) returns the request manager bound to that activity, so this
            // pauses all of that activity's loads, not only the grid's.
            Glide.with(activity).pauseRequests();
        }
        else {
            Glide.with(activity).resumeRequests();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
