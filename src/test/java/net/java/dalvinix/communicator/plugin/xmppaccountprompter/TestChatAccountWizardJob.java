/*
 * Starts the chat account prompter in JobFramework together with the real credentials, protocol
 * provider and Jabber bundles, then acts as the user in the window it offers. A service listener
 * records the password found in credentials storage at the moment the Jabber provider registers.
 * The test fills the wizard's first text and password fields and clicks Sign in on the EDT. It
 * then waits for the provider and checks its user id and unique id, the window's closing and the
 * recorded password. Helper methods search the showing windows, a container's component tree and
 * the registered providers.
 */
package net.java.dalvinix.communicator.plugin.xmppaccountprompter;

import static net.java.dalvinix.communicator.impl.unittest.JobFramework.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.commportal.CommPortalActivator;
import net.java.dalvinix.communicator.impl.credentialsstorage.CredentialsStorageActivator;
import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.account.NewAccountDialog;
import net.java.dalvinix.communicator.impl.protocol.jabber.JabberActivator;
import net.java.dalvinix.communicator.impl.threading.ThreadingActivator;
import net.java.dalvinix.communicator.impl.unittest.JobFramework;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.jabberaccregwizz.JabberAccRegWizzActivator;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;

/**
 * The chat account prompter's wizard path: with IM in the class of service
 * from the CommPortal stand-in, IM not provisioned from CommPortal and no
 * chat account, the chat account window is offered with the Jabber wizard's
 * form, and signing in through it makes the account (its password stored
 * before it loads) and closes the window.
 */
public class TestChatAccountWizardJob
{
    /**
     * Set at the start of the test and stopped in tearDown, which also runs after a failed test.
     */
    private JobFramework mJobs;

    @After
    public void tearDown() throws Exception
    {
        mJobs.stop();
    }

    @Test
    public void testChatAccountWizardOffered() throws Exception
    {
        mJobs = new JobFramework("xmppwizard");
        mJobs.startCommPortal();
        UIService ui = mock(UIService.class);
        // Each call makes a new NewAccountDialog, which offered() later finds among the showing
        // windows.
        when(ui.getCreateAccountWindow()).thenAnswer(call -> new NewAccountDialog());

        // The anonymous activator hands the framework's context to GuiActivator; the returned
        // context is used below to find services and to watch registrations.
        BundleContext context = mJobs.start(mJobs.core(), new UtilActivator(),
            new ThreadingActivator(), new CredentialsStorageActivator(), new BundleActivator()
            {
                public void start(BundleContext c) { GuiActivator.bundleContext = c; }
                public void stop(BundleContext c) { }
            },
            new XmppAccountPrompterActivator(),
            register(WISPAService.class, new RecordingWispa(), UIService.class, ui),
            new DesktopUtilActivator(), new CommPortalActivator(), new ProtocolProviderActivator(),
            new JabberActivator(), new JabberAccRegWizzActivator());

        // The program signs a provider in as soon as it is registered: its password must be
        // there by then, else the user is asked for the password just given.
        String[] passwordAtLoad = {null};
        // An LDAP filter on the provider's protocol property, used for the factory lookup and
        // again in the listener's filter.
        String jabber = "(" + ProtocolProviderFactory.PROTOCOL + "=" + ProtocolNames.JABBER + ")";
        // Takes the first Jabber factory; next throws if none is registered.
        ProtocolProviderFactory factory = context.getService(
            context.getServiceReferences(ProtocolProviderFactory.class, jabber).iterator().next());
        CredentialsStorageService credentials =
            ServiceUtils.getService(context, CredentialsStorageService.class);
        // OSGi delivers REGISTERED to a service listener during the registration itself, so the
        // password read here is whatever was stored at that moment.
        context.addServiceListener(event ->
        {
            if (event.getType() == ServiceEvent.REGISTERED)
            {
                // The password is looked up under the account prefix that the factory gives for
                // the new provider's account.
                passwordAtLoad[0] = credentials.user().loadPassword(factory.findAccountPrefix(
                    ((ProtocolProviderService) context.getService(event.getServiceReference()))
                        .getAccountID()));
            }
        }, "(&(objectClass=" + ProtocolProviderService.class.getName() + ")" + jabber + ")");

        // The test never opens the window itself; it waits for the prompter to show it.
        waitFor("chat account window offered", () -> offered() != null);
        NewAccountDialog window = offered();
        // Swing fields and buttons are changed on the EDT, and invokeAndWait returns only after
        // the click has run.
        SwingUtilities.invokeAndWait(() ->
        {
            // find leaves password fields out of the JTextField list, so index 0 is the first
            // plain text field.
            find(window, JTextField.class).get(0).setText("alice@xmpp.test");
            find(window, JPasswordField.class).get(0).setText("secret");
            find(window, AbstractButton.class).stream()
                .filter(b -> "Sign in".equals(b.getText())).findFirst().get().doClick();
        });

        // Polls until a Jabber provider is registered.
        waitFor("chat account made", () -> jabberProvider(context) != null);
        assertEquals("alice@xmpp.test", jabberProvider(context).getAccountID().getUserID());
        // Stored in the same form as an account in the user's config.
        assertEquals("Jabber:alice@xmpp.test",
                     jabberProvider(context).getAccountID().getAccountUniqueID());
        waitFor("window closed", () -> !window.isShowing());
        // Checked only once the provider exists, by which point the listener has already run.
        assertEquals("secret", passwordAtLoad[0]);
    }

    private static NewAccountDialog offered()
    {
        // Returns the first showing NewAccountDialog in Window.getWindows order, or null if none
        // is up.
        for (Window window : Window.getWindows())
        {
            if (window instanceof NewAccountDialog && window.isShowing())
            {
                return (NewAccountDialog) window;
            }
        }
        return null;
    }

    /** The components of a type in a container, a password field not counted as a text field. */
    private static <T> List<T> find(Container container, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents())
        {
            // JPasswordField extends JTextField, so it is excluded only when text fields are asked
            // for; asking for JPasswordField directly still finds it.
            if (type.isInstance(component)
                && !(type == JTextField.class && component instanceof JPasswordField))
            {
                found.add(type.cast(component));
            }
            // Depth first: a component is checked before its children, so results follow
            // getComponents order within each container.
            if (component instanceof Container)
            {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    private static ProtocolProviderService jabberProvider(BundleContext context)
    {
        try
        {
            // A null filter returns every registered provider. The first whose protocol is Jabber
            // is returned, and null means there is none yet.
            for (ServiceReference<ProtocolProviderService> reference
                : context.getServiceReferences(ProtocolProviderService.class, null))
            {
                ProtocolProviderService provider = context.getService(reference);
                if (ProtocolNames.JABBER.equals(provider.getProtocolName()))
                {
                    return provider;
                }
            }
        }
        catch (Exception e)
        {
            // getServiceReferences declares a checked exception; rethrowing it unchecked lets the
            // helper be called from the lambdas passed to waitFor.
            throw new IllegalStateException(e);
        }
        return null;
    }
}
