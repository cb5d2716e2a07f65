package net.java.dalvinix.communicator.service.protocol;

import java.util.*;

import net.java.dalvinix.communicator.util.Logger;

/**
 * The calls the user takes part in together, and the state of the
 * conference (e.g. while it is uplifted to a meeting).
 */
public class CallConference
{
    private static final Logger logger = Logger.getLogger(CallConference.class);

    /**
     * The states of a conference.
     */
    public enum CallConferenceStateEnum
    {
        /** Nothing special is happening. */
        DEFAULT,

        /** The call is being uplifted to a meeting. */
        UPLIFTING,

        /** Uplifting the call to a meeting failed. */
        UPLIFT_FAILED
    }

    /** The calls of the conference. */
    private final List<Call> calls = new ArrayList<>();

    /** The state of the conference. */
    private volatile CallConferenceStateEnum callState = CallConferenceStateEnum.DEFAULT;

    /** Ends a transient state. */
    private Timer transientStateTimer;

    /**
     * Adds a call to the conference.
     *
     * @param call the call
     * @return true if it was not there
     */
    public boolean addCall(Call call)
    {
        synchronized (calls)
        {
            if (calls.contains(call))
                return false;
            calls.add(call);
            return true;
        }
    }

    /**
     * Removes a call from the conference.
     *
     * @param call the call
     * @return true if it was there
     */
    public boolean removeCall(Call call)
    {
        synchronized (calls)
        {
            return calls.remove(call);
        }
    }

    /**
     * Returns the calls of the conference.
     *
     * @return the calls
     */
    public List<Call> getCalls()
    {
        synchronized (calls)
        {
            return new ArrayList<>(calls);
        }
    }

    /**
     * Returns the number of calls.
     *
     * @return the number
     */
    public int getCallCount()
    {
        synchronized (calls)
        {
            return calls.size();
        }
    }

    /**
     * Returns the peers of all calls of the conference.
     *
     * @return the peers
     */
    public List<CallPeer> getCallPeers()
    {
        List<CallPeer> peers = new ArrayList<>();
        for (Call call : getCalls())
        {
            Iterator<? extends CallPeer> it = call.getCallPeers();
            while (it.hasNext())
                peers.add(it.next());
        }
        return peers;
    }

    /**
     * Returns the number of peers of all calls.
     *
     * @return the number
     */
    public int getCallPeerCount()
    {
        return getCallPeers().size();
    }

    /**
     * Returns the state of the conference.
     *
     * @return the state
     */
    public CallConferenceStateEnum getCallState()
    {
        return callState;
    }

    /**
     * Sets the state of the conference, ending any transient state.
     *
     * @param state the state
     */
    public synchronized void setCallState(CallConferenceStateEnum state)
    {
        cancelTransientState();
        logger.debug("Conference state " + callState + " -> " + state);
        callState = state;
    }

    /**
     * Sets a state that lasts for a time, then goes back to DEFAULT.
     *
     * @param state the state
     * @param durationMillis how long it lasts, in ms
     */
    public synchronized void setCallStateTransient(CallConferenceStateEnum state,
                                                   long durationMillis)
    {
        setCallState(state);
        final Timer timer = new Timer("CallConference transient state", true);
        transientStateTimer = timer;
        transientStateTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                synchronized (CallConference.this)
                {
                    if (callState == state)
                        callState = CallConferenceStateEnum.DEFAULT;
                    timer.cancel();
                    transientStateTimer = null;
                }
            }
        }, durationMillis);
    }

    /**
     * Allows or stops the local video of all calls of the conference.
     *
     * @param enabled whether local video is allowed
     */
    public void setLocalVideo(boolean enabled)
    {
        for (Call call : getCalls())
        {
            OperationSetVideoTelephony videoTelephony
                = call.getProtocolProvider().getOperationSet(OperationSetVideoTelephony.class);
            if (videoTelephony == null)
                continue;
            try
            {
                videoTelephony.setLocalVideoAllowed(call, enabled);
            }
            catch (OperationFailedException e)
            {
                logger.error("Failed to set local video on " + call.getCallID(), e);
            }
        }
    }

    private void cancelTransientState()
    {
        if (transientStateTimer != null)
        {
            transientStateTimer.cancel();
            transientStateTimer = null;
        }
    }
}
