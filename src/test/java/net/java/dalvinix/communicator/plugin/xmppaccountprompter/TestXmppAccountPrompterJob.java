/*
 * Checks that the XMPP account prompter creates and stores a chat account once IM is provisioned
 * from CommPortal. The test builds a job framework with a CommPortal service and sets the
 * provisioning properties. It then starts one bundle context with the activators the prompter
 * relies on. Next it polls the service registry until a Jabber provider appears. Finally it checks
 * the provider's user ID, the password saved under the account's node, the prompter's disabled
 * flag and the stored USER_ID. The mJobs field carries the framework from the test to tearDown,
 * which stops it.
 */
package net.java.dalvinix.communicator.plugin.xmppaccountprompter;

import static net.java.dalvinix.communicator.impl.unittest.JobFramework.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;

import net.java.dalvinix.communicator.impl.commportal.CommPortalActivator;
import net.java.dalvinix.communicator.impl.credentialsstorage.CredentialsStorageActivator;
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
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The chat account prompter job: with IM in the class of service from the
 * CommPortal stand-in, IM provisioned from CommPortal and no chat account,
 * the chat account user@IM_DOMAIN is made with the stored password and
 * loaded, once.
 */
public class TestXmppAccountPrompterJob
{
    private JobFramework mJobs;

    @After
    public void tearDown() throws Exception
    {
        mJobs.stop();
    }

    @Test
    public void testChatAccountProvisioned() throws Exception
    {
        // The framework is built inside the test, so each test owns the instance that tearDown
        // later stops.
        mJobs = new JobFramework("xmppprompter");
        mJobs.startCommPortal();
        // These user properties are set before the activators start, so they are already in place
        // when the prompter reads the configuration.
        mJobs.config.user().setProperty(PREFIX + "im.IM_PROVISION_SOURCE", "CommPortal");
        mJobs.config.user().setProperty(PREFIX + "im.IM_DOMAIN", "xmpp.test");

        BundleContext context = mJobs.start(mJobs.core(), new UtilActivator(),
            new ThreadingActivator(), new CredentialsStorageActivator(),
            new XmppAccountPrompterActivator(),
            register(WISPAService.class, new RecordingWispa(), UIService.class, mock(UIService.class)),
            new DesktopUtilActivator(), new CommPortalActivator(), new ProtocolProviderActivator(),
            new JabberActivator(), new JabberAccRegWizzActivator());

        // The provider only appears after the prompter has acted, so the test polls this condition
        // instead of checking once; jabberProvider returns null until then.
        waitFor("chat account loaded", () -> jabberProvider(context) != null);
        ProtocolProviderService jabber = jabberProvider(context);
        assertEquals(DN + "@xmpp.test", jabber.getAccountID().getUserID());
        // The password is stored under the account's configuration node, not its user ID, so the
        // node is looked up from the account ID first.
        String prefix = JabberActivator.getProtocolProviderFactory().findAccountPrefix(jabber.getAccountID());
        assertEquals(PASSWORD, ServiceUtils.getService(context, CredentialsStorageService.class)
            .user().loadPassword(prefix));
        // The prompter marks itself disabled after it has created the account, so it does not run
        // again at the next start.
        assertTrue(mJobs.config.user().getBoolean(
            PREFIX + "plugin.xmppaccountprompter.DISABLED", false));
        // Stored in the configuration, so it is loaded at the next start.
        assertEquals(DN + "@xmpp.test", mJobs.config.user().getString(prefix + ".USER_ID"));
    }

    private static ProtocolProviderService jabberProvider(BundleContext context)
    {
        try
        {
            // The typed lookup with a null filter covers every registered provider, and yields an
            // empty collection when none is registered.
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
            // The checked lookup exception is rethrown unchecked, so this method can be called
            // from the waitFor lambda.
            throw new IllegalStateException(e);
        }
        // Null means no registered provider reports the Jabber protocol name yet.
        return null;
    }
}
