package net.java.dalvinix.communicator.util;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds one {@link StateChangeApiAckTracker} for each kind of request (a
 * constant of E) sent to an outside API.
 *
 * @param <E> the request types
 */
public class StateChangeApiAckTrackerManager<E extends Enum<E>>
{
    private final Class<E> requestTypes;

    private final Map<E, StateChangeApiAckTracker> ackTrackers;

    private long ackTimeout = StateChangeApiAckTracker.DEFAULT_ACK_TIMEOUT;

    public StateChangeApiAckTrackerManager(Class<E> requestTypes)
    {
        this.requestTypes = requestTypes;
        ackTrackers = new EnumMap<>(requestTypes);
        createAckTrackers();
    }

    private void createAckTrackers()
    {
        for (E requestType : requestTypes.getEnumConstants())
        {
            StateChangeApiAckTracker tracker = new StateChangeApiAckTracker();
            tracker.setAckTimeout(ackTimeout);
            ackTrackers.put(requestType, tracker);
        }
    }

    /**
     * Sets how long, in milliseconds, each tracker waits for an ack.
     */
    public synchronized void setAckTimeout(long ackTimeout)
    {
        this.ackTimeout = ackTimeout;
        for (StateChangeApiAckTracker tracker : ackTrackers.values())
            tracker.setAckTimeout(ackTimeout);
    }

    /**
     * Notes that a request of this type was sent.
     */
    public synchronized void requestSent(E requestType)
    {
        ackTrackers.get(requestType).requestSent();
    }

    /**
     * @return whether a received event of this type answers a request we sent.
     */
    public synchronized boolean isReceivedMessageAnAck(E requestType)
    {
        return ackTrackers.get(requestType).isReceivedMessageAnAck();
    }

    /**
     * Stops the trackers and replaces them with new ones, forgetting every
     * unanswered request.
     */
    public synchronized void resetAckTrackers()
    {
        for (StateChangeApiAckTracker tracker : ackTrackers.values())
            tracker.stop();
        createAckTrackers();
    }
}
