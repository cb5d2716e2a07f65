package net.java.dalvinix.communicator.service.protocol;

/**
 * Tells of waiting voicemail messages.
 */
public interface OperationSetMessageWaiting extends OperationSet
{
    /**
     * Sets the count of waiting messages of another kind (e.g. faxes), which is added to the
     * voicemail count, and tells the message waiting listeners.
     *
     * @param count the number of waiting messages
     */
    void totalMessagesAndFireNotification(int count);
}
