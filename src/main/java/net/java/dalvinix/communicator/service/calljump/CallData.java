package net.java.dalvinix.communicator.service.calljump;

/**
 * A call of the user's on another device, as the call jump service reports it: one that may be
 * pulled to this one.
 */
public class CallData
{
    private final String mCallState;
    private final String mCallerNumber;
    private final String mCallID;

    /**
     * @param callState the state of the call
     * @param callerNumber the number of the remote party
     * @param callerName the name shown for the remote party
     * @param callID the id of the call
     */
    public CallData(String callState, String callerNumber, String callerName, String callID)
    {
        mCallState = callState;
        mCallerNumber = callerNumber;
        mCallID = callID;
    }

    public String getCallState()
    {
        return mCallState;
    }

    public String getCallerNumber()
    {
        return mCallerNumber;
    }

    public String getCallID()
    {
        return mCallID;
    }
}
