/*
 * Loads the provisioning values off the main thread. Each start of the loader begins a new
 * background read, which parses the file as Java properties and copies every string property into
 * a new map for the loader's callbacks. A read or parse failure is logged and gives back the empty
 * map, not an exception.
 */
package com.norvivia.provisioner;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the provisioning values from nfcprovisioning.txt at the root of the external storage, a
 * properties file keyed by the DevicePolicyManager.EXTRA_PROVISIONING_* names. No file, or one that
 * can't be read, gives an empty map.
 */
public class NfcParamsLoader extends AsyncTaskLoader<Map<String, String>> {

    private static final String TAG = AppController.getInstance().getApplicationName() + " : " + NfcParamsLoader.class.getSimpleName();

    private static final String FILE_NAME = "nfcprovisioning.txt";

    public NfcParamsLoader(Context context) {

        super(context);
    }

    @Override
    protected void onStartLoading() {

        // No result is cached here, so every start of the loader reads the file again from disk.
        forceLoad();
    }

    @Override
    public Map<String, String> loadInBackground() {

        Map<String, String> values = new HashMap<>();
        Properties properties = new Properties();

        try (InputStream inputStream = new FileInputStream(new File(Environment.getExternalStorageDirectory(), FILE_NAME))) {

            properties.load(inputStream);
        }
        catch (IOException | IllegalArgumentException e) {

            Log.w(TAG, "Can't read " + FILE_NAME, e);
            return values;
        }

        for (String key : properties.stringPropertyNames()) {

            values.put(key, properties.getProperty(key));
        }

        return values;
    }
}
