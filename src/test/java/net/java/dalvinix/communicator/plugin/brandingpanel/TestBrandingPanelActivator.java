/*
 * Starts BrandingPanelActivator against a JMockit-mocked bundle context with recorded
 * expectations, then waits for the event thread. It captures the PluginComponent and the
 * properties passed to registerService, and checks the container and the logo. It then plays a
 * mouse release on the logo on the event thread and expects the mocked Desktop to browse the
 * configured web site. Entries with minTimes = 0 make those lookups optional, so the test does not
 * depend on which of them the activator performs.
 */
package net.java.dalvinix.communicator.plugin.brandingpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Desktop;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;

import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The branding panel job: the logo component is registered for the main
 * window, shows the shipped logo and opens the web site when clicked.
 */
public class TestBrandingPanelActivator
{
    private static final String WEB_SITE_PROPERTY =
        "net.java.dalvinix.communicator.service.gui.APPLICATION_WEB_SITE";

    @Mocked BundleContext context;
    @Mocked ServiceReference<?> reference;
    @Mocked ConfigurationService configService;
    @Mocked ScopedConfigurationService global;
    @Mocked DesktopUtilActivator desktopUtilActivator;
    @Mocked Desktop desktop;

    @Test
    public void logoIsRegisteredAndOpensTheWebSite() throws Exception
    {
        final List<Object> components = new ArrayList<>();
        final List<Dictionary<String, ?>> filters = new ArrayList<>();
        new Expectations()
        {{
            // With no minTimes = 0, getResources must be called at least once; it returns a real
            // resource service, so the logo icon comes from real resources.
            DesktopUtilActivator.getResources();
            result = new ResourceManagementServiceImpl();
            context.getServiceReference(ConfigurationService.class.getName());
            result = reference; minTimes = 0;
            context.getService(reference); result = configService; minTimes = 0;
            configService.global(); result = global; minTimes = 0;
            global.getString(WEB_SITE_PROPERTY); result = "http://www.site.example/"; minTimes = 0;
            Desktop.getDesktop(); result = desktop; minTimes = 0;
        }};

        new BrandingPanelActivator().start(context);
        // The component is made and registered on the event thread.
        SwingUtilities.invokeAndWait(() -> { });

        // An empty invokeAndWait returns only after the tasks queued earlier on the event thread
        // have run, so registration has happened by now.
        new Verifications()
        {{
            context.registerService(PluginComponent.class.getName(),
                                    withCapture(components), withCapture(filters));
            // Exactly one component may be registered.
            times = 1;
        }};
        // The registration properties must place the component in the main window through its
        // container ID.
        assertEquals(Container.CONTAINER_MAIN_WINDOW.getID(),
                     filters.get(0).get(Container.CONTAINER_ID));

        final PluginComponent component = (PluginComponent) components.get(0);
        assertEquals(Container.CONTAINER_MAIN_WINDOW, component.getContainer());
        // Swing components are read and clicked on the event thread.
        SwingUtilities.invokeAndWait(() ->
        {
            JPanel panel = (JPanel) component.getComponent();
            assertTrue(panel.isVisible());
            JLabel logo = (JLabel) panel.getComponent(0);
            assertNotNull(logo.getIcon());
            assertEquals(25, logo.getIcon().getIconHeight());

            // A synthetic release at (1,1) with a click count of one is handed straight to every
            // mouse listener, because no real window dispatches it.
            MouseEvent click = new MouseEvent(logo, MouseEvent.MOUSE_RELEASED,
                System.currentTimeMillis(), 0, 1, 1, 1, false);
            for (MouseListener listener : logo.getMouseListeners())
                listener.mouseReleased(click);
        });

        new Verifications()
        {{
            // The URI is the web site value stubbed in the expectations.
            desktop.browse(new URI("http://www.site.example/")); times = 1;
        }};
    }
}
