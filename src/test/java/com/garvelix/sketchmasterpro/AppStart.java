/*
 * A smoke run that asserts nothing. It registers a media store provider and can seed the shared
 * Pictures folder with real photos. It then starts whatever activity the manifest marks as
 * launcher and answers its permission request. Finally it lets the main looper run, saves a
 * picture of the window and prints the grid's tile count.
 */
package com.garvelix.sketchmasterpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import mediastore.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start on Robolectric: `mvn -q test -Dtest=AppStart [-Dphotos=DIR]`. It launches the
 * package's launcher activity, allows the storage permission as a user would and writes a
 * picture of the window to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Registers MediaStoreProvider under the media authority, so the app's media store calls
        // reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Creates the folder so the copies below have a target.
        pictures.mkdirs();
        String photos = System.getProperty("photos");
        // An unset or empty property skips seeding. Only regular files are copied, and
        // COPY_ATTRIBUTES keeps their modification times.
        if (photos != null && !photos.isEmpty()) {
            for (File photo : new File(photos).listFiles(File::isFile)) {
                Files.copy(photo.toPath(), new File(pictures, photo.getName()).toPath(),
                        StandardCopyOption.COPY_ATTRIBUTES);
            }
        }

        Application application = RuntimeEnvironment.getApplication();
        // The launcher comes from the manifest rather than being named, so the run follows
        // whichever activity it declares.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // Robolectric records permission requests instead of showing a dialog. The last request is
        // granted and its result passed back by hand, as after a user's approval.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(application).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] { PackageManager.PERMISSION_GRANTED });
        }
        // 100 rounds of 20 ms give about two seconds of idling the main looper, so background
        // loads can post results before the window is drawn.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // The picture takes the decor view's current size.
        Bitmap picture = Bitmap.createBitmap(activity.getWindow().getDecorView().getWidth(),
                activity.getWindow().getDecorView().getHeight(), Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(picture));
        File out = new File("target/app-start.png");
        try (OutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        GridView grid = activity.findViewById(R.id.grid_view);
        System.out.println("Window picture: " + out.getAbsolutePath());
        // The count is printed, not asserted, so the run passes however many tiles appear.
        System.out.println("Grid tiles: " + grid.getAdapter().getCount());
    }
}
