package net.java.dalvinix.communicator.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Tracks the state-change requests of one kind sent to an outside API, so an
 * event that the API sends back within the timeout can be told apart as the
 * answer (ack) to our own request.
 */
public class StateChangeApiAckTracker
{
    /**
     * How long, in milliseconds, an ack is waited for unless set otherwise.
     */
    static final long DEFAULT_ACK_TIMEOUT = 1500;

    private long ackTimeout = DEFAULT_ACK_TIMEOUT;

    /**
     * When each unanswered request was sent, oldest first.
     */
    private final Deque<Long> sentTimes = new ArrayDeque<>();

    public synchronized void setAckTimeout(long ackTimeout)
    {
        this.ackTimeout = ackTimeout;
    }

    /**
     * Notes that a request was sent.
     */
    public synchronized void requestSent()
    {
        sentTimes.addLast(System.currentTimeMillis());
    }

    /**
     * @return whether a received state-change event answers a request sent
     * within the timeout; that request then counts as answered.
     */
    public synchronized boolean isReceivedMessageAnAck()
    {
        long oldest = System.currentTimeMillis() - ackTimeout;
        while (!sentTimes.isEmpty() && sentTimes.peekFirst() < oldest)
            sentTimes.removeFirst();
        return sentTimes.pollFirst() != null;
    }

    /**
     * Forgets the unanswered requests.
     */
    public synchronized void stop()
    {
        sentTimes.clear();
    }
}
