/*
 * Shows an image received as the starting intent's data and lets the user send it to another app.
 * onCreate stores that Uri in imageUri, which every share path reads later. A button tap goes
 * through shareHandler, which maps the button to a package and display name. shareToApp then
 * builds an ACTION_SEND intent whose stream comes from getShareUri. An empty package name opens
 * the system chooser instead of targeting one app.
 */
package com.garvelix.sketchmasterpro.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.garvelix.sketchmasterpro.R;

import java.io.File;

public class ShareActivity extends AppCompatActivity {

    /**
     * Set in onCreate from the intent data; it is null when the intent carries none, and then
     * sharing does nothing.
     */
    public Uri imageUri;


    /**
     * Asks PackageManager for the package's info and treats NameNotFoundException as not
     * installed, so the caller can show a message instead of starting an intent aimed at a missing
     * app.
     */
    public final boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    // Depending on the version of android, return a sharable uri.
    public final Uri getShareUri() {
        // Stays null when imageUri or its path is null, which makes shareToApp skip sharing
        // without any message.
        Uri shareUri = null;
        // Check if the imageUri is not null
        if (imageUri != null && imageUri.getPath() != null) {
            // On 7 through 9 the path is wrapped as a content Uri by the app's FileProvider,
            // because handing a file Uri to other apps fails from 7 on; the path must therefore
            // point to a file this provider can serve.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // For android 10 and above.
                shareUri = imageUri;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // For android 7 and above.
                shareUri = FileProvider.getUriForFile(this, "com.garvelix.sketchmasterpro.FileProvider", new File(imageUri.getPath()));
            } else {
                // For android below 7
                shareUri = Uri.fromFile(new File(imageUri.getPath()));
            }
        }
        return shareUri;
    }


    /**
     * appName is used only in the not-installed toast; when no Uri is available nothing is
     * started.
     */
    public final void shareToApp(String packageName, String appName) {
        Uri shareUri = getShareUri();
        if (shareUri != null) {
            // Bring up the share menu
            Intent sharingIntent = new Intent();

            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.setType("image/*");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, shareUri);

            // An empty name comes from shareHandler when the tapped view matches none of its
            // cases.
            if (packageName.length() > 0) {
                // Going to share to the given app
                if (isPackageInstalled(packageName)) {
                    // setPackage limits the send to that one app, so no chooser is shown.
                    sharingIntent.setPackage(packageName);
                    startActivity(sharingIntent);
                } else {
                    Toast.makeText(getApplicationContext(), appName + " is not installed.", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Going to share to all apps
                startActivity(Intent.createChooser(sharingIntent, "Share Image"));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        Toast.makeText(this, getString(R.string.save_message), Toast.LENGTH_SHORT).show();

        // imageUri comes as the data of the starting intent
        imageUri = getIntent().getData();
        ImageView imageView = findViewById(R.id.resultImageView);
        imageView.setImageURI(imageUri);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow is handled like the back key, closing this screen.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler shared by the share buttons. Each known button id sets the target package and
     * the name shown in the toast. Any other view leaves both empty, so shareToApp opens the
     * chooser for all apps.
     */
    public void shareHandler(View view) {
        String packageName = "";
        String appName = "";
        switch (view.getId()) {
            case R.id.whatsappShare:
                packageName = "com.whatsapp";
                appName = "WhatsApp";
                break;
            case R.id.facebookShare:
                packageName = "com.facebook.katana";
                appName = "Facebook";
                break;
            case R.id.instagramShare:
                packageName = "com.instagram.android";
                appName = "Instagram";
                break;
            case R.id.messengerShare:
                packageName = "com.facebook.orca";
                appName = "Facebook Messenger";
                break;
            case R.id.twitterShare:
                packageName = "com.twitter.android";
                appName = "Twitter";
                break;
        }
        shareToApp(packageName, appName);
    }
}
