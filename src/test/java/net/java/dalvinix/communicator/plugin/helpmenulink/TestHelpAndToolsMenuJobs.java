package net.java.dalvinix.communicator.plugin.helpmenulink;

import static net.java.dalvinix.communicator.impl.unittest.JobFramework.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.awt.Component;
import java.util.*;

import javax.swing.*;

import net.java.dalvinix.communicator.impl.commportal.CommPortalActivator;
import net.java.dalvinix.communicator.impl.credentialsstorage.CredentialsStorageActivator;
import net.java.dalvinix.communicator.impl.gui.AbstractUIServiceImpl;
import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.threading.ThreadingActivator;
import net.java.dalvinix.communicator.impl.unittest.JobFramework;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.toolsmenuoptions.ToolsMenuOptionsActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelDisplayer;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * The Help and Tools menu jobs, with the GUI and the class of service of
 * the CommPortal stand-in: the Help menu's item opens the help page through
 * the browser panel; the Tools menu holds the CommPortal pages the class of
 * service allows (the conference widget, applications and settings, not the
 * call manager, groups or mobile pages), each opening its page.
 */
public class TestHelpAndToolsMenuJobs
{
    private JobFramework mJobs;

    /** The pages the browser panel is asked for, made for the stand-in. */
    private final List<String> mPages = Collections.synchronizedList(new ArrayList<>());

    private final BrowserPanelDisplayer mDisplayer = mock(BrowserPanelDisplayer.class);

    @After
    public void tearDown() throws Exception
    {
        mJobs.stop();
    }

    @Test
    public void testHelpAndToolsMenus() throws Exception
    {
        mJobs = new JobFramework("helptools");
        mJobs.startCommPortal();
        String cpUrl = "http://127.0.0.1:" + mJobs.cpPort;

        // The browser panel makes the page's URL once it has a token for the
        // browser, and shows the page.
        BrowserPanelService browserPanel = mock(BrowserPanelService.class);
        when(browserPanel.getBrowserPanelDisplayer(any())).thenAnswer(i ->
        {
            mPages.add(((BrowserPanelService.UrlCreator) i.getArgument(0))
                .createUrl(cpUrl, "&Token=t"));
            return mDisplayer;
        });

        BundleContext context = mJobs.start(mJobs.core(), new UtilActivator(),
            new ThreadingActivator(), new CredentialsStorageActivator(),
            register(BrowserPanelService.class, browserPanel,
                     AnalyticsService.class, mock(AnalyticsService.class)),
            new DesktopUtilActivator(), new CommPortalActivator(), new GuiActivator(),
            new HelpMenuLinkActivator(), new ToolsMenuOptionsActivator());
        JMenuBar menuBar = ((AbstractUIServiceImpl) ServiceUtils.getService(context, UIService.class))
            .getMainFrame().getMainMenu();

        // Help opens the help index through the portal's login.
        JMenuItem help = waitForItem(menuBar.getMenu(2), str("service.gui.HELP"));
        SwingUtilities.invokeAndWait(help::doClick);
        assertEquals(cpUrl + "/login?redirectTo=/line/AD-help-index.html&Token=t", mPages.get(0));
        verify(mDisplayer).setVisible(true);

        // Tools: the pages the class of service allows.
        JMenu tools = menuBar.getMenu(1);
        JMenuItem settings = waitForItem(tools, str("plugin.toolsmenuoptions.menu.SETTINGS"));
        JMenuItem conference = waitForItem(tools, str("plugin.toolsmenuoptions.menu.CONFERENCE"));
        assertNotNull(waitForItem(tools, str("plugin.toolsmenuoptions.menu.APPLICATIONS")));
        for (String hidden : new String[] {"ICM", "GROUPS", "MY_MOBILE"})
        {
            assertNull(item(tools, str("plugin.toolsmenuoptions.menu." + hidden)));
        }

        SwingUtilities.invokeAndWait(settings::doClick);
        assertEquals(cpUrl + "/login?redirectTo=/line/settings.html&Token=t", mPages.get(1));
        SwingUtilities.invokeAndWait(conference::doClick);
        assertTrue(mPages.get(2).startsWith(cpUrl + "/login?redirectTo=%2Fgadgets%2Fconference%2F"));
        verify(mDisplayer, times(3)).setVisible(true);
    }

    private static JMenuItem waitForItem(JMenu menu, String text)
    {
        waitFor(text + " in " + menu.getText(), () -> item(menu, text) != null);
        return item(menu, text);
    }

    private static JMenuItem item(JMenu menu, String text)
    {
        for (Component component : menu.getMenuComponents())
        {
            if (component instanceof JMenuItem && component.isVisible()
                && text.equals(((JMenuItem) component).getText()))
            {
                return (JMenuItem) component;
            }
        }
        return null;
    }

    private static String str(String key)
    {
        return UtilActivator.getResources().getI18NString(key);
    }
}
