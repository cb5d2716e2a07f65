package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventListener;

/**
 * Told of file transfer requests and of transfers created.
 */
public interface FileTransferListener
    extends EventListener
{
    /**
     * A contact asked to send a file.
     *
     * @param event the event
     */
    void fileTransferRequestReceived(FileTransferRequestEvent event);

    /**
     * The thumbnail of a request was received.
     *
     * @param event the event
     */
    void fileTransferRequestThumbnailUpdate(FileTransferRequestEvent event);

    /**
     * A request was cancelled by the sender.
     *
     * @param event the event
     */
    void fileTransferRequestCanceled(FileTransferRequestEvent event);

    /**
     * A request was rejected.
     *
     * @param event the event
     */
    void fileTransferRequestRejected(FileTransferRequestEvent event);

    /**
     * A transfer was created.
     *
     * @param event the event
     */
    void fileTransferCreated(FileTransferCreatedEvent event);
}
