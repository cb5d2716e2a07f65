package net.java.dalvinix.communicator.util;

/**
 * Backs off from a server that fails: the first error allows an instant retry, each later one a
 * wait that starts at the initial backoff and doubles up to a number of times. A success clears
 * the errors.
 */
public class ServerBackoff
{
    private static final Logger sLog = Logger.getLogger(ServerBackoff.class);

    private final String mName;

    private final int mMaxNumberFailureDoubles;

    private final long mInitialFailBackoff;

    /** Errors since the last success. */
    private int mNumErrors = 0;

    /**
     * @param name the name of the backoff, for the logs
     * @param maxNumberFailureDoubles how many times the wait may double
     * @param initialFailBackoff the first wait in milliseconds
     */
    public ServerBackoff(String name, int maxNumberFailureDoubles, long initialFailBackoff)
    {
        mName = name;
        mMaxNumberFailureDoubles = maxNumberFailureDoubles;
        mInitialFailBackoff = initialFailBackoff;
    }

    /**
     * Counts an error.
     */
    public synchronized void onError()
    {
        mNumErrors++;
        sLog.debug(mName + ": error " + mNumErrors + ", backoff " + getBackOffTime());
    }

    /**
     * Clears the errors.
     */
    public synchronized void onSuccess()
    {
        if (mNumErrors != 0)
        {
            sLog.debug(mName + ": success after " + mNumErrors + " errors");
        }
        mNumErrors = 0;
    }

    /**
     * @return true if a wait is due before the next try
     */
    public synchronized boolean shouldWait()
    {
        return mNumErrors > 1;
    }

    /**
     * @return the wait due before the next try in milliseconds, or -1 for none
     */
    public synchronized long getBackOffTime()
    {
        if (mNumErrors <= 1)
        {
            return -1;
        }
        return mInitialFailBackoff << Math.min(mNumErrors - 2, mMaxNumberFailureDoubles);
    }

    /**
     * @return true if the wait has doubled as often as it may
     */
    public synchronized boolean hasHitMaxDoubles()
    {
        return mNumErrors - 2 >= mMaxNumberFailureDoubles;
    }

    @Override
    public String toString()
    {
        return "ServerBackoff[" + mName + "]";
    }
}
