package net.java.dalvinix.communicator.service.protocol;

/**
 * Persistent presence in which contacts can be created empty and filled in
 * afterwards.
 */
public interface OperationSetUpdatablePersistentPresence
    extends OperationSetPersistentPresence
{
    /**
     * Creates an empty contact.
     *
     * @return the address of the new contact
     */
    String createContact();
}
