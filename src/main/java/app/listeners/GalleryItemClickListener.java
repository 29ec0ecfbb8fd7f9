/*
 * Connects taps on the gallery grid to the main activity's static helpers, holding the activity
 * and the list of paths the grid was built from.
 */
package app.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.garvelix.sketchmasterpro.activities.MainActivity;

import java.util.List;

/**
 * Grid item click. Position 0 is the gallery tile and opens the picker; position p opens the
 * preprocess screen with imagePaths[p - 1].
 */
public class GalleryItemClickListener implements AdapterView.OnItemClickListener {

    public final MainActivity activity;
    /**
     * Read at click time, so its order and count must match the grid's tiles after the first one.
     * A position past its end throws IndexOutOfBoundsException.
     */
    public final List<String> imagePaths;

    public GalleryItemClickListener(MainActivity activity, List<String> imagePaths) {
        this.activity = activity;
        this.imagePaths = imagePaths;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            MainActivity.startImagePick(activity);
        }
        else {
            MainActivity.openPreprocessScreen(activity, imagePaths.get(position - 1));
        }
    }
}
