/*
 * Tests the share screen, which shows a saved picture given as its intent data and sends it on to
 * another app. saved builds that data by inserting a row into the media-store provider and writing
 * a JPEG into it, so the screen gets the same kind of content URI as after a save. The tests cover
 * showing the picture, sharing to an installed package, a missing package, the general chooser,
 * the file URI path below Android 10, and a screen started with no URI.
 */
package com.garvelix.sketchmasterpro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.garvelix.sketchmasterpro.Photos;
import com.garvelix.sketchmasterpro.R;

import java.io.File;

import java.io.OutputStream;

import mediastore.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /** Stores a small JPEG as the editing screen's Save does and returns its URI. */
    private static Uri saved() throws Exception {
        // Registering the provider here lets every test that calls saved reach it through the
        // resolver.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "sketch_1.jpg");
        // insert returns the row's URI, which openOutputStream then fills with an 8 x 8 JPEG at
        // quality 90.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream stream = resolver.openOutputStream(uri)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        return uri;
    }

    private static ShareActivity start(Uri uri) {
        // A null uri gives an intent with no data, the case the last test covers.
        return Robolectric.buildActivity(ShareActivity.class, new Intent().setData(uri)).setup().get();
    }

    @Test
    public void showsTheSavedImage() throws Exception {
        ShareActivity activity = start(saved());

        assertNotNull(((ImageView) activity.findViewById(R.id.resultImageView)).getDrawable());
        // Opening the screen also confirms the save with the save message toast.
        assertEquals(activity.getString(R.string.save_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesToAnInstalledApp() throws Exception {
        Uri uri = saved();
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installing a package by this name lets the package manager find it, so the button's
        // intent can target it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        ShareActivity activity = start(uri);

        activity.findViewById(R.id.whatsappShare).performClick();

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("com.whatsapp", send.getPackage());
    }

    @Test
    public void aMissingAppIsReportedAndMoreOpensTheChooser() throws Exception {
        Uri uri = saved();
        ShareActivity activity = start(uri);

        // No such package is installed here, so the button must show the not-installed toast and
        // start nothing.
        activity.findViewById(R.id.instagramShare).performClick();
        assertEquals("Instagram is not installed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The general option starts a titled chooser whose inner send intent names no package.
        activity.findViewById(R.id.moreShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Image", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNull(send.getPackage());
    }

    @Test
    public void aSavedFileIsSharedThroughTheFileProviderBeforeAndroid10() throws Exception {
        // As on a device, the public Pictures folder lies in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(Photos.pictures().getParentFile().toPath());
        // The file does not need to exist; only its path is turned into a URI.
        File file = new File(Photos.pictures(), "sketch_2.jpg");
        ShareActivity activity = start(Uri.fromFile(file));
        // SDK_INT is lowered only around getShareUri and restored to VANILLA_ICE_CREAM in finally,
        // even if the assert fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // Below Android 10, a file URI is rewritten into a content URI under the app's
            // FileProvider authority, keeping the path below external storage.
            assertEquals(Uri.parse("content://com.garvelix.sketchmasterpro.FileProvider/external/Pictures/sketch_2.jpg"),
                    activity.getShareUri());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void withoutAnImageNothingIsSharedAndUpCloses() {
        ShareActivity activity = start(null);

        // Without a URI, neither the app button nor the chooser may start anything, but up must
        // still finish the screen.
        activity.findViewById(R.id.whatsappShare).performClick();
        activity.findViewById(R.id.moreShare).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
