package net.java.dalvinix.communicator.service.contactlist;

/**
 * A person in the contact list: the protocol contacts that stand for the same person, merged.
 */
public interface MetaContact
{
}
