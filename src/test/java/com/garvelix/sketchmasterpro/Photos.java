/*
 * Writes test photos into the Pictures folder and runs the main looper while Glide loads them in
 * the background. Tests call write to place dated JPEGs where the gallery lists them, then
 * idleUntil so that asynchronous loads reach the views before the asserts run.
 */
package com.garvelix.sketchmasterpro;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/**
 * Test photos: JPEGs in the device's Pictures folder, which the media-store stand-in lists.
 */
public final class Photos {

    /**
     * Creates the folder on first use, so write and listFiles never meet a missing directory;
     * mkdirs simply returns false when the folder already exists.
     */
    public static File pictures() {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        return pictures;
    }

    /** A width x height JPEG: color on its left half, white on its right, dated time (ms). */
    public static File write(String name, int color, int width, int height, long time) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // Only columns below width / 2 are painted. A 40-pixel-wide photo gets color in x 0..19
        // and white from x 20 on, and an odd width leaves its middle column white.
        for (int x = 0; x < width / 2; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, color);
            }
        }
        File file = new File(pictures(), name);
        try (OutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        }
        // The time is set after the stream has closed, so writing the file does not change it
        // afterwards; gallery tests rely on it to order photos.
        file.setLastModified(time);
        return file;
    }

    /** Runs the main looper until done holds, for Glide's background loads; a few seconds at most. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Checks done before each pass, so it runs at most 500 rounds with a 10 ms sleep each,
        // about five seconds. When time runs out it returns without failing, and the caller's
        // asserts report the problem.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The extra idle runs work posted by the last load, even when done already held before the
        // first pass.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
