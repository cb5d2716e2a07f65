/*
 * Tests the notify-when-available service by replacing its collaborators with JMockit mocks, so no
 * real presence provider or window is involved. Setup stubs one IM contact that has a Jabber
 * provider with a presence operation set and is not yet available for calls, fakes window
 * creation, and then builds the service. Each test watches the contact, captures the presence
 * listener the service registered on the mocked operation set, and calls it by hand after
 * switching the contact's availability to true. The tests then check whether an alert window was
 * raised and how the window listener changes the watched state.
 */
package net.java.dalvinix.communicator.plugin.contactdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.plugin.contactdetails.displayer.ContactDisplayerType;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.ContactPresenceStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.ContactPresenceStatusListener;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Before;
import org.junit.Test;

public class TestNotifyWhenAvailableServiceImpl
{
    @Mocked MetaContactListService mclService;
    @Mocked UIService uiService;
    @Mocked ConfigurationService configService;
    @Mocked ScopedConfigurationService userConfig;
    @Mocked MetaContact mockMetaContact;
    @Mocked Contact mockImContact;
    @Mocked ProtocolProviderService mockPps;
    @Mocked OperationSetPersistentPresence mockOpSet;
    @Mocked ContactPresenceStatusChangeEvent mockPresenceEvt;
    @Mocked WindowEvent mockWindowEvt;
    /**
     * Every details window the service opens is this mock.
     */
    @Mocked ContactDetailsWindow mockWindow;

    private ServiceMap serviceMap;
    private NotifyWhenAvailableServiceImpl nwaService;

    @Before
    public void setUp()
    {
        // This must run before the activator expectations below, because serviceMap is still null
        // until it is built here.
        initDependencies();
        // Set service instances.
        new ContactDetailsActivatorExpectations(serviceMap);
        // This fake replaces the static window factory, so every alert or view window the service
        // asks for is the mocked window and no real UI is built.
        new MockUp<ContactDetailsWindow>()
        {
            @Mock ContactDetailsWindow createMetaContactDetailsWindow(Frame parentFrame, MetaContact metaContact, ContactDisplayerType displayerType)
            {
                return mockWindow;
            }
        };
        // Each minTimes = 0 makes a recorded call optional, so a test that never reaches a call
        // still passes. Together these stubs let startWatchingContact pass the Jabber check,
        // register its listener and add the contact, which is unavailable, to the watched set.
        new Expectations()
        {{
            mockImContact.getProtocolProvider();
            result = mockPps;
            minTimes = 0;
            mockPps.getProtocolName();
            result = "Jabber";
            minTimes = 0;
            mockPps.getOperationSet(OperationSetPersistentPresence.class);
            result = mockOpSet;
            minTimes = 0;
            mockImContact.getPresenceStatus().isAvailableForCalls();
            result = false;
            minTimes = 0;
            mockMetaContact.getIMContact();
            result = mockImContact;
            minTimes = 0;
            mclService.findMetaContactByContact(mockImContact);
            result = mockMetaContact;
            minTimes = 0;
            configService.user();
            result = userConfig;
            minTimes = 0;
        }};
        // The service is created last because its constructor reads the configuration and contact
        // list services and adds its list listener there.
        nwaService = new NotifyWhenAvailableServiceImpl();
    }

    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(mclService);
        serviceMap.put(uiService);
        serviceMap.put(configService);
    }

    @Test
    public void testWatchAndStopWatchingContact()
    {
        // Watch initialises presence listener
        assertFalse(nwaService.isContactBeingWatched(mockImContact));
        // On this first watch no listener is registered yet, so the "Jabber" provider stub
        // triggers registration with the operation set.
        nwaService.startWatchingContact(mockImContact);

        new Verifications()
        {{
            // Exactly one registration, which proves the presence listener is added once.
            mockOpSet.addContactPresenceStatusListener((ContactPresenceStatusListener) any);
            times = 1;
        }};
        assertTrue(nwaService.isContactBeingWatched(mockImContact));
        nwaService.stopWatchingContact(mockImContact);
        assertFalse(nwaService.isContactBeingWatched(mockImContact));
    }

    @Test
    public void testAlertWhenContactBecomesAvailable_eulaAccepted()
    {
        // PASSWORD_EXPIRED and FORCE_UPDATE are not recorded, so the mock returns false for them,
        // which passes their negated checks.
        new Expectations()
        {{
            userConfig.getBoolean("net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED",
                    false);
            result = true;
            // Stub out this value as true
            userConfig.getBoolean("net.java.dalvinix.communicator.impl.commportal.COS_ALLOWS_MAX_UC",
                    anyBoolean);
            result = true;
        }};

        watchContactAndTriggerAvailablePresence(mockImContact);

        List<WindowListener> windowListeners = new ArrayList<>();
        new Verifications()
        {{
            uiService.alertWindow(mockWindow);
            // capture the window listener
            mockWindow.addWindowListener(withCapture(windowListeners));
        }};
        // One captured listener shows that the alert path ran once and attached its close handler.
        assertEquals(1, windowListeners.size());

        // Now check the window listener
        WindowListener windowListener = windowListeners.get(0);
        // The contact still reports available, so the close handler drops the map entry and stops
        // watching the contact.
        windowListener.windowClosed(mockWindowEvt);
        assertFalse(nwaService.isContactBeingWatched(mockImContact));
    }

    @Test
    public void testAlertWhenContactBecomesAvailable_eulaNotAccepted()
    {
        // EULA has not been accepted
        new Expectations()
        {{
            // With the EULA flag false, the && chain fails on its first term, so the service
            // returns before it creates a window.
            userConfig.getBoolean("net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED",
                    false);
            result = false;
        }};

        watchContactAndTriggerAvailablePresence(mockImContact);

        new Verifications()
        {{
            uiService.alertWindow(mockWindow);
            times = 0;
        }};
    }

    /**
     * Leaves the contact watched and passes it an available presence event through the listener
     * the service registered.
     */
    private void watchContactAndTriggerAvailablePresence(Contact contact)
    {
        // Watching a contact initialises the presence listener
        nwaService.startWatchingContact(contact);

        List<ContactPresenceStatusListener> presenceListeners = new ArrayList<>();
        new Verifications()
        {{
            mockOpSet.addContactPresenceStatusListener(withCapture(presenceListeners));
            times = 1;
        }};
        assertEquals(1, presenceListeners.size());
        ContactPresenceStatusListener presenceListener = presenceListeners.get(0);

        // Should still be being watched as we are not available yet
        assertTrue(nwaService.isContactBeingWatched(contact));
        // These expectations replace the earlier unavailable result, so the listener now sees the
        // watched contact as available while no window is open for it.
        new Expectations()
        {{
            mockPresenceEvt.getSourceContact();
            result = mockImContact;
            minTimes = 0;
            mockImContact.getPresenceStatus().isAvailableForCalls();
            result = true;
            minTimes = 0;
        }};

        // The event's source is the watched contact, so it passes the filter in
        // processPresenceChangeForContact and reaches the EULA and window checks.
        presenceListener.contactPresenceStatusChanged(mockPresenceEvt);
    }
}
