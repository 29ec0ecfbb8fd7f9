/*
 * A Glide target that passes a loaded bitmap to the preprocess screen by writing that screen's
 * static field and its image view.
 */
package app.listeners;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.garvelix.sketchmasterpro.activities.ImagePreprocessActivity;

/**
 * Receives the preprocess screen's image: it becomes currentBitmap and is shown.
 */
public class PreviewBitmapTarget extends CustomTarget<Bitmap> {

    public final ImagePreprocessActivity activity;

    public PreviewBitmapTarget(ImagePreprocessActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
        // currentBitmap is static, so the last loaded image is shared by every instance of the
        // activity and outlives each one.
        ImagePreprocessActivity.currentBitmap = bitmap;
        ImagePreprocessActivity.getImageView(activity).setImageBitmap(bitmap);
    }

    /**
     * Empty, so clearing the load leaves currentBitmap and the image view as they are.
     */
    @Override
    public void onLoadCleared(Drawable placeholder) {
    }
}
