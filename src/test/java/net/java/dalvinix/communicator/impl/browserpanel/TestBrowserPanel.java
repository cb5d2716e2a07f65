/*
 * Tests that BrowserPanel.getBrowserPanel and refresh each navigate to the URL supplied by the URL
 * creator, using JMockit mocks for the config, resources, display, portal service and Desktop. The
 * branch tested depends on what BrowserPanelActivator.useSwtEmbeddedBrowser reports at runtime. In
 * embedded mode, runnables passed to Display.asyncExec are captured and run by hand, any
 * BrowserPanelNavigateThread is joined, and JWebBrowser.navigate must have been called once after
 * creation and twice in total after refresh. In external mode, the system-browser path is expected
 * twice and navigate never.
 */
package net.java.dalvinix.communicator.impl.browserpanel;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.httputil.HttpUtils;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.junit.Before;
import org.junit.Test;

public class TestBrowserPanel
{
  private static final String sTestUrl = "testurl.com";

  BrowserPanel mBrowserPanel;
  @Mocked BrowserPanelService.UrlCreator mMockUrlCreator;
  @Mocked ConfigurationService mMockConfigurationService;
  @Mocked ResourceManagementServiceImpl mMockResourceManagementService;
  @Mocked(stubOutClassInitialization = true) Display mMockDisplay;
  @Mocked CommPortalService mMockCommPortalService;
  @Mocked Desktop mMockDesktop;

  private ServiceMap serviceMap;

  @Before
  public void setUp()
  {
    serviceMap = new ServiceMap();
    serviceMap.put(mMockConfigurationService);
    serviceMap.put(mMockResourceManagementService);
    serviceMap.put(mMockDisplay);

    new BrowserPanelActivatorExpectations(serviceMap);

    // Mock HttpUtils so that every URL is reported as reachable
    new MockUp<HttpUtils>()
    {
      // Every URL is reported reachable, so panel code that checks reachability through HttpUtils
      // proceeds to navigate.
      @Mock
      boolean urlIsReachable(String url)
      {
        return true;
      }
    };
  }

  @Test
  public void testBrowserPanelRefresh(@Mocked(stubOutClassInitialization = true)  JWebBrowser mMockJWebBrowser,
                                      @Mocked(stubOutClassInitialization = true) Browser mMockBrowser) throws InterruptedException, URISyntaxException, IOException
  {
    List<Runnable> runnables = new ArrayList<>();

    if (BrowserPanelActivator.useSwtEmbeddedBrowser())
    {
      new Expectations()
      {{
          mMockJWebBrowser.getBrowser();
          result = mMockBrowser;
          // withCapture stores each runnable in the list instead of executing it. Because the
          // display is mocked, nothing would run them otherwise.
          mMockDisplay.asyncExec(withCapture(runnables));      // captures the runnable to be run in 'thread'
          mMockUrlCreator.createUrl(null, null);
          result = sTestUrl;
        }};
    }
    else
    {
      // The expectations are recorded twice: once for the navigation on panel creation and once
      // for the navigation that refresh triggers.
      setUpExternalBrowserExpectations();
      setUpExternalBrowserExpectations();
    }

    // Create the browser panel
    mBrowserPanel = BrowserPanel.getBrowserPanel(mMockUrlCreator, "title", "config", false);

    // Run the captured runnable
    for (Runnable r : runnables)
    {
      r.run();
    }

    // Wait for any update threads to finish
    Thread updateThread = getThreadByName("BrowserPanelNavigateThread");
    if (updateThread != null)
    {
      updateThread.join();
    }

    int timesToNavigate = BrowserPanelActivator.useSwtEmbeddedBrowser() ? 1 : 0;

    // Verify jWebBrowser.navigate has been called with the URL
    new Verifications()
    {{
        mMockJWebBrowser.navigate(sTestUrl);
        times = timesToNavigate;
      }};

    // Run refresh
    mBrowserPanel.refresh();

    // Run the captured runnables again
    for (Runnable r : runnables)
    {
      r.run();
    }

    // Wait for any update threads to finish
    Thread updateThread2 = getThreadByName("BrowserPanelNavigateThread");
    if (updateThread2 != null)
    {
      updateThread2.join();
    }

    int timesToNavigate2 = BrowserPanelActivator.useSwtEmbeddedBrowser() ? 2 : 0;

    // Verify jWebBrowser.navigate has been called again with the URL
    new Verifications()
    {{
        mMockJWebBrowser.navigate(sTestUrl);
        // Verification counts are cumulative from the start of the test, so 2 covers both the
        // initial navigation and the refresh.
        times = timesToNavigate2;
      }};
  }

  private void setUpExternalBrowserExpectations() throws URISyntaxException, IOException
  {
    new Expectations()
    {{
        mMockUrlCreator.createUrl(null, null);
        result = sTestUrl;
        BrowserPanelActivator.getCommPortalService();
        result = mMockCommPortalService;
        mMockCommPortalService.unRegisterSessionCallback((ExternalBrowserPanel) any);
        Desktop.isDesktopSupported();
        result = true;
        Desktop.getDesktop();
        result = mMockDesktop;
        mMockDesktop.browse(new URI(sTestUrl));
      }};
  }

  /**
   * Returns the first live thread with the given name, or null if none is found. A thread that has
   * already finished simply makes the caller's join return at once.
   */
  private Thread getThreadByName(String threadName)
  {
    Thread matchedThread = null;

    // Find all running threads (keys from getAllStackTraces)
    Set<Thread> threadSet = Thread.getAllStackTraces().keySet();

    // Convert Set into Array
    Thread[] threadArray = threadSet.toArray(new Thread[threadSet.size()]);

    // Loop over threads
    for (Thread thread : threadArray)
    {
      // Match on the thread name
      if (thread.getName().equals(threadName))
      {
        matchedThread = thread;
        break;
      }
    }

    return matchedThread;
  }
}
