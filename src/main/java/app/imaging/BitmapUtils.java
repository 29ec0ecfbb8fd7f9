/*
 * Static helpers for preparing photos, with no shared state, so they can be called in any order.
 * decodeFromIntent reads the same URI twice through the content resolver: first for the image size
 * only, then for pixels at the sample size it picks from that size. scaleToSize caps the larger
 * side of a bitmap that is already in memory. getImageRotation turns the EXIF orientation tag of a
 * file into degrees.
 */
package app.imaging;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Decodes the image at the intent's data URI with the largest power-of-two sample size that
     * keeps it at least reqWidth x reqHeight. Null when there is no URI or nothing decodes.
     */
    public static Bitmap decodeFromIntent(Context context, Intent intent, int reqWidth, int reqHeight) {
        if (intent == null || intent.getData() == null) {
            return null;
        }
        Uri uri = intent.getData();
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            // The bounds pass fills outWidth and outHeight without allocating pixels. decode opens
            // and closes its own stream on each call, so the second pass reads the content again
            // from the start.
            decode(resolver, uri, options);

            options.inSampleSize = 1;
            // Example for a 400 by 400 image with a 100 by 100 request: 400/2 = 200 passes, so the
            // sample becomes 2; 400/4 = 100 passes, so it becomes 4; 400/8 = 50 fails. The decoded
            // width is then 100.
            while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
                    && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
                options.inSampleSize *= 2;
            }
            // Clearing the flag makes the second pass return a real bitmap. Content that cannot be
            // decoded makes decodeStream return null, which is passed straight back to the caller.
            options.inJustDecodeBounds = false;
            return decode(resolver, uri, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens a fresh stream for one decode and closes it afterwards. An IOException from opening
     * the stream propagates to the caller.
     */
    private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream stream = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(stream, null, options);
        }
    }

    /**
     * Scales down so that the larger side is size, keeping the aspect; a bitmap that already fits
     * comes back as it is, and null gives null.
     */
    public static Bitmap scaleToSize(Bitmap bitmap, int size) {
        if (bitmap == null) {
            return null;
        }
        // Example: 300 by 150 with size 100 gives larger = 300, so width is 300*100/300 = 100 and
        // height is 150*100/300 = 50. Multiplying before dividing keeps integer truncation to the
        // last step.
        int larger = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (larger <= size) {
            // This is the same instance, not a copy, so the result can be the caller's own bitmap.
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * size / larger,
                bitmap.getHeight() * size / larger, true);
    }

    /**
     * The EXIF orientation of the file at path in degrees: 0, 90, 180 or 270.
     */
    public static int getImageRotation(Context context, String path) throws IOException {
        // A missing tag reads as ORIENTATION_NORMAL. That value, and every flip or transpose
        // value, falls to 0. Constructing ExifInterface can throw IOException, which propagates to
        // the caller.
        switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
