/*
 * Robolectric tests for the bitmap helpers: choosing the sample size when decoding, shrinking by
 * the larger side, and turning EXIF orientation into degrees. Photos.write supplies the fixture
 * files.
 */
package app.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.garvelix.sketchmasterpro.Photos;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void decodesWithThePowerOfTwoSampleThatStillCoversTheRequest() throws Exception {
        Intent photo = new Intent().setData(Uri.fromFile(Photos.write("square.jpg", Color.RED, 400, 400, 0)));

        // 400 square with a request of 100: sample 4 gives 100. With a request of 101, sample 4
        // would give 100 < 101, so sample 2 gives 200.
        assertEquals(100, BitmapUtils.decodeFromIntent(context, photo, 100, 100).getWidth());
        assertEquals(200, BitmapUtils.decodeFromIntent(context, photo, 101, 100).getWidth());
        // A width request of 300: 400/2 = 200 < 300, so there is no sampling and the full 400
        // comes back.
        assertEquals(400, BitmapUtils.decodeFromIntent(context, photo, 300, 100).getHeight());
        // A null intent, an intent without data, and a file that cannot be opened all give null.
        assertNull(BitmapUtils.decodeFromIntent(context, null, 100, 100));
        assertNull(BitmapUtils.decodeFromIntent(context, new Intent(), 100, 100));
        assertNull(BitmapUtils.decodeFromIntent(context, new Intent().setData(Uri.fromFile(new File("/missing.jpg"))), 1, 1));
    }

    @Test
    public void scalesTheLargerSideDownOnly() {
        // 300 by 150 down to 100: width 300*100/300 = 100 and height 150*100/300 = 50.
        Bitmap wide = BitmapUtils.scaleToSize(Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888), 100);
        assertEquals(100, wide.getWidth());
        assertEquals(50, wide.getHeight());
        Bitmap tall = BitmapUtils.scaleToSize(Bitmap.createBitmap(150, 300, Bitmap.Config.ARGB_8888), 100);
        assertEquals(100, tall.getHeight());
        Bitmap small = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        // 80 by 40 already fits, so the same instance must come back, which assertSame checks.
        assertSame(small, BitmapUtils.scaleToSize(small, 100));
        assertNull(BitmapUtils.scaleToSize(null, 100));
    }

    @Test
    public void readsTheExifRotation() throws Exception {
        File photo = Photos.write("turned.jpg", Color.RED, 20, 10, 0);
        assertEquals(0, BitmapUtils.getImageRotation(context, photo.getPath()));
        // 6, 3 and 8 are the EXIF codes for rotating by 90, 180 and 270, and they are paired with
        // those degrees.
        String[] orientations = { "6", "3", "8" };
        int[] degrees = { 90, 180, 270 };
        for (int i = 0; i < 3; i++) {
            // Each round rewrites the same file, replacing the previous round's tag before it is
            // read back.
            ExifInterface exif = new ExifInterface(photo.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientations[i]);
            exif.saveAttributes();
            assertEquals(degrees[i], BitmapUtils.getImageRotation(context, photo.getPath()));
        }
    }
}
