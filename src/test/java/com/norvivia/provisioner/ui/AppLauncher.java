/*
 * Test helpers that write the provisioning file and start MainActivity under Robolectric. launch
 * grants the storage permission first when asked, then builds the activity from the package's
 * launcher intent and runs it through setup. The load helpers then poll until loader 1 has
 * finished and been destroyed. The two example files differ only in the checksum line, for tests
 * where the app must compute a checksum or show a given one.
 */
package com.norvivia.provisioner.ui;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts MainActivity as Android does, from the launcher intent that the manifest declares.
 */
public final class AppLauncher {

    /**
     * The provisioning file of JOBS.md, which gives no checksum, so that the app computes one.
     */
    public static final String EXAMPLE_FILE_WITHOUT_CHECKSUM =
            "android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME=com.norvivia.dpc\n"
            + "android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION=https\\://storage.googleapis.com/emm/dpc.apk\n"
            + "android.app.extra.PROVISIONING_WIFI_SSID=Office\n"
            + "android.app.extra.PROVISIONING_WIFI_PASSWORD=secret\n"
            + "android.app.extra.PROVISIONING_LOCALE=fr_FR\n"
            + "android.app.extra.PROVISIONING_TIME_ZONE=Europe/Paris\n"
            + "android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE=server\\=emm.example.com\\ntoken\\=abc\n";

    /**
     * The \: and \= in these lines are properties escapes, so the loaded values hold a plain : and
     * =; in the admin extras line \n becomes a real newline, so that value is itself two
     * properties lines, server and token.
     */
    public static final String EXAMPLE_FILE = EXAMPLE_FILE_WITHOUT_CHECKSUM
            + "android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM=abc_-123\n";

    private AppLauncher() {
    }

    /**
     * Writes nfcprovisioning.txt at the root of the external storage.
     */
    public static void writeProvisioningFile(String text) throws IOException {
        // Overwrites any earlier file, so a test can rewrite it before a refresh.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "nfcprovisioning.txt"))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    public static MainActivity start(boolean storagePermission) {
        return launch(storagePermission).get();
    }

    public static ActivityController<MainActivity> launch(boolean storagePermission) {
        Application application = RuntimeEnvironment.getApplication();
        if (storagePermission) {
            // Granted before the activity is built so the app holds the permission from its first
            // start.
            shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /**
     * Starts with the storage permission held and waits for the provisioning values to load.
     */
    public static MainActivity startAndLoad() throws InterruptedException {
        MainActivity activity = start(true);
        waitForLoad(activity);
        return activity;
    }

    /**
     * The loader reads on a background thread and posts to the main looper; onLoadFinished
     * destroys it.
     */
    public static void waitForLoad(MainActivity activity) throws InterruptedException {
        // Polls at most 100 times at 20 ms, about two seconds, and idles the main looper each time
        // so the posted result can be delivered and the loader destroyed.
        for (int i = 0; i < 100 && activity.getSupportLoaderManager().getLoader(1) != null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull("provisioning values still loading", activity.getSupportLoaderManager().getLoader(1));
    }
}
