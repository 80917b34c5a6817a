/*
 * Runs MainActivity's start-up under Robolectric and checks the storage permission flow that
 * follows it. Each test starts the activity through AppLauncher and reads the request that
 * start-up made from the shadow activity. It then feeds a grant or a denial back through
 * onRequestPermissionsResult, as the system would. A grant is expected to load the values. A
 * denial that still has a rationale is expected to ask again, and one without a rationale to show
 * the settings dialog, whose positive button opens the app's details page.
 */
package com.norvivia.provisioner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;

import com.norvivia.provisioner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    @Test
    public void startShowsTheFormWithItsToolbarAndMenuAndAsksForStorage() {
        MainActivity activity = AppLauncher.start(false);

        assertSame(activity.toolbar, activity.findViewById(R.id.toolbar));
        assertTrue(activity.getSupportActionBar().isShowing());
        Menu menu = activity.toolbar.getMenu();
        assertEquals(3, menu.size());
        assertEquals(activity.getString(R.string.menu_refresh), menu.findItem(R.id.action_refresh).getTitle());
        // Start-up must already have asked for storage, so the later tests can take this request
        // and answer it.
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void grantedStorageLoadsTheValues() throws Exception {
        MainActivity activity = AppLauncher.start(false);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        // The shadow application holds the state that permission checks read, and the result array
        // below does not change it. Granting here first means any check made after the callback
        // also sees storage as granted.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        AppLauncher.waitForLoad(activity);

        // The test judges the load only by the toast it leaves. Getting the not-found message
        // proves the load ran after the grant.
        assertEquals(activity.getString(R.string.nfc_file_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedStorageIsAskedAgainThenSendsToSettingsWhenDeniedForGood() {
        MainActivity activity = AppLauncher.start(false);
        PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        PackageManager packageManager = activity.getPackageManager();

        // With a rationale still offered, the denial does not count as permanent, so a fresh
        // request is expected rather than the dialog.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, second);
        assertEquals(STORAGE, second.requestedPermissions[0]);

        // With no rationale offered, the same denial now counts as permanent, which should lead to
        // the settings dialog.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(STORAGE, false);
        activity.onRequestPermissionsResult(second.requestCode, second.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.title_settings_dialog), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drops the permission requests, which are started as activities too
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's button click goes through a handler on the main looper, so the looper must
        // run idle before any started activity shows up.
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Uri.fromParts with a null fragment gives "package:" followed by the package name, so the
        // data string has this exact form.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }
}
