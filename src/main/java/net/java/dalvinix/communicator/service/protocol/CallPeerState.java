package net.java.dalvinix.communicator.service.protocol;

/**
 * The states of a call peer. Instances are the constants below.
 */
public class CallPeerState
{
    /** Nothing is known about the peer's state. */
    public static final CallPeerState UNKNOWN = new CallPeerState("Unknown", "Unknown");

    /** The call is being set up. */
    public static final CallPeerState INITIATING_CALL
        = new CallPeerState("Initiating Call", "Initiating Call");

    /** The call is being connected. */
    public static final CallPeerState CONNECTING = new CallPeerState("Connecting", "Connecting");

    /** The call is being connected, with early media. */
    public static final CallPeerState CONNECTING_WITH_EARLY_MEDIA
        = new CallPeerState("Connecting*", "Connecting");

    /** An incoming call is ringing here. */
    public static final CallPeerState INCOMING_CALL
        = new CallPeerState("Incoming Call", "Incoming Call");

    /** The peer's phone is ringing. */
    public static final CallPeerState ALERTING_REMOTE_SIDE
        = new CallPeerState("Alerting Remote User (Ringing)", "Ringing");

    /** The call is connected. */
    public static final CallPeerState CONNECTED = new CallPeerState("Connected", "Connected");

    /** The peer is busy. */
    public static final CallPeerState BUSY = new CallPeerState("Busy", "Busy");

    /** The call failed. */
    public static final CallPeerState FAILED = new CallPeerState("Failed", "Failed");

    /** The call was cancelled. */
    public static final CallPeerState CANCEL = new CallPeerState("Cancelled", "Cancelled");

    /** The call has ended. */
    public static final CallPeerState DISCONNECTED
        = new CallPeerState("Disconnected", "Disconnected");

    /** The call was put on hold here. */
    public static final CallPeerState ON_HOLD_LOCALLY
        = new CallPeerState("Locally On Hold", "Locally On Hold");

    /** The call was put on hold by the peer. */
    public static final CallPeerState ON_HOLD_REMOTELY
        = new CallPeerState("Remotely On Hold", "Remotely On Hold");

    /** The call was put on hold by both sides. */
    public static final CallPeerState ON_HOLD_MUTUALLY
        = new CallPeerState("Mutually On Hold", "Mutually On Hold");

    /** The name of the state. */
    private final String callStateStr;

    /** The name to show for the state. */
    private final String callStateLocalizedStr;

    private CallPeerState(String callStateStr, String callStateLocalizedStr)
    {
        this.callStateStr = callStateStr;
        this.callStateLocalizedStr = callStateLocalizedStr;
    }

    /**
     * Returns the name of the state.
     *
     * @return the name
     */
    public String getStateString()
    {
        return callStateStr;
    }

    /**
     * Returns the name to show for the state.
     *
     * @return the name
     */
    public String getLocalizedStateString()
    {
        return callStateLocalizedStr;
    }

    /**
     * Whether this is the BUSY state.
     *
     * @return whether it is
     */
    public boolean isBusy()
    {
        return this == BUSY;
    }

    /**
     * Whether this state is one of the given ones.
     *
     * @param states the states
     * @return whether it is
     */
    public boolean matches(CallPeerState... states)
    {
        for (CallPeerState state : states)
        {
            if (this == state)
                return true;
        }
        return false;
    }

    /**
     * Whether a state is one of the on-hold states.
     *
     * @param state the state
     * @return whether it is
     */
    public static boolean isOnHold(CallPeerState state)
    {
        return state == ON_HOLD_LOCALLY
            || state == ON_HOLD_REMOTELY
            || state == ON_HOLD_MUTUALLY;
    }

    @Override
    public String toString()
    {
        return "CallPeerState:" + getStateString();
    }
}
