/*
 * Replaces java.awt.Desktop with a JMockit MockUp whose browse records each URI instead of opening
 * a browser. It then starts the util, browser launcher and EULA activators and opens the terms
 * window. On the event thread it finds the editor pane whose HTML holds a known link and fires an
 * ACTIVATED hyperlink event on it. The test passes once the recorded URIs contain that link.
 * tearDown disposes every EULAFrame, so later tests start with no terms window open.
 */
package net.java.dalvinix.communicator.plugin.eula;

import static net.java.dalvinix.communicator.impl.unittest.JobFramework.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Window;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.impl.browserlauncher.BrowserLauncherActivator;
import net.java.dalvinix.communicator.impl.unittest.JobFramework;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.junit.*;

/**
 * Job: a link clicked in the terms window opens in the desktop's browser
 * through the browser launcher service registered at start.
 */
public class TestEULALinkJob
{
    /**
     * Copy-on-write because browse may be called on a thread other than the one polling it in
     * waitFor.
     */
    private final List<URI> mBrowsed = new CopyOnWriteArrayList<>();

    private JobFramework mJobs;

    @After
    public void tearDown() throws Exception
    {
        // Any EULAFrame, shown or hidden, is disposed on the event thread before the framework
        // stops.
        for (Window w : Window.getWindows())
            if (w instanceof EULAFrame)
                SwingUtilities.invokeAndWait(w::dispose);
        // mJobs stays null when the headless assumption skips the test before it is assigned.
        if (mJobs != null)
            mJobs.stop();
    }

    @Test
    public void testLinkOpensInTheBrowser() throws Exception
    {
        // On a headless JVM the test is skipped, not failed, since the terms window needs a real
        // display.
        Assume.assumeFalse("needs a display", java.awt.GraphicsEnvironment.isHeadless());
        // The desktop's browser.
        new MockUp<Desktop>()
        {
            @Mock
            boolean isDesktopSupported()
            {
                return true;
            }

            @Mock
            boolean isSupported(Desktop.Action action)
            {
                return true;
            }

            @Mock
            void browse(URI uri)
            {
                mBrowsed.add(uri);
            }
        };
        mJobs = new JobFramework("eulalink");
        mJobs.start(mJobs.core(), new UtilActivator(), new BrowserLauncherActivator(),
            new EULAActivator());

        // Run on the event thread and waited for, so the next block can search the window.
        SwingUtilities.invokeAndWait(EULAFrame::showEULAViewWindow);
        String href = "https://docs.exampleco.example/maxuc/maxuc-privacy-policy.html";
        SwingUtilities.invokeAndWait(() ->
        {
            JEditorPane pane = findPane(findTermsWindow(), href);
            // The event's URL argument is null; the link reaches the pane's listeners only as the
            // description string.
            pane.fireHyperlinkUpdate(new HyperlinkEvent(pane,
                HyperlinkEvent.EventType.ACTIVATED, null, href));
        });

        // Polls until the mocked browse has recorded exactly this URI.
        waitFor("the link in the browser", () -> mBrowsed.contains(URI.create(href)));
    }

    /**
     * Returns the first EULAFrame that is showing; if none is, it throws AssertionError and the
     * test fails.
     */
    private static Window findTermsWindow()
    {
        for (Window w : Window.getWindows())
            if (w instanceof EULAFrame && w.isShowing())
                return w;
        throw new AssertionError("no terms window");
    }

    /** The text pane whose page holds the link. */
    private static JEditorPane findPane(Container container, String href)
    {
        // Depth-first search in component order. A pane matches when its text, the HTML source,
        // contains href. The method returns null when nothing nested matches.
        for (Component c : container.getComponents())
        {
            if (c instanceof JEditorPane && ((JEditorPane) c).getText().contains(href))
                return (JEditorPane) c;
            if (c instanceof Container)
            {
                JEditorPane pane = findPane((Container) c, href);
                if (pane != null)
                    return pane;
            }
        }
        return null;
    }
}
