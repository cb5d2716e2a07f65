package net.java.dalvinix.communicator.service.protocol;

/**
 * The states of a call. Instances are the constants below.
 */
public class CallState
{
    /** The call is being set up. */
    public static final CallState CALL_INITIALIZATION = new CallState("Initializing");

    /** The call is in progress. */
    public static final CallState CALL_IN_PROGRESS = new CallState("In Progress");

    /** The call has ended. */
    public static final CallState CALL_ENDED = new CallState("Ended");

    /** The call is set up and all its peers are on hold, or referred. */
    public static final CallState CALL_REFERRED = new CallState("Referred");

    /** The name of the state. */
    private final String callStateStr;

    private CallState(String callStateStr)
    {
        this.callStateStr = callStateStr;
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

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + ":" + getStateString();
    }
}
