/*
 * Unchecked exception for the communication layer that carries a Reason alongside the message;
 * callers read it through reason(), as NucleusCall.toString does when it logs a failed
 * serialization.
 */
package com.calnorio.communication;

public class NucleusCommunicationException extends RuntimeException
{

    public enum Reason
    {
        NOT_CONNECTED,
        NO_ONGOING_CALL,
        COMMUNICATION_ALREADY_STARTED,
        COMMUNICATION_STOPPED,
        INVALID_DEVICE_ID,
        INVALID_FAMILY_ID,
        CREATING_CALL_FROM_JSON_FAILED,
        CREATING_JSON_FROM_CALL_FAILED;

    }

    private Reason _reason;

    public Reason reason()
    {
        return _reason;
    }

    public NucleusCommunicationException(Reason reason, String errorMessage)
    {
        super(errorMessage);
        _reason = reason;
    }

}
