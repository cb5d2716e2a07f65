package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Date;
import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * A file transfer was requested, cancelled or rejected.
 */
public class FileTransferRequestEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    private final IncomingFileTransferRequest request;

    private final Date timestamp;

    /**
     * Creates an event.
     *
     * @param fileTransferOpSet the operation set
     * @param request the request
     * @param timestamp when it happened
     */
    public FileTransferRequestEvent(OperationSetFileTransfer fileTransferOpSet,
                                    IncomingFileTransferRequest request,
                                    Date timestamp)
    {
        super(fileTransferOpSet);
        this.request = request;
        this.timestamp = timestamp;
    }

    /**
     * Returns the request.
     *
     * @return the request
     */
    public IncomingFileTransferRequest getRequest()
    {
        return request;
    }

    /**
     * Returns when it happened.
     *
     * @return the time
     */
    public Date getTimestamp()
    {
        return timestamp;
    }
}
