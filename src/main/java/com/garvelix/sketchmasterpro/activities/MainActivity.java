/*
 * Lists device images newest first in a grid once storage permission is granted, and starts
 * ImagePreprocessActivity with a chosen file path or, after the system picker, with a decoded
 * bitmap placed in ImagePreprocessActivity.currentBitmap. onCreate wires pull-to-refresh and a
 * multi-choice mode callback, then checks the permission. A grant, whether already held or
 * returned later, runs loadImageGrid; a denial shows a non-cancelable dialog. loadImageGrid builds
 * a fresh adapter from a MediaStore query on each call, and onResume repeats it when the static
 * needsReload flag is set.
 */
package com.garvelix.sketchmasterpro.activities;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.Toast;

import app.gallery.DeleteModeCallback;
import app.gallery.GalleryAdapter;
import app.imaging.BitmapUtils;
import app.listeners.GalleryItemClickListener;
import app.listeners.GalleryRefreshListener;
import app.listeners.PermissionDialogClickListener;
import app.widget.GridScrollListener;

import com.garvelix.sketchmasterpro.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    public static String[] storagePermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Public and static so any class can request a grid reload; onResume reads and clears it, and
     * onCreate resets it.
     */
    public static boolean needsReload = false;
    public GridView gridView;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Static forwarders that take the activity as an argument; each calls the matching instance
     * member.
     */
    public static SwipeRefreshLayout getSwipeRefreshLayout(MainActivity mainActivity) {
        return mainActivity.swipeRefreshLayout;
    }

    public static void requestStorageAccess(MainActivity mainActivity, int requestCode) {
        mainActivity.checkStoragePermission(requestCode);
    }

    public static void openPreprocessScreen(MainActivity mainActivity, String uri) {
        mainActivity.openPreprocess(uri);
    }
    public static void startImagePick(MainActivity mainActivity) {
        mainActivity.pickImage();
    }
    /**
     * Reads the "_data" column of the first row for the Uri and returns null only when the query
     * gives no cursor; a missing column throws, and the cursor is closed on every exit.
     */
    public final String getPathFromUri(Uri uri) {
        String[] projection = new String[]{"_data"};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } finally {
            cursor.close();
        }
    }

    public final void openPreprocess(String path) {
        Intent intent = new Intent(this, ImagePreprocessActivity.class);
        // A null path adds no extra, so getExtras() there is null and that screen shows the static
        // bitmap instead.
        if (path != null) {
            intent.putExtra("imagePath", path);
        }
        startActivity(intent);
    }
    public void setRefreshEnabled(boolean enable) {
        swipeRefreshLayout.setEnabled(enable);
    }
    /**
     * The display's short and long sides are the decode bounds, e.g. a 1080x1920 screen gives 1080
     * and 1920 in either orientation, and the result is scaled to the short side.
     */
    public final Bitmap loadBitmapFromIntent(Intent intent) {
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        int smallerSide = Math.min(point.x, point.y);
        int largerSide = Math.max(point.x, point.y);

        Bitmap decodedBitmap = BitmapUtils.scaleToSize(
                BitmapUtils.decodeFromIntent(this, intent, smallerSide, largerSide),
                smallerSide);
        // Rotation is best-effort: any exception while resolving the path or reading the rotation
        // is printed, and the decoded bitmap is returned as it is.
        if(decodedBitmap != null) try{
            Uri imageUri = intent.getData();
            String imageFilePath = getPathFromUri(imageUri);
            // Falls back to the Uri's own path when the query yields no cursor or a null value.
            if(imageFilePath == null){
                imageFilePath = imageUri.getPath();
            }
            if (imageFilePath != null) {
                int bitmapRotation = BitmapUtils.getImageRotation(this, imageFilePath);
                // A 90-degree value yields a new bitmap with width and height swapped, e.g.
                // 1080x1920 becomes 1920x1080; zero skips the copy.
                if(bitmapRotation != 0){
                    Matrix rotationMatrix = new Matrix();
                    rotationMatrix.postRotate(bitmapRotation);
                    decodedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), rotationMatrix, true);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return decodedBitmap;
    }
    public final void checkStoragePermission(int requestCode) {
        // When already granted the grid loads at once; otherwise the outcome arrives in
        // onRequestPermissionsResult, which ignores the request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, storagePermissions, requestCode);
        } else {
            loadImageGrid();
        }
    }

    public final void showPermissionDeniedDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.request_storage_permission));
        builder.setTitle(getString(R.string.app_name));
        builder.setPositiveButton("Update Permission", new PermissionDialogClickListener(this));
        // Back presses and outside touches cannot dismiss the dialog, so its button is the only
        // way out.
        builder.setCancelable(false);
        builder.create().show();
    }
    public List<String> queryImagePaths() {
        String galleryImagePathName = MediaStore.Images.Media.DATA;
        Cursor galleryCursor = this.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { galleryImagePathName, MediaStore.Images.Media.DATE_ADDED },
                null,
                null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        List<String> imagePaths;
        if (galleryCursor != null){
            imagePaths= new ArrayList<>(galleryCursor.getCount());
            if (galleryCursor.moveToFirst()){
                int imagePathIndex = galleryCursor.getColumnIndexOrThrow(galleryImagePathName);
                do {
                    imagePaths.add("file://" + galleryCursor.getString(imagePathIndex));
                } while (galleryCursor.moveToNext());
            }
            galleryCursor.close();
        } else {
            imagePaths = null;
        }
        return imagePaths;
    }

    public void loadImageGrid() {
        // A fresh adapter on each call replaces the previous one, so a reload reflects added or
        // removed images.
        GalleryAdapter galleryAdapter = new GalleryAdapter(this);
        List<String> imagePaths = queryImagePaths();
        // Only null shows the toast; an empty list still installs a grid holding the gallery tile
        // alone.
        if (imagePaths == null) {
            Toast.makeText(this, getString(R.string.main_activity_no_photo_found), Toast.LENGTH_LONG).show();
            return;
        }
        for (int assignedImageCount = 0; assignedImageCount < imagePaths.size(); assignedImageCount++) {
            galleryAdapter.addPath(imagePaths.get(assignedImageCount));
        }
        this.gridView.setAdapter(galleryAdapter);
        this.gridView.setOnScrollListener(new GridScrollListener(this));
        this.gridView.setOnItemClickListener(new GalleryItemClickListener(this, imagePaths));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the image picker
        if (resultCode == RESULT_OK && requestCode == 1) {
            // A null result means decoding failed; the toast shows and no screen opens.
            Bitmap bitmap = loadBitmapFromIntent(data);
            if (bitmap == null) {
                Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_LONG).show();
                return;
            }
            // The bitmap travels through the static field, not the Intent; openPreprocess(null)
            // leaves the Intent without extras so the preprocess screen reads that field.
            ImagePreprocessActivity.currentBitmap = bitmap;
            openPreprocess(null);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        this.swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        this.swipeRefreshLayout.setOnRefreshListener(new GalleryRefreshListener(this));
        this.gridView = findViewById(R.id.grid_view);
        // multiple selection through an action mode
        this.gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        this.gridView.setMultiChoiceModeListener(new DeleteModeCallback(this, this.gridView));
        // Reset here because the permission check that follows loads the grid anyway.
        needsReload = false;
        checkStoragePermission(1000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_rate) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            // Opens this app's store page by its package name through a market: Uri.
            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
            startActivity(intent);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result is checked, matching the single permission requested.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            loadImageGrid();
        } else {
            showPermissionDeniedDialog();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        // The reload runs before super.onResume(), and the flag is cleared so it happens once per
        // request.
        if (needsReload) {
            loadImageGrid();
            needsReload = false;
        }
        super.onResume();
    }
    public final void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction("android.intent.action.GET_CONTENT");
        intent.addCategory("android.intent.category.OPENABLE");
        // Request code 1 ties the result to the branch in onActivityResult; the chooser shows the
        // given title.
        startActivityForResult(Intent.createChooser(intent, "Complete action using"), 1);
    }
}
