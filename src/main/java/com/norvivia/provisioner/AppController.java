/*
 * Stores the running Application in a static field during onCreate, so code without a Context can
 * reach it and read the app name from resources.
 */
package com.norvivia.provisioner;

import android.app.Application;

public class AppController extends Application {

    private static AppController mInstance;

    private String TAG;

    @Override
    public void onCreate() {

        super.onCreate();

        TAG = getApplicationName() + " : " + AppController.class.getSimpleName();
        mInstance = this;
    }

    /**
     * Throws until onCreate has stored the instance.
     */
    public static synchronized AppController getInstance()
    {
        if (mInstance == null) {

            throw new IllegalStateException("Instantiate the application before using it.");
        }

        return mInstance;
    }

    public String getApplicationName()
    {
        return this.getResources().getString(R.string.app_name);
    }
}
