/*
 * Screen that applies one sketch effect at a time to a bitmap handed over through a static field,
 * and saves the shown result. Every effect button recomputes from sourceBitmap, so effects never
 * stack. Each result replaces editedBitmap and the image in the view. Saving writes editedBitmap
 * as a JPEG, flags the gallery for a reload and opens the share screen with the saved image's URI.
 * If onCreate runs before sourceBitmap is set, the screen starts empty and every effect receives
 * null.
 */
package com.garvelix.sketchmasterpro.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.renderscript.ImageFilters;
import app.renderscript.ImageMath;
import app.renderscript.SketchFilters;

import com.garvelix.sketchmasterpro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageEditingActivity extends AppCompatActivity {
    /**
     * Set by the preprocess screen before it starts this one. Every effect is computed from it.
     */
    public static Bitmap sourceBitmap;
    public ImageView imageView;
    /**
     * The shown image, which Save writes: the last effect's result, or the source before any.
     */
    public Bitmap editedBitmap;

    /**
     * Handles the effect buttons by view id. An id with no matching case leaves editedBitmap
     * unchanged and only shows it again.
     */
    public void onClick(View view) {
        // Read once, so every branch works from the same source.
        Bitmap src = sourceBitmap;
        switch (view.getId()) {
            case R.id.buttonPencil:
                editedBitmap = SketchFilters.colorDodgeSketch(src);
                break;
            case R.id.buttonDark:
                // The pencil sketch runs first. The tests show that applyBwLut with true recycles
                // the bitmap passed to it, which here is the intermediate sketch and not src.
                editedBitmap = SketchFilters.applyBwLut(this, SketchFilters.colorDodgeSketch(src), true);
                break;
            case R.id.buttonSoft:
                editedBitmap = SketchFilters.softGlow(this, src, 40, 0.5f);
                break;
            case R.id.buttonOutline:
                editedBitmap = SketchFilters.outlineSketch(this, src);
                break;
            case R.id.buttonEdges:
                editedBitmap = SketchFilters.sobelEdgeSketch(src);
                break;
            case R.id.buttonCharcoal:
                // The tests show that squaring maps a value v to v*v/255; for example 128 becomes
                // 64 while 255 stays, so midtones of the edge sketch darken.
                editedBitmap = ImageMath.squareChannels(SketchFilters.diagonalEdgeSketch(src));
                break;
            case R.id.buttonDots:
                editedBitmap = SketchFilters.ditherBitmap(src);
                break;
            case R.id.buttonColor:
                // Keeps the hue and saturation of src and takes brightness from the red channel of
                // the pencil sketch. In the tests, red at 128 gives rgb(128, 0, 0).
                editedBitmap = ImageFilters.fromHsvArray(ImageFilters.toHsvArray(src), SketchFilters.colorDodgeSketch(src));
                break;
            case R.id.buttonInk:
                // The Sobel sketch, with its midtones (64 to 230 in the tests) made transparent,
                // is blended over the pencil sketch at 1f.
                editedBitmap = ImageFilters.applyBlend(this, SketchFilters.colorDodgeSketch(src),
                        SketchFilters.makeMidtonesTransparent(SketchFilters.sobelEdgeSketch(src)), 1f);
                break;
            case R.id.buttonBright:
                // The tests show this curve adds up to 40 near the middle of the range: 127
                // becomes 166, while 0 and 255 stay.
                editedBitmap = ImageFilters.applyCurve(this, src, 40, 0);
                break;
            case R.id.buttonDetail:
                editedBitmap = ImageFilters.blurBitmap(this, src);
                break;
        }
        // Runs on every click, including ids that no case matched.
        this.imageView.setImageBitmap(editedBitmap);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_image_editing);
        this.imageView = findViewById(R.id.editedImageView);
        // Both fields now refer to the same instance, so no copy is made.
        editedBitmap = sourceBitmap;
        this.imageView.setImageBitmap(editedBitmap);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image_editing, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_save:
                try {
                    // Only IOException is caught. needsReload and the share screen are reached
                    // only after the write has succeeded.
                    Uri imageUri = saveImage(editedBitmap);
                    // The gallery reloads on its next resume and shows the new image.
                    MainActivity.needsReload = true;
                    // The share screen receives a content URI on Android 10 and up, and a file URI
                    // below that.
                    startActivity(new Intent(this, ShareActivity.class).setData(imageUri));
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_LONG).show();
                }
                // Returns true on both success and failure, so a failed save does not fall through
                // to the superclass.
                return true;
            case android.R.id.home:
                // The up arrow acts like the back button.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Writes bitmap as sketch_<time>.jpg: through the media store on Android 10 and up, returning
     * its content URI, and below that as a scanned file in the public Pictures folder, returning
     * its file URI.
     */
    public final Uri saveImage(Bitmap bitmap) throws IOException {
        // The millisecond timestamp gives distinct names to saves made more than a millisecond
        // apart.
        String name = "sketch_" + System.currentTimeMillis() + ".jpg";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // insert returns null when the provider rejects the row. That is turned into an
            // IOException so the caller's toast path handles it.
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            try (OutputStream stream = getContentResolver().openOutputStream(uri)) {
                // JPEG quality 95 out of 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            }
            return uri;
        }
        // Below Android 10 the file goes straight into the shared Pictures directory, which needs
        // write access to shared storage on those versions.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        try (OutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
        }
        // The scan runs asynchronously with no callback, so the media store may list the file only
        // some time after this returns.
        MediaScannerConnection.scanFile(this, new String[] { file.getPath() }, new String[] { "image/jpeg" }, null);
        return Uri.fromFile(file);
    }
}
