/*
 * Checks the two informational menu items of the main screen: the website item must start a view
 * intent for the website string, and the about item must show a dialog with the app name and the
 * version name formatted into the about text.
 */
package com.norvivia.provisioner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.norvivia.provisioner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void websiteOpensInABrowser() {
        MainActivity activity = AppLauncher.start(true);

        shadowOf(activity).clickMenuItem(R.id.action_online);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.website_url), intent.getDataString());
    }

    @Test
    public void aboutShowsTheNameAndVersion() {
        MainActivity activity = AppLauncher.start(true);

        shadowOf(activity).clickMenuItem(R.id.action_about);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
        // The version is read from the package manager, so this holds only while the build's
        // version name is 1.0.
        assertEquals(activity.getString(R.string.about_version, "1.0"), shadowOf(dialog).getMessage());
    }
}
