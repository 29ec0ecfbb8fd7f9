/*
 * Tests the gallery screen: a grid whose first tile opens the system picker and whose other tiles
 * list the Pictures photos newest first, loaded through Glide. Each test registers the media-store
 * provider, writes its photos with Photos.write, then starts the activity with storage permission
 * already granted so the list loads at once. The tests cover permission requests, pull to refresh,
 * picking and opening pictures, multi-select deletion, paused loading during flings and the rate
 * menu. Private listeners of GridView and SwipeRefreshLayout are reached by reflection where no
 * getter exists.
 */
package com.garvelix.sketchmasterpro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.garvelix.sketchmasterpro.Photos;
import com.garvelix.sketchmasterpro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import mediastore.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registered before every test so the activity's media-store queries reach
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    private MainActivity start() {
        // Granting first means onCreate finds the permission and loads the grid instead of asking
        // for it.
        shadowOf(application).grantPermissions(STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static GridView grid(MainActivity activity) {
        return activity.findViewById(R.id.grid_view);
    }

    @Test
    public void gridShowsGalleryTileThenImagesNewestFirst() throws Exception {
        // The photos are written out of date order, so the expected order can only come from their
        // modification times.
        File old = Photos.write("old.jpg", Color.RED, 60, 40, 1_000_000L);
        File recent = Photos.write("recent.jpg", Color.BLUE, 60, 40, 3_000_000L);
        File middle = Photos.write("middle.jpg", Color.GREEN, 60, 40, 2_000_000L);

        GridView grid = grid(start());
        // Waiting until the fourth tile, the oldest photo, has a drawable gives Glide time to fill
        // the grid.
        Photos.idleUntil(() -> ((ImageView) grid.getChildAt(3)).getDrawable() != null);

        // The count of 4 is the gallery tile plus three photos, yet getItem(0) is already the
        // newest photo. Grid positions count the tile as 0, while getItem's index starts at the
        // first photo.
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals(Arrays.asList("file://" + recent, "file://" + middle, "file://" + old),
                Arrays.asList(grid.getAdapter().getItem(0), grid.getAdapter().getItem(1), grid.getAdapter().getItem(2)));
        for (int i = 0; i < 4; i++) {
            View tile = grid.getChildAt(i);
            assertTrue(tile.getWidth() > 0);
            // Every tile, the gallery tile included, must be laid out square with a non-zero
            // width.
            assertEquals(tile.getWidth(), tile.getHeight());
            assertNotNull(((ImageView) tile).getDrawable());
        }
    }

    @Test
    public void emptyStoreStillShowsTheGalleryTile() {
        MainActivity activity = start();
        GridView grid = grid(activity);

        assertEquals(1, grid.getAdapter().getCount());
        // Even with no photos, the tile at position 0 is there and starts the picker with request
        // code 1.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void permissionIsAskedForAndADenialOffersToAskAgain() {
        // Built without granting, so onCreate must request the permission itself, with code 1000.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertEquals(STORAGE, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(1000, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.request_storage_permission), shadowOf(dialog).getMessage());
        // The positive button asks again, which shows up as a new request object.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        shadowOf(application).grantPermissions(STORAGE);
        // Once the permission is granted the grid loads; with no photos it holds only the gallery
        // tile.
        activity.onRequestPermissionsResult(1000, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(1, grid(activity).getAdapter().getCount());
    }

    @Test
    public void pullToRefreshShowsNewImagesAndStopsTheSpinner() throws Exception {
        Photos.write("first.jpg", Color.RED, 40, 40, 1_000_000L);
        MainActivity activity = start();
        // This photo appears only after start, so the grid shows it only if onRefresh reloads the
        // store.
        Photos.write("second.jpg", Color.BLUE, 40, 40, 2_000_000L);

        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        refresh.setRefreshing(true);
        // The listener is read from the private field mListener because SwipeRefreshLayout has no
        // getter; calling it acts as a user pull.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();

        assertEquals(3, grid(activity).getAdapter().getCount());
        // The refresh must turn the spinner off by itself.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void galleryTilePicksAnImageAndOpensItUpright() throws Exception {
        File photo = Photos.write("sideways.jpg", Color.RED, 800, 400, 1_000_000L);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // EXIF orientation 6 asks viewers to turn the image 90 degrees clockwise, so the loaded
        // 800 x 400 photo must come out taller than wide.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        MainActivity activity = start();
        GridView grid = grid(activity);

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri picked = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        // A result code of -1 is Activity.RESULT_OK, so the activity treats the pick as done.
        shadowOf(activity).receiveResult(chooser.intent, -1, new Intent().setData(picked));

        // Screen 320 x 470: 800 x 400 scales to 320 x 160, and the EXIF rotation stands it up.
        assertEquals(160, ImagePreprocessActivity.currentBitmap.getWidth());
        assertEquals(320, ImagePreprocessActivity.currentBitmap.getHeight());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagePreprocessActivity.class.getName(), opened.getComponent().getClassName());
        // With no extras, the decoded bitmap reaches the next screen only through the static
        // currentBitmap.
        assertNull(opened.getExtras());

        // Cleared so that the null check below proves the broken file set nothing.
        ImagePreprocessActivity.currentBitmap = null;
        shadowOf(activity).clearNextStartedActivities();
        File broken = new File(Photos.pictures(), "broken.jpg");
        try (FileOutputStream stream = new FileOutputStream(broken)) {
            stream.write("not an image".getBytes());
        }
        // A file that fails to decode must produce the error toast and open no screen.
        activity.onActivityResult(1, -1, new Intent().setData(Uri.fromFile(broken)));
        assertEquals(activity.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ImagePreprocessActivity.currentBitmap);
    }

    @Test
    public void imageTileOpensThePreprocessScreenWithItsPath() throws Exception {
        File photo = Photos.write("tile.jpg", Color.RED, 40, 40, 1_000_000L);
        MainActivity activity = start();
        GridView grid = grid(activity);

        // Position 1 is the first photo tile, here the only one.
        grid.performItemClick(grid.getChildAt(1), 1, 1);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagePreprocessActivity.class.getName(), opened.getComponent().getClassName());
        // The path passed on is the same file URI string that the adapter lists.
        assertEquals("file://" + photo, opened.getStringExtra("imagePath"));
    }

    @Test
    public void selectedImagesAreDeletedOnlyAfterOk() throws Exception {
        File kept = Photos.write("kept.jpg", Color.RED, 40, 40, 1_000_000L);
        // With dates of 2M to 4M, these three take positions 1 to 3 newest first, and kept, the
        // oldest, sits at position 4.
        File[] doomed = {
                Photos.write("a.jpg", Color.GREEN, 40, 40, 2_000_000L),
                Photos.write("b.jpg", Color.BLUE, 40, 40, 3_000_000L),
                Photos.write("c.jpg", Color.BLACK, 40, 40, 4_000_000L) };
        MainActivity activity = start();
        GridView grid = grid(activity);

        for (int position = 1; position <= 3; position++) {
            // Checking items in a multi-choice grid starts its action mode; idling lets the tiles
            // show the checked state as activated.
            grid.setItemChecked(position, true);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(grid.getChildAt(1).isActivated());
        // Tile 1 is checked and tile 4 is not, so their background colours must differ.
        assertNotEquals(color(grid.getChildAt(1)), color(grid.getChildAt(4)));
        // The action mode is private to AbsListView, so it is read from mChoiceActionMode to reach
        // its menu.
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");

        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        // Cancelling the confirmation must leave every file in place.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        for (File file : doomed) {
            assertTrue(file.exists());
        }

        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        for (File file : doomed) {
            assertFalse(file.exists());
        }
        // The files are gone as soon as OK is pressed, while a progress dialog stays up.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        // A real 1.7 s sleep followed by an idle lets the delayed work run. Afterwards the dialog
        // is closed and only the gallery tile and kept remain.
        Thread.sleep(1700);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("file://" + kept, grid.getAdapter().getItem(0));
    }

    @Test
    public void checkingATileInAScrolledGridHighlightsThatTile() throws Exception {
        for (int i = 0; i < 40; i++) {
            Photos.write(i + ".jpg", Color.RED, 8, 8, 1_000_000L + i);
        }
        GridView grid = grid(start());
        // With 41 tiles, selecting 36 scrolls the grid, so the first visible position is above 0
        // and child indexes no longer equal positions.
        grid.setSelection(36);
        shadowOf(Looper.getMainLooper()).idle();
        int first = grid.getFirstVisiblePosition();
        assertTrue(first > 0);

        // Position first + 1 is child 1 on screen. It must light up, showing that the highlight
        // follows the position, not the child index.
        grid.setItemChecked(first + 1, true);
        assertTrue(grid.getChildAt(1).isActivated());
    }

    private static void press(AlertDialog dialog, int button) {
        // Idling after the click runs whatever the button's listener posted to the main looper.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int color(View tile) {
        // The current drawable of the tile's background gives the colour for its present state,
        // such as activated.
        return ((ColorDrawable) tile.getBackground().getCurrent()).getColor();
    }

    @Test
    public void aFlingPausesImageLoadsUntilTheGridSettles() {
        MainActivity activity = start();
        GridView grid = grid(activity);
        // The scroll listener is private to AbsListView, so it is read by reflection and called
        // directly.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(grid, "mOnScrollListener");

        // Glide requests for this activity must pause during a fling and resume once the grid is
        // idle.
        listener.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        assertTrue(Glide.with(activity).isPaused());
        listener.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertFalse(Glide.with(activity).isPaused());
    }

    @Test
    public void rateOpensTheStorePage() {
        MainActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.action_rate);

        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate menu must open the store page for the app's own package.
        assertEquals("market://details?id=com.garvelix.sketchmasterpro", rate.getDataString());
    }
}
