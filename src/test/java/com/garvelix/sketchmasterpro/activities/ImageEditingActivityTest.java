/*
 * Tests the editing screen, which reads its input from the static
 * ImageEditingActivity.sourceBitmap, applies one effect per button and saves the result. Each test
 * fills that static before building the activity, and tearDown clears it along with
 * MainActivity.needsReload so no state carries into the next test. The save tests cover both
 * storage paths. From Android 10 on, the picture goes into the media store and the share screen
 * gets a content URI. Below it, a file is written, scanned and flagged for the gallery to reload.
 */
package com.garvelix.sketchmasterpro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.widget.GridView;
import android.widget.ImageView;

import com.garvelix.sketchmasterpro.Photos;
import com.garvelix.sketchmasterpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mediastore.MediaStoreProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImageEditingActivityTest {

    /**
     * Ordered to match the results list in the effect test: index 0 is the pencil effect and index
     * 7 the colour effect.
     */
    private static final int[] BUTTONS = { R.id.buttonPencil, R.id.buttonDark, R.id.buttonSoft, R.id.buttonOutline,
            R.id.buttonEdges, R.id.buttonCharcoal, R.id.buttonDots, R.id.buttonColor, R.id.buttonInk,
            R.id.buttonBright, R.id.buttonDetail };

    @After
    public void tearDown() {
        ImageEditingActivity.sourceBitmap = null;
        MainActivity.needsReload = false;
    }

    /** 24 x 24: a warm gradient with a dark square in the middle. */
    private static ImageEditingActivity start() {
        // Outside the dark 8..15 square, red is 120 + 5x, green is 60 + 4y and blue is 40. At (3,
        // 20) that gives rgb(135, 140, 40), the pixel the effect test reads.
        Bitmap source = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 24; x++) {
            for (int y = 0; y < 24; y++) {
                boolean inside = x >= 8 && x < 16 && y >= 8 && y < 16;
                source.setPixel(x, y, inside ? Color.rgb(30, 40, 90) : Color.rgb(120 + 5 * x, 60 + 4 * y, 40));
            }
        }
        ImageEditingActivity.sourceBitmap = source;
        // setup runs the activity through create, start and resume, so the view already shows the
        // source when this returns.
        return Robolectric.buildActivity(ImageEditingActivity.class).setup().get();
    }

    private static Bitmap shown(ImageEditingActivity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.editedImageView)).getDrawable()).getBitmap();
    }

    @Test
    public void everyEffectShowsItsOwnResultOfTheSource() {
        ImageEditingActivity activity = start();
        Bitmap source = ImageEditingActivity.sourceBitmap;
        // Before any click, the view holds the very source object, not a copy of it.
        assertSame(source, shown(activity));

        List<Bitmap> results = new ArrayList<>();
        for (int button : BUTTONS) {
            activity.findViewById(button).performClick();
            Bitmap result = shown(activity);
            // Each result must differ from the source and from every earlier result, so two
            // buttons that give the same output fail here.
            assertFalse(result.sameAs(source));
            for (Bitmap other : results) {
                assertFalse(result.sameAs(other));
            }
            results.add(result);
        }
        // The pixel at (3, 20) lies outside the dark square. Pencil must turn it grey with equal
        // channels, while the colour effect must keep red above blue.
        int pencil = results.get(0).getPixel(3, 20);
        assertTrue(Color.red(pencil) == Color.green(pencil) && Color.green(pencil) == Color.blue(pencil));
        int colour = results.get(7).getPixel(3, 20);
        assertTrue(Color.red(colour) > Color.blue(colour));
        // Effects must leave the static untouched: it must still hold the same unrecycled pixels
        // after all eleven runs.
        assertTrue(source.sameAs(ImageEditingActivity.sourceBitmap) && !source.isRecycled());
    }

    @Test
    public void saveStoresAJpegSharesItAndTheGalleryShowsIt() throws Exception {
        // Registers MediaStoreProvider under the media authority, so MediaStore URIs resolve to it
        // in this test.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The gallery is paused and stopped before the save. Restarting it afterwards shows
        // whether it lists the new picture on its own.
        ActivityController<MainActivity> gallery = Robolectric.buildActivity(MainActivity.class).setup();
        gallery.pause().stop();
        ImageEditingActivity activity = start();
        activity.findViewById(R.id.buttonPencil).performClick();

        shadowOf(activity).clickMenuItem(R.id.action_save);

        // Saving must start the share screen; its data URI is read back below to prove the stored
        // JPEG keeps the source's width of 24.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        File[] saved = Photos.pictures().listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("sketch_\\d+\\.jpg"));
        Bitmap stored = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(share.getData()));
        assertEquals(24, stored.getWidth());

        gallery.restart().resume();
        GridView grid = gallery.get().findViewById(R.id.grid_view);
        assertEquals("file://" + saved[0].getAbsolutePath(), grid.getAdapter().getItem(0));
        // On this path the gallery finds the picture through the store, so the reload flag stays
        // unset.
        assertFalse(MainActivity.needsReload);
    }

    @Test
    public void belowAndroid10SaveWritesAScannedFile() {
        ImageEditingActivity activity = start();
        // SDK_INT is lowered only around the click and restored in finally, so a failing save
        // cannot leave later tests on the older level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            shadowOf(activity).clickMenuItem(R.id.action_save);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }

        File saved = Photos.pictures().listFiles()[0];
        // Below Android 10, the share screen gets a plain file URI and the file goes to the media
        // scanner as image/jpeg. The reload flag tells the gallery to refresh when it is shown
        // next.
        assertEquals(Uri.fromFile(saved), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("image/jpeg"));
        assertTrue(MainActivity.needsReload);
    }

    /** A media store that takes nothing, as a full one does. */
    public static class RefusingStore extends MediaStoreProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
    }

    @Test
    public void aFailedSaveShowsTheError() {
        // Registered instead of the normal provider, so the save's insert fails.
        Robolectric.setupContentProvider(RefusingStore.class, "media");
        ImageEditingActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.action_save);

        assertEquals(activity.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
