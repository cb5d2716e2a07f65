package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A file transfer progressed.
 */
public class FileTransferProgressEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    private final long timestamp;

    private final long progress;

    /**
     * Creates an event.
     *
     * @param fileTransfer the transfer
     * @param timestamp when it happened (ms since the epoch)
     * @param progress the bytes transferred so far
     */
    public FileTransferProgressEvent(FileTransfer fileTransfer, long timestamp, long progress)
    {
        super(fileTransfer);
        this.timestamp = timestamp;
        this.progress = progress;
    }

    /**
     * Returns the transfer.
     *
     * @return the transfer
     */
    public FileTransfer getFileTransfer()
    {
        return (FileTransfer) getSource();
    }

    /**
     * Returns the bytes transferred so far.
     *
     * @return the number of bytes
     */
    public long getProgress()
    {
        return progress;
    }

    /**
     * Returns when it happened.
     *
     * @return the time (ms since the epoch)
     */
    public long getTimestamp()
    {
        return timestamp;
    }
}
