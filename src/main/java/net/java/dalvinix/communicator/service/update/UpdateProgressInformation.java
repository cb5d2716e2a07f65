package net.java.dalvinix.communicator.service.update;

/**
 * How far the download of an update has got. Sent to the front end in an
 * UPDATE_PROGRESS_INFO motion.
 */
public class UpdateProgressInformation
{
    private final long mSize;

    private final long mTransferredSize;

    private final UpdateDownloadState mUpdateDownloadState;

    private final UpdateState mUpdateState;

    /**
     * @param size the size of the download in bytes
     * @param transferredSize the bytes downloaded so far
     * @param updateDownloadState the state of the download
     * @param updateState whether the update being downloaded is forced
     */
    public UpdateProgressInformation(long size,
                                     long transferredSize,
                                     UpdateDownloadState updateDownloadState,
                                     UpdateState updateState)
    {
        mSize = size;
        mTransferredSize = transferredSize;
        mUpdateDownloadState = updateDownloadState;
        mUpdateState = updateState;
    }

    public long getSize()
    {
        return mSize;
    }

    public long getTransferredSize()
    {
        return mTransferredSize;
    }

    public UpdateDownloadState getUpdateDownloadState()
    {
        return mUpdateDownloadState;
    }

    public UpdateState getUpdateState()
    {
        return mUpdateState;
    }

    @Override
    public String toString()
    {
        return "UpdateProgress[" + mTransferredSize + "/" + mSize + ", " +
               mUpdateDownloadState + ", " + mUpdateState + "]";
    }
}
