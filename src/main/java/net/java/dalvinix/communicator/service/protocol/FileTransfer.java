package net.java.dalvinix.communicator.service.protocol;

import java.io.File;

import net.java.dalvinix.communicator.service.protocol.event.FileTransferStatusListener;

/**
 * A file transfer in progress, incoming or outgoing.
 */
public interface FileTransfer
{
    /** The file is being received. */
    int IN = 1;

    /** The file is being sent. */
    int OUT = 2;

    /**
     * Returns the ID of the transfer.
     *
     * @return the ID
     */
    String getID();

    /**
     * Returns the direction of the transfer.
     *
     * @return IN or OUT
     */
    int getDirection();

    /**
     * Returns the local file.
     *
     * @return the file
     */
    File getLocalFile();

    /**
     * Returns the contact the file is exchanged with.
     *
     * @return the contact
     */
    Contact getContact();

    /**
     * Returns the size of the file, in bytes.
     *
     * @return the size
     */
    long getFileSize();

    /**
     * Returns how many bytes have been transferred.
     *
     * @return the number of bytes
     */
    long getTransferedBytes();

    /**
     * Returns the status of the transfer.
     *
     * @return one of the status constants of FileTransferStatusChangeEvent
     */
    int getStatus();

    /**
     * Cancels the transfer.
     */
    void cancel();

    /**
     * Adds a listener for the status of the transfer.
     *
     * @param listener the listener
     */
    void addStatusListener(FileTransferStatusListener listener);

    /**
     * Removes a listener for the status of the transfer.
     *
     * @param listener the listener
     */
    void removeStatusListener(FileTransferStatusListener listener);
}
