package net.java.dalvinix.communicator.impl.commportal;

import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;

/**
 * How long the server is asked to hold a long poll. Each poll the server ends empty-handed lets
 * the timeout grow; a poll cut short by a socket timeout makes it shrink, and stops it growing for
 * an hour. Shrinking below where it stood before its last increase takes it back to the initial
 * value.
 */
public class CommPortalCometTimeout
{
    private static final Logger sLog = Logger.getLogger(CommPortalCometTimeout.class);

    private static final String CONFIG_PREFIX = "net.java.dalvinix.communicator.impl.commportal.comet.";

    private static final int DEFAULT_INITIAL_POLL = 120000;

    private static final int DEFAULT_INCREMENT = 30000;

    private static final int DEFAULT_DECREMENT = 10000;

    private static final int DEFAULT_MIN_POLL = 60000;

    private static final int DEFAULT_MAX_POLL = 300000;

    /** How long growth pauses after a socket timeout. */
    private static final long GROWTH_PAUSE_MS = 3600000L;

    private final int mInitialPoll;

    private final int mIncrement;

    private final int mDecrement;

    private final int mMinPoll;

    private final int mMaxPoll;

    private int mTimeout;

    /** The timeout before its last increase. */
    private int mPreviousTimeout;

    /** When the last socket timeout was, or 0 if there has been none. */
    private long mLastDecreaseTime = 0L;

    /**
     * @param configService the configuration to read the limits from; may be null for the
     * defaults
     */
    public CommPortalCometTimeout(ConfigurationService configService)
    {
        mInitialPoll = getInt(configService, "initialpoll", DEFAULT_INITIAL_POLL);
        mIncrement = getInt(configService, "increment", DEFAULT_INCREMENT);
        mDecrement = getInt(configService, "decrement", DEFAULT_DECREMENT);
        mMinPoll = getInt(configService, "minpoll", DEFAULT_MIN_POLL);
        mMaxPoll = getInt(configService, "maxpoll", DEFAULT_MAX_POLL);
        mTimeout = mInitialPoll;
        mPreviousTimeout = mInitialPoll;
    }

    private static int getInt(ConfigurationService configService, String name, int defaultValue)
    {
        return configService == null ? defaultValue :
            configService.global().getInt(CONFIG_PREFIX + name, defaultValue);
    }

    /**
     * @return the timeout in milliseconds
     */
    public synchronized int getTimeout()
    {
        return mTimeout;
    }

    /**
     * The server ended a poll with no data: the timeout grows, unless growth is paused.
     */
    public synchronized void onServerTimeout()
    {
        if (mLastDecreaseTime != 0L &&
            getSystemTimeMillis() - mLastDecreaseTime <= GROWTH_PAUSE_MS)
        {
            sLog.debug("Comet timeout growth paused at " + mTimeout);
            return;
        }

        int newTimeout = Math.min(mTimeout + mIncrement, mMaxPoll);
        if (newTimeout != mTimeout)
        {
            mPreviousTimeout = mTimeout;
            mTimeout = newTimeout;
            sLog.debug("Comet timeout grown to " + mTimeout);
        }
    }

    /**
     * A poll was cut short by a socket timeout: the timeout shrinks and growth pauses.
     */
    public synchronized void onCometSocketTimeout()
    {
        mLastDecreaseTime = getSystemTimeMillis();
        int newTimeout = mTimeout - mDecrement;
        if (mTimeout > mInitialPoll && newTimeout < mPreviousTimeout)
        {
            newTimeout = mInitialPoll;
        }
        mTimeout = Math.max(newTimeout, mMinPoll);
        sLog.debug("Comet timeout shrunk to " + mTimeout);
    }

    /**
     * @return the time now in milliseconds
     */
    long getSystemTimeMillis()
    {
        return System.currentTimeMillis();
    }
}
