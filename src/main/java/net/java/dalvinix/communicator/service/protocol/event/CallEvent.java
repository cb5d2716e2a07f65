package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A call was created (incoming or outgoing) or ended.
 */
public class CallEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    /** An outgoing call was created. */
    public static final int CALL_INITIATED = 1;

    /** An incoming call was received. */
    public static final int CALL_RECEIVED = 2;

    /** A call ended. */
    public static final int CALL_ENDED = 3;

    /** The kind of the event. */
    private final int eventID;

    /** The conference of the call when the event happened. */
    private final CallConference conference;

    /**
     * Creates an event.
     *
     * @param call the call
     * @param eventID one of the CALL_ constants
     */
    public CallEvent(Call call, int eventID)
    {
        super(call);
        this.eventID = eventID;
        this.conference = call.getConference();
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
     * Returns the conference of the call when the event happened.
     *
     * @return the conference
     */
    public CallConference getCallConference()
    {
        return conference;
    }

    /**
     * Returns the kind of the event.
     *
     * @return one of the CALL_ constants
     */
    public int getEventID()
    {
        return eventID;
    }

    @Override
    public String toString()
    {
        return "CallEvent[" + eventID + "]";
    }
}
