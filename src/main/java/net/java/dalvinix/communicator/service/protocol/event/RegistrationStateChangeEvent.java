package net.java.dalvinix.communicator.service.protocol.event;

import java.beans.PropertyChangeEvent;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A change of a provider's registration state, with the reason.
 */
public class RegistrationStateChangeEvent
    extends PropertyChangeEvent
{
    private static final long serialVersionUID = 0L;

    /** No reason given. */
    public static final int REASON_NOT_SPECIFIED = -1;

    /** The user asked for it. */
    public static final int REASON_USER_REQUEST = 0;

    /** The server rejected the credentials. */
    public static final int REASON_AUTHENTICATION_FAILED = 1;

    /** Another client logged in with the same account. */
    public static final int REASON_MULTIPLE_LOGINS = 2;

    /** The server is not known. */
    public static final int REASON_SERVER_NOT_FOUND = 3;

    /** The account is not known to the server. */
    public static final int REASON_NON_EXISTING_USER_ID = 4;

    /** An internal error. */
    public static final int REASON_INTERNAL_ERROR = 5;

    /** The server did not answer. */
    public static final int REASON_SERVER_RETURNED_ERRONEOUS_INPUT = 6;

    /** Too many failed attempts. */
    public static final int REASON_RECONNECTION_RATE_LIMIT_EXCEEDED = 7;

    /** The reason code. */
    private final int reasonCode;

    /** The reason text. */
    private final String reason;

    /**
     * Creates an event.
     *
     * @param source the provider whose state changed
     * @param oldValue the state before
     * @param newValue the state now
     * @param reasonCode one of the REASON_ codes
     * @param reason a text describing the reason, may be null
     */
    public RegistrationStateChangeEvent(ProtocolProviderService source,
                                        RegistrationState oldValue,
                                        RegistrationState newValue,
                                        int reasonCode,
                                        String reason)
    {
        super(source, RegistrationStateChangeEvent.class.getName(), oldValue, newValue);
        this.reasonCode = reasonCode;
        this.reason = reason;
    }

    /**
     * Returns the provider whose state changed.
     *
     * @return the provider
     */
    public ProtocolProviderService getProvider()
    {
        return (ProtocolProviderService) getSource();
    }

    /**
     * Returns the state before the change.
     *
     * @return the old state
     */
    public RegistrationState getOldState()
    {
        return (RegistrationState) getOldValue();
    }

    /**
     * Returns the state after the change.
     *
     * @return the new state
     */
    public RegistrationState getNewState()
    {
        return (RegistrationState) getNewValue();
    }

    /**
     * Returns the reason code.
     *
     * @return one of the REASON_ codes
     */
    public int getReasonCode()
    {
        return reasonCode;
    }

    /**
     * Returns the reason text.
     *
     * @return the text, may be null
     */
    public String getReason()
    {
        return reason;
    }

    @Override
    public String toString()
    {
        return "RegistrationStateChangeEvent[" + getOldState() + " -> "
            + getNewState() + ", reason=" + reasonCode + " " + reason + "]";
    }
}
