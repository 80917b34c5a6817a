/*
 * Carries a success or failure status and a text message between components; subclasses add the
 * event kind, and the message may be replaced after construction.
 */
package com.norvivia.provisioner.event;

public class BusEvent {

    private Status mStatus;
    private String mMessage;

    public enum Status { SUCCESS, FAILURE }

    public BusEvent(Status status, String message) {

        mStatus = status;
        mMessage = message;
    }

    public boolean isSuccessful()
    {
        return mStatus == Status.SUCCESS;
    }

    public Status getStatus()
    {
        return mStatus;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public void setMessage(String message)
    {
        mMessage = message;
    }
}
