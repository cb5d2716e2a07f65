package net.java.dalvinix.communicator.service.calljump;

import org.json.simple.JSONObject;

/**
 * A call the server reports for the user's line (an entry of the "CurrentCalls" data:
 * callState, callerNumber, callType, callID).
 */
public class CallData
{
    private final String mCallState;

    private final String mCallerNumber;

    private final String mCallType;

    private final String mCallID;

    /**
     * @param call the call's entry in the server's data
     */
    public CallData(JSONObject call)
    {
        this((String) call.get("callState"), (String) call.get("callerNumber"),
             (String) call.get("callType"), (String) call.get("callID"));
    }

    /**
     * @param callState the state of the call
     * @param callerNumber the number of the other party, null if withheld
     * @param callType the kind of call
     * @param callID the server's ID of the call
     */
    public CallData(String callState, String callerNumber, String callType, String callID)
    {
        mCallState = callState;
        mCallerNumber = callerNumber;
        mCallType = callType;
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

    public String getCallType()
    {
        return mCallType;
    }

    public String getCallID()
    {
        return mCallID;
    }

    @Override
    public String toString()
    {
        return "CallData " + mCallID + " " + mCallState + " (" + mCallType + ")";
    }
}
