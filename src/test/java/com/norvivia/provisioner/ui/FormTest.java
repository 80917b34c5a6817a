/*
 * Robolectric tests of the provisioning form on the main screen: how file values fill the fields
 * and the admin extra rows, which defaults apply when values are missing, how refresh reads the
 * file again, and how each choice dialog and switch changes the rows shown. The project container
 * has seven children with no admin extras and gets one extra row per extra key.
 */
package com.norvivia.provisioner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norvivia.provisioner.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FormTest {

    private static final String PREFIX = "android.app.extra.PROVISIONING_";

    /**
     * A file for the second project: its package name selects that project, it has no Wi-Fi or
     * proxy values and its locale is empty, so the form falls back to defaults.
     */
    private static final String CHRONOPOST_FILE = PREFIX + "DEVICE_ADMIN_PACKAGE_NAME=com.dpc.wizy\n"
            + PREFIX + "DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION=https\\://storage.googleapis.com/emm/wizy.apk\n"
            + PREFIX + "DEVICE_ADMIN_PACKAGE_CHECKSUM=xyz\n"
            + PREFIX + "LOCALE=\n";

    @Test
    public void loadShowsTheFileValues() throws Exception {
        // Adds a proxy port, which turns the proxy to manual, and two booleans; the test expects
        // the switch to stay off for TRUE while true turns the other switch on.
        AppLauncher.writeProvisioningFile(AppLauncher.EXAMPLE_FILE + PREFIX + "WIFI_PROXY_PORT=8080\n"
                + PREFIX + "LEAVE_ALL_SYSTEM_APPS_ENABLED=true\n" + PREFIX + "SKIP_ENCRYPTION=TRUE\n");
        MainActivity activity = AppLauncher.startAndLoad();
        // Runs the main looper for a second so that animations started by the load can finish.
        idleFor(1);

        assertEquals("EMM Public", text(activity.tvProject));
        assertEquals("com.norvivia.dpc", text(activity.tvPackageName));
        // The link field shows only the path of the download URL, without scheme or host.
        assertEquals("emm/dpc.apk", text(activity.tvLink));
        assertEquals("abc_-123", text(activity.tvChecksum));
        assertTrue(activity.swWifi.isChecked());
        assertEquals(View.VISIBLE, activity.lyWifi.getVisibility());
        assertEquals("Office", text(activity.tvWifiSsid));
        assertEquals("secret", text(activity.tvWifiPassword));
        assertEquals("Manual", text(activity.tvProxy));
        assertEquals(View.VISIBLE, activity.lyProxyHostname.getVisibility());
        assertEquals("8080", text(activity.tvProxyPort));
        // The fr_FR locale and the Europe/Paris zone appear as display names, not as raw codes.
        assertEquals("Français (France)", text(activity.tvLanguage));
        assertEquals("Paris", text(activity.tvTimeZone));
        assertTrue(activity.swLeaveSysAppsEnabled.isChecked());
        assertFalse(activity.swSkipEncryption.isChecked());
        // Seven fixed rows plus one per admin extra gives 7 + 2 = 9, with the extras at indexes 7
        // and 8.
        assertEquals(9, activity.lyProjectContainer.getChildCount());
        assertAdminExtra(activity, 7, "server", "emm.example.com");
        assertAdminExtra(activity, 8, "token", "abc");
    }

    @Test
    public void missingValuesFallBackToTheDefaults() throws Exception {
        AppLauncher.writeProvisioningFile(CHRONOPOST_FILE);
        MainActivity activity = AppLauncher.startAndLoad();

        assertEquals("Chronopost", text(activity.tvProject));
        assertFalse(activity.swWifi.isChecked());
        assertEquals(View.GONE, activity.lyWifi.getVisibility());
        assertEquals("None", text(activity.tvProxy));
        assertEquals(View.GONE, activity.lyProxyHostname.getVisibility());
        assertEquals("English (United Kingdom)", text(activity.tvLanguage));
        assertEquals("London", text(activity.tvTimeZone));
        assertFalse(activity.swLeaveSysAppsEnabled.isChecked());
        // No admin extras bundle, so only the seven fixed rows remain.
        assertEquals(7, activity.lyProjectContainer.getChildCount());
    }

    @Test
    public void refreshReadsTheEditedFileAgain() throws Exception {
        AppLauncher.writeProvisioningFile(AppLauncher.EXAMPLE_FILE);
        MainActivity activity = AppLauncher.startAndLoad();

        // Edited after the first load; the refresh must replace the two old extra rows with the
        // single new one, giving 8 children.
        AppLauncher.writeProvisioningFile(CHRONOPOST_FILE + PREFIX + "ADMIN_EXTRAS_BUNDLE=only\\=one\n");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        AppLauncher.waitForLoad(activity);

        assertEquals("com.dpc.wizy", text(activity.tvPackageName));
        assertEquals("xyz", text(activity.tvChecksum));
        assertEquals(8, activity.lyProjectContainer.getChildCount());
        assertAdminExtra(activity, 7, "only", "one");
    }

    @Test
    public void refreshWaitsWhileTheChecksumComputes() throws Exception {
        AppLauncher.writeProvisioningFile(AppLauncher.EXAMPLE_FILE_WITHOUT_CHECKSUM);
        MainActivity activity = AppLauncher.startAndLoad();
        // No checksum in the file, so the download is already running when the refresh is asked
        // for.
        assertEquals(View.VISIBLE, activity.pbChecksum.getVisibility());

        AppLauncher.writeProvisioningFile(CHRONOPOST_FILE);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        AppLauncher.waitForLoad(activity);

        // While the download runs, the refresh is refused with a toast and the old values stay,
        // still with 9 rows.
        assertEquals(activity.getString(R.string.nfc_refreshing_checksum), ShadowToast.getTextOfLatestToast());
        assertEquals("com.norvivia.dpc", text(activity.tvPackageName));
        assertEquals(9, activity.lyProjectContainer.getChildCount());
        // The checksum job is not run in this test, so the activity stays subscribed;
        // unregistering keeps it off the default bus for later tests.
        EventBus.getDefault().unregister(activity);
    }

    @Test
    public void projectChoiceSetsTheProjectAndItsPackage() {
        MainActivity activity = AppLauncher.start(false);

        choose(activity.lyProject, 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Chronopost", text(activity.tvProject));
        assertEquals("com.dpc.wizy", text(activity.tvPackageName));

        // The negative button drops the choice of item 0, so both fields keep the previous
        // project.
        choose(activity.lyProject, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Chronopost", text(activity.tvProject));
        assertEquals("com.dpc.wizy", text(activity.tvPackageName));
    }

    @Test
    public void wifiSwitchExpandsAndScrollsToTheSectionThenCollapses() {
        MainActivity activity = AppLauncher.start(false);

        activity.swWifi.performClick();
        idleFor(1);
        assertEquals(View.VISIBLE, activity.lyWifi.getVisibility());
        assertTrue(activity.lyWifi.getHeight() > 0);
        // Expanding also scrolls the view so that the section just below the project card reaches
        // the top.
        assertEquals(activity.cvProject.getBottom(), activity.nested_scroll_view.getScrollY());

        activity.swWifi.performClick();
        idleFor(1);
        assertEquals(View.GONE, activity.lyWifi.getVisibility());
    }

    @Test
    public void proxyChoiceShowsOrHidesItsRows() {
        MainActivity activity = AppLauncher.start(false);
        View proxyRow = (View) activity.tvProxy.getParent();
        // Each proxy row has a separator view with it, and all six follow the proxy choice
        // together.
        View[] proxyRows = new View[] {activity.vwProxyHostname, activity.lyProxyHostname, activity.vwProxyPort, activity.lyProxyPort, activity.vwProxyBypass, activity.lyProxyBypass};

        choose(proxyRow, 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Manual", text(activity.tvProxy));
        for (View view : proxyRows) {
            assertEquals(View.VISIBLE, view.getVisibility());
        }

        choose(proxyRow, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals("None", text(activity.tvProxy));
        for (View view : proxyRows) {
            assertEquals(View.GONE, view.getVisibility());
        }
    }

    @Test
    public void languageChoiceIsShown() {
        MainActivity activity = AppLauncher.start(false);

        choose((View) activity.tvLanguage.getParent(), 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Français (France)", text(activity.tvLanguage));
    }

    @Test
    public void timeZoneChoiceIsShown() {
        MainActivity activity = AppLauncher.start(false);

        choose((View) activity.tvTimeZone.getParent(), 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Paris", text(activity.tvTimeZone));
    }

    /**
     * Opens the row's list dialog, picks an item, presses the given button, then idles the main
     * looper so the posted click handling runs.
     */
    private static void choose(View row, int item, int button) {
        row.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertAdminExtra(MainActivity activity, int index, String key, String value) {
        View row = activity.lyProjectContainer.getChildAt(index);
        // The id check confirms that the index lands on an admin extra row and not on a fixed one.
        assertEquals(R.id.lyAdminExtra, row.getId());
        assertEquals(key, text(row.findViewById(R.id.tvAdminExtraKey)));
        assertEquals(value, text(row.findViewById(R.id.tvAdminExtraValue)));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
