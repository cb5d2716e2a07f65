/*
 * Implements the contact-management service by handing each request to a ContactDetailsWindow
 * factory, picking the displayer mode by request: add for a source contact, edit for a meta
 * contact.
 */
package net.java.dalvinix.communicator.plugin.contactdetails;

import java.awt.Frame;

import net.java.dalvinix.communicator.plugin.contactdetails.displayer.ContactDisplayerType;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.managecontact.ManageContactService;
import net.java.dalvinix.communicator.service.managecontact.ManageContactWindow;

public class ManageContactServiceImpl
	implements ManageContactService
{
	public ManageContactWindow
		createAddContactWindow(Frame parentWindow,
		                       SourceContact sourceContact)
	{
		// Builds the window from the source contact in ADD mode; the returned window goes back to
		// the caller unchanged.
		return ContactDetailsWindow
				.createContactDetailsWindowFromSourceContact(parentWindow, sourceContact, ContactDisplayerType.ADD);
	}

	/**
	 * @return allowsMultiFields true (we support multiple fields in contact
	 * details window).
	 */
	@Override
	public boolean supportsMultiFieldContacts()
	{
		return true;
	}

	@Override
	public ManageContactWindow
		createEditContactWindow(Frame parentWindow,
								MetaContact metaContact)
	{
		// Uses the meta-contact factory with EDIT mode, unlike the source-contact factory and ADD
		// mode used for adding.
		return ContactDetailsWindow
			.createMetaContactDetailsWindow(parentWindow, metaContact, ContactDisplayerType.EDIT);
	}
}
