package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.*;

/**
 * The status of a file transfer changed.
 */
public class FileTransferStatusChangeEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    /** The transfer is being prepared. */
    public static final int PREPARING = 0;

    /** The transfer is waiting for the other side. */
    public static final int WAITING = 1;

    /** The transfer is in progress. */
    public static final int IN_PROGRESS = 2;

    /** The transfer completed. */
    public static final int COMPLETED = 3;

    /** The transfer failed. */
    public static final int FAILED = 4;

    /** The transfer was cancelled. */
    public static final int CANCELED = 5;

    /** The transfer was refused. */
    public static final int REFUSED = 6;

    private final int oldStatus;

    private final int newStatus;

    private final String reason;

    /**
     * Creates an event.
     *
     * @param fileTransfer the transfer
     * @param oldStatus the status before
     * @param newStatus the status now
     * @param reason the reason, may be null
     */
    public FileTransferStatusChangeEvent(FileTransfer fileTransfer, int oldStatus,
                                         int newStatus, String reason)
    {
        super(fileTransfer);
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
        this.reason = reason;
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
     * Returns the status before the change.
     *
     * @return the old status
     */
    public int getOldStatus()
    {
        return oldStatus;
    }

    /**
     * Returns the status after the change.
     *
     * @return the new status
     */
    public int getNewStatus()
    {
        return newStatus;
    }

    /**
     * Returns the reason.
     *
     * @return the reason, may be null
     */
    public String getReason()
    {
        return reason;
    }
}
