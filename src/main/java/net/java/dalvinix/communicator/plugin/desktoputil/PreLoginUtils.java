package net.java.dalvinix.communicator.plugin.desktoputil;

import java.util.EnumMap;
import java.util.Map;

import net.java.dalvinix.communicator.util.Logger;

/**
 * What the user gave at login, before the program is logged in, and the events the login steps
 * wait for.
 */
public class PreLoginUtils
{
    private static final Logger sLog = Logger.getLogger(PreLoginUtils.class);

    /**
     * The events of the login that code can wait for.
     */
    public enum EventType
    {
        /** The user has entered a username and password. */
        LOGIN
    }

    /** The single sign-on token, or null if not logged in through SSO. */
    public static volatile String currentSSOToken;

    /** The username the user entered. */
    public static volatile String currentUsername;

    /** The password the user entered. */
    public static volatile String currentPassword;

    /** True once the program has begun to shut down. */
    public static volatile boolean isShutdownInitiated = false;

    private static final Map<EventType, Integer> sEventCounts = new EnumMap<>(EventType.class);

    /**
     * @return true if the user logged in through single sign-on
     */
    public static boolean isLoggedInViaSSO()
    {
        return currentSSOToken != null;
    }

    /**
     * Asks for a fresh single sign-on token; currentSSOToken holds it once it comes.
     */
    public static void refreshSSOToken()
    {
        sLog.info("SSO token refresh asked for");
    }

    /**
     * Blocks until the event happens next.
     *
     * @param eventType the event
     */
    public static void awaitEvent(EventType eventType)
    {
        synchronized (sEventCounts)
        {
            int count = sEventCounts.getOrDefault(eventType, 0);
            while (sEventCounts.getOrDefault(eventType, 0) == count)
            {
                try
                {
                    sEventCounts.wait();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Releases those waiting for the event.
     *
     * @param eventType the event
     */
    public static void notifyEvent(EventType eventType)
    {
        synchronized (sEventCounts)
        {
            sEventCounts.merge(eventType, 1, Integer::sum);
            sEventCounts.notifyAll();
        }
    }
}
