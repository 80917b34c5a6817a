/*
 * Downloads a URL in the background and posts its SHA-1 digest, Base64 encoded, as a
 * ChecksumBusEvent on the default EventBus. Callers use enqueueWork, which packs the URL into the
 * Intent; onHandleWork reads it back, streams the body through the digest and posts a success
 * event, or a failure event carrying the exception message.
 */
package com.norvivia.provisioner.service;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Base64;
import android.util.Log;

import com.norvivia.provisioner.AppController;
import com.norvivia.provisioner.R;
import com.norvivia.provisioner.event.BusEvent;
import com.norvivia.provisioner.event.ChecksumBusEvent;

import java.io.BufferedInputStream;
import java.net.URL;
import java.security.MessageDigest;

import org.greenrobot.eventbus.EventBus;

public class ChecksumJobIntentService extends JobIntentService {

    private static final String TAG = AppController.getInstance().getApplicationName() + " : " + ChecksumJobIntentService.class.getSimpleName();

    /**
     * All work for this class must be enqueued with this same ID.
     */
    static final int JOB_ID = 1000;

    private static final String EXTRA_URL = "com.norvivia.provisioner.extra.URL";

    public static void enqueueWork(Context context, Intent work, URL url) {

        // The URL travels in the Intent, so each job downloads the URL that it was enqueued with.
        work.putExtra(EXTRA_URL, url.toString());
        enqueueWork(context, ChecksumJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        String url = intent.getStringExtra(EXTRA_URL);

        // An Intent without the URL extra is dropped and no event is posted.
        if (url != null) {

            try {

                BufferedInputStream inputStream = new BufferedInputStream(new URL(url).openStream());

                MessageDigest digest = MessageDigest.getInstance("SHA-1");

                int bytesToRead       = 8192;
                int bytesRead;
                byte[] buffer         = new byte[bytesToRead];

                try {

                    // read returns -1 at end of stream, which ends the loop; each chunk of up to
                    // 8192 bytes feeds the digest.
                    while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) > 0) {

                        digest.update(buffer, 0, bytesRead);
                    }
                }
                finally {

                    inputStream.close();
                }

                // SHA-1 writes 20 bytes here and returns 20, so only hashLength bytes are encoded,
                // not the whole buffer.
                byte[] hash    = new byte[200];
                int hashLength = digest.digest(hash, 0, hash.length);

                // 20 bytes encode to 28 Base64 characters, with - and _ in place of + and /, and
                // no line break after them.
                String checksum = Base64.encodeToString(hash, 0, hashLength, Base64.URL_SAFE | Base64.NO_WRAP);

                String message = getString(R.string.checksum_success, checksum);
                EventBus.getDefault().post(new ChecksumBusEvent(BusEvent.Status.SUCCESS, message, checksum));
            }
            catch (Exception e) {

                // Any exception from opening, reading or hashing lands here; the failure event has
                // a null checksum.
                e.printStackTrace();

                String message = getString(R.string.checksum_error, e.getMessage());
                Log.e(TAG, message);

                EventBus.getDefault().post(new ChecksumBusEvent(BusEvent.Status.FAILURE, message));
            }
        }
    }
}
