package net.java.dalvinix.communicator.impl.callhistory;

import java.util.Date;

import net.java.dalvinix.communicator.service.callhistory.CallRecord;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;

/**
 * A call record as the call history service keeps it: also the call it records and the account
 * the call was made on.
 */
public class CallRecordImpl extends CallRecord
{
    private Call mSourceCall;

    private ProtocolProviderService mProtocolProvider;

    /**
     * An empty record.
     */
    public CallRecordImpl()
    {
    }

    /**
     * @param direction IN or OUT
     * @param startTime when the call started
     * @param endTime when the call ended, null while it lasts
     */
    public CallRecordImpl(String direction, Date startTime, Date endTime)
    {
        super(direction, startTime, endTime);
    }

    /**
     * @return the call recorded, null for a record read from the history
     */
    public Call getSourceCall()
    {
        return mSourceCall;
    }

    /**
     * @param sourceCall the call recorded
     */
    public void setSourceCall(Call sourceCall)
    {
        mSourceCall = sourceCall;
    }

    /**
     * @return the account of the call, null if unknown
     */
    public ProtocolProviderService getProtocolProvider()
    {
        return mProtocolProvider;
    }

    /**
     * @param protocolProvider the account of the call
     */
    public void setProtocolProvider(ProtocolProviderService protocolProvider)
    {
        mProtocolProvider = protocolProvider;
    }

    /**
     * @param callPeerContactUID the ID of the contact of the peer
     */
    public void setCallPeerContactUID(String callPeerContactUID)
    {
        mCallPeerContactUID = callPeerContactUID;
    }
}
