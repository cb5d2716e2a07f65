/*
 * Tests the auto-accept path of AuthorizationHandlerImpl with JMockit. The setup swaps the
 * activator's service getters for mocks, makes SwingUtilities.invokeLater run its task at once,
 * and records optional expectations so the contact's address, provider and root group resolve to
 * known values. The test then checks that the request is accepted and that a meta contact is
 * created for that address in the root group.
 */
package net.java.dalvinix.communicator.impl.protocol.contactauth;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactsource.ContactQuery;
import net.java.dalvinix.communicator.service.contactsource.ContactQueryListener;
import net.java.dalvinix.communicator.service.contactsource.ContactQueryStatusEvent;
import net.java.dalvinix.communicator.service.contactsource.ContactReceivedEvent;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.ExtendedContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.managecontact.ManageContactService;
import net.java.dalvinix.communicator.service.protocol.AuthorizationRequest;
import net.java.dalvinix.communicator.service.protocol.AuthorizationResponse;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMockit.class)
public final class TestAuthorizationHandlerImpl
{
    AuthorizationHandlerImpl authorizationHandlerImpl;

    @Mocked
    Contact mockContact;

    @Mocked
    AuthorizationRequest mockAuthorizationRequest;

    @Mocked
    ConfigurationServiceImpl mockConfigurationService;

    @Mocked
    MetaContactListService mockMetaContactListService;

    @Mocked
    ExtendedContactSourceService mockContactSourceService;

    @Mocked
    ContactQuery mockContactQuery;

    @Mocked
    ContactQueryStatusEvent mockContactQueryStatusEvent;

    /**
     * Filled through withCapture with every listener the handler adds to the mocked query, so a
     * test can fire query events itself.
     */
    List<ContactQueryListener> contactQueryListeners = new ArrayList<ContactQueryListener>();

    @Mocked
    ContactReceivedEvent mockContactReceivedEvent;

    @Mocked
    SourceContact mockSourceContact;

    @Mocked
    ManageContactService mockAddContactService;

    @Mocked
    ProtocolProviderService protocolProvider;

    @Mocked
    MetaContactGroup metaContactGroup;

    SourceContact sourceContact;

    boolean caughtExceptionOnThread;

    final String CONTACT_ADDRESS = "contactaddress";

    @Before
    public void beforeTest()
    {
        caughtExceptionOnThread = false;

        // Each mocked activator getter returns one of this class's mocked fields, so the handler
        // under test reaches no real service.
        new MockUp<AuthorizationActivator>()
        {
            @Mock
            public List<ContactSourceService> getContactSources()
            {
                List<ContactSourceService> list = new ArrayList<ContactSourceService>();
                list.add(mockContactSourceService);
                return list;
            }

            @Mock
            public MetaContactListService getMetaContactListService()
            {
                return mockMetaContactListService;
            }

            @Mock
            public ManageContactService getAddContactService()
            {
                return mockAddContactService;
            }

            @Mock
            public ConfigurationService getConfigurationService()
            {
                return mockConfigurationService;
            }
        };

        MockUp<SourceContact> ms = new MockUp<SourceContact>()
        {

        };
        // A mock instance from an empty MockUp, handed out as the contact of every
        // received-contact event.
        sourceContact = ms.getMockInstance();

        // Runs the task on the calling thread, so work the handler posts from its background
        // thread runs without an event dispatch thread.
        new MockUp<SwingUtilities>()
        {
            @Mock
            public void invokeLater(Runnable r)
            {
                r.run();
            }
        };

        // Every expectation here has minTimes = 0. It supplies a result but does not fail the test
        // if the call never happens, for example when the background lookup has not yet run.
        new Expectations()
        {
            {
                mockContactSourceService.queryContactSource("\\Qnull\\E");
                result = mockContactQuery;
                minTimes = 0;

                mockContactQuery
                        .addContactQueryListener(withCapture(contactQueryListeners));
                minTimes = 0;

                mockContactReceivedEvent.getContact();
                result = sourceContact;
                minTimes = 0;

                // Returning null sends the handler down its branch that logs the missing window
                // and saves nothing.
                mockAddContactService.createAddContactWindow((Frame) any,
                        (SourceContact) any);
                result = null;
                minTimes = 0;

                mockContact.getProtocolProvider();
                result = protocolProvider;
                minTimes = 0;

                mockMetaContactListService.getRoot();
                result = metaContactGroup;
                minTimes = 0;

                // The verification below expects this value as the third argument to
                // createMetaContact.
                mockContact.getAddress();
                result = CONTACT_ADDRESS;
                minTimes = 0;
            }
        };

        // Built last because the handler reads the configuration service in a field initialiser,
        // which must see the activator mock installed above.
        authorizationHandlerImpl = new AuthorizationHandlerImpl();
    }

    @Test
    public void testAutoAccept()
    {
        AuthorizationResponse response = authorizationHandlerImpl
                .processAuthorisationRequest(mockAuthorizationRequest,
                        mockContact);

        // The mocked createMetaContact throws no MetaContactListException, so the handler keeps
        // its initial ACCEPT response.
        Assert.assertEquals(AuthorizationResponse.ACCEPT,
                response.getResponseCode());
        new Verifications()
        {
            {
                // Passes only if createMetaContact was called with the mocked provider, the group
                // from getRoot and the address from getAddress.
                mockMetaContactListService.createMetaContact(protocolProvider,
                        metaContactGroup, CONTACT_ADDRESS);
            }
        };
    }
}
