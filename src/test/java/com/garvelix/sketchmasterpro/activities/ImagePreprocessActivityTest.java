/*
 * Tests the screen that prepares a picture before editing. It gets its bitmap either from the
 * static ImagePreprocessActivity.currentBitmap or by loading the imagePath extra with Glide. The
 * user can then flip and rotate it, and on check it hands a copy to the editing screen. The shown
 * bitmap stays the same object as the static, which the tests compare by identity. tearDown resets
 * Glide and the static so each test starts empty.
 */
package com.garvelix.sketchmasterpro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.garvelix.sketchmasterpro.Photos;
import com.garvelix.sketchmasterpro.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImagePreprocessActivityTest {

    @After
    public void tearDown() {
        Glide.tearDown();
        ImagePreprocessActivity.currentBitmap = null;
    }

    private static Bitmap shown(ImagePreprocessActivity activity) {
        Drawable drawable = ((ImageView) activity.findViewById(R.id.bitmapView)).getDrawable();
        // Returns null while nothing is shown yet, which lets idleUntil poll for the asynchronous
        // load.
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    /** 3 x 2: the top row red, green, blue; the bottom row black, white, yellow. */
    private static Bitmap sample() {
        // Each cell has a different colour, so every flip and rotation can be checked from a
        // single pixel.
        return Bitmap.createBitmap(new int[] { Color.RED, Color.GREEN, Color.BLUE, Color.BLACK, Color.WHITE, Color.YELLOW },
                3, 2, Bitmap.Config.ARGB_8888);
    }

    private static ImagePreprocessActivity startWith(Bitmap bitmap) {
        ImagePreprocessActivity.currentBitmap = bitmap;
        return Robolectric.buildActivity(ImagePreprocessActivity.class).setup().get();
    }

    @Test
    public void aTappedTileIsLoadedAndShown() throws Exception {
        File photo = Photos.write("tile.jpg", Color.RED, 40, 20, 1_000_000L);
        // The extra holds a file URI string, the same form the gallery grid passes on.
        Intent intent = new Intent().putExtra("imagePath", "file://" + photo);
        ImagePreprocessActivity activity =
                Robolectric.buildActivity(ImagePreprocessActivity.class, intent).setup().get();

        // Glide decodes off the main thread, so the test polls until the drawable appears.
        Photos.idleUntil(() -> shown(activity) != null);

        Bitmap shown = shown(activity);
        assertSame(ImagePreprocessActivity.currentBitmap, shown);
        assertEquals(40, shown.getWidth());
        // (5, 10) lies in the red left half of the 40 x 20 photo; the range checks allow for JPEG
        // loss.
        assertTrue(Color.red(shown.getPixel(5, 10)) > 200 && Color.green(shown.getPixel(5, 10)) < 50);
    }

    @Test
    public void aPickedImageIsShownAndNoImageIsAnError() {
        Bitmap picked = sample();
        assertSame(picked, shown(startWith(picked)));

        // With no bitmap and no path, the screen must show the error toast and finish at once.
        ImagePreprocessActivity empty = startWith(null);
        assertEquals(empty.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }

    @Test
    public void flipAndRotateChangeTheShownImage() {
        ImagePreprocessActivity activity = startWith(sample());

        // Trace from rows [R,G,B]/[K,W,Y]. A horizontal flip gives [B,G,R]/[Y,W,K] and a vertical
        // flip [Y,W,K]/[B,G,R]. A clockwise turn then gives the 2 x 3 rows [B,Y]/[G,W]/[R,K], with
        // red at (0, 2). Two left turns give [K,R]/[W,G]/[Y,B], with red at (1, 0).
        activity.findViewById(R.id.buttonFlipHorizontal).performClick();
        assertEquals(Color.BLUE, shown(activity).getPixel(0, 0));
        activity.findViewById(R.id.buttonFlipVertical).performClick();
        assertEquals(Color.YELLOW, shown(activity).getPixel(0, 0));
        activity.findViewById(R.id.buttonRightRotate).performClick();
        assertEquals(2, shown(activity).getWidth());
        assertEquals(3, shown(activity).getHeight());
        assertEquals(Color.RED, shown(activity).getPixel(0, 2));
        activity.findViewById(R.id.buttonLeftRotate).performClick();
        activity.findViewById(R.id.buttonLeftRotate).performClick();
        assertEquals(Color.RED, shown(activity).getPixel(1, 0));
        // Every transform must also replace the static, so check hands on exactly what is shown.
        assertSame(ImagePreprocessActivity.currentBitmap, shown(activity));
    }

    @Test
    public void checkHandsACopyToTheEditingScreen() {
        Bitmap picked = sample();
        ImagePreprocessActivity activity = startWith(picked);

        shadowOf(activity).clickMenuItem(R.id.action_check);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageEditingActivity.class.getName(), next.getComponent().getClassName());
        Bitmap source = ImageEditingActivity.sourceBitmap;
        // The copy is a separate, mutable ARGB_8888 bitmap with equal pixels, so effects can draw
        // on it without touching the picked one.
        assertTrue(source != picked && source.isMutable());
        assertEquals(Bitmap.Config.ARGB_8888, source.getConfig());
        assertTrue(source.sameAs(picked));
        assertTrue(activity.isFinishing());
        // Handing off finishes this screen and clears the static.
        assertNull(ImagePreprocessActivity.currentBitmap);
    }

    @Test
    public void upAndBackCloseTheScreenAndDropTheImage() {
        ImagePreprocessActivity up = startWith(sample());
        // Both up and back must finish the screen and clear the static, just as check does.
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
        assertNull(ImagePreprocessActivity.currentBitmap);

        ImagePreprocessActivity back = startWith(sample());
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertNull(ImagePreprocessActivity.currentBitmap);
    }
}
