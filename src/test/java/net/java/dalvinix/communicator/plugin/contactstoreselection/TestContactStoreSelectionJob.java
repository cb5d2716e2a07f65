/*
 * Checks that choosing the desktop address book as the personal contact store loads only that
 * store's account and not the CommPortal contacts account. The test stores an address-book account
 * and the store choice in user config. It then registers a provider factory whose providers are
 * all one Mockito mock, and starts the bundles with that factory among them. `protocols` collects
 * the protocol names of every registered provider to check which stores loaded. The test then
 * captures the registration listener added to the mock and feeds it an UNREGISTERED event, and
 * waits for the recorded error message.
 */
package net.java.dalvinix.communicator.plugin.contactstoreselection;

import static net.java.dalvinix.communicator.impl.unittest.JobFramework.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.util.*;

import net.java.dalvinix.communicator.impl.commportal.CommPortalActivator;
import net.java.dalvinix.communicator.impl.contactlist.ContactlistActivator;
import net.java.dalvinix.communicator.impl.credentialsstorage.CredentialsStorageActivator;
import net.java.dalvinix.communicator.impl.phonenumberutils.PhoneNumberUtilsActivator;
import net.java.dalvinix.communicator.impl.protocol.commportal.CommPortalProtocolActivator;
import net.java.dalvinix.communicator.impl.threading.ThreadingActivator;
import net.java.dalvinix.communicator.impl.unittest.JobFramework;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.junit.After;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The contact store selection job: with the desktop's address book chosen
 * as the contact store, its account is loaded and the CommPortal contacts
 * account is not; when the address book turns out to be unavailable, the
 * user is told so, and where to choose another store.
 */
public class TestContactStoreSelectionJob
{
    /**
     * Protocol name shared by the stored account, the store choice and the factory's registration
     * key; all three must agree for the account to load through this factory.
     */
    private static final String ADDRESS_BOOK = "CSProtocol";

    private JobFramework mJobs;

    @After
    public void tearDown() throws Exception
    {
        // Stops every bundle the framework started, including the factory below.
        mJobs.stop();
    }

    @Test
    public void testOnlyTheChosenStoreIsLoaded() throws Exception
    {
        mJobs = new JobFramework("contactstore");
        mJobs.startCommPortal();
        mJobs.storeCommPortalAccounts();
        // Account node under which the account's properties are stored; the keys below hang off
        // this prefix.
        String node = PREFIX + "impl.protocol.csprotocol.acc1";
        mJobs.config.user().setProperty(node, "acc1");
        mJobs.config.user().setProperty(node + ".USER_ID", DN);
        mJobs.config.user().setProperty(node + ".PROTOCOL_NAME", ADDRESS_BOOK);
        // Chooses the address book as the personal store, which is what keeps the CommPortal
        // contacts provider from loading.
        mJobs.config.user().setProperty(PREFIX + "PERSONAL_CONTACT_STORE", ADDRESS_BOOK);
        // Records what the app sends to the UI, so the error can be read back later.
        RecordingWispa wispa = new RecordingWispa();

        // The desktop's address book (Outlook, Mac Address Book), which is
        // not run here: a provider per account that reports what it is told.
        ProtocolProviderService addressBook = mock(ProtocolProviderService.class);
        // `protocols` reads this name, so the mock must report it to be counted.
        when(addressBook.getProtocolName()).thenReturn(ADDRESS_BOOK);
        // Plays the address-book bundle: it only registers a factory, and has nothing to undo on
        // stop.
        BundleActivator addressBookFactory = new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                // Every account this factory creates gets the same mock provider back.
                ProtocolProviderFactory factory = new ProtocolProviderFactory(context, ADDRESS_BOOK)
                {
                    @Override
                    protected ProtocolProviderService createService(String userID, AccountID id)
                    {
                        // Restubs the mock with the ID of the account being created, so it reports
                        // that account.
                        when(addressBook.getAccountID()).thenReturn(id);
                        return addressBook;
                    }

                    @Override
                    protected AccountID createAccountID(String userID, Map<String, String> properties)
                    {
                        // An empty anonymous subclass is enough to construct an account ID here.
                        return new AccountID(userID, properties, ADDRESS_BOOK, "local") {};
                    }
                };
                // The PROTOCOL property is what lets a lookup by protocol name find this factory.
                context.registerService(ProtocolProviderFactory.class, factory, new Hashtable<>(
                    Map.of(ProtocolProviderFactory.PROTOCOL, ADDRESS_BOOK)));
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        };

        // The factory activator comes after the contact-store selection and contact-list
        // activators in this list.
        BundleContext context = mJobs.start(mJobs.core(), new UtilActivator(),
            new ThreadingActivator(), new CredentialsStorageActivator(),
            register(WISPAService.class, wispa, AnalyticsService.class, mock(AnalyticsService.class)),
            new DesktopUtilActivator(), new CommPortalActivator(), new PhoneNumberUtilsActivator(),
            new ProtocolProviderActivator(), new ContactStoreSelectionActivator(),
            new ContactlistActivator(), addressBookFactory, new CommPortalProtocolActivator());

        // The address book is loaded; the CommPortal contacts are not.
        assertTrue(protocols(context).contains(ADDRESS_BOOK));
        // Absent because the address book was chosen as the personal store.
        assertFalse(protocols(context).contains("CommPortal"));
        // The business-group store loads whatever personal store is chosen.
        assertTrue(protocols(context).contains("BG_CommPortal"));

        // The address book is not available: the user is told.
        ArgumentCaptor<RegistrationStateChangeListener> listener =
            ArgumentCaptor.forClass(RegistrationStateChangeListener.class);
        // Mockito's default verify also demands that the listener was added exactly once.
        verify(addressBook).addRegistrationStateChangeListener(listener.capture());
        // Reports a change from REGISTERING to UNREGISTERED; the reason code is passed through as
        // given.
        listener.getValue().registrationStateChanged(new RegistrationStateChangeEvent(
            addressBook, RegistrationState.REGISTERING, RegistrationState.UNREGISTERED, 8, null));
        // Polls, since the message may be sent from another thread after the event.
        waitFor("error shown", () -> !wispa.errors().isEmpty());
        // Only the first recorded error is checked.
        String message = wispa.errors().get(0).getMessage();
        // The message must open with the unavailable-store text and close with the change-store
        // text from the same resources.
        assertTrue(message, message.startsWith(UtilActivator.getResources().getI18NString(
            "plugin.contactstoreselection.UNEXPECTED_STORE_UNAVAILABLE")));
        assertTrue(message, message.endsWith(UtilActivator.getResources().getI18NString(
            "plugin.contactstoreselection.CHANGE_STORE")));
    }

    /**
     * @return the protocols of the providers loaded
     */
    private static Set<String> protocols(BundleContext context) throws Exception
    {
        // A set, so several providers of one protocol count once.
        Set<String> protocols = new HashSet<>();
        // A null filter returns every registered provider.
        for (ServiceReference<ProtocolProviderService> reference
            : context.getServiceReferences(ProtocolProviderService.class, null))
        {
            protocols.add(context.getService(reference).getProtocolName());
        }
        return protocols;
    }
}
