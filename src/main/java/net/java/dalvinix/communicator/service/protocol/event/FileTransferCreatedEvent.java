package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;
import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A file transfer was created.
 */
public class FileTransferCreatedEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    private final Date timestamp;

    /**
     * Creates an event.
     *
     * @param fileTransfer the transfer
     * @param timestamp when it was created
     */
    public FileTransferCreatedEvent(FileTransfer fileTransfer, Date timestamp)
    {
        super(fileTransfer);
        this.timestamp = timestamp;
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
     * Returns when it was created.
     *
     * @return the time
     */
    public Date getTimestamp()
    {
        return timestamp;
    }
}
