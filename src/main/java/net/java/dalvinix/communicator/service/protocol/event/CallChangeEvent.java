package net.java.dalvinix.communicator.service.protocol.event;

import java.beans.PropertyChangeEvent;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A change of a call's state.
 */
public class CallChangeEvent
    extends PropertyChangeEvent
{
    private static final long serialVersionUID = 0L;

    /** The property name of a change of the call's state. */
    public static final String CALL_STATE_CHANGE = "CallState";

    /** The peer whose change caused this one, may be null. */
    private final CallPeerChangeEvent cause;

    /**
     * Creates an event.
     *
     * @param source the call
     * @param type the property name
     * @param oldValue the value before
     * @param newValue the value now
     */
    public CallChangeEvent(Call source, String type, Object oldValue, Object newValue)
    {
        this(source, type, oldValue, newValue, null);
    }

    /**
     * Creates an event caused by a peer's change.
     *
     * @param source the call
     * @param type the property name
     * @param oldValue the value before
     * @param newValue the value now
     * @param cause the peer change, may be null
     */
    public CallChangeEvent(Call source, String type, Object oldValue, Object newValue,
                           CallPeerChangeEvent cause)
    {
        super(source, type, oldValue, newValue);
        this.cause = cause;
    }

    /**
     * Returns the call.
     *
     * @return the call
     */
    public Call getSourceCall()
    {
        return (Call) getSource();
    }

    /**
     * Returns the peer change that caused this one.
     *
     * @return the cause, may be null
     */
    public CallPeerChangeEvent getCause()
    {
        return cause;
    }
}
