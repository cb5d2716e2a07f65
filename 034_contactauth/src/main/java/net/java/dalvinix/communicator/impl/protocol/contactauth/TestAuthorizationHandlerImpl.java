/*
 * Tests how AuthorizationHandlerImpl decides between ACCEPT and REJECT across combinations of the
 * block-external and BG-contacts settings, the same-BG flag, LDAP matches and contact-list
 * creation errors. beforeTest replaces the activator's static service getters with mocks and a
 * real DummyConfigurationService. It also makes ThreadUtils.startThread and
 * SwingUtilities.invokeLater run their work inline, so the contact-creation work finishes before
 * processAuthorisationRequest returns. Each test builds a handler, writes properties to the user
 * config, calls processAuthorisationRequest and checks the response and the createMetaContact
 * calls. The static mocks opened in beforeTest must be closed in after, or the next test cannot
 * open them again.
 */
package net.java.dalvinix.communicator.impl.protocol.contactauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListException;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.ExtendedContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.managecontact.ManageContactService;
import net.java.dalvinix.communicator.service.protocol.AuthorizationRequest;
import net.java.dalvinix.communicator.service.protocol.AuthorizationResponse;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.DummyConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.ThreadUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Tests how {@link AuthorizationHandlerImpl} accepts or rejects
 * authorisation requests and creates the matching contacts.
 *
 */
@ExtendWith(MockitoExtension.class)
public final class TestAuthorizationHandlerImpl
{
    /**
     * The requesting contact; beforeTest stubs its address and protocol provider, and these become
     * the arguments createMetaContact is verified with.
     */
    @Mock
    Contact mockContact;
    @Mock
    AuthorizationRequest mockAuthorizationRequest;
    /**
     * A real in-memory config rather than a mock, so properties a test sets are read back by the
     * handler on every call; JUnit Jupiter creates a fresh test instance per test, so settings do
     * not carry over between tests.
     */
    ConfigurationService configurationService =
        new DummyConfigurationService();
    @Mock
    MetaContactListService mockMetaContactListService;
    /**
     * Only sources of this extended type are queried by the handler's LDAP lookup, and only once a
     * test adds it to contactSourceServices.
     */
    @Mock
    ExtendedContactSourceService mockContactSourceService;
    @Mock
    SourceContact mockSourceContact;
    @Mock
    ManageContactService mockAddContactService;
    @Mock
    ProtocolProviderService protocolProvider;
    @Mock
    MetaContactGroup metaContactGroup;
    @Mock
    ResourceManagementService mockResourceManagementService;
    boolean caughtExceptionOnThread;

    final String CONTACT_ADDRESS = "contactaddress";

    /**
     * Returned by the mocked getContactSources and empty unless a test adds to it; with no sources
     * nothing can end the lookup wait, so any test that reaches the LDAP lookup this way spends
     * the full 5 s timeout and gets no matches.
     */
    private List<ContactSourceService> contactSourceServices;
    private MockedStatic<AuthorizationActivator> authorizationActivatorMockedStatic;
    private MockedStatic<SwingUtilities> swingUtilitiesMockedStatic;
    private MockedStatic<ThreadUtils> threadUtilsMockedStatic;

    @BeforeEach
    public void beforeTest()
    {
        caughtExceptionOnThread = false;
        contactSourceServices = new ArrayList<>();
        authorizationActivatorMockedStatic =
            Mockito.mockStatic(AuthorizationActivator.class);
        swingUtilitiesMockedStatic =
            Mockito.mockStatic(SwingUtilities.class);
        threadUtilsMockedStatic =
            Mockito.mockStatic(ThreadUtils.class);
        authorizationActivatorMockedStatic
            .when(AuthorizationActivator::getContactSources).
            thenReturn(contactSourceServices);
        authorizationActivatorMockedStatic
            .when(AuthorizationActivator::getMetaContactListService).
            thenReturn(mockMetaContactListService);
        authorizationActivatorMockedStatic
            .when(AuthorizationActivator::getAddContactService).
            thenReturn(mockAddContactService);
        authorizationActivatorMockedStatic.
            when(AuthorizationActivator::getConfigurationService).
            thenReturn(configurationService);
        authorizationActivatorMockedStatic.
            when(AuthorizationActivator::getResources).
            thenReturn(mockResourceManagementService);
        // Runs the thread body on the calling thread instead of starting it, so
        // createMatchingContact's lookup and window work finish before processAuthorisationRequest
        // returns and verifications already see their effects.
        threadUtilsMockedStatic
            .when(() -> ThreadUtils.startThread(any(Thread.class)))
            .thenAnswer(invocationOnMock -> {
                Thread t = invocationOnMock.getArgument(0);
                t.run();
                return null;
            });
        // invokeLater likewise runs its runnable immediately on the test thread, so the
        // add-contact window steps happen inline too.
        swingUtilitiesMockedStatic
            .when(() -> SwingUtilities.invokeLater(any(Runnable.class)))
            .thenAnswer(invocationOnMock -> {
                Runnable t = invocationOnMock.getArgument(0);
                t.run();
                return null;
            });
        swingUtilitiesMockedStatic
            .when(() -> SwingUtilities.invokeAndWait(any(Runnable.class)))
            .thenAnswer(invocationOnMock -> {
                Runnable t = invocationOnMock.getArgument(0);
                t.run();
                return null;
            });
        // Lenient because the reject paths never reach acceptContact and so never read the
        // provider or root group; MockitoExtension's strict stubbing would otherwise fail those
        // tests for unnecessary stubs.
        lenient().when(mockContact.getAddress()).thenReturn(CONTACT_ADDRESS);
        lenient().when(mockContact.getProtocolProvider()).thenReturn(protocolProvider);
        lenient().when(mockMetaContactListService.getRoot()).thenReturn(metaContactGroup);
    }

    @AfterEach
    public void after()
    {
        // Static mocks stay registered on this thread until closed; leaving one open makes the
        // next test's mockStatic for the same class fail.
        authorizationActivatorMockedStatic.close();
        swingUtilitiesMockedStatic.close();
        threadUtilsMockedStatic.close();
    }

    /**
     * With blocking off the request is accepted without any LDAP check; BG contacts default to
     * off, so createMatchingContact still runs its lookup inline, waits out the 5 s timeout over
     * no sources, sees 0 matches and stops.
     */
    @Test
    public void testAutoAccept()
    {
        AuthorizationHandlerImpl authorizationHandlerImpl =
            new AuthorizationHandlerImpl();
        configurationService.user().
            setProperty("net.java.dalvinix.communicator.impl.protocol.contactauth." +
                    "BLOCK_AUTH_EXT_CHAT",
                    false);
        AuthorizationResponse response =
            authorizationHandlerImpl.processAuthorisationRequest(
                mockAuthorizationRequest,
                mockContact,
                false);
        assertEquals(AuthorizationResponse.ACCEPT, response);
        verify(mockMetaContactListService).createMetaContact(protocolProvider,
            metaContactGroup, CONTACT_ADDRESS);
    }

    /**
     * Blocking on, BG on and same BG: acceptFromSameBG alone accepts, no LDAP lookup is made, and
     * createMatchingContact returns at once because BG contacts are enabled.
     */
    @Test
    public void testAutoAcceptForBGContact()
    {
        AuthorizationHandlerImpl authorizationHandlerImpl =
            new AuthorizationHandlerImpl();
        configurationService.user().
            setProperty("net.java.dalvinix.communicator.impl.protocol.contactauth." +
                    "BLOCK_AUTH_EXT_CHAT",
                    true);
        configurationService.user().
            setProperty("net.java.dalvinix.communicator." +
                    "BG_CONTACTS_ENABLED",
                    true);
            AuthorizationResponse response =
                authorizationHandlerImpl.processAuthorisationRequest(
                    mockAuthorizationRequest,
                    mockContact,
                    true);
        assertEquals(AuthorizationResponse.ACCEPT, response);
        verify(mockMetaContactListService).createMetaContact(protocolProvider,
            metaContactGroup, CONTACT_ADDRESS);
    }

    /**
     * isContactInSameBG is true but BG contacts are disabled, so it does not count; the LDAP
     * lookup over no sources times out empty, giving REJECT and no createMetaContact call.
     */
    @Test
    public void testRejectWhenNoBGContactsBlockingExternalAndNoLdapContact()
    {
        AuthorizationHandlerImpl authorizationHandlerImpl =
            new AuthorizationHandlerImpl();
        configurationService.user().
            setProperty("net.java.dalvinix.communicator.impl.protocol.contactauth" +
                    ".BLOCK_AUTH_EXT_CHAT",
                true);
        configurationService.user().
            setProperty("net.java.dalvinix.communicator" +
                    ".BG_CONTACTS_ENABLED",
                false);
        AuthorizationResponse response =
            authorizationHandlerImpl.processAuthorisationRequest(
                mockAuthorizationRequest,
                mockContact,
                true);
        assertEquals(AuthorizationResponse.REJECT, response);
        verify(mockMetaContactListService, never())
            .createMetaContact(protocolProvider, metaContactGroup,
                CONTACT_ADDRESS);
    }

    /**
     * Blocking on and BG off, so acceptance rests only on the single source's query yielding at
     * least one contact for the address.
     */
    @Test
    public void testAcceptWhenLDAPContactFound() throws InterruptedException
    {
        AuthorizationHandlerImpl authorizationHandlerImpl =
            new AuthorizationHandlerImpl();
        configurationService.user().
            setProperty("net.java.dalvinix.communicator.impl.protocol.contactauth" +
                    ".BLOCK_AUTH_EXT_CHAT",
                true);
        configurationService.user().
            setProperty("net.java.dalvinix.communicator" +
                    ".BG_CONTACTS_ENABLED",
                false);
        contactSourceServices.add(mockContactSourceService);

        MockContactQuery mockLDAPContactQuery =
            new MockContactQuery(mockSourceContact);
        // Every queryContactSource call returns this same query object, both the acceptance lookup
        // and the one in createMatchingContact.
        Mockito.when(mockContactSourceService.queryContactSource(any(Pattern.class))).thenReturn(mockLDAPContactQuery);
        AuthorizationResponse response =
            authorizationHandlerImpl.processAuthorisationRequest(
                mockAuthorizationRequest,
                mockContact,
                false);
        Thread.sleep(5000);
        assertEquals(AuthorizationResponse.ACCEPT, response);
        // We expect two calls to query the contact source
        // 1st to find matching contact
        // 2nd to create the meta contact
        verify(mockContactSourceService, times(2)).queryContactSource(any(Pattern.class));
    }

    /**
     * Error code 3 is caught inside acceptContact and only logged as an existing contact, so the
     * handler still returns ACCEPT; the throw comes before createMatchingContact, so no LDAP
     * lookup follows.
     */
    @Test
    public void testAcceptWhenAcceptContactFailedWithAlreadyExist()
    {
        AuthorizationHandlerImpl authorizationHandlerImpl =
            new AuthorizationHandlerImpl();
        configurationService.user().
            setProperty("net.java.dalvinix.communicator.impl.protocol.contactauth" +
                    ".BLOCK_AUTH_EXT_CHAT",
                false);
        configurationService.user().
            setProperty("net.java.dalvinix.communicator.BG_CONTACTS_ENABLED",
                false);

        // Error code 3: the contact already exists
        when(mockMetaContactListService.createMetaContact(any(), any(),
            anyString())).thenThrow(new MetaContactListException("Error",
            3));
        AuthorizationResponse response =
            authorizationHandlerImpl.processAuthorisationRequest(
                mockAuthorizationRequest,
                mockContact,
                false);
        assertEquals(AuthorizationResponse.ACCEPT, response);
        verify(mockMetaContactListService).createMetaContact(protocolProvider,
            metaContactGroup, CONTACT_ADDRESS);
    }

    @Test
    public void testRejectWhenAcceptContactFailedWithNetworkError()
    {
        AuthorizationHandlerImpl authorizationHandlerImpl =
            new AuthorizationHandlerImpl();
        configurationService.user().
            setProperty("net.java.dalvinix.communicator.impl.protocol.contactauth" +
                    ".BLOCK_AUTH_EXT_CHAT",
                false);
        configurationService.user().
            setProperty("net.java.dalvinix.communicator.BG_CONTACTS_ENABLED",
                false);
        // Any code other than 3 is rethrown by acceptContact, and processAuthorisationRequest
        // turns that into REJECT after the single creation attempt.
        when(mockMetaContactListService.createMetaContact(any(), any(),
            anyString())).thenThrow(new MetaContactListException("Network Error",
            2));
        AuthorizationResponse response =
            authorizationHandlerImpl.processAuthorisationRequest(
                mockAuthorizationRequest,
                mockContact,
                false);
        assertEquals(AuthorizationResponse.REJECT, response);
        verify(mockMetaContactListService).createMetaContact(protocolProvider,
            metaContactGroup, CONTACT_ADDRESS);
    }

    /**
     * Accepted by the same-BG rule, yet the creation failure still decides the outcome: REJECT
     * after exactly one createMetaContact attempt, with no LDAP lookup made.
     */
    @Test
    public void testRejectWhenAcceptForBGContactFailedWithNetworkError()
    {
        AuthorizationHandlerImpl authorizationHandlerImpl =
            new AuthorizationHandlerImpl();
        configurationService.user().
            setProperty("net.java.dalvinix.communicator.impl.protocol.contactauth." +
                    "BLOCK_AUTH_EXT_CHAT",
                    true);
        configurationService.user().
            setProperty("net.java.dalvinix.communicator." +
                    "BG_CONTACTS_ENABLED",
                    true);
        when(mockMetaContactListService.createMetaContact(any(), any(),
            anyString()))
            .thenThrow(new MetaContactListException("Network Error",
                2));
        AuthorizationResponse response =
            authorizationHandlerImpl.processAuthorisationRequest(
                mockAuthorizationRequest,
                mockContact,
                true);
        assertEquals(AuthorizationResponse.REJECT, response);
        verify(mockMetaContactListService).createMetaContact(protocolProvider,
            metaContactGroup, CONTACT_ADDRESS);
    }
}
