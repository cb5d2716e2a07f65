/*
 * Unit test for NotifyWhenAvailableListener, checking that a state change whose source is a
 * contact produces one CONTACTS data notification carrying the matching meta contact.
 */
package net.java.dalvinix.communicator.plugin.wispa.listener;

import javax.swing.event.ChangeEvent;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;

import org.junit.Before;
import org.junit.Test;

public class TestNotifyWhenAvailableListener
{
	/**
	 * Instance of the class to be tested.
	 */
	private static NotifyWhenAvailableListener sListener;

	/**
	 * Mocked service passed to the listener under test.
	 */
	@Mocked
	WISPAService mWISPAService;

	@Mocked
	MetaContactListService mContactListService;

	@Mocked
	ChangeEvent mEvent;

	@Mocked
	Contact mContact;

	@Mocked
	MetaContact mMetaContact;

	@Before
	public void setUp()
	{
		// WISPAActivator is faked so its contact list service getter returns the mocked service,
		// letting the test control which meta contact a contact maps to; it is installed before
		// the listener is built.
		new MockUp<WISPAActivator>()
		{
			@Mock
			public MetaContactListService getMetaContactListService()
			{
				return mContactListService;
			}
		};

		sListener = new NotifyWhenAvailableListener(mWISPAService);
	}

	@Test
	public void testContactUpdated()
	{
		new Expectations()
		{
			{
				mEvent.getSource();
				result = mContact;
				mContactListService.findMetaContactByContact(mContact);
				result = mMetaContact;
			}
		};

		// The event source is the contact, which the mocked list service maps to mMetaContact; the
		// notify call must carry that meta contact, not the contact itself.
		sListener.stateChanged(mEvent);

		new Verifications()
		{
			{
				mWISPAService.notify(WISPANamespace.CONTACTS, WISPAAction.DATA,
						mMetaContact);
				times = 1;
			}
		};
	}
}
