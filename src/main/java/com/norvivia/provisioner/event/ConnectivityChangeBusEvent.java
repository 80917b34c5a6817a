/*
 * Status event with no extra data, marking a connectivity change.
 */
package com.norvivia.provisioner.event;

public class ConnectivityChangeBusEvent extends BusEvent {

    public ConnectivityChangeBusEvent(Status status, String message) {

        super(status, message);
    }
}
