/*
 * Starts a job framework with a recording WISPA service and a mocked Jabber provider, then drives
 * the notifier by calling the registration listener it adds to that provider. Every check reads
 * what the recording service was told, through lastState, which returns only the most recent
 * ConnectionState pushed. The timing checks follow from the DELAY property, set to 500 ms before
 * start. tearDown stops the framework that the test assigned to mJobs.
 */
package net.java.dalvinix.communicator.plugin.connectionstatedisplayer;

import static net.java.dalvinix.communicator.impl.unittest.JobFramework.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.awt.Color;
import java.util.*;

import net.java.dalvinix.communicator.impl.netaddr.NetaddrActivator;
import net.java.dalvinix.communicator.impl.threading.ThreadingActivator;
import net.java.dalvinix.communicator.impl.unittest.JobFramework;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.ConnectionState;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.junit.After;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleContext;

/**
 * The connection state job: the chat account losing its registration
 * pushes the state to the front end at once and shows the warning after the
 * configured delay; regaining it pushes the state again and shows nothing.
 */
public class TestConnectionStateJob
{
    /**
     * Held in a field so that tearDown can stop the framework the test started.
     */
    private JobFramework mJobs;

    @After
    public void tearDown() throws Exception
    {
        mJobs.stop();
    }

    @Test
    public void testConnectionStateJob() throws Exception
    {
        mJobs = new JobFramework("connectionstate");
        // Set in user config before start so the notifier reads 500 ms. Two checks follow from it:
        // the warning comes no sooner than 500 ms after the loss, and the 1000 ms quiet period
        // after regaining is twice this value.
        mJobs.config.user().setProperty("plugin.connectionstatedisplayer.DELAY", 500);
        RecordingWispa wispa = new RecordingWispa();

        // The chat account, signed in.
        ProtocolProviderService jabber = mock(ProtocolProviderService.class);
        AccountID account = mock(AccountID.class);
        when(account.isEnabled()).thenReturn(true);
        when(jabber.getAccountID()).thenReturn(account);
        when(jabber.getProtocolName()).thenReturn(ProtocolNames.JABBER);
        when(jabber.getProtocolDisplayName()).thenReturn(ProtocolNames.JABBER);
        when(jabber.getRegistrationState()).thenReturn(RegistrationState.REGISTERED);

        // Registers WISPA, class of service and the Jabber provider as services beside the
        // activators. The notifier finds the provider through the registry and attaches the
        // listener that the captor picks up next.
        BundleContext context = mJobs.start(mJobs.core(), new UtilActivator(), new ThreadingActivator(),
            register(WISPAService.class, wispa,
                     ClassOfServiceService.class, mock(ClassOfServiceService.class),
                     ProtocolProviderService.class, jabber),
            new DesktopUtilActivator(), new NetaddrActivator(),
            new ConnectionStateNotifierActivator());
        ArgumentCaptor<RegistrationStateChangeListener> listener =
            ArgumentCaptor.forClass(RegistrationStateChangeListener.class);
        // The 20 s timeout gives the activators time to come up. The captured listener is the only
        // path by which the test feeds registration changes in.
        verify(jabber, timeout(20000)).addRegistrationStateChangeListener(listener.capture());
        waitFor("signed-in state pushed", () -> lastState(wispa) != null
                                               && !lastState(wispa).chatDisconnected);
        // Counted from here: a slow start may have let the start's own warning through.
        int warned = wispa.errors().size();

        // Lost: pushed, warned about after the delay.
        long lost = System.currentTimeMillis();
        listener.getValue().registrationStateChanged(new RegistrationStateChangeEvent(
            jabber, RegistrationState.REGISTERED, RegistrationState.CONNECTION_FAILED, 0, null));
        waitFor("lost state pushed", () -> lastState(wispa).chatDisconnected);
        assertFalse(lastState(wispa).callsDisconnected);
        // The warning counts only once the error count passes the baseline in warned. The next
        // line requires it to arrive at least the configured 500 ms after the loss.
        waitFor("warning", () -> wispa.errors().size() > warned);
        assertTrue(System.currentTimeMillis() - lost >= 500);
        assertEquals(UtilActivator.getResources().getI18NString(
            "plugin.sipregistrationnotifier.MESSAGE.CONNECTION_ISSUE"),
            wispa.errors().get(warned).getMessage());

        // Regained: pushed, and no further warning within twice the delay.
        listener.getValue().registrationStateChanged(new RegistrationStateChangeEvent(
            jabber, RegistrationState.CONNECTION_FAILED, RegistrationState.REGISTERED, 0, null));
        waitFor("regained state pushed", () -> !lastState(wispa).chatDisconnected);
        // Polls every 50 ms for 1000 ms and requires the count to stay at warned + 1. A warning
        // still pending from the loss, not dropped on regaining, would raise it here.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end)
        {
            assertEquals(warned + 1, wispa.errors().size());
            Thread.sleep(50);
        }

        // A second chat provider coming and going leaves the first one tracked: losing it is
        // still pushed.
        ProtocolProviderService other = mock(ProtocolProviderService.class);
        when(other.getProtocolName()).thenReturn(ProtocolNames.JABBER);
        when(other.getAccountID()).thenReturn(account);
        // A second provider with the same account is registered and at once unregistered. The loss
        // event that follows must still be pushed for jabber, so removing the other provider must
        // not end tracking of the first.
        context.registerService(ProtocolProviderService.class, other, null).unregister();
        listener.getValue().registrationStateChanged(new RegistrationStateChangeEvent(
            jabber, RegistrationState.REGISTERED, RegistrationState.CONNECTION_FAILED, 0, null));
        // Checked with no waitFor, so this relies on the push happening within the listener call
        // itself.
        assertTrue(lastState(wispa).chatDisconnected);

        // A level set before the banner's panel is built colours the panel when it is built.
        waitFor("banner registered", () -> context.getServiceReference(PluginComponent.class) != null);
        // Fetched as the registered PluginComponent and cast. setLevel is called before
        // getComponent, and the background must then match the fixed colour.
        ConnectionStateNotificationComponent banner = (ConnectionStateNotificationComponent)
            context.getService(context.getServiceReference(PluginComponent.class));
        banner.setLevel(ConnectionStateNotificationComponent.Level.error);
        assertEquals(new Color(0xd65c5c), banner.getComponent().getBackground());
    }

    /**
     * Returns null while nothing has been pushed. The signed-in wait depends on that null, because
     * it may start before the first push.
     */
    private static ConnectionState lastState(RecordingWispa wispa)
    {
        List<ConnectionState> states = wispa.told(ConnectionState.class);
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }
}
