/*
 * Integration test that starts the core, GUI and GlobalDisplayDetails activators in a
 * JobFramework, with AnalyticsService registered as a Mockito mock. It first checks the names
 * given when no account exists. It then registers a mocked ProtocolProviderService whose account
 * ID carries a DISPLAY_NAME property and checks that the name switches to it. Finally it polls
 * hasLabel over the main frame's component tree until a label shows that name.
 */
package net.java.dalvinix.communicator.impl.globaldisplaydetails;

import static net.java.dalvinix.communicator.impl.unittest.JobFramework.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.awt.Component;
import java.awt.Container;
import java.util.*;

import javax.swing.JLabel;

import net.java.dalvinix.communicator.impl.credentialsstorage.CredentialsStorageActivator;
import net.java.dalvinix.communicator.impl.gui.AbstractUIServiceImpl;
import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.threading.ThreadingActivator;
import net.java.dalvinix.communicator.impl.unittest.JobFramework;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * The user's own name: with no account giving one it is the user's number;
 * an account with a display name that signs in gives it, and the main
 * window's account panel shows it.
 */
public class TestGlobalDisplayDetailsJob
{
    private JobFramework mJobs;

    @After
    public void tearDown() throws Exception
    {
        mJobs.stop();
    }

    @Test
    public void testAccountPanelShowsTheUsersName() throws Exception
    {
        mJobs = new JobFramework("displaydetails");
        BundleContext context = mJobs.start(mJobs.core(), new UtilActivator(),
            new ThreadingActivator(), new CredentialsStorageActivator(),
            register(AnalyticsService.class, mock(AnalyticsService.class)),
            new DesktopUtilActivator(), new GlobalDisplayDetailsActivator(), new GuiActivator());
        GlobalDisplayDetailsService details =
            ServiceUtils.getService(context, GlobalDisplayDetailsService.class);
        // With no account the display name is empty, and the name-or-number falls back to
        // JobFramework.DN.
        assertEquals("", details.getGlobalDisplayName());
        assertEquals(DN, details.getGlobalDisplayNameOrNumber());

        Map<String, String> properties = new HashMap<>();
        properties.put(ProtocolProviderFactory.DISPLAY_NAME, "Alice Smith");
        ProtocolProviderService provider = mock(ProtocolProviderService.class);
        when(provider.getAccountID()).thenReturn(
            new AccountID(DN + "@127.0.0.1", properties, ProtocolNames.SIP, "127.0.0.1") {});
        context.registerService(ProtocolProviderService.class.getName(), provider, null);

        // No wait comes before this assertion, so the service must already have picked up the
        // provider by the time registerService returns.
        assertEquals("Alice Smith", details.getGlobalDisplayNameOrNumber());
        Container frame = ((AbstractUIServiceImpl) ServiceUtils.getService(context, UIService.class))
            .getMainFrame();
        // The account panel is updated after registration rather than immediately, so this polls
        // the component tree instead of checking once.
        waitFor("name in the account panel", () -> hasLabel(frame, "Alice Smith"));
    }

    /**
     * Depth-first search that returns true at the first JLabel whose text equals text, recursing
     * into every Container. A JLabel is itself a Container, so its children are searched too.
     */
    private static boolean hasLabel(Container container, String text)
    {
        for (Component component : container.getComponents())
        {
            if ((component instanceof JLabel && text.equals(((JLabel) component).getText()))
                || (component instanceof Container && hasLabel((Container) component, text)))
            {
                return true;
            }
        }
        return false;
    }
}
