/*
 * Adds a checksum string to the status event; the two-argument constructor leaves it null, as
 * failure events do.
 */
package com.norvivia.provisioner.event;

public class ChecksumBusEvent extends BusEvent {

    private String mChecksum;

    public ChecksumBusEvent(Status status, String message) {

        super(status, message);
    }

    public ChecksumBusEvent(Status status, String message, String checksum) {

        super(status, message);

        mChecksum = checksum;
    }

    public String getChecksum()
    {
        return mChecksum;
    }
}
