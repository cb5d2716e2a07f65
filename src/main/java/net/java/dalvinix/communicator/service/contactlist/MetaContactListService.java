package net.java.dalvinix.communicator.service.contactlist;

/**
 * The contact list: the contacts of all registered providers, merged into
 * meta contacts in groups.
 */
public interface MetaContactListService
{
}
