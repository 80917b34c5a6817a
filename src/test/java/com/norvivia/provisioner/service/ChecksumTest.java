/*
 * Robolectric tests of the checksum feature of the main screen: computing it from the download,
 * the button's working state, error reporting, and waiting offline for the network. A local HTTP
 * server serves the package bytes, and https URLs are redirected to it. The JobScheduler shadow
 * records every enqueued work intent, so a test can run ChecksumJobIntentService by hand on the
 * test thread and then idle the main looper to deliver the result to the activity.
 */
package com.norvivia.provisioner.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norvivia.provisioner.R;
import com.norvivia.provisioner.receiver.ConnectivityChangeReceiver;
import com.norvivia.provisioner.ui.AppLauncher;
import com.norvivia.provisioner.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChecksumTest {

    /**
     * Robolectric's JobScheduler drops the work that JobIntentService enqueues: keep it, so that
     * the tests can run it. robolectric.properties names it for every test, since JobIntentService
     * keeps the first JobScheduler that it gets.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

        /**
         * Static, so it keeps growing across all tests in the run; the tests pick entries by
         * position counted from the end.
         */
        static final List<Intent> ENQUEUED = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            ENQUEUED.add(work.getIntent());
            return super.enqueue(job, work);
        }
    }

    /**
     * Its SHA-1 is the value the tests expect on screen after a successful download.
     */
    private static final byte[] PACKAGE = "the package that the new device downloads".getBytes();

    /**
     * Serves the package at /emm/dpc.apk from 127.0.0.1 (any other path is a 404), and sends the
     * https URLs that the app makes there.
     */
    @BeforeClass
    public static void serveThePackage() throws IOException {
        // Port 0 lets the system pick a free port, which is read back after start; backlog 0 means
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/emm/dpc.apk", exchange -> {
            exchange.sendResponseHeaders(200, PACKAGE.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(PACKAGE);
            }
        });
        server.start();
        final int port = server.getAddress().getPort();
        // URL accepts a stream handler factory only once per JVM, hence the class-level setup;
        // returning null for other protocols keeps their default handlers. An https URL's path is
        // kept and opened over http on the local port, so any https URL ending in /emm/dpc.apk
        // receives PACKAGE.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
    }

    @Test
    public void emptyChecksumIsComputedFromTheDownload() throws Exception {
        // The file has no checksum, so loading it starts the download by itself, which is why the
        // activity is already working.
        AppLauncher.writeProvisioningFile(AppLauncher.EXAMPLE_FILE_WITHOUT_CHECKSUM);
        MainActivity activity = AppLauncher.startAndLoad();
        assertWorking(activity, true);

        runTheJob();

        assertEquals(sha1OfThePackage(), text(activity, R.id.tvChecksum));
        assertWorking(activity, false);
    }

    @Test
    public void failedDownloadShowsTheErrorAndLeavesTheChecksumEmpty() {
        MainActivity activity = AppLauncher.start(false);
        ((TextView) activity.findViewById(R.id.tvLink)).setText("emm/missing.apk");
        ((TextView) activity.findViewById(R.id.tvChecksum)).setText("old");

        // The link names a path the local server does not serve, so the download gets a 404.
        activity.findViewById(R.id.btChecksum).performClick();
        assertWorking(activity, true);
        runTheJob();

        // Checks only the start of the message, formatted with an empty detail, so the failure's
        // own detail text doesn't matter.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.checksum_error, "")));
        // A failed download clears the old value instead of keeping it.
        assertEquals("", text(activity, R.id.tvChecksum));
        assertWorking(activity, false);
    }

    @Test
    public void eachJobDownloadsTheUrlThatItWasEnqueuedWith() throws Exception {
        MainActivity activity = AppLauncher.start(false);
        ((TextView) activity.findViewById(R.id.tvLink)).setText("emm/dpc.apk");
        activity.findViewById(R.id.btChecksum).performClick();
        // A second work item for a missing file, enqueued right after the click's own; running the
        // earlier item, second from the end, must still show the package's checksum, so each job
        // must use its own URL and not the latest one.
        ChecksumJobIntentService.enqueueWork(activity, new Intent(), new URL("https://storage.googleapis.com/emm/missing.apk"));

        runTheWork(WorkKeepingJobScheduler.ENQUEUED.get(WorkKeepingJobScheduler.ENQUEUED.size() - 2));
        assertEquals(sha1OfThePackage(), text(activity, R.id.tvChecksum));
    }

    @Test
    public void offlineActivityDestroyedByARotationReleasesTheReceiverAndTheBus() {
        ActivityController<MainActivity> controller = AppLauncher.launch(false);
        MainActivity activity = controller.get();
        // Offline, so the click waits for the network instead of enqueuing work.
        setNetwork((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE), NetworkInfo.State.DISCONNECTED);
        activity.findViewById(R.id.btChecksum).performClick();

        // Recreating destroys this instance, which must leave no connectivity receiver registered
        // and no event bus subscription behind.
        controller.recreate();
        assertFalse(connectivityReceiverRegistered(activity.getApplication()));
        assertFalse(EventBus.getDefault().isRegistered(activity));
    }

    @Test
    public void offlineChecksumWaitsInADialogUntilTheConnectionIsBack() throws Exception {
        MainActivity activity = AppLauncher.start(false);
        Application application = activity.getApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        setNetwork(connectivityManager, NetworkInfo.State.DISCONNECTED);
        ((TextView) activity.findViewById(R.id.tvLink)).setText("emm/dpc.apk");

        activity.findViewById(R.id.btChecksum).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The user can't dismiss the dialog, so the wait ends through the connectivity broadcast.
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(connectivityReceiverRegistered(application));

        // Still offline: nothing changes
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so it is idled before each check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());

        setNetwork(connectivityManager, NetworkInfo.State.CONNECTED);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Back online, one delivery closes the dialog, unregisters the receiver and starts the
        // job.
        assertFalse(dialog.isShowing());
        assertFalse(connectivityReceiverRegistered(application));
        assertWorking(activity, true);

        runTheJob();
        assertEquals(sha1OfThePackage(), text(activity, R.id.tvChecksum));
    }

    /**
     * Under Robolectric the enqueued job is only scheduled: run the work enqueued last here.
     */
    private static void runTheJob() {
        runTheWork(WorkKeepingJobScheduler.ENQUEUED.get(WorkKeepingJobScheduler.ENQUEUED.size() - 1));
    }

    private static void runTheWork(Intent work) {
        // Builds a new service each time and calls onHandleWork directly on the test thread;
        // idling the main looper then delivers what the service sent back to the activity.
        Robolectric.buildService(ChecksumJobIntentService.class).create().get().onHandleWork(work);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the app must show: the URL-safe Base64 of the package's SHA-1.
     */
    private static String sha1OfThePackage() throws Exception {
        // The URL-safe encoder uses - and _ and keeps = padding; a 20-byte digest gives 28
        // characters, the last one =.
        return Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(PACKAGE));
    }

    private static void assertWorking(MainActivity activity, boolean working) {
        // Working means the button is hidden and the progress bar shown; idle is the reverse.
        assertEquals(working ? View.GONE : View.VISIBLE, activity.findViewById(R.id.btChecksum).getVisibility());
        assertEquals(working ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pbChecksum).getVisibility());
    }

    private static void setNetwork(ConnectivityManager connectivityManager, NetworkInfo.State state) {
        // Only CONNECTED and DISCONNECTED are passed in; every other state maps to a disconnected
        // detail state.
        NetworkInfo.DetailedState detailedState = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailedState, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    private static boolean connectivityReceiverRegistered(Application application) {
        // Matches by receiver class, so any registered ConnectivityChangeReceiver counts,
        // whichever code registered it.
        for (ShadowApplication.Wrapper wrapper : shadowOf(application).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (receiver instanceof ConnectivityChangeReceiver) {
                return true;
            }
        }
        return false;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
