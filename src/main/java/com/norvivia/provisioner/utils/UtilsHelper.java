/*
 * Static helpers for two menu actions: one sends a view intent for the website string resource to
 * whichever app handles it, the other shows an about dialog built from the package manager's
 * version name.
 */
package com.norvivia.provisioner.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.norvivia.provisioner.AppController;
import com.norvivia.provisioner.R;

public class UtilsHelper {

    private static final String TAG = AppController.getInstance().getApplicationName() + " : " + UtilsHelper.class.getSimpleName();

    /**
     * Opens the website in a browser.
     */
    public static void startWizyEmmWebsite(Activity activity) {

        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.website_url))));
    }

    /**
     * Shows the app's name and its version name.
     */
    public static void showAboutDialog(Activity activity) {

        // Stays empty if the package can't be found, so the dialog still opens, with a blank
        // version.
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        // The OK button has no listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.about_version, version))
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
    }
}
