/*
 * Supplies the image grid with a fixed gallery tile at position 0, followed by one square tile per
 * added image path, each loaded through Glide. Positions are offset by one: getCount reports the
 * paths plus the tile, and getView maps position p to paths[p-1]. getItem itself is not offset, so
 * callers pass the already shifted index, as the delete callback does. With three paths, getCount
 * is 4 and position 3 shows paths[2].
 */
package app.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.view.SquareImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import com.garvelix.sketchmasterpro.R;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {

    public final Context context;
    /**
     * Image locations in insertion order; addPath appends without checking for duplicates.
     */
    public List<String> paths = new ArrayList<>();

    public GalleryAdapter(Context context) {
        this.context = context;
    }

    public void addPath(String imagePath) {
        paths.add(imagePath);
    }

    @Override
    public int getCount() {
        return paths.size() + 1;
    }

    @Override
    public String getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are cast to SquareImageView, the only view type this adapter creates.
        ImageView imageView = (SquareImageView) convertView;

        if (imageView == null) {
            imageView = new SquareImageView(context);
        }

        // Position 0 shows the gallery tile; images follow from position 1
        if (position == 0) {
            Glide.with(context).load(R.drawable.gallery).into(imageView);
        }
        else {
            imageView.setBackgroundResource(R.drawable.grid_view_background);
            String imagePath = getItem(position - 1);

            // Disk and memory caches are bypassed, so each bind decodes the file again instead of
            // reusing a cached copy.
            RequestOptions options = new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);

            Glide.with(context).load(imagePath).apply(options).into(imageView);

            int padding = (int) context.getResources().getDimension(R.dimen.main_grid_view_padding);
            imageView.setPadding(padding, padding, padding, padding);
        }

        return imageView;
    }
}
