package net.java.dalvinix.communicator.service.protocol.event;

import java.beans.PropertyChangeEvent;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A change of a call peer: its state, name or address.
 */
public class CallPeerChangeEvent
    extends PropertyChangeEvent
{
    private static final long serialVersionUID = 0L;

    /** The state changed. */
    public static final String CALL_PEER_STATE_CHANGE = "CallPeerStatusChange";

    /** The name changed. */
    public static final String CALL_PEER_DISPLAY_NAME_CHANGE = "CallPeerDisplayNameChange";

    /** The address changed. */
    public static final String CALL_PEER_ADDRESS_CHANGE = "CallPeerAddressChange";

    /** The reason code of the change, -1 if none. */
    private final int reasonCode;

    /** The reason of the change, may be null. */
    private final String reason;

    /**
     * Creates an event.
     *
     * @param source the peer
     * @param type one of the CALL_PEER_ constants
     * @param oldValue the value before
     * @param newValue the value now
     */
    public CallPeerChangeEvent(CallPeer source, String type, Object oldValue, Object newValue)
    {
        this(source, type, oldValue, newValue, null, -1);
    }

    /**
     * Creates an event with a reason.
     *
     * @param source the peer
     * @param type one of the CALL_PEER_ constants
     * @param oldValue the value before
     * @param newValue the value now
     * @param reason the reason, may be null
     * @param reasonCode the reason code, -1 if none
     */
    public CallPeerChangeEvent(CallPeer source, String type, Object oldValue, Object newValue,
                               String reason, int reasonCode)
    {
        super(source, type, oldValue, newValue);
        this.reason = reason;
        this.reasonCode = reasonCode;
    }

    /**
     * Returns the peer.
     *
     * @return the peer
     */
    public CallPeer getSourceCallPeer()
    {
        return (CallPeer) getSource();
    }

    /**
     * Returns the kind of change.
     *
     * @return one of the CALL_PEER_ constants
     */
    public String getEventType()
    {
        return getPropertyName();
    }

    /**
     * Returns the reason of the change.
     *
     * @return the reason, may be null
     */
    public String getReasonString()
    {
        return reason;
    }

    /**
     * Returns the reason code of the change.
     *
     * @return the code, -1 if none
     */
    public int getReasonCode()
    {
        return reasonCode;
    }
}
