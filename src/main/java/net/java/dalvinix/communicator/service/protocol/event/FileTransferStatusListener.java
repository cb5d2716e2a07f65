package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventListener;

/**
 * Told when the status of a file transfer changes.
 */
public interface FileTransferStatusListener
    extends EventListener
{
    /**
     * The status of a transfer changed.
     *
     * @param event the event
     */
    void statusChanged(FileTransferStatusChangeEvent event);
}
