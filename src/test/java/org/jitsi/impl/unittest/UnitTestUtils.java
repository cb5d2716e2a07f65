package org.jitsi.impl.unittest;

import java.util.ArrayList;
import java.util.List;

/**
 * Waits for the named threads that the code under test starts.
 */
public class UnitTestUtils
{
    /**
     * @return the live threads of exactly this name.
     */
    public static List<Thread> getNamedThreads(String name)
    {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.isAlive() && name.equals(thread.getName()))
                threads.add(thread);
        }
        return threads;
    }

    /**
     * Waits until each live thread of this name has ended.
     */
    public static void waitForNamedThread(String name)
        throws InterruptedException
    {
        for (Thread thread : getNamedThreads(name))
            thread.join();
    }

    /**
     * Waits at most timeoutMillis for each live thread of this name to end.
     */
    public static void waitForNamedThreadWithTimeout(String name, long timeoutMillis)
        throws InterruptedException
    {
        for (Thread thread : getNamedThreads(name))
            thread.join(timeoutMillis);
    }

    /**
     * Waits until no live thread has this name.
     */
    public static void waitForNoThreadsMatchingName(String name)
        throws InterruptedException
    {
        List<Thread> threads;
        while (!(threads = getNamedThreads(name)).isEmpty())
            threads.get(0).join();
    }
}
