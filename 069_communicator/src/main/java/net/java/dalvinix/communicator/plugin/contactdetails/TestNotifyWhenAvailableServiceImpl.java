/*
 * Unit tests for NotifyWhenAvailableServiceImpl, run with JMockit mocks in place of the contact
 * list, UI, protocol and window classes. setUp puts the mocked services in a ServiceMap, makes the
 * details-window factory return the mocked window, and records optional expectations under which
 * the IM contact is not yet available for calls. The first test checks that starting and stopping
 * a watch toggles isContactBeingWatched and registers one presence listener. The second test
 * captures that listener and fires an "available" event. It then checks that the user is alerted,
 * and that closing the alert window ends the watch.
 */
package net.java.dalvinix.communicator.plugin.contactdetails;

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
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestNotifyWhenAvailableServiceImpl
{
    @Mocked
    MetaContactListService mclService;

    @Mocked
    UIService uiService;

    @Mocked
    MetaContact mockMetaContact;

    @Mocked
    Contact mockImContact;

    @Mocked
    ProtocolProviderService mockPps;

    @Mocked
    OperationSetPersistentPresence mockOpSet;

    @Mocked
    ContactPresenceStatusChangeEvent mockPresenceEvt;

    @Mocked
    WindowEvent mockWindowEvt;

    /**
     * Class initialization is stubbed out so the static initializer of the real window class does
     * not run during the tests.
     */
    @Mocked(stubOutClassInitialization=true)
    ContactDetailsWindow mockWindow;

    private ServiceMap serviceMap;

    private NotifyWhenAvailableServiceImpl nwaService;

    @Before
    public void setUp()
    {
        initDependencies();
        // initDependencies must run first, so that serviceMap already holds both mocked services
        // when it is handed over here.
        new ContactDetailsActivatorExpectations(serviceMap);

        // Stub out static method in ContactDetailsWindow
        new MockUp<ContactDetailsWindow>()
        {
            // Every call to the static factory yields the same mockWindow, so later verifications
            // can name that exact instance.
            @Mock
            ContactDetailsWindow createContactDetailsWindow(
                Frame parentFrame,
                MetaContact metaContact,
                ContactDisplayerType displayerType)
            {
                return mockWindow;
            }
        };

        new Expectations()
        {{
            mockImContact.getProtocolProvider();
            result = mockPps;
            // minTimes = 0 makes each recorded call optional, so a test that never reaches it
            // still passes.
            minTimes = 0;

            mockPps.getProtocolName();
            result = "Jabber";
            minTimes = 0;

            mockPps.getOperationSet(OperationSetPersistentPresence.class);
            result = mockOpSet;
            minTimes = 0;

            // Makes contact initially unavailable for calls
            mockImContact.getPresenceStatus().isAvailableForCalls();
            result = false;
            minTimes = 0;

            mockMetaContact.getIMContact();
            result = mockImContact;
            minTimes = 0;

            mclService.findMetaContactByContact(mockImContact);
            result = mockMetaContact;
            minTimes = 0;
        }};

        // Built after the expectations so the service under test only ever sees the mocked
        // collaborators.
        nwaService = new NotifyWhenAvailableServiceImpl();
    }

    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(mclService);
        serviceMap.put(uiService);
    }

    @Test
    public void testWatchAndStopWatchingContact()
    {
        // A fresh service watches nothing, so the contact must not be reported before
        // startWatchingContact.
        Assert.assertFalse(nwaService.isContactBeingWatched(mockImContact));

        nwaService.startWatchingContact(mockImContact);

        new Verifications()
        {{
            // Registers presence listener
            mockOpSet.addContactPresenceStatusListener(
                (ContactPresenceStatusListener) any);
            // Exactly one listener is registered on the contact's persistent-presence operation
            // set.
            times = 1;
        }};

        Assert.assertTrue(nwaService.isContactBeingWatched(mockImContact));

        nwaService.stopWatchingContact(mockImContact);

        Assert.assertFalse(nwaService.isContactBeingWatched(mockImContact));
    }

    @Test
    public void testAlertWhenContactBecomesAvailable()
    {
        nwaService.startWatchingContact(mockImContact);

        // withCapture fills this list with the listener the service registered, so the test can
        // call it directly.
        final List<ContactPresenceStatusListener> presenceListeners
            = new ArrayList<ContactPresenceStatusListener>();
        new Verifications()
        {{
            // Registers presence listener
            mockOpSet.addContactPresenceStatusListener(
                (ContactPresenceStatusListener) withCapture(presenceListeners));
            times = 1;
        }};
        Assert.assertEquals(1, presenceListeners.size());
        ContactPresenceStatusListener presenceListener
            = presenceListeners.get(0);

        Assert.assertTrue(nwaService.isContactBeingWatched(mockImContact));

        // Simulates contact becoming available
        new Expectations()
        {{
            mockPresenceEvt.getSourceContact();
            result = mockImContact;
            minTimes = 0;

            mockImContact.getPresenceStatus().isAvailableForCalls();
            result = true;
            minTimes = 0;
        }};
        // Drives the service's own callback as if the protocol had reported the status change.
        presenceListener.contactPresenceStatusChanged(mockPresenceEvt);

        final List<WindowListener> windowListeners
            = new ArrayList<WindowListener>();
        new Verifications()
        {{
            // Alerts the user with the details window
            uiService.alertWindow(mockWindow);
            // The alert must use the window returned by the stubbed factory, and must happen
            // exactly once.
            times = 1;

            // Registers window listener
            mockWindow.addWindowListener((WindowListener) withCapture(
                windowListeners));
            times = 1;
        }};
        Assert.assertEquals(1, windowListeners.size());
        WindowListener windowListener = windowListeners.get(0);

        // Simulates user closing the window
        windowListener.windowClosed(mockWindowEvt);

        Assert.assertFalse(nwaService.isContactBeingWatched(mockImContact));
    }
}
