package net.java.dalvinix.communicator.impl.commportal;

import java.util.Deque;

import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.util.ServerBackoff;

import org.apache.http.client.HttpClient;

/**
 * One queue of CommPortal work (foreground, background or upload): its items, the HTTP client
 * they use, the backoff they share and the thread that works through them.
 */
public interface WorkType
{
    /**
     * @return the queue of work items, the one being worked on at its head
     */
    Deque<WorkItem> getWorkQueue();

    /**
     * @return the backoff shared by the items of this queue
     */
    ServerBackoff getBackoff();

    /**
     * Tells each queued item that has a network error callback of a network error, drops those
     * items, and backs off.
     *
     * @param error the network error
     */
    void onNetworkError(CPNetworkError error);

    /**
     * Adds an item to the end of the queue and wakes the thread.
     *
     * @param workItem the item
     */
    void addWorkItem(WorkItem workItem);

    /**
     * @return the HTTP client the items use
     */
    HttpClient getHttpClient();

    /**
     * Wakes the thread to look at the queue again.
     */
    void notifyThread();

    /**
     * Stops the thread taking work until it is woken.
     */
    void pause();

    /**
     * Stops the thread for good.
     */
    void close();

    /**
     * Lets a paused thread take work again.
     */
    void wake();
}
