/*
 * Unit tests for AuthorizationHandlerImpl.processAuthorisationRequest, built on JMockit.
 * beforeTest fakes AuthorizationActivator so the handler is given a per-test list of contact
 * sources, mocked contact-list, add-contact and resource services, and a real in-memory
 * DummyConfigurationService. It also makes SwingUtilities run posted work inline. Each test sets
 * the BLOCK_AUTH_EXT_CHAT and BG_CONTACTS_ENABLED properties, and may add contact sources or stub
 * createMetaContact to throw. It then checks the response code, the reason and the
 * createMetaContact calls made. Two tests use contact source queries that finish on other threads,
 * so they depend on elapsed time.
 */
package net.java.dalvinix.communicator.impl.protocol.contactauth;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListException;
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
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.DummyConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public final class TestAuthorizationHandlerImpl
{

    AuthorizationHandlerImpl authorizationHandlerImpl;
    @Mocked
    Contact mockContact;

    /**
     * Default AuthorizationRequest.
     */
    @Mocked
    AuthorizationRequest mockAuthorizationRequest;

    /**
     * A working in-memory configuration, not a mock, so the properties each test sets through
     * user() are what the faked getConfigurationService returns to the handler.
     */
    ConfigurationService configurationService = new DummyConfigurationService();

    @Mocked
    MetaContactListService mockMetaContactListService;

    @Mocked
    ExtendedContactSourceService mockContactSourceService;

    @Mocked
    ContactQueryStatusEvent mockContactQueryStatusEvent;

    List<ContactQueryListener> contactQueryListeners = new ArrayList<>();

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

    /**
     * Mocked, so ConfigurationUtils does not reach for services that do not exist in the test.
     */
    @Mocked
    ConfigurationUtils configurationUtils;

    @Mocked
    ResourceManagementService mockResourceManagementService;

    SourceContact sourceContact;

    boolean caughtExceptionOnThread;

    final String CONTACT_ADDRESS = "contactaddress";

    /**
     * Rebuilt before every test and returned by the faked getContactSources. The fake reads the
     * field on each call, so sources a test adds after setup are still seen.
     */
    private List<ContactSourceService> contactSourceServices;

    @SuppressWarnings("unchecked")
    @Before
    public void beforeTest() {
        caughtExceptionOnThread = false;

        contactSourceServices = new ArrayList<ContactSourceService>();

        // Each fake method reads the test's fields when it is called, so it returns the current
        // values rather than copies taken when the MockUp was created.
        new MockUp<AuthorizationActivator>(){
            @Mock public List<ContactSourceService> getContactSources() {
                return contactSourceServices;
            }

            @Mock public MetaContactListService getMetaContactListService() {
                return mockMetaContactListService;
            }

            @Mock public ManageContactService getAddContactService() {
                return mockAddContactService;
            }

            @Mock public ConfigurationService getConfigurationService() {
                return configurationService;
            }

            @Mock public ResourceManagementService getResources() {
                return mockResourceManagementService;
            }
        };

        // Runs each Runnable at once on the calling thread, so work passed to invokeLater or
        // invokeAndWait has finished before that call returns, and tests need no event-thread
        // wait.
        new MockUp<SwingUtilities>()
        {
            @Mock
            public void invokeLater(Runnable r)
            {
                r.run();
            }

            @Mock
            public void invokeAndWait(Runnable r)
            {
                r.run();
            }
        };

        new Expectations()
        {{
            // minTimes=0 makes this stub optional, so tests whose path never reads the address
            // don't fail. The returned value is the one the verifications expect as
            // createMetaContact's third argument.
            mockContact.getAddress(); result = CONTACT_ADDRESS; minTimes=0;
        }};


        // Built after the fakes are installed, so any activator or Swing calls made during
        // construction already reach them.
        authorizationHandlerImpl = new AuthorizationHandlerImpl();
    }

    /**
     * With external chat blocking off, the request is accepted with no reason and a meta contact
     * is created for the contact's address.
     */
    @Test
    public void testAutoAccept()
    {
        configurationService.user().setProperty(
            "net.java.dalvinix.communicator.impl.protocol.contactauth.BLOCK_AUTH_EXT_CHAT", false);

        AuthorizationResponse response = authorizationHandlerImpl.processAuthorisationRequest(
            mockAuthorizationRequest, mockContact, false);

        Assert.assertEquals(
            AuthorizationResponse.ACCEPT,
            response.getResponseCode()
            );
        Assert.assertNull(
            response.getReason());

        new Verifications()
        {{
           // A Verifications block with no count requires at least one matching call, so this
           // fails if the contact was never created.
           mockMetaContactListService.createMetaContact(protocolProvider, metaContactGroup,
               CONTACT_ADDRESS);
        }};

    }

    /**
     * Blocking is on, but BG contacts are enabled and the third argument is true, so the request
     * is still accepted and the contact is created.
     */
    @Test
    public void testAutoAcceptForBGContact()
    {
        configurationService.user().setProperty(
            "net.java.dalvinix.communicator.impl.protocol.contactauth.BLOCK_AUTH_EXT_CHAT", true);
        configurationService.user().setProperty(
            "net.java.dalvinix.communicator.BG_CONTACTS_ENABLED", true);

        AuthorizationResponse response = authorizationHandlerImpl.processAuthorisationRequest(mockAuthorizationRequest,
            mockContact, true);

        Assert.assertEquals(
            AuthorizationResponse.ACCEPT,
            response.getResponseCode());
        Assert.assertNull(
            response.getReason());

        new Verifications() {
            {
                mockMetaContactListService
                    .createMetaContact(protocolProvider, metaContactGroup, CONTACT_ADDRESS);
            }
        };
    }

    /**
     * Same blocking setup, but BG contacts are disabled and no contact source is registered, so no
     * lookup can find the contact and the request is rejected without a reason.
     */
    @Test
    public void testRejectWhenNoBGContactsBlockingExternalAndNoLdapContact()
    {
        configurationService.user().setProperty(
            "net.java.dalvinix.communicator.impl.protocol.contactauth.BLOCK_AUTH_EXT_CHAT", true);

        configurationService.user().setProperty(
            "net.java.dalvinix.communicator.BG_CONTACTS_ENABLED", false);

        AuthorizationResponse response = authorizationHandlerImpl.processAuthorisationRequest(mockAuthorizationRequest,
            mockContact, true);

        Assert.assertEquals(
            AuthorizationResponse.REJECT,
            response.getResponseCode());
        Assert.assertNull(
            response.getReason());

        new Verifications() {
            {
                mockMetaContactListService
                    .createMetaContact(protocolProvider, metaContactGroup, CONTACT_ADDRESS);
                // minTimes = 0 relaxes the check to allow no call at all, so this test constrains
                // only the returned response.
                minTimes = 0;
            }
        };
    }

    @Test
    public void testAcceptWhenLDAPContactFound() throws InterruptedException
    {
        configurationService.user().setProperty(
            "net.java.dalvinix.communicator.impl.protocol.contactauth.BLOCK_AUTH_EXT_CHAT", true);

        configurationService.user().setProperty(
            "net.java.dalvinix.communicator.BG_CONTACTS_ENABLED", false);

        // Registers one source so the lookup has something to query. Without it the list stays
        // empty, as in the reject test above.
        contactSourceServices.add(mockContactSourceService);


        MockContactQuery mockLDAPContactQuery = new MockContactQuery(mockSourceContact);

        new Expectations()
        {{
                mockContactSourceService.queryContactSource((Pattern) any);
                result = mockLDAPContactQuery;
                // times = 2 fails the test unless queryContactSource is called exactly twice by
                // the end of the test, including calls made on other threads during the sleep.
                times = 2;
        }};

        AuthorizationResponse response = authorizationHandlerImpl
                .processAuthorisationRequest(mockAuthorizationRequest, mockContact, false);

        // Give the contact source query time to complete before checking the result
        Thread.sleep(5000);

        Assert.assertEquals(
            AuthorizationResponse.ACCEPT,
            response.getResponseCode());
        Assert.assertNull(
            response.getReason());
    }

    /**
     * Checks that a lookup started by an earlier request does not end the current request's wait
     * for its own lookup.
     */
    @Test
    public void testOtherLookupDoesNotEndRequestWait()
    {
        // Two sources, so the creator thread's lookup from the first request reports twice at
        // 300 ms, before this request's own match arrives at 1000 ms.
        contactSourceServices.add(mockContactSourceService);
        contactSourceServices.add(mockContactSourceService);
        new Expectations()
        {{
            mockContactSourceService.queryContactSource((Pattern) any);
            // The Delegate chooses a result per call from the calling thread's name, so lookups on
            // the creator thread and the request's own lookup receive different queries.
            result = new Delegate<ContactQuery>()
            {
                ContactQuery queryContactSource(Pattern query)
                {
                    return Thread.currentThread().getName().startsWith("Personal Contact creator")
                        ? new MockContactQuery(null, 300)
                        : new MockContactQuery(mockSourceContact, 1000);
                }
            };
        }};

        configurationService.user().setProperty(
            "net.java.dalvinix.communicator.impl.protocol.contactauth.BLOCK_AUTH_EXT_CHAT", false);
        // Blocking is off for this first request, so it takes the accept path that starts the
        // creator-thread lookup. Its response is not checked.
        authorizationHandlerImpl.processAuthorisationRequest(mockAuthorizationRequest, mockContact, false);
        // Blocking is switched on before the second request, so it must wait for a lookup match.
        // ACCEPT shows that the earlier lookup's empty reports did not end that wait.
        configurationService.user().setProperty(
            "net.java.dalvinix.communicator.impl.protocol.contactauth.BLOCK_AUTH_EXT_CHAT", true);

        AuthorizationResponse response = authorizationHandlerImpl
                .processAuthorisationRequest(mockAuthorizationRequest, mockContact, false);

        Assert.assertEquals(AuthorizationResponse.ACCEPT, response.getResponseCode());
    }

    /**
     * Checks that a createMetaContact failure with error code 3 still yields ACCEPT with no
     * reason.
     */
    @Test
    public void testAcceptWhenAcceptContactFailedWithAlreadyExist()
    {
        configurationService.user().setProperty(
            "net.java.dalvinix.communicator.impl.protocol.contactauth.BLOCK_AUTH_EXT_CHAT", false);

        configurationService.user().setProperty(
            "net.java.dalvinix.communicator.BG_CONTACTS_ENABLED", false);

        new Expectations() {
            {
                mockMetaContactListService
                    .createMetaContact((ProtocolProviderService) any, (MetaContactGroup) any, anyString);
                // Thrown for any arguments. The verification below still requires the call to have
                // been attempted with the contact's address.
                result = new MetaContactListException("Error",
                    3);
            }
        };

        AuthorizationResponse response = authorizationHandlerImpl.processAuthorisationRequest(mockAuthorizationRequest,
            mockContact, false);

        Assert.assertEquals(
            AuthorizationResponse.ACCEPT,
            response.getResponseCode());
        Assert.assertNull(
            response.getReason());

        new Verifications()
        {{
                mockMetaContactListService
                    .createMetaContact(protocolProvider, metaContactGroup, CONTACT_ADDRESS);
            }};
    }

    /**
     * A failure with error code 2 instead turns the response into REJECT, with the error carried
     * as its reason.
     */
    @Test
    public void testRejectWhenAcceptContactFailedWithNetworkError()
    {
        configurationService.user().setProperty(
            "net.java.dalvinix.communicator.impl.protocol.contactauth.BLOCK_AUTH_EXT_CHAT", false);

        configurationService.user().setProperty(
            "net.java.dalvinix.communicator.BG_CONTACTS_ENABLED", false);

        new Expectations() {
            {
                mockMetaContactListService
                    .createMetaContact((ProtocolProviderService) any, (MetaContactGroup) any, anyString);
                result = new MetaContactListException("Network Error",
                    2);
            }
        };

        AuthorizationResponse response = authorizationHandlerImpl.processAuthorisationRequest(mockAuthorizationRequest,
            mockContact, false);

        Assert.assertEquals(
            AuthorizationResponse.REJECT,
            response.getResponseCode());
        // The reason joins the message and the code. Message "Network Error" with code 2 gives
        // "Network Error - error code 2".
        Assert.assertEquals("Network Error - error code 2",
            response.getReason());

        new Verifications()
        {{
               mockMetaContactListService
                   .createMetaContact(protocolProvider, metaContactGroup, CONTACT_ADDRESS);
            }};
    }
    /**
     * The same code 2 failure, but on the path with blocking on, BG contacts enabled and the third
     * argument true. The error is reported in the same format.
     */
    @Test
    public void testRejectWhenAcceptForBGContactFailedWithNetworkError()
    {
        configurationService.user().setProperty(
            "net.java.dalvinix.communicator.impl.protocol.contactauth.BLOCK_AUTH_EXT_CHAT", true);

        configurationService.user().setProperty(
            "net.java.dalvinix.communicator.BG_CONTACTS_ENABLED", true);

        new Expectations() {
            {
                mockMetaContactListService
                    .createMetaContact((ProtocolProviderService) any, (MetaContactGroup) any, anyString);
                result = new MetaContactListException("Network Error",
                    2);
            }
        };

        AuthorizationResponse response = authorizationHandlerImpl.processAuthorisationRequest(mockAuthorizationRequest,
            mockContact, true);

        Assert.assertEquals(
            AuthorizationResponse.REJECT,
            response.getResponseCode());
        Assert.assertEquals(
            "Network Error - error code 2",
            response.getReason());

        new Verifications()
        {{
                mockMetaContactListService
                    .createMetaContact(protocolProvider, metaContactGroup, CONTACT_ADDRESS);
            }};
    }
}
