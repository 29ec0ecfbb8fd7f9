/*
 * Shows one bitmap for flipping and rotating, then hands it to ImageEditingActivity. The bitmap
 * lives in the static currentBitmap, which MainActivity may fill before starting this screen;
 * otherwise onCreate loads an "imagePath" extra through Glide. Each button press replaces
 * currentBitmap with a transformed bitmap and redraws the view, and the check action passes a
 * mutable copy on and clears the field.
 */
package com.garvelix.sketchmasterpro.activities;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.listeners.PreviewBitmapTarget;
import app.renderscript.ImageFilters;

import com.bumptech.glide.Glide;

import com.garvelix.sketchmasterpro.R;

public class ImagePreprocessActivity extends AppCompatActivity {
    /**
     * Static so it outlives this instance; it is cleared on back and after hand-off, so a later
     * launch without extras finds null and finishes with a toast.
     */
    public static Bitmap currentBitmap;
    public ImageView imageView;

    public static ImageView getImageView(ImagePreprocessActivity activity) {
        return activity.imageView;
    }

    @Override
    public void onBackPressed() {
        currentBitmap = null;
        super.onBackPressed();
    }

    public void onClick(View view) {
        // Presses before a bitmap exists do nothing, and any unlisted view id just redraws the
        // same bitmap.
        if (currentBitmap != null) {
            switch (view.getId()) {
                case R.id.buttonFlipHorizontal:
                    currentBitmap = ImageFilters.flipBitmap(currentBitmap, 1);
                    break;
                case R.id.buttonFlipVertical:
                    currentBitmap = ImageFilters.flipBitmap(currentBitmap, 2);
                    break;
                case R.id.buttonLeftRotate:
                    // Negative angle for the left button, positive for the right; each press turns
                    // the result of the previous one.
                    currentBitmap = ImageFilters.rotateBitmap(currentBitmap, -90f);
                    break;
                case R.id.buttonRightRotate:
                    currentBitmap = ImageFilters.rotateBitmap(currentBitmap, 90f);
                    break;
            }
            this.imageView.setImageBitmap(currentBitmap);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_image_preprocess);
        this.imageView = findViewById(R.id.bitmapView);
        Bundle extras = getIntent().getExtras();
        // Any extras at all take this branch, so the path is null when the "imagePath" key is
        // absent.
        if (extras != null) {
            loadImage(extras.getString("imagePath"));
        } else if (currentBitmap != null) {
            this.imageView.setImageBitmap(currentBitmap);
        } else {
            Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image_preprocess, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_check:
                if (currentBitmap != null) {
                    // A mutable ARGB_8888 copy goes to the editor before the field is cleared and
                    // this screen finishes.
                    ImageEditingActivity.sourceBitmap = currentBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    currentBitmap = null;
                    startActivity(new Intent(this, ImageEditingActivity.class));
                    finish();
                    break;
                }
                break;
            case android.R.id.home:
                // Home goes through onBackPressed so the static bitmap is cleared the same way as
                // a back press.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
    public final void loadImage(String path){
        // Glide loads asynchronously and delivers to a PreviewBitmapTarget given this activity, so
        // onCreate returns before the bitmap arrives.
        Glide.with(this).asBitmap().load(path).into(new PreviewBitmapTarget(this));
    }
}
