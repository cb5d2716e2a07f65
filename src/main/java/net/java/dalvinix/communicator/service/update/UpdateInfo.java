package net.java.dalvinix.communicator.service.update;

/**
 * What an update check found: the running version, the latest version on
 * the update server and whether an update is needed. Sent to the front end in
 * an UPDATE_INFO motion.
 */
public class UpdateInfo
{
    private final String mCurrentVersion;

    private final String mLatestVersion;

    private final UpdateState mUpdateState;

    public UpdateInfo(String currentVersion,
                      String latestVersion,
                      UpdateState updateState)
    {
        mCurrentVersion = currentVersion;
        mLatestVersion = latestVersion;
        mUpdateState = updateState;
    }

    public String getCurrentVersion()
    {
        return mCurrentVersion;
    }

    public String getLatestVersion()
    {
        return mLatestVersion;
    }

    public UpdateState getUpdateState()
    {
        return mUpdateState;
    }

    @Override
    public String toString()
    {
        return "UpdateInfo[" + mCurrentVersion + " -> " + mLatestVersion +
               ", " + mUpdateState + "]";
    }
}
