package net.java.dalvinix.communicator.service.protocol;

/**
 * A request from a contact to send the user a file.
 */
public interface IncomingFileTransferRequest
{
    /**
     * Returns the ID of the request.
     *
     * @return the ID
     */
    String getID();

    /**
     * Returns the name of the file.
     *
     * @return the name
     */
    String getFileName();

    /**
     * Returns the size of the file, in bytes.
     *
     * @return the size
     */
    long getFileSize();

    /**
     * Returns the contact sending the file.
     *
     * @return the contact
     */
    Contact getSender();
}
