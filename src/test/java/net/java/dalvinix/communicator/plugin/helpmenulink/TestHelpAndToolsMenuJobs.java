package net.java.dalvinix.communicator.plugin.helpmenulink;

import static net.java.dalvinix.communicator.impl.unittest.JobFramework.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.awt.Component;
import java.awt.Desktop;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.*;

import javax.swing.*;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.impl.browserpanel.BrowserPanelActivator;
import net.java.dalvinix.communicator.impl.commportal.CommPortalActivator;
import net.java.dalvinix.communicator.impl.credentialsstorage.CredentialsStorageActivator;
import net.java.dalvinix.communicator.impl.gui.AbstractUIServiceImpl;
import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.threading.ThreadingActivator;
import net.java.dalvinix.communicator.impl.unittest.JobFramework;
import net.java.dalvinix.communicator.plugin.callmanager.CallManagerActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.toolsmenuoptions.ToolsMenuOptionsActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPCallManagerService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.gui.UrlCreatorEnum;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * The Help and Tools menu jobs, with the GUI and the class of service of
 * the CommPortal stand-in: the Help menu's item opens the help page through
 * the browser panel (in the desktop's browser, signed in with a token); the Tools menu holds the CommPortal pages the class of
 * service allows (the conference widget, applications and settings, not the
 * call manager, groups or mobile pages), each opening its page; the front
 * end's call manager page is the one the call manager's "More options" opens
 * for the subscriber (BCM here: bcm.html).
 */
public class TestHelpAndToolsMenuJobs
{
    private JobFramework mJobs;

    /** The pages opened in the desktop's browser. */
    private final List<URI> mBrowsed = Collections.synchronizedList(new ArrayList<>());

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

        // The desktop's browser.
        new MockUp<Desktop>()
        {
            @Mock
            boolean isDesktopSupported()
            {
                return true;
            }

            @Mock
            void browse(URI uri)
            {
                mBrowsed.add(uri);
            }
        };

        BundleContext context = mJobs.start(mJobs.core(), new UtilActivator(),
            new ThreadingActivator(), new CredentialsStorageActivator(),
            register(AnalyticsService.class, mock(AnalyticsService.class)),
            new DesktopUtilActivator(), new CommPortalActivator(), new GuiActivator(),
            new BrowserPanelActivator(), new HelpMenuLinkActivator(),
            new ToolsMenuOptionsActivator(), new CallManagerActivator());
        UIService uiService = ServiceUtils.getService(context, UIService.class);
        JMenuBar menuBar = ((AbstractUIServiceImpl) uiService).getMainFrame().getMainMenu();

        // Help opens the help index, signed in with a short-lived token.
        JMenuItem help = waitForItem(menuBar.getMenu(2), str("service.gui.HELP"));
        SwingUtilities.invokeAndWait(help::doClick);
        waitFor("help page", () -> mBrowsed.size() == 1);
        assertTrue(mBrowsed.get(0).toString().startsWith(cpUrl + "/login?redirectTo=/line/AD-help-index.html"));
        assertTrue(page(0).contains("/line/AD-help-index.html"));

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
        waitFor("settings page", () -> mBrowsed.size() == 2);
        assertTrue(page(1).contains("/line/settings.html"));
        SwingUtilities.invokeAndWait(conference::doClick);
        waitFor("conference page", () -> mBrowsed.size() == 3);
        assertTrue(page(2).contains("/gadgets/conference/ConferenceWidget.html"));

        // The front end's call manager page is the BCM subscriber's call manager page.
        CPCallManagerService callManager = ServiceUtils.getService(context, CPCallManagerService.class);
        waitFor("call manager menu", () -> callManager.getCallManagerMenu() != null);
        uiService.showBrowserService(UrlCreatorEnum.CALL_MANAGER);
        waitFor("call manager page", () -> mBrowsed.size() == 4);
        assertTrue(page(3).contains("/line/bcm.html"));
    }

    /**
     * @return the page the stand-in serves for a URL opened in the browser
     */
    private String page(int index) throws Exception
    {
        try (InputStream in = mBrowsed.get(index).toURL().openStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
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
