/*
 * Robolectric tests of the NFC push message built by the main screen. Each test makes the device
 * report NFC, writes a full provisioning file with proxy and encryption values, loads it, then
 * calls the NDEF push callback that the activity registered with the adapter. The payload is read
 * back as properties to check every value sent to the provisioning side, and an invalid form must
 * give no message at all.
 */
package com.norvivia.provisioner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import com.norvivia.provisioner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class NfcPushTest {

    @Before
    public void writeTheFile() throws Exception {
        // Without NFC hardware and the NFC feature, NfcAdapter.getDefaultAdapter returns null, and
        // no callback could be read back.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        AppLauncher.writeProvisioningFile(AppLauncher.EXAMPLE_FILE
                + "android.app.extra.PROVISIONING_WIFI_PROXY_HOST=proxy.example.com\n"
                + "android.app.extra.PROVISIONING_WIFI_PROXY_PORT=8080\n"
                + "android.app.extra.PROVISIONING_WIFI_PROXY_BYPASS=*.local\n"
                + "android.app.extra.PROVISIONING_SKIP_ENCRYPTION=true\n");
    }

    @Test
    public void validFormIsPushedAsAProvisioningMessage() throws Exception {
        MainActivity activity = AppLauncher.startAndLoad();

        // The NfcEvent argument is null; the callback builds the message from the form alone.
        NdefMessage message = pushCallback(activity).createNdefMessage(null);

        assertEquals(1, message.getRecords().length);
        NdefRecord record = message.getRecords()[0];
        // The MIME type that the platform's managed provisioning app reads.
        assertEquals("application/com.android.managedprovisioning", record.toMimeType());
        Properties values = new Properties();
        // The record payload is a properties stream, so Properties can parse it back.
        values.load(new ByteArrayInputStream(record.getPayload()));
        assertEquals("com.norvivia.dpc", values.get(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME));
        assertEquals("https://storage.googleapis.com/emm/dpc.apk", values.get(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION));
        assertEquals("abc_-123", values.get(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM));
        // The SSID is sent wrapped in double quotes, while the file gives it bare.
        assertEquals("\"Office\"", values.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID));
        assertEquals("secret", values.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD));
        assertEquals("proxy.example.com", values.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PROXY_HOST));
        assertEquals("8080", values.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PROXY_PORT));
        assertEquals("*.local", values.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PROXY_BYPASS));
        assertEquals("fr_FR", values.get(DevicePolicyManager.EXTRA_PROVISIONING_LOCALE));
        assertEquals("Europe/Paris", values.get(DevicePolicyManager.EXTRA_PROVISIONING_TIME_ZONE));
        // Not in the file, so the switch's off state is written out explicitly as false.
        assertEquals("false", values.get(DevicePolicyManager.EXTRA_PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED));
        assertEquals("true", values.get(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION));
        Properties adminExtras = new Properties();
        // The admin extras travel as one property whose value is itself properties text, so it is
        // parsed a second time.
        adminExtras.load(new StringReader(values.getProperty(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)));
        assertEquals("emm.example.com", adminExtras.get("server"));
        assertEquals("abc", adminExtras.get("token"));
    }

    @Test
    public void wifiSwitchedOffAfterAPushIsNotSentAgain() throws Exception {
        MainActivity activity = AppLauncher.startAndLoad();
        // The first push happens before the switch changes, so this checks that the message is
        // rebuilt from the current form on every push.
        pushCallback(activity).createNdefMessage(null);
        // Turning Wi-Fi off must drop the SSID, the password and the proxy host along with it.
        activity.swWifi.performClick();

        Properties values = new Properties();
        values.load(new ByteArrayInputStream(pushCallback(activity).createNdefMessage(null).getRecords()[0].getPayload()));
        assertNull(values.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID));
        assertNull(values.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD));
        assertNull(values.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PROXY_HOST));
    }

    @Test
    public void formWithAnEmptyAdminExtraPushesNothing() throws Exception {
        MainActivity activity = AppLauncher.startAndLoad();
        ((TextView) activity.lyProjectContainer.getChildAt(8).findViewById(R.id.tvAdminExtraValue)).setText("");

        // Emptying the value of the admin extra row at index 8 makes the form invalid: no message
        // is returned, and a toast says why.
        assertNull(pushCallback(activity).createNdefMessage(null));
        assertEquals(activity.getString(R.string.nfc_invalid_params), ShadowToast.getTextOfLatestToast());
    }

    private static NfcAdapter.CreateNdefMessageCallback pushCallback(MainActivity activity) {
        // Reads back, through the shadow, the callback that the activity registered on the default
        // adapter.
        return shadowOf(NfcAdapter.getDefaultAdapter(activity)).getNdefPushMessageCallback();
    }
}
