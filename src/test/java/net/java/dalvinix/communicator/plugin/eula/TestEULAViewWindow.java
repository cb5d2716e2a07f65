/*
 * Shows the EULA view window with JMockit-mocked configuration and the real resource service. On
 * the event thread it checks that exactly one EULAFrame is showing and that its first tabbed pane
 * has two tabs with the expected titles. It also checks that a second show request returns the
 * same window object. The li rule of the stylesheet a new HTMLEditorKit returns is checked for no
 * left padding, which shows the window kept its rules local. tearDown disposes the window found,
 * if any.
 */
package net.java.dalvinix.communicator.plugin.eula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTMLEditorKit;

import mockit.Expectations;
import mockit.Mocked;

import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;

import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.After;
import org.junit.Test;

/**
 * "View terms" (the WISPA viewTerms action) opens the tabbed terms window,
 * built from the shipped strings, once.
 */
public class TestEULAViewWindow
{
    @Mocked ConfigurationService configService;
    @Mocked ScopedConfigurationService global;
    @Mocked ScopedConfigurationService user;

    /**
     * Assigned on the event thread by findTermsWindow and read in tearDown; it stays null if the
     * test failed before the window was found.
     */
    private Window window;

    @After
    public void tearDown() throws Exception
    {
        if (window != null)
            SwingUtilities.invokeAndWait(window::dispose);
    }

    @Test
    public void viewTermsOpensTheTabbedWindow() throws Exception
    {
        ServiceMap serviceMap = new ServiceMap();
        serviceMap.put("ConfigurationService", configService);
        serviceMap.put("ResourceManagementService", new ResourceManagementServiceImpl());
        new UtilActivatorExpectations(serviceMap);
        ConfigurationServiceExpectations.record(configService, global, user);
        new Expectations()
        {{
            // No CDAP: the app's own terms and the privacy statement.
            global.getString("net.java.dalvinix.communicator.plugin.cdap.URL");
            // minTimes = 0 lets the test pass whether or not the window reads this key; the null
            // result is the no-CDAP case the tab count below depends on.
            result = null; minTimes = 0;
        }};

        SwingUtilities.invokeAndWait(EULAFrame::showEULAViewWindow);
        // Searched on the event thread, where the window was built and shown.
        SwingUtilities.invokeAndWait(() -> window = findTermsWindow());
        assertTrue(window != null && window.isShowing());

        JTabbedPane tabs = findTabs(window);
        // Exactly two tabs is the no-CDAP layout; the titles come from the real resource service,
        // so a changed string fails here.
        assertEquals(2, tabs.getTabCount());
        assertEquals("License agreement", tabs.getTitleAt(0));
        assertEquals("Privacy statement", tabs.getTitleAt(1));
        // The window's style rules stay in its own panes, out of the sheet all HTML panes share.
        assertNull(new HTMLEditorKit().getStyleSheet().getRule("li")
                       .getAttribute(CSS.Attribute.PADDING_LEFT));

        // A second request brings the same window forward.
        SwingUtilities.invokeAndWait(EULAFrame::showEULAViewWindow);
        // findTermsWindow also asserts that only one terms window is showing, so a second frame
        // opened by the repeat request fails too.
        SwingUtilities.invokeAndWait(() -> assertSame(window, findTermsWindow()));
    }

    /**
     * Scans all windows. A second showing EULAFrame fails the assertTrue at once, and the method
     * returns null when none is showing.
     */
    private static Window findTermsWindow()
    {
        Window found = null;
        for (Window w : Window.getWindows())
        {
            if (w instanceof EULAFrame && w.isShowing())
            {
                assertTrue("one terms window", found == null);
                found = w;
            }
        }
        return found;
    }

    /**
     * Depth-first; it returns the first JTabbedPane in component order, or null if the tree holds
     * none.
     */
    private static JTabbedPane findTabs(Container container)
    {
        for (Component c : container.getComponents())
        {
            if (c instanceof JTabbedPane)
                return (JTabbedPane) c;
            if (c instanceof Container)
            {
                JTabbedPane tabs = findTabs((Container) c);
                if (tabs != null)
                    return tabs;
            }
        }
        return null;
    }
}
