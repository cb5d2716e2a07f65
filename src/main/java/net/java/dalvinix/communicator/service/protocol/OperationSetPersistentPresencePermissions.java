package net.java.dalvinix.communicator.service.protocol;

/**
 * Tells whether groups of the contact list can be edited.
 */
public interface OperationSetPersistentPresencePermissions
    extends OperationSet
{
    /**
     * Whether a group is read-only.
     *
     * @param group the group
     * @return whether it is
     */
    boolean isReadOnly(ContactGroup group);
}
