package net.java.dalvinix.communicator.service.protocol;

import net.java.dalvinix.communicator.service.protocol.event.FileTransferListener;

/**
 * Sends and receives files.
 */
public interface OperationSetFileTransfer
    extends OperationSet
{
    /**
     * Sends a file to a contact.
     *
     * @param toContact the contact
     * @param filePath the path of the file
     * @param uid the ID to give the transfer
     * @return the transfer
     * @throws OperationFailedException if it fails
     */
    FileTransfer sendFile(Contact toContact, String filePath, String uid)
        throws OperationFailedException;

    /**
     * Accepts an incoming file transfer request.
     *
     * @param uid the ID of the request
     */
    void acceptFileTransfer(String uid);

    /**
     * Cancels a file transfer or rejects a request.
     *
     * @param uid the ID of the transfer or request
     */
    void cancelFileTransfer(String uid);

    /**
     * Adds a listener for file transfers.
     *
     * @param listener the listener
     */
    void addFileTransferListener(FileTransferListener listener);

    /**
     * Removes a listener for file transfers.
     *
     * @param listener the listener
     */
    void removeFileTransferListener(FileTransferListener listener);
}
