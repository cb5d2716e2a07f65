/*
 * Drives the systray plugin end to end in a real framework. JobFramework starts the core services,
 * then the notification, notification-wiring and systray activators. The test fires an incoming
 * chat notification, then shows a popup directly through the SystrayService. Each time it polls
 * AWT's window list until the popup appears and, for the second popup, until it disappears. The
 * framework is kept in a field so that tearDown stops it even when an assertion fails partway.
 */
package net.java.dalvinix.communicator.impl.systray;

import static net.java.dalvinix.communicator.impl.unittest.JobFramework.waitFor;

import java.awt.Window;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JWindow;

import net.java.dalvinix.communicator.impl.notification.NotificationActivator;
import net.java.dalvinix.communicator.impl.unittest.JobFramework;
import net.java.dalvinix.communicator.plugin.notificationwiring.NotificationManager;
import net.java.dalvinix.communicator.plugin.notificationwiring.NotificationWiringActivator;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.systray.PopupMessage;
import net.java.dalvinix.communicator.service.systray.SystrayService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.junit.*;
import org.mockito.Mockito;
import org.osgi.framework.BundleContext;

/**
 * Job: a chat message's notification pops up (on a desktop with no tray, in
 * a window of its own) with the sender and the message, and a popup closes
 * after its timeout.
 */
public class TestSystrayJob
{
    /**
     * Stays null if the JobFramework constructor throws; tearDown checks for that before stopping.
     */
    private JobFramework mJobs;

    @After
    public void tearDown() throws Exception
    {
        if (mJobs != null)
            mJobs.stop();
    }

    @Test
    public void testChatMessagePopsUpAndPopupCloses() throws Exception
    {
        mJobs = new JobFramework("systray");
        // core() comes first so the configuration and resources it registers are in place when the
        // later activators start.
        BundleContext context = mJobs.start(mJobs.core(), new NotificationActivator(),
            new NotificationWiringActivator(), new SystrayActivator());
        // Only getAddress is stubbed; the same mock is passed as both contact arguments below.
        Contact alice = Mockito.mock(Contact.class);
        Mockito.when(alice.getAddress()).thenReturn("alice@xmpp.test");

        NotificationManager.fireChatNotification(alice, alice, NotificationManager.INCOMING_MESSAGE,
            "Alice", "Hello there", false);
        // The popup appears asynchronously, so waitFor polls every 50 ms for up to 60 s; the body
        // text is checked only once the window exists.
        waitFor("the message's popup", () -> popup("Alice").isPresent());
        Assert.assertTrue(hasText(popup("Alice").get(), "Hello there"));

        ServiceUtils.getService(context, SystrayService.class)
            .showPopupMessage(new PopupMessage("Fax received", "(From) 0312345678", null), 1);
        waitFor("the fax popup", () -> popup("Fax received").isPresent());
        // popup matches only windows still showing, so a hidden or disposed popup counts as closed
        // here.
        waitFor("the fax popup to close after a second", () -> popup("Fax received").isEmpty());
    }

    /** The popup window showing the given title. */
    private static Optional<JWindow> popup(String title)
    {
        // Window.getWindows also returns hidden windows, hence the isShowing filter; the name
        // picks out systray popups, and the cast relies on them being JWindows. The title must
        // match exactly, and the first matching popup wins.
        return Arrays.stream(Window.getWindows())
            .filter(w -> w.isShowing() && SystrayServiceImpl.POPUP_WINDOW_NAME.equals(w.getName()))
            .map(w -> (JWindow) w)
            .filter(w -> hasText(w, title))
            .findFirst();
    }

    /** Whether a label or text area in the container shows the text. */
    private static boolean hasText(java.awt.Container container, String text)
    {
        for (java.awt.Component c : container.getComponents())
        {
            // && binds tighter than ||, so this reads as (label with the text) or (text area with
            // the text).
            if (c instanceof JLabel && text.equals(((JLabel) c).getText())
                || c instanceof JTextArea && text.equals(((JTextArea) c).getText()))
                return true;
            // A component that did not match is still searched for children; the recursion ends at
            // components that have none.
            if (c instanceof java.awt.Container && hasText((java.awt.Container) c, text))
                return true;
        }
        return false;
    }
}
