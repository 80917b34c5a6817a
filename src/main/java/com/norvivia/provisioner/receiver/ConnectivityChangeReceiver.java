/*
 * Reacts to connectivity broadcasts: when the device is connected it logs and posts a success
 * event on the default EventBus, and when not it only logs a warning.
 */
package com.norvivia.provisioner.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.norvivia.provisioner.AppController;
import com.norvivia.provisioner.R;
import com.norvivia.provisioner.event.BusEvent;
import com.norvivia.provisioner.event.ConnectivityChangeBusEvent;
import com.norvivia.provisioner.utils.ConnectivityHelper;

import org.greenrobot.eventbus.EventBus;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    /**
     * Built per instance, so AppController must already have run onCreate or construction throws.
     */
    private final String TAG = AppController.getInstance().getApplicationName() + " : " + ConnectivityChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // Checking for null first keeps equals from being called on a missing action.
        if (intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            if (ConnectivityHelper.isConnected(context)) {

                String message = context.getString(R.string.internet_on);
                Log.d(TAG, message);

                EventBus.getDefault().post(new ConnectivityChangeBusEvent(BusEvent.Status.SUCCESS, message));
            }
            else {

                String message = context.getString(R.string.internet_off);
                // No event is posted here, so subscribers only hear of regained connections.
                Log.w(TAG, message);
            }
        }
    }
}
